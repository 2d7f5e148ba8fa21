/*
 * Exposes Android-side operations to the web layer as Tauri commands: device facts, wrapping and
 * unwrapping secrets through KeyWrap, window guards, permission and notification state, a wait on
 * app lifecycle changes, and a mailto support handoff. Binary values cross the bridge as lowercase
 * hex strings, converted by hex and unhex at the command boundary. Each command ends by resolving
 * or rejecting its Invoke, and rejections use short fixed codes rather than exception text. The
 * lifecycle field is fed by the onResume and onStop overrides and read by lifecycleNext on a
 * worker thread.
 */
package me.prilevan.mobile.host

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.webkit.WebView
import app.tauri.annotation.Command
import app.tauri.annotation.TauriPlugin
import app.tauri.plugin.Invoke
import app.tauri.plugin.JSObject
import app.tauri.plugin.Plugin
import org.json.JSONArray
import org.json.JSONObject

/**
 * The Android host's platform commands.
 */
@TauriPlugin
class HostPlugin(private val activity: Activity) : Plugin(activity) {

    /** Turns on obscured-touch filtering for the WebView (WindowGuards.filterObscuredTouches). */
    override fun load(webView: WebView) {
        // Runs when the plugin is loaded with its WebView, so the filtering is in place before any
        // command arrives.
        WindowGuards.filterObscuredTouches(webView)
        TransferNotifier.load(activity)
        route(activity.intent)
    }

    /** A notification tap that opened the app again hands its route to the action poll. */
    override fun onNewIntent(intent: Intent) = route(intent)

    /** Maps a notification tap's action to its route (and tref), for the page's action poll. */
    private fun route(intent: Intent?) {
        val word = NotifyRules.ROUTES[intent?.action ?: return] ?: return
        NotifyActions.INSTANCE.state.route(word, NotifyRules.routeTref(word, intent?.getStringExtra(TransferNotifier.EXTRA_TREF)))
        NotifyActions.INSTANCE.poll.wake()
    }

    /** Finishes the activity on the UI thread. */
    @Command
    fun closeApp(invoke: Invoke) {
        activity.runOnUiThread { activity.finish() }
        // Resolves as soon as finish is posted to the UI thread, not after the activity has
        // actually finished.
        invoke.resolve()
    }

    @Command
    fun hostInfo(invoke: Invoke) {
        invoke.resolve(JSObject().apply {
            put("sdkInt", Build.VERSION.SDK_INT)
            put("model", Build.MODEL)
            put("noBackupFilesDir", activity.noBackupFilesDir.absolutePath)
            // FormFactor receives a feature lookup lambda, so its check runs against this
            // activity's package manager.
            put("tv", FormFactor.isTv { activity.packageManager.hasSystemFeature(it) })
        })
    }

    /** Wraps `plaintext` under the Keystore key; only {iv, ct} return. */
    @Command
    fun keyWrap(invoke: Invoke) {
        try {
            val args = invoke.getArgs()
            // Arguments are hex text; odd-length or non-hex input throws inside unhex before
            // KeyWrap runs.
            val (iv, ct) = KeyWrap.wrap(unhex(args.getString("aad")), unhex(args.getString("plaintext")))
            invoke.resolve(JSObject().apply { put("iv", hex(iv)); put("ct", hex(ct)) })
        } catch (failure: KeyWrap.Failure) {
            // The message stays fixed and only the Failure's code varies, so callers branch on the
            // code.
            invoke.reject("key wrap", failure.code)
        } catch (_: Exception) {
            // Any other exception, such as malformed hex, is reported with the same code KeyWrap
            // uses for platform failures.
            invoke.reject("key wrap", "unreachable")
        }
    }

    /** Unwraps {iv, ct} into `plaintext`. A [KeyWrap.Failure] rejects with its
     *  stable code, never the platform exception's wording. */
    @Command
    fun keyUnwrap(invoke: Invoke) {
        try {
            val args = invoke.getArgs()
            // iv and ct must be the hex values keyWrap returned, and aad must match the one used
            // when wrapping, or KeyWrap reports unusable.
            val key = KeyWrap.unwrap(unhex(args.getString("aad")), unhex(args.getString("iv")), unhex(args.getString("ct")))
            invoke.resolve(JSObject().apply { put("plaintext", hex(key)) })
        } catch (failure: KeyWrap.Failure) {
            invoke.reject("key unwrap", failure.code)
        } catch (_: Exception) {
            invoke.reject("key unwrap", "unreachable")
        }
    }

    /** Deletes the wrapping key; every later unwrap fails `unusable`. */
    @Command
    fun keyDelete(invoke: Invoke) {
        // KeyWrap.delete swallows its own errors, so this always resolves; the next keyWrap
        // creates a fresh key.
        KeyWrap.delete()
        invoke.resolve()
    }

    @Command
    fun setSecure(invoke: Invoke) {
        val args = invoke.getArgs()
        // A missing "on" argument counts as false; the outcome arrives later through the callback.
        WindowGuards.setSecure(activity, args.optBoolean("on", false)) { ok ->
            completeSecure(invoke, ok)
        }
    }

    @Command
    fun webViewStatus(invoke: Invoke) {
        invoke.resolve(WindowGuards.webViewStatus())
    }

    @Command
    fun permissionState(invoke: Invoke) {
        val kind = invoke.getArgs().optString("kind", "")
        // Unknown kinds are rejected before any state lookup.
        if (!Permissions.known(kind)) { invoke.reject("invalid", "invalid"); return }
        invoke.resolve(JSObject().apply { put("state", Permissions.state(activity, kind)) })
    }

    @Command
    fun permissionRequest(invoke: Invoke) {
        val kind = invoke.getArgs().optString("kind", "")
        if (!Permissions.known(kind)) { invoke.reject("invalid", "invalid"); return }
        // Resolves only when Permissions.request hands back a state through its callback.
        Permissions.request(activity, kind) { state ->
            completeReady(invoke, state)
        }
    }

    /**
     * Opens this app's notification settings, falling back to its app details
     * screen. Resolves only when one actually starts; if neither does, the
     * call rejects with `failed`.
     */
    @Command
    fun notifySettingsOpen(invoke: Invoke) {
        val own = activity.packageName
        // Order matters: the notification settings screen is tried first, then the app details
        // screen.
        val intents = listOf(
            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, own),
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", own, null)),
        )
        for (intent in intents) {
            try {
                // Only ActivityNotFoundException moves on to the next intent; any other exception
                // escapes the command.
                activity.startActivity(intent)
                invoke.resolve()
                return
            } catch (_: ActivityNotFoundException) {
                // try the next one
            }
        }
        invoke.reject("failed", "failed")
    }

    @Command
    fun notifyStatus(invoke: Invoke) {
        // `notice` can only be owed while access is granted.
        invoke.resolve(JSObject()
            .put("access", Permissions.notifyAccess(activity))
            .put("asked", NotifyAsked.asked(activity))
            .put("notice", Permissions.notifyAccess(activity) == "granted" && NotifyAsked.noticeOwed(activity)))
    }

    @Command
    fun notifyMarkAsked(invoke: Invoke) {
        NotifyAsked.markAsked(activity); invoke.resolve()
    }

    @Command
    fun notifyMarkNoticeSeen(invoke: Invoke) {
        NotifyAsked.markNoticeSeen(activity); invoke.resolve()
    }

    /**
     * Waits up to 25 s on [Lifecycle.next] and resolves with `resumed`.
     *
     * Runs on its own thread so the wait does not hold the bridge thread.
     */
    @Command
    fun lifecycleNext(invoke: Invoke) {
        Thread(InvokeTask(invoke, this)).start()
    }

    private fun lifecycleNextOnWorker(invoke: Invoke) {
        // Blocks this worker thread for up to 25 000 ms, then resolves with the Boolean that
        // lifecycle.next returns.
        invoke.resolve(JSObject().put("resumed", lifecycle.next(25_000)))
    }

    /**
     * Shared between the lifecycle overrides and the lifecycleNext threads.
     */
    private val lifecycle = Lifecycle()

    /**
     * Resume and stop events are forwarded to lifecycle, waking any pending lifecycleNext.
     */
    override fun onResume(activity: androidx.appcompat.app.AppCompatActivity) { lifecycle.onResume(); TransferNotifier.onResume(activity) }

    override fun onStop(activity: androidx.appcompat.app.AppCompatActivity) { lifecycle.onStop(); TransferNotifier.onStop(activity) }

    override fun onDestroy() = TransferNotifier.onDestroy(activity)

    /**
     * Takes one transfer frame from the page (a map as TransferPayload documents it) for the
     * transfer notifications, and answers whether it was accepted.
     */
    @Command
    fun notifyTransfer(invoke: Invoke) {
        @Suppress("UNCHECKED_CAST")
        val msg = TransferPayload.parse(plain(invoke.getArgs()) as Map<String, Any?>)
        if (msg != null) TransferNotifier.onPayload(activity, msg)
        invoke.resolve(JSObject().put("accepted", msg != null))
    }

    /** Parks until a notification action or route is there for the page. */
    @Command
    fun notifyActionNext(invoke: Invoke) = NotifyActions.INSTANCE.poll.next(invoke)

    /** The page's answer to an action that notifyActionNext handed out, by its id. */
    @Command
    fun notifyActionAnswer(invoke: Invoke) {
        val args = invoke.getArgs()
        NotifyActions.INSTANCE.state.answer(args.optLong("id", -1L), args.optString("result", ""))
        invoke.resolve()
    }

    /** JSON as plain values: null for JSON null, maps and lists for objects and arrays. */
    private fun plain(value: Any?): Any? = when (value) {
        JSONObject.NULL -> null
        is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
        else -> value
    }

    /** Mailto handoff for reporting malfunctions. */
    @Command
    fun supportReport(invoke: Invoke) {
        val args = invoke.getArgs()
        // ACTION_SENDTO with a bare mailto: URI offers the intent only to mail apps, with
        // recipient, subject and body carried as extras.
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")).apply {
            putExtra(Intent.EXTRA_EMAIL, arrayOf(SupportRules.ADDRESS))
            putExtra(Intent.EXTRA_SUBJECT, SupportRules.SUBJECT)
            // The body combines the caller's version and kind, which default to empty strings,
            // with the OS release and SDK level.
            putExtra(Intent.EXTRA_TEXT, SupportRules.body(
                args.optString("version", ""), args.optString("kind", ""), Build.VERSION.RELEASE, Build.VERSION.SDK_INT))
        }
        // The intent is started on the UI thread, so the command returns before its Invoke is
        // settled.
        activity.runOnUiThread { startSupportIntent(intent, invoke) }
    }

    private fun startSupportIntent(intent: Intent, invoke: Invoke) {
        try {
            activity.startActivity(intent)
            invoke.resolve()
        } catch (_: ActivityNotFoundException) {
            // noApp means no app handles mailto; every other failure becomes failed.
            invoke.reject("noApp", "noApp")
        } catch (_: Exception) {
            invoke.reject("failed", "failed")
        }
    }

    /**
     * Each byte becomes two lowercase hex digits, for example bytes 0x0a and 0xff give "0aff".
     */
    private fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }

    private fun unhex(s: String): ByteArray {
        require(s.length % 2 == 0)
        // Reads two characters per byte, so "0aff" gives 10 and -1, since 255.toByte() wraps to
        // -1.
        return ByteArray(s.length / 2) { s.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
    }

    companion object {
        /** setSecure's callback, also reached from HostFunction. */
        @JvmStatic
        fun completeSecure(invoke: Invoke, ok: Boolean): Any =
            if (ok) invoke.resolve() else invoke.reject("failed", "failed")

        /** permissionRequest's callback, also reached from HostFunction. */
        @JvmStatic
        fun completeReady(invoke: Invoke, state: String): Any =
            invoke.resolve(JSObject().put("state", state))

        /** lifecycleNext's worker, run through InvokeTask kind 3. */
        @JvmStatic
        fun runLifecycleNext(invoke: Invoke, plugin: HostPlugin) = plugin.lifecycleNextOnWorker(invoke)
    }
}
