/*
 * Robolectric tests of MainActivity as the launcher starts it: the drawer and banner, opening and
 * closing the drawer, the screens its items open, the bug report dialog and the rate dialog.
 * Screens opened from the drawer are built from the intent MainActivity started, so each test
 * follows the same path a tap would. Bug reports are checked through the database writes
 * Robolectric logs under the FirebaseDatabase tag, and the rate dialog through the latest dialog
 * shown.
 */
package brisanex.streamclipz;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private MainActivity launch() {
        // The package manager's launch intent starts the activity the manifest marks for the
        // launcher.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    private Intent select(MainActivity activity, int item) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        // Idling lets the item's click run; the next started intent is returned, or null if none
        // was started.
        shadowOf(getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    private static View content(android.app.Activity activity) {
        // The first child of android.R.id.content is the view the screen set with setContentView.
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void startsWithDrawerAndBanner() {
        MainActivity activity = launch();
        // Four drawer items, matching the four ids these tests select.
        assertEquals(4, ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().size());
        assertTrue(activity.findViewById(R.id.adView).isShown());
        assertTrue(activity.findViewById(R.id.Send).isShown());
    }

    // The drawer slides as it is drawn, frame by frame.
    private static void animate(View drawer) {
        // A 1x1 bitmap is enough, since only the drawing that steps the slide is needed, not the
        // picture.
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        // Sixty frames of 16 ms give about 960 ms, long enough for the slide to finish.
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.getRootView().draw(canvas);
        }
    }

    @Test
    public void hamburgerOpensDrawerAndBackClosesItBeforeLeaving() {
        MainActivity activity = launch();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        ArrayList<View> hamburger = new ArrayList<>();
        // The hamburger is found by its content description, the navigation_drawer_open string.
        activity.findViewById(R.id.toolbar).findViewsWithText(hamburger, context.getString(R.string.navigation_drawer_open), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        hamburger.get(0).performClick();
        animate(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        // With the drawer open, back closes it and leaves the activity running; only a second back
        // finishes it.
        activity.onBackPressed();
        animate(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void historyListsSavedClipsNewestFirstAndReopensOne() {
        MainActivity activity = launch();
        ListView list = (ListView) content(Robolectric.buildActivity(HistoryActivity.class, select(activity, R.id.nav_item_history)).setup().get());
        // With no history saved the list is empty.
        assertEquals(0, list.getCount());
        List<HistoryItem> saved = Arrays.asList(new HistoryItem("Newest", "shot2", "link2"), new HistoryItem("Older", "shot1", "link1"));
        context.getSharedPreferences("streamclipz.history", Context.MODE_PRIVATE).edit().putString("history", new Gson().toJson(saved)).commit();
        // A new HistoryActivity is built because the list is read once in onCreate, so it sees the
        // newly saved entries.
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class, select(activity, R.id.nav_item_history)).setup().get();
        list = (ListView) content(history);
        assertEquals(Arrays.asList("Newest", "Older"), Arrays.asList(list.getItemAtPosition(0), list.getItemAtPosition(1)));
        // Tapping row 1 reopens "Older" with its own link and screenshot, showing the rows keep
        // their saved order.
        shadowOf(list).performItemClick(1);
        Intent clip = shadowOf(history).getNextStartedActivity();
        assertEquals(InClipActivity.class.getName(), clip.getComponent().getClassName());
        assertEquals(Arrays.asList("link1", "Older", "shot1"), Arrays.asList(clip.getStringExtra("link"), clip.getStringExtra("title"), clip.getStringExtra("screenshot")));
    }

    @Test
    public void privacyPolicyAndTermsOfUseShowTheirOwnTexts() {
        MainActivity activity = launch();
        TermsOfUse privacy = Robolectric.buildActivity(TermsOfUse.class, select(activity, R.id.nav_item_privacypolicy)).setup().get();
        assertEquals(context.getString(R.string.privacy_policy), ((TextView) content(privacy)).getText().toString());
        TermsOfUse terms = Robolectric.buildActivity(TermsOfUse.class, select(activity, R.id.nav_item_termsofuse)).setup().get();
        assertEquals(context.getString(R.string.terms_of_use), ((TextView) content(terms)).getText().toString());
    }

    private AlertDialog report(MainActivity activity, String text, int button) {
        select(activity, R.id.nav_item_Reportbug);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(button).performClick();
        // Idling lets the click's work finish before the test reads toasts and logs.
        shadowOf(getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void reportBugWritesTheTextUnderANewKeyAndRefusesAnEmptyBox() {
        MainActivity activity = launch();
        // Empty text only toasts and writes nothing to the database.
        report(activity, "", AlertDialog.BUTTON_POSITIVE);
        assertEquals("The textfield is empty...", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowLog.getLogsForTag("FirebaseDatabase").isEmpty());
        report(activity, "Crashes on start", AlertDialog.BUTTON_POSITIVE);
        report(activity, "Crashes on start", AlertDialog.BUTTON_POSITIVE);
        List<ShadowLog.LogItem> writes = ShadowLog.getLogsForTag("FirebaseDatabase");
        assertEquals(2, writes.size());
        // Each report is written under /Bug/ with a new key, so the same text sent twice gives two
        // different writes.
        assertTrue(writes.get(0).msg.matches("/Bug/[^/ ]+ = \\{\"text\":\"Crashes on start\"}"));
        assertFalse(writes.get(0).msg.equals(writes.get(1).msg));
        // The negative button closes the dialog without writing.
        assertFalse(report(activity, "Never mind", AlertDialog.BUTTON_NEGATIVE).isShowing());
        assertEquals(2, ShadowLog.getLogsForTag("FirebaseDatabase").size());
    }

    @Test
    public void rateDialogShowsOnTheThirdLaunch() {
        launch();
        // The launch count is kept across launches: no dialog after two, the rate dialog on the
        // third.
        launch();
        assertNull(ShadowDialog.getLatestDialog());
        launch();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
