/*
 * @JvmStatic lets Java callers use FileDeleter.delete directly; the Boolean result is dropped.
 */
package app.textio

import java.io.File

object FileDeleter {
    /** Deletes the file, or the folder with all it holds; what can't be deleted stays. */
    @JvmStatic
    fun delete(file: File) {
        file.deleteRecursively()
    }
}
