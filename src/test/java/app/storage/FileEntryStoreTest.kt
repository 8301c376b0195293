/*
 * Tests FileEntryStore in plain and encrypted form on temporary files. It covers appending and
 * overwriting, recovering entries ahead of unreadable trailing bytes with a single ERROR log,
 * failing when the target is a directory, and encrypting each field separately while empty fields
 * pass through unchanged.
 */
package app.storage

import app.encryption.Encryption
import app.sdkcore.api.InternalLogger
import batch.RawBatchEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class FileEntryStoreTest {

    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * Only levels are recorded, so tests can assert exactly which levels were logged, in order.
     */
    private val logged = mutableListOf<InternalLogger.Level>()
    private val logger = object : InternalLogger {
        override fun log(level: InternalLogger.Level, target: InternalLogger.Target, messageBuilder: () -> String) {
            logged += level
        }
    }

    /** Flips every bit; refuses to decrypt nothing, which the store must pass through instead. */
    private val encryption = object : Encryption {
        // Inverting the bits undoes itself, so decrypt reuses encrypt, and the output always has
        // the input's length.
        override fun encrypt(data: ByteArray) = ByteArray(data.size) { data[it].toInt().inv().toByte() }
        override fun decrypt(data: ByteArray): ByteArray {
            // Throws IllegalStateException on empty input, so any decrypt call on an empty field
            // makes the read fail.
            check(data.isNotEmpty()) { "decrypt called on an empty field" }
            return encrypt(data)
        }
    }

    /**
     * Three shapes of entry: both fields set, data only, and empty data with metadata.
     */
    private val first = RawBatchEvent("one".toByteArray(), "meta".toByteArray())
    private val second = RawBatchEvent("two".toByteArray())
    private val third = RawBatchEvent(byteArrayOf(), "m3".toByteArray())

    @Test
    fun plainStoreWritesAppendsAndReadsBackEntries() {
        val store = FileEntryStore.create(logger, null)
        val file = tmp.newFile("batch")

        // append = false truncates the file before writing.
        assertTrue(store.writeEntry(file, first, append = false))
        assertTrue(store.writeEntry(file, second, append = true))
        assertTrue(store.writeEntry(file, third, append = true))
        assertEquals(listOf(first, second, third), store.readEntries(file))

        assertTrue(store.writeEntry(file, second, append = false))
        assertEquals(listOf(second), store.readEntries(file))

        // Trailing bytes that cannot be read as an entry. The read keeps the entries ahead of them
        // and logs exactly one ERROR.
        file.appendBytes(byteArrayOf(0, 0, 0, 9, 1))
        assertEquals(listOf(second), store.readEntries(file))
        assertEquals(listOf(InternalLogger.Level.ERROR), logged)
        // Writing into a directory returns false instead of throwing.
        assertFalse(store.writeEntry(tmp.newFolder("dir"), first, append = true))
    }

    @Test
    fun encryptedStoreKeepsEntriesEncryptedOnDiskAndPassesEmptyFieldsThrough() {
        val store = FileEntryStore.create(logger, encryption)
        val file = tmp.newFile("batch")

        assertTrue(store.writeEntry(file, first, append = false))
        assertTrue(store.writeEntry(file, second, append = true))
        assertTrue(store.writeEntry(file, third, append = true))

        // PlainFileStore reads the framing without decrypting, so the first entry's data and
        // metadata come back as their separately inverted bytes.
        val onDisk = PlainFileStore(logger).readEntries(file)
        assertEquals(RawBatchEvent(encryption.encrypt(first.data), encryption.encrypt(first.metadata)), onDisk[0])
        // The third entry's empty data is passed through without decrypt being called, since
        // decrypt would throw. The empty log confirms that nothing failed.
        assertEquals(listOf(first, second, third), store.readEntries(file))
        assertTrue(logged.isEmpty())
    }
}
