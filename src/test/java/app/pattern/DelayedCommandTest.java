/*
 * Checks DelayedCommand's timing on Robolectric's main looper. A command fires its result callback
 * once, at its delay and not before. Cancelling one pending command silences it while another
 * still fires. Time only advances when the shadow looper is idled.
 */
package app.pattern;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DelayedCommandTest {
    final ShadowLooper main = shadowOf(Looper.getMainLooper());

    /**
     * The one-element array lets the lambda bump a count that the test reads.
     */
    static DelayedCommand counting(long delay, int[] fired) {
        DelayedCommand c = new DelayedCommand(delay);
        c.setOnCommandResult(cmd -> fired[0]++);
        return c;
    }

    @Test
    public void firesOnceAfterItsDelayAndNotBefore() {
        int[] fired = {0};
        counting(1000, fired).execute();
        main.idleFor(Duration.ofMillis(999));
        assertEquals(0, fired[0]);
        main.idleFor(Duration.ofMillis(1));
        assertEquals(1, fired[0]);
        main.idleFor(Duration.ofSeconds(10));
        assertEquals(1, fired[0]);
    }

    @Test
    public void cancelledCommandNeverFiresWhileOthersStillDo() {
        int[] cancelled = {0}, other = {0};
        DelayedCommand c = counting(1000, cancelled);
        c.execute();
        counting(1000, other).execute();
        main.idleFor(Duration.ofMillis(500));
        // Cancelled halfway through the delay, while the other command is still pending.
        c.cancel();
        main.idleFor(Duration.ofSeconds(10));
        assertEquals(0, cancelled[0]);
        assertEquals(1, other[0]);
    }
}
