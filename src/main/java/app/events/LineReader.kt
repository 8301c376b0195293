/*
 * Defines a closeable source of text lines and a factory for the file-backed version.
 * FileLineReader opens a FileInputStream, an InputStreamReader that uses the platform default
 * charset and a BufferedReader as soon as it is built. The constructor's factory lambdas let each
 * layer's construction be swapped out.
 */
package app.events

import java.io.BufferedReader
import java.io.Closeable
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader

/**
 * Reads text one line at a time.
 */
interface LineReader : Closeable {
    /**
     * Returns null once the end of the input is reached.
     */
    fun readLine(): String?

    companion object LineReaderFactory {
        fun create(file: File): LineReader {
            return FileLineReader(file)
        }

        // Opening happens in the property initializers, so a file that cannot be opened throws
        // during construction, not at the first read.
        class FileLineReader(
            file: File,
            createFileInputStream: (File) -> FileInputStream = { FileInputStream(file) },
            createInputStreamReader: (FileInputStream) -> InputStreamReader =
                { fileInputStream -> InputStreamReader(fileInputStream) },
            createBufferedReader: (InputStreamReader) -> BufferedReader =
                { inputStreamReader -> BufferedReader(inputStreamReader) }
        ) : LineReader {
            /**
             * Kept so that [close] can close each of them.
             */
            val fileStream = createFileInputStream(file)
            val streamReader = createInputStreamReader(fileStream)
            val bufferedReader = createBufferedReader(streamReader)

            // Each layer is closed explicitly, starting with the file stream and ending with the
            // buffered reader.
            override fun close() {
                fileStream.close()
                streamReader.close()
                bufferedReader.close()
            }

            override fun readLine(): String? {
                return bufferedReader.readLine()
            }
        }
    }
}
