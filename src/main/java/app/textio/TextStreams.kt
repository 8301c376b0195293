/*
 * Extension helpers for Reader. copyTo pumps characters through one buffer into a Writer until
 * read returns -1 and reports the count as a Long. readText collects everything into a string
 * through copyTo. forEachLine buffers the reader and feeds each line to a callback.
 */
package app.textio

import java.io.BufferedReader
import java.io.Reader
import java.io.StringWriter
import java.io.Writer

fun Reader.copyTo(out: Writer, bufferSize: Int = DEFAULT_BUFFER_SIZE): Long {
    var charsCopied: Long = 0
    val buffer = CharArray(bufferSize)
    var chars = read(buffer)
    while (chars >= 0) {
        out.write(buffer, 0, chars)
        charsCopied += chars
        chars = read(buffer)
    }
    return charsCopied
}

fun Reader.forEachLine(action: (line: String) -> Unit): Unit {
    // The reader is closed once every line has been passed to action
    buffered().use { it.lineSequence().forEach(action) }
}

fun BufferedReader.lineSequence(): Sequence<String> {
    return LineIterator(this).asSequence()
}

fun Reader.readText(): String {
    val buffer = StringWriter()
    copyTo(buffer)
    return buffer.toString()
}
