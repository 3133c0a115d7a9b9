/*
 * Plays the URL passed to play() on a single TrackedMediaPlayer. Each play() hands the current
 * player to releaseAsync and builds a new one through init(), then prepares it asynchronously. The
 * onPrepared listener starts playback only while the recorded state is still 3. stop() halts
 * playback and records state 1 without resetting. Error code 1 makes the error listener build
 * another player; other codes go to the service.
 */
package com.zaltazo.policestream.backend;

import android.media.MediaPlayer;

import com.zaltazo.policestream.ui.AppLog;
import com.zaltazo.policestream.ui.DownloadManager;
import com.zaltazo.policestream.ui.PoliceService;

import java.io.IOException;

public final class RegularStreamPlayer extends BasePlayer {
    /**
     * Set by init() and nulled by release(); play() and stop() dereference it, so init() must run
     * first.
     */
    TrackedMediaPlayer player;

    public RegularStreamPlayer(PoliceService service) {
        super(service);
    }

    @Override
    public final void play(String stream) {
        // Bringing the old player to state 1 first matches what release() expects before it goes
        // to releaseAsync.
        if (player.state != 1) {
            stop();
        }
        AppLog.debug("RegularPlayer", "play " + stream);
        // The old instance is handed off and init() replaces it, so the data source is set on a
        // new player in state 5.
        releaseAsync(player);
        init();
        try {
            player.setDataSource(stream);
        } catch (IllegalStateException e) {
            // stop() clears resetPending, so the reset() after it passes TrackedMediaPlayer's
            // check.
            player.stop();
            player.reset();
            player.state = 1;
            try {
                player.setDataSource(stream);
            } catch (IOException ex) {
                AppLog.error("RegularPlayer", ex.toString());
                // State 4 records the failed source, and play() returns without preparing.
                player.state = 4;
                return;
            }
            AppLog.error("RegularPlayer", e.toString());
            AppLog.debug("RegularPlayer", "reseting mp second time");
        } catch (IOException e) {
            AppLog.error("RegularPlayer", e.toString());
            player.state = 4;
            return;
        }
        // prepareAsync() accepts the state 5 left by init(); onPrepared later checks for the state
        // 3 set next.
        player.prepareAsync();
        player.state = 3;
    }

    @Override
    public final void release() {
        AppLog.debug("RegularPlayer", "release");
        if (player != null) {
            player.release();
            // Nulled so a later init() builds a fresh player; stop() and play() must not run
            // until then.
            player = null;
        }
    }

    @Override
    public final void setVolume(int percent) {
        // The player is null after release(), so volume changes are skipped then.
        if (player != null) {
            player.setVolumePercent(percent);
        }
    }

    @Override
    public final void playCached() {
    }

    @Override
    public final void stop() {
        // Only states 2 and 3 can need MediaPlayer.stop(); for example, a player still preparing
        // is in state 3 but not playing, so it only gets state 1. States 1 and 5 are left
        // unchanged.
        AppLog.debug("RegularPlayer", "stop:" + stateName(player.state));
        if (player.state != 1 && player.state != 5) {
            if ((player.state == 2) || (player.state == 3)) {//in middle of playing, we need to stop() first
                if (player.isPlaying()) {
                    player.stop();
                }
            }
            player.state = 1;
        }
    }

    @Override
    public final void init() {
        AppLog.debug("RegularPlayer", "init");
        // Replaces the field without releasing the previous player; play() and the error listener
        // hand off or release that player first.
        player = new TrackedMediaPlayer("one");
        player.setVolumePercent(getVolume());
        player.state = 5;

        player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
                AppLog.debug("RegularPlayer", "% " + percent);
            }
        });

        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                AppLog.debug("RegularPlayer", "onCompletion");

            }
        });

        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
                AppLog.error("RegularPlayer", "player error:" + i);
                // stop() records state 1, which the release() below requires. Error code 1 swaps
                // in a new player through init(); other codes go to the service.
                stop();
                if (i == 1) {
                    if (mediaPlayer != null) {
                        mediaPlayer.release();//fully releasing here
                    }
                    init();
                    return true;
                } else {
                    service.onPlayerError();
                }
                //still allow call to onComplete
                return false;
            }
        });

        player.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mediaPlayer, int i, int i1) {
                // Info events are only logged, and returning true marks them handled.
                AppLog.error("RegularPlayer", "player info:" + i + " extra" + i1);
                return true;
            }
        });

        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                AppLog.debug("RegularPlayer", "onPrepared");
                // A stop while preparing recorded state 1, so playback does not start then.
                if (player.state != 3) {
                    return;
                }
                service.onPlaybackStarted();
                player.start();
                player.state = 2;
            }
        });
    }

    @Override
    public final DownloadManager getSource() {
        // This player exposes no source and always returns null.
        return null;
    }
}
