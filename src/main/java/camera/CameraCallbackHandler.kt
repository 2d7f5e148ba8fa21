/*
 * Adapts camera pipeline callbacks to several interfaces and uses kind to decide what target and
 * argument hold and which action runs. The three secondary constructors fix kinds 0, 2 and 4, and
 * all other kinds come through the primary one. w starts asynchronous work bound to a completer
 * and returns a label naming it. apply checks surface results or chains session calls into a
 * future, a passes a reader event to a listener, and b switches the renderer's input format when
 * image quality changes.
 */
package camera

import A.E_2
import A.L_2
import A.S_2
import A.U_2
import A.e0_2
import A.f0_2
import A.i0
import A.y_2

import I.e_2

import O.u_2

import android.content.Context
import android.os.SystemClock
import android.view.Surface

import java.util.concurrent.atomic.AtomicReference

import me.prilevan.mobile.host.HostTask

import r.O_2
import r.d0_2

import y.g0_2
import y.h0_2
import y.t_2

/**
 * target and argument are untyped, and each method casts them for its kind, so a mismatch only
 * shows up as ClassCastException when that method is called.
 */
class CameraCallbackHandler(val kind: Int, val target: Any?, val argument: Any?) : T.j_2, g0_2, D.a_2, e0_2 {

    constructor(target: e_2, argument: t_2) : this(0, target, argument)
    constructor(target: J.f_2, argument: t_2) : this(2, target, argument)
    /**
     * origin is not stored; only target and argument are kept.
     */
    constructor(origin: O.d, target: y_2, argument: ArrayList<Any?>) : this(4, target, argument)

    override fun a(reader: f0_2) {
        when (kind) {
            10 -> (argument as e0_2).a(target as L_2)
            else -> {
                // Every kind except 10 needs target to be a d0_2, while kind 10 passes it on as an
                // L_2.
                val target = target as d0_2
                (argument as e0_2).a(target)
            }
        }
    }

    override fun apply(value: Any?): W1.a_2 {
        when (kind) {
            6 -> {
                val session = target as O_2
                val surface = argument as A.g0_2
                // Calls a on the session and then on the surface, and then returns the future from
                // session.l.
                session.a()
                surface.a()
                return session.l()
            }

            else -> {
                val targetCtx = target as r.e0_2
                @Suppress("UNCHECKED_CAST")
                val surfaces = argument as ArrayList<U_2>
                val results = value as List<*>
                y.c_2.m(
                    "SyncCaptureSessionBase",
                    "[$targetCtx] getSurface done with results: $results"
                )
                // An empty list fails with IllegalArgumentException, and a null entry means a
                // closed surface. For results [s0, null], the failure names surfaces[1], which
                // relies on surfaces matching results index by index. Otherwise the list itself is
                // the successful value.
                return if (results.isEmpty()) {
                    D.k_2(1, IllegalArgumentException("Unable to open capture session without surfaces"))
                } else if (results.contains(null)) {
                    val index = results.indexOf(null)
                    D.k_2(1, S_2("Surface closed", surfaces[index]))
                } else {
                    D.i.c(results)
                }
            }
        }
    }

    override fun b(qualitySummary: y.j_2) {
        target as e_2
        argument as h0_2
        val lowLight = if (argument.c.a() && qualitySummary.d) K.f_2.YUV else K.f_2.DEFAULT
        val renderer = target.a
        K.i.d(renderer.a, true)
        K.i.c(renderer.c)
        // The renderer is reconfigured only when the format actually changes, so repeated
        // summaries with the same result only repeat the two K.i calls.
        if (renderer.l != lowLight) {
            renderer.l = lowLight
            renderer.k(renderer.m)
        }
    }

    override fun w(completer: T.i): Any {
        when (kind) {
            0 -> {
                target as e_2
                argument as t_2
                // Kinds 0 and 2 run the same init on different target types: the runnable holds
                // the completer and runs on a new HostTask(1).
                val runnable = i0(target, argument, completer)
                val executor = HostTask(1)
                target.b(runnable, executor)
                return "Init GlRenderer"
            }

            2 -> {
                target as J.f_2
                argument as t_2
                val runnable = i0(target, argument, completer)
                val executor = HostTask(1)
                target.b(runnable, executor)
                return "Init GlRenderer"
            }

            3 -> {
                target as N.e_2
                argument as y.r_2
                // The whole future chain is built while holding target.a's monitor.
                synchronized(target.a) {
                    val initialFuture = D.d.b(D.k_2.Q)
                    val transform = N.d(1, argument)
                    val function = ShareCallbackHandler(2, transform)
                    val executor = B.e_2.j()
                    // D.d.b(D.k_2.Q) is mapped through N.d(1, argument) on B.e_2.j(), and the E_2
                    // runnable holding the completer is attached to the chained future.
                    val chained = D.i.f(initialFuture, function, executor)
                    val runnable = E_2(16, completer, argument)
                    val listenerExecutor = B.e_2.j()
                    chained.a(D.h(0, chained, runnable), listenerExecutor)
                }
                return "ProcessCameraProvider-initializeCameraX"
            }

            4 -> {
                target as y_2
                @Suppress("UNCHECKED_CAST")
                argument as ArrayList<Any?>
                val callback = O.c_2(completer, target)
                // The callback is added to the caller's list before it is registered, so the list
                // already holds it when target.j runs.
                argument.add(callback)
                val executor = B.e_2.j()
                target.j(executor, callback)
                return "waitForCaptureResult"
            }

            5 -> {
                target as u_2
                argument as Surface
                y.c_2.m("TextureViewImpl", "Surface set on Preview.")
                val resultListener = I.q_2(2, completer)
                // argument is handed to target.h, and the completer goes to the result listener
                // rather than being completed here.
                target.h.a(argument, B.e_2.j(), resultListener)
                return "provideSurface[request=${target.h} surface=$argument]"
            }

            9 -> {
                target as y.r_2
                argument as Context
                val executor = target.d
                // The time is taken before queuing, so the runnable sees when initialisation was
                // requested, not when the executor got to it.
                val elapsedRealtime = SystemClock.elapsedRealtime()
                val runnable = y.q_2(target, argument, executor, 1, completer, elapsedRealtime)
                executor.execute(runnable)
                return "CameraX initInternal"
            }

            else -> {
                val arg = target as h0_2
                @Suppress("UNCHECKED_CAST")
                val completerRef = argument as AtomicReference<T.i?>
                // This branch only stores the completer in the shared reference, and the label
                // uses the request's hashCode to tell requests apart.
                completerRef.set(completer)
                return "SurfaceRequest-surface-recreation(${arg.hashCode()})"
            }
        }
    }
}
