/*
 * Runnable base whose run calls the subclass's execute and swallows any Throwable, so nothing
 * propagates to the caller.
 */
package app.billing;

public abstract class SafeRunnable implements Runnable {
    @Override
    public void run() {
        try {
            this.execute();
        } catch (Throwable e) {
            // Graceful failure.
        }
    }

    public abstract void execute();
}
