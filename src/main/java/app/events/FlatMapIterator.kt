/*
 * Flattens a closeable iterator of sources into one stream of elements by expanding each source
 * through transform. hasNext looks ahead one element and buffers it, so repeated hasNext calls
 * never advance. Sources whose expansion is empty are skipped. Closing closes only the outer
 * source.
 */
package app.events

class FlatMapIterator<S, T>(
    private val source: CloseableIterator<S>,
    private val transform: (S) -> Iterator<T>
) : CloseableIterator<T> {
    companion object FlatMapFactory {
        fun <S, T> create(
            source: CloseableIterator<S>,
            closure: (S) -> Iterator<T>): CloseableIterator<T> {
            return FlatMapIterator(
                source,
                closure
            )
        }
    }

    override fun close() {
        source.close()
    }

    private var currentIterator: Iterator<T>? = null
    /**
     * Wrapped in Element so that a buffered value which is itself null is not mistaken for an
     * empty buffer.
     */
    private var nextValue: Element<T>? = null

    override fun hasNext(): Boolean {
        if (nextValue == null) {
            // Drain the current inner iterator first; once it is exhausted, move on to later
            // sources.
            currentIterator?.let {
                if (it.hasNext()) {
                    nextValue = Element(it.next())
                    return true
                }
            }
            currentIterator = null
            while (source.hasNext()) {
                source.next().let {
                    transform(it)
                }.also {
                    // Empty expansions are skipped, so hasNext returns false only once every
                    // remaining source has expanded to nothing.
                    if (it.hasNext()) {
                        currentIterator = it
                        nextValue = Element(it.next())
                        return true
                    }
                }
            }
            return false
        }
        return true
    }

    override fun next(): T {
        if (hasNext()) {
            // hasNext has just filled the buffer, so it is cleared here to let the next call fetch
            // a fresh element.
            return nextValue!!.value.also {
                nextValue = null
            }
        }
        throw NoSuchElementException()
    }

    class Element<T>(val value: T)
}
