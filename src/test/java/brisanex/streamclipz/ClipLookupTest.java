/*
 * Robolectric tests of MainActivity's clip lookup against the replacement clip service, which
 * Launcher.startPhone starts from a stub data file before each test and which is stopped after it.
 * Each lookup types a link and taps the button through Launcher.find, then checks the screen it
 * opened, the toast it showed or the dialog it raised. The helper dialog clears the last dialog
 * after reading it, so each check sees only the lookup just made.
 */
package brisanex.streamclipz;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;

import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ClipLookupTest {
    private HttpsServer server;
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        // A fresh server and a fresh MainActivity per test, since one test stops the server
        // partway through.
        server = Launcher.startPhone("stubs/clips/clips.json");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /**
     * Null when the lookup opened no screen, which is how the failure cases are checked.
     */
    private Intent find(String link) throws InterruptedException {
        return Launcher.find(activity, link);
    }

    // The title and the message of the dialog that the last lookup showed.
    private static String dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Resetting here means a later call gives null unless a new dialog was shown, as the last
        // check of the failure test relies on.
        ShadowAlertDialog.reset();
        return dialog == null ? null : shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage();
    }

    @Test
    public void clipLinkOpensTheClipScreenWithTheServiceData() throws Exception {
        Intent clip = find("https://clips.twitch.tv/FunnyCatClip");
        assertEquals(InClipActivity.class.getName(), clip.getComponent().getClassName());
        assertEquals(Arrays.asList("Funny cat", "https://clips-api.example/FunnyCatClip-preview-480x272.png", "https://clips-api.example/FunnyCatClip.mp4"),
                Arrays.asList(clip.getStringExtra("title"), clip.getStringExtra("screenshot"), clip.getStringExtra("link")));
        // The click is logged to analytics before the lookup, so the first FirebaseAnalytics entry
        // names it.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").get(0).msg.startsWith("find_button_clicked"));
    }

    @Test
    public void channelClipLinkWithAQueryFindsItsClip() throws Exception {
        // A channel's /clip/ link with a share query after the clip id still resolves to that
        // clip's title.
        assertEquals("Great play", find("https://www.twitch.tv/somebody/clip/GreatPlay-x1?tt_medium=share").getStringExtra("title"));
    }

    @Test
    public void mistakesAreToldAndOpenNothing() throws Exception {
        // Each bad link is checked in turn: a foreign host and a channel page give toasts, while
        // both forms of video link give a dialog.
        assertNull(find("https://example.com/FunnyCatClip"));
        assertEquals("This is not a valid URL", ShadowToast.getTextOfLatestToast());
        assertNull(find("https://www.twitch.tv/somebody"));
        assertEquals("This is either not a valid url or no clips was found.... Please try another link", ShadowToast.getTextOfLatestToast());
        assertNull(find("https://www.twitch.tv/videos/123456"));
        assertTrue(dialog().startsWith("Video Link!: "));
        assertNull(find("https://www.twitch.tv/somebody/v/123456"));
        assertTrue(dialog().startsWith("Video Link!: "));
        // A link that is well formed but unknown to the service gives an error dialog, not a
        // toast.
        assertNull(find("https://clips.twitch.tv/NoSuchClip"));
        assertEquals("Error: The clips was not found... Please try again.", dialog());
        // With the server down, the request itself fails and the network error dialog is shown.
        server.stop(0);
        assertNull(find("https://clips.twitch.tv/FunnyCatClip"));
        assertEquals("Error: Network error occurred. Please check your connection and try again.", dialog());
        // With no active network the lookup ends at the toast and sends nothing, so no dialog
        // follows.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertNull(find("https://clips.twitch.tv/FunnyCatClip"));
        assertEquals("No internet connection, please try again...", ShadowToast.getTextOfLatestToast());
        assertNull(dialog());
    }

    @Test
    public void sharedTextFillsTheUrlField() {
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "Watch this! Clip title! https://clips.twitch.tv/abc");
        // The manifest routes plain-text shares to MainActivity.
        assertEquals(MainActivity.class.getName(), activity.getPackageManager().queryIntentActivities(share, 0).get(0).activityInfo.name);
        MainActivity shared = Robolectric.buildActivity(MainActivity.class, share).setup().get();
        // Only the link is kept from the shared text; the words before it are dropped.
        assertEquals("https://clips.twitch.tv/abc", ((EditText) shared.findViewById(R.id.ClipURL)).getText().toString());
    }
}
