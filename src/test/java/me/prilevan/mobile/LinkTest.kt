/*
 * Follows a pairing link from LinkActivity to the page. The page long-polls linkNext and collects
 * the link once with linkTake, which answers busy when two links wait and expired once the
 * lifetime has passed. LinkRules.accepts is checked directly for its host, scheme, character and
 * length rules.
 */
package me.prilevan.mobile

import android.content.Intent
import android.net.Uri
import me.prilevan.mobile.Device.Companion.json
import me.prilevan.mobile.host.LinkRules
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LinkTest {
  private fun open(device: Device, link: String) =
    device.start(Intent(device.app, LinkActivity::class.java).setAction(Intent.ACTION_VIEW).setData(Uri.parse(link)))

  @Test
  fun linkReachesThePageOnce() {
    val device = Device()
    device.call("plugin:link|linkNext", json("timeoutMs" to 1000)) // the start's own signal
    assertFalse(device.call("plugin:link|linkNext", json("timeoutMs" to 1000)).data.getBoolean("pending"))

    val next = device.post("plugin:link|linkNext", json("timeoutMs" to 10_000))
    open(device, "https://pair.example/p/abc")
    assertTrue(device.answer(next)!!.data.getBoolean("pending"))
    // The main activity keeps its launch intent; the link reaches the page only through the
    // plugin.
    assertTrue(device.activity.intent.action == Intent.ACTION_MAIN)
    val taken = device.call("plugin:link|linkTake").data
    assertEquals("https://pair.example/p/abc", taken.getString("link"))
    // remainingMs is at least 1 and at most LIFETIME_MS, since the link has not yet run out.
    assertTrue(taken.getLong("remainingMs") in 1..LinkRules.LIFETIME_MS)
    // A second take finds an empty object, so a link is handed out only once.
    assertEquals(0, device.call("plugin:link|linkTake").data.length())

    open(device, "http://pair.example/p/abc")
    open(device, "https://other.example/p/abc")
    // Plain http and another host are both dropped, which leaves nothing to take.
    assertEquals(0, device.call("plugin:link|linkTake").data.length())

    open(device, "https://pair.example/p/one")
    open(device, "https://pair.example/p/two")
    // When two links arrive before a take, the take reports busy instead of a link.
    assertTrue(device.call("plugin:link|linkTake").data.getBoolean("busy"))

    open(device, "https://pair.example/p/late")
    device.advance(LinkRules.LIFETIME_MS)
    // After the clock advances by the full lifetime, the waiting link is reported as expired.
    assertTrue(device.call("plugin:link|linkTake").data.getBoolean("expired"))
  }

  @Test
  fun onlyExactHostHttpsLinksAreAccepted() {
    assertTrue(LinkRules.accepts("https://pair.example"))
    assertTrue(LinkRules.accepts("https://pair.example?x#y"))
    assertFalse(LinkRules.accepts("https://pair.example.evil.test/p"))
    assertFalse(LinkRules.accepts("https://evilpair.example/p"))
    assertFalse(LinkRules.accepts("https://pair.example/p q"))
    assertFalse(LinkRules.accepts("https://pair.example/é"))
    // MAX characters of path added after the prefix exceed the length limit.
    assertFalse(LinkRules.accepts("https://pair.example/" + "a".repeat(LinkRules.MAX)))
  }
}
