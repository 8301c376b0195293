/*
 * Provides tile files by name, either from an app asset folder or from a file-system folder, each
 * rooted at folderPath. Equality and hashing use only folderPath, so two bundles over the same
 * folder compare equal, and the Context of an asset bundle plays no part.
 */
package app.map

import android.content.Context
import java.io.File
import java.io.FileInputStream
import java.io.InputStream

interface TileBundle {
    fun exists(filename: String): Boolean
    fun openStream(filename: String): InputStream

    class AssetsTileBundle(context: Context, private val folderPath: String) : TileBundle {
        private val appContext = context.applicationContext

        /**
         * Lists the whole asset folder on every call and matches only direct entries; a null
         * listing counts as absent.
         */
        override fun exists(filename: String): Boolean = appContext.resources.assets.list(folderPath)?.contains(filename) ?: false
        override fun openStream(filename: String): InputStream = appContext.assets.open("$folderPath/$filename")

        override fun equals(other: Any?): Boolean {
            return other is AssetsTileBundle && folderPath == other.folderPath
        }

        override fun hashCode(): Int {
            return folderPath.hashCode()
        }
    }

    class FolderTileBundle(val folderPath: String) : TileBundle {
        /**
         * File.list returns null when folderPath is not a readable directory, which reports false.
         */
        override fun exists(filename: String): Boolean = File(folderPath).list()?.contains(filename) ?: false
        override fun openStream(filename: String): FileInputStream = FileInputStream(File("$folderPath/$filename"))

        override fun equals(other: Any?): Boolean {
            return other is FolderTileBundle && folderPath == other.folderPath
        }

        override fun hashCode(): Int {
            return folderPath.hashCode()
        }
    }
}
