package me.prilevan.mobile

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HostInfoTest {
  @Test
  fun pageGetsHostInfoThroughTheBridge() {
    val device = Device()
    val info = device.call("plugin:host|hostInfo")
    assertTrue(info.ok)
    assertEquals(35, info.data.getInt("sdkInt"))
    assertEquals(false, info.data.getBoolean("tv"))
    assertTrue(info.data.getString("noBackupFilesDir").isNotEmpty())
    val missing = device.call("plugin:host|noSuchCommand")
    assertEquals("notFound", missing.code)
  }
}
