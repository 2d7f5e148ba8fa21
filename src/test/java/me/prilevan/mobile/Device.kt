/*
 * Plays the page and the system around the app under Robolectric, for the tests and the page
 * runner. It starts MainActivity as the launcher does, posts the page's messages through the
 * webview's `ipc` object from a bridge thread, and reads the answers that the native side runs in
 * the webview. It also does the system's part of a job: letting time pass, starting activities of
 * the manifest with an intent, offering files under content URIs as another app would, answering
 * the picker or a permission prompt, and tapping a notification's action.
 */
package me.prilevan.mobile

import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.app.Service
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.Uri
import java.net.InetAddress
import android.os.Looper
import androidx.camera.core.BackCamera
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import me.prilevan.mobile.host.ShareHost
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowStatFs
import java.io.File
import java.time.Duration

class Device {
  val app: Application = RuntimeEnvironment.getApplication().also {
    // The disk behind the app's folders, as this machine has it: Robolectric reports no space.
    val disk = File(it.dataDir.path)
    val blocks = { bytes: Long -> (bytes / ShadowStatFs.BLOCK_SIZE).coerceAtMost(Int.MAX_VALUE.toLong()).toInt() }
    ShadowStatFs.registerStats("/", blocks(disk.totalSpace), blocks(disk.freeSpace), blocks(disk.usableSpace))
    LocalNetwork.clear()
  }
  var main: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()
    private set
  val activity: MainActivity get() = main.get()

  /** Activities started that the device did not route itself, newest last. */
  val started = ArrayList<Intent>()
  private val answers = HashMap<Long, Answer>()
  private var nextId = 1L
  private val shareActivities = ArrayList<ActivityController<out Activity>>()
  private var answered: Any? = null
  private val services = HashMap<String, ServiceController<out Service>>()
  private var startId = 0

  class Answer(val id: Long, val ok: Boolean, val data: JSONObject) {
    val code: String? get() = if (ok) null else data.optString("code")
    override fun toString() = JSONObject().put("id", id).put("ok", ok).put(if (ok) "data" else "error", data).toString()
  }

  // ---- the page ----

  /** Posts a command and returns its id; the answer arrives through [answer]. */
  fun post(cmd: String, payload: JSONObject = JSONObject()): Long {
    val id = nextId
    nextId += 2
    val msg = JSONObject().put("cmd", cmd).put("callback", id).put("error", id + 1).put("payload", payload)
    val ipc = shadowOf(activity.webView).getJavascriptInterface("ipc") as Ipc
    Thread { ipc.postMessage(msg.toString()) }.start()
    return id
  }

  /** The answer to [id], waiting up to [waitMs] while the main thread runs; null if none came. */
  fun answer(id: Long, waitMs: Long = 10_000): Answer? {
    val deadline = System.currentTimeMillis() + waitMs
    while (true) {
      collect()
      answers.remove(id)?.let { return it }
      if (System.currentTimeMillis() >= deadline) return null
      pass(10)
    }
  }

  /** Posts a command and waits for its answer. */
  fun call(cmd: String, payload: JSONObject = JSONObject(), waitMs: Long = 10_000): Answer =
    answer(post(cmd, payload), waitMs) ?: throw AssertionError("no answer to $cmd")

  /** Answers that arrived and nobody took yet, oldest first. */
  fun unclaimed(): List<Answer> {
    collect()
    return answers.values.sortedBy { it.id }.also { answers.clear() }
  }

  private fun collect() {
    for (view in listOfNotNull(activity.webView as RustWebView?)) {
      while (true) {
        val script = view.scripts.poll() ?: break
        val m = ANSWER.matchEntire(script) ?: continue
        val n = m.groupValues[1].toLong()
        // Odd ids are callbacks, even ones the errors that follow them.
        val ok = n % 2 == 1L
        val id = if (ok) n else n - 1
        answers[id] = Answer(id, ok, JSONObject(m.groupValues[2]))
      }
    }
    route()
  }

  // ---- the system ----

  /** Lets [ms] pass for the main thread's clock and in real time. */
  fun pass(ms: Long) {
    Thread.sleep(ms)
    advance(ms)
  }

  /** Lets [ms] pass for the main thread's clock alone. */
  fun advance(ms: Long) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    route()
  }

  /**
   * Starts an activity of the manifest with an intent, as another app or the system would:
   * MainActivity, when running, gets it as a new intent.
   */
  fun start(intent: Intent) {
    val component = intent.component?.className
    if (component == MainActivity::class.java.name) {
      main.newIntent(intent)
    } else {
      val cls = Class.forName(component!!).asSubclass(Activity::class.java)
      shareActivities.add(Robolectric.buildActivity(cls, intent).setup())
    }
    shadowOf(Looper.getMainLooper()).idle()
    route()
  }

  /** Delivers what the app's activities started: its own activities are started, the rest recorded. */
  private fun route() {
    val activities = listOf<Activity>(activity) + shareActivities.map { it.get() }
    for (a in activities) {
      while (true) {
        val next = shadowOf(a).nextStartedActivity ?: break
        if (next.component?.packageName == app.packageName) start(next) else started.add(next)
      }
    }
    shadowOf(app).nextStartedActivity?.let { if (it.component?.packageName == app.packageName) start(it) else started.add(it) }
    shareActivities.removeAll { it.get().isFinishing.also { done -> if (done) it.pause().stop().destroy() } }
    // Services the app started or stopped, and those that stopped themselves.
    while (true) {
      val intent = shadowOf(app).nextStartedService ?: break
      val name = intent.component!!.className
      val service = services.getOrPut(name) {
        Robolectric.buildService(Class.forName(name).asSubclass(Service::class.java), intent).create()
      }
      service.withIntent(intent).startCommand(0, ++startId)
    }
    while (true) {
      val intent = shadowOf(app).nextStoppedService ?: break
      services.remove(intent.component!!.className)?.destroy()
    }
    services.values.removeAll { service -> shadowOf(service.get()).isStoppedBySelf.also { if (it) service.destroy() } }
  }

  /** The services running now, by class. */
  fun service(cls: Class<out Service>): Service? = services[cls.name]?.get()

  /** Lets time pass until [what] shows, for up to 5 s. */
  fun <T> waitFor(what: String, probe: () -> T?): T {
    repeat(500) {
      probe()?.let { return it }
      pass(10)
    }
    throw AssertionError("no $what")
  }

  /** Another device on the local network announces a service. */
  fun announce(name: String, port: Int, txt: Map<String, String?>, addresses: List<String>, type: String = "_prilevan._udp") {
    LocalNetwork.announce(LocalNetwork.Service(name, type, port, txt, addresses.map(InetAddress::getByName)))
    shadowOf(Looper.getMainLooper()).idle()
  }

  /** That device withdraws the service. */
  fun withdraw(name: String) {
    LocalNetwork.withdraw(name)
    shadowOf(Looper.getMainLooper()).idle()
  }

  /** The default network changes: its interface now has these addresses ("192.0.2.5/24"). */
  fun network(iface: String, addresses: List<String>) {
    val cm = app.getSystemService(ConnectivityManager::class.java)!!
    val net = cm.activeNetwork!!
    val lp = LinkProperties().apply {
      interfaceName = iface
      addresses.forEach { addLinkAddress(LinkAddress(it)) }
    }
    shadowOf(cm).setLinkProperties(net, lp)
    shadowOf(cm).networkCallbacks.forEach { it.onLinkPropertiesChanged(net, lp) }
    shadowOf(Looper.getMainLooper()).idle()
  }

  /** The back camera sees a QR code of [text], drawn with ZXing's encoder, or a frame without one when null. */
  fun camera(text: String?) {
    val code = text?.let { QRCodeWriter().encode(it, BarcodeFormat.QR_CODE, FRAME, FRAME) }
    BackCamera.see(FRAME, FRAME, ByteArray(FRAME * FRAME) { i -> if (code?.get(i % FRAME, i / FRAME) == true) 0 else -1 })
  }

  /** The share activities still open. */
  fun openShareActivities(): List<Activity> = shareActivities.map { it.get() }

  /** Offers a file under a content URI of another app: `content://other.app/<name>`. */
  fun offer(name: String, bytes: ByteArray): Uri = OfferProvider.offer(name, bytes)

  /** Answers the picker that the app opened: the chosen URIs, or a back-out when empty. */
  fun pick(uris: List<Uri>) {
    // Plain starts are recorded too, without a request code.
    val request = waitFor("a picker") { generateSequence { shadowOf(activity).nextStartedActivityForResult }.firstOrNull { it.requestCode >= 0 } }
    val data = Intent()
    if (uris.size == 1) data.data = uris[0]
    else if (uris.isNotEmpty()) {
      data.clipData = ClipData.newRawUri("", uris[0]).also { clip -> uris.drop(1).forEach { clip.addItem(ClipData.Item(it)) } }
    }
    shadowOf(activity).receiveResult(request.intent, if (uris.isEmpty()) Activity.RESULT_CANCELED else Activity.RESULT_OK, data)
    shadowOf(Looper.getMainLooper()).idle()
  }

  /** Answers the last permission prompt: every asked permission granted or denied. */
  fun permission(grant: Boolean) {
    val request = waitFor("a permission prompt") { shadowOf(activity).lastRequestedPermission?.takeIf { it !== answered } }
    answered = request
    if (grant) shadowOf(app).grantPermissions(*request.requestedPermissions)
    else shadowOf(app).denyPermissions(*request.requestedPermissions)
    val result = IntArray(request.requestedPermissions.size) { if (grant) 0 else -1 }
    // The system answers the prompt it was started with through the activity's result dispatch,
    // which also ends Android's request in progress.
    val prompt = generateSequence { shadowOf(activity).nextStartedActivityForResult }.last { it.intent.action == PackageManager.ACTION_REQUEST_PERMISSIONS }
    val data = Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
      .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, result)
    shadowOf(activity).receiveResult(prompt.intent, Activity.RESULT_OK, data)
    shadowOf(Looper.getMainLooper()).idle()
  }

  /**
   * Another app shares into this one while the page polls for share events: returns the share
   * event's object, once the events queued before it are taken.
   */
  fun shareArrives(intent: Intent): JSONObject {
    while (true) {
      val take = post("plugin:files|shareTake")
      waitFor("the share poll") { ShareHost.poll.attached().takeIf { it } }
      answer(take, 50)?.let { continue } // an event that was already queued
      start(intent)
      return answer(take)!!.data.getJSONObject("share")
    }
  }

  /** The page polls share events until one of [kind] ("ended", "copy", …) comes. */
  fun shareEvent(kind: String): JSONObject = waitFor("a $kind event") { call("plugin:files|shareTake").data.optJSONObject(kind) }

  /** The page asks for notification access and the user allows it. */
  fun allowNotifications() {
    val id = post("plugin:host|permissionRequest", json("kind" to "notifications"))
    permission(true)
    val state = answer(id)?.data?.optString("state")
    if (state != "granted") throw AssertionError("notification access answered $state")
  }

  /** Taps the action titled [title] of notification [id], or its body when [title] is null. */
  fun tap(id: Int, title: String? = null) {
    val n = notifications().getValue(id)
    val intent = if (title == null) n.contentIntent else n.actions.first { it.title.toString() == title }.actionIntent
    intent.send()
    shadowOf(Looper.getMainLooper()).idle()
    route()
  }

  /** Swipes notification [id] away. */
  fun dismiss(id: Int) {
    notifications().getValue(id).deleteIntent.send()
    app.getSystemService(NotificationManager::class.java)!!.cancel(id)
    shadowOf(Looper.getMainLooper()).idle()
  }

  /** The notifications shown now, by id. */
  fun notifications(): Map<Int, android.app.Notification> =
    shadowOf(app.getSystemService(NotificationManager::class.java)).activeNotifications.associate { it.id to it.notification }

  /** Sends the activity to the background, or brings it back. */
  fun background(away: Boolean) {
    if (away) main.pause().stop() else main.restart().resume()
    shadowOf(Looper.getMainLooper()).idle()
  }

  /** Closes the app and starts it again from the launcher. */
  fun restart() {
    main.pause().stop().destroy()
    main = Robolectric.buildActivity(MainActivity::class.java).setup()
  }

  companion object {
    private const val FRAME = 240
    private val ANSWER = Regex("""window\["_(\d+)"\]\((.*)\)""", RegexOption.DOT_MATCHES_ALL)

    fun json(vararg pairs: Pair<String, Any?>): JSONObject =
      JSONObject().also { o -> pairs.forEach { (k, v) -> o.put(k, if (v is List<*>) JSONArray(v) else v ?: JSONObject.NULL) } }
  }
}
