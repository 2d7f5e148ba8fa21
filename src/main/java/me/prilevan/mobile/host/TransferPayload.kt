/*
 * Turns one decoded message map into a TransferMsg, or null if any part of it breaks the expected
 * shape, so no partly checked message is ever returned. A map whose kind is "transfer" but which
 * has neither tref nor state goes to parseMore as a count-only message. Every other map is checked
 * as a full snapshot: keys against KEYS, then tref and rev, the state, and the ops against what
 * that state allows. After that come the text fields, the numeric ranges, and the fields that may
 * appear only in certain states.
 */
package me.prilevan.mobile.host

import kotlin.math.abs

/**
 * Validates decoded transfer payloads. The decoded value is untrusted input,
 * and any shape violation rejects the whole message.
 *
 *  - a state message is a full snapshot of one transfer;
 *  - a "more" message carries only the counts of further transfers.
 */
internal object TransferPayload {
    /** Longest accepted name, in code points. */
    const val NAME_LIMIT = 48
    /** Longest accepted device name, in code points. */
    const val DEVICE_LIMIT = 24
    /** Largest count a "more" message may carry. */
    const val MORE_MAX = 999
    /** Largest accepted size, 2^53. */
    const val SIZE_MAX = 9007199254740992L

    /**
     * Values accepted for "by"; parse accepts the field only when the state is PAUSED.
     */
    val BY = setOf("user", "other", "space")
    /**
     * Values accepted for "reason"; parse requires exactly one of these when the state is FAILED
     * and rejects any reason otherwise.
     */
    val REASONS = setOf(
        "refused",
        "space",
        "limit",
        "changed",
        "expired",
        "damaged",
        "protocol",
        "storage",
        "untrusted",
        "timeout",
        "other",
    )
    /**
     * The global op list; each op must also be in opsAllowed for the message's state.
     */
    val OPS = setOf("accept", "pause", "resume", "cancel", "save", "review")

    /**
     * Any key outside this set rejects a snapshot; parseMore checks its own exact key set instead.
     */
    private val KEYS = setOf(
        "kind",
        "tref",
        "rev",
        "state",
        "name",
        "device",
        "size",
        "permille",
        "expires",
        "ops",
        "by",
        "reason",
        "handled",
        "noService"
    )

    /** The ops a transfer in the given state may offer. */
    private fun opsAllowed(state: TState): Set<String> = when (state) {
        TState.OFFERED -> setOf("accept", "review")
        TState.RECEIVING -> setOf("pause", "cancel")
        TState.WAITING -> setOf("cancel")
        TState.PAUSED -> setOf("resume", "cancel")
        TState.FINISHED -> setOf("save")
        // Every other state carries no action at all.
        else -> emptySet()
    }

    /**
     * Rejects fractional, infinite and NaN doubles (NaN never equals its floor), plus strings,
     * booleans and any other type: 3.0 gives 3, while 3.5 gives null. Doubles are capped at 2^53,
     * past which a double can no longer hold every whole number.
     */
    private fun whole(it: Any?): Long? = when (it) {
        // A whole number may decode as an Int, a Long or an integral Double.
        is Int -> it.toLong()
        is Long -> it
        is Double -> if (it == Math.floor(it) && !it.isInfinite() && abs(it) <= 9007199254740992.0) it.toLong() else null
        else -> null
    }

    /**
     * Whether [v] is a string of at most [limit] code points without controls,
     * format or private-use characters, surrogates, line or paragraph
     * separators, variation selectors other than U+FE0F, or quote marks.
     */
    fun textOk(v: Any?, limit: Int): Boolean {
        // A missing or non-String value fails, so every field checked here is required.
        val text = v as? String ?: return false
        // Counted in code points.
        if (text.codePointCount(0, text.length) > limit) return false
        var i = 0
        while (i < text.length) {
            val cp = text.codePointAt(i)
            // Stepping by charCount treats a surrogate pair as one code point, while a lone
            // surrogate comes back as itself and is rejected by its SURROGATE type.
            i += Character.charCount(cp)
            // The emoji presentation selector is allowed, the other variation selectors are not.
            if (cp == 0xFE0F) continue
            // U+FE0F has already continued above, so only U+FE00 to U+FE0E reach this return.
            if (cp in 0xFE00..0xFE0F) return false
            if (cp == 0x22 || cp in 0x201C..0x201F || cp == 0xAB ||
                cp == 0xBB || cp == 0x2033 || cp == 0x2036
            ) return false
            // getType returns an Int, but the Character type constants are Bytes, so it is
            // narrowed to compare them.
            when (Character.getType(cp).toByte()) {
                Character.CONTROL, Character.FORMAT, Character.PRIVATE_USE, Character.SURROGATE,
                Character.LINE_SEPARATOR, Character.PARAGRAPH_SEPARATOR -> return false
            }
        }
        return true
    }

    fun parse(m: Map<String, Any?>): TransferMsg? {
        if (m["kind"] != "transfer") return null
        // The count-only path is taken only when both keys are absent; a map with just one of them
        // is checked as a snapshot.
        if (!m.containsKey("tref") && !m.containsKey("state"))
            return parseMore(m)
        if (m.keys.any { it !in KEYS }) return null

        val tref = m["tref"] as? String
        if (!TransferIds.validTref(tref) || tref == null) return null
        val rev = whole(m["rev"]) ?: return null
        if (rev < 0) return null
        val state = TState.of(m["state"]) ?: return null
        // Ops that are absent or not a list leave ops null. The return inside let leaves parse
        // itself, and duplicate ops collapse in the set.
        val ops = (m["ops"] as? List<*>)?.let { raw ->
            val own = opsAllowed(state)
            if (!raw.all { it is String && it in OPS && it in own }) return null
            raw.map { it as String }.toSet()
        }

        // A GONE message carries only kind, tref, rev and state, so an ops list present here still
        // fails the key check.
        if (state == TState.GONE) {
            if (m.keys.any { it !in setOf("kind", "tref", "rev", "state") }) return null
            return TransferMsg.Gone(tref, rev)
        }

        if (!textOk(m["name"], NAME_LIMIT)) return null
        if (!textOk(m["device"], DEVICE_LIMIT)) return null

        val size = whole(m["size"]) ?: return null
        // Size must lie between 0 and 2^53; permille must lie between 0 and 1000.
        if (size < 0 || size > SIZE_MAX) return null
        val permille = whole(m["permille"]) ?: return null
        if (permille < 0 || permille > 1000) return null
        // A state snapshot must carry its ops.
        if (ops == null) return null

        // A "by" key holding null counts as absent, and a present value is allowed only on PAUSED.
        val by = m["by"]?.let { if (it !is String || it !in BY) return null else it }
        if (by != null && state != TState.PAUSED) return null
        val reason = m["reason"]?.let { if (it !is String || it !in REASONS) return null else it }
        val needsReason = state == TState.FAILED
        // This rejects both a FAILED message with no reason and a non-FAILED message with one. For
        // example, RECEIVING with reason "timeout" has a reason, so the left side is false, and
        // needsReason is false: false == false, and it is rejected.
        if ((reason == null) == needsReason) return null

        // Expires is optional but allowed only on FINISHED, and it must be a non-negative whole
        // number.
        val expires = m["expires"]?.let { raw ->
            if (state != TState.FINISHED) return null
            whole(raw).let { if (it == null || it < 0) return null else it }
        }

        // A missing or null flag becomes false in the built message.
        val handled = m["handled"]
        val noService = m["noService"]
        if (handled != null && handled !is Boolean) return null
        if (noService != null && noService !is Boolean) return null

        // The String casts cannot throw, because textOk returned true for name and device only if
        // both are Strings.
        return TransferMsg.State(
            tref = tref,
            rev = rev,
            state = state,
            name = m["name"] as String,
            device = m["device"] as String,
            size = size,
            permille = permille.toInt(),
            expires = expires,
            ops = ops,
            by = by as String?,
            reason = reason as String?,
            handled = handled == true,
            noService = noService == true,
        )
    }

    /**
     * The key set must match exactly. With more=5, need=2 passes, while need=6 fails because need
     * may not exceed more; more is capped at MORE_MAX, so toInt cannot overflow.
     */
    private fun parseMore(json: Map<String, Any?>): TransferMsg? {
        if (json.keys != setOf("kind", "rev", "more", "need")) return null
        val rev = whole(json["rev"]) ?: return null
        val more = whole(json["more"]) ?: return null
        val need = whole(json["need"]) ?: return null
        if (rev < 0 || more < 0 || more > MORE_MAX || need < 0 ||
            need > more
        ) return null
        return TransferMsg.More(rev, more.toInt(), need.toInt())
    }
}
