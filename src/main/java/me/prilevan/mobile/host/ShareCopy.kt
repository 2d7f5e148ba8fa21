/*
 * Streams the files of one share into destination files, one at a time, on a single worker thread
 * that enqueue starts on its first accepted job. Callers queue jobs by index. The worker polls the
 * queue, copies each job through copyOne and records per-file progress in a Status that other
 * threads read through statusOf. The loop ends on the first failure, an abort or a long idle wait.
 * The worker then reports failure or readiness to the inbox unless aborted, closes every source,
 * deletes destination directories when the ticket is discarded, and calls copyEnd.
 */
package me.prilevan.mobile.host

import android.os.StatFs
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.StandardOpenOption
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

/**
 * Copies the files of one accepted share to their destinations on a background thread and
 * reports the outcome to the inbox.
 */
class ShareCopy(
    private val inbox: ShareInbox,
    private val ticket: CopyTicket,
    private val count: Int,
    private val paths: StatePaths,
) {
    /**
     * reserve is the number of free bytes that must remain on the destination volume after each
     * chunk is written.
     */
    class Job(val index: Int, val dest: File, val reserve: Long)

    /**
     * The fields are volatile because the worker writes them while other threads read them through
     * statusOf; state moves from copying to done or failed, and code is set only on failure.
     */
    class Status(
        @Volatile var state: String = "copying",
        @Volatile var written: Long = 0L,
        @Volatile var code: String? = null,
    )

    private val jobs = LinkedBlockingQueue<Job>()
    /**
     * Keyed by file index; enqueue creates the entry, so its presence marks an index as already
     * queued.
     */
    private val status = ConcurrentHashMap<Int, Status>()
    /**
     * Bytes read across all files of this copy, shared by every job and checked against
     * GLOBAL_MAX.
     */
    private val total = AtomicLong(0L)
    @Volatile private var started = false

    /** Queue one file for copying and start the worker on first use. Returns false for an index
     *  out of range, without a file or already queued, and for a destination without a parent. */
    fun enqueue(index: Int, dest: File, reserve: Long): Boolean {
        if (index !in 0 until count || ticket.files.getOrNull(index) == null) return false
        // putIfAbsent makes the duplicate check atomic, so two callers queueing the same index
        // cannot both succeed.
        if (status.putIfAbsent(index, Status()) != null) return false
        // A refused destination frees its index again, so a retry with another one is taken.
        ticket.dirs.add(dest.parentFile?.path ?: run { status.remove(index); return false })
        jobs.add(Job(index, dest, reserve))
        // The lock lets only one worker thread start even when several enqueue calls race; the job
        // is queued first, so the worker finds it.
        synchronized(this) {
            if (!started) {
                started = true
                ticket.started = true
                Thread { run() }.start()
            }
        }
        return true
    }

    /** Stream one file to its destination. null on success; otherwise a failure code, and the
     *  partly written file is removed. */
    private fun copyOne(job: Job, st: Status): String? {
        val chan =
            try {
                // CREATE_NEW fails if the destination already exists, so an existing file is never
                // overwritten; that failure is reported as unreadable.
                FileChannel.open(job.dest.toPath(), StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE)
            } catch (e: Exception) {
                return "unreadable"
            }
        val outcome: String? =
            try {
                chan.use {
                    val dir = job.dest.parentFile ?: return@use "unreadable"
                    val stat = StatFs(dir.path)
                    val buf = ByteArray(CHUNK)
                    val input = ticket.files[job.index].input()
                    val result =
                        input.use {
                            var code: String? = null
                            while (true) {
                                if (ticket.aborted) {
                                    code = "cancelled"
                                    break
                                }
                                val n =
                                    try {
                                        input.read(buf)
                                    } catch (e: IOException) {
                                        code = if (ticket.aborted) "cancelled" else "unreadable"
                                        break
                                    }
                                if (n < 0) break
                                // The total grows before the check, so the chunk that crosses the
                                // limit ends the copy: 536,850,000 bytes so far plus a 65,536-byte
                                // chunk gives 536,915,536, above 536,870,912, so the result is
                                // unreadable.
                                if (total.addAndGet(n.toLong()) > GLOBAL_MAX) {
                                    code = "unreadable"
                                    break
                                }
                                // Free space is checked again before every chunk.
                                stat.restat(dir.path)
                                // The chunk must leave at least reserve bytes free: with
                                // 10,000,000 bytes available, a 65,536-byte chunk and a reserve of
                                // 10,000,000, the 9,934,464 bytes left fall below the reserve and
                                // the result is noSpace.
                                if (stat.availableBytes - n < job.reserve) {
                                    code = "noSpace"
                                    break
                                }
                                val buffer = ByteBuffer.wrap(buf, 0, n)
                                try {
                                    while (buffer.hasRemaining()) chan.write(buffer)
                                } catch (e: IOException) {
                                    // A failed write counts as out of space when the volume is full
                                    // or the error reports ENOSPC.
                                    stat.restat(dir.path)
                                    code =
                                        if (stat.availableBytes < n || (e.message ?: "").contains("ENOSPC"))
                                            "noSpace"
                                        else "unreadable"
                                    break
                                }
                                st.written += n
                            }
                            code
                        }
                    // Data is forced to the device only for a complete copy, because failed copies
                    // are deleted afterwards.
                    if (result == null) chan.force(true)
                    result
                }
            } catch (e: Exception) {
                // An exception from opening the source, from StatFs or from force lands here; the
                // partial file is removed before unreadable is returned.
                try {
                    Files.deleteIfExists(job.dest.toPath())
                } catch (ignored: Exception) {
                }
                return "unreadable"
            } catch (e: Throwable) {
                // Errors and other throwables also remove the partial file, but they are rethrown
                // to the worker.
                try {
                    Files.deleteIfExists(job.dest.toPath())
                } catch (ignored: Exception) {
                }
                throw e
            }
        // Codes from inside the loop, such as cancelled, noSpace and unreadable, also delete the
        // partial file.
        if (outcome != null) Files.deleteIfExists(job.dest.toPath())
        return outcome
    }

    fun statusOf(index: Int): Status? = status[index]

    private fun run() {
        try {
            var finished = 0
            var failure: String? = null
            var idleTicks = 0
            while (finished < count && !ticket.aborted && failure == null) {
                // The one-second timeout lets the loop recheck ticket.aborted between jobs and
                // makes each empty poll one idle second toward IDLE_LIMIT_S.
                val job = jobs.poll(1, TimeUnit.SECONDS)
                if (job == null) {
                    // Give up when no job arrives for too long.
                    if (++idleTicks > IDLE_LIMIT_S) failure = "failed"
                    continue
                }
                idleTicks = 0
                val st = status[job.index] ?: continue
                val err = copyOne(job, st)
                if (err != null) {
                    st.code = err
                    st.state = "failed"
                    failure = err
                } else {
                    st.state = "done"
                    finished++
                }
            }
            // An aborted ticket reports no outcome.
            if (!ticket.aborted) {
                if (failure != null) {
                    // noSpace becomes nofit and unreadable stays unreadable; any other code, such
                    // as the idle timeout's failed, becomes failed.
                    inbox.copyFailed(
                        ticket,
                        when (failure) {
                            "noSpace" -> "nofit"
                            "unreadable" -> "unreadable"
                            else -> "failed"
                        },
                    )
                } else if (finished == count) {
                    inbox.copyReady(ticket)
                }
            }
        } catch (e: InterruptedException) {
        } finally {
            // Sources are closed whatever the outcome, including after an interrupt, and close
            // errors are ignored so the cleanup goes on.
            for (f in ticket.files) {
                try {
                    f.close()
                } catch (e: Exception) {
                }
            }
            // A discarded ticket leaves no copied files behind.
            if (ticket.discard) ticket.dirs.forEach { deleteDir(paths, it) }
            // Runs in finally, so every worker run ends with copyEnd, whether it succeeded,
            // failed, was aborted or was interrupted.
            inbox.copyEnd(ticket)
        }
    }

    companion object {
        /** Remove one destination directory below the outgoing directory and the plain files in
         *  it, skipping symbolic links. */
        fun deleteDir(paths: StatePaths, dir: String) {
            try {
                // The directory is reached through a child named x and then its parent; a null
                // from paths.file ends the call without deleting anything.
                val file = paths.file(paths.outgoing, File(dir, "x").path) ?: return
                val parent = file.parentFile ?: return
                // A directory is removed only if its parent is exactly the outgoing directory,
                // compared by canonical path; deeper or outside paths are left alone.
                if (parent.parentFile?.canonicalPath != paths.outgoing.canonicalPath) return
                if (Files.isSymbolicLink(parent.toPath())) return
                for (f in parent.listFiles() ?: emptyArray())
                    // Only regular files are deleted. If a subdirectory remains, the final
                    // directory delete fails and the exception is swallowed.
                    if (!Files.isSymbolicLink(f.toPath()) && f.isFile) Files.deleteIfExists(f.toPath())
                Files.deleteIfExists(parent.toPath())
            } catch (e: Exception) {
            }
        }

        /**
         * All reads go through one buffer of this size, so each chunk is at most 65,536 bytes.
         */
        private const val CHUNK = 64 * 1024
        /** The most bytes copied over all files of one ticket. */
        private const val GLOBAL_MAX: Long = 512L * 1024 * 1024
        /** Seconds without a queued job before the worker gives up. */
        private const val IDLE_LIMIT_S = 30
    }
}
