/*
 * Lazily maps each source element to a Closeable value and closes every value once the caller
 * moves on. hasNext maps one element ahead into pending, and next moves it to current. Any later
 * hasNext, next or close first closes current, so a returned value is usable only until the next
 * call.
 */
package app.events

import java.io.Closeable

class CloseableMapIterator<S, T : Closeable> private constructor(
    private val source: Iterator<S>,
    private val mapper: (S) -> T
) : CloseableIterator<T> {

    /**
     * A value mapped ahead by hasNext but not yet returned; close disposes of it as well.
     */
    private var pending: Holder<T>? = null
    private var current: Holder<T>? = null

    // Overrides

    override fun hasNext(): Boolean {
        closeCurrent()
        if (pending != null) return true

        if (!source.hasNext()) return false
        pending = Holder(mapper(source.next()))
        return true
    }

    override fun next(): T {
        closeCurrent()
        if (!hasNext()) throw NoSuchElementException()
        val pending = pending!!
        current = pending
        this.pending = null
        return pending.value
    }

    override fun close() {
        closeCurrent()
        pending?.value?.close()
        pending = null
    }

    // Implementation

    class Holder<T>(val value: T)

    // Closes the item handed out by the previous call to next().
    private fun closeCurrent() {
        current?.value?.close()
        current = null
    }

    companion object {
        fun <S, T : Closeable> Iterator<S>.wrap(closure: (S) -> T): CloseableIterator<T> {
            return CloseableMapIterator(this, closure)
        }
    }

}
