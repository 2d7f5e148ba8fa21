/*
 * Runs one of twenty-five small jobs, chosen by the integer kind, on the target and argument
 * captured at construction. Each branch casts both values to the types it needs, so a kind paired
 * with the wrong objects throws ClassCastException before that branch does anything. The runnable
 * keeps no state of its own: every read and write lands on the target or argument objects, and it
 * runs on whatever thread or executor it is posted to. The jobs cover surface termination
 * bookkeeping, observer delivery and removal, camera and GL texture surface setup, output registry
 * cleanup, share outcome handling, capture listener and waiter bookkeeping, use case state and
 * resource release. Any kind outside 0 to 24 falls to the last branch, which treats the target as
 * a SurfaceProcessor.
 */
package app.dispatch

import android.graphics.SurfaceTexture
import android.graphics.Typeface
import android.hardware.camera2.TotalCaptureResult
import android.util.ArrayMap
import android.view.Surface
import android.webkit.WebView
import async.TaskExecutor
import camera.CameraCallbackHandler
import camera.CameraStreamController
import camera.SurfaceRequest
import camera.TextureFrameListener
import capture.CaptureController
import capture.CaptureWaiter
import capture.PendingCaptures
import capture.SessionConfigurer
import capture.TimestampTask
import capture.UseCaseManager
import concurrent.Futures
import core.Logger
import core.OutputSpec
import core.ResultHolder
import core.SurfaceProcessor
import core.SurfaceResult
import dual.SecondaryFrameListener
import dual.SecondaryStreamController
import executor.ExecutorHolder
import font.FontCallback
import future.Completer
import gl.GlHelper
import java.util.HashSet
import java.util.LinkedHashMap
import java.util.concurrent.atomic.AtomicReference
import me.prilevan.mobile.ShareActivity
import me.prilevan.mobile.ShareWorker
import me.prilevan.mobile.host.ActivityOutcome
import me.prilevan.mobile.host.ShareHost
import me.prilevan.mobile.host.ShareKind
import plugin.permission.PermissionTask
import preview.OutputRegistry
import preview.PreviewController
import retry.DelayedCallback
import retry.RetryCallback
import task.ListenerHolder
import task.TaskGuard
import util.ResultConsumer

/**
 * Runnable that runs one of several small tasks, selected by [kind], on the
 * captured [target] and [argument].
 */
class TaskRunnable(
    val kind: Int,
    val target: Any?,
    val argument: Any?,
) : Runnable {

    /**
     * The when selects exactly one branch per call, and each branch does its casts first.
     */
    override fun run() {
        when (kind) {
            // Waits for the surface to terminate and updates the global counters; any failure is rethrown.
            0 -> {
                val surface = target as DeferrableSurface
                // The string is only used in the warning log, as the stack trace text the caller
                // recorded.
                val callback = argument as String
                try {
                    // get() blocks this thread until the termination future finishes, and rethrows
                    // its failure as an exception caught below.
                    surface.terminationFuture.get()
                    // decrementAndGet yields the count after this surface is gone: with 3 active
                    // surfaces the report gets 2, along with the total count read separately.
                    surface.reportTermination(DeferrableSurface.activeCount.decrementAndGet(), "Surface terminated", DeferrableSurface.totalCount.get())
                } catch (e: java.lang.Exception) {
                    Logger.w("DeferrableSurface", "Unexpected surface termination for $surface\nStack Trace:\n$callback")
                    // closed and useCount are read under the surface's own lock, so the message
                    // shows one consistent snapshot; the original exception is kept as the cause.
                    synchronized(surface.lock) {
                        throw IllegalArgumentException(
                            String.format(
                                "DeferrableSurface %s [closed: %b, use_count: %s] terminated with unexpected exception.",
                                surface, surface.closed, surface.useCount,
                            ),
                            e,
                        )
                    }
                }
            }
            // Removes the observer from the holder's live data.
            1 -> {
                val holder = target as LiveDataHolder
                val observer = argument as LiveDataObserver
                ((holder.liveData) as androidx.lifecycle.C_2<Any?>).g(observer)
            }
            // Delivers the event's value only while the observer is still active.
            2 -> {
                val observer = target as LiveDataObserver
                val event = argument as ObserverEvent
                // active is read from an atomic at delivery time, so an observer deactivated after
                // this task was posted receives nothing.
                if (observer.active.get()) {
                    observer.liveData.deliver(event.value)
                }
            }
            3 -> {
                val controller = target as CameraStreamController
                val request = argument as SurfaceRequest
                // The request builds a surface for the controller's session, with a PermissionTask
                // of kind 1 as its callback. The result is bound to the output and stored under
                // the request in the controller's surfaces.
                val provided = request.provide(controller.session, PermissionTask(1, controller, request))
                controller.output.bind(provided)
                controller.surfaces[request] = provided
            }
            4 -> {
                val controller = target as CameraStreamController
                val spec = argument as OutputSpec
                // The counter is bumped before any GL work, so it counts setup attempts, including
                // ones where the checks below fail.
                controller.frameCount++
                val output = controller.output
                // GL state is enabled and checked before the SurfaceTexture is created on the
                // output's texture id.
                GlHelper.setEnabledState(output.handle, true)
                GlHelper.checkError(output.config)
                val surfaceTexture = SurfaceTexture(output.textureId)
                val specSize = spec.size
                // The default buffer size follows the spec, so a 1920x1080 spec makes the producer
                // fill 1920x1080 buffers.
                surfaceTexture.setDefaultBufferSize(specSize.width, specSize.height)
                val surface = Surface(surfaceTexture)
                val session = controller.session
                // The session is bound before the surface is attached, and the frame listener is
                // installed last, on the controller's frame handler.
                spec.bindSession(session, CameraCallbackHandler(1, controller, spec))
                spec.attachSurface(surface, session, TextureFrameListener(controller, spec, surfaceTexture, surface))
                surfaceTexture.setOnFrameAvailableListener(controller, controller.frameHandler)
            }
            5 -> {
                val request = target as SurfaceRequest
                val consumer = argument as AtomicReference<ResultConsumer<SurfaceResult>>
                // The AtomicReference is read when this runs, so the consumer set most recently
                // gets the result, and the reference must hold a consumer by then.
                consumer.get().accept(SurfaceResult(request))
            }
            6 -> {
                val controller = target as SecondaryStreamController
                val spec = argument as OutputSpec
                // As with kind 4, the counter is bumped before the GL setup.
                controller.counter++
                val output = controller.output
                val auxiliary = spec.isAuxiliary
                val specSize = spec.size
                GlHelper.setEnabledState(output.handle, true)
                GlHelper.checkError(output.config)
                // Auxiliary specs use the output's primary texture id; all other specs use the
                // secondary id.
                val surfaceTexture = SurfaceTexture(if (auxiliary) output.textureIdPrimary else output.textureIdSecondary)
                surfaceTexture.setDefaultBufferSize(specSize.width, specSize.height)
                val surface = Surface(surfaceTexture)
                spec.attachSurface(surface, controller.session, SecondaryFrameListener(controller, surfaceTexture, surface))
                // Only the non-auxiliary texture drives frame callbacks.
                if (auxiliary) {
                    controller.hiddenTexture = surfaceTexture
                } else {
                    controller.texture = surfaceTexture
                    surfaceTexture.setOnFrameAvailableListener(controller, controller.frameHandler)
                }
            }
            7 -> {
                val controller = target as SecondaryStreamController
                val request = argument as SurfaceRequest
                // Same as kind 3, but for the secondary controller and with a PermissionTask of
                // kind 2 as the callback.
                val provided = request.provide(controller.session, PermissionTask(2, controller, request))
                controller.output.bind(provided)
                controller.surfaces[request] = provided
            }
            8 -> {
                val holder = target as CameraPreviewHolder
                (holder.controller as PreviewController).outputQueue.enqueue(argument as OutputSpec)
            }
            // Clears the current output if it is this spec, then releases any pending releasable.
            9 -> {
                val registry = target as OutputRegistry
                val spec = argument as OutputSpec
                val current = registry.currentOutput
                // The check uses identity, so a distinct spec that merely equals the current one
                // leaves the registry unchanged.
                if (current != null && current === spec) {
                    registry.currentOutput = null
                    registry.pendingOutput = null
                }
                // The releasable is released whether or not the spec matched, and it is nulled
                // only after release returns.
                val releasable = registry.releasable
                if (releasable != null) {
                    releasable.release()
                    registry.releasable = null
                }
            }
            10 -> {
                val holder = target as ListenerHolder
                val delegate = argument as RetryCallback
                // Posting through the holder's handler defers the callback to that handler's
                // thread, wrapped so it carries the holder along.
                holder.handler.post(DelayedCallback(delegate, holder))
            }
            11 -> {
                val delegate = target as FontCallback
                val typeface = argument as Typeface
                delegate.onTypefaceLoaded(typeface)
            }
            12 -> {
                val guard = target as TaskGuard
                val task = argument as Runnable
                try {
                    // finally releases the guard even if the task throws, and the exception still
                    // propagates to the caller of run.
                    task.run()
                } finally {
                    guard.release()
                }
            }
            13 -> {
                val webView = target as WebView
                val url = argument as String
                // Android requires WebView calls on the thread that owns the view, so this
                // runnable must be posted there.
                webView.loadUrl(url)
            }
            14 -> {
                val holder = target as ShareActivity
                val outcome = argument as ActivityOutcome
                val id = holder.arrivalId
                // The inbox comes from the application context, not the activity, so it does not
                // depend on the activity's lifetime.
                val inbox = ShareHost.inbox(holder.applicationContext)
                when (outcome) {
                    ActivityOutcome.INSTANT_TEXT -> {
                        // A missing arrival id skips the inbox update, but the activity is still
                        // finished.
                        if (id != null) inbox.activityDone(id)
                        holder.finish()
                    }
                    ActivityOutcome.INSTANT_FILES -> {
                        if (id != null) {
                            val ctx = holder.applicationContext
                            val workerInbox = ShareHost.inbox(ctx)
                            val sharedFiles = holder.files
                            // The worker is counted as started before it is queued, so the inbox
                            // already knows about it when it runs. The activity is handed to the
                            // worker and is not finished here. If there is no id, nothing happens
                            // at all.
                            workerInbox.workerStarted()
                            ShareHost.openExecutor.execute(ShareWorker(ctx, sharedFiles, workerInbox, id, holder))
                        }
                    }
                    ActivityOutcome.SHEET -> {
                        // Text arrivals stay text; otherwise the kind follows whether files were shared.
                        val lKind = if (id != null) inbox.kindOf(id) else if (holder.files.isEmpty()) ShareKind.TEXT else ShareKind.FILES
                        // Example: with an id whose recorded kind is FILES but an empty file list,
                        // this yields TEXT. With no id and two files, it yields FILES.
                        val kindToUse = when (lKind) {
                            ShareKind.TEXT -> ShareKind.TEXT
                            else -> if (holder.files.isEmpty()) ShareKind.TEXT else ShareKind.FILES
                        }
                        holder.launchMainActivity(kindToUse)
                        holder.finish()
                    }
                    ActivityOutcome.FINISH -> {
                        holder.finish()
                    }
                }
            }
            // Unregisters the capture listener from both of the controller's registries.
            15 -> {
                val controller = target as CaptureController
                val listener = argument as CaptureListener
                val registry = controller.callbacks
                (registry.listeners as HashSet<CaptureListener>).remove(listener)
                (registry.listenerMap as ArrayMap<CaptureListener, Any?>).remove(listener)
            }
            16 -> {
                val controller = target as CaptureController
                val completer = argument as Completer
                // The timestamp is taken now, before the task runs. fromCallable wraps the task in
                // a future that is sent to the completer through the main executor.
                val timestamp = controller.currentTimestamp()
                val tsFuture = Futures.fromCallable(TimestampTask(controller, timestamp))
                TaskExecutor.submitFuture(true, tsFuture, completer, ExecutorHolder.mainExecutor())
            }
            // Drops every pending waiter that the capture result satisfies.
            17 -> {
                val holders = target as PendingCaptures
                val result = argument as TotalCaptureResult
                // Matches are gathered in a separate set first, because removing from the HashSet
                // while iterating it would throw ConcurrentModificationException. With three
                // waiters where two match, one is left.
                val satisfied = HashSet<CaptureWaiter>()
                val waiters = holders.waiters as HashSet<CaptureWaiter>
                for (waiter in waiters) {
                    if (waiter.matches(result)) satisfied.add(waiter)
                }
                if (!satisfied.isEmpty()) {
                    waiters.removeAll(satisfied)
                }
            }
            18 -> {
                val sink = target as ResultSink
                val packet = argument as ResultPacket
                sink.deliver(packet)
            }
            19 -> {
                val surface = target as Surface
                val texture = argument as SurfaceTexture
                // The Surface is released before the SurfaceTexture that backs it.
                surface.release()
                texture.release()
            }
            // Completes with false when there is no active config, otherwise with the registry's answer.
            20 -> {
                val bindOutput = target as UseCaseManager
                val completer = argument as Completer
                val key = bindOutput.activeConfig
                if (key == null) {
                    completer.set(false)
                } else {
                    // The config is described as a reference, and the registry's resolve answer
                    // becomes the completer's value.
                    val ref = UseCaseManager.describe(key)
                    completer.set(bindOutput.registry.resolve(ref))
                }
            }
            // Marks the use case inactive and forgets it unless it is still retained.
            21 -> {
                val m = target as UseCaseManager
                val key = argument as String
                m.debugLog("Use case $key INACTIVE", null)
                val useCaseMap = m.registry.useCaseMap as LinkedHashMap<String, UseCaseState>
                // An unknown key changes nothing in the map. A retained state stays in the map
                // with isActive set to false.
                if (useCaseMap.containsKey(key)) {
                    val state = useCaseMap[key]!!
                    state.isActive = false
                    if (!state.isRetained) {
                        useCaseMap.remove(key)
                    }
                }
                // Repeating is refreshed on every call, even when the key was not found.
                m.updateRepeating()
            }
            22 -> {
                val quirks = target as SessionConfigurer
                val builder = argument as CompletionListener
                // The listener is completed with the configurer itself as its value.
                builder.complete(quirks)
            }
            23 -> {
                val a = target as CloseableResource
                val b = argument as CloseableResource?
                a.close()
                if (b != null) {
                    b.close()
                }
            }
            24 -> {
                val cb = target as ResultHolder
                val m = argument as CompletionListener
                // The listener is completed with the result holder as its value.
                m.complete(cb)
            }
            else -> {
                val processor = target as SurfaceProcessor
                val spec = argument as OutputSpec
                // Every kind not matched above ends up here, so the target must be a
                // SurfaceProcessor and the argument an OutputSpec.
                processor.process(spec)
            }
        }
    }

}
