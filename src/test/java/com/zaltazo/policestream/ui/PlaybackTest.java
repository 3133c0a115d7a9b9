/*
 * Plays police feeds end to end under Robolectric and checks the results. A feed is either tapped
 * in the Feeds tab or handed straight to the activity or the service. The tests then read the
 * status text, the service's state number, the play button icon, the test server's count of open
 * streams, the cache files, toasts, the wake lock and the notification. Outside events are checked
 * too: a phone call, a lost network, a stalled buffer and a refused relay, each with the state the
 * service settles in. Results arrive later than the calls that cause them, so waitFor polls until
 * a condition holds. Private fields of the service and players are read by reflection.
 */
package com.zaltazo.policestream.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.view.MenuItemCompat;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;

import com.zaltazo.feeds.Feed;

import com.zaltazo.policestream.backend.BasePlayer;
import com.zaltazo.policestream.backend.HttpStreamPlayer;
import com.zaltazo.policestream.backend.RegularStreamPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSeekBar;
import org.robolectric.shadows.ShadowToast;

/** Jobs 9 to 13, 20, 21, 23 and 24: playback through PoliceService and its FilePlayer. */
public class PlaybackTest extends AppTest {

    /**
     * Returns the drawable resource the button shows, so tests can compare it with the play and
     * stop icon ids.
     */
    static int icon(ImageButton b) {
        return shadowOf(b.getDrawable()).getCreatedFromResId();
    }

    /** Taps a feed of California in the Feeds tab: 0 is offline, 1 online, 2 online. */
    MainActivity tapCaliforniaFeed(int pos) throws Exception {
        // Tab 1 lists countries. Tapping row 0 opens the first country, whose states start with
        // Alabama, and row 1 there is California. Its feed rows are ready once the list's adapter
        // is a FeedsAdapter.
        fillDb();
        MainActivity a = start();
        a.getSupportActionBar().setSelectedNavigationItem(1);
        // Waiting for three rows first makes sure the country list has loaded before it is tapped.
        ListsTest.waitForRows(a, 3);
        ListsTest.tap(ListsTest.list(a), 0);
        ListsTest.waitForFirst(a, "Alabama");
        ListsTest.tap(ListsTest.list(a), 1);
        waitFor(() -> ListsTest.list(a).getAdapter() instanceof FeedsAdapter);
        ListsTest.tap(ListsTest.list(a), pos);
        return a;
    }

    /**
     * Builds a feed that points at a local port in the same form the database's feeds use: the url
     * holds host and port without a scheme, and the mount holds the path.
     */
    static Feed relayAt(int port) {
        Feed f = feed("Relay test");
        f.online = true;
        f.url = "127.0.0.1:" + port;
        f.mount = "/test";
        return f;
    }

    static ShadowMediaPlayer player() throws Exception {
        return player(PlayerFactory.createBackend(null)); // the service's shared player
    }

    /**
     * Reads the MediaPlayer a backend keeps in a field named player and returns its Robolectric
     * shadow, which reports volume, data source and whether it really plays. getDeclaredField
     * looks only at the backend's own class, so the field must be declared there, not inherited.
     */
    static ShadowMediaPlayer player(Object backend) throws Exception {
        Field f = backend.getClass().getDeclaredField("player");
        f.setAccessible(true);
        return shadowOf((android.media.MediaPlayer) f.get(backend));
    }

    @Test
    public void tappedFeedIsFetchedAndPlays() throws Exception {
        MainActivity a = tapCaliforniaFeed(1);
        waitFor(() -> status(a).equals("Playing"));
        // State 2 goes with the Playing status. The chronometer base must equal the play start
        // time the service recorded, so the shown elapsed time is the service's own.
        assertEquals(2, a.policeService.state);
        assertEquals("Los Angeles Police Dispatch", a.policeService.currentFeed.name);
        assertEquals("Los Angeles Police Dispatch", a.getSupportActionBar().getTitle());
        assertEquals(ResourceIds.DrawableIds.stop, icon(a.playButton));
        assertEquals(a.policeService.playStartedAt, a.elapsedChronometer.getBase());
        assertEquals(1, server.streaming());
    }

    @Test
    public void tappingAnotherFeedWhilePlayingPlaysIt() throws Exception {
        MainActivity a = tapCaliforniaFeed(1);
        waitFor(() -> status(a).equals("Playing"));
        String[] names = {"Los Angeles Police Dispatch", "San Diego Lifeguards"};
        // The taps alternate rows: i=0 gives pos 2, i=1 gives pos 1, and so on, so names[pos - 1]
        // is the feed just tapped. The wait also needs exactly one stream at the server, so each
        // switch must close the previous stream.
        for (int i = 0; i < 6; i++) {
            int pos = 2 - i % 2;
            ListsTest.tap(ListsTest.list(a), pos);
            waitFor(() -> names[pos - 1].equals(a.policeService.currentFeed.name)
                    && status(a).equals("Playing") && server.streaming() == 1);
            assertEquals(names[pos - 1], a.getSupportActionBar().getTitle());
        }
    }

    @Test
    public void offlineFeedIsNotPlayed() throws Exception {
        // Row 0 is the offline feed, so the service must stay at state 0.
        MainActivity a = tapCaliforniaFeed(0);
        waitFor(() -> status(a).equals("Offline"));
        assertEquals("Stream offline", ShadowToast.getTextOfLatestToast());
        assertEquals(0, a.policeService.state);
    }

    @Test
    public void downloadFillsTwoCacheFilesInTurn() throws Exception {
        MainActivity a = tapCaliforniaFeed(1);
        File one = new File(app.getCacheDir(), "tmp1.mp3");
        File two = new File(app.getCacheDir(), "tmp2.mp3");
        // The test relies on the two files being filled in turn: once tmp2 has data, tmp1 is
        // expected to be full as well. The bounds below work out to 49152 up to 53247 bytes.
        waitFor(() -> two.exists() && two.length() > 0);
        for (File f : new File[] {one, two}) {
            // a file is written once 48 KB have come in, a read of up to 4 KB more included
            assertTrue(f.length() >= 49152 && f.length() < 49152 + 4096);
        }
        assertEquals("Playing", status(a));
    }

    @Test
    public void playButtonStopsPlaybackAndDownload() throws Exception {
        // The click changes the status at once. The service reaching state 1 and the server losing
        // its stream happen later, so those are waited for.
        MainActivity a = tapCaliforniaFeed(2);
        waitFor(() -> status(a).equals("Playing"));
        a.playButton.performClick();
        assertEquals("Stopped", status(a));
        assertEquals(ResourceIds.DrawableIds.play, icon(a.playButton));
        waitFor(() -> a.policeService.state == 1 && server.streaming() == 0);
        assertTrue(!player().isReallyPlaying());
    }

    @Test
    public void noPlaybackWithin45SecondsStops() throws Exception {
        // Port 0 picks a free port. Connections to it are taken into the backlog but never sent a
        // byte, so the player keeps buffering.
        try (ServerSocket silent = new ServerSocket(0)) {
            fillDb();
            MainActivity a = start();
            a.prepareFeed(relayAt(silent.getLocalPort()), true);
            // State 3 with message 9 queued means buffering has begun and its time limit is armed.
            waitFor(() -> a.policeService.state == 3 && a.policeService.handler.hasMessages(9));
            assertEquals("Buffering", status(a));
            // Moving the main looper 46 seconds ahead fires the 45-second check without waiting in
            // real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(46));
            waitFor(() -> status(a).equals("Stopped"));
            assertEquals(1, a.policeService.state);
            // the download stops too: after the connections made so far, it makes no new one
            List<Socket> made = new ArrayList<Socket>();
            // Each accept waits up to 3.5 s and takes any connection still in the backlog.
            // Reaching three would mean the download went on reconnecting after the stop.
            silent.setSoTimeout(3500);
            try {
                while (made.size() < 3) {
                    made.add(silent.accept());
                }
            } catch (SocketTimeoutException quiet) {
            }
            // The sockets are closed before the assertion, so they are released whether it passes
            // or not.
            for (Socket c : made) {
                c.close();
            }
            assertTrue(made.size() < 3);
        }
    }

    @Test
    public void stopWhileBufferingWaitsForBufferCheck() throws Exception {
        try (ServerSocket silent = new ServerSocket(0)) {
            // Works on the service alone, with no activity bound.
            PoliceService s = service.get();
            s.playFeed(relayAt(silent.getLocalPort()));
            waitFor(() -> s.state == 3);
            s.stopPlayback(); // msg 2 stops with force, which leaves buffering as it is
            // A runnable posted after the stop runs only after everything queued before it.
            // Waiting for it therefore makes sure the stop has been handled.
            final boolean[] handled = {false};
            s.handler.post(() -> handled[0] = true);
            waitFor(() -> handled[0]);
            assertEquals(3, s.state);
            s.scheduleBufferCheck(); // msg 9 of this attempt gives up
            waitFor(() -> s.state == 1);

            s.playFeed(relayAt(silent.getLocalPort()));
            waitFor(() -> s.state == 3 && s.handler.hasMessages(9)); // the attempt's check is set
            TelephonyManager tm = (TelephonyManager) s.getSystemService(Context.TELEPHONY_SERVICE);
            shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING); // a call stops buffering too
            waitFor(() -> s.state == 1);
        }
    }

    @Test
    public void olderBackendsStartNothingStoppedWhilePreparing() throws Exception {
        // The default locale is restored in finally so the change cannot leak into other tests.
        // The data source assertion uses ASCII digits, so a number formatted with the locale's own
        // digits would not match.
        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("ar", "EG")); // a locale with its own digits
        try {
            PoliceService s = service.get();
            BasePlayer http = new HttpStreamPlayer(s);
            for (BasePlayer p : new BasePlayer[] {http, new RegularStreamPlayer(s)}) {
                // Each backend is told to play and then stopped at once, before it can finish
                // preparing. After the looper idles, the service must still be at state 0 and the
                // player silent.
                p.init();
                p.play("http://127.0.0.1:" + server.port() + "/lapd");
                p.stop();
                idle();
                assertEquals(0, s.state); // no playback started
                assertTrue(!player(p).isReallyPlaying());
            }
            // The HTTP backend's MediaPlayer must have been given this fixed local address with
            // port 0, not the feed's URL.
            assertEquals(DataSource.toDataSource("http://127.0.0.1:0/policestream"), player(http).getDataSource());
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void refusedRelayAsksForRestart() throws Exception {
        fillDb();
        MainActivity a = start();
        // Connecting to this port fails, and the app must then ask for a restart in three places:
        // the status, a toast and the play icon.
        a.prepareFeed(relayAt(closedPort()), true);
        waitFor(() -> status(a).equals("Restart App"));
        assertEquals("Please Restart PoliceStream app", ShadowToast.getTextOfLatestToast());
        assertEquals(ResourceIds.DrawableIds.play, icon(a.playButton));
    }

    /**
     * The volume control is the action view of the menu's volume item, a ViewGroup whose first
     * child is the SeekBar.
     */
    static SeekBar volumeBar(MainActivity a) {
        return (SeekBar) ((ViewGroup) MenuItemCompat.getActionView(
                shadowOf(a).getOptionsMenu().findItem(ResourceIds.ViewIds.volume))).getChildAt(0);
    }

    @Test
    public void volumeBeforeServiceConnectsIsSaved() {
        MainActivity a = firstStart(); // setup runs; the service is not bound yet
        SeekBar bar = volumeBar(a);
        // The listener is called by hand with fromUser true and then stop-tracking, the same calls
        // a user drag makes. Afterwards the value must be in the "global" preferences, read with
        // 50 as the default.
        SeekBar.OnSeekBarChangeListener listener = ((ShadowSeekBar) shadowOf(bar)).getOnSeekBarChangeListener();
        bar.setProgress(30);
        listener.onProgressChanged(bar, 30, true);
        listener.onStopTrackingTouch(bar);
        assertEquals(30, app.getSharedPreferences("global", 0).getInt("volume", 50));
    }

    @Test
    public void volumeReachesPlayerAndIsRestored() throws Exception {
        MainActivity a = tapCaliforniaFeed(1);
        waitFor(() -> status(a).equals("Playing"));
        SeekBar bar = volumeBar(a);
        // The bar starts at 50, the same default the preference reads use.
        assertEquals(50, bar.getProgress());
        SeekBar.OnSeekBarChangeListener listener = ((ShadowSeekBar) shadowOf(bar)).getOnSeekBarChangeListener();
        bar.setProgress(30);
        listener.onProgressChanged(bar, 30, true);
        listener.onStopTrackingTouch(bar);
        waitFor(() -> {
            try {
                // Progress 30 is expected to reach the player as a volume of exactly 0.3f, that
                // is, progress divided by 100.
                return player().getLeftVolume() == 0.3f;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertEquals(30, app.getSharedPreferences("global", 0).getInt("volume", 50));
        // A new activity must read the saved 30 back into its bar.
        controller.pause().stop().destroy();
        MainActivity again = start();
        assertEquals(30, volumeBar(again).getProgress());
    }

    @Test
    public void callPausesAndResumesSameFeed() throws Exception {
        MainActivity a = tapCaliforniaFeed(1);
        waitFor(() -> status(a).equals("Playing"));
        TelephonyManager tm = (TelephonyManager) service.get().getSystemService(Context.TELEPHONY_SERVICE);
        // The toast is read right after the state change, so the service's phone listener is
        // expected to run within this call.
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertEquals("PoliceStream will resume after call", ShadowToast.getTextOfLatestToast());
        waitFor(() -> status(a).equals("Stopped") && a.policeService.state == 1);
        long before = System.nanoTime();
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(System.nanoTime() - before < 1000000000L); // the listener waits for no network
        waitFor(() -> status(a).equals("Playing"));
        assertEquals("Los Angeles Police Dispatch", a.policeService.currentFeed.name);
    }

    @Test
    public void lostConnectionStopsPlayback() throws Exception {
        MainActivity a = tapCaliforniaFeed(1);
        waitFor(() -> status(a).equals("Playing"));
        // A DISCONNECTED Wi-Fi NetworkInfo sent with CONNECTIVITY_ACTION stands for losing the
        // network. Idling lets the receiver run before the toast is read.
        NetworkInfo lost = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, lost));
        idle();
        assertEquals("Network Connection lost", ShadowToast.getTextOfLatestToast());
        waitFor(() -> status(a).equals("Stopped") && a.policeService.state == 1);
    }

    @Test
    public void newActivityShowsPlayingService() throws Exception {
        MainActivity a = tapCaliforniaFeed(1);
        waitFor(() -> status(a).equals("Playing"));
        // Only the activity is torn down. The new activity must take its status, icon, title and
        // enabled button from the service, which is still playing.
        controller.pause().stop().destroy();
        MainActivity again = start();
        assertEquals("Playing", status(again));
        assertEquals(ResourceIds.DrawableIds.stop, icon(again.playButton));
        assertEquals("Los Angeles Police Dispatch", again.getSupportActionBar().getTitle());
        assertTrue(again.playButton.isEnabled());
    }

    @Test
    public void destroyedServiceReleasesWakeLock() throws Exception {
        MainActivity a = tapCaliforniaFeed(1);
        waitFor(() -> status(a).equals("Playing"));
        // The latest wake lock made is the one taken for playback.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        controller.pause().stop().destroy(); // the service plays on
        // Destroying the service, not the activity, is what must release the lock.
        service.destroy();
        assertTrue(!lock.isHeld());
        service = Robolectric.buildService(PoliceService.class).create(); // for tearDown
    }

    @Test
    public void foregroundNotification() {
        // Start id 1 with no flags must put the service in the foreground with the app's
        // notification.
        service.startCommand(0, 1);
        Notification n = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("App started", shadowOf(n).getContentText());
        assertEquals("PoliceStream", shadowOf(n).getContentTitle());
        assertEquals(ResourceIds.DrawableIds.police, n.getSmallIcon().getResId());
    }
}
