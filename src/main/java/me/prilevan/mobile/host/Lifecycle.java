/*
 * Lets a thread wait for the app to come back after a stop. onStop marks it stopped; a later
 * onResume clears that mark, counts one return and wakes any waiters, so a resume without a stop
 * counts nothing. next returns true once for each return it has not yet seen, or false when it
 * times out.
 */
package me.prilevan.mobile.host;

public final class Lifecycle {
    private int delivered;
    private final Object lock = new Object();
    private int returns;
    private boolean stopped;

    public final boolean next(long timeoutMs) {
        try {
            synchronized (this.lock) {
                long deadline = System.currentTimeMillis() + timeoutMs;
                while (true) {
                    if (this.delivered != this.returns) {
                        // Several returns between two calls to next collapse into a single true.
                        this.delivered = this.returns;
                        return true;
                    }
                    long remaining = deadline - System.currentTimeMillis();
                    // A timeout of zero or less returns false at once when no return is pending.
                    if (remaining <= 0) {
                        return false;
                    }
                    this.lock.wait(remaining);
                }
            }
        } catch (InterruptedException e) {
            throw rethrow(e);
        }
    }

    public final void onResume() {
        synchronized (this.lock) {
            if (this.stopped) {
                this.stopped = false;
                this.returns++;
                this.lock.notifyAll();
            }
        }
    }

    public final void onStop() {
        synchronized (this.lock) {
            this.stopped = true;
        }
    }

    // Passes the interrupt on without declaring it, as the caller expects no checked exception.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
