/*
 * Returns the Random that threadLocalRandom yields; any other type fails the cast.
 */
package random

import java.util.Random

class CachedRandomProvider : G2.a_2() {
    @JvmField
    val threadLocalRandom = C.b_2(1)

    override fun a(): Random = threadLocalRandom.get() as Random
}
