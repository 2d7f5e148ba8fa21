/*
 * Lists the states of a share; terminal marks the seven end states, and word gives the lowercase
 * name, such as "handed_off".
 */
package me.prilevan.mobile.host

enum class ShareState(val terminal: Boolean) {
    ARRIVED(false),
    OPENING(false),
    READY(false),
    TAKEN(false),
    COUNTING(false),
    PREPARING(false),
    COMMITTED(false),
    DONE(true),
    FAILED(true),
    UNCONFIRMED(true),
    CANCELLED(true),
    EXPIRED(true),
    WITHDRAWN(true),
    REJECTED(true),
    HANDED_OFF(true),
    ;

    val word: String get() = name.lowercase()
}
