package me.prilevan.mobile.host

/**
 * A ticket to show one notice: its [id] and the [epoch] it was issued in.
 */
class NoticeTicket internal constructor(val id: String, internal val epoch: Int)
