/*
 * Stores at most two distinct ids in a list kept in press order. Removing the first shifts the
 * second to the front, and any further id is refused until one of the two is removed.
 */
package app.gesture

/**
 * Keeps the ids of the first two pointers down, in the order they went down. When the first
 * lifts, the second becomes first.
 */
class PointerIdTracker<T> {
    private val ids = mutableListOf<T>()

    /** False when the id is already tracked or two are. */
    fun add(id: T): Boolean = (ids.size < 2 && id !in ids) && ids.add(id)

    /** False when the id was not tracked. */
    fun remove(id: T): Boolean = ids.remove(id)

    fun first(): T? = ids.getOrNull(0)

    fun second(): T? = ids.getOrNull(1)

    fun clear() {
        ids.clear()
    }
}
