/*
 * Generic over the entry type; implementers choose the encoding.
 */
package app.storage.base

import java.io.File

/**
 * Writes one entry to a file, after what it holds or in its place; false if the write failed.
 */
internal interface FileStoreBase<T> {

    fun writeEntry(file: File, data: T, append: Boolean): Boolean
}
