/*
 * Feeds transfer frames to notifyTransfer and follows them into notifications and back to the
 * page. Frames with an unknown key or a bad tref are refused. A valid receiving frame posts child
 * notification 1000 and a summary, and a tap on Pause reaches a pending notifyActionNext poll. The
 * page's refused answer shows a toast, a failed frame rewrites the child, and a SHOW_OFFERS intent
 * returns to the poll as an offers route. All steps share one tref and one Device, so their order
 * matters.
 */
package me.prilevan.mobile

import android.app.Notification
import android.content.Intent
import me.prilevan.mobile.Device.Companion.json
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class TransferTest {
  /**
   * 32 hex characters; the frame at 284 swaps it for xyz and is refused.
   */
  private val tref = "0123456789abcdef0123456789abcdef"

  /**
   * Builds a full receiving-style snapshot for tref at 1 MiB and 250 permille; the more pairs are
   * appended after the fixed keys.
   */
  private fun frame(rev: Int, state: String, vararg more: Pair<String, Any?>) = json(
    "kind" to "transfer", "tref" to tref, "rev" to rev, "state" to state, "name" to "photo.jpg",
    "device" to "Laptop", "size" to 1_048_576, "permille" to 250, *more,
  )

  @Test
  fun framesBecomeNotificationsAndTheirActionsReachThePage() {
    val device = Device()
    device.allowNotifications()
    val send = { f: JSONObject -> device.call("plugin:host|notifyTransfer", f).data.getBoolean("accepted") }
    // One unknown key, bogus, makes the whole frame refused even though every other field is
    // valid.
    assertFalse(send(frame(1, "receiving", "ops" to listOf("pause", "cancel"), "bogus" to 1)))
    assertFalse(send(frame(1, "receiving", "ops" to listOf("pause")).put("tref", "xyz")))
    device.background(true)
    device.advance(5_000)
    // With the app in the background and no frame accepted, no notification appears even after 5
    // s.
    assertTrue(device.notifications().isEmpty())

    assertTrue(send(frame(1, "receiving", "ops" to listOf("pause", "cancel"))))
    val child = device.waitFor("the child and the summary") { device.notifications().takeIf { it.size == 2 } }[1000]!!
    assertEquals("Receiving", child.extras.getString(Notification.EXTRA_TITLE))
    // permille 250 shows as 25% in the text and as 250 in EXTRA_PROGRESS.
    assertTrue(child.extras.getCharSequence(Notification.EXTRA_TEXT).toString().let { it.contains("photo.jpg") && it.contains("25%") })
    assertEquals(250, child.extras.getInt(Notification.EXTRA_PROGRESS))

    // Pause, tapped on the notification, reaches the page's action poll; its answer ends the wait.
    val poll = device.post("plugin:host|notifyActionNext")
    device.pass(100)
    device.tap(1000, "Pause")
    val action = device.answer(poll)!!.data.getJSONObject("transfer")
    assertEquals("pause" to tref, action.getString("op") to action.getString("tref"))
    // Answering the action with refused makes the app show the toast "The transfer refused this".
    device.call("plugin:host|notifyActionAnswer", json("id" to action.getLong("id"), "result" to "refused"))
    device.waitFor("the toast") { ShadowToast.getTextOfLatestToast() }.let { assertEquals("The transfer refused this", it) }

    // rev 2 moves the same tref to failed with reason space and no ops left.
    assertTrue(send(frame(2, "failed", "ops" to emptyList<String>(), "reason" to "space")))
    device.waitFor("the failure") { device.notifications()[1000]?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()?.takeIf { "space" in it } }
    device.dismiss(1000)
    device.advance(5_000)
    // Dismissing the child and waiting 5 s leaves no notification, so the summary goes as well.
    assertTrue(device.notifications().isEmpty())

    // A tap that opens the offers brings its tref to the poll as a route.
    device.background(false)
    // The tref travels in extra.TREF, and the poll returns it together with the route offers.
    device.start(Intent(device.app, MainActivity::class.java).setAction("me.prilevan.mobile.action.SHOW_OFFERS").putExtra("me.prilevan.mobile.extra.TREF", tref))
    val route = device.call("plugin:host|notifyActionNext").data
    assertEquals("offers" to tref, route.getString("route") to route.getString("tref"))
  }
}
