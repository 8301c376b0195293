/*
 * Wraps a Long so it can go where an object is needed; value gives it back.
 */
package app.util

/** A Long as an object, e.g. for Message.obj. */
class LongWrapper(private val value: Long) {
    fun value(): Long = value
}
