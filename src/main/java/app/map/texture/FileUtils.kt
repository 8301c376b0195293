/*
 * Moves bytes and text between files, app assets, streams and zip archives. Each helper opens its
 * streams with use, so they close even when copying or parsing throws, and exceptions reach the
 * caller. The file and stream text readers go through readAll, readJsonObject builds on
 * readFileText, and unzipAndDelete builds on unzipInto.
 */
package app.map.texture

import android.content.Context
import org.json.JSONException
import org.json.JSONObject
import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.FileWriter
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.util.zip.ZipException
import java.util.zip.ZipInputStream

object FileUtils {
    /**
     * Appends lines exactly as readLine returns them, without separators, so two lines a and b
     * yield ab; an empty reader yields an empty string.
     */
    @Throws(IOException::class)
    fun readAll(reader: BufferedReader): String {
        val builder = StringBuilder()
        while (true) {
            val line = reader.readLine() ?: break
            builder.append(line)
        }
        return builder.toString()
    }

    /**
     * FileOutputStream opens destination without appending, so existing content is replaced.
     */
    @Throws(FileNotFoundException::class, SecurityException::class, IOException::class)
    fun copyFile(source: File, destination: File) {
        FileInputStream(source).use { input ->
            FileOutputStream(destination).use { output ->
                input.copyTo(output)
            }
        }
    }

    @Throws(FileNotFoundException::class, SecurityException::class, IOException::class)
    fun copyAsset(context: Context, source: String, destination: File) {
        context.assets.open(source).use { input ->
            FileOutputStream(destination).use { output ->
                input.copyTo(output)
            }
        }
    }

    /**
     * Creates the directory and its parents when missing, then writes to directory/filename,
     * replacing any existing file. Closing the buffered wrapper also closes the caller's stream.
     */
    @Throws(SecurityException::class, FileNotFoundException::class, IOException::class)
    fun writeStreamToFile(inputStream: InputStream, directory: File, filename: String): File {
        BufferedInputStream(inputStream).use { inputStream ->
            if (!directory.exists()) {
                directory.mkdirs()
            }

            val file = File("$directory/$filename")
            FileOutputStream(file).use { outputStream ->
                inputStream.copyTo(outputStream)
            }
            return file
        }
    }

    @Throws(FileNotFoundException::class, SecurityException::class, ZipException::class, IOException::class)
    fun unzipInto(zipFile: File, outputDirectory: File) {
        FileInputStream(zipFile).use { fileInput ->
            ZipInputStream(fileInput).use { zipInput ->
                while (true) {
                    val entry = zipInput.nextEntry ?: break
                    // Each entry name is resolved against outputDirectory and compared in
                    // canonical form; a name that leads outside it stops extraction with
                    // SecurityException, and files from earlier entries remain.
                    val file = File(outputDirectory, entry.name)
                    val canonicalPath = file.canonicalPath
                    val destinationPath = outputDirectory.canonicalPath
                    if (canonicalPath != destinationPath && !canonicalPath.startsWith(destinationPath + File.separator)) {
                        throw SecurityException("Potentially malicious code in zip file")
                    }

                    // A directory entry creates itself, and a file entry creates its parent, since
                    // a file entry can come without an entry for its directory.
                    val parent = if (entry.isDirectory) file else file.parentFile
                    if (!parent.isDirectory && !parent.mkdirs()) {
                        throw FileNotFoundException("Failed to ensure directory: " + parent.absolutePath)
                    }

                    if (!entry.isDirectory) {
                        // Reading zipInput ends at the end of the current entry, so each file gets
                        // only its own bytes, and the archive stream stays open for the next
                        // entry.
                        FileOutputStream(file).use { fileOutput ->
                            zipInput.copyTo(fileOutput)
                        }
                    }
                }
            }
        }
    }

    @Throws(FileNotFoundException::class, SecurityException::class, ZipException::class, IOException::class)
    fun unzipAndDelete(zipFile: File, outputDirectory: File) {
        unzipInto(zipFile, outputDirectory)
        // Runs only when extraction finished without throwing, so a failed unzip keeps the
        // archive.
        zipFile.delete()
    }

    /**
     * readText keeps line breaks, unlike readAll.
     */
    fun readAssetText(context: Context, filename: String): String {
        context.assets.open(filename).use { inputStream ->
            return inputStream.bufferedReader().use { reader -> reader.readText() }
        }
    }

    @Throws(FileNotFoundException::class, SecurityException::class, IOException::class, JSONException::class)
    fun readJsonObject(file: File): JSONObject {
        return JSONObject(readFileText(file))
    }

    /**
     * Decodes with InputStreamReader's default charset and removes line breaks through readAll.
     */
    @Throws(FileNotFoundException::class, SecurityException::class, IOException::class)
    fun readFileText(file: File): String {
        return FileInputStream(file).use { stream ->
            InputStreamReader(stream).use { reader ->
                BufferedReader(reader).use(::readAll)
            }
        }
    }

    /**
     * Closing the reader also closes inputStream.
     */
    @Throws(IOException::class)
    fun readStreamText(inputStream: InputStream): String {
        return InputStreamReader(inputStream).use { reader ->
            BufferedReader(reader).use(::readAll)
        }
    }

    /**
     * Replaces any existing content of destination.
     */
    @Throws(IOException::class)
    fun writeText(data: String, destination: File) {
        FileWriter(destination).use { fileWriter ->
            BufferedWriter(fileWriter).use { writer ->
                writer.write(data)
            }
        }
    }
}
