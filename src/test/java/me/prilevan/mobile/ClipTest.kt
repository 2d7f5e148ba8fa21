/*
 * Drives the clip plugin through Device's page calls to follow a private copy's life. While it is
 * pending, a read fails with the "private" code. It clears only for its own handle or once its
 * lifetime passes. A later write by the app or by another app supersedes it, and clearing then
 * leaves that newer text in place.
 */
package me.prilevan.mobile

import android.content.ClipData
import android.content.ClipboardManager
import me.prilevan.mobile.Device.Companion.json
import me.prilevan.mobile.host.PrivateClip
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ClipTest {
  @Test
  fun privateCopyIsHiddenAndClearedOnlyWhileItIsOnTheClipboard() {
    val device = Device()
    // Each read posts a fresh command and waits for it; a failed answer carries its error code, a
    // good one the text.
    val read = { device.call("plugin:clip|read") }
    assertEquals("empty", read().code)
    assertTrue(device.call("plugin:clip|write", json("text" to "hello clip")).ok)
    assertEquals("hello clip", read().data.getString("text"))
    assertTrue(device.call("plugin:clip|privateAvailable").data.getBoolean("available"))

    device.call("plugin:clip|writePrivate", json("text" to "secret", "handle" to "h1"))
    assertEquals("private", read().code)
    // A different handle leaves h1's copy pending.
    device.call("plugin:clip|clearPrivate", json("handle" to "h2"))
    assertEquals("private", read().code)
    device.call("plugin:clip|clearPrivate", json("handle" to "h1"))
    assertEquals("empty", read().code)

    // Another write replaces the private copy: it is left alone.
    device.call("plugin:clip|writePrivate", json("text" to "secret", "handle" to "h2"))
    device.call("plugin:clip|write", json("text" to "mine"))
    device.call("plugin:clip|clearPrivate", json("handle" to "h2"))
    assertEquals("mine", read().data.getString("text"))

    // So does another app's copy.
    device.call("plugin:clip|writePrivate", json("text" to "secret", "handle" to "h3"))
    // Written straight to the system clipboard service, past the plugin, as another app would.
    device.app.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText("other", "theirs"))
    device.call("plugin:clip|clearPrivate", json("handle" to "h3"))
    assertEquals("theirs", read().data.getString("text"))

    // Its time running out clears it.
    device.call("plugin:clip|writePrivate", json("text" to "secret", "handle" to "h4"))
    // Only the main thread's clock moves, by exactly the full lifetime.
    device.advance(PrivateClip.LIFETIME_MS)
    assertEquals("empty", read().code)
  }
}
