/*
 * Checks the host plugin: key wrapping with hex arguments, window security, permission and
 * notification state across a restart, lifecycle polls, the support mail and closing the app. A
 * request goes through Device.call. When its answer depends on a later user action, it goes
 * through Device.post, then that action, then Device.answer.
 */
package me.prilevan.mobile

import android.content.Intent
import android.provider.Settings
import android.view.WindowManager
import me.prilevan.mobile.Device.Companion.json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HostTest {
  @Test
  fun keysWrapUnwrapAndFailWithTheirCodes() {
    val device = Device()
    for (plain in listOf("cafe", "00ff10")) {
      val wrapped = device.call("plugin:host|keyWrap", json("aad" to "0102", "plaintext" to plain)).data
      val args = json("aad" to "0102", "iv" to wrapped.getString("iv"), "ct" to wrapped.getString("ct"))
      assertEquals(plain, device.call("plugin:host|keyUnwrap", args).data.getString("plaintext"))
      // The ciphertext is bound to the aad: unwrapping with 0103 instead of 0102 fails as
      // unusable. args.put changes args in place, which is harmless because args is rebuilt on
      // each turn.
      assertEquals("unusable", device.call("plugin:host|keyUnwrap", args.put("aad", "0103")).code)
    }
    val kept = device.call("plugin:host|keyWrap", json("aad" to "", "plaintext" to "aa")).data
    // An empty aad is accepted, but the three-character plaintext "abc" is answered unreachable
    // rather than wrapped.
    assertEquals("unreachable", device.call("plugin:host|keyWrap", json("aad" to "", "plaintext" to "abc")).code)
    assertTrue(device.call("plugin:host|keyDelete").ok)
    // After keyDelete, text wrapped earlier can no longer be unwrapped.
    assertEquals("unusable", device.call("plugin:host|keyUnwrap", json("aad" to "", "iv" to kept.getString("iv"), "ct" to kept.getString("ct"))).code)
  }

  @Test
  fun windowPermissionAndNotificationState() {
    val device = Device()
    val flags = { device.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE }
    assertTrue(device.call("plugin:host|setSecure", json("on" to true)).ok)
    assertEquals(WindowManager.LayoutParams.FLAG_SECURE, flags())
    device.call("plugin:host|setSecure", json("on" to false))
    assertEquals(0, flags())

    assertEquals("invalid", device.call("plugin:host|permissionRequest", json("kind" to "telepathy")).code)
    // The request stays open until device.permission answers the permission dialog.
    val denied = device.post("plugin:host|permissionRequest", json("kind" to "notifications"))
    device.permission(false)
    assertEquals("denied", device.answer(denied)!!.data.getString("state"))
    val status = { device.call("plugin:host|notifyStatus").data }
    assertTrue(status().getBoolean("asked"))
    device.allowNotifications()
    assertEquals("granted", status().getString("access"))
    assertTrue(status().getBoolean("notice"))
    device.call("plugin:host|notifyMarkNoticeSeen")
    // Both the asked flag and the seen notice must survive a restart.
    device.restart()
    assertTrue(status().getBoolean("asked"))
    assertFalse(status().getBoolean("notice"))

    assertTrue(device.call("plugin:host|notifySettingsOpen").ok)
    assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, device.started.last().action)
  }

  @Test
  fun lifecycleSupportReportAndClose() {
    val device = Device()
    val next = device.post("plugin:host|lifecycleNext")
    device.background(true)
    device.background(false)
    assertTrue(device.answer(next)!!.data.getBoolean("resumed"))
    // With no further background and resume, this poll runs out within 30 s and reports resumed
    // false.
    assertFalse(device.call("plugin:host|lifecycleNext", waitMs = 30_000).data.getBoolean("resumed"))

    // The report opens a mailto SENDTO intent whose body carries the given version and kind.
    assertTrue(device.call("plugin:host|supportReport", json("version" to "1.2.3", "kind" to "tv")).ok)
    val mail = device.started.last()
    assertEquals(Intent.ACTION_SENDTO, mail.action)
    assertEquals("mailto:", mail.dataString)
    val body = mail.getStringExtra(Intent.EXTRA_TEXT)!!
    assertTrue(body.contains("App version: 1.2.3") && body.contains("Device kind: tv"))

    assertTrue(device.call("plugin:host|closeApp").ok)
    assertTrue(device.activity.isFinishing)
  }
}
