package brisanex.streamclipz;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import clipsapi.ClipServer;

import com.squareup.picasso.PicassoProvider;
import com.sun.net.httpserver.HttpsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

// Starts the app in its host, Robolectric, as a phone's launcher would, with the replacement clip
// service: `mvn -q test -Dtest=Launcher [-Dclips=<data file>] [-Dlink=<clip link>]` (see README).
// Not part of the test suite: it prints the texts of the screen and writes a PNG of it; with a
// link, it looks the link up and shows what that gives.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void start() throws Exception {
        // The data file defaults to the stub the tests use.
        HttpsServer server = startPhone(System.getProperty("clips", "stubs/clips/clips.json"));
        Context context = RuntimeEnvironment.getApplication();
        // The manifest's launch intent, so MainActivity starts as it would from the home screen.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        String link = System.getProperty("link");
        if (link == null) {
            show(main, "main");
        } else {
            Intent clip = find(main, link);
            if (clip != null) {
                InClipActivity activity = Robolectric.buildActivity(InClipActivity.class, clip).setup().get();
                // Waits for the thumbnail or the placeholder before taking the picture.
                await(() -> ((ImageView) activity.findViewById(R.id.screenView)).getDrawable() != null);
                System.out.println("Download link: " + clip.getStringExtra("link"));
                show(activity, "clip");
            } else {
                // A lookup that opened nothing showed either a dialog or a toast; the dialog is
                // checked first.
                android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                System.out.println(dialog != null ? "Dialog: " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage()
                        : "Toast: " + ShadowToast.getTextOfLatestToast());
                show(main, "main");
            }
        }
        server.stop(0);
    }

    // The phone's part that Robolectric lacks: a started Picasso provider, one external storage
    // tree at one place, and the clip service (here its replacement on this machine) answering from a data file.
    static HttpsServer startPhone(String clips) throws Exception {
        // Picasso.get() takes its context from this provider, which Robolectric does not start by
        // itself.
        Robolectric.setupContentProvider(PicassoProvider.class);
        ShadowEnvironment.setExternalStorageDirectory(new File("target/sdcard").getAbsoluteFile().toPath());
        // The public folders share the storage root, so public Movies is target/sdcard/Movies.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // The service listens on port 443 with the key store under target.
        return ClipServer.start(new File(clips), new File("target/clips-api.p12"), 443);
    }

    // Types the link and taps the button as a user would; gives the screen that this opens, if any.
    static Intent find(MainActivity main, String link) throws InterruptedException {
        ((TextView) main.findViewById(R.id.ClipURL)).setText(link);
        main.findViewById(R.id.Send).performClick();
        // Waits until Send is enabled again, which ends the lookup.
        await(() -> main.findViewById(R.id.Send).isEnabled());
        // Null when the lookup started no screen.
        return shadowOf(main).getNextStartedActivity();
    }

    // Runs the main looper until the condition holds, as replies from other threads arrive.
    static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 200 rounds of 50 ms, about 10 s. On timeout it returns quietly, and the caller's
        // checks decide.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            // A real sleep lets replies on other threads arrive; idleFor then runs what they
            // posted and moves the clock on.
            Thread.sleep(50);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    static void show(Activity activity, String name) throws Exception {
        // One second of looper time lets layout and image loads settle before the picture.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        View root = activity.getWindow().getDecorView();
        print(root);
        // The picture takes the decor view's size after layout.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("user.dir"), "target/" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // The quality value does not matter for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png);
    }

    static void print(View view) {
        // A hidden view is skipped along with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty field prints its hint instead.
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null) {
                System.out.println(shown);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
