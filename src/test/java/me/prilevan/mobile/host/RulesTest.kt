package me.prilevan.mobile.host

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the jobs rest on, where a fault would not show in the jobs' own runs. */
class RulesTest {
  private val tref = "0123456789abcdef0123456789abcdef"

  private fun snapshot(state: String, vararg more: Pair<String, Any?>) = mapOf<String, Any?>(
    "kind" to "transfer", "tref" to tref, "rev" to 3, "state" to state, "name" to "a.jpg",
    "device" to "Laptop", "size" to 10, "permille" to 0, "ops" to emptyList<String>(),
  ) + more

  @Test
  fun transferFramesAreCheckedWhole() {
    assertNotNull(TransferPayload.parse(snapshot("receiving", "ops" to listOf("pause", "cancel"))))
    // An op the state does not allow, a reason outside FAILED, a FAILED without one.
    assertNull(TransferPayload.parse(snapshot("receiving", "ops" to listOf("accept"))))
    assertNull(TransferPayload.parse(snapshot("receiving", "reason" to "space")))
    assertNull(TransferPayload.parse(snapshot("failed")))
    assertNotNull(TransferPayload.parse(snapshot("failed", "reason" to "space")))
    // by only on PAUSED; expires only on FINISHED; numbers whole and in range.
    assertNull(TransferPayload.parse(snapshot("receiving", "by" to "user")))
    assertNotNull(TransferPayload.parse(snapshot("paused", "by" to "user")))
    assertNull(TransferPayload.parse(snapshot("receiving", "expires" to 5)))
    assertNull(TransferPayload.parse(snapshot("receiving", "permille" to 1001)))
    assertNull(TransferPayload.parse(snapshot("receiving", "size" to 1.5)))
    assertNotNull(TransferPayload.parse(snapshot("receiving", "size" to 2.0)))
    // Names without quotes or controls; GONE carries nothing else.
    assertNull(TransferPayload.parse(snapshot("receiving", "name" to "a\"b")))
    assertNull(TransferPayload.parse(snapshot("gone")))
    assertNotNull(TransferPayload.parse(mapOf("kind" to "transfer", "tref" to tref, "rev" to 1, "state" to "gone")))
    // The count-only frame: need may not exceed more.
    assertNotNull(TransferPayload.parse(mapOf("kind" to "transfer", "rev" to 1, "more" to 5, "need" to 2)))
    assertNull(TransferPayload.parse(mapOf("kind" to "transfer", "rev" to 1, "more" to 5, "need" to 6)))
  }

  @Test
  fun routesAndActionResults() {
    assertEquals(tref, NotifyRules.routeTref("offers", tref))
    assertNull(NotifyRules.routeTref("clipboard", tref))
    assertNull(NotifyRules.routeTref("offers", "nope"))
    assertEquals(NotifyRules.TransferToast.UNCONFIRMED, NotifyRules.transferToast(null))
    assertEquals(NotifyRules.TransferToast.GONE, NotifyRules.transferToast("whatever"))

    var now = 0L
    val state = ActionState { now }
    // Nothing is pushed while no poll is live.
    assertNull(state.pushTransfer("pause", tref))
    state.polling(true)
    assertNull(state.pushTransfer("explode", tref))
    val waiter = state.pushTransfer("pause", tref)!!
    // A copy result is no transfer result: it reads as gone.
    state.answer(waiter.id, "copied")
    assertEquals("gone", waiter.await(0))
    state.route("save", null)
    state.route("offers", tref)
    now += ActionState.MAX_AGE_MS + 1
    // The aged entry is dropped; the route comes once.
    assertEquals(ActionState.Taken.Route("offers", tref), state.take())
    assertNull(state.take())
  }

  @Test
  fun sharesAreClassifiedBeforeTheyArrive() {
    fun extras(action: String?, text: String? = null, streams: List<ShareRules.UriInfo>? = null) = object : ShareRules.Extras {
      override val action = action
      override fun text() = text
      override fun streams() = streams
    }
    val own = setOf("me.prilevan.mobile.export")
    val theirs = ShareRules.UriInfo("content", "other.app", 30)
    assertTrue(ShareRules.classify(extras("android.intent.action.VIEW", "x"), own) is ShareRules.Classified.Ignore)
    assertTrue(ShareRules.classify(extras("android.intent.action.SEND", ""), own) is ShareRules.Classified.Ignore)
    // The app's own files and non-content URIs are not taken back in.
    val mine = ShareRules.classify(extras("android.intent.action.SEND_MULTIPLE", streams = listOf(theirs, ShareRules.UriInfo("content", "ME.prilevan.mobile.export", 30), ShareRules.UriInfo("file", null, 10))), own)
    mine as ShareRules.Classified.Files
    assertEquals(listOf(0), mine.valid)
    assertFalse(mine.instantOk)
    // Streams win over text; text past the limit is too large.
    assertTrue(ShareRules.classify(extras("android.intent.action.SEND", "t", listOf(theirs)), own) is ShareRules.Classified.Files)
    assertTrue(ShareRules.classify(extras("android.intent.action.SEND", "x".repeat(ShareRules.TEXT_MAX_BYTES + 1)), own) is ShareRules.Classified.TooLarge)
    assertFalse(ShareRules.sizesOk(listOf(1L, null)))
  }
}
