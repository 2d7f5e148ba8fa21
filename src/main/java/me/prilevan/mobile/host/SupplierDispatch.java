/*
 * Lets one class stand for nine no-argument suppliers. The index picks which static call invoke
 * makes, and any index above 7 reads TransferNotifier's wall clock.
 */
package me.prilevan.mobile.host;

// Supplies one of several values, chosen by index.
public final class SupplierDispatch implements kotlin.jvm.functions.Function0 {
    /**
     * Fixed at construction; NotifyActions uses 3, which resolves to SystemClock.elapsedRealtime.
     */
    public final int index;

    public SupplierDispatch(int index) {
        this.index = index;
    }

    @Override
    public final Object invoke() {
        switch (this.index) {
            case 0:
                return ClipPluginKt.elapsedRealtime();
            case 1:
                return ExportProvider.now();
            case 2:
                return LinkInbox.elapsedRealtime();
            case 3:
                return NotifyActions.elapsedRealtime();
            case 4:
                return ScanPlugin.createAnalysisExecutor();
            case 5:
                // Primitive results come back boxed, because invoke returns Object.
                return ShareHost.isPollAttached();
            case 6:
                return SharePoll.elapsedRealtime();
            case 7:
                return TransferNotifier.elapsedMillis();
            default:
                return TransferNotifier.wallClockMillis();
        }
    }
}
