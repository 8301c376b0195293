/*
 * Declares reading every batch event stored in one file as a list.
 */
package app.storage

import batch.RawBatchEvent
import java.io.File

internal interface FileEntryReader {

    fun readEntries(file: File): List<RawBatchEvent>
}
