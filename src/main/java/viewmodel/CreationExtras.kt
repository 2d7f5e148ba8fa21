/*
 * Keeps extras in an insertion-ordered map and bases equality, hash and text on that map alone, so
 * instances with equal entries compare equal.
 */
package viewmodel

import java.util.LinkedHashMap

public abstract class CreationExtras {

    @JvmField
    val extras: LinkedHashMap<Any?, Any?> = LinkedHashMap()

    final override fun equals(other: Any?): Boolean {
        if (other is CreationExtras) {
            return extras == other.extras
        }
        return false
    }

    final override fun hashCode(): Int {
        return extras.hashCode()
    }

    final override fun toString(): String {
        return "CreationExtras(extras=$extras)"
    }
}
