/*
 * Turns Android share intents and picker results into lists of content URIs with names and sizes
 * for the webview, copies chosen URIs into an outgoing directory on background threads, and hands
 * incoming files to the save picker, the share sheet or a viewer app. Shares that arrive from
 * intents wait in a locked list until the page drains them with sharePending. Each outgoing copy
 * is a Stage kept in a map under its id, which the page starts, then polls and may cancel. Saves
 * use a single saving slot that is filled before the create-document picker opens and emptied by
 * its callback.
 */
package me.prilevan.mobile.host

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.StatFs
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import android.webkit.WebView
import androidx.activity.result.ActivityResult
import app.tauri.annotation.ActivityCallback
import app.tauri.annotation.Command
import app.tauri.annotation.TauriPlugin
import app.tauri.plugin.Invoke
import app.tauri.plugin.JSArray
import app.tauri.plugin.JSObject
import app.tauri.plugin.Plugin
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.URLConnection
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.FileAlreadyExistsException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.NoSuchFileException
import java.nio.file.StandardOpenOption
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Native file handling for the webview: incoming share intents, the document
 * picker, staging outgoing files from content URIs, and saving, sharing or
 * opening received files.
 */
@TauriPlugin
class FilesPlugin(private val activity: Activity) : Plugin(activity) {

    /**
     * Gives the outgoing, incoming and lookup paths that every file command goes through; a
     * request is rejected when these lookups return null.
     */
    private val paths = StatePaths(activity)
    /**
     * The application context, passed to ShareHost and used for the package manager, so that these
     * calls do not hold the activity.
     */
    private val app: Context = activity.applicationContext

    /** Shares that arrived before anything was listening, drained once. */
    private val pendingShare = ArrayList<Uri>()

    /** Outgoing copies, running or finished, keyed by stage id. */
    private val stages = LinkedHashMap<String, Stage>()

    /**
     * The file currently being saved through the document picker, if any. It
     * expires so a picker that never reports back cannot block saving forever.
     */
    @Volatile private var saving: File? = null
    /**
     * Wall-clock milliseconds when saving was last set; it is only read together with saving,
     * under the same lock.
     */
    @Volatile private var savingSince = 0L

    /**
     * State of one outgoing copy. The copy thread writes it and status or cancel calls read it
     * from other threads, so its fields are volatile.
     */
    class Stage(val dest: File) {
        /**
         * Bytes written to dest so far; the copy thread is the only writer.
         */
        @Volatile var written = 0L
        /**
         * copy and fail always set code before state, so a poller that sees "failed" also sees its
         * code.
         */
        @Volatile var state = "copying" // copying | done | failed
        /**
         * The failure reason: unreadable, cancelled, noSpace or exists; it stays null while
         * copying and after a clean finish.
         */
        @Volatile var code: String? = null
        /**
         * Set only once CREATE_NEW has made dest, so a failure never deletes a file that existed
         * before this stage.
         */
        @Volatile var created = false
        /** The open source, held so an abort can break a blocked read. */
        @Volatile var input: InputStream? = null
        /**
         * Set by stageCancel and checked before each read and again after the source is stored.
         */
        val cancelled = AtomicBoolean(false)
    }

    // --- share intent -------------------------------------------------------

    @Command
    fun sharePending(invoke: Invoke) {
        // Takes a copy and clears the list inside one lock, so each share is handed out only once
        // even if drains run at the same time.
        val taken = synchronized(pendingShare) {
            val copy = ArrayList(pendingShare)
            pendingShare.clear()
            copy
        }
        // itemsJson runs a content-resolver query for each URI, so a non-empty batch is built and
        // resolved on its own thread. An empty drain resolves right away with an empty items
        // array.
        if (taken.isNotEmpty()) {
            Thread(Runnable { invoke.resolve(itemsJson(taken)) }).start()
            return
        }
        invoke.resolve(JSObject().put("items", JSArray()))
    }

    /**
     * These share commands forward to ShareHost, each passing the app context except
     * shareStageStatus.
     */
    @Command fun takeShareText(invoke: Invoke) = ShareHost.takeShareText(app, invoke)

    @Command fun takeShareFiles(invoke: Invoke) = ShareHost.takeShareFiles(app, invoke)

    @Command fun shareStage(invoke: Invoke) = ShareHost.shareStage(app, invoke)

    @Command fun shareCommit(invoke: Invoke) = ShareHost.shareCommit(app, invoke)

    @Command fun shareStageStatus(invoke: Invoke) = ShareHost.shareStageStatus(invoke)

    @Command fun shareVerdict(invoke: Invoke) = ShareHost.shareVerdict(app, invoke)

    @Command fun shareTake(invoke: Invoke) = ShareHost.shareTake(app, invoke)

    @Command fun takeSheetText(invoke: Invoke) = ShareHost.takeSheetText(app, invoke)

    @Command fun shareReport(invoke: Invoke) = ShareHost.shareReport(app, invoke)

    @Command fun shareNotify(invoke: Invoke) = ShareHost.shareNotify(app, invoke)

    /**
     * Collects a share that launched the activity once the plugin is loaded.
     */
    override fun load(webView: WebView) {
        ShareHost.onPluginLoad(app)
        collect(activity.intent)
    }

    /**
     * Collects shares that arrive while the activity is already running.
     */
    override fun onNewIntent(intent: Intent) {
        collect(intent)
    }

    /**
     * Any action other than the two send actions returns before the activity intent is replaced,
     * so other launch intents stay in place.
     */
    private fun collect(intent: Intent?) {
        intent ?: return
        val uris = ArrayList<Uri>()
        when (intent.action) {
            Intent.ACTION_SEND -> streamOf(intent)?.let { uris.add(it) }
            Intent.ACTION_SEND_MULTIPLE -> uris.addAll(streamsOf(intent))
            else -> return
        }
        // Consume it so the same share is not collected again.
        activity.intent = Intent(Intent.ACTION_MAIN)
        // The cap counts items already pending, so with 480 waiting a share of 50 adds only the
        // first 20 readable ones. Unreadable URIs are dropped without taking a slot.
        synchronized(pendingShare) {
            for (u in uris) if (readable(u) && pendingShare.size < MAX_ITEMS) pendingShare.add(u)
        }
    }

    private fun readable(uri: Uri): Boolean = ShareHost.readable(app, uri)

    @Suppress("DEPRECATION")
    private fun streamOf(intent: Intent): Uri? = try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
        } else {
            intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
        }
    } catch (e: Exception) {
        null
    }

    @Suppress("DEPRECATION")
    private fun streamsOf(intent: Intent): List<Uri> = try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java) ?: emptyList()
        } else {
            intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM) ?: emptyList()
        }
    } catch (e: Exception) {
        emptyList()
    }

    // --- picker -------------------------------------------------------------

    @Command
    fun pick(invoke: Invoke) {
        // Asks for openable documents of any type and lets the user choose more than one.
        val i = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "*/*"
            putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        }
        // Paired with the pickerClosed call that pickResult makes on every outcome.
        TransferNotifier.pickerOpened(activity.applicationContext)
        startActivityForResult(invoke, i, "pickResult")
    }

    @ActivityCallback
    fun pickResult(invoke: Invoke, result: ActivityResult) {
        TransferNotifier.pickerClosed(activity.applicationContext)
        val data = result.data
        // A result without data is handled the same as a back-out, and both are rejected with
        // "cancelled".
        if (result.resultCode != Activity.RESULT_OK || data == null) {
            invoke.reject("cancelled", "cancelled")
            return
        }
        val uris = ArrayList<Uri>()
        // With several picks, the URIs come in clipData. A single pick may only set data, so that
        // is the fallback.
        val clip = data.clipData
        if (clip != null) {
            for (k in 0 until clip.itemCount) clip.getItemAt(k).uri?.let { uris.add(it) }
        } else {
            data.data?.let { uris.add(it) }
        }
        // An empty result after the readability filter is reported as a cancel, not as an error.
        val kept = uris.filter { readable(it) }
        if (kept.isEmpty()) {
            // Nothing readable was picked.
            invoke.reject("cancelled", "cancelled")
            return
        }
        // Describing the items queries each URI, so it runs on its own thread, and at most
        // MAX_ITEMS are described.
        Thread(Runnable { invoke.resolve(itemsJson(kept.take(MAX_ITEMS))) }).start()
    }

    // --- outgoing -----------------------------------------------------------

    @Command
    fun stageStart(invoke: Invoke) {
        val args = invoke.getArgs()
        val id = args.optString("id", "")
        val uri = try {
            Uri.parse(args.optString("uri", ""))
        } catch (e: Exception) {
            null
        }
        // A null dest means the requested name did not resolve inside the outgoing directory.
        val dest = paths.file(paths.outgoing, args.optString("dest", ""))
        // The number of bytes that must stay free on the volume. A missing value defaults to -1,
        // which the check below rejects, so the page must always send it.
        val reserve = args.optLong("reserveBytes", -1L)


        // Any bad argument gives the same "invalid" code, without saying which argument was wrong.
        if (!validId(id) || uri == null || !readable(uri) || dest == null || reserve < 0L) {
            invoke.reject("invalid", "invalid")
            return
        }
        val stage = Stage(dest)
        synchronized(stages) {
            // A repeated id is rejected rather than replacing a running stage, whose thread would
            // otherwise keep writing without being tracked.
            if (stages.containsKey(id)) {
                invoke.reject("invalid", "invalid")
                return
            }
            // Keep the map bounded by evicting the oldest stages that are no
            // longer copying.
            while (stages.size >= MAX_STAGES) {
                // Evicts in insertion order, oldest first, and only stages that are done or
                // failed. If all 1000 entries are still copying, the loop breaks and the request
                // is rejected as "busy".
                val evict = stages.entries.firstOrNull { it.value.state != "copying" }?.key ?: break
                stages.remove(evict)
            }
            if (stages.size >= MAX_STAGES) {
                invoke.reject("busy", "busy")
                return
            }
            stages[id] = stage
        }
        // The copy runs on its own thread; the call resolves as soon as the stage is registered,
        // and the page follows progress through stageStatus.
        Thread(Runnable { copy(stage, uri, reserve) }).start()
        invoke.resolve()
    }

    @Command
    fun stageStatus(invoke: Invoke) {
        val id = invoke.getArgs().optString("id", "")
        // Finished stages stay in the map, so polling keeps working after done or failed until the
        // stage is evicted or cancelled.
        val stage = synchronized(stages) { stages[id] }
        if (stage == null) {
            invoke.reject("invalid", "invalid")
            return
        }
        val out = JSObject().put("state", stage.state).put("written", stage.written)
        stage.code?.let { out.put("code", it) }
        invoke.resolve(out)
    }

    @Command
    fun stageCancel(invoke: Invoke) {
        val id = invoke.getArgs().optString("id", "")
        // The stage is removed first, so later status calls get "invalid". The call resolves even
        // when the id is unknown.
        val stage = synchronized(stages) { stages.remove(id) }
        if (stage != null) {
            stage.cancelled.set(true)
            try {
                // Closing the stored source makes a blocked read throw, and the copy loop then
                // reports "cancelled".
                stage.input?.close()
            } catch (e: Exception) {
            }
        }
        invoke.resolve()
    }

    private fun validId(id: String): Boolean {
        // Allows 1 to 64 characters, each a letter, a digit, '-' or '_'. For example, "a_1-b"
        // passes, while an empty string or "a/b" is rejected.
        if (id.isEmpty() || id.length > 64) return false
        return id.all { it.isLetterOrDigit() || it == '-' || it == '_' }
    }

    private fun copy(stage: Stage, uri: Uri, reserveBytes: Long) {
        val dest = stage.dest
        try {
            // CREATE_NEW throws FileAlreadyExistsException for an existing dest, so a copy never
            // writes over a file.
            FileChannel.open(
                dest.toPath(),
                StandardOpenOption.CREATE_NEW,
                StandardOpenOption.WRITE,
            ).use { ch ->
                stage.created = true
                // A null stream is reported as "unreadable", and fail then deletes the empty file
                // just created.
                val input = activity.contentResolver.openInputStream(uri)
                if (input == null) {
                    fail(stage, "unreadable")
                    return
                }
                stage.input = input
                // A cancel that came before the source was stored could not
                // close it, so check again here and close it.
                if (stage.cancelled.get()) {
                    input.close()
                    fail(stage, "cancelled")
                    return
                }
                input.use { input ->
                    val buffer = ByteArray(CHUNK)
                    // One StatFs is reused for the volume of dest and refreshed with restat before
                    // each chunk.
                    val statfs = StatFs(dest.parentFile!!.path)
                    while (true) {
                        if (stage.cancelled.get()) {
                            fail(stage, "cancelled")
                            return
                        }
                        // A failed read is also how an abort breaks a blocked
                        // read, so report which of the two happened.
                        val read = try {
                            input.read(buffer)
                        } catch (e: Exception) {
                            fail(stage, if (stage.cancelled.get()) "cancelled" else "unreadable")
                            return
                        }
                        if (read < 0) break
                        statfs.restat(dest.parentFile!!.path)
                        // Fails once writing this chunk would bring free space below the reserve.
                        // For example, with 10,000,000 bytes free, a 65,536-byte read and a
                        // reserve of 9,950,000, the result is 9,934,464, which is below the
                        // reserve, so the copy ends with "noSpace".
                        if (statfs.availableBytes - read < reserveBytes) {
                            fail(stage, "noSpace")
                            return
                        }
                        val chunk = ByteBuffer.wrap(buffer, 0, read)
                        // Drain the whole chunk before the next read; a single
                        // write may accept less.
                        try {
                            while (chunk.hasRemaining()) ch.write(chunk)
                        } catch (e: IOException) {
                            // Re-read the free space to tell a full volume from
                            // an unreadable source.
                            statfs.restat(dest.parentFile!!.path)
                            // Counts as full if free space is now below the chunk size or the
                            // error text contains ENOSPC; any other write error is reported as
                            // "unreadable".
                            val full = statfs.availableBytes < read.toLong() ||
                                (e.message ?: "").contains("ENOSPC")
                            fail(stage, if (full) "noSpace" else "unreadable")
                            return
                        }
                        stage.written += read
                    }
                }
                // Forces content and metadata to storage before the stage is marked done, so
                // "done" means the bytes are on disk.
                ch.force(true)
            }
            // Each failure path returns out of copy from inside use, so only a loop that reaches
            // end of stream gets here.
            stage.state = "done"
        } catch (e: FileAlreadyExistsException) {
            // The file that was already there is kept, because created is still false and fail is
            // not called.
            stage.code = "exists"
            stage.state = "failed"
        } catch (e: Exception) {
            // Any other error, such as a failed open or StatFs call, ends the stage as
            // "unreadable" and deletes a file it created.
            fail(stage, "unreadable")
        }
    }

    private fun fail(stage: Stage, code: String) {
        // Removes the partial dest only if this stage made it, and ignores any error from the
        // delete.
        if (stage.created) {
            try {
                Files.deleteIfExists(stage.dest.toPath())
            } catch (e: Exception) {
            }
        }
        stage.code = code
        stage.state = "failed"
    }

    /**
     * Each item carries the URI string, a display name and a size; the name or size is left out
     * when describe could not find it.
     */
    private fun itemsJson(uris: List<Uri>): JSObject {
        val items = JSArray()
        for (u in uris) {
            val item = describe(u)
            val o = JSObject()
            o.put("uri", item.uri.toString())
            o.put("name", item.name)
            o.put("size", item.size)
            items.put(o)
        }
        return JSObject().put("items", items)
    }

    /** Name and size for the page to show before any bytes move. */
    private fun describe(uri: Uri): Item {
        val out = Item(uri)
        try {
            activity.contentResolver.query(
                uri,
                arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE),
                null, null, null,
            )?.use { c ->
                if (c.moveToFirst()) {
                    val ni = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    val si = c.getColumnIndex(OpenableColumns.SIZE)
                    // Names are cut to NAME_MAX characters, and a missing column or null value
                    // leaves the name unset.
                    if (ni >= 0 && !c.isNull(ni)) out.name = c.getString(ni)?.take(NAME_MAX)
                    if (si >= 0 && !c.isNull(si)) {
                        val s = c.getLong(si)
                        // A negative size is treated as unknown.
                        out.size = if (s >= 0) s else null
                    }
                }
            }
        } catch (e: Exception) {
            // Best effort: an item with no metadata is still a usable file.
        }
        return out
    }

    // --- incoming -----------------------------------------------------------

    /** Resolve a path inside the incoming directory to a regular file, or null. */
    private fun incomingFile(raw: String): File? {
        val f = paths.file(paths.incoming, raw) ?: return null
        // NOFOLLOW_LINKS means a symlink, even one pointing to a regular file, gives null.
        return if (Files.isRegularFile(f.toPath(), LinkOption.NOFOLLOW_LINKS)) f else null
    }

    @Command
    fun exportSave(invoke: Invoke) {
        val args = invoke.getArgs()
        val file = incomingFile(args.optString("path", ""))
        if (file == null) {
            // Tells the page "invalid" when the raw path exists but was refused, and "gone" when
            // nothing is there anymore.
            val code = if (File(args.optString("path", "")).exists()) "invalid" else "gone"
            invoke.reject(code, code)
            return
        }
        val name = args.optString("name", "").ifEmpty { "file" }
        // Refuse a second save while one is pending, unless it has timed out.
        synchronized(this) {
            // saving and savingSince are read and set together under this lock. For example, a
            // save started 5 minutes ago blocks a new one with "busy", while one started 11
            // minutes ago is replaced.
            if (saving != null && System.currentTimeMillis() - savingSince < SAVE_TIMEOUT_MS) {
                invoke.reject("busy", "busy")
                return
            }
            saving = file
            savingSince = System.currentTimeMillis()
        }
        val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            // With no MIME type sent, the type is guessed from the name alone.
            type = mimeOf(null, name)
            putExtra(Intent.EXTRA_TITLE, name)
        }
        TransferNotifier.pickerOpened(activity.applicationContext)
        try {
            startActivityForResult(invoke, intent, "saveResult")
        } catch (e: Exception) {
            // Frees the slot and closes the picker bracket if the picker could not be launched.
            saving = null
            TransferNotifier.pickerClosed(activity.applicationContext)
            invoke.reject("failed", "failed")
        }
    }

    @ActivityCallback
    fun saveResult(invoke: Invoke, result: ActivityResult) {
        TransferNotifier.pickerClosed(activity.applicationContext)
        // Takes the pending file and clears the slot on every outcome, so the next save is not
        // blocked.
        val file = saving
        saving = null
        val dest = result.data?.data
        if (file == null || result.resultCode != Activity.RESULT_OK || dest == null) {
            invoke.reject("cancelled", "cancelled")
            return
        }
        // The copy runs off the main thread. A copy that fails part way removes
        // the chosen document so no torn file is left behind.
        Thread(Runnable {
            val path = file.toPath()
            // Checks the file again, because it may have been removed while the picker was open;
            // in that case the empty document that was created is deleted.
            if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) {
                removeDocument(dest)
                invoke.reject("gone", "gone")
                return@Runnable
            }
            try {
                // Mode "wt" truncates the chosen document before writing, so no old bytes stay
                // past the new end.
                val out = activity.contentResolver.openOutputStream(dest, "wt")
                if (out == null) {
                    invoke.reject("failed", "failed")
                    return@Runnable
                }
                out.use { output ->
                    Files.newInputStream(path).use { input ->
                        val buffer = ByteArray(CHUNK)
                        var read = input.read(buffer)
                        while (read >= 0) {
                            output.write(buffer, 0, read)
                            read = input.read(buffer)
                        }
                    }
                }
                invoke.resolve()
            } catch (e: NoSuchFileException) {
                removeDocument(dest)
                invoke.reject("gone", "gone")
            } catch (e: Exception) {
                removeDocument(dest)
                invoke.reject("failed", "failed")
            }
        }).start()
    }

    private fun removeDocument(uri: Uri) {
        try {
            DocumentsContract.deleteDocument(activity.contentResolver, uri)
        } catch (e: Exception) {
        }
    }

    /** Offer an incoming file to other apps through the share sheet. */
    @Command
    fun exportShare(invoke: Invoke) {
        val a = invoke.getArgs()
        val file = incomingFile(a.optString("path", ""))
        if (file == null) {
            val code = if (File(a.optString("path", "")).exists()) "invalid" else "gone"
            invoke.reject(code, code)
            return
        }
        val name = a.optString("name", "").ifEmpty { "file" }
        // A mime that is absent or JSON null falls back to a guess from the name.
        val mime = mimeOf(if (a.isNull("mime")) null else a.optString("mime"), name)
        try {
            // The provider is given the incoming root together with the file, name and type, and
            // returns the URI that other apps read.
            val uri = ExportProvider.register(paths.incoming, file, name, mime)
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = mime
                putExtra(Intent.EXTRA_STREAM, uri)
                // The URI is set both as the stream extra and as clip data, and both intents carry
                // the read grant, so the app chosen in the share sheet can open it.
                clipData = android.content.ClipData.newRawUri("", uri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            val chooser = Intent.createChooser(intent, null).apply {
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            // startActivity runs on the UI thread, and the call resolves only after the share
            // sheet has launched.
            activity.runOnUiThread(FilesTask(this, chooser, invoke, 1))
        } catch (e: Exception) {
            invoke.reject("failed", "failed")
        }
    }

    /** The sent type when it looks like one, else a guess from the name. */
    private fun mimeOf(sent: String?, name: String): String =
        if (sent != null && sent.isNotEmpty() && sent.length <= 100 && sent.contains('/')) sent
        else URLConnection.guessContentTypeFromName(name) ?: "application/octet-stream"

    @Command
    fun exportOpen(invoke: Invoke) {
        // The command fails unless FormFactor.isTv returns true for this device's system features.
        if (!FormFactor.isTv { app.packageManager.hasSystemFeature(it) }) {
            invoke.reject("failed", "failed")
            return
        }
        val a = invoke.getArgs()
        val file = incomingFile(a.optString("path", ""))
        if (file == null) {
            val code = if (File(a.optString("path", "")).exists()) "invalid" else "gone"
            invoke.reject(code, code)
            return
        }
        val name = a.optString("name", "").ifEmpty { "file" }
        // The type comes from OpenRules using the platform extension table, not from the caller.
        val mime = OpenRules.mimeFor(name) { MimeTypeMap.getSingleton().getMimeTypeFromExtension(it) }
        // Types that OpenRules blocks are reported as "noApp", the same code as when no viewer
        // exists.
        if (OpenRules.blocked(name, mime)) {
            invoke.reject("noApp", "noApp")
            return
        }
        try {
            // Registers the URI for VIEW use, unlike exportShare, which uses the default.
            val uri = ExportProvider.register(
                paths.incoming, file, name, mime, ExportTokenRules.Use.VIEW
            )
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, mime)
                clipData = android.content.ClipData.newRawUri("", uri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            activity.runOnUiThread(FilesTask(this, intent, invoke, 0))
        } catch (e: Exception) {
            invoke.reject("failed", "failed")
        }
    }

    /** Free space on the volume holding the given path. */
    @Command
    fun freeSpace(invoke: Invoke) {
        // A path that is not inside one of the app's directories is rejected before StatFs is
        // called.
        val f = paths.anyInside(invoke.getArgs().optString("path", ""))
        if (f == null) {
            invoke.reject("invalid", "invalid")
            return
        }
        try {
            val st = StatFs(f.path)
            invoke.resolve(JSObject().put("availableBytes", st.availableBytes))
        } catch (e: Exception) {
            invoke.reject("failed", "failed")
        }
    }

    /**
     * name and size stay null when describe could not read them.
     */
    class Item(val uri: Uri) {
        var name: String? = null
        var size: Long? = null
    }

    companion object {
        /** exportShare's launch of the share sheet, on the UI thread through FilesTask mode 1. */
        @JvmStatic
        fun launchExport(plugin: FilesPlugin, intent: Intent, invoke: Invoke) {
            try {
                plugin.activity.startActivity(intent)
                invoke.resolve()
            } catch (e: Exception) {
                invoke.reject("failed", "failed")
            }
        }

        /** exportOpen's launch of the viewer, on the UI thread through FilesTask mode 0. */
        @JvmStatic
        fun launchOpenForTarget(plugin: FilesPlugin, intent: Intent, invoke: Invoke) {
            try {
                plugin.activity.startActivity(intent)
                invoke.resolve()
            } catch (e: ActivityNotFoundException) {
                invoke.reject("noApp", "noApp")
            } catch (e: Exception) {
                invoke.reject("failed", "failed")
            }
        }

        /**
         * The most URIs returned from one pick, and the cap on shares waiting to be drained.
         */
        const val MAX_ITEMS = 500
        /**
         * The most stages kept at once; stages still copying are never evicted to stay under it.
         */
        const val MAX_STAGES = 1000
        const val NAME_MAX = 1024
        /**
         * 65,536 bytes, used as the buffer size for both outgoing copies and save copies.
         */
        const val CHUNK = 64 * 1024

        /** How long a pending save blocks another one. */
        const val SAVE_TIMEOUT_MS = 10 * 60 * 1000L
    }
}
