/*
 * Scheduling contract with a deprecated legacy variant that takes a long count and a current
 * variant that takes an int count.
 */
package app.retry;

import java.util.concurrent.TimeUnit;

public interface RetryScheduler {
    @Deprecated
    void scheduleLegacy(String name, long delay, long interval, long t, TimeUnit tu, long n);

    void schedule(String name, long delay, long interval, long t, TimeUnit tu, int n);
}
