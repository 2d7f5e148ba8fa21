/*
 * Carries one copy's share id, opened files and gathered directory paths, plus four volatile flags
 * whose writes other threads see without locking.
 */
package me.prilevan.mobile.host

import java.util.concurrent.CopyOnWriteArrayList

class CopyTicket(val shareId: String, val files: List<OpenedFile>) {
    // directory paths collected for this copy; safe to add to from several threads
    val dirs = CopyOnWriteArrayList<String>()
    @Volatile var aborted = false // the copy was aborted
    @Volatile var started = false // the copy has started
    @Volatile var orphaned = false // the copy lost its connection
    @Volatile var discard = false // the copied result is to be dropped
}
