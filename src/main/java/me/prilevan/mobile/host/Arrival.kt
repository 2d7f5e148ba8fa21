/*
 * Three outcomes; Live and Sheet carry an id, Busy none.
 */
package me.prilevan.mobile.host

/**
 * How an arrival is handled.
 */
sealed class Arrival {
    class Live(val id: String) : Arrival()

    object Busy : Arrival()

    class Sheet(val id: String) : Arrival()
}
