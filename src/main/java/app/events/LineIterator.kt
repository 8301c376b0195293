/*
 * Adapts a LineReader to an Iterator by reading one line ahead, treating a null from readLine as
 * the end.
 */
package app.events

class LineIterator private constructor(private val reader: LineReader) : Iterator<String> {
    private var nextLine: String? = null

    // Overrides

    override fun hasNext(): Boolean {
        // The buffered line stops repeated hasNext calls from reading, and losing, further lines.
        if (nextLine != null) return true
        val next = reader.readLine()
        nextLine = next
        return next != null
    }

    override fun next(): String {
        if (!hasNext()) throw NoSuchElementException()
        val line = nextLine!!
        nextLine = null
        return line
    }

    companion object {
        fun LineReader.lines(): Iterator<String> {
            return LineIterator(this)
        }
    }

}
