/*
 * Joins the base store and the reader into one interface, whose factory chooses the implementation
 * by whether encryption is supplied.
 */
package app.storage

import app.encryption.Encryption
import app.sdkcore.api.InternalLogger
import app.storage.base.FileStoreBase
import batch.RawBatchEvent

/**
 * Reads batch events from local storage and into memory.
 */
internal interface FileEntryStore : FileStoreBase<RawBatchEvent>, FileEntryReader {

    companion object {

        fun create(
            internalLogger: InternalLogger,
            encryption: Encryption?
        ): FileEntryStore {
            // A non-null encryption wraps a plain store in the encrypting one; null returns the
            // plain store itself.
            return if (encryption != null) {
                EncryptedFileStore(encryption, PlainFileStore(internalLogger), internalLogger)
            } else {
                PlainFileStore(internalLogger)
            }
        }
    }
}
