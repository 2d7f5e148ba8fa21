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
    Executors.newSingleThreadScheduledExecutor(WorkerThreadFactory())

  override fun schedule(delayMs: Long, task: () -> Unit): () -> Unit {
    val future = executor.schedule(SchedulerTask(task, 0), delayMs, TimeUnit.MILLISECONDS)
    // The returned function cancels the pending task.
    return { future.cancel(false) }
  }

  companion object {
    /** The worker thread, made through WorkerThreadFactory. */
    @JvmStatic
    fun newWorkerThread(runnable: Runnable): Thread {
      val thread = Thread(runnable, "private-clip")
      // As a daemon, the worker never keeps the process alive on its own.
      thread.isDaemon = true
      return thread
    }

    /** Runs a task through SchedulerTask mode 0. */
    @JvmStatic
    fun runQuietly(task: () -> Unit) {
      try {
        task()
      } catch (e: Exception) {
        // A failing task is ignored.
      }
    }
  }
}
