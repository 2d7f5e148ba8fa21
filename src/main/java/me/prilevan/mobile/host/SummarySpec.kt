/*
 * Plain data holder for three counts plus alert and first-post flags; equality compares every
 * field.
 */
package me.prilevan.mobile.host

data class SummarySpec(
    val files: Int,
    val needYou: Int,
    val more: Int,
    val groupAlert: GroupAlert,
    val silent: Boolean,
    val onlyAlertOnce: Boolean,
    val firstPost: Boolean,
)
