/*
 * Plays police audio streams from a background handler thread. Callers post numbered messages
 * through postWhat, postWithArg and playFeed, and handleServiceMessage runs them one at a time.
 * The state field moves to buffering when a play message arrives, to playing when the backend
 * calls onPlaybackStarted, and back to stopped in stopFeed. A delayed message 9, stamped with
 * bufferGeneration, gives up on an attempt that is still buffering. UI code learns of changes
 * through local broadcasts carrying a "what" code. A lost connection or an incoming call stops
 * playback, and a resume is tried once the call ends.
 */
package com.zaltazo.policestream.ui;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.zaltazo.feeds.Feed;
import com.zaltazo.policestream.backend.BasePlayer;

/**
 * Playback service. The state values, as logState names them, are 0 NEED_INIT, 1 STOPPED, 2
 * PLAYING and 3 BUFFERING. Most work is posted to the handler thread as numbered messages and
 * run in handleServiceMessage.
 */
public class PoliceService extends Service {

    /**
     * Bound to the service's own HandlerThread looper, so every message is handled in turn, off
     * the main thread.
     */
    final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public final void handleMessage(Message msg) {
            handleServiceMessage(msg);
        }
    }

    /**
     * Removing pending messages with the same id first keeps at most one request of each kind
     * queued. For example, two quick setVolume calls leave only the second volume waiting.
     */
    protected final void postWithArg(int id, int arg1) {
        handler.removeMessages(id);
        Message msg = handler.obtainMessage(id);
        msg.arg1 = arg1;
        handler.sendMessage(msg);
    }

    /**
     * Both fields are set in onCreate, so the post methods need onCreate to have run.
     */
    private volatile Looper looper;
    volatile ServiceHandler handler;
    private LocalBroadcastManager localBroadcast;

    /**
     * The codes sent from this service are 1 when playback starts, 4 on a player error and 8 when
     * playback has stopped.
     */
    public final void broadcastWhat(int what) {
        Intent i = new Intent("com.example.policestream.service");
        i.putExtra("what", what);
        localBroadcast.sendBroadcast(i);
    }

    /**
     * Follows the same replace-the-pending-request rule as postWithArg, but carries no argument.
     */
    protected final void postWhat(int id) {
        handler.removeMessages(id);
        Message msg = handler.obtainMessage(id);
        handler.sendMessage(msg);
    }

    /**
     * Returned from onBind; clients reach this instance through LocalBinder.getService.
     */
    private final IBinder binder = new LocalBinder();

    private final int mode = 1;

    /**
     * Chosen in onCreate from the backend's own source or the StreamServer singleton. It is set to
     * null in onDestroy.
     */
    public DownloadManager downloadManager;

    /**
     * Starts at 0. It is written on the handler thread and by onPlaybackStarted, and read by the
     * connectivity and call listeners.
     */
    int state;
    private BasePlayer audioPlayer;

    /**
     * Taken from elapsedRealtime, which is not affected by changes to the wall clock.
     */
    long playStartedAt;

    private WifiManager.WifiLock wifiLock;

    private static String logTag = "PoliceService";

    // Needed for notifications
    private PendingIntent contentIntent;
    /**
     * Mirrors the "show_notifications" preference, which is read in onCreate and read again on
     * message 7.
     */
    private boolean showNotifications = true;

    private PowerManager.WakeLock wakeLock;

    /**
     * Holds the last URL built from a feed. A message 0 with a null feed plays this URL again.
     */
    private String feedUrl;

    /**
     * A copy made by playFeed. It is used to show the notification again and to resume after a
     * call.
     */
    Feed currentFeed;

    private BroadcastReceiver connectivityReceiver;
    /**
     * Keeps the foreground notification from being built again on each start command. onDestroy
     * clears it.
     */
    boolean foregroundStarted;
    boolean restartPending;

    /**
     * These two are set together when a ringing call stops playback, and cleared when the call
     * goes idle. This makes at most one resume per call.
     */
    private boolean pausedByCall;
    private boolean wasPlayingBeforeCall;

    /**
     * Each play attempt raises this value. A delayed message 9 carries the value of its own
     * attempt, so a check left over from an earlier attempt does not match and does nothing.
     */
    private int bufferGeneration = 0;

    public PoliceService() {
        super();
    }

    @Override
    public IBinder onBind(Intent arg0) {
        logState("onBind");
        return binder;
    }

    @Override
    public void onCreate() {
        logState("onCreate");

        super.onCreate();
        // Start up the thread running the service.
        HandlerThread thread = new HandlerThread("ThreadService");
        // The looper and handler exist before the player and listeners are set up, so any later
        // post has a queue to land in.
        thread.start();

        looper = thread.getLooper();
        handler = new ServiceHandler(looper);
        localBroadcast = LocalBroadcastManager.getInstance(this);

        System.currentTimeMillis();
        audioPlayer = PlayerFactory.createBackend(this);
        // Backend type 3 brings its own download source; every other backend shares the
        // StreamServer singleton.
        if (PlayerFactory.backendType == 3) {
            this.downloadManager = audioPlayer.getSource();
        } else {
            this.downloadManager = StreamServer.getInstance(this);
        }
        AppLog.debug(logTag, "pl:" + audioPlayer + " serv:" + downloadManager);
        audioPlayer.init();

        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        manager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);

        // The receiver is kept in the field so that onDestroy unregisters the same instance.
        BroadcastReceiver connectivityReceiver = this.connectivityReceiver;
        if (connectivityReceiver == null) {
            this.connectivityReceiver = connectivityReceiver = new BroadcastReceiver() {

                @Override
                public final void onReceive(Context context, Intent intent) {
                    NetworkInfo netInfo = intent
                            .getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                    logState("ConnectivityChange: info=" + netInfo);
                    // A null network info is ignored. Message 2 stops the feed and message 8 then
                    // tells the UI, both in that order on the handler thread.
                    if (netInfo != null && !netInfo.isConnected()
                            && (state == 2 || state == 3)) {
                        Toast.makeText(PoliceService.this, "Network Connection lost",
                                Toast.LENGTH_LONG).show();
                        stopPlayback();
                        stopFromGui();
                    }
                }
            };
        }
        registerReceiver(connectivityReceiver, new IntentFilter(
                ConnectivityManager.CONNECTIVITY_ACTION));
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running with the screen off. Message 0 acquires it,
        // and stopFeed or onDestroy releases it.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "policestream");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        showNotifications = prefs.getBoolean("show_notifications", true);
        this.downloadManager.init();
        // The Wi-Fi lock is only taken if the device is on Wi-Fi when the service is created.
        setWifiLock(true);
    }

    @Override
    public void onDestroy() {
        logState("onDestroy");
        // Quitting the looper drops any queued messages, including a pending buffer check.
        looper.quit();
        super.onDestroy();
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        manager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
        BroadcastReceiver connectivityReceiver = this.connectivityReceiver;
        if (connectivityReceiver != null) {
            unregisterReceiver(connectivityReceiver);
        }
        audioPlayer.stop();
        downloadManager.exit();
        // Held since a play request that no stop ended.
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
        audioPlayer.release();
        audioPlayer = null;
        downloadManager = null;
        // Before O the status notification 1 is cancelled here. From O on, stopForeground(true)
        // removes the foreground notification.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancel(1);
        }
        PlayerFactory.resetBackend();
        setWifiLock(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AppLog.debug(logTag, "stop_foreground");
            stopForeground(true);
            foregroundStarted = false;
        }

    }

    @Override
    public void onStart(Intent intent, int startId) {
        logState("onStart" + intent);
        if (intent == null) {
            // A null intent stops the service; any other intent brings it into the foreground.
            stopSelf();
        } else {
            startForegroundIfNeeded();
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        logState("onStartCommand" + intent);
        startForegroundIfNeeded();
        // With START_NOT_STICKY the system does not recreate the service after killing it unless
        // start intents are still pending.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        logState("onUnbind");
        // Returning false means onRebind is not called when clients bind again.
        return false;
    }

    /**
     * Acts only when the request differs from whether the lock is held. The lock is created on
     * first use. Outside Wi-Fi, an acquire request does nothing.
     */
    private void setWifiLock(final boolean acquire) {
        AppLog.debug(logTag, "set_wifi_lock:" + acquire + " " + wifiLock);
        // Only three cases act: an acquire with no lock yet, an acquire with a lock that is not
        // held, and a release with a held lock. A release with a null lock does nothing.
        if ((acquire && wifiLock == null)
                || (acquire && wifiLock != null && !wifiLock.isHeld())
                || (!acquire && wifiLock != null && wifiLock.isHeld())) {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            // A held lock is released on any network; it is acquired only on Wi-Fi.
            if (!acquire || (info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI)) {
                if (wifiLock == null) {
                    WifiManager wm = (WifiManager) getApplicationContext().getSystemService(
                            Context.WIFI_SERVICE);
                    wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "policestream_wifi_lock");
                }
                if (acquire) {
                    wifiLock.acquire();
                } else {
                    wifiLock.release();
                }
            }
        }
    }

    /**
     * volume travels as arg1 of message 3, which handleServiceMessage passes to the player.
     */
    final void setVolume(int volume) {
        postWithArg(3, volume);
    }

    private void showNotification(final String text, final boolean autoCancel) {
        // Only runs below O and when notifications are on. Because id 1 is reused, each call
        // replaces the last notification. autoCancel only picks the icon: notify_on for true,
        // notify_off for false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && showNotifications) {
            if (contentIntent == null) {
                prepareContentIntent();
            }
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(autoCancel ? ResourceIds.DrawableIds.notify_on : ResourceIds.DrawableIds.notify_off)
                    .setContentTitle("PoliceStream").setContentText(text);
            mBuilder.setContentIntent(contentIntent);
            mBuilder.setShowWhen(true);
            Notification notification = mBuilder.build();
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.notify(1, notification);
        }
    }

    /**
     * Tries three Main class names in turn and falls back to MainActivity. CLEAR_TOP reuses a
     * running instance and closes any activities above it.
     */
    private void prepareContentIntent() {
        if (showNotifications) {
            Class<?> mainClass = null;
            try {
                mainClass = Class.forName("com.zaltazo.policestream.Main");
            } catch (ClassNotFoundException e) {
                try {
                    mainClass = Class.forName("com.zaltazo.policestreamads.Main");
                } catch (Exception e1) {
                    try {
                        mainClass = Class.forName("com.zaltazo.policestream2.Main");
                    } catch (Exception e2) {
                    }
                }
            }
            if (mainClass == null) {
                mainClass = MainActivity.class;
            }
            Intent intent = new Intent(this, mainClass);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            contentIntent = PendingIntent.getActivity(this, 0, intent, 0);
        }
    }

    /**
     * Returns at once when already stopped. A forced stop while buffering (state 3) changes
     * nothing. With force false, any state but 1 is stopped. For example, state 3 with force false
     * releases the wake lock, stops playback and ends in state 1.
     */
    private void stopFeed(final boolean force) {
        logState("stop_feed_thr:" + state);
        if (state == 1) {
            logState("already stopped");
            return;
        }
        if (!force || state != 3) {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }

            showNotification("Stopped", false);

            // Backend 0 always stops audio and the download. Other backends do so from state
            // 2 or 3, so a buffering download ends too.
            if (PlayerFactory.backendType == 0) {
                this.audioPlayer.stop();
                this.downloadManager.stop();

            } else {

                if (state == 2 || state == 3) {
                    this.downloadManager.stop();
                    this.audioPlayer.stop();
                }
            }

            // State 1 is set on every path that gets here, so the next play message starts a new
            // attempt.
            state = 1;
            logState("stop end");
        } else {
            logState("already stopped");
        }
    }

    // Used by the PoliceService thread (obviously)
    final void play() {
        logState("play2");
        postWhat(5);
    }

    final void playFeed(Feed feed) {
        if (feed == null) {
            logState("api_play_feed() with feed null");
            return;
        }
        // A pending play request is replaced. The message carries the caller's feed object, while
        // currentFeed stores a copy made with Feed's copy constructor.
        handler.removeMessages(0);
        Message playMessage = handler.obtainMessage(0);
        playMessage.obj = feed;
        handler.sendMessage(playMessage);
        this.currentFeed = new Feed(feed);
    }

    /**
     * Each case returns on its own; ids not listed here are ignored.
     */
    final void handleServiceMessage(final Message msg) {
        logState("PoliceService handle message " + msg.what);
        switch (msg.what) {
        case 0:
            Feed msgFeed = (Feed) msg.obj;
            if (msgFeed != null) {
                showNotification(msgFeed.name, true);
                feedUrl = "http://" + msgFeed.url + msgFeed.mount;
            }
            String url = feedUrl;
            logState("play_feed_thr " + state);

            // A play request while already playing or buffering is ignored, so each attempt
            // acquires the wake lock only once.
            if (state == 2 || state == 3) {
                logState("already playing");
            } else {
                wakeLock.acquire();
                state = 3;
                // The check fires 45000 ms (45 s) later and carries this attempt's generation. Any
                // earlier check is removed first.
                bufferGeneration++;
                int pos = bufferGeneration;
                handler.removeMessages(9);
                final Message checkMsg = handler.obtainMessage(9);
                checkMsg.arg1 = pos;
                handler.sendMessageDelayed(checkMsg, 45000);
                downloadManager.setStreamUrl(url);
                audioPlayer.play(url);
                logState("play_feed_thr end");
            }
            return;
        case 9:
            // still buffering after the timeout of this playback attempt: give up
            if (msg.arg1 == this.bufferGeneration && state == 3) {
                logState(" " + this.bufferGeneration + " still buffering");
                // stopFeed(false) stops the attempt even though it is buffering, and broadcast 8
                // then tells the UI.
                stopFeed(false);
                showNotification("Stop play", false);
                broadcastWhat(8);
            }
            return;
        case 2:
            // A forced stop ends only playback; a buffering attempt keeps running.
            stopFeed(true);
            showNotification("Stop play", false);
            return;
        case 4:
            // Reports the error to the UI and the notification without changing state.
            broadcastWhat(4);
            showNotification("Error", false);
            return;
        case 5:
            audioPlayer.playCached();
            return;
        case 8:
            broadcastWhat(8);
            showNotification("Stop play", false);
            return;
        // Only a change in the preference acts. Turning it on shows the current feed again with
        // the playing or stopped icon; turning it off cancels notification 1.
        case 7:
            boolean old = showNotifications;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            showNotifications = prefs.getBoolean("show_notifications", true);
            if (showNotifications != old) {
                if (showNotifications) {
                    prepareContentIntent();
                    if ((state == 2 || state == 3)
                            && this.currentFeed != null) {
                        showNotification(currentFeed.name, true);
                    } else if (this.currentFeed != null) {
                        showNotification(currentFeed.name, false);
                    }
                } else {
                    NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    nm.cancel(1);
                }
            }
            return;
        case 3:
            audioPlayer.setVolume(msg.arg1);
            return;
        case 6:
            // Stops only the download; the player and state are left as they are.
            this.downloadManager.stop();
            return;
        }
    }

    final void logState(final String msg) {
        // Any value outside 0–3 is logged as UNKNOWN.
        String stateName = "UNKNOWN";
        switch (state) {
        case 2:
            stateName = "PLAYING";
            break;
        case 0:
            stateName = "NEED_INIT";
            break;
        case 3:
            stateName = "BUFFERING";
            break;
        case 1:
            stateName = "STOPPED";
            break;
        }
        AppLog.debug(logTag, msg + " state [" + stateName + "]");
    }

    public final class LocalBinder extends Binder {
        /**
         * getService is package-private, so only classes in this package can reach the instance.
         */
        PoliceService getService() {
            return PoliceService.this;
        }
    }

    public final void onPlayerError() {
        logState("on_player_error");
        // The UI broadcast and notification for the error are done on the handler thread.
        postWhat(4);
    }

    public final void onPlaybackStarted() {
        logState("tell_ui_play_started " + state);
        this.playStartedAt = SystemClock.elapsedRealtime();
        // State 2 is set directly on the caller's thread. This is what moves buffering to playing,
        // so the pending 45 s check then does nothing.
        state = 2;
        broadcastWhat(1);
    }

    public final void stopFromGui() {
        logState("gui_stop");
        // Message 8 only notifies the UI and updates the notification; it stops nothing by itself.
        postWhat(8);
    }

    public final void stopPlayback() {
        postWhat(2);
    }

    public final void onNotificationChange() {
        logState("on_notification_change");
        postWhat(7);
    }

    public final void scheduleBufferCheck() {
        // Message 9 is posted at once with the current generation, replacing the delayed check. If
        // the service is still buffering, the attempt is stopped now. For example, a call during
        // buffering skips message 2, but this check stops the feed.
        postWithArg(9, this.bufferGeneration);
    }

    private PhoneStateListener phoneListener = new PhoneStateListener() {
        @Override
        public final void onCallStateChanged(int state, String incomingNumber) {
            // The parameter state hides the field, which is why the field is read through
            // PoliceService.this.state.
            switch (state) {
            case TelephonyManager.CALL_STATE_IDLE: {
                logState("call off");
                // Resumes only when nothing is playing now and this same call paused playback.
                if (PoliceService.this.state != 2
                        && PoliceService.this.state != 3 && pausedByCall
                        && wasPlayingBeforeCall) {

                    Toast.makeText(PoliceService.this, "resuming PoliceStream after call",
                            Toast.LENGTH_SHORT).show();
                    // The wait for the network runs on a thread of its own, not the listener's.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            logState("starting");
                            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                            logState("network info " + networkInfo);
                            // Waits up to 10 × 500 ms for network info, then up to 10 × 500 ms for a
                            // connection, then 2 s more. That is at most 12 s, spent sleeping on this
                            // thread.
                            int max = 10;
                            int c = 0;
                            while (networkInfo == null && c < max) {
                                logState("waiting for network info");
                                try {
                                    Thread.sleep(500);
                                } catch (Exception ig) {
                                }
                                networkInfo = connectivityManager.getActiveNetworkInfo();
                                c++;
                            }
                            c = 0;
                            while (networkInfo != null && !networkInfo.isConnected() && c < max) {
                                logState("waiting for connection");
                                try {
                                    Thread.sleep(500);
                                } catch (Exception ig) {
                                }
                                networkInfo = connectivityManager.getActiveNetworkInfo();
                                c++;
                            }
                            try {
                                Thread.sleep(2000);
                            } catch (Exception ig) {
                            }
                            // Plays currentFeed only if a connection was found after the waits;
                            // playFeed ignores a null currentFeed.
                            if (networkInfo != null && networkInfo.isConnected()) {
                                playFeed(currentFeed);
                            }
                            PoliceService.this.restartPending = true;
                        }
                    }).start();
                }

                // Cleared on every return to idle, whether or not a resume was started.
                wasPlayingBeforeCall = false;
                pausedByCall = false;
                break;
            }
            case TelephonyManager.CALL_STATE_RINGING: {
                logState("call on");
                // Only a ringing call is handled here; the off-hook state is not, and pausedByCall
                // ignores repeated rings.
                if ((PoliceService.this.state == 2 || PoliceService.this.state == 3)
                        && !pausedByCall) {
                    logState("stopping");
                    stopPlayback();
                    stopFromGui();
                    // Message 2 leaves a buffering attempt running; the buffer check ends it.
                    scheduleBufferCheck();
                    Toast.makeText(PoliceService.this, "PoliceStream will resume after call",
                            Toast.LENGTH_SHORT).show();

                    pausedByCall = true;
                    wasPlayingBeforeCall = true;
                }
                break;
            }
            }
        }
    };

    /**
     * Does nothing below O. On O and later it creates a low-importance channel once, with no
     * vibration or lights and private on the lock screen, then starts the foreground with
     * notification id 10. The existing channel is looked up first and reused.
     */
    private void startForegroundIfNeeded() {
        logState("do_on_start");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AppLog.debug(logTag, "start_foreground:" + foregroundStarted);
            if (!foregroundStarted) {
                NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                final String CHANNEL_ID = "com.zaltazo.policestream.CHANNEL";
                NotificationChannel channel = nm.getNotificationChannel(CHANNEL_ID);
                AppLog.debug(logTag, "NotificationChannel:" + channel);
                if (channel == null) {
                    channel = new NotificationChannel(CHANNEL_ID, "PoliceStream",
                            NotificationManager.IMPORTANCE_LOW);
                    channel.enableVibration(false);
                    channel.enableLights(false);
                    channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                    nm.createNotificationChannel(channel);
                }

                Notification notification = new Notification.Builder(PoliceService.this, CHANNEL_ID)
                        .setContentTitle(getString(ResourceIds.StringIds.foreground_notification_name)).setContentText("App started")
                        .setSmallIcon(ResourceIds.DrawableIds.police).build();

                startForeground(10, notification);
                foregroundStarted = true;
            }
        }
    }
}
