/*
 * Drives the sync service through the page's service commands on one Device and checks that it
 * runs while a reason stands, either pairing or a start. The steps go in one order: pairing start,
 * start, a tap on Stop in notification 100, pairing stop, then the user-level start and stop.
 * After each step the test checks the state word, the notification text and whether SyncService
 * exists.
 */
package me.prilevan.mobile

import me.prilevan.mobile.Device.Companion.json
import me.prilevan.mobile.host.SyncService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ServiceTest {
  @Test
  fun serviceRunsWhileAReasonWantsIt() {
    val device = Device()
    val state = { device.call("plugin:service|state").data.getString("state") }
    // Reads the body text of notification 100, the service's notice; it is null when that
    // notification is not posted.
    val text = { device.notifications()[100]?.extras?.getCharSequence("android.text")?.toString() }
    assertEquals("stopped", state())
    assertEquals("running", device.call("plugin:service|pairingStart").data.getString("state"))
    device.pass(50)
    assertEquals("Pairing with a new device", text())
    assertEquals("running", device.call("plugin:service|start").data.getString("state"))
    device.pass(50)
    assertEquals("Ready to receive from your devices", text())

    // The notification's Stop drops the standing reason; pairing keeps the service.
    device.tap(100, "Stop")
    assertEquals("Pairing with a new device", text())
    assertNotNull(device.service(SyncService::class.java))
    device.call("plugin:service|pairingStop")
    device.pass(50)
    assertNull(device.service(SyncService::class.java))
    assertEquals("userStopped", state())
    // Once the state is userStopped, a plain start answers userStopped and does not run the
    // service; only startByUser brings back running.
    assertEquals("userStopped", device.call("plugin:service|start").data.getString("state"))
    assertEquals("running", device.call("plugin:service|startByUser").data.getString("state"))

    assertEquals("on", device.call("plugin:service|setTransfer", json("on" to true)).data.getString("result"))
    assertEquals("off", device.call("plugin:service|setTransfer", json("on" to false)).data.getString("result"))
    assertEquals("userStopped", device.call("plugin:service|stopByUser").data.getString("state"))
    device.pass(50)
    assertNull(device.notifications()[100])
    assertEquals("stopped", device.call("plugin:service|stop").data.getString("state"))
  }
}
