/*
 * Follows file shares from ShareActivity through the files plugin: arrival, verdict, reading the
 * files, staging copies under noBackupFilesDir/prilevan/outgoing/<id>, then commit and report.
 * Three shares run in order on one Device. The first is sent instantly through to "Sent to
 * Laptop". The second is cancelled from its countdown notice while staged. The third is handed to
 * the sheet, where sharePending lists it. Notification 2000 carries the countdown with its Cancel
 * action, and 2001 the result.
 */
package me.prilevan.mobile

import android.content.Intent
import android.net.Uri
import me.prilevan.mobile.Device.Companion.json
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ShareFilesTest {
  /**
   * Builds a SEND_MULTIPLE intent aimed at ShareActivity with any MIME type and the given URIs in
   * EXTRA_STREAM, as another app sharing several files would.
   */
  private fun files(device: Device, uris: List<Uri>) = Intent(device.app, ShareActivity::class.java)
    .setAction(Intent.ACTION_SEND_MULTIPLE).setType("*/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris))

  @Test
  fun fileShareIsStagedAndSentOrHandedToTheSheet() {
    val device = Device()
    device.allowNotifications()
    val a = device.offer("a.txt", "alpha bytes".toByteArray())
    // The -1 byte makes the byte-for-byte read-back below cover a value outside 0..127 as well.
    val b = device.offer("b.bin", byteArrayOf(0, 1, 2, -1))
    val id = device.shareArrives(files(device, listOf(a, b))).getString("id")
    device.call("plugin:files|shareVerdict", json("id" to id, "word" to "instant"))
    device.waitFor("the opened files") { device.call("plugin:files|takeShareFiles", json("id" to id)).data.optJSONArray("items") }
      .let { items -> assertEquals("a.txt", items.getJSONObject(0).getString("name")); assertEquals(4, items.getJSONObject(1).getInt("size")) }
    device.call("plugin:files|shareNotify", json("id" to id, "device" to "Laptop", "what" to "file", "count" to 2))

    val outgoing = File(device.app.noBackupFilesDir, "prilevan/outgoing/$id").apply { mkdirs() }
    for ((index, name) in listOf("a.txt", "b.bin").withIndex()) {
      // Each index is staged into its own file in the outgoing directory with no space reserved;
      // the call answers ok, and completion is checked separately through shareStageStatus.
      assertEquals(true, device.call("plugin:files|shareStage", json("id" to id, "index" to index, "dest" to "$outgoing/$name", "reserveBytes" to 0)).ok)
    }
    // Waits until index 1 reports done, then both copies are read back; takeIf turns any other
    // state into null, so the wait goes on.
    device.waitFor("both copies") { device.call("plugin:files|shareStageStatus", json("id" to id, "index" to 1)).data.optString("state").takeIf { it == "done" } }
    assertArrayEquals("alpha bytes".toByteArray(), File(outgoing, "a.txt").readBytes())
    assertArrayEquals(byteArrayOf(0, 1, 2, -1), File(outgoing, "b.bin").readBytes())
    // The commit comes 5000 ms after the notice; ShareTextTest shows that a commit before that
    // time answers early instead of won.
    device.advance(5000)
    assertEquals("won", device.call("plugin:files|shareCommit", json("id" to id, "engineRunning" to true, "peerOk" to true)).data.getString("result"))
    device.call("plugin:files|shareReport", json("id" to id, "outcome" to "done", "device" to "Laptop"))
    assertEquals("Sent to Laptop", device.notifications()[2001]!!.extras.getCharSequence("android.text").toString())
    assertEquals("done", device.shareEvent("ended").getString("state"))

    // The next one is staged, then cancelled during its countdown: its staged copy goes.
    val cancelId = device.shareArrives(files(device, listOf(a))).getString("id")
    device.call("plugin:files|shareVerdict", json("id" to cancelId, "word" to "instant"))
    device.waitFor("the opened file") { device.call("plugin:files|takeShareFiles", json("id" to cancelId)).data.optJSONArray("items") }
    device.call("plugin:files|shareNotify", json("id" to cancelId, "device" to "Laptop", "what" to "file", "count" to 1))
    val staged = File(device.app.noBackupFilesDir, "prilevan/outgoing/$cancelId").apply { mkdirs() }
    device.call("plugin:files|shareStage", json("id" to cancelId, "index" to 0, "dest" to "$staged/a.txt", "reserveBytes" to 0))
    // Staging this share raises a copy event in state ready before Cancel is tapped on its
    // countdown notice.
    assertEquals("ready", device.shareEvent("copy").getString("state"))
    device.tap(2000, "Cancel")
    assertEquals("cancelled", device.shareEvent("ended").getString("state"))
    // Polls until the staged directory no longer exists; takeIf maps true to null so that waitFor
    // keeps waiting.
    device.waitFor("deletion of the staged copy") { staged.exists().takeIf { !it } }

    // The page sends the next one to the sheet: MainActivity gets the file.
    val sheetId = device.shareArrives(files(device, listOf(b))).getString("id")
    device.call("plugin:files|shareVerdict", json("id" to sheetId, "word" to "sheet"))
    // With the sheet verdict the test stages nothing; the file shows up in sharePending with its
    // original URI and display name.
    val pending = device.waitFor("the shared file") { device.call("plugin:files|sharePending").data.getJSONArray("items").optJSONObject(0) }
    assertEquals(b.toString(), pending.getString("uri"))
    assertEquals("b.bin", pending.getString("name"))
  }
}
