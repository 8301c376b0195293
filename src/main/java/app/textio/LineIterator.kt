/*
 * Reads one line ahead in hasNext and hands it out in next, so the reader is consumed lazily.
 */
package app.textio

import java.io.BufferedReader

/** The reader's lines, read one at a time as they are asked for, without their terminators. */
class LineIterator(private val reader: BufferedReader) : Iterator<String> {
    /**
     * The line read ahead by hasNext; null means none is buffered.
     */
    private var nextLine: String? = null

    override fun hasNext(): Boolean {
        // Reads only when nothing is buffered, so repeated hasNext calls don't skip lines; at end
        // of stream readLine keeps returning null.
        if (nextLine == null) {
            nextLine = reader.readLine()
        }
        return nextLine != null
    }

    override fun next(): String {
        if (!hasNext()) throw NoSuchElementException()
        // Clears the buffer, so the following call reads a new line.
        return nextLine!!.also { nextLine = null }
    }
}
