/*
 * Runs delayed tasks one at a time on a single shared daemon thread and returns a function that
 * cancels a task before it starts; a running task is not interrupted.
 */
package me.prilevan.mobile.host

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

class ExecutorScheduler : Scheduler {
  /** A single daemon worker thread. */
  private val executor: ScheduledExecutorService =
    Executors.newSingleThreadScheduledExecutor { runnable ->
      val thread = Thread(runnable, "private-clip")
      // As a daemon, the worker never keeps the process alive on its own.
      thread.isDaemon = true
      thread
    }

  override fun schedule(delayMs: Long, task: () -> Unit): () -> Unit {
    val future = executor.schedule(Runnable {
      try {
        task()
      } catch (e: Exception) {
        // A failing task is ignored.
      }
    }, delayMs, TimeUnit.MILLISECONDS)
    // The returned function cancels the pending task.
    return { future.cancel(false) }
  }
}
