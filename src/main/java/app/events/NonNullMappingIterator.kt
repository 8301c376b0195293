/*
 * Maps the elements of a CloseableIterator and drops those whose mapped value is null, closing the
 * source on close.
 */
package app.events

open class NonNullMappingIterator<S, T>(
    private val iterator: CloseableIterator<S>,
    private val closure: (S) -> T
) : CloseableIterator<T> {

    private var pending: Holder<T>? = null

    // Overrides

    override fun hasNext(): Boolean {
        pending?.let { return true }

        // One hasNext call may consume several source elements. For mapped results null, X and Y,
        // it skips the null, stores X as pending and leaves Y unread.
        while (iterator.hasNext()) {
            val mapped = closure(iterator.next()) ?: continue
            pending = Holder(value = mapped)
            return true
        }
        return false
    }

    override fun next(): T {
        if (!hasNext()) throw NoSuchElementException()
        val pending = pending!!
        this.pending = null
        return pending.value
    }

    override fun close() {
        iterator.close()
    }

    // Implementation

    class Holder<T>(val value: T)

    companion object {
        fun <S, T> CloseableIterator<S>.wrap(closure: (S) -> T): CloseableIterator<T> {
            return NonNullMappingIterator(this, closure)
        }
    }

}
