/*
 * Wraps MediaPlayer with a state code that callers mostly set themselves; release() is the only
 * method here that sets it, to 6. Most overridden methods check the recorded state through
 * checkState and throw a RuntimeException when it doesn't allow the call. The resetPending flag
 * makes a second reset() throw unless prepare, prepareAsync, seekTo, start, stop or release ran in
 * between.
 */
package com.zaltazo.policestream.backend;

import android.media.AudioManager;
import android.media.MediaPlayer;

import com.zaltazo.policestream.ui.AppLog;

import java.io.IOException;

/**
 * A thin wrapper over MediaPlayer that adds life cycle enforcement. Every call checks that method is called at right time
 * Guesses the state of MediaPlayer
 */
/* Package */ final class TrackedMediaPlayer extends MediaPlayer {
    // state code, named by BasePlayer.stateName
    int state;
    /**
     * Used only in log lines and error messages, so the two players can be told apart.
     */
    private String playerName = "unset";
    /**
     * Set by reset() and cleared by every other overridden life-cycle call.
     */
    private boolean resetPending = false;

    public TrackedMediaPlayer(String name) {
        super();
        playerName = name;
        AppLog.debug("MyMediaPlayer", "MyMediaPlayer(" + playerName + ")");
        // Playback goes to the music audio stream.
        setAudioStreamType(AudioManager.STREAM_MUSIC);
    }

    private void checkState(String msg, boolean b) {
        if (!b) {
            // The message names the call, the recorded state and the player.
            throw new RuntimeException(msg + ":" + "MyMediaPlayer state assert: current state:" + BasePlayer.stateName(state) + " name:" + playerName);
        }
    }


    /**
     * Converts percent to a 0.0f ..1.0f system and applies it to both channels
     */
    final void setVolumePercent(int percent) {
        AppLog.debug("MyMediaPlayer", "volume:" + percent);
        // Dividing by a float avoids integer division; for example, 75 becomes 0.75f, where 75 /
        // 100 would give 0.
        final float volume = percent / 100.0f;
        setVolume(volume, volume);
    }


    @Override
    public final void prepare() throws IOException {
        // Only a player in state 6, which release() records, is refused.
        checkState("prepare", state != 6);
        AppLog.debug("MyMediaPlayer", "prepare() " + "MediaPlayer(" + playerName + ") " + BasePlayer.stateName(state));
        super.prepare();
        resetPending = false;
    }

    @Override
    public final void prepareAsync() {
        // Preparation may start only from state 1 or 5.
        checkState("prepareAsync", (state == 1) || (state == 5));
        checkState("prepareAsync", state != 6);
        AppLog.debug("MyMediaPlayer", "prepareAsync() " + "MediaPlayer(" + playerName + ") " + BasePlayer.stateName(state));
        super.prepareAsync();
        resetPending = false;
    }

    @Override
    public final void release() {
        // Release is allowed only from state 1 or 5; state 6 afterward blocks prepare,
        // prepareAsync and start.
        checkState("release()", (state == 1) || (state == 5));
        AppLog.debug("MyMediaPlayer", "release() " + "MediaPlayer(" + playerName + ") " + BasePlayer.stateName(state));
        super.release();
        state = 6;
        resetPending = false;
    }

    @Override
    public final void reset() {
        // Two reset() calls in a row throw here. After release() the reset is skipped instead.
        checkState("reset", !resetPending);
        //no reset once released
        if (state != 6) {
            checkState("reset", (state != 6));
            AppLog.debug("MyMediaPlayer", "reset() " + "MediaPlayer(" + playerName + ") " + BasePlayer.stateName(state));
            super.reset();
            resetPending = true;
        }
    }

    @Override
    public final void seekTo(int msec) {
        // In state 1 the seek is ignored and resetPending is left as it was.
        if (state == 1) {
            //can't seek after stop
        } else {
            AppLog.debug("MyMediaPlayer", "seekTo() " + "MediaPlayer(" + playerName + ") " + BasePlayer.stateName(state));
            super.seekTo(msec);
            resetPending = false;
        }
    }

    @Override
    public final void start() {
        // Start is allowed from states 1, 3 and 5; for example, state 2 throws.
        checkState("start", (state == 1) || (state == 3) || (state == 5));
        checkState("start", state != 6);
        AppLog.debug("MyMediaPlayer", "start() " + "MediaPlayer(" + playerName + ") " + BasePlayer.stateName(state));
        super.start();
        resetPending = false;
    }

    @Override
    public final void stop() {
        // MediaPlayer.stop() runs only outside states 1 and 5 and while playing. resetPending is
        // cleared either way, so stop() followed by reset() can be repeated.
        if ((state == 1) || (state == 5)) {
        } else {
            if (isPlaying()) {
                super.stop();
            }
        }

        AppLog.debug("MyMediaPlayer", "stop() " + "MediaPlayer(" + playerName + ") " + BasePlayer.stateName(state));
        resetPending = false;
    }

    @Override
    public final String toString() {
        return "player name:" + playerName + "sts:" + BasePlayer.stateName(state);
    }
}
