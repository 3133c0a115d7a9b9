/*
 * Main screen of the app: it sets up the stream database, starts and binds PoliceService, builds
 * the tabbed UI and keeps the play button, status text and elapsed-time chronometer in step with
 * the service. onCreate checks connectivity and the version code, then either runs
 * StreamDbSetupTask to build s.db or calls initWithDbPath directly; the task itself calls
 * initWithDbPath on success. Several places write the shared playing flag: the play button,
 * playFeed, onServiceConnected reading the service's state code, and the receiver for the
 * service's local broadcasts. A database refresh older than five days is posted to a UtilThread
 * built around uiHandler, whose codes 1 and 2 mark the update good or delete update.db. onDestroy
 * installs a good update.db in place of s.db, carries bookmarks over, saves the tab position and
 * stops the service when it is idle.
 */
package com.zaltazo.policestream.ui;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.StatFs;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.zaltazo.feeds.Feed;
import com.nineoldandroids.view.ViewHelper;

import java.io.File;
import java.io.IOException;
import java.util.function.Supplier;

public class MainActivity extends AppCompatActivity {

    /**
     * Created on the thread that constructs the activity, the main thread, so handleMessage runs
     * there and may touch views. It is handed to UtilThread in initWithDbPath; code 0 plays the
     * Feed in msg.obj, 1 records a finished db update, 2 discards a failed one, and any other code
     * is only logged.
     */
    private final Handler uiHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            AppLog.debug("MainActivity", "ui message " + msg.what);

            switch (msg.what) {
                case 0:
                    // The cast requires msg.obj to be a Feed or null; playFeed treats null as an
                    // offline stream.
                    Feed feed = (Feed) msg.obj;

                    playFeed(feed);
                    break;

                case 1: // update db OK
                    AppLog.debug("MainActivity", "Update db OK");
                    SharedPreferences p = getPreferences(Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = p.edit();
                    // initWithDbPath compares this time with now, so the next refresh is skipped
                    // until five days have passed.
                    editor.putLong("dbupdatetime", System.currentTimeMillis());
                    editor.commit();

                    // Read by onDestroy: true makes it rename update.db over s.db instead of
                    // deleting it.
                    dbUpdated = true;
                    break;

                case 2: // update db error
                    AppLog.error("MainActivity", "Update db fail");
                    // The failed download is removed now, and dbUpdated false keeps onDestroy from
                    // installing any update.db that is still present.
                    File update = getUpdateDbFile();
                    update.delete();

                    dbUpdated = false;
                    break;
            }
        }

    };

    /**
     * Set by initWithDbPath from whether a map tab was added; showBookmarkMenu checks it before
     * selecting tab index 3.
     */
    private boolean mapAvailable = true;
    /**
     * True while the UI treats a stream as playing or buffering; it decides whether the play
     * button stops or starts, and onStart uses it to restore the title.
     */
    boolean playing = false;
    ImageButton playButton;
    TextSwitcher statusSwitcher;
    Chronometer elapsedChronometer;

    /**
     * Null until onServiceConnected and again after onServiceDisconnected; an explicit
     * unbindService does not call onServiceDisconnected, so onDestroy can still read the service
     * state after unbinding.
     */
    PoliceService policeService;
    /**
     * Set right after bindService rather than on connection, so exitApplication and onDestroy each
     * unbind only while it is true and clear it, even if the connection never completed.
     */
    private boolean serviceBound = false;

    private boolean dbUpdated = false;
    /**
     * Background worker created in initWithDbPath; prepareFeed posts code 0 with a Feed and the
     * update check posts code 3 with the update.db file. onDestroy quits it and sets it to null.
     */
    private UtilThread updateHandler;
    /**
     * Set by onConfigurationChanged and onStop; onCreate returns right after super.onCreate while
     * it is true.
     */
    private boolean configChanged;

    /**
     * Package-visible so StreamDbSetupTask can assign it and NoConnectionDialogListener can close
     * it; initWithDbPath and getStreamDb also set it.
     */
    SqliteUtil streamDb;

    /**
     * Saved in onCreateOptionsMenu; setRefreshVisible does nothing while it is null.
     */
    private Menu optionsMenu;

    /**
     * A service that is both started and bound keeps running until it is stopped and its bindings
     * are released, so the binding is dropped before stopService. When called from onDestroy,
     * serviceBound is already false, so only the toast and stopService run.
     */
    private void exitApplication() {
        AppLog.debug("MainActivity", "really_exit");

        Toast.makeText(this, "Exiting PoliceStream", Toast.LENGTH_SHORT).show();
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }

        stopService(new Intent(this, PoliceService.class));
    }

    /**
     * getApplicationInfo throws NameNotFoundException when the package is absent, which leaves
     * installed false.
     */
    private boolean isMapsInstalled() {
        boolean installed = false;
        try {
            getPackageManager().getApplicationInfo("com.google.android.apps.maps", 0);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return installed;
    }

    /**
     * Returns the bytes available on the file system holding the private db directory. The block
     * count is cast to long before multiplying: 1,000,000 blocks of 4096 bytes give 4,096,000,000,
     * which would overflow int. A canonical path is preferred, with the absolute path used when
     * resolving it throws.
     */
    private long getFreeSpace() {
        String path;
        try {
            path = getDir("db", Context.MODE_PRIVATE).getCanonicalPath();
        } catch (IOException e) {
            path = getDir("db", Context.MODE_PRIVATE).getAbsolutePath();
        }
        StatFs fs = new StatFs(path);
        return (long) fs.getAvailableBlocks() * fs.getBlockSize();
    }

    /**
     * Returns -1 on any failure; since onCreate compares the result with a stored version that
     * defaults to 0, -1 never counts as a first run.
     */
    private int getVersionCode() {
        int versionCode = -1;
        PackageManager pm = this.getPackageManager();
        try {
            PackageInfo info = pm.getPackageInfo(this.getPackageName(), 0);
            versionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        } catch (Exception e) {
        }
        return versionCode;
    }

    /**
     * Rebuilds the UI from the service once the binding arrives; the platform delivers this
     * callback on the main thread, after initWithDbPath has created the views. State 2 restores
     * playing with the chronometer counting from playStartedAt, state 3 shows buffering with the
     * chronometer reset but not started, and any other state leaves playing false and the play
     * button as it was.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName arg0, IBinder binder) {
            AppLog.debug("MainActivity", "onServiceConnected");

            // The cast relies on the service returning its LocalBinder, which only works for a
            // binding within the same process.
            PoliceService.LocalBinder b = (PoliceService.LocalBinder) binder;
            policeService = b.getService();
            serviceBound = true;

            ActionBar bar = getSupportActionBar();
            Feed currentFeed = getCurrentFeed();

            int svcstate = policeService.state;
            AppLog.debug("MainActivity", "onServiceConnected service state " + svcstate);

            if (svcstate == 2) { // playing
                elapsedChronometer.setBase(policeService.playStartedAt);
                elapsedChronometer.start();
                statusSwitcher.setCurrentText("Playing");
                playButton.setImageResource(ResourceIds.DrawableIds.stop);
                if (currentFeed != null) {
                    bar.setTitle(currentFeed.name);
                }
                playing = true;
                // The button is enabled here only for states 2 and 3; otherwise it stays disabled,
                // as initWithDbPath left it, until prepareFeed runs.
                playButton.setEnabled(true);
            } else if (svcstate == 3) { // buffering
                // Buffering has no start time yet, so the chronometer shows zero; serviceReceiver
                // code 1 sets the base and starts it once playback begins.
                elapsedChronometer.setBase(SystemClock.elapsedRealtime());
                statusSwitcher.setCurrentText("Buffering");
                playButton.setImageResource(ResourceIds.DrawableIds.stop);
                if (currentFeed != null) {
                    bar.setTitle(currentFeed.name);
                }
                playing = true;
                playButton.setEnabled(true);
            } else {
                playing = false;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            policeService = null;
        }

    };

    /**
     * Receives local broadcasts with action com.example.policestream.service between onStart and
     * onStop. The int extra what selects the change: 1 playback started, 4 player error, 8
     * playback stopped; a missing extra gives -1, which, like any other code, is ignored.
     */
    private BroadcastReceiver serviceReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            AppLog.debug("MainActivity", "service_api_receiver:onReceive");
            Bundle b = intent.getExtras();
            Bundle arg = (b != null) ? b
                    .getBundle("com.example.policestream.arg") : null; // extra arg bundle

            int what = intent.getIntExtra("what", -1);

            switch (what) {
                case 1:
                    AppLog.debug("MainActivity", "after_play_feed");
                    // The base is the service's own start time, so the display counts from when
                    // the service began playing rather than from when this broadcast arrived.
                    elapsedChronometer.setBase(policeService.playStartedAt);
                    elapsedChronometer.start();
                    statusSwitcher.setCurrentText("Playing");
                    break;
                case 4:
                    AppLog.debug("MainActivity", "player_error");

                    playButton.setImageResource(ResourceIds.DrawableIds.play);
                    elapsedChronometer.stop();
                    elapsedChronometer.setBase(SystemClock.elapsedRealtime());
                    statusSwitcher.setCurrentText("Restart App");
                    // With playing false, the next click of the play button takes the play path
                    // again.
                    playing = false;
                    Toast.makeText(MainActivity.this,
                            "Please Restart PoliceStream app", Toast.LENGTH_LONG)
                            .show();

                    break;
                case 8:
                    AppLog.debug("MainActivity", "stop_feed");

                    // Only the chronometer and the status text change here; the playing flag and
                    // the button icon keep their values.
                    elapsedChronometer.stop();
                    elapsedChronometer.setBase(SystemClock.elapsedRealtime());
                    setStatus("Stopped");
                    break;
                default:
                    break;
            }
        }

    };

    /**
     * Reacts to the local broadcast com.example.policestream.dberror. Deleting s.db makes the next
     * onCreate find it missing and run StreamDbSetupTask again; the dialog's OK finishes the
     * activity through ExitOnOkListener.
     */
    private BroadcastReceiver dbErrorReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            AppLog.debug("MainActivity", "dberror_receiver");

            File dbFile = getDbFile();
            if (dbFile.exists()) {
                dbFile.delete();
            }

            showErrorDialog("Error", "Feeds need to be recreated.\nPlease start the app again.");
        }

    };

    /**
     * The field keeps a strong reference, which matters because SharedPreferences holds change
     * listeners only weakly; registered in initWithDbPath and unregistered in onDestroy. Only the
     * show_notifications key is passed on, and only while a service is connected.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener prefChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            AppLog.debug("MainActivity", "key changed value:" + key);

            if (key.equals("show_notifications") && policeService != null)
                policeService.onNotificationChange();
        }

    };

    /**
     * Toggles on playing. Stopping resets the chronometer to zero and tells the service to stop.
     * Playing needs a current feed that is online; with no service, no feed or an offline feed it
     * only shows Offline, and playing stays false.
     */
    private View.OnClickListener playClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            AppLog.debug("MainActivity", "on_btn_click: playing " + playing);

            if (playing) { // stop
                playButton.setImageResource(ResourceIds.DrawableIds.play);
                elapsedChronometer.stop();
                elapsedChronometer.setBase(SystemClock.elapsedRealtime());
                policeService.stopPlayback();
                statusSwitcher.setCurrentText("Stopped");
                playing = false;
            } else { // play
                Feed feed = getCurrentFeed();
                boolean streamOnline = (feed != null && feed.online);

                if (!streamOnline) {
                    Toast.makeText(MainActivity.this, "Stream offline",
                            Toast.LENGTH_SHORT).show();
                    statusSwitcher.setCurrentText("Offline");
                    AppLog.debug("MainActivity", "stream offline");
                } else {
                    playButton.setImageResource(ResourceIds.DrawableIds.stop);
                    policeService.playFeed(feed);
                    statusSwitcher.setCurrentText("Buffering");
                    playing = true;
                }
            }
        }

    };

    /**
     * Starts the given feed on the service, or shows Offline when the feed is null or not online.
     * Reached from uiHandler code 0 and from prepareFeed; unlike the click handler, it goes
     * through the null-safe setStatus and clears playing on the offline path.
     */
    public final void playFeed(Feed feed) { // runs on UI thread
        AppLog.debug("MainActivity", "play_feed");

        boolean streamOnline = (feed != null && feed.online);

        if (streamOnline) {
            AppLog.debug("MainActivity", "stream online");
            playButton.setImageResource(ResourceIds.DrawableIds.stop);
            policeService.playFeed(feed);

            setStatus("Buffering");
            playing = true;
        } else {
            Toast.makeText(this, "Stream offline", Toast.LENGTH_SHORT).show();
            setStatus("Offline");
            AppLog.debug("MainActivity", "stream offline");
            playing = false;
        }
    }

    /**
     * Switches to a newly chosen feed: enables the play button, stops whatever is playing and
     * resets the chronometer, shows the feed name as title, then plays at once when requestUpdate
     * is true or otherwise posts the feed to updateHandler as code 0. The feed must be non-null,
     * since its name is read before either branch.
     */
    public final void prepareFeed(Feed feed, boolean requestUpdate) {
        AppLog.debug("MainActivity", "play");
        AppLog.debug("MainActivity", "prepare_play_feed isplaying:" + playing);

        if (!playButton.isEnabled()) {
            playButton.setEnabled(true);
        }

        if (playing) {
            elapsedChronometer.stop();
            elapsedChronometer.setBase(SystemClock.elapsedRealtime());
            policeService.stopPlayback();
        }

        ActionBar bar = getSupportActionBar();
        bar.setTitle(feed.name);

        if (!requestUpdate) {
            updateHandler.postMessage(0, feed);
        } else {
            playFeed(feed);
        }
    }

    /**
     * statusSwitcher exists only after initWithDbPath, so calls made earlier are ignored rather
     * than failing.
     */
    public final void setStatus(String str) {
        if (statusSwitcher != null)
            statusSwitcher.setCurrentText(str);
    }

    /**
     * Each dialog built here finishes the activity when OK is pressed, through ExitOnOkListener;
     * it is used for the low-space and database errors.
     */
    protected final void showErrorDialog(String title, String msg) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setPositiveButton(ResourceIds.StringIds.dialog_ok_btn_message, new ExitOnOkListener(this))
                .create();
        dialog.setTitle(title);
        dialog.setMessage(msg);
        dialog.show();
    }

    /**
     * Tab listener for one fragment, which stays null until the tab is first selected. The tag is
     * also the fragment manager tag, which onOptionsItemSelected uses to find the top tab's
     * fragment.
     */
    public static final class FragmentTab<T extends Fragment> implements
            ActionBar.TabListener {

        private final Activity activity;
        private final String tag;
        private final Class<T> fragmentClass;
        private Fragment fragment;
        private boolean removeOnUnselect;

        public FragmentTab(Activity activity, String tag, Class<T> fragmentClass,
                           boolean removeOnUnselect) {
            super();
            this.activity = activity;
            this.tag = tag;
            this.fragmentClass = fragmentClass;
            this.removeOnUnselect = removeOnUnselect;
        }

        @Override
        public final void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
            AppLog.debug("MainActivity", "onTabReselected() " + tag + " fr " + fragment);
        }

        /**
         * The first selection instantiates the fragment and adds it to fragment_holder under the
         * tab's tag. Later selections pass the same instance to ft.attach.
         */
        @Override
        public final void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
            AppLog.debug("MainActivity", "onTabSelected");

            if (fragment == null) {
                // Fragment.instantiate builds the class through its public no-argument
                // constructor.
                fragment = Fragment.instantiate(activity, fragmentClass.getName());
                ft.add(ResourceIds.ViewIds.fragment_holder, fragment, tag);

                AppLog.debug("MainActivity", "new fragment " + tag + " fr " + fragment);
            } else {
                AppLog.debug("MainActivity", "attach fragment " + tag + " fr " + fragment);
                ft.attach(fragment);
            }
        }

        @Override
        public final void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
            AppLog.debug("MainActivity", "onTabUnselected() " + tag + " fr " + fragment);

            // Only the feeds tab is built with removeOnUnselect true. For it, popBackStack("extra") runs
            // on every unselect.
            if (removeOnUnselect) {
                AppCompatActivity compatActivity = (AppCompatActivity) activity;
                compatActivity.getSupportFragmentManager().popBackStack("extra", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }

            if (fragment != null) {
                // Detaching removes the fragment's view but keeps the instance in the fragment
                // manager, so the next onTabSelected can attach it again.
                ft.detach(fragment);
            }
        }

    }

    /**
     * Finishes startup once s.db exists; it is called from onCreate when the file is present, or
     * from StreamDbSetupTask after building it. Views are looked up only after setContentView,
     * while the service is bound before they exist, which works because onServiceConnected is
     * delivered later on the main thread. Each call adds the tabs again.
     */
    public void initWithDbPath(String dbPath) {
        streamDb = SqliteUtil.getInstance(dbPath, getApplicationContext());

        Intent service = new Intent(MainActivity.this, PoliceService.class);
        // Starting as well as binding keeps the service alive after onDestroy unbinds, which lets
        // a playing stream continue once the activity is gone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(service);
        } else {
            startService(service);
        }
        bindService(service, serviceConnection, Context.BIND_AUTO_CREATE);
        serviceBound = true;

        long nowMillis = System.currentTimeMillis();

        java.util.Calendar cal = java.util.Calendar.getInstance();
        cal.set(2012, 10, 3);
        cal.getTimeInMillis();

        setContentView(ResourceIds.LayoutIds.main);

        final ActionBar actionBar = getSupportActionBar();
        // Tabs are added in a fixed order that the saved tab_pos and showBookmarkMenu's index 3
        // depend on: 0 favorites, 1 countries (tag feeds), 2 top, and 3 map when supported. The
        // first addTab also selects its tab.
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        final ActionBar.Tab favoritesTabSpec = actionBar.newTab()
                .setText(ResourceIds.StringIds.tab_item_favorites);
        FragmentTab<FavoritesFragment> favoritesTab =
                new FragmentTab<FavoritesFragment>(this, "favorites", FavoritesFragment.class, false);
        actionBar.addTab(favoritesTabSpec.setTabListener(favoritesTab));

        final ActionBar.Tab feedsTabSpec = actionBar.newTab().setText(
                ResourceIds.StringIds.tab_item_countries);
        FragmentTab<CountriesFragment> feedsTab =
                new FragmentTab<CountriesFragment>(this, "feeds", CountriesFragment.class, true);
        actionBar.addTab(feedsTabSpec.setTabListener(feedsTab));

        final ActionBar.Tab topTabSpec = actionBar.newTab().setText(ResourceIds.StringIds.tab_item_top);
        FragmentTab<TopFragment> topTab = new FragmentTab<TopFragment>(this, "top", TopFragment.class, false);
        actionBar.addTab(topTabSpec.setTabListener(topTab));

        final SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        // Defaults to 2, the top tab, on first launch; a stored value outside 0 to 3 falls back to
        // 0. Index 3 passes this check and is handled below, once it is known whether a map tab
        // exists.
        int tabPos = settings.getInt("tab_pos", 2);
        if (tabPos > 3 || tabPos < 0) {
            tabPos = 0;
        }

        boolean mapSupported = false;
        if (isMapsInstalled()) {
            ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            // reqGlEsVersion keeps the major version in the upper 16 bits and the minor version in
            // the lower 16, so 0x20000 is 2.0 and 0x30000, for 3.0, also passes.
            ConfigurationInfo conf = am.getDeviceConfigurationInfo();
            // OpenGL ES 2.0 or newer
            mapSupported = conf.reqGlEsVersion >= 0x20000;
        }

        if (mapSupported) { // maps installed and supported by device
            final ActionBar.Tab mapTabSpec = actionBar.newTab().setText(
                    ResourceIds.StringIds.tab_item_map);
            FragmentTab<MapFragment> mapTab = new FragmentTab<MapFragment>(this, "map",
                    MapFragment.class, false);
            actionBar.addTab(mapTabSpec.setTabListener(mapTab));
            mapAvailable = true;
        } else {
            // Without a map tab only indices 0 to 2 exist, so a saved 3 becomes 0.
            if (tabPos == 3)
                tabPos = 0;

            mapAvailable = false;
        }

        AppLog.debug("MainActivity", "tab pos " + tabPos);
        actionBar.setSelectedNavigationItem(tabPos);
        actionBar.setTitle("PoliceStream");

        elapsedChronometer = (Chronometer) findViewById(ResourceIds.ViewIds.chronometer);

        final TextSwitcher statusSwitcher = (TextSwitcher) findViewById(ResourceIds.ViewIds.status);
        this.statusSwitcher = statusSwitcher;
        // The factory must be set before setCurrentText, since it creates the two TextViews the
        // switcher alternates between.
        statusSwitcher.setFactory(factory);

        Animation in = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
        Animation out = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);

        statusSwitcher.setInAnimation(in);
        statusSwitcher.setOutAnimation(out);

        statusSwitcher.setCurrentText("Ready to start");

        playButton = (ImageButton) findViewById(ResourceIds.ViewIds.stop_btn);
        playButton.setBackgroundColor(Color.TRANSPARENT);
        playButton.setOnClickListener(playClickListener);
        // Stays disabled until prepareFeed enables it or onServiceConnected finds the service
        // playing or buffering.
        playButton.setEnabled(false);

        // The worker is given uiHandler; the codes that handler reacts to are listed on uiHandler.
        updateHandler = new UtilThread(uiHandler);

        long dbupdatetime = getPreferences(Context.MODE_PRIVATE).getLong("dbupdatetime", 0);
        File update = getUpdateDbFile();
        // 432,000,000 ms is 5 × 24 × 3600 × 1000. With no stored time, the default 0 makes the gap
        // huge, but StreamDbSetupTask stores the time before calling this method, so a freshly
        // built database is not refreshed at once.
        if (nowMillis - dbupdatetime > 432000000) { // 5 days
            dbUpdated = false;
            updateHandler.postMessage(3, update); // start update thread
            AppLog.debug("MainActivity", "Starting updating db");
        }

        SharedPreferences pref
                = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        pref.registerOnSharedPreferenceChangeListener(prefChangeListener);
    }

    /**
     * Does nothing before onCreateOptionsMenu has stored the menu; the main menu must contain the
     * refresh item.
     */
    public final void setRefreshVisible(boolean visible) {
        if (optionsMenu != null) {
            MenuItem refresh = optionsMenu.findItem(ResourceIds.ViewIds.refresh);
            refresh.setVisible(visible);
        }
    }

    /**
     * Builds the TextViews for the status switcher; setTextSize reads the integer resource as
     * scaled pixels (sp).
     */
    private ViewSwitcher.ViewFactory factory = new ViewSwitcher.ViewFactory() {

        @Override
        public View makeView() {
            TextView t = new TextView(MainActivity.this);
            t.setGravity(Gravity.CENTER);
            t.setTextSize(getResources().getInteger(ResourceIds.DimenIds.text_switcher_size));

            return t;
        }

    };

    /**
     * Download target for the periodic refresh, in the private db directory; onDestroy renames it
     * over s.db when the refresh succeeded and deletes it otherwise.
     */
    final File getUpdateDbFile() {
        File dir = getDir("db", Context.MODE_PRIVATE);
        File f = new File(dir, "update.db");
        return f;
    }

    /**
     * The live stream database; if it is missing at onCreate, StreamDbSetupTask runs.
     */
    final File getDbFile() {
        File dir = getDir("db", Context.MODE_PRIVATE);
        File f = new File(dir, "s.db");
        return f;
    }

    /**
     * Used by StreamDbSetupTask before it downloads a replacement and after a failed setup.
     */
    final void deleteDbFile() {
        File dbFile = getDbFile();
        if (dbFile.exists()) {
            dbFile.delete();
        }
    }

    /**
     * Opens s.db on first use when no handle is held yet; synchronized so that two first calls
     * cannot both find the field null and open it twice.
     */
    public final synchronized SqliteUtil getStreamDb() {
        if (streamDb == null) {
            streamDb = SqliteUtil.getInstance(FileUtils.getCanonicalOrAbsolutePath(getDbFile()),
                    getApplicationContext());
        }
        return streamDb;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The volume SeekBar is the first child of the volume item's action view. Its starting
     * position comes from the key volume in the global prefs, default 50; setProgress reports
     * fromUser false, so restoring it does not call the service.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(ResourceIds.MenuIds.main_menu, menu);
        this.optionsMenu = menu;

        MenuItem volumeItem = menu.findItem(ResourceIds.ViewIds.volume);
        SeekBar volumeBar;
        ViewGroup volumeViewGroup = (ViewGroup) MenuItemCompat
                .getActionView(volumeItem);
        volumeBar = (SeekBar) volumeViewGroup.getChildAt(0);
        volumeBar.setOnSeekBarChangeListener(volumeListener);

        SharedPreferences settings = getSharedPreferences("global",
                Context.MODE_PRIVATE);
        volumeBar.setProgress(settings.getInt("volume", 50));

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * While the user drags, each change goes straight to the service; on release the final value
     * is sent again and saved under volume in the global prefs, which onCreateOptionsMenu reads
     * back.
     */
    private SeekBar.OnSeekBarChangeListener volumeListener = new SeekBar.OnSeekBarChangeListener() {

        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            AppLog.debug("MainActivity", "volume " + progress);

            // Before the service connects (first-run setup) the value is only saved.
            if (fromUser && policeService != null) {
                policeService.setVolume(progress);
            }
        }

        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        public void onStopTrackingTouch(SeekBar seekBar) {
            int progress = seekBar.getProgress();
            if (policeService != null) {
                policeService.setVolume(progress);
            }

            SharedPreferences settings = getSharedPreferences("global",
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt("volume", progress);
            editor.commit();
        }

    };

    /**
     * Returns false for items not listed here, leaving them to other handlers. The police codes
     * and license items show plain dialogs whose OK only closes them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        final int itemId = item.getItemId();

        if (itemId == ResourceIds.ViewIds.police_codes) {
            AlertDialog dialog = new AlertDialog.Builder(MainActivity.this)
                    .setTitle(ResourceIds.StringIds.dialog_legal_title)
                    .setMessage(ResourceIds.StringIds.dialog_legal_message)
                    .setPositiveButton(
                            ResourceIds.StringIds.dialog_ok_btn_message,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                }

                            }).create();
            dialog.show();
        } else if (itemId == ResourceIds.ViewIds.license) {
            AlertDialog dialog = new AlertDialog.Builder(MainActivity.this)
                    .setTitle(ResourceIds.StringIds.license_title)
                    .setMessage(ResourceIds.StringIds.license)
                    .setPositiveButton(
                            ResourceIds.StringIds.dialog_ok_btn_message,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                }

                            }).create();
            dialog.show();
        } else if (itemId == ResourceIds.ViewIds.refresh) { // refresh top feeds
            // Finds the top tab's fragment by the tag its FragmentTab added it under, shows its
            // progress bar, hides its list and starts a fresh TopLoadTask.
            TopFragment f = (TopFragment) getSupportFragmentManager().findFragmentByTag("top");

            f.progressBar.setVisibility(View.VISIBLE);
            ViewHelper.setAlpha(f.progressBar, 1.0F);

            f.listView.setVisibility(View.GONE);
            ViewHelper.setAlpha(f.listView, 0.0F);

            f.loadTask = f.new TopLoadTask();
            f.loadTask.execute();
        } else if (itemId == ResourceIds.ViewIds.settings) { // settings
            Intent prefs = new Intent(this, PrefActivity.class);
            startActivity(prefs);
        } else if (itemId == ResourceIds.ViewIds.quit) { // quit
            // finish alone would leave the started service running, so exitApplication also
            // unbinds and stops it.
            this.finish();
            exitApplication();
        } else {
            handled = false;
        }

        return handled;
    }

    /**
     * Shows a two-item list whose labels come from the array chosen by enable. Item 0 sets or
     * clears the bookmark of feedId to match enable and then calls cb if one is given, ignoring
     * its return value; item 1 stores feedId under id in the map prefs and selects tab 3, the map
     * tab, when one exists.
     */
    public final void showBookmarkMenu(final int feedId, final boolean enable, final Supplier cb) {
        AlertDialog dialog = new AlertDialog.Builder(MainActivity.this).setItems(
                enable ? ResourceIds.MenuIconIds.bookmark_on_menu
                        : ResourceIds.MenuIconIds.bookmark_off_menu,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int indx) {
                        if (indx == 0) { // bookmark
                            streamDb.setBookmark(feedId, enable);

                            if (cb != null) {
                                cb.get();
                            }

                            Toast.makeText(MainActivity.this,
                                    (enable) ? "Bookmark set" : "Bookmark deleted", Toast.LENGTH_LONG).show();
                        } else if (indx == 1) { // show on map
                            if (!mapAvailable) { // map not installed or not available on this device
                                Toast.makeText(MainActivity.this, "Map not available",
                                        Toast.LENGTH_SHORT).show();
                            } else {
                                ActionBar bar = getSupportActionBar();
                                SharedPreferences.Editor pref = getSharedPreferences("map",
                                        Context.MODE_PRIVATE).edit();
                                pref.putInt("id", feedId);
                                pref.commit();
                                bar.setSelectedNavigationItem(3);
                            }
                        }
                    }

                }).create();
        dialog.show();
    }

    /**
     * Null when no service is connected or the service has no current feed.
     */
    public final Feed getCurrentFeed() {
        return (policeService == null) ? null : policeService.currentFeed;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppLog.debug("MainActivity", "onActivityResult");
    }

    /**
     * Only marks that a configuration change reached this instance; onCreate checks the flag.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        configChanged = true;
    }

    /**
     * Without a network it shows a non-cancelable dialog whose OK finishes the activity, and all
     * setup is skipped. Otherwise a stored version below the current version code counts as a
     * first run: a fresh install reads 0, so with code 12 it saves 12 and runs the first-run
     * checks. The version is saved before the space check, so after a low-space exit the next
     * launch is not treated as a first run.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppLog.debug("MainActivity", "onCreate " + this.getPackageName());
        if (configChanged) {
            return;
        }

        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = manager.getActiveNetworkInfo();
        final boolean isConnected = (netInfo != null && netInfo.isConnectedOrConnecting());

        if (!isConnected) {
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle(ResourceIds.StringIds.dialog_noconnection_title)
                    .setMessage(ResourceIds.StringIds.dialog_noconnection_message)
                    .setPositiveButton(ResourceIds.StringIds.dialog_ok_btn_message,
                            new NoConnectionDialogListener(this)).setCancelable(false)
                    .create();
            dialog.show();
        } else {
            final int VERSION_CODE = getVersionCode();
            AppLog.debug("MainActivity", "is_first_run_or_upgrade");

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            boolean isFirstRun;

            if (prefs.getInt("version", 0) < VERSION_CODE) { // app is first run on this version
                SharedPreferences.Editor pref = prefs.edit();
                pref.putInt("version", VERSION_CODE);
                pref.commit();

                isFirstRun = true;
            } else {
                isFirstRun = false;
            }

            if (isFirstRun) { // first run
                // 1100 × 1024 = 1,126,400 bytes; with less free space, the error dialog's OK
                // finishes the activity and no database or service is set up.
                final long MIN_SPACE = 1100 * 1024;

                long freeSpace = getFreeSpace();
                if (freeSpace < MIN_SPACE) { // insufficient free
                    showErrorDialog("Info", getString(ResourceIds.StringIds.not_enough_space_msg));
                    return;
                }

                // The welcome dialog does not block; the setup below continues while it is shown.
                AlertDialog dialog = new AlertDialog.Builder(this)
                        .setTitle(ResourceIds.StringIds.dialog_welcome_title)
                        .setMessage(ResourceIds.StringIds.dialog_welcome_message)
                        .setPositiveButton(ResourceIds.StringIds.dialog_ok_btn_message,
                                new WelcomeDialogListener(this)).create();
                dialog.show();
            }

            // The same path goes to the setup task, which calls initWithDbPath with it on success.
            String dbPath = FileUtils.getCanonicalOrAbsolutePath(getDbFile());
            AppLog.debug("MainActivity", "db path:" + dbPath);

            File dbFile = getDbFile();
            if (!dbFile.exists()) {
                new StreamDbSetupTask(this, "One time setup ...", dbPath).execute(new String[]{dbPath});
            } else {
                initWithDbPath(dbPath);
            }
        }
    }

    /**
     * Order matters here: s.db is read and closed before update.db replaces it, bookmarks go into
     * the new file only after the rename, and the service is unbound before the check that decides
     * whether to stop it.
     */
    @Override
    public void onDestroy() {
        AppLog.debug("MainActivity", "onDestroy");
        super.onDestroy();

        // Bookmarks are read from the current db before it is closed and possibly replaced below.
        // A read error (disk I/O, or the empty file a failed download leaves) leaves them null, and
        // then none are copied. A deleted s.db (after a db error) is not reopened, which would
        // create it empty.
        Feed[] oldbookmarks = null;
        if (streamDb != null && getDbFile().exists()) {
            try {
                oldbookmarks = streamDb.getBookmarks();
            } catch (SQLiteException e) {
            }
            streamDb.close();
        }

        File update = getUpdateDbFile();
        // An update file left without dbUpdated set is deleted rather than installed.
        if (update.exists() && !dbUpdated) {
            update.delete(); // remove update file on error
        } else if (update.exists()) {
            // rename tmp db to old db file
            File oldDb = getDbFile();
            // s.db was closed above, so it can be deleted here and replaced by the renamed
            // update.db.
            oldDb.delete();
            update.renameTo(oldDb);

            AppLog.debug("MainActivity", "renamed updated db OK");

            // copy bookmarks from old db
            if (oldbookmarks != null) {
                // A separate SqliteUtil opened on the new file takes the bookmarks, marking each
                // previously bookmarked feed id.
                SqliteUtil newDb = new SqliteUtil(FileUtils.getCanonicalOrAbsolutePath(getDbFile()));
                for (Feed f : oldbookmarks) {
                    newDb.setBookmark(f.id, true);
                }
                newDb.close();

                AppLog.debug("MainActivity", "copied bookmarks db OK");
            }
        }

        ActionBar bar = getSupportActionBar();
        // getSelectedNavigationIndex gives -1 when no tab is selected, and then the previously
        // saved position is kept.
        int tabPos = bar.getSelectedNavigationIndex();
        if (tabPos >= 0) {
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("tab_pos", tabPos);
            editor.commit();
        }

        // Runs only when initWithDbPath created the worker.
        if (updateHandler != null) {
            updateHandler.handler.target = null;
            updateHandler.handler = null;
            updateHandler.quit();
            updateHandler = null;
        }

        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }

        if (policeService != null) {
            int svcstate = policeService.state;

            // States 0 and 1 stop the service; other states, such as 2 (playing) and 3
            // (buffering), leave it running after the activity is gone. serviceBound is already
            // false here, so exitApplication only shows the toast and stops the service.
            if (svcstate == 0
                    || svcstate == 1) {
                exitApplication();
            }
        }

        SharedPreferences pref = PreferenceManager
                .getDefaultSharedPreferences(this.getApplicationContext());
        pref.unregisterOnSharedPreferenceChangeListener(prefChangeListener);
    }

    @Override
    public void onPause() {
        AppLog.debug("MainActivity", "onPause");
        super.onPause();
    }

    @Override
    public void onRestart() {
        AppLog.debug("MainActivity", "onRestart");
        super.onRestart();

        if (policeService != null) {
            // read and reset the pending retry flag of the service
            PoliceService service = policeService;
            boolean retryPlay = service.restartPending;
            service.restartPending = false;

            // The chronometer gets its base from playStartedAt but is not started here;
            // serviceReceiver code 1 starts it.
            if (retryPlay) {
                elapsedChronometer.setBase(policeService.playStartedAt);
                statusSwitcher.setCurrentText("Buffering");
            }
        }
    }

    @Override
    public void onResume() {
        AppLog.debug("MainActivity", "onResume");
        super.onResume();
    }

    /**
     * The two receivers registered here are unregistered in onStop, so broadcasts sent while the
     * activity is stopped are not seen.
     */
    @Override
    public void onStart() {
        AppLog.debug("MainActivity", "onStart");
        super.onStart();

        LocalBroadcastManager localBroadcastManager
                = LocalBroadcastManager.getInstance(this.getApplicationContext());

        IntentFilter dbErrorReceiverFilter
                = new IntentFilter("com.example.policestream.dberror");
        localBroadcastManager.registerReceiver(dbErrorReceiver, dbErrorReceiverFilter);

        IntentFilter serviceReceiverFilter
                = new IntentFilter("com.example.policestream.service");
        localBroadcastManager.registerReceiver(serviceReceiver, serviceReceiverFilter);

        // With playing true, this relies on a connected service that has a current feed, since the
        // feed's name is read directly.
        if (playing) {
            Feed feed = getCurrentFeed();
            getSupportActionBar().setTitle(feed.name);
        }
    }

    /**
     * Sets configChanged and unregisters both receivers that onStart registered.
     */
    @Override
    public void onStop() {
        AppLog.debug("MainActivity", "onStop");
        super.onStop();

        configChanged = true;

        LocalBroadcastManager localBroadcastManager
                = LocalBroadcastManager.getInstance(this.getApplicationContext());
        localBroadcastManager.unregisterReceiver(serviceReceiver);
        localBroadcastManager.unregisterReceiver(dbErrorReceiver);
    }

}
