/*
 * Wraps a CloseableIterator and applies closure to an element only when next is called. hasNext
 * and close go straight to the wrapped iterator, so closing this iterator closes the source.
 */
package app.events

open class MappingIterator<S, T>(
    private val iterator: CloseableIterator<S>,
    private val closure: (S) -> T
) : CloseableIterator<T> {

    // Overrides

    override fun hasNext(): Boolean {
        return iterator.hasNext()
    }

    override fun next(): T {
        return closure(iterator.next())
    }

    override fun close() {
        iterator.close()
    }

    companion object {
        fun <S, T> CloseableIterator<S>.wrap(closure: (S) -> T): CloseableIterator<T> {
            return MappingIterator(this, closure)
        }
    }

}
