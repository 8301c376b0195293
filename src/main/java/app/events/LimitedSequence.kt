/*
 * Cuts a closeable iterator into consecutive chunks of at most limit elements, all read from the
 * one shared source. Each chunk must be consumed before the next is requested, and any elements
 * left unread roll into the next chunk. For example, 250 elements with limit 100 give chunks of
 * 100, 100 and 50.
 */
package app.events

class LimitedSequence<T>(
    private val source: CloseableIterator<T>,
    private val limit: Int
) : CloseableIterator<Iterator<T>> {
    companion object {
        fun <T> create(source: CloseableIterator<T>, limit: Int): CloseableIterator<Iterator<T>> {
            return LimitedSequence(source, limit)
        }
    }

    override fun close() {
        source.close()
    }

    override fun hasNext(): Boolean {
        return source.hasNext()
    }

    override fun next(): Iterator<T> {
        return object : Iterator<T> {
            private var count = 0
            override fun hasNext(): Boolean {
                return count < limit && source.hasNext()
            }

            override fun next(): T {
                count++
                return source.next()
            }
        }
    }
}
