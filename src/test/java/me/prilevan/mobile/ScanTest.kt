/*
 * Runs a scan against the test camera. scanStart needs camera permission, places a preview at the
 * given rect and answers with the first scanned code that is a pairing link. It then removes the
 * preview and unbinds the camera. A second scan while one runs answers busy, and the torch can be
 * switched only during a scan.
 */
package me.prilevan.mobile

import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.camera.core.BackCamera
import androidx.camera.view.PreviewView
import me.prilevan.mobile.Device.Companion.json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScanTest {
  @Test
  fun scanAnswersThePairingLinkAndStopsWithTheTorch() {
    val device = Device()
    val rect = json("x" to 10, "y" to 20, "width" to 200, "height" to 150)
    // Camera permission has not yet been granted.
    assertEquals("denied", device.call("plugin:scan|scanStart", rect).code)
    val asked = device.post("plugin:host|permissionRequest", json("kind" to "camera"))
    device.permission(true)
    device.answer(asked)

    val content = device.activity.findViewById<ViewGroup>(android.R.id.content)!!
    val previews = { (0 until content.childCount).map(content::getChildAt).filterIsInstance<PreviewView>() }
    val scan = device.post("plugin:scan|scanStart", rect)
    // Binding finishes after post returns, so the test waits for it.
    device.waitFor("the camera") { BackCamera.bound.takeIf { it.isNotEmpty() } }
    val px = device.activity.resources.displayMetrics.density
    val shown = previews().single().layoutParams as FrameLayout.LayoutParams
    // The rect is in dp: each value times density, truncated, gives the margins and size; at
    // density 2 they would be 20, 40, 400 and 300.
    assertEquals(listOf(10 * px, 20 * px, 200 * px, 150 * px).map { it.toInt() }, listOf(shown.leftMargin, shown.topMargin, shown.width, shown.height))
    device.camera("https://other.example/x")
    device.camera(null)
    // Neither another host's link nor a frame without a code ends the scan, so 300 ms pass without
    // an answer.
    assertNull(device.answer(scan, 300))
    device.camera("https://pair.example/p/abc")
    assertEquals("https://pair.example/p/abc", device.answer(scan)!!.data.getString("link"))
    assertTrue(previews().isEmpty() && BackCamera.bound.isEmpty())
    // Frames may still be closing after the answer, so the test waits for the count to reach zero.
    device.waitFor("every frame closed") { (BackCamera.openFrames.get() == 0).takeIf { it } }

    val second = device.post("plugin:scan|scanStart", rect)
    assertEquals("busy", device.call("plugin:scan|scanStart", rect).code)
    assertTrue(device.call("plugin:scan|setTorch", json("on" to true)).ok)
    // Turning the torch on is awaited, while turning it off is checked at once.
    device.waitFor("the torch") { BackCamera.torch.takeIf { it } }
    assertTrue(device.call("plugin:scan|setTorch", json("on" to false)).ok)
    assertFalse(BackCamera.torch)
    assertTrue(device.call("plugin:scan|scanStop").ok)
    // scanStop answers the pending scan with cancelled and removes its preview.
    assertEquals("cancelled", device.answer(second)!!.code)
    assertTrue(previews().isEmpty() && BackCamera.bound.isEmpty())
    assertEquals("notScanning", device.call("plugin:scan|setTorch", json("on" to true)).code)
  }
}
