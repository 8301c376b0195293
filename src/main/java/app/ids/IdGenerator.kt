/*
 * An atomic counter gives 1, 2, 3 and so on, never repeating across threads; Default is one shared
 * series.
 */
package app.ids

import java.util.concurrent.atomic.AtomicInteger

/** Hands out ids that are unique among those it has given, e.g. for handler message codes. */
class IdGenerator {
    private val lastId = AtomicInteger()

    fun nextId(): Int = lastId.incrementAndGet()

    companion object {
        val Default = IdGenerator()
    }
}
