/*
 * Checks TrackedMediaPlayer's state guard on Robolectric's ShadowMediaPlayer. Each test starts
 * from a prepared player, writes the public state field directly to put it into a given state, and
 * expects a refused call to throw a RuntimeException whose message begins with the method's name.
 */
package com.zaltazo.policestream.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The life cycle checks that make a call in the wrong player state fail at once. */
@RunWith(RobolectricTestRunner.class)
public class TrackedMediaPlayerTest {
    TrackedMediaPlayer player;

    @Before
    public void preparedPlayer() throws Exception {
        // Every data source reports a 1000 ms duration and no preparation delay, so prepare
        // completes at once.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        player = new TrackedMediaPlayer("test");
        // Forcing state 5 lets setDataSource and prepare run from this setup.
        player.state = 5;
        player.setDataSource("file:///a.mp3");
        player.prepare();
    }

    /**
     * The test fails if the call returns normally. Otherwise the message must start with name, for
     * example "release()". The AssertionError from fail is no RuntimeException, so it passes
     * through uncaught.
     */
    static void refused(Runnable call, String name) {
        try {
            call.run();
            fail(name + " should be refused");
        } catch (RuntimeException e) {
            assertEquals(true, e.getMessage().startsWith(name));
        }
    }

    @Test
    public void startAndReleaseOnlyFromAllowedStates() {
        player.start();
        // After start, state 2 makes start, release and prepareAsync throw while stop is still
        // accepted. From state 1, release moves the state to 6, and after that prepare is refused.
        player.state = 2;
        refused(player::start, "start");
        refused(player::release, "release()");
        refused(player::prepareAsync, "prepareAsync");
        player.stop();
        player.state = 1;
        player.release();
        assertEquals(6, player.state);
        // prepare declares IOException, so it is wrapped to fit Runnable. An IOException would
        // fail the test as an AssertionError instead of counting as a refusal.
        refused(() -> {
            try {
                player.prepare();
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
        }, "prepare");
    }

    @Test
    public void secondResetInARowIsRefused() {
        // A reset right after another reset throws.
        player.reset();
        refused(player::reset, "reset");
        player.stop(); // any other call in between allows the next reset
        player.reset();
    }

    @Test
    public void volumePercentToBothChannels() {
        // 50 percent becomes 0.5 on both the left and the right channel.
        player.setVolumePercent(50);
        assertEquals(0.5f, shadowOf(player).getLeftVolume(), 0f);
        assertEquals(0.5f, shadowOf(player).getRightVolume(), 0f);
    }
}
