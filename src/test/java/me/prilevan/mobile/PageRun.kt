/*
 * The page runner (README): starts the app under Robolectric from MainActivity and plays the
 * file named by -Dpage, one JSON line a step, printing each answer and system event as a line.
 * Not a test of its own: surefire runs it only when asked for with -Dtest=PageRun.
 */
package me.prilevan.mobile

import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PageRun {
  @Test
  fun run() {
    // Without -Dpage the test returns at once and passes with nothing run; blank lines in the
    // script are skipped.
    val lines = File(System.getProperty("page") ?: return).readLines().filter { it.isNotBlank() }
    // -Dfeatures is a comma-separated list of system features turned on before Device starts the
    // app.
    System.getProperty("features")?.split(',')?.forEach {
      shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(it, true)
    }
    val device = Device()
    // cmds maps a posted id to its command for printing; seen keeps each answer's data so later
    // steps can refer to it.
    val cmds = HashMap<Long, String>()
    val seen = HashMap<Long, JSONObject>()
    fun print(a: Device.Answer) {
      seen[a.id] = a.data
      // Prints the answer's own JSON with the command name added.
      println(JSONObject(a.toString()).put("cmd", cmds[a.id]))
    }
    // Runs after every step: it prints the answers device.unclaimed() hands back, then drains the
    // started intents oldest first, so each one is printed once.
    fun flush() {
      for (a in device.unclaimed()) print(a)
      while (device.started.isNotEmpty()) println(JSONObject().put("started", describe(device.started.removeAt(0))))
    }
    for (line in lines) {
      // ${N.a.b} stands for field a.b of the data that answer N carried.
      val step = JSONObject(REF.replace(line) { m ->
        m.groupValues[2].split('.').fold<String, Any?>(seen[m.groupValues[1].toLong()]) { o, k -> (o as? JSONObject)?.opt(k) }.toString()
      })
      try { when {
        step.has("cmd") -> {
          val cmd = step.getString("cmd")
          // Posts, then waits up to waitMs, 10 s by default; an answer that comes later prints
          // nothing here.
          val id = device.post(cmd, step.optJSONObject("payload") ?: JSONObject())
          cmds[id] = cmd
          device.answer(id, step.optLong("waitMs", 10_000))?.let(::print)
        }
        step.has("pass") -> device.pass(step.getLong("pass"))
        step.has("start") -> device.start(intentOf(step.getJSONObject("start")))
        step.has("offer") -> step.getJSONObject("offer").let {
          println(JSONObject().put("offered", device.offer(it.getString("name"), it.getString("text").toByteArray())))
        }
        // Each string is parsed as a Uri, in the form the offer step prints.
        step.has("pick") -> step.getJSONArray("pick").let { a -> device.pick((0 until a.length()).map { Uri.parse(a.getString(it)) }) }
        step.has("permission") -> device.permission(step.getString("permission") == "grant")
        // An empty or missing action is passed as null.
        step.has("tap") -> step.getJSONObject("tap").let { device.tap(it.getInt("id"), it.optString("action").ifEmpty { null }) }
        step.has("dismiss") -> device.dismiss(step.getInt("dismiss"))
        // The transfer engine's part (it is not in this repository): a folder, or a received file.
        step.has("engine") -> step.getJSONObject("engine").let {
          val f = File(it.getString("path"))
          // With text it writes a file and creates its folders; without text it only creates the
          // folder.
          if (it.has("text")) { f.parentFile.mkdirs(); f.writeText(it.getString("text")) } else f.mkdirs()
        }
        step.has("announce") -> step.getJSONObject("announce").let { s ->
          val txt = s.optJSONObject("txt") ?: JSONObject()
          // A JSON null TXT value stays null rather than becoming the string "null"; type defaults
          // to _prilevan._udp and addresses to none.
          device.announce(s.getString("name"), s.getInt("port"), txt.keys().asSequence().associateWith { k -> if (txt.isNull(k)) null else txt.getString(k) },
            s.optJSONArray("addresses")?.let { a -> (0 until a.length()).map(a::getString) } ?: emptyList(), s.optString("type", "_prilevan._udp"))
        }
        step.has("withdraw") -> device.withdraw(step.getString("withdraw"))
        step.has("network") -> step.getJSONObject("network").let { n ->
          val a = n.getJSONArray("addresses")
          device.network(n.getString("iface"), (0 until a.length()).map(a::getString))
        }
        step.has("camera") -> step.getJSONObject("camera").let { device.camera(if (it.isNull("qr")) null else it.getString("qr")) }
        step.has("background") -> device.background(step.getBoolean("background"))
        step.has("restart") -> device.restart()
        // Lists each notification with its id, title, text from the standard extras keys, and
        // action titles.
        step.has("notifications") -> println(JSONObject().put("notifications", JSONArray().also { out ->
          for ((id, n) in device.notifications()) out.put(JSONObject().put("id", id)
            .put("title", n.extras.getCharSequence("android.title")?.toString())
            .put("text", n.extras.getCharSequence("android.text")?.toString())
            .put("actions", JSONArray((n.actions ?: emptyArray()).map { it.title.toString() })))
        }))
        else -> println(JSONObject().put("unknownStep", step))
      } } catch (e: Exception) {
        // A failing step is printed, and the script goes on with the next line.
        println(JSONObject().put("stepFailed", step).put("error", e.toString()))
      }
      flush()
    }
    // Lets late work run for 100 ms before the last flush.
    device.pass(100)
    flush()
  }

  private companion object {
    /**
     * Group 1 is the answer id and group 2 a dotted path of keys.
     */
    val REF = Regex("""\$\{(\d+)\.([\w.]+)}""")
  }

  private fun intentOf(o: JSONObject): Intent {
    val intent = Intent(o.optString("action", Intent.ACTION_MAIN))
    // The activity is named relative to the app package, as in "MainActivity".
    intent.component = ComponentName(RuntimeEnvironment.getApplication(), "me.prilevan.mobile." + o.getString("activity"))
    if (o.has("data")) intent.data = Uri.parse(o.getString("data"))
    if (o.has("type")) intent.type = o.getString("type")
    if (o.has("text")) intent.putExtra(Intent.EXTRA_TEXT, o.getString("text"))
    // ACTION_SEND takes a single stream, so only the first uri is put; other actions get the whole
    // list.
    o.optJSONArray("streams")?.let { a ->
      val uris = (0 until a.length()).map { Uri.parse(a.getString(it)) }
      if (intent.action == Intent.ACTION_SEND) intent.putExtra(Intent.EXTRA_STREAM, uris[0])
      else intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris))
    }
    // Extras are put as strings only.
    o.optJSONObject("extras")?.let { e -> e.keys().forEach { intent.putExtra(it, e.getString(it)) } }
    return intent
  }

  private fun describe(intent: Intent): JSONObject {
    val o = JSONObject().put("action", intent.action)
    intent.dataString?.let { o.put("data", it) }
    intent.type?.let { o.put("type", it) }
    // Nested intents, such as a chooser's target, are described recursively; arrays are joined
    // with commas, and anything else goes through toString.
    intent.extras?.let { b -> o.put("extras", JSONObject().also { e -> b.keySet().forEach { k -> e.put(k, b.get(k).let { v -> if (v is Intent) describe(v) else if (v is Array<*>) v.joinToString() else v.toString() }) } }) }
    return o
  }
}
