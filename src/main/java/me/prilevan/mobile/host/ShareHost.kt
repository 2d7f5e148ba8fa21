/*
 * Exposes the share commands the plugin receives and routes each into one lazily built ShareInbox,
 * answering the invoke with a small result object or rejecting it with a code. The inbox is wired
 * to Android through small adapters: an elapsed-realtime clock, delayed main-thread posts as its
 * scheduler, power and keyguard state, notifications and staging. perform turns each inbox action into
 * a poll event, a notification post or cancel, or a close or delete task on one background thread.
 * Per-share copy jobs live in a concurrent map keyed by share id. An entry is created on the first
 * stage call and dropped when the share ends uncommitted or its staging is deleted.
 */
package me.prilevan.mobile.host

import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.PowerManager
import android.os.SystemClock
import android.app.KeyguardManager
import android.provider.OpenableColumns
import android.view.accessibility.AccessibilityManager
import app.tauri.plugin.Invoke
import app.tauri.plugin.JSObject
import camera.ShareCallbackHandler
import org.json.JSONArray
import org.json.JSONObject
import java.io.InputStream
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** Bridge between the plugin commands and the share inbox: owns the process-wide inbox, runs its actions and serves the UI poll. */
object ShareHost {
  /**
   * Set once under the lock in inbox and read without it; volatile makes the published inbox
   * visible to every thread.
   */
  @Volatile private var inboxRef: ShareInbox? = null
  /**
   * Stays null until a package lookup succeeds, so a failed lookup is tried again on the next
   * call.
   */
  @Volatile private var authorities: Set<String>? = null

  val poll = SharePoll()
  /**
   * An entry is added by shareStage and removed when the share ends in any state other than
   * COMMITTED, or when its staging is deleted.
   */
  private val copies = ConcurrentHashMap<String, ShareCopy>()
  private val rng = SecureRandom()
  /**
   * Backed by one thread, so tasks submitted to it run one at a time in submission order.
   */
  val openExecutor: ExecutorService = Executors.newSingleThreadExecutor()
  /**
   * Closing descriptors and deleting staging folders run here, off the caller's thread, one task
   * at a time in order.
   */
  private val cleanupExecutor: ExecutorService = Executors.newSingleThreadExecutor()

  /**
   * Double-checked: the fast path returns the published inbox without locking, and the second
   * check inside the lock stops two threads from each building one. Only the application context
   * is captured, so a passed-in activity is not held.
   */
  fun inbox(ctx: Context): ShareInbox {
    inboxRef?.let { return it }
    synchronized(this) {
      inboxRef?.let { return it }
      val app = ctx.applicationContext
      val main = Handler(Looper.getMainLooper())
      return ShareInbox(
        clock = object : ShareClock {
          override fun now(): Long = SystemClock.elapsedRealtime()
        },
        scheduler = object : ShareScheduler {
          // Tasks run on the main thread after delayMillis; the returned timer removes that exact
          // runnable, so it cancels only its own task.
          override fun schedule(delayMillis: Long, task: () -> Unit): ShareTimer {
            val runnable = SchedulerTask(task, 1)
            main.postDelayed(runnable, delayMillis)
            return ShareTimer { main.removeCallbacks(runnable) }
          }
        },
        power = object : PowerSource {
          // A missing power service counts as not interactive.
          override fun interactive(): Boolean =
            app.getSystemService(PowerManager::class.java)?.isInteractive ?: false
        },
        keyguard = object : KeyguardSource {
          // A missing keyguard service counts as locked.
          override fun locked(): Boolean =
            app.getSystemService(KeyguardManager::class.java)?.isKeyguardLocked ?: true
        },
        probe = ShareNotifier.probe(app),
        sink = ShareCallbackHandler(0, app),
        pollAttached = ::isPollAttached,
        newId = ::newId,
      ).also { inboxRef = it }
    }
  }

  /**
   * Never builds an inbox, so callers that only want to inspect one use this.
   */
  fun existing(): ShareInbox? = inboxRef

  /** Clears leftover share notifications unless the inbox still has a live share. */
  fun onPluginLoad(ctx: Context) {
    if (existing()?.hasLive() == true) return
    ShareNotifier.cancelCountdown(ctx, null)
    ShareNotifier.cancelResult(ctx)
  }

  /** A 128-bit random id as 32 lowercase hex characters. */
  private fun newId(): String {
    // A negative byte such as -1 formats as ff, because the formatter treats a Byte as unsigned
    // eight bits; every byte gives exactly two characters.
    val bytes = ByteArray(16)
    rng.nextBytes(bytes)
    return bytes.joinToString("") { "%02x".format(it) }
  }

  /** The app's own provider authorities plus the export authority, cached once the package lookup succeeds. */
  fun ownAuthorities(ctx: Context): Set<String> {
    authorities?.let { return it }
    var raw: List<String> = emptyList()
    val ok = try {
      val pm = ctx.packageManager
      // The PackageInfoFlags overload exists from API 33; older versions take the int flag.
      val info = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        pm.getPackageInfo(ctx.packageName, PackageManager.PackageInfoFlags.of(PackageManager.GET_PROVIDERS.toLong()))
      } else {
        @Suppress("DEPRECATION")
        pm.getPackageInfo(ctx.packageName, PackageManager.GET_PROVIDERS)
      }
      // providers is null when the package declares none, which gives an empty list.
      raw = info.providers?.map { it.authority } ?: emptyList()
      true
    } catch (_: Exception) { false }
    // The export authority is always added, so even a failed lookup returns a usable set; that set
    // is just not cached.
    val set = ShareRules.ownAuthorities(raw + "me.prilevan.mobile.export")
    if (ok) authorities = set
    return set
  }

  /** Whether staging may read this share URI, as decided by ShareRules. */
  fun readable(ctx: Context, u: Uri): Boolean =
    ShareRules.uriReadable(uriInfo(u), ownAuthorities(ctx))

  /** Whether touch exploration is on; false when the accessibility service is unavailable. */
  fun touchExploration(ctx: Context): Boolean {
    return try {
      ctx.getSystemService(AccessibilityManager::class.java)?.isTouchExplorationEnabled ?: false
    } catch (_: RuntimeException) {
      false
    }
  }

  /**
   * Only scheme, host and the length of the whole string reach the rules; path and query are not
   * inspected.
   */
  fun uriInfo(u: Uri): ShareRules.UriInfo =
    ShareRules.UriInfo(u.scheme, u.host, u.toString().length)

  /** Carries out one action the inbox asks for. */
  fun perform(context: Context, action: ShareAction) {
    when (action) {
      is ShareAction.SignalShare -> poll.offer(
        JSObject().put(
          "share",
          JSObject()
            .put("id", action.info.id)
            .put("kind", if (action.info.kind == ShareKind.TEXT) "text" else "files")
            .put("count", action.info.count)
            .put("rateOk", action.info.rateOk)
            .put("notifOk", action.info.notifOk)
            .put("first", action.info.first)
            .put("touch", action.info.touch),
        ),
      )
      is ShareAction.SignalEnded -> {
        // A committed share keeps its copy entry so its stage status can still be read; every
        // other ending drops it.
        if (action.state != ShareState.COMMITTED) copies.remove(action.id)
        poll.offer(JSObject().put("ended", JSObject().put("id", action.id).put("state", action.state.word)))
      }
      is ShareAction.SignalCopy ->
        poll.offer(
          JSObject().put(
            "copy",
            JSObject().put("id", action.id).put("state", if (action.ready) "ready" else "failed")
              .also { o -> action.reason?.let { o.put("reason", it) } },
          ),
        )
      is ShareAction.SignalSheetText -> poll.offer(JSObject().put("sheetText", JSObject().put("id", action.id)))
      is ShareAction.CancelNotice -> ShareNotifier.cancelCountdown(context, action.id)
      is ShareAction.PostPreparing -> {
        // The preparing notice goes out first. If the share has since ended, or the inbox or id is
        // unknown, the countdown notice for that id is removed.
        ShareNotifier.post(context, NoticePlan.preparing(action.id, action.device, action.first))
        val inbox = existing()
        val terminal = inbox?.stateOf(action.id)
        if (terminal == null || terminal.terminal) {
          ShareNotifier.cancelCountdown(context, action.id)
        }
      }
      is ShareAction.PostResult -> ShareNotifier.postResult(
        context,
        action.kind,
        action.reason,
        action.device,
        action.first,
        SystemClock.elapsedRealtime(),
      )
      is ShareAction.CancelIntents -> ShareNotifier.cancelIntents(context, action.id)
      is ShareAction.CloseFiles -> cleanupExecutor.execute { action.files.forEach(::closeQuietly) }
      is ShareAction.AbortCopy -> Unit // nothing to do on the host side
      is ShareAction.GuardedClose -> cleanupExecutor.execute { action.ticket.files.forEach(::closeQuietly) }
      is ShareAction.DeleteStaging -> {
        // The copy entry is removed before the delete is queued, so a later status call finds
        // nothing and is rejected.
        val paths = StatePaths(context)
        copies.remove(action.id)
        cleanupExecutor.execute(InvokeTask(7, action, paths))
      }
      is ShareAction.Complete -> action.cb(action.result)
      is ShareAction.Hook -> action.hook?.outcome(action.outcome)
      is ShareAction.MarkFirstRunSeen -> FirstRun.markSeen(context)
    }
  }

  private fun closeQuietly(file: OpenedFile) {
    try { file.close() } catch (_: Exception) {}
  }

  private fun badId(invoke: Invoke): String? {
    // A missing id becomes an empty string and goes through the same check. Callers return as soon
    // as this yields null, since the invoke is already rejected.
    val id = invoke.getArgs().optString("id", "")
    if (!ShareIds.validId(id)) {
      invoke.reject("invalid", "invalid")
      return null
    }
    return id
  }

  /** Opens every URI with its display name and size; closes them all and returns null if any fails or the sizes are not allowed. */
  fun openAll(ctx: Context, uris: List<Uri>): List<OpenedFile>? {
    // Everything opened so far is kept here, so a failure on any URI also closes the descriptors
    // opened before it.
    val opened = ArrayList<OpenedFile>()
    try {
      for (uri in uris) {
        // A null descriptor is turned into an exception so it takes the same cleanup path.
        val pfd = ctx.contentResolver.openFileDescriptor(uri, "r")
          ?: throw IllegalStateException()
        var name: String? = null
        var size: Long? = null
        try {
          ctx.contentResolver.query(
            uri,
            arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE),
            null,
            null,
            null,
          )?.use { cursor ->
            if (cursor.moveToFirst()) {
              val nameCol = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
              val sizeCol = cursor.getColumnIndex(OpenableColumns.SIZE)
              // Names are cut to 1024 characters; a null or missing column leaves the name null.
              name = if (nameCol >= 0 && !cursor.isNull(nameCol)) cursor.getString(nameCol)?.take(1024) else null
              // A negative size is treated as unknown.
              size = if (sizeCol >= 0 && !cursor.isNull(sizeCol)) cursor.getLong(sizeCol).takeIf { it >= 0L } else null
            }
          }
        } catch (_: Exception) {
          // Metadata is optional; the descriptor size is the fallback.
        }
        // statSize is negative when the descriptor has no known size, as for a pipe; the size then
        // stays null.
        if (size == null) size = pfd.statSize.takeIf { it >= 0L }
        opened.add(PfdFile(pfd, name, size))
      }
      // All sizes, unknown ones included, are checked together once every URI is open; a rejection
      // throws into the same cleanup.
      if (!ShareRules.sizesOk(opened.map { it.size })) throw IllegalStateException()
      return opened
    } catch (_: Exception) {
      opened.forEach(::closeQuietly)
      return null
    }
  }

  /** Makes sure the inbox exists, then hands the invoke to the poll. */
  fun shareTake(ctx: Context, invoke: Invoke) {
    // Built first so the inbox exists for this process even when no other command has run yet.
    inbox(ctx)
    poll.next(invoke)
  }

  /** Asks the inbox for the verdict on a share's word and answers won or lost. */
  fun shareVerdict(ctx: Context, invoke: Invoke) {
    val id = badId(invoke) ?: return
    val data = invoke.getArgs()
    val word = data.optString("word", "")
    // device is used only when present and not JSON null, and is cut to 200 characters; the word
    // is cut to 64.
    val recipient = if (data.has("device") && !data.isNull("device")) data.optString("device").take(200) else null
    val won = inbox(ctx).verdict(id, word.take(64), recipient)
    invoke.resolve(JSObject().put("result", if (won) "won" else "lost"))
  }

  /** Reports a share's outcome to the inbox; only done, failed and unconfirmed are accepted. */
  fun shareReport(ctx: Context, invoke: Invoke) {
    val id = badId(invoke) ?: return
    val data = invoke.getArgs()
    val outcome = data.optString("outcome", "")
    val recipient = if (data.has("device") && !data.isNull("device")) data.optString("device").take(200) else null
    if (outcome != "done" && outcome != "failed" && outcome != "unconfirmed") {
      invoke.reject("invalid", "invalid")
      return
    }
    inbox(ctx).report(id, outcome, recipient)
    invoke.resolve()
  }

  /** Posts the countdown notification for a share and anchors it in the inbox. */
  fun shareNotify(ctx: Context, invoke: Invoke) {
    val id = badId(invoke) ?: return
    val data = invoke.getArgs()
    val inbox = inbox(ctx)
    val recipient = if (data.has("device") && !data.isNull("device")) data.optString("device").take(200) else null
    val first = data.optBoolean("first", false)
    // Any value other than text, including a missing one, is treated as file.
    val kind = when (data.optString("what", "")) {
      "text" -> "text"
      else -> "file"
    }
    // Out-of-range counts are clamped, so 0 becomes 1 and 50 becomes 20.
    val count = data.optInt("count", 1).coerceIn(1, 20)

    // A null ticket means the inbox issues no notice for this id; nothing is posted and the answer
    // is lost.
    val ticket = inbox.noticeTicket(id, recipient)
    if (ticket == null) {
      invoke.resolve(JSObject().put("result", "lost"))
      return
    }
    val seconds = ShareRules.seconds(inbox.touchOf(id))
    // The first post passes true and no remaining time, and its return value is what the inbox
    // anchors against.
    val anchor = ShareNotifier.post(
      ctx.applicationContext,
      NoticePlan.countdown(id, kind, count, seconds, recipient, first, true, null),
    )

    val result = inbox.anchor(ticket, anchor)
    when (result) {
      is AnchorResult.Anchored -> {
        // Reposted with false and the inbox's remaining time. Afterwards a null state also counts
        // as ended, because only a non-terminal state compares equal to false.
        ShareNotifier.post(
          ctx.applicationContext,
          NoticePlan.countdown(
            id,
            kind,
            count,
            seconds,
            recipient,
            first,
            false,
            result.remainingMs,
          ),
        )
        // A share that has already ended drops the countdown just posted.
        if (inbox.stateOf(id)?.terminal != false) ShareNotifier.cancelCountdown(ctx.applicationContext, id)
        invoke.resolve(JSObject().put("anchored", JSObject().put("deadlineMs", result.remainingMs)))
      }
      is AnchorResult.PostFailed -> invoke.resolve(JSObject().put("result", "postfailed"))
      is AnchorResult.Lost -> invoke.resolve(JSObject().put("result", "lost"))
    }
  }

  /** Queues one file of a share to be copied into the outgoing folder. */
  fun shareStage(ctx: Context, invoke: Invoke) {
    val id = badId(invoke) ?: return
    val data = invoke.getArgs()
    // A missing index or reserveBytes defaults to -1 and is rejected below.
    val index = data.optInt("index", -1)
    val reserveBytes = data.optLong("reserveBytes", -1L)
    val paths = StatePaths(ctx)
    // dest must resolve inside the outgoing folder through paths.file; a null result rejects the
    // call before anything else is checked.
    val dest = paths.file(paths.outgoing, data.optString("dest", "")) ?: run {
      invoke.reject("invalid", "invalid")
      return
    }
    if (reserveBytes < 0 || index < 0) {
      invoke.reject("invalid", "invalid")
      return
    }
    val inbox = inbox(ctx)
    // A null ticket means the share can no longer be copied, which is answered as gone rather than
    // invalid.
    val ticket = inbox.copyStart(id) ?: run {
      invoke.reject("gone", "gone")
      return
    }
    // The inbox's count comes first; the ticket's file count is the fallback.
    val count = inbox.countOf(id) ?: ticket.files.size
    // One ShareCopy per id, so later stage calls reuse the first call's ticket and count.
    val copy = copies.getOrPut(id) {
      ShareCopy(inbox, ticket, count, paths)
    }
    // A false return means enqueue refused this index or destination.
    if (!copy.enqueue(index, dest, reserveBytes)) {
      invoke.reject("invalid", "invalid")
      return
    }
    invoke.resolve()
  }

  fun shareStageStatus(invoke: Invoke) {
    val id = badId(invoke) ?: return
    // No copy for the id and an unknown index both give null; a missing index is sent as -1.
    val status = copies[id]?.statusOf(invoke.getArgs().optInt("index", -1))
    if (status == null) {
      invoke.reject("invalid", "invalid")
      return
    }
    // code is added only when the status has one.
    invoke.resolve(JSObject().put("state", status.state).put("written", status.written).also { o -> status.code?.let { o.put("code", it) } })
  }

  /** Commits a share through the inbox and reports the outcome. */
  fun shareCommit(ctx: Context, invoke: Invoke) {
    val id = badId(invoke) ?: return
    val data = invoke.getArgs()
    // Missing flags default to false.
    val engineRunning = data.optBoolean("engineRunning", false)
    val peerOk = data.optBoolean("peerOk", false)
    val result = inbox(ctx).commit(id, engineRunning, peerOk)
    val response = JSObject()
    // Early carries the time left; NotSent and Terminal both answer with result state plus a state
    // word.
    when (result) {
      is CommitResult.Won -> response.put("result", "won")
      is CommitResult.Early -> response.put("result", "early").put("remainingMs", result.remainingMs)
      is CommitResult.Preparing -> response.put("result", "preparing")
      is CommitResult.NotSent -> response.put("result", "state").put("state", "notsent")
      is CommitResult.Terminal -> response.put("result", "state").put("state", result.state.word)
    }
    invoke.resolve(response)
  }

  private fun takeData(context: Context, invoke: Invoke, kind: ShareKind) {
    val id = badId(invoke) ?: return
    // The invoke is answered from the callback, not when this method returns.
    inbox(context).take(id, kind) { result ->
      applyTake(invoke, result)
    }
  }

  /** Answers a take: the text, the file list, or lost. Also reached from HostFunction. */
  @JvmStatic
  fun applyTake(invoke: Invoke, result: TakeResult): Any {
    return when (result) {
      is TakeResult.Lost -> invoke.resolve(JSObject().put("result", "lost"))
      is TakeResult.Text -> invoke.resolve(JSObject().put("result", "data").put("text", result.text))
      is TakeResult.Files -> {
        val items =
          JSONArray().also { array ->
            for (file in result.items) {
              array.put(
                JSObject()
                  .put("index", file.index)
                  .put("name", file.name ?: JSONObject.NULL)
                  .put("size", file.size ?: JSONObject.NULL),
              )
            }
          }
        invoke.resolve(JSObject().put("result", "data").put("items", items))
      }
    }
  }

  /** Deletes a DeleteStaging action's folders, run on the cleanup thread through InvokeTask kind 7. */
  @JvmStatic
  fun deleteStagingDirs(action: ShareAction, paths: StatePaths) =
    (action as ShareAction.DeleteStaging).dirs.forEach { ShareCopy.deleteDir(paths, it) }

  /** Whether the page polls for share events; read by the inbox on each arrival. */
  @JvmStatic
  fun isPollAttached(): Boolean = poll.attached()

  /** Runs a scheduled inbox task on the main thread, through SchedulerTask mode 1. */
  @JvmStatic
  fun runTask(task: () -> Unit) = task()

  /** Hands out a share's text. */
  fun takeShareText(ctx: Context, invoke: Invoke) = takeData(ctx, invoke, ShareKind.TEXT)

  /** Hands out a share's file list: index, display name and size of each file. */
  fun takeShareFiles(ctx: Context, invoke: Invoke) = takeData(ctx, invoke, ShareKind.FILES)

  /** Takes or releases the sheet text held by the inbox. */
  fun takeSheetText(ctx: Context, invoke: Invoke) {
    val data = invoke.getArgs()
    // Release answers with an empty object and returns no text.
    if (data.optBoolean("release", false)) {
      inbox(ctx).releaseSheetText()
      invoke.resolve(JSObject())
    } else {
      val text = inbox(ctx).takeSheetText()
      // With no text held, an empty object is returned with no text field.
      invoke.resolve(if (text == null) JSObject() else JSObject().put("text", text))
    }
  }

  /**
   * Pairs an open descriptor with the name and size openAll found for it.
   */
  class PfdFile(
    private val pfd: ParcelFileDescriptor,
    private val displayName: String?,
    private val byteSize: Long?,
  ) : OpenedFile {
    override fun getName() = displayName
    override fun getSize() = byteSize
    /**
     * AutoCloseInputStream closes pfd when the stream is closed, so the stream and close act on
     * the same descriptor.
     */
    override fun input(): InputStream = ParcelFileDescriptor.AutoCloseInputStream(pfd)
    override fun close() = pfd.close()
  }
}
