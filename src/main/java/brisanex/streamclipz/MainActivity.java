/*
 * Takes a Twitch clip link, typed in or shared from another app, checks its shape, pulls out the
 * clip id and looks it up on a JSON endpoint through the app-wide Volley queue. A successful
 * lookup opens InClipActivity with the clip's title, thumbnail and a video link built from the
 * thumbnail URL. The click handler sets the fields url and lookupurl, and the response listener
 * sets title, screenshot and downloadlink before passing them on as extras. The drawer menu opens
 * the terms or privacy screen or the history screen, or shows a feedback dialog that writes to
 * Firebase Realtime Database. The drawer toggle is created in onCreate and must exist before
 * onPostCreate and onConfigurationChanged sync it.
 */
package brisanex.streamclipz;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.ScrollingMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import hotchemi.android.rate.AppRate;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    ConnectivityManager connectivityManager;
    /**
     * The app-wide request queue from AppController, assigned in onCreate before any click can use
     * it.
     */
    public RequestQueue queue;
    public Button button;
    public Context mContext;
    FirebaseDatabase database;
    DatabaseReference ref;
    /**
     * The next three fields are filled from the first lookup result and sent to InClipActivity as
     * the "title", "screenshot" and "link" extras.
     */
    private String title;
    private String screenshot;
    String downloadlink;
    /**
     * Lookup endpoint for the current clip, built from the clip id extracted out of url.
     */
    String lookupurl;
    /**
     * Holds the edit box text; for clip links it is overwritten with the query string removed.
     */
    String url;
    NavigationView navView;
    private AdView mAdView;
    /**
     * Text of the last feedback message submitted from the drawer dialog.
     */
    String bugtext;
    DrawerLayout drawer;
    ActionBarDrawerToggle toggle;
    MenuItem previousItem;
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.activity_main_2);

        // Action and MIME type are read so a link shared into the app can prefill the input below.
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The toolbar shows only the drawer toggle, not the activity title.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        drawer = findViewById(R.id.drawer_layout);
        // The toggle ties the toolbar's home icon to the drawer; syncState sets the icon to match
        // whether the drawer is open or closed.
        toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toggle.syncState();
        getSupportActionBar().setHomeButtonEnabled(true);


        navView = findViewById(R.id.nav_view);
        // Drawer item taps are routed to onNavigationItemSelected in this class.
        navView.setNavigationItemSelectedListener(this);


        // Initializes the ads SDK, then requests a banner for the layout's ad view.
        MobileAds.initialize(this, "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");
        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // monitor records this launch against the thresholds (no install-day wait, 3 launches,
        // 3-day remind interval), and the next call shows the rating prompt only once those are
        // met.
        AppRate.with(this)
                .setInstallDays(0)
                .setLaunchTimes(3)
                .setRemindInterval(3)
                .monitor();
        AppRate.showRateDialogIfMeetsConditions(this);

        final EditText edit = findViewById(R.id.ClipURL);
        final TextView info = findViewById(R.id.textView);
        final Button button = findViewById(R.id.Send);
        // A single progress dialog is reused for every lookup; its dismiss listener, set on each
        // click, re-enables the button.
        final ProgressDialog progress = new ProgressDialog(this);



        queue = AppController.getInstance().getRequestQueue();
        connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

        if (Intent.ACTION_SEND.equals(action) && type.startsWith("text/")) {
            if (intent.getStringExtra(Intent.EXTRA_TEXT) != null) {
                try {
                    edit.setText(intent.getStringExtra(Intent.EXTRA_TEXT).split("! ")[2].replaceAll("\\s", ""));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }


        edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Closes the soft keyboard whenever the URL field loses focus.
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });


        button.setOnClickListener

                (new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideKeyboard(edit);
                        // A quick substring check rejects unrelated text before the network check
                        // or any dialog is shown.
                        if (!edit.getText().toString().contains("twitch.tv")) {
                            Toast.makeText(getApplicationContext(), "This is not a valid URL", Toast.LENGTH_SHORT).show();
                        } else {
                            // A null active network means the device has no connection at all, so
                            // no request is attempted.
                            if (connectivityManager.getActiveNetworkInfo() == null) {
                                Toast.makeText(getApplicationContext(), "No internet connection, please try again...", Toast.LENGTH_SHORT).show();
                            } else {
                                try {
                                    // Disabled so repeated taps cannot queue duplicate lookups;
                                    // the dismiss listener and both response callbacks turn it
                                    // back on.
                                    button.setEnabled(false);
                                    // Cache is cleared and the request below is also marked
                                    // non-cacheable, so each lookup goes to the server.
                                    queue.getCache().clear();

                                    progress.setTitle("Loading");
                                    progress.setMessage("Finding your clip, please wait...");
                                    progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                                    // Not cancelable, so only the code paths below dismiss it,
                                    // which keeps the button state in step with the request.
                                    progress.setCancelable(false);
                                    progress.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialog) {
                                            button.setEnabled(true);
                                        }
                                    });
                                    progress.show();


                                    url = edit.getText().toString();

                                    Bundle params = new Bundle();
                                    // The raw input is logged before any validation, so rejected
                                    // links are recorded too.
                                    params.putString("url_to_search", url);
                                    mFirebaseAnalytics.logEvent("find_button_clicked", params);

                                    if (url.matches("https:\\/\\/clips\\.twitch\\.tv\\/[\\w-]*([?][\\w&=]*){0,1}")) {

                                        url = url.replaceAll("[?][\\w=&]*", ""); //Removes anything after ?
                                        String clipId = url.replaceAll("https:\\/\\/clips\\.twitch\\.tv\\/", "");
                                        lookupurl = "https://clips-api.example/dev/download_clip?id=" + clipId;
                                    } else if (url.matches("https:\\/\\/www[.]twitch[.]tv\\/\\w*\\/clip\\/[\\w-]*([?][\\w&=]*){0,1}")) {

                                        url = url.replaceAll("[?][\\w=&]*", "");
                                        String clipId = url.replaceAll("https:\\/\\/www[.]twitch[.]tv\\/\\w*\\/clip\\/", "").replaceAll("([?][\\w&=]*){0,1}", "");
                                        lookupurl = "https://clips-api.example/dev/download_clip?id=" + clipId;

                                    } else if (url.matches("https:\\/\\/www[.]twitch[.]tv\\/videos\\/.*")) {
                                        // Video links are told apart from clips; dismissing first
                                        // also re-enables the button through the dismiss listener
                                        // before returning.
                                        progress.dismiss();
                                        showAlertDialog("The link you entered is a Twitch Video link. With this app, you can only download Twitch Clips at the moment. If you still want to download the video, you can make a clip from that video and then download the clip with this app.\n We are working on a solution and will provide the feature soon!", "Video Link!");
                                        return;
                                    } else if (url.matches("http[s]*:\\/\\/www[.]twitch[.]tv\\/\\w*\\/v\\/.*[ ]*")) {
                                        // Older /v/ video link form, handled the same way as
                                        // /videos/ links.
                                        progress.dismiss();
                                        showAlertDialog("The link you entered is a Twitch Video link. With this app, you can only download Twitch Clips at the moment. If you still want to download the video, you can make a clip from that video and then download the clip with this app.\n We are working on a solution and will provide the feature soon!", "Video Link!");
                                        return;

                                    } else {
                                        // Any other shape, including valid-looking links with
                                        // trailing spaces or extra path parts, ends here without a
                                        // request.
                                        progress.dismiss();
                                        Toast.makeText(getApplicationContext(), "This is either not a valid url or no clips was found.... Please try another link", Toast.LENGTH_SHORT).show();
                                        return;
                                    }


                                    // A GET with no body; Volley delivers both callbacks on the
                                    // main thread, so they can touch views directly.
                                    final JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, lookupurl, null, new Response.Listener<JSONObject>() {
                                        @Override
                                        public void onResponse(JSONObject response) {
                                            button.setEnabled(true);
                                            progress.dismiss();

                                            try {

                                                // Only the first entry of the "data" array is used;
                                                // an empty array or a missing key throws and ends in
                                                // the "not found" alert.
                                                JSONObject jsonObject = response.getJSONArray("data").getJSONObject(0);

                                                title = jsonObject.getString("title");
                                                screenshot = jsonObject.getString("thumbnail_url");
                                                // The video link is made from the thumbnail URL by
                                                // replacing everything from "-preview" with ".mp4";
                                                // e.g. ".../abc-preview-480x272.jpg" becomes
                                                // ".../abc.mp4". Without "-preview" the URL is
                                                // passed unchanged.
                                                downloadlink = screenshot.replaceAll("-preview.*", ".mp4");

                                                // Opens the clip screen with the three values packed
                                                // under the keys "link", "title" and "screenshot".
                                                Intent secactivity = new Intent(MainActivity.this, InClipActivity.class);

                                                Bundle bundle = new Bundle();
                                                bundle.putString("link", downloadlink);
                                                bundle.putString("title", title);
                                                bundle.putString("screenshot", screenshot);

                                                secactivity.putExtras(bundle);
                                                startActivity(secactivity);

                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                showAlertDialog("The clips was not found... Please try again.", "Error");
                                            }

                                        }
                                    }, new Response.ErrorListener() {
                                        @Override
                                        public void onErrorResponse(VolleyError error) {
                                            // Both branches re-enable the button and close the
                                            // spinner; only the message differs.
                                            if(error != null){
                                                error.printStackTrace();
                                                button.setEnabled(true);
                                                progress.dismiss();
                                                showAlertDialog("Network error occurred. Please check your connection and try again.", "Error");
                                            } else {
                                                button.setEnabled(true);
                                                progress.dismiss();
                                                showAlertDialog("Unknown error... Please try again.", "Error");
                                            }
                                        }
                                    });
                                    request.setShouldCache(false);
                                    // 20000 ms timeout per attempt, up to 2 retries, with Volley's
                                    // default multiplier stretching the timeout on each retry.
                                    request.setRetryPolicy(new DefaultRetryPolicy(20000, 2, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                                    queue.add(request);

                                } catch (Throwable t) {
                                    // Catches anything thrown while setting up or queuing the
                                    // lookup and shows a generic alert.
                                    showAlertDialog("Something went wrong...", "Error");
                                }


                            }
                        }
                    }

                });

    }


    /**
     * The message comes first and the dialog title second, the reverse of the usual order; the
     * single OK button only dismisses.
     */
    public void showAlertDialog(String response, String title) {
        AlertDialog ad = new AlertDialog.Builder(this).create();
        ad.setTitle(title);
        ad.setMessage(response);
        ad.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        ad.show();
    }

    /**
     * Uses the given view's window token, so the view must be attached for the keyboard to close.
     */
    public void hideKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forwarded so the toggle redraws its icon after rotation and other configuration changes.
        toggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Synced again after state restore so the icon matches a drawer that was left open.
        toggle.syncState();
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        // Each handled item closes the drawer and returns true to mark it handled; unknown ids
        // return false.
        int id = menuItem.getItemId();

        switch (id) {

            // Privacy and terms open the same activity and log the same event; only the boolean
            // "terms" extra differs.
            case R.id.nav_item_privacypolicy:
                mFirebaseAnalytics.logEvent("privacy_terms", null);
                Intent privacy_policy_activity = new Intent(this, TermsOfUse.class);
                privacy_policy_activity.putExtra("terms", false);
                startActivity(privacy_policy_activity);
                drawer.closeDrawer(GravityCompat.START);
                return true;

            case R.id.nav_item_termsofuse:
                mFirebaseAnalytics.logEvent("privacy_terms", null);
                Intent terms_of_use_activity = new Intent(this, TermsOfUse.class);
                terms_of_use_activity.putExtra("terms", true);
                startActivity(terms_of_use_activity);
                drawer.closeDrawer(GravityCompat.START);
                return true;

            // History opens with no extras and is not logged to analytics.
            case R.id.nav_item_history:
                Intent history_activity = new Intent(this, HistoryActivity.class);
                startActivity(history_activity);
                drawer.closeDrawer(GravityCompat.START);
                return true;

            case R.id.nav_item_Reportbug:

                // The database and its root reference are fetched on each tap, so ref is set
                // before Submit can use it.
                database = FirebaseDatabase.getInstance();
                ref = database.getReference();
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Please describe your request");
                final EditText inputtext = new EditText(this);

                // Multi-line input up to 10 visible lines that scrolls inside itself; the enter
                // key inserts a newline instead of acting as an IME action.
                inputtext.setSingleLine(false);
                inputtext.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
                inputtext.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                inputtext.setMaxLines(10);
                inputtext.setVerticalScrollBarEnabled(true);
                inputtext.setMovementMethod(ScrollingMovementMethod.getInstance());
                inputtext.setScrollBarStyle(View.SCROLLBARS_INSIDE_INSET);


                builder.setView(inputtext);

                builder.setPositiveButton("Submit", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        try {
                            bugtext = inputtext.getText().toString();
                            // isEmpty rejects only zero-length text; a message of spaces alone is
                            // still sent.
                            if (bugtext.isEmpty()) {
                                Toast.makeText(getApplicationContext(), "The textfield is empty...", Toast.LENGTH_LONG).show();

                            } else {

                                // push only makes a new unique child key under "Bug" without
                                // writing; the key then names the path written below.
                                String key = ref.child("Bug").push().getKey();
                                Bug bug = new Bug(bugtext);

                                Map<String, Object> childUpdates = new HashMap<>();
                                childUpdates.put("/Bug/" + key, bug);

                                // A single multi-path update stores the Bug object at /Bug/<key>.
                                // With no completion listener, the thank-you toast appears as soon
                                // as the write is handed off, not when the server confirms it.
                                ref.updateChildren(childUpdates, null);
                                Toast.makeText(getApplicationContext(), "Thank you! Your message was sent!", Toast.LENGTH_LONG).show();

                            }


                        } catch (Exception e) {
                            // Shown only if building or handing off the write throws; later
                            // server-side failures are not reported here.
                            Toast.makeText(getApplicationContext(), "Server not reachable, please try again later", Toast.LENGTH_LONG).show();
                        }


                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                // The dialog is shown first and the drawer closes behind it.
                builder.show();
                drawer.closeDrawer(GravityCompat.START);
                return true;

            default:
                return false;
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first and leaves the activity only when the drawer is already
        // closed.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }





}
