package clipsapi;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

// Replacement for the clip service at https://clips-api.example (not to be had here), over HTTPS
// with the key that the build makes. GET /dev/download_clip?id=<id> answers {"data":[<clip>]}
// from a clips data file (a JSON array of clips, each with its id, title and thumbnail_url), or
// {"data":[]} for an id that the file lacks; any other path serves the file of that name beside
// the data file, such as a thumbnail.
public class ClipServer {

    public static HttpsServer start(File clips, File keyStore, int port) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStore)) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getQuery();
            byte[] body = null;
            if (path.equals("/dev/download_clip")) {
                String id = query == null ? "" : query.replaceFirst("^(.*&)?id=([^&]*).*$", "$2");
                JsonArray data = new JsonArray();
                try (FileReader reader = new FileReader(clips, StandardCharsets.UTF_8)) {
                    for (JsonElement clip : JsonParser.parseReader(reader).getAsJsonArray()) {
                        if (clip.getAsJsonObject().get("id").getAsString().equals(id)) {
                            data.add(clip);
                        }
                    }
                }
                JsonObject answer = new JsonObject();
                answer.add("data", data);
                body = answer.toString().getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
            } else {
                File file = new File(clips.getParentFile(), path);
                if (!path.contains("..") && file.isFile()) {
                    body = Files.readAllBytes(file.toPath());
                }
            }
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) {
                    out.write(body);
                }
            }
        });
        server.start();
        return server;
    }
}
