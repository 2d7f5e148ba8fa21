/*
 * Drives the discovery plugin through Device. Announced and withdrawn services reach a browse as
 * event batches that discoveryNext drains, and network changes wake a parked networkNext poll.
 * Each wait calls discoveryNext again and again until enough events have piled up, since one call
 * may return only part of them.
 */
package me.prilevan.mobile

import me.prilevan.mobile.Device.Companion.json
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DiscoveryTest {
  @Test
  fun browsingFindsResolvesAndLosesServices() {
    val device = Device()
    // Publishing is not offered: capabilities report canPublish false, and nsdPublish answers with
    // the code unsupported.
    assertFalse(device.call("plugin:discovery|nsdCapabilities").data.getBoolean("canPublish"))
    assertEquals("unsupported", device.call("plugin:discovery|nsdPublish").code)
    // The laptop is announced before the browse starts and must still be found; its null TXT value
    // and its three addresses are checked below.
    device.announce("laptop", 4242, mapOf("v" to "1", "flag" to null), listOf("192.0.2.10", "127.0.0.1", "fe80::1"))
    device.call("plugin:discovery|nsdBrowseStart")
    device.announce("tablet", 5353, mapOf("id" to "ab"), listOf("192.0.2.11"))
    val events = ArrayList<JSONObject>()
    // The lambda returns null until at least two events have been gathered across polls, so
    // waitFor keeps polling; each discoveryNext batch is appended to the list, not put in its
    // place.
    device.waitFor("both services") {
      val batch = device.call("plugin:discovery|discoveryNext").data.getJSONArray("events")
      (0 until batch.length()).forEach { events.add(batch.getJSONObject(it)) }
      events.takeIf { it.size >= 2 }
    }
    val laptop = events.first { it.getString("instance") == "laptop" }
    assertEquals("resolved", laptop.getString("kind"))
    assertEquals(4242, laptop.getInt("port"))
    // The announced value "1" is expected back as "31", and the valueless flag as a null v, in the
    // order they were announced.
    assertEquals("""[{"k":"v","v":"31"},{"k":"flag","v":null}]""", laptop.getJSONArray("txt").toString())
    assertEquals("""["192.0.2.10"]""", laptop.getJSONArray("addrs").toString())
    assertEquals(5353, events.first { it.getString("instance") == "tablet" }.getInt("port"))

    // The browse and the instance's own callback each report the removal, the latter from a worker.
    device.withdraw("tablet")
    val removed = ArrayList<JSONObject>()
    device.waitFor("both removals") {
      val batch = device.call("plugin:discovery|discoveryNext").data.getJSONArray("events")
      (0 until batch.length()).forEach { removed.add(batch.getJSONObject(it)) }
      removed.takeIf { it.size >= 2 }
    }
    // distinct folds the two matching reports into one pair, so the assertion holds only if both
    // are removals of the tablet.
    assertEquals(listOf("removed" to "tablet"), removed.map { it.getString("kind") to it.getString("instance") }.distinct())

    // A poll parked before nsdBrowseStop must be answered by the stop with an empty batch.
    val parked = device.post("plugin:discovery|discoveryNext")
    device.call("plugin:discovery|nsdBrowseStop")
    assertEquals(0, device.answer(parked)!!.data.getJSONArray("events").length())

    // Closed while an instance is watched, the app leaves no callback behind: the laptop's next
    // announcement reaches nothing of it.
    device.call("plugin:discovery|nsdBrowseStart")
    device.waitFor("the laptop again") { device.call("plugin:discovery|discoveryNext").data.getJSONArray("events").takeIf { it.length() > 0 } }
    // No assertion follows; the step passes as long as the announcement after the restart
    // completes.
    device.restart()
    device.announce("laptop", 4243, emptyMap(), listOf("192.0.2.10"))
  }

  @Test
  fun networkChangesWakeTheLongPoll() {
    val device = Device()
    val snapshot = device.call("plugin:discovery|networkSnapshot").data
    val seq = snapshot.getLong("seq")
    // The poll asks for changes after seq and stays open; pass(100) lets it park before the change
    // arrives.
    val next = device.post("plugin:discovery|networkNext", json("since" to seq))
    device.pass(100)
    device.network("wlan0", listOf("192.0.2.5/24", "fe80::5/64"))
    val changed = device.answer(next)!!.data
    // One interface change raises seq by exactly one; only the IPv4 address is kept, with its /24
    // prefix stripped.
    assertEquals(seq + 1, changed.getLong("seq"))
    assertEquals("""[{"iface":"wlan0","ip":"192.0.2.5"}]""", changed.getJSONArray("addresses").toString())
    // Without a change, the poll answers the current state once its 25 s are up.
    val idle = device.post("plugin:discovery|networkNext", json("since" to seq + 1))
    device.pass(100)
    device.advance(25_000)
    assertEquals(seq + 1, device.answer(idle)!!.data.getLong("seq"))
  }
}
