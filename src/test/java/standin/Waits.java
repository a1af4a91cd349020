package standin;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;

/**
 * Waits of the tests that run the app against the stand-ins: for a condition, within a time
 * limit, where a fixed sleep would count on the machine being fast enough.
 */
public final class Waits {

    /** Whether no socket holds the beacon port (52012), which the app's listeners bind one at a time. */
    public static boolean beaconPortFree() {
        try (DatagramSocket socket = new DatagramSocket(ProbeStandIn.BEACON_PORT)) {
            return true;
        } catch (SocketException e) {
            return false;
        }
    }

    /**
     * Waits up to 10 s for the beacon port: a listener the app stopped closes its socket on its
     * own thread, a moment later, so a test that started one waits here before the next binds it.
     */
    public static void awaitBeaconPortFree() {
        long end = System.currentTimeMillis() + 10000;
        while (!beaconPortFree()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("port 52012 still held after 10 s");
            sleep();
        }
    }

    /**
     * Waits up to the given time for the condition, in a Robolectric test: the main looper runs
     * what the app's threads have posted to it before each look.
     */
    public static void until(String what, long millis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            sleep();
        }
    }

    /**
     * Waits up to 20 s until the count has not grown for 500 ms: the frames a probe sent before
     * it froze have come through the app's queues. A Robolectric test's count idles the main
     * looper before it counts.
     */
    public static void awaitSettled(IntSupplier count) {
        long end = System.currentTimeMillis() + 20000, since = System.currentTimeMillis();
        for (int last = count.getAsInt(), now; System.currentTimeMillis() - since < 500; last = now) {
            if (System.currentTimeMillis() > end) throw new AssertionError("frames still coming after 20 s");
            sleep();
            now = count.getAsInt();
            if (now != last) since = System.currentTimeMillis();
        }
    }

    static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
