/*
 * Checks what starting the app gives the page on a Device: hostInfo's fields, one command from
 * each of several plugins, notFound for an unknown command or plugin, and the window's
 * edge-to-edge setup. The other two tests set the leanback feature or the night qualifier before
 * the Device is built. They then check the WebView's user agent token, the decor background color,
 * focus and hostInfo's tv flag, as a TV and as a phone in dark mode.
 */
package me.prilevan.mobile

import android.graphics.drawable.ColorDrawable
import android.view.WindowInsetsController
import android.view.WindowManager
import android.webkit.WebView
import me.prilevan.mobile.host.FormFactor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class StartTest {
  @Test
  fun startLoadsEveryPluginAndAnswersThePage() {
    val device = Device()
    val info = device.call("plugin:host|hostInfo")
    assertTrue(info.ok)
    assertEquals(35, info.data.getInt("sdkInt"))
    assertEquals(device.app.noBackupFilesDir.absolutePath, info.data.getString("noBackupFilesDir"))
    assertFalse(info.data.getBoolean("tv"))
    // Each entry is plugin|command; one ok call per plugin shows that each listed plugin is loaded
    // and answers.
    for (cmd in listOf("clip|privateAvailable", "files|sharePending", "link|linkTake", "service|state", "discovery|nsdCapabilities")) {
      assertTrue(cmd, device.call("plugin:$cmd").ok)
    }
    // PluginManager.runCommand rejects with code notFound both a missing command in a loaded
    // plugin and a plugin name it does not hold.
    assertEquals("notFound", device.call("plugin:host|noSuchCommand").code)
    assertEquals("notFound", device.call("plugin:nothing|hostInfo").code)
    // Edge to edge: content into the cutout, dark bar icons on the light system bars.
    val window = device.activity.window
    assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS, window.attributes.layoutInDisplayCutoutMode)
    assertEquals(LIGHT_BARS, window.insetsController!!.systemBarsAppearance and LIGHT_BARS)
  }

  @Test
  fun tvGetsItsBackgroundUserAgentAndFocus() {
    // The leanback feature is set on the package manager before Device() is built, so the activity
    // starts as on a TV.
    shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature("android.software.leanback", true)
    val device = Device()
    val webView = device.activity.webView as WebView
    assertTrue(webView.settings.userAgentString.endsWith(FormFactor.TV_UA_TOKEN))
    assertEquals(FormFactor.TV_BACKGROUND, (device.activity.window.decorView.background as ColorDrawable).color)
    assertTrue(webView.isFocusable)
    assertTrue(device.call("plugin:host|hostInfo").data.getBoolean("tv"))
  }

  @Test
  @Config(qualifiers = "night")
  fun phoneInDarkModeIsNoTv() {
    val device = Device()
    val webView = device.activity.webView as WebView
    assertFalse(webView.settings.userAgentString.orEmpty().contains(FormFactor.TV_UA_TOKEN))
    // The background need not be a ColorDrawable at all, so this only fails when it is one and has
    // the TV color.
    assertFalse(device.activity.window.decorView.background is ColorDrawable &&
      (device.activity.window.decorView.background as ColorDrawable).color == FormFactor.TV_BACKGROUND)
    // In dark mode the bar icons are light.
    assertEquals(0, device.activity.window.insetsController!!.systemBarsAppearance and LIGHT_BARS)
  }

  private companion object {
    /**
     * Joins both light-bar flags, so a masked value equal to LIGHT_BARS means dark icons on both
     * status and navigation bars, and 0 means neither.
     */
    const val LIGHT_BARS = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS or WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
  }
}
