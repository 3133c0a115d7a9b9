/*
 * Plays a local HTTP live stream on player1, and two cache files from service.downloadManager in
 * turn on player2 until player1 is ready. play() turns caching on and prepares player1
 * asynchronously. When player1 is prepared or finishes a seek, caching is turned off, player2 is
 * reset, and player1 plays from near the current time. playCached() starts player2 on cache file
 * 0, and each player2 completion switches currentIndex to the other file. init() must run before
 * play(), stop() or playCached(), because they dereference both players and the streams array.
 */
package com.zaltazo.policestream.backend;

import android.media.MediaPlayer;

import com.zaltazo.policestream.ui.AppLog;
import com.zaltazo.policestream.ui.DownloadManager;
import com.zaltazo.policestream.ui.FileUtils;
import com.zaltazo.policestream.ui.PoliceService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Date;
import java.util.Locale;

/**
 * Plays the live stream on player1, and the two cache files from
 * service.downloadManager.getCacheFiles() alternately on player2.
 */
public final class DualStreamPlayer extends BasePlayer {
    /**
     * Plays the cache files; its error listener hands it to releaseAsync and builds a new one.
     */
    private TrackedMediaPlayer player2;
    /**
     * Which cache file player2 is on, always 0 or 1; resetPlayer2() sets it back to 0.
     */
    int currentIndex = 0;
    /**
     * Holds one open stream per cache file, indexed like currentIndex. initPlayer2() creates it
     * only once, so streams opened by an earlier player2 stay reachable for release().
     */
    FileInputStream[] streams;

    /**
     * Plays the live stream; on error code 1 its error listener releases it and initPlayer1()
     * builds a new one.
     */
    private TrackedMediaPlayer player1;

    public DualStreamPlayer(PoliceService service) {
        super(service);
    }

    @Override
    public final void play(String ignored) {
        // stop() leaves both players in state 1, which prepareAsync() below requires.
        stop();
        AppLog.debug("MyStreamPlayer2", "play " + ignored);
        final String stream = String.format(Locale.US, "http://127.0.0.1:%d/policestream", service.downloadManager.getPort());
        // Caching stays on while player1 prepares; player1's onPrepared turns it off again.
        service.downloadManager.setCacheEnabled(true);

        try {
            // The argument is ignored; the URL is loopback with the port from getPort(), formatted
            // with ASCII digits.
            player1.setDataSource(stream);
        } catch (IllegalStateException e) {
            // stop() clears the resetPending flag left by the reset() inside the earlier stop(),
            // so this reset() passes TrackedMediaPlayer's check.
            player1.stop();
            player1.reset();
            player1.state = 1;
            try {
                player1.setDataSource(stream);
            } catch (IOException ex) {
                AppLog.error("MyStreamPlayer2", ex.toString());
                // State 4 records the failed source, and play() returns without preparing.
                player1.state = 4;
                return;
            }
            AppLog.error("MyStreamPlayer2", e.toString());
            AppLog.debug("MyStreamPlayer2", "reseting mp1 second time");
        } catch (IOException e) {
            AppLog.error("MyStreamPlayer2", e.toString());
            player1.state = 4;
            return;
        }
        // This returns at once; player1's onPrepared listener then seeks and starts playback.
        player1.prepareAsync();
        player1.state = 3;
    }

    @Override
    public final void release() {
        // TrackedMediaPlayer.release() throws unless state is 1 or 5, so both players must be
        // stopped or newly built before this runs. The fields are nulled so setVolume() skips
        // them.
        AppLog.debug("MyStreamPlayer2", "release");
        AppLog.debug("MyStreamPlayer2", "release2");
        if (player2 != null) {
            player2.release();
            player2 = null;
        }

        AppLog.debug("MyStreamPlayer2", "release1");
        if (player1 != null) {
            player1.release();
            player1 = null;
        }
        // The cache-file streams still open are closed with the players.
        if (streams != null) {
            for (FileInputStream open : streams) {
                FileUtils.closeQuietly(open);
            }
        }
    }

    @Override
    public final void setVolume(int percent) {
        if (player1 != null) {
            player1.setVolumePercent(percent);
        }
        if (player2 != null) {
            player2.setVolumePercent(percent);
        }
    }

    @Override
    public final void playCached() {
        // player2 is reset before a new data source can be set on it.
        resetPlayer2();
        AppLog.debug("MyStreamPlayer2", "play2");
        try {
            // Streams left open by an earlier run are closed before their slots are reused.
            for (FileInputStream open : streams) {
                if (open != null) open.close();
            }
            // currentIndex is 0 here, because resetPlayer2() just set it.
            final File f = service.downloadManager.getCacheFiles()[currentIndex];
            streams[currentIndex] = new FileInputStream(f);
            try {
                // The stream is kept in streams so its descriptor stays open while player2 reads
                // from it.
                player2.setDataSource(streams[currentIndex].getFD());
            } catch (IllegalStateException e) {
                player2.stop();
                player2.reset();
                player2.setDataSource(streams[currentIndex].getFD());
                AppLog.error("MyStreamPlayer2", e.toString());
                AppLog.debug("MyStreamPlayer2", "reseting mp2 second time");
            }
            // prepare() is synchronous, so the calling thread waits until the file is ready, then
            // playback starts.
            player2.prepare();
            player2.start();
            service.onPlaybackStarted();
            AppLog.debug("MyStreamPlayer2", "playing2 which:" + currentIndex);
        } catch (FileNotFoundException e) {
            AppLog.debug("MyStreamPlayer2", e.toString());
            service.onPlayerError();
        } catch (IOException e1) {
            AppLog.debug("MyStreamPlayer2", e1.toString());
            service.onPlayerError();
        } catch (Exception e2) {
            AppLog.debug("MyStreamPlayer2", e2.toString());
            service.onPlayerError();
        }
        player2.state = 3;
    }

    @Override
    public final void stop() {
        AppLog.debug("MyStreamPlayer2", "stop");
        resetPlayer2();//doesn't release
        AppLog.debug("MyStreamPlayer2", "stop1:" + stateName(player1.state));
        // stop() clears resetPending, so this reset() never trips the repeated-reset check even
        // when stop() runs twice in a row.
        player1.stop();
        player1.reset();
        player1.state = 1;
    }

    @Override
    public final void init() {
        AppLog.debug("MyStreamPlayer2", "init");
        initPlayer2();
        initPlayer1();
    }

    @Override
    public final DownloadManager getSource() {
        return null;
    }

    //reset() doesn't release resources
    final void resetPlayer2() {
        AppLog.debug("MyStreamPlayer2", "stop2");
        // Same reason as in stop(): stop() before reset() keeps repeated calls from tripping the
        // repeated-reset check.
        player2.stop();
        // Resetting the index makes the next playCached() begin with cache file 0.
        currentIndex = 0;
        player2.reset();
        // State 1 is what release() and prepareAsync() accept after a reset.
        player2.state = 1;
    }

    /**
     * Builds a new player1 and replaces the field without releasing the old instance; the error
     * listener releases that instance before calling this.
     */
    final void initPlayer1() {
        AppLog.debug("MyStreamPlayer2", "init_player1");
        player1 = new TrackedMediaPlayer("one");
        player1.setVolumePercent(getVolume());
        // State 5 marks a new player, which prepareAsync(), start() and release() all accept.
        player1.state = 5;
        player1.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
                AppLog.debug("MyStreamPlayer2", "% " + percent);
            }
        });

        player1.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                AppLog.debug("MyStreamPlayer2", "onCompletion");
            }
        });

        player1.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
                AppLog.error("MyStreamPlayer2", "player error:" + mediaErrorName(i) + " extra" + mediaErrorName(i1) + " " + mediaPlayer);
                stop();  //always stop second player

                final TrackedMediaPlayer mp = (TrackedMediaPlayer) mediaPlayer;
                // stop() has already recorded state 1, which release() requires. On error code 1
                // a new player1 with new listeners replaces this one.
                if (i == 1) {
                    if (mediaPlayer != null) {
                        mp.release();//fully releasing here
                    }
                    initPlayer1();
                    return true;
                } else {
                    // Codes other than 1 keep this player and report to the service.
                    service.onPlayerError();
                }
                //still allow call to onComplete
                return false;
            }
        });

        player1.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mediaPlayer, int i, int i1) {
                // Info events are only logged, and returning true marks them handled.
                AppLog.error("MyStreamPlayer2", "player info:" + mediaInfoName(i) + " extra" + i1);
                return true;
            }
        });

        player1.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                final TrackedMediaPlayer mp = (TrackedMediaPlayer) mediaPlayer;
                AppLog.debug("MyStreamPlayer2", "onPrepared");
                // Once the live stream is ready, caching stops and player2 stops playing the cache
                // files.
                service.downloadManager.setCacheEnabled(false);
                resetPlayer2();

                AppLog.debug("MyStreamPlayer2", "before seek:" + mp.getCurrentPosition());
                // The position is looked up for the current wall-clock time in milliseconds.
                int time = service.downloadManager.findPositionFor(new Date().getTime());
                // For example, a found position of 90000 seeks to 89000.
                mp.seekTo(time - 1000);//start one second before the current position
                // play() set state 3, which start() accepts.
                mp.start();
                mp.state = 2;
            }
        });

        player1.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mediaPlayer) {
                AppLog.debug("MyStreamPlayer2", "onSeekComplete");
                final TrackedMediaPlayer mp = (TrackedMediaPlayer) mediaPlayer;

                service.downloadManager.setCacheEnabled(false);
                resetPlayer2();

                AppLog.debug("MyStreamPlayer2", "after seek:" + mp.getCurrentPosition());
                // start() is skipped while player1 is already playing.
                if (!mp.isPlaying()) mp.start();
                mp.state = 2;
            }
        });
    }

    /**
     * Builds a new player2 with the current volume and its listeners.
     */
    final void initPlayer2() {
        AppLog.debug("MyStreamPlayer2", "init_player2");
        player2 = new TrackedMediaPlayer("two");
        player2.setVolumePercent(getVolume());
        player2.state = 5;
        if (streams == null) {
            streams = new FileInputStream[2];
        }

        player2.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                final TrackedMediaPlayer trackedPlayer = (TrackedMediaPlayer) mp;
                AppLog.error("MyStreamPlayer2", "onCompletion2");
                try {
                    // After file 0 ends the index becomes 1, and after file 1 ends it becomes 0.
                    currentIndex = (currentIndex == 0) ? 1 : 0;
                    AppLog.debug("MyStreamPlayer2", "onCompletion2 playing which:" + currentIndex);
                    // Earlier prepare() and start() calls cleared resetPending, so this reset()
                    // passes without a stop().
                    trackedPlayer.reset();
                    trackedPlayer.state = 1;
                    AppLog.debug("MyStreamPlayer2", "sem.acquire() ");
                    // Waits for service.downloadManager.getLock() before opening the next cache file.
                    service.downloadManager.getLock().acquire();
                    AppLog.debug("MyStreamPlayer2", "acquired sem");
                    final File f = service.downloadManager.getCacheFiles()[currentIndex];
                    streams[currentIndex] = new FileInputStream(f);
                    trackedPlayer.setDataSource(streams[currentIndex].getFD());
                    trackedPlayer.prepare();
                    trackedPlayer.start();
                    // The stream of the file that just ended is closed only after the next file
                    // has started; for example, at index 1, streams[0] is closed.
                    streams[(currentIndex == 0) ? 1 : 0].close();
                    trackedPlayer.state = 2;
                } catch (Exception e) {
                    // Nothing here restarts playback, so the service is told of the failure.
                    AppLog.debug("MyStreamPlayer2", e.toString());
                    service.onPlayerError();
                }
            }
        });

        player2.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
                final TrackedMediaPlayer mp = (TrackedMediaPlayer) mediaPlayer;
                // The old state is saved before resetPlayer2() overwrites it with 1, because the
                // restart decision below uses it.
                int state = mp.state;
                AppLog.error("MyStreamPlayer2", "player2 error:" + mediaErrorName(i) + " state:" + stateName(state));

                service.onPlayerError();
                // A player left in state 4 by a failed data source is not reset.
                if (mp.state != 4) {
                    resetPlayer2();
                }
                // The failed instance goes to releaseAsync and a new player2 replaces it.
                // playCached() restarts from file 0 only if the old state was 2 or 3.
                releaseAsync(mp);
                initPlayer2();
                if ((state == 2) || (state == 3)) {
                    playCached();
                }
                return true;
            }
        });

        player2.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mediaPlayer, int i, int i1) {
                AppLog.error("MyStreamPlayer2", "player2 info:" + mediaInfoName(i));
                // Info events are only logged, and returning false marks them unhandled.
                return false;
            }
        });

        player2.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Only logs; playCached() and the completion listener use the synchronous
                // prepare().
                AppLog.error("MyStreamPlayer2", "onPrepared2");
            }
        });
    }
}
