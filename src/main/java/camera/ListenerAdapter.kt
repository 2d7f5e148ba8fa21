/*
 * Routes an accepted value by kind. Kind 0 forwards it to a listener that must already be set,
 * kind 1 replaces null with k0.c_2(-3) before calling E_2.Y, and other kinds treat listener as a
 * key and notify each consumer waiting under it.
 */
package camera

import A.E_2

import java.util.ArrayList

class ListenerAdapter : m0.a_2 {
    val kind: Int
    /**
     * Mutable so the no-argument instance can get its listener later; until then, accept throws
     * NullPointerException.
     */
    var listener: Any? = null

    constructor() {
        this.kind = 0
    }

    constructor(kind: Int, listener: Any?) {
        this.kind = kind
        this.listener = listener
    }

    override fun accept(value: Any?) {
        when (kind) {
            0 -> {
                if (listener == null) throw NullPointerException("Listener is not set.")
                (listener as m0.a_2).accept(value)
            }

            1 -> {
                val result = value as k0.c_2?
                val resultVal = result ?: k0.c_2(-3)
                (listener as E_2).Y(resultVal)
            }

            else -> {
                val result = value as k0.c_2?
                val lock = k0.d.c
                // Take the waiting consumers for this key under the lock, then notify them outside it.
                val list = synchronized(lock) {
                    val pending = k0.d.d
                    // When nothing waits under the key, the method returns without notifying
                    // anyone. Removing the entry means each waiting list is notified at most once.
                    val waiting = pending.getOrDefault(listener as String, null) as ArrayList<*>? ?: return
                    pending.remove(listener as String)
                    waiting
                }
                for (i in 0 until list.size) {
                    (list[i] as m0.a_2).accept(result)
                }
            }
        }
    }
}
