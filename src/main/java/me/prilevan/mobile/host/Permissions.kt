/*
 * Asks for runtime permissions from a closed set of kinds and reports their state as strings.
 * request records notification asks in NotifyAsked, stores the callback under a fresh request
 * code, and shows the system dialog on the UI thread. The hosting Activity must then pass the
 * result to onResult, which removes and runs that callback. notifyAccess combines the grant state,
 * the recorded ask and the rationale flag through NotifyAccess.decide.
 */
package me.prilevan.mobile.host

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import java.util.concurrent.atomic.AtomicInteger

object Permissions {
    // Guarded by `synchronized`: `request` and `onResult` may run on different threads.
    private val pending = HashMap<Int, (String) -> Unit>()
    /**
     * Request codes count up from this value and are masked to 16 bits in request.
     */
    private val nextCode = AtomicInteger(0x5E00)

    // The closed catalog: every asked permission maps to its platform string
    // here and no raw permission crosses the bridge.
    //  - camera: all API levels.
    //  - notifications: API 33+; absent on older.
    //  - localNetwork: API 36+; absent on older.
    // Unknown kinds map to null.
    private fun permissionOf(kind: String): String? = when (kind) {
        "camera" -> Manifest.permission.CAMERA
        "notifications" ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) "android.permission.POST_NOTIFICATIONS" else null
        "localNetwork" ->
            if (Build.VERSION.SDK_INT >= 36) "android.permission.NEARBY_WIFI_DEVICES" else null
        else -> null
    }

    /**
     * Lists the same three kinds as permissionOf at every API level, so a kind can be known yet
     * have no permission on this device.
     */
    fun known(kind: String): Boolean =
        kind == "camera" || kind == "notifications" || kind == "localNetwork"

    fun notifyAccess(activity: Activity): String {
        // On API < 33 the runtime permission does not exist, so notification
        // access is not "missing" — report allowed, never asked.
        val permission = permissionOf("notifications")
        // With no notification permission on this level, access counts as granted without any
        // check.
        val granted = permission == null || state(activity, "notifications") == "granted"
        // The platform shows a rationale only after an earlier denial.
        val refused: Boolean =
            permission != null && ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)
        return NotifyAccess.INSTANCE.decide(Build.VERSION.SDK_INT, granted, NotifyAsked.requested(activity), refused)
    }

    // "granted", "denied", or "unsupported" when the kind has no permission here.
    fun state(activity: Activity, kind: String): String {
        val permission = permissionOf(kind)
        if (permission == null) {
            // Notifications below API 33 need no permission; any other kind
            // without one is unsupported.
            return if (kind == "notifications") "granted" else "unsupported"
        }
        // Uses the compat check, so the answer comes from the platform's current grant state.
        val rc = ActivityCompat.checkSelfPermission(activity, permission)
        return if (rc == PackageManager.PERMISSION_GRANTED) "granted" else "denied"
    }

    fun request(activity: Activity, kind: String, done: (String) -> Unit) {
        val permission = permissionOf(kind)
        // A kind that is already granted, unknown, or has no permission here skips the dialog, and
        // done runs at once with its state.
        if (permission != null && state(activity, kind) != "granted") {
            // Remember the real ask BEFORE it happens: shouldShowRequestPermissionRationale
            // reads false on a first ask AND on a "never ask again"
            // denial, so notifyAccess can only tell them apart through
            // this. Only notifications are marked.
            if (kind == "notifications") NotifyAsked.markRequested(activity)
            // Each request gets its own code, so concurrent requests resolve independently.
            val requestCode = nextCode.incrementAndGet() and 0xFFFF
            // The callback is stored before the dialog is posted, so a result cannot arrive for a
            // code that has no callback yet.
            synchronized(pending) {
                pending[requestCode] = { done(it) }
            }
            // requestPermissions must run on the UI (Activity) thread.
            activity.runOnUiThread(Runnable {
                // Runs later when request was called off the UI thread.
                ActivityCompat.requestPermissions(activity, arrayOf(permission), requestCode)
            })
            // In this path done runs later, from onResult, not here.
            return
        }
        // Nothing to ask: report the current state.
        done(state(activity, kind))
    }

    // Called with the result of a request; each request asks for one permission.
    fun onResult(requestCode: Int, grantResults: IntArray) {
        // An unknown or already handled code returns with no effect, so a code reported twice runs
        // done only once.
        val done = synchronized(pending) { pending.remove(requestCode) } ?: return
        // An empty result array counts as denied.
        done(if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) "granted" else "denied")
    }
}
