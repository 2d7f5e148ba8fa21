/*
 * Exposes the sync service to the Tauri frontend as commands, and each command resolves or rejects
 * its Invoke before returning. Pairing and transfer calls pass through to SyncService, and its
 * boolean or answer decides the reply. start and stopByUser both hold SyncService.lock, so setting
 * the user's stop flag cannot interleave with checking it during a start.
 */
package me.prilevan.mobile.host

import android.app.Activity
import app.tauri.annotation.Command
import app.tauri.annotation.TauriPlugin
import app.tauri.plugin.Invoke
import app.tauri.plugin.JSObject
import app.tauri.plugin.Plugin

// Commands for the sync service; each one answers the caller right away.
@TauriPlugin
class ServicePlugin(private val activity: Activity) : Plugin(activity) {
  /**
   * Reads SyncService.state() at reply time, so the reply reflects the service after the caller's
   * change.
   */
  private fun answer(invoke: Invoke) =
    invoke.resolve(JSObject().put("state", SyncService.state()))

  @Command
  fun pairingStart(invoke: Invoke) {
    // A false return is rejected with "notStarted" as both code and message. Success answers
    // "running" without reading the actual state.
    if (!SyncService.setPairing(activity.applicationContext, true)) {
      invoke.reject("notStarted", "notStarted")
      return
    }
    invoke.resolve(JSObject().put("state", "running"))
  }

  @Command
  fun pairingStop(invoke: Invoke) {
    // The return value is ignored here, so the reply is always "stopped".
    SyncService.setPairing(activity.applicationContext, false)
    invoke.resolve(JSObject().put("state", "stopped"))
  }

  // The notifier is told the service started only when the transfer was turned on.
  @Command
  fun setTransfer(invoke: Invoke) {
    // A missing "on" argument counts as false, which turns the transfer off.
    val on = invoke.getArgs().optBoolean("on", false)
    val context = activity.applicationContext
    val answer = SyncService.setTransfer(context, on, TransferNotifier.visible())
    // The check compares against ON, so OFF, REFUSED and TIMED_OUT never notify.
    if (answer == ServiceReasons.TransferAnswer.ON) TransferNotifier.serviceStarted(activity.applicationContext)
    invoke.resolve(JSObject().put("result", answer.word))
  }

  @Command
  fun start(invoke: Invoke) {
    // Null when the service is not started here (stopped by the user or already
    // standing); the current state is answered instead.
    val started = synchronized(SyncService.lock) {
      if (SyncService.stoppedByUser) null
      else if (SyncService.standing) null
      else SyncService.start(activity.applicationContext)
    }
    // Null means nothing was attempted, so the real current state is reported rather than an
    // error.
    if (started == null) { answer(invoke); return }
    if (!started) { invoke.reject("notStarted", "notStarted"); return }
    invoke.resolve(JSObject().put("state", "running"))
  }

  // Forgets the user's stop, then goes through [start].
  @Command
  fun startByUser(invoke: Invoke) {
    SyncService.markStoppedByUser(false)
    // start checks stoppedByUser under the lock, so clearing it first lets the start go ahead
    // unless the service is already standing.
    start(invoke)
  }

  @Command
  fun state(invoke: Invoke) = answer(invoke)

  @Command
  fun stop(invoke: Invoke) {
    // Unlike stopByUser, this leaves the stopped-by-user flag untouched, so a later start is still
    // allowed.
    SyncService.stop(activity.applicationContext)
    invoke.resolve(JSObject().put("state", "stopped"))
  }

  // Under the same lock as [start].
  @Command
  fun stopByUser(invoke: Invoke) {
    synchronized(SyncService.lock) {
      SyncService.markStoppedByUser(true)
      SyncService.stop(activity.applicationContext)
    }
    // Runs after the lock is released and reports the state left by the stop.
    answer(invoke)
  }
}
