package com.google.firebase.database;

import android.util.Log;

import com.google.gson.Gson;

import java.util.Map;
import java.util.UUID;

// Stand-in for Firebase Realtime Database (not served here): a path in the in-memory tree; each
// write is logged with its path and value.
public class DatabaseReference {
    private final FirebaseDatabase database;
    private final String path;

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    public DatabaseReference child(String name) {
        return new DatabaseReference(database, path + "/" + name);
    }

    // A new unique key under this path.
    public DatabaseReference push() {
        // A random UUID; real push keys are time-ordered, so these do not sort by creation.
        return child(UUID.randomUUID().toString());
    }

    public String getKey() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public void updateChildren(Map<String, Object> update, CompletionListener listener) {
        for (Map.Entry<String, Object> entry : update.entrySet()) {
            String childPath = (path + "/" + entry.getKey()).replaceAll("/+", "/");
            database.tree.put(childPath, entry.getValue());
            Log.i("FirebaseDatabase", childPath + " = " + new Gson().toJson(entry.getValue()));
        }
    }

    // The app passes no listener, so nothing is reported back.
    public interface CompletionListener {
    }
}
