/*
 * Runs text shares through the files plugin on one Device. The first arrives as kind text, and a
 * second share is turned away while it is live. It then gets the instant verdict, its text is
 * read, and the 5 s countdown notice is posted. An early commit and then a winning one follow, and
 * the share is reported. A further share is cancelled from its notice. The texts of notifications
 * 2000 and 2001 are checked at each step through the private helper.
 */
package me.prilevan.mobile

import android.content.Intent
import me.prilevan.mobile.Device.Companion.json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ShareTextTest {
  private fun text(device: Device, text: String) = Intent(device.app, ShareActivity::class.java)
    .setAction(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)

  @Test
  fun textShareRunsToItsResultAndASecondOneIsBusy() {
    val device = Device()
    device.allowNotifications()
    val share = device.shareArrives(text(device, "hello there"))
    val id = share.getString("id")
    assertEquals("text", share.getString("kind"))

    // A second share while this one is live is turned away with the busy notice.
    device.start(text(device, "second"))
    assertEquals("Another share is still being sent", text(device, 2001))

    assertEquals("won", device.call("plugin:files|shareVerdict", json("id" to id, "word" to "instant")).data.getString("result"))
    // After the instant verdict no ShareActivity stays open.
    assertTrue(device.openShareActivities().isEmpty())
    assertEquals("hello there", device.call("plugin:files|takeShareText", json("id" to id)).data.getString("text"))
    val notify = device.call("plugin:files|shareNotify", json("id" to id, "device" to "Laptop", "what" to "text", "count" to 1))
    // deadlineMs of 5000 matches the "in 5 s" notice and the advance(5000) that lets the later
    // commit win.
    assertEquals(5000, notify.data.getJSONObject("anchored").getInt("deadlineMs"))
    assertEquals("Sending text to Laptop in 5 s", text(device, 2000))
    // A commit before the deadline answers early and does not send; the same call after the clock
    // moves 5000 ms answers won.
    assertEquals("early", device.call("plugin:files|shareCommit", json("id" to id, "engineRunning" to true, "peerOk" to true)).data.getString("result"))
    device.advance(5000)
    assertEquals("won", device.call("plugin:files|shareCommit", json("id" to id, "engineRunning" to true, "peerOk" to true)).data.getString("result"))
    assertTrue(device.call("plugin:files|shareReport", json("id" to id, "outcome" to "done", "device" to "Laptop")).ok)
    assertEquals("Sent to Laptop", text(device, 2001))
    // An id that names no share is rejected with code invalid rather than answered with a result.
    assertEquals("invalid", device.call("plugin:files|shareVerdict", json("id" to "not-an-id", "word" to "instant")).code)

    // The next share is cancelled from its countdown notice.
    val nextId = device.shareArrives(text(device, "third")).getString("id")
    device.call("plugin:files|shareVerdict", json("id" to nextId, "word" to "instant"))
    device.call("plugin:files|takeShareText", json("id" to nextId))
    // This notice call passes no count, and the countdown notice still offers Cancel.
    device.call("plugin:files|shareNotify", json("id" to nextId, "device" to "Laptop", "what" to "text"))
    device.tap(2000, "Cancel")
    assertEquals("Sending cancelled", text(device, 2001))
    assertEquals("cancelled", device.shareEvent("ended").getString("state"))
  }

  /**
   * Reads android.text of notification id, or null when that notification is absent or has no
   * text.
   */
  private fun text(device: Device, id: Int) = device.notifications()[id]?.extras?.getCharSequence("android.text")?.toString()
}
