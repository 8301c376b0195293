/*
 * Wraps another entry store so that the data and metadata of each batch event are encrypted before
 * writing and decrypted after reading, while the wrapped store does all the file work.
 */
package app.storage

import app.encryption.Encryption
import app.sdkcore.api.InternalLogger
import batch.RawBatchEvent
import java.io.File

internal class EncryptedFileStore(
    private val encryption: Encryption,
    private val delegate: FileEntryStore,
    private val internalLogger: InternalLogger,
) : FileEntryStore {

    override fun writeEntry(file: File, data: RawBatchEvent, append: Boolean): Boolean {
        val dataToWrite = RawBatchEvent(encryption.encrypt(data.data), encryption.encrypt(data.metadata))
        return delegate.writeEntry(file, dataToWrite, append)
    }

    override fun readEntries(file: File): List<RawBatchEvent> {
        // Empty data or metadata is passed back as it is, without calling decrypt.
        return delegate.readEntries(file)
            .map { event ->
                RawBatchEvent(
                    data = if (event.data.isEmpty()) event.data else encryption.decrypt(event.data),
                    metadata = if (event.metadata.isEmpty()) event.metadata else encryption.decrypt(event.metadata)
                )
            }
    }

    internal companion object EncryptedStoreCompanion
}
