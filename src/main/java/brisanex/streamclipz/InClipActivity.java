/*
 * Shows one clip passed in through intent extras (title, screenshot URL and link) and downloads it
 * as an mp4 into a public directory through DownloadManager. Preferences hold state across
 * sessions: a download counter that paces interstitial ads, the chosen directory, whether the
 * upload tip is shown, and a JSON history list. The download button calls downloadInvoke, which
 * first asks for storage permission; onRequestPermissionsResult calls it again once permission is
 * granted. The receiver registered in onCreate handles the completed download. On success it
 * updates the counter and history, may hand the file to the share target toggled in the options
 * menu, and closes the activity.
 */
package brisanex.streamclipz;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.rdrei.android.dirchooser.DirectoryChooserConfig;
import net.rdrei.android.dirchooser.DirectoryChooserFragment;

/**
 * Also acts as the listener for the directory chooser fragment opened from the options menu, which
 * calls back into onSelectDirectory or onCancelChooser.
 */
public class InClipActivity extends AppCompatActivity implements DirectoryChooserFragment.OnFragmentInteractionListener {

    // Clip data and file name
    String title, screenshot, link, fileName;

    // Link
    Uri selectedUri;

    // Download
    DownloadManager manager;
    /**
     * Built fresh in downloadInvoke for each download; only its destination depends on chosenpath
     * and fileName.
     */
    DownloadManager.Request request;
    /**
     * Id returned by the latest enqueue call; the progress dialog's Cancel button passes it to
     * manager.remove.
     */
    long enqueue;
    /**
     * Registered at the end of onCreate and unregistered in onDestroy, so it lives exactly as long
     * as the activity.
     */
    BroadcastReceiver receiver;
    /**
     * Created once in onCreate and reconfigured on every downloadInvoke call; dismissing it, by
     * Cancel or by the receiver, re-enables the download button through its dismiss listener.
     */
    ProgressDialog dialog;
    SharedPreferences prefs;
    /**
     * Successful downloads since the last interstitial was shown, persisted under
     * "downloadcounter" so the pacing carries over between sessions.
     */
    int downloadcounter;
    // Directory selection
    String chosenpath;
    /**
     * Holds the last directory picked in the chooser; the stored value is the path as the chooser
     * returns it, before any prefix stripping.
     */
    SharedPreferences prefsDirectory;
    Spinner spinner;
    private DirectoryChooserFragment mDialog;
    AdView m2AdView;
    Button download;
    /**
     * Newest-first list of finished downloads; it stays null until a saved history exists or the
     * first download succeeds.
     */
    List<HistoryItem> history;
    String historyobject;
    SharedPreferences prefsTip;
    /**
     * Starts true and becomes false once the checkbox in either tip dialog is toggled; it is
     * shared by both share toggles.
     */
    boolean showTip;
    // History
    SharedPreferences prefshistory;
    // Firebase
    FirebaseAnalytics mFirebaseAnalytics;
    // Ad
    private InterstitialAd mInterstitialAd;
    /**
     * Kept so that turning on one share toggle can reset the other item's icon.
     */
    Menu optionsMenu;
    // Youtube and Instagram Intents
    boolean ytactivate;
    /**
     * At most one of ytactivate and instaactivate is true, because each menu toggle clears the
     * other; onCreateOptionsMenu resets both.
     */
    boolean instaactivate;
    TextView titleView;
    ImageView screenView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Download counter
        prefs = getSharedPreferences("streamclipz.downloadcounter", Context.MODE_PRIVATE);
        // Defaults to 0 on first run; the receiver increments it and writes it back.
        downloadcounter = prefs.getInt("downloadcounter", 0);
        // Directory
        prefsDirectory = getSharedPreferences("streamclipz.directory", Context.MODE_PRIVATE);
        // Either the default relative Downloads directory name or an absolute path from the
        // chooser; downloadInvoke turns the absolute form into a path relative to external
        // storage.
        chosenpath = prefsDirectory.getString("directory", Environment.DIRECTORY_DOWNLOADS);
        // Tip
        prefsTip = getSharedPreferences("streamclipz.tipupload", Context.MODE_PRIVATE);
        // Missing key means the tip has never been dismissed, so it defaults to showing.
        showTip = prefsTip.getBoolean("tipupload", true);
        // History array
        prefshistory = getSharedPreferences("streamclipz.history", Context.MODE_PRIVATE);
        historyobject = prefshistory.getString("history", null);
        // With no saved history the list stays null, and the receiver creates it on the first
        // successful download.
        if (historyobject != null) {
            HistoryItem[] items = new Gson().fromJson(historyobject, HistoryItem[].class);
            history = Arrays.asList(items);
            // Arrays.asList returns a fixed-size list, so it is copied into an ArrayList;
            // otherwise the add and remove calls in the receiver would throw
            // UnsupportedOperationException.
            history = new ArrayList<HistoryItem>(history);
        }
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_in_clip);
        ActionBar ab = getSupportActionBar();
        ab.setTitle("Download");
        // Getting intent extras
        Bundle extras = getIntent().getExtras();
        // A missing extras bundle throws NullPointerException here and lands in the catch;
        // finish() only schedules the close, so the rest of onCreate still runs with null fields.
        try {
            title = extras.getString("title");
            screenshot = extras.getString("screenshot");
            link = extras.getString("link");
            // Set filename after extra have been set
            fileName = "TwitchClip_" + String.valueOf(title).replace("/", "_") + ".mp4";
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), "Error while loading...", Toast.LENGTH_LONG).show();
            finish();
        }
        screenView = findViewById(R.id.screenView);
        download = findViewById(R.id.dwbutton);
        download.setEnabled(true);
        titleView = findViewById(R.id.cliptitle);
        m2AdView = findViewById(R.id.adView2);
        dialog = new ProgressDialog(this);
        AdRequest adRequest2 = new AdRequest.Builder().build();
        m2AdView.loadAd(adRequest2);
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // Logged only when the interstitial is closed, so it counts ads the user actually
                // saw through.
                mFirebaseAnalytics.logEvent("InterstitiL_ad_shown", null);
            }
        });
        // Setting title and screenView

        titleView.setText(title);
        try {
            // A failed image load falls back to the placeholder through error(); the catch covers
            // an exception thrown while the request is being built.
            Picasso.get().load(screenshot)
                    .error(R.drawable.placeholder)
                    .into(screenView);
        } catch (Exception e) {
            Drawable myimage = getDrawable(R.drawable.placeholder);
            screenView.setImageDrawable(myimage);
        }

        // Download button listener
        download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Stored in a field so that onRequestPermissionsResult can retry the same link
                // once storage permission is granted.
                selectedUri = Uri.parse(link);
                downloadInvoke(selectedUri);

            }
        });

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // A failed or removed download also sends this broadcast, so only a download that
                // succeeded goes on to the counter, the history, the share and finish(). The id is
                // not compared with enqueue.
                if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                    download.setEnabled(true);
                    // Dismissing the dialog also fires its dismiss listener, which enables the
                    // button again.
                    dialog.dismiss();
                    // Looks up the id carried by the broadcast; a missing extra gives -1, which
                    // matches no row, so moveToFirst is false and the event is treated as not
                    // succeeded.
                    Cursor cursor = ((DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE)).query(new DownloadManager.Query().setFilterById(intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)));
                    boolean succeeded = cursor.moveToFirst() && cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL;
                    cursor.close();
                    if (!succeeded) {
                        return;
                    }
                    mFirebaseAnalytics.logEvent("finished_download", null);
                    downloadcounter += 1;
                    // Shows an interstitial after every third success. If the ad is not loaded
                    // yet, the counter keeps growing past 3, so each later success tries again
                    // until one is shown and the counter drops to 0.
                    if (downloadcounter >= 3) {
                        if (mInterstitialAd.isLoaded()) {
                            mInterstitialAd.show();
                            downloadcounter = 0;
                        } else {
                            Log.d("InterstitAds", "ad not loaded yet");
                        }
                    }
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("downloadcounter", downloadcounter);
                    editor.apply();
                    HistoryItem histitem = new HistoryItem(title, screenshot, link);
                    // Adding histItem to history arraylist
                    if (history == null) {
                        history = new ArrayList<HistoryItem>();
                        history.add(histitem);
                    } else {
                        // Newest first. Capping at 15 right after the insert keeps at most 14
                        // entries: 14 items plus the new one makes 15, which drops the oldest back
                        // to 14.
                        history.add(0, histitem);
                        if (history.size() >= 15) {
                            history.remove(history.size() - 1);
                        }
                    }
                    // Saving history array
                    SharedPreferences.Editor historyEditor = prefshistory.edit();
                    String json = new Gson().toJson(history);
                    historyEditor.putString("history", json);
                    historyEditor.apply();
                    // chosenpath was made relative by downloadInvoke, so this resolves to the same
                    // public-storage location DownloadManager wrote to.
                    File file = Environment.getExternalStoragePublicDirectory(chosenpath + "/" + fileName);
                    // The authority must match a FileProvider declared for the app, and the file
                    // must sit under one of its configured paths, or getUriForFile throws
                    // IllegalArgumentException.
                    Uri uri = FileProvider.getUriForFile(getApplicationContext(), "brisanex.streamclipz.fileprovider", file);
                    if (ytactivate) {
                        startYtIntent(uri);
                    } else if (instaactivate) {
                        startInstaIntent(uri);

                    }
                    // The activity closes after every successful download, whether or not a share
                    // was started.
                    finish();
                }
            }
        };

        registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

    }

    /**
     * Starts a download of myUri into chosenpath under fileName. Without storage permission it
     * only requests it and returns; the retry happens in onRequestPermissionsResult.
     */
    public void downloadInvoke(Uri myUri) {
        Context mcontext = getApplicationContext();
        // If no resolution is avaliable
        if (myUri.toString().equals("NA")) {
            Toast.makeText(getApplicationContext(), "This resolution is not available, please choose another one...", Toast.LENGTH_LONG).show();
            return;
        }
        // External Permission check
        if (checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
            // Disabled so repeated taps cannot enqueue the same clip twice; the dialog's dismiss
            // listener enables it again.
            download.setEnabled(false);
            dialog.setTitle("Downloading");
            dialog.setMessage("We are currently downloading your clip, please wait..."); // Setting Message
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER); // Progress Dialog Style Spinner
            dialog.setCancelable(false); // Prevent Progresdialog from closing without remove dialog reference
            dialog.setButton(Dialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface pdialog, int which) {
                    pdialog.dismiss();
                    // Removing the enqueued id stops the download; the activity stays open and the
                    // button comes back through the dismiss listener.
                    manager.remove(enqueue);
                }
            });
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface pdialog) {
                    download.setEnabled(true);
                }
            });
            dialog.show();
            try {
                // DownloadManager.Request accepts only http and https URIs and throws otherwise;
                // the outer catch turns that into a toast and restores the UI.
                request = new DownloadManager.Request(myUri);
                request.setMimeType("video/mp4");
                request.setVisibleInDownloadsUi(true);
                Environment.getExternalStorageState();
                try {
                    // setDestinationInExternalPublicDir expects a path relative to external
                    // storage, so the first occurrence of "/storage/emulated/0/" is removed; for
                    // example, "/storage/emulated/0/Movies" becomes "Movies". The stripped value
                    // stays in chosenpath, and the receiver relies on it.
                    chosenpath = chosenpath.replaceFirst("\\/storage\\/emulated\\/0\\/", "");
                } catch (Exception ex) {
                    Log.d("Error", "Error in regex");
                    chosenpath = Environment.DIRECTORY_DOWNLOADS;

                }
                request.setDestinationInExternalPublicDir(chosenpath, fileName);
                // Keeps the system notification visible while downloading and after completion.
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                // Lets the media scanner index the finished file so gallery and video apps can see
                // it.
                request.allowScanningByMediaScanner();
                // Kept in a field because the Cancel button's listener needs it to remove the
                // enqueued id.
                manager = (DownloadManager) mcontext.getSystemService(Context.DOWNLOAD_SERVICE);
                enqueue = manager.enqueue(request);

                //An error occurred so we prompt a toast to the user
            } catch (Exception e) {
                Toast.makeText(this, "Something went wrong...", Toast.LENGTH_SHORT).show();
                dialog.dismiss();
                download.setEnabled(true);
            }
            // External permission not granted starting request
        } else {
            // Request code 1 is not checked when the result arrives; any granted result re-runs
            // the download.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 1);
        }

    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission granted
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (selectedUri == null) {
                Toast.makeText(getApplicationContext(), "No resolution selected, please choose a resolution", Toast.LENGTH_LONG).show();
            } else {
                downloadInvoke(selectedUri);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.directorychooser, menu);
        optionsMenu = menu;
        // Both share toggles start off whenever the menu is created, matching the uncolored icons
        // from the menu resource.
        ytactivate = false;
        instaactivate = false;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        if (id == R.id.directorychoser) {
            try {
                // The chooser opens at the current chosenpath, and the "NewDirectory" name is
                // offered when the user creates a folder there.
                final DirectoryChooserConfig config = DirectoryChooserConfig.builder()
                        .newDirectoryName("NewDirectory")
                        .allowReadOnlyDirectory(true)
                        .initialDirectory(chosenpath)
                        .build();
                mDialog = DirectoryChooserFragment.newInstance(config);
                mDialog.show(getFragmentManager(), null);
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), "Something went wrong...", Toast.LENGTH_LONG).show();
            }
            return true;
        } else if (id == R.id.youtube_upload) {
            // Tapping the active toggle turns it off; tapping the inactive one turns it on and
            // switches the other toggle off, icon included.
            if (ytactivate) {
                item.setIcon(R.drawable.ic_yt_icon);
                ytactivate = false;
            } else {
                item.setIcon(R.drawable.ic_yt_icon_colored);
                optionsMenu.findItem(R.id.instagram_upload).setIcon(R.drawable.ic_insta_icon);
                ytactivate = true;
                instaactivate = false;
                // The tip appears each time this toggle is turned on, until its checkbox is
                // changed.
                if (showTip) {
                    // Checkbox system toggle
                    View checkBoxView = View.inflate(this, R.layout.checkbox, null);
                    CheckBox checkBox = checkBoxView.findViewById(R.id.checkbox);
                    checkBox.setText("Don't show again.");
                    checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            SharedPreferences.Editor editor = prefsTip.edit();
                            editor.putBoolean("tipupload", false);
                            editor.apply();
                            showTip = false;
                        }

                    });
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("Tip - Youtube Upload");
                    builder.setMessage("If you have toggled this button, the app will automatically start your Youtube/Instagram app after the download and will bring you to the upload screen with the downloaded clip.");
                    builder.setView(checkBoxView);
                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                }

            }
            return true;
        } else if (id == R.id.instagram_upload) {
            if (instaactivate) {
                item.setIcon(R.drawable.ic_insta_icon);
                instaactivate = false;
            } else {
                // Same as the other toggle, with the roles of the two flags swapped.
                item.setIcon(R.drawable.ic_insta_icon_colored);
                optionsMenu.findItem(R.id.youtube_upload).setIcon(R.drawable.ic_yt_icon);
                ytactivate = false;
                instaactivate = true;
                if (showTip) {
                    // Checkbox system toggle
                    View checkBoxView = View.inflate(this, R.layout.checkbox, null);
                    CheckBox checkBox = checkBoxView.findViewById(R.id.checkbox);
                    checkBox.setText("Don't show again.");
                    checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            SharedPreferences.Editor editor = prefsTip.edit();
                            editor.putBoolean("tipupload", false);
                            editor.apply();
                            showTip = false;
                        }

                    });
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("Tip - Instagram Upload");
                    builder.setMessage("If you have toggled this button, the app will automatically start your Instagram app and bring you to the upload screen.");
                    builder.setView(checkBoxView);
                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                }

            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSelectDirectory(@NonNull String path) {
        try {
            // The full path from the chooser is stored; the prefix is stripped only when a
            // download starts.
            chosenpath = path;
            SharedPreferences.Editor editor = prefsDirectory.edit();
            editor.putString("directory", chosenpath);
            editor.apply();
            // The catch dismisses the fragment too, so the chooser closes whether or not saving
            // succeeds.
            mDialog.dismiss();
        } catch (Exception e) {
            mDialog.dismiss();
            Toast.makeText(getApplicationContext(), "Something went wrong...", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onCancelChooser() {
        mDialog.dismiss();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Balances the registerReceiver call in onCreate; without it the receiver would leak with
        // the destroyed activity.
        unregisterReceiver(receiver);
    }

    /**
     * Sends the FileProvider URI as a video stream only to the package named on the intent. The
     * read-grant flag lets that app open the content URI, and when the package is not installed
     * the ActivityNotFoundException ends in a toast.
     */
    public void startYtIntent(Uri uri) {
        // Logged before startActivity, so the event counts attempts, including ones that fail.
        mFirebaseAnalytics.logEvent("YTSharestarted", null);
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("video/*");
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        shareIntent.setPackage("com.google.android.youtube");
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivity(shareIntent);
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "There was an Error starting Youtube ...", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Works like startYtIntent but targets a different package, and logs its analytics event after
     * the intent is built.
     */
    public void startInstaIntent(Uri uri) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("video/*");
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        shareIntent.setPackage("com.instagram.android");
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        mFirebaseAnalytics.logEvent("InstaSharestarted", null);
        try {
            startActivity(shareIntent);
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "Instagram was not found...", Toast.LENGTH_LONG).show();
        }
    }

}
