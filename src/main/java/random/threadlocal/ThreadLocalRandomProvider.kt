/*
 * Returns the calling thread's ThreadLocalRandom on every call and keeps no state.
 */
package random.threadlocal

import java.util.Random
import java.util.concurrent.ThreadLocalRandom

class ThreadLocalRandomProvider : G2.a_2() {
    override fun a(): Random = ThreadLocalRandom.current()
}
