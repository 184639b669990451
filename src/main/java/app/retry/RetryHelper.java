/*
 * Static pass-through that forwards its arguments unchanged to the scheduler's deprecated legacy
 * method, widening the int count to long.
 */
package app.retry;

import java.util.concurrent.TimeUnit;

public final class RetryHelper {
    public static void scheduleLegacy(RetryScheduler s, String name, long delay, long interval, long t, TimeUnit tu, int n) {
        s.scheduleLegacy(name, delay, interval, t, tu, n);
    }
}
