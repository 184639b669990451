/*
 * Converts the caller's timeout to milliseconds and passes it to the scheduler as the delay, with
 * fixed interval 1, t of 10,000 ms and count 50; for example, 5 SECONDS becomes a delay of 5000.
 */
package app.retry;

import java.util.concurrent.TimeUnit;

public class TimeoutRunner {
    private final RetryScheduler scheduler;

    public TimeoutRunner(RetryScheduler s) {
        this.scheduler = s;
    }

    public void scheduleWithTimeout(String name, long timeout, TimeUnit tu) {
        this.scheduler.schedule(name, tu.toMillis(timeout), 1, 10_000, TimeUnit.MILLISECONDS, 50);
    }
}
