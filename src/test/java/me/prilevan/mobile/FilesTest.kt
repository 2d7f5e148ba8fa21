/*
 * Covers the files plugin end to end. It picks documents another app offers, stages a copy into
 * the app's outgoing folder and polls its state, and hands received files on by share, save or
 * open. OfferProvider plays the other app, and each outcome is checked by its answer code or by
 * the bytes that arrive.
 */
package me.prilevan.mobile

import android.content.Intent
import android.net.Uri
import me.prilevan.mobile.Device.Companion.json
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FilesTest {
  @Test
  fun pickStageAndHandFilesOn() {
    val device = Device()
    val a = device.offer("a.txt", "alpha bytes".toByteArray())
    val b = device.offer("b.txt", "beta".toByteArray())

    val pick = device.post("plugin:files|pick")
    device.pick(listOf(a, b))
    val items = device.answer(pick)!!.data.getJSONArray("items")
    // "alpha bytes" is 11 bytes and "beta" 4, so the sizes come from the offering provider's
    // query.
    assertEquals(listOf("a.txt" to 11L, "b.txt" to 4L), (0 until 2).map { items.getJSONObject(it).let { o -> o.getString("name") to o.getLong("size") } })
    val cancelled = device.post("plugin:files|pick")
    // Picking nothing answers the pending pick with cancelled.
    device.pick(emptyList())
    assertEquals("cancelled", device.answer(cancelled)!!.code)

    val root = File(device.app.noBackupFilesDir, "prilevan")
    val outgoing = File(root, "outgoing").apply { mkdirs() }
    // The destination lies inside noBackupFilesDir/prilevan/outgoing; a destination elsewhere,
    // such as /tmp/x below, is refused as invalid.
    val stage = json("id" to "s1", "uri" to a.toString(), "dest" to "$outgoing/a.txt", "reserveBytes" to 0)
    assertTrue(device.call("plugin:files|stageStart", stage).ok)
    // stageStart returns at once, so the end of the copy is found by polling stageStatus until its
    // state leaves copying.
    val done = device.waitFor("the copy") { device.call("plugin:files|stageStatus", json("id" to "s1")).data.takeIf { it.getString("state") != "copying" } }
    assertEquals("done", done.getString("state"))
    assertEquals(11, done.getInt("written"))
    assertArrayEquals("alpha bytes".toByteArray(), File(outgoing, "a.txt").readBytes())
    stage.put("id", "s2")
    // The same destination again: the copy ends with code exists, and a.txt is not overwritten.
    device.call("plugin:files|stageStart", stage)
    val exists = device.waitFor("the second copy") { device.call("plugin:files|stageStatus", json("id" to "s2")).data.takeIf { it.getString("state") != "copying" } }
    assertEquals("exists", exists.getString("code"))
    device.call("plugin:files|stageCancel", json("id" to "s2"))
    // After stageCancel the id is no longer known, so its status is invalid.
    assertEquals("invalid", device.call("plugin:files|stageStatus", json("id" to "s2")).code)
    assertEquals("invalid", device.call("plugin:files|stageStart", json("id" to "s3", "uri" to a.toString(), "dest" to "/tmp/x", "reserveBytes" to 0)).code)

    // A received file (the engine's part) goes to other apps through the export provider.
    val got = File(root, "incoming/got.bin").apply { parentFile!!.mkdirs(); writeBytes(byteArrayOf(7, 8, 9)) }
    assertTrue(device.call("plugin:files|exportShare", json("path" to got.path, "name" to "got.bin")).ok)
    // The last started intent carries the send intent as EXTRA_INTENT, as a chooser does; its
    // stream points at the export provider.
    val send = device.started.last().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
    val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
    assertEquals("me.prilevan.mobile.export", uri.authority)
    assertArrayEquals(byteArrayOf(7, 8, 9), device.app.contentResolver.openInputStream(uri)!!.use { it.readBytes() })
    // A file of the app's outside the incoming folder is not handed on.
    assertEquals("invalid", device.call("plugin:files|exportShare", json("path" to "$outgoing/a.txt", "name" to "x")).code)

    // exportSave stays open until a target document is picked, here an empty file offered by
    // OfferProvider, and then writes the received bytes into it.
    val save = device.post("plugin:files|exportSave", json("path" to got.path, "name" to "got.bin"))
    val chosen = device.offer("saved.bin", ByteArray(0))
    device.pick(listOf(chosen))
    assertTrue(device.answer(save)!!.ok)
    assertArrayEquals(byteArrayOf(7, 8, 9), OfferProvider.bytes(chosen))

    // Opening in a viewer is for TVs only.
    assertEquals("failed", device.call("plugin:files|exportOpen", json("path" to got.path, "name" to "got.bin")).code)
    assertTrue(device.call("plugin:files|freeSpace", json("path" to root.path)).data.getLong("availableBytes") > 0)
    // filesDir lies outside the prilevan root, so freeSpace refuses it.
    assertEquals("invalid", device.call("plugin:files|freeSpace", json("path" to device.app.filesDir.path)).code)
  }
}
