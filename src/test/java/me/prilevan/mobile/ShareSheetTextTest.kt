/*
 * Checks that plain text shared with the sheet verdict is held rather than sent. shareTake names
 * the share's id under sheetText, and takeSheetText hands the text out once. After that, its
 * answer carries no text key.
 */
package me.prilevan.mobile

import android.content.Intent
import me.prilevan.mobile.Device.Companion.json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ShareSheetTextTest {
  @Test
  fun textForTheSheetIsHeldForTakeSheetText() {
    val device = Device()
    val id = device.shareArrives(Intent(device.app, ShareActivity::class.java)
      .setAction(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "for the sheet")).getString("id")
    device.call("plugin:files|shareVerdict", json("id" to id, "word" to "sheet"))
    // shareTake reports the held text only by its id; the text itself comes from takeSheetText.
    assertEquals(id, device.call("plugin:files|shareTake").data.getJSONObject("sheetText").getString("id"))
    assertEquals("for the sheet", device.call("plugin:files|takeSheetText").data.getString("text"))
    // Handed out once.
    assertFalse(device.call("plugin:files|takeSheetText").data.has("text"))
  }
}
