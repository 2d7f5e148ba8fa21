/*
 * Adapts one target object to many callback interfaces. kind picks the behaviour where one method
 * serves several roles, and the other methods cast target and delegate. Reader callbacks forward
 * the latest image, count and pass the reader on, or close an image acquired by mistake. w stores
 * the completer on the target or queues a task that carries it, then returns a label for the
 * pending future.
 */
package camera

import A.Q_2
import A.e0_2
import A.f0_2

import I.n_2
import I.p_2

import O.u_2

import android.content.Context

import androidx.lifecycle.D_2

import me.prilevan.mobile.ShareActivity
import me.prilevan.mobile.host.ActivityOutcome
import me.prilevan.mobile.host.HostTransformListener
import me.prilevan.mobile.host.ShareAction
import me.prilevan.mobile.host.ShareHook
import me.prilevan.mobile.host.ShareHost
import me.prilevan.mobile.host.ShareSink

import r.m0_2
import r.y_2

import y.U_2
import y.b0_2
import y.x_2

class ShareCallbackHandler : T.j_2, D.a_2, o.a_2, ShareHook, ShareSink, D_2, e0_2, x_2 {
    val kind: Int
    /**
     * Each method casts target to the type its interface needs, so a mismatch throws
     * ClassCastException.
     */
    val target: Any?

    constructor(kind: Int, target: Any?) {
        this.kind = kind
        this.target = target
    }

    override fun apply(value: Any?): W1.a_2? {
        return (target as N.d).a(value) as W1.a_2?
    }

    override fun apply_2(value: Any?): Any? {
        return (target as N.d).a(value) as N.e_2?
    }

    override fun B(value: Any?) {
        target as y_2
        target.h(value)
    }

    override fun a(reader: f0_2) {
        when (kind) {
            11 -> {
                val control = target as m0_2
                try {
                    // reader.q may throw IllegalStateException; it is logged and that frame is
                    // skipped.
                    val image = reader.q()
                    if (image != null) {
                        control.b.n(image)
                    }
                } catch (e: IllegalStateException) {
                    val tag = "ZslControlImpl"
                    val format =
                        String.format("Failed to acquire latest image IllegalStateException = %s", e.message)
                    y.c_2.n(tag, format)
                }
            }

            15 -> {
                val consumer = target as U_2
                synchronized(consumer.O) {
                    // Q is incremented under O's monitor before the reader is passed to e, so the
                    // count already includes this reader when e runs.
                    consumer.Q++
                }
                consumer.e(reader)
            }

            else -> {
                target as k1.a_2
                try {
                    // Any image acquired here is closed at once, and an IllegalStateException
                    // means nothing was acquired, so it is ignored.
                    val image = reader.q()
                    if (image != null) {
                        y.c_2.h()
                        y.c_2.O("CaptureNode", "Discarding ImageProxy which was inadvertently acquired: ${image}")
                        image.close()
                    }
                } catch (e: IllegalStateException) {
                    // Nothing to discard.
                }
            }
        }
    }

    override fun b(transformAndRotation: b0_2) {
        target as HostTransformListener
        target.b(transformAndRotation)
    }

    override fun outcome(result: ActivityOutcome) {
        target as ShareActivity
        val handler = target.handler
        // The outcome is handled by a task posted to the activity's handler, not on the caller's
        // thread.
        val task = Q_2(14, target, result)
        handler.post(task)
    }

    override fun run(action: ShareAction) {
        val context = target as Context
        ShareHost.perform(context, action)
    }

    override fun w(completer: T.i): Any {
        return when (kind) {
            0 -> {
                target as n_2
                // Kinds 0, 1, 4 and the default only store the completer on target so other code
                // can complete it later.
                target.p = completer
                "SettableFuture hashCode: " + target.hashCode()
            }

            1 -> {
                target as p_2
                target.Y = completer
                "SurfaceOutputImpl close future complete"
            }

            4 -> {
                target as u_2
                target.k.set(completer)
                "textureViewImpl_waitForNextFrame"
            }

            8 -> {
                target as r.i
                val executor = target.c
                // The completer travels inside a task run on target.c, so it is not completed on
                // the caller's thread.
                val task = Q_2(16, target, completer)
                executor.execute(task)
                "updateSessionConfigAsync"
            }

            else -> {
                target as r.g_2
                target.c = completer
                "RequestCompleteListener[$target]"
            }
        }
    }
}
