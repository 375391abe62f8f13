/*
 * Robolectric tests of InClipActivity, the clip screen: the title and thumbnail, the download with
 * its storage permission and progress dialog, cancel and failure, the saved history, the download
 * counter behind the interstitial, the upload toggles and the chosen folder. The helper open
 * builds the screen with the extras MainActivity gives it; complete marks the screen's enqueued
 * request successful in the shadow download manager and sends the system's broadcast; downloaded
 * chains the grant, the tap and the completion. The stub clip service runs for each test so the
 * thumbnail can load.
 */
package brisanex.streamclipz;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InClipActivityTest {
    private static final String THUMBNAIL = "https://clips-api.example/FunnyCatClip-preview-480x272.png";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadow of the system DownloadManager records each enqueued request, so tests read its
     * count, destination and status without any real transfer.
     */
    private final ShadowDownloadManager downloads = shadowOf(app.getSystemService(DownloadManager.class));
    private HttpsServer server;
    /**
     * Kept so broadcast, complete and destination reach the screen last opened and its enqueue id.
     */
    private ActivityController<InClipActivity> screen;

    @Before
    public void start() throws Exception {
        server = Launcher.startPhone("stubs/clips/clips.json");
    }

    @After
    public void stop() {
        server.stop(0);
    }

    // The clip screen as MainActivity opens it.
    private InClipActivity open(String title, String screenshot) {
        Bundle bundle = new Bundle();
        bundle.putString("link", "https://clips-api.example/FunnyCatClip.mp4");
        bundle.putString("title", title);
        bundle.putString("screenshot", screenshot);
        // setup() takes the screen through create, start, resume and visible, so its views and
        // options menu exist once this returns.
        screen = Robolectric.buildActivity(InClipActivity.class, new Intent(app, InClipActivity.class).putExtras(bundle)).setup();
        return screen.get();
    }

    private SharedPreferences prefs(String name) {
        return app.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private HistoryItem[] history() {
        // Null when nothing has been saved, which lets the cancel and failure test check that no
        // entry was written.
        return new Gson().fromJson(prefs("streamclipz.history").getString("history", null), HistoryItem[].class);
    }

    // The system's broadcast for the screen's download, which has ended or been removed.
    private void broadcast() {
        // The id is the screen's enqueue field, so the broadcast matches the download the screen
        // itself started.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, screen.get().enqueue));
        // Idling the main looper delivers the broadcast to the screen's receiver before the test
        // checks anything.
        shadowOf(getMainLooper()).idle();
    }

    // A successful download; a closed screen is destroyed, as on a phone.
    private void complete() {
        // The status is set before the broadcast so it is already in place when the receiver runs.
        shadowOf(downloads.getRequest(screen.get().enqueue)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        broadcast();
        if (screen.get().isFinishing()) {
            screen.pause().stop().destroy();
        }
    }

    private InClipActivity downloaded(String title) {
        InClipActivity activity = open(title, THUMBNAIL);
        // Granting before the tap lets the button enqueue at once, skipping the permission
        // request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.findViewById(R.id.dwbutton).performClick();
        complete();
        return activity;
    }

    private Uri destination() {
        return shadowOf(downloads.getRequest(screen.get().enqueue)).getDestination();
    }

    private static int icon(MenuItem item) {
        // Icons are compared by the resource they were made from, since each toggle swaps between
        // a plain and a coloured drawable.
        return shadowOf(item.getIcon()).getCreatedFromResId();
    }

    @Test
    public void showsTheTitleAndTheThumbnailFromTheService() throws Exception {
        InClipActivity activity = open("Funny cat", THUMBNAIL);
        ImageView screen = activity.findViewById(R.id.screenView);
        // The thumbnail comes from the stub service on another thread, so the test polls the main
        // looper until an image is set.
        Launcher.await(() -> screen.getDrawable() != null);
        assertEquals("Funny cat", ((TextView) activity.findViewById(R.id.cliptitle)).getText().toString());
        // A width of 480 shows the service's image was drawn rather than the placeholder.
        assertEquals(480, ((BitmapDrawable) screen.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void showsThePlaceholderWhereTheThumbnailFails() throws Exception {
        ImageView screen = open("Gone", "https://clips-api.example/missing-preview.png").findViewById(R.id.screenView);
        Launcher.await(() -> screen.getDrawable() != null);
        // A thumbnail the service does not have leaves the placeholder drawable in its place.
        assertEquals(R.drawable.placeholder, shadowOf(screen.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void downloadAsksForStorageThenEnqueuesAndNeitherCancelNorFailureIsSaved() {
        InClipActivity activity = open("Funny cat", THUMBNAIL);
        activity.findViewById(R.id.dwbutton).performClick();
        // Without the permission the tap only asks for it: nothing is enqueued and no progress
        // dialog appears.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(0, downloads.getRequestCount());
        assertNull(ShadowDialog.getLatestDialog());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The test grants in the shadow app first, then calls the result callback itself as the
        // system would after the prompt.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertEquals(1, downloads.getRequestCount());
        // The file goes to the public Downloads folder as "TwitchClip_" plus the title plus
        // ".mp4", spaces kept: "TwitchClip_Funny cat.mp4".
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "TwitchClip_Funny cat.mp4").getPath(), destination().getPath());
        ((AlertDialog) progress).getButton(Dialog.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(0, downloads.getRequestCount());
        assertFalse(progress.isShowing());
        assertTrue(activity.findViewById(R.id.dwbutton).isEnabled());
        // The broadcast that follows a removed download must not save anything or close the
        // screen.
        broadcast();
        activity.findViewById(R.id.dwbutton).performClick();
        // A failed download, like a cancelled one, leaves the screen open with the button enabled
        // and writes no history.
        shadowOf(downloads.getRequest(activity.enqueue)).setStatus(DownloadManager.STATUS_FAILED);
        broadcast();
        assertFalse(progress.isShowing());
        assertTrue(activity.findViewById(R.id.dwbutton).isEnabled());
        assertFalse(activity.isFinishing());
        assertNull(history());
    }

    @Test
    public void completedDownloadIsSavedInTheHistoryAndTheScreenCloses() {
        // Success finishes the screen, puts the clip first in the history and raises the download
        // counter from 0 to 1.
        assertTrue(downloaded("Funny cat").isFinishing());
        assertEquals("Funny cat", history()[0].title);
        assertEquals(1, prefs("streamclipz.downloadcounter").getInt("downloadcounter", 0));
    }

    @Test
    public void historyKeepsTheNewestFourteen() {
        List<HistoryItem> saved = new ArrayList<>();
        for (int i = 0; i < 14; i++) {
            saved.add(new HistoryItem("Clip " + i, THUMBNAIL, "link"));
        }
        // Fourteen entries saved beforehand fill the history, Clip 0 newest and Clip 13 oldest.
        prefs("streamclipz.history").edit().putString("history", new Gson().toJson(saved)).commit();
        downloaded("Newest");
        assertEquals(14, history().length);
        assertEquals("Newest", history()[0].title);
        // The new clip goes in at index 0 and Clip 13 drops off, so the 14 left are Newest then
        // Clip 0 to Clip 12.
        assertEquals("Clip 12", history()[13].title);
    }

    @Test
    public void interstitialShowsOnEveryThirdDownload() {
        downloaded("One");
        downloaded("Two");
        // The counter goes 1, then 2, with no interstitial; the third download shows it and resets
        // the counter to 0.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream().noneMatch(log -> log.msg.startsWith("InterstitiL_ad_shown")));
        downloaded("Three");
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(log -> log.msg.startsWith("InterstitiL_ad_shown")));
        assertEquals(0, prefs("streamclipz.downloadcounter").getInt("downloadcounter", -1));
    }

    @Test
    public void uploadTogglesHandTheFileToTheirAppOrToastWhereItIsMissing() {
        InClipActivity activity = open("Funny cat", THUMBNAIL);
        // Turning on the YouTube toggle shows a tip dialog, dismissed here so the download can go
        // ahead.
        activity.optionsMenu.performIdentifierAction(R.id.youtube_upload, 0);
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.findViewById(R.id.dwbutton).performClick();
        complete();
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.google.android.youtube", share.getPackage());
        // After the download the file is handed to YouTube as a content URI from the app's file
        // provider, with the space encoded as %20 and read access granted.
        assertEquals("content://brisanex.streamclipz.fileprovider/external/Download/TwitchClip_Funny%20cat.mp4", share.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // checkActivities(true) makes a start fail when no installed activity takes the intent, so
        // Instagram counts as absent and the screen only toasts.
        shadowOf(app).checkActivities(true);
        activity = open("Funny cat", THUMBNAIL);
        activity.optionsMenu.performIdentifierAction(R.id.instagram_upload, 0);
        activity.findViewById(R.id.dwbutton).performClick();
        complete();
        assertEquals("Instagram was not found...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void uploadTogglesAreOneAtATimeWithATipUntilItIsTurnedOff() {
        InClipActivity activity = open("Funny cat", THUMBNAIL);
        MenuItem youtube = activity.optionsMenu.findItem(R.id.youtube_upload);
        MenuItem instagram = activity.optionsMenu.findItem(R.id.instagram_upload);
        activity.optionsMenu.performIdentifierAction(R.id.youtube_upload, 0);
        assertEquals(R.drawable.ic_yt_icon_colored, icon(youtube));
        AlertDialog tip = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Tip - Youtube Upload", shadowOf(tip).getTitle().toString());
        activity.optionsMenu.performIdentifierAction(R.id.instagram_upload, 0);
        // Turning Instagram on turns YouTube back to its plain icon: only one upload target is on
        // at a time.
        assertEquals(R.drawable.ic_insta_icon_colored, icon(instagram));
        assertEquals(R.drawable.ic_yt_icon, icon(youtube));
        CheckBox dontShowAgain = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.checkbox);
        assertEquals("Don't show again.", dontShowAgain.getText().toString());
        // Ticking the box stores tipupload as false, so no later toggle shows the tip.
        dontShowAgain.performClick();
        ShadowAlertDialog.reset();
        // A second tap on the Instagram toggle turns it off again.
        activity.optionsMenu.performIdentifierAction(R.id.instagram_upload, 0);
        assertEquals(R.drawable.ic_insta_icon, icon(instagram));
        activity.optionsMenu.performIdentifierAction(R.id.youtube_upload, 0);
        assertEquals(R.drawable.ic_yt_icon_colored, icon(youtube));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(prefs("streamclipz.tipupload").getBoolean("tipupload", true));
    }

    @Test
    public void chosenFolderIsKeptForTheNextDownload() {
        // The Movies folder must exist in external storage for the chooser to list it.
        new File(Environment.getExternalStorageDirectory(), "Movies").mkdirs();
        InClipActivity activity = open("Funny cat", THUMBNAIL);
        activity.optionsMenu.performIdentifierAction(R.id.directorychoser, 0);
        shadowOf(getMainLooper()).idle();
        Dialog chooser = ShadowDialog.getLatestDialog();
        // The chooser is the dirchooser library's dialog; the test taps the Movies row, then
        // confirm.
        ListView folders = chooser.findViewById(net.rdrei.android.dirchooser.R.id.directoryList);
        for (int i = 0; i < folders.getCount(); i++) {
            if (folders.getItemAtPosition(i).equals("Movies")) {
                shadowOf(folders).performItemClick(i);
            }
        }
        chooser.findViewById(net.rdrei.android.dirchooser.R.id.btnConfirm).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(chooser.isShowing());
        // The chosen folder's absolute path is what gets saved.
        assertEquals(new File(Environment.getExternalStorageDirectory(), "Movies").getAbsolutePath(), prefs("streamclipz.directory").getString("directory", null));

        // On a phone the chooser gives a folder on the primary storage, which the download makes
        // relative to the public folders' root.
        prefs("streamclipz.directory").edit().putString("directory", "/storage/emulated/0/Movies").commit();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open("Funny cat", THUMBNAIL).findViewById(R.id.dwbutton).performClick();
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "TwitchClip_Funny cat.mp4").getPath(), destination().getPath());

        // Cancel only closes the chooser; the test checks nothing else here.
        activity.optionsMenu.performIdentifierAction(R.id.directorychoser, 0);
        shadowOf(getMainLooper()).idle();
        chooser = ShadowDialog.getLatestDialog();
        chooser.findViewById(net.rdrei.android.dirchooser.R.id.btnCancel).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(chooser.isShowing());
    }
}
