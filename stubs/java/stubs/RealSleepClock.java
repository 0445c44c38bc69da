// Stand-in for the host's SystemClock.sleep: Robolectric's paused clock only moves its time on and
// returns, so a thread that counts with it counts in no real time. This shadow, named in
// robolectric.properties, waits in real time as a phone does; the rest of the clock stays Robolectric's.
package stubs;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

@Implements(SystemClock.class)
public class RealSleepClock extends ShadowPausedSystemClock {

    /** Like Android's: waits at least ms, and keeps an interrupt for the thread's next wait. */
    @Implementation
    protected static void sleep(long ms) {
        long end = System.currentTimeMillis() + ms;
        boolean interrupted = false;
        for (long left = ms; left > 0; left = end - System.currentTimeMillis()) {
            try {
                Thread.sleep(left);
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) Thread.currentThread().interrupt();
    }
}
