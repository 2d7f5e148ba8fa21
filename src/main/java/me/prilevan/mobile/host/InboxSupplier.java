/*
 * Defers one of three inbox timer actions as a supplier. Kind 0 fires a PrivateClip timer for a
 * pending clip, kind 1 a ShareInbox committed task, and any other kind a ShareInbox countdown for
 * a notice ticket.
 */
package me.prilevan.mobile.host;

public final class InboxSupplier implements kotlin.jvm.functions.Function0 {
    public final int kind;
    public final Object target;
    public final Object arg;

    public InboxSupplier(int kind, Object target, Object arg) {
        this.kind = kind;
        this.target = target;
        this.arg = arg;
    }

    @Override
    public final Object invoke() {
        // invoke returns whatever the chosen static method returns, and target and arg are cast
        // for each kind only at call time.
        switch (this.kind) {
            case 0:
                return PrivateClip.onTimerFired((PrivateClip) this.target, (PrivateClip.Pending) this.arg);
            case 1:
                return ShareInbox.committedTask((ShareInbox) this.target, (ShareInbox.Share) this.arg);
            default:
                return ShareInbox.countdownTask((ShareInbox) this.target, (NoticeTicket) this.arg);
        }
    }
}
