/*
 * Issues consecutive integers under a lock for as long as they stay within 1 to 16777215.
 */
package me.prilevan.mobile.host;

public final class GenerationCounter {
    private int next;

    public GenerationCounter(int next) {
        this.next = next;
    }

    public final Integer allocate() {
        synchronized (this) {
            int cur = this.next;
            // An out-of-range value returns null without advancing. For example, starting at
            // 16777215 yields that value once and null on every later call.
            if (cur < 1 || cur > TransferIds.GENERATION_MAX) {
                return null;
            }
            this.next = cur + 1;
            return cur;
        }
    }
}
