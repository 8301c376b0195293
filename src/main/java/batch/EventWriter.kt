/*
 * Interface for writing a raw batch event under a byte-array key, returning a Boolean.
 */
package batch

interface EventWriter {
    fun write(event: RawBatchEvent, key: ByteArray): Boolean
}
