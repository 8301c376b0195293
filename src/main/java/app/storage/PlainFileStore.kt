/*
 * Writes each RawBatchEvent as two length-prefixed blocks, using ByteBuffer's default big-endian
 * ints, and reads a file back by walking those blocks in order. A failed write is logged and
 * returns false. A failed read is logged and stops the walk, keeping the entries read so far.
 */
package app.storage

import app.sdkcore.api.InternalLogger
import batch.RawBatchEvent
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer

/**
 * Keeps entries one after another, each as the length and bytes of its data, then of its
 * metadata, so that entries stay apart and empty fields read back as empty.
 */
internal class PlainFileStore(
    private val internalLogger: InternalLogger
) : FileEntryStore {

    override fun writeEntry(file: File, data: RawBatchEvent, append: Boolean): Boolean {
        // Sized exactly as two 4-byte lengths plus both payloads; 3 bytes of data and 2 of
        // metadata give 13 bytes.
        val entry = ByteBuffer.allocate(2 * Int.SIZE_BYTES + data.data.size + data.metadata.size)
            .putInt(data.data.size).put(data.data)
            .putInt(data.metadata.size).put(data.metadata)
        return try {
            // array() returns the whole backing array, which the exact allocation makes equal to
            // one entry.
            if (append) file.appendBytes(entry.array()) else file.writeBytes(entry.array())
            true
        } catch (e: IOException) {
            internalLogger.log(InternalLogger.Level.ERROR, InternalLogger.Target.MAINTAINER) {
                "Unable to write an entry to file ${file.path}: $e"
            }
            false
        }
    }

    /**
     * A file that can't be read, or whose end is cut off, gives the entries read up to there.
     */
    override fun readEntries(file: File): List<RawBatchEvent> {
        val entries = mutableListOf<RawBatchEvent>()
        try {
            val buffer = ByteBuffer.wrap(file.readBytes())
            while (buffer.hasRemaining()) {
                // data is read before metadata, the order they were written in. An entry is added
                // only after both blocks are read, so a half entry at the end is dropped.
                entries += RawBatchEvent(data = buffer.readBlock(), metadata = buffer.readBlock())
            }
        } catch (e: IOException) {
            internalLogger.log(InternalLogger.Level.ERROR, InternalLogger.Target.MAINTAINER) {
                "Unable to read all entries from file ${file.path}: $e"
            }
        }
        return entries
    }

    private fun ByteBuffer.readBlock(): ByteArray {
        // Fewer than 4 bytes left, a negative length, or a length running past the end all throw
        // IOException, which ends readEntries.
        val size = if (remaining() >= Int.SIZE_BYTES) int else -1
        if (size < 0 || size > remaining()) throw IOException("Entry cut off at byte ${position()}")
        return ByteArray(size).also { get(it) }
    }
}
