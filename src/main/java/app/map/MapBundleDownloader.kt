/*
 * Runs on its own thread to fetch a map bundle over HTTPS and install it under the app's files
 * directory, then posts a MapResult to the listener on the main thread. run() chooses a full or a
 * delta download by whether currentVersion is null, sends the stored API key if there is one, and
 * maps the response code to Success, Loading, Idle or Failure. A full bundle is unzipped straight
 * into a working folder. A delta bundle is unzipped and merged with unchanged files, taken either
 * from the installed version or from assets. Both paths then read the version id from
 * manifest.json, move the working folder to a folder named after that version, load it, and only
 * then rewrite state.json, which later delta installs read to find the previous version.
 */
package app.map

import android.content.Context
import android.os.Handler
import android.os.Looper
import app.apikey.ApiKeyHolder
import app.map.texture.FileUtils
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.URL
import java.util.UUID
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

internal class MapBundleDownloader(
        private val applicationContext: Context,
        private val mapId : UUID,
        private val currentVersion: UUID?,
        formatCode: String,
        private val listener: DownloadListener
) : Thread() {

    /**
     * The system property mapbundles.baseUrl points the downloader at another host, e.g. a
     * stand-in on this machine.
     */
    private val baseUrl = System.getProperty("mapbundles.baseUrl", "https://api.maps.example")

    /**
     * With currentVersion null and formatCode "x", the request goes to
     * .../v2/map-bundle/<mapId>/version/latest/format/x; with a current version it asks for a
     * delta from that version to the latest, which is what installDeltaBundle expects to receive.
     */
    private val url = when (currentVersion) {
        null -> "$baseUrl/v2/map-bundle/${mapId}/version/latest/format/$formatCode"
        else -> "$baseUrl/v2/map-bundle-delta/${mapId}/current/$currentVersion/target/latest/format/$formatCode"
    }

    /**
     * Result produced by the processing of an error response.
     */
    private fun parseErrorResult(responseCode: Int, inputStream: InputStream): MapResult {
        // The whole body is read as text before parsing; a body that is not JSON, or lacks the
        // error, flags or reason fields, throws into the empty catch below and leaves message
        // null.
        val response = FileUtils.readStreamText(inputStream)

        /**
         * Attempt to parse the API's error response.
         * In the case of invalid keys, this will cause an Idle result.
         */
        var message: String? = null
        try {
            val jsonObject = JSONObject(response)
            val flags = jsonObject.getJSONObject("error").getJSONArray("flags")

            // Look for an invalid API key flag
            for (i in 0 until flags.length()) {
                val flag = flags.getString(i)
                // One invalid_api_key flag anywhere in the array returns Idle at once, so reason
                // is never read and no Failure is built.
                if (flag == "invalid_api_key") {
                    return MapResult.Idle
                }
            }

            // Reached only when no flag matched; if flags parsed but reason is absent, the throw
            // is caught and message stays null.
            message = jsonObject.getJSONObject("error").getString("reason")
        } catch (_: Exception) {
        }

        // Anything else produces a failure result
        return MapResult.Failure(MapUpdateError(
                responseCode = responseCode,
                message = message))
    }

    /**
     * Returns the loaded context of the newly installed version. If anything fails after
     * extraction, the working folder is removed and the exception is rethrown to run(), which
     * turns it into a Failure.
     */
    private fun installFullBundle(stream: InputStream) : VersionedMapContextImpl {
        /**
         * Copy the map bundle to a temporary file.
         */
        val zipFile = FileUtils.writeStreamToFile(stream,
                File("${applicationContext.cacheDir}/com.pelvirel.renvelor/maps/$mapId"),
                "map-bundle")

        /**
         * Extract the map bundle.
         */
        val temporaryMapDirectory = File("${applicationContext.filesDir}/com.pelvirel.renvelor/maps/$mapId/working")
        // The extracted bundle must have manifest.json at its top level, since the version id is
        // read from there next.
        FileUtils.unzipAndDelete(zipFile, temporaryMapDirectory)

        val mapVersion: MapVersion
        val versionedMapContext: VersionedMapContextImpl
        try {
            /**
             * Get the version of the map.
             */
            val versionId = ManifestParser(FileUtils.readJsonObject(
                    File(temporaryMapDirectory, "manifest.json"))).getVersionId()
            mapVersion = MapVersion(
                    version = versionId)
            val mapDirectory = File("${applicationContext.filesDir}/com.pelvirel.renvelor/maps/$mapId/${mapVersion.version}")
            // A folder left from an earlier install of this version is replaced.
            mapDirectory.deleteRecursively()
            // renameTo needs the parent folder to exist, and it reports failure by returning false
            // rather than throwing, hence the explicit check.
            mapDirectory.parentFile?.mkdirs()
            if (!temporaryMapDirectory.renameTo(mapDirectory)) throw IOException("Cannot move the map bundle to $mapDirectory")
            // Loading after the move makes the context refer to the final version folder rather
            // than the working one.
            versionedMapContext = IdentifiedFormatCodedVersionedMapContext.load(TileBundle.FolderTileBundle(mapDirectory.absolutePath)).versionedMapContext
        }
        catch (exception: Exception) {
            temporaryMapDirectory.deleteRecursively()
            throw exception
        }

        /**
         * Update the version file.
         */

        val mapStateFile = File("${applicationContext.filesDir}/com.pelvirel.renvelor/maps/$mapId/state.json")
        // state.json is written last, so it names only a version whose folder has already been
        // moved into place and loaded; installDeltaBundle relies on it to locate unchanged files.
        mapStateFile.parentFile?.mkdirs()
        FileUtils.writeText(mapVersion.toJson().toString(), mapStateFile)

        return versionedMapContext
    }

    /**
     * Builds the new version in targetDirectory from the delta manifest's file list: a file
     * present under new/ in the delta is copied from there, and any other listed file comes from
     * source. Each name loses its first character, so entries are expected to start with a
     * separator, e.g. "/tiles/a.png" becomes "tiles/a.png"; an empty entry makes substring throw.
     */
    private fun copyUnchangedFiles(deltaDirectory : File, source: DownloadSource, targetDirectory: File) {
        val fileList = FileList.parse(
                FileUtils.readJsonObject(File("$deltaDirectory/manifest.json")))
        val deltaSource = File("$deltaDirectory/new")

        for (filename in fileList.files) {
            val relativePath = filename.substring(1)
            val src = resolveInside(deltaSource, relativePath)
            val dst = resolveInside(targetDirectory, relativePath)
            dst.parentFile?.mkdirs()

            if (src.exists()) {
                FileUtils.copyFile(src, dst)
            } else {
                /**
                 * This file has not changed, so we will copy it from the previous version of the
                 * map.
                 */
                when(source) {
                    is DownloadSource.AssetsSource -> {
                        FileUtils.copyAsset(applicationContext, "${source.assetsDirectory}/$relativePath", dst)
                    }
                    is DownloadSource.FilesSource -> {
                        FileUtils.copyFile(resolveInside(File(source.filesDirectory), relativePath), dst)
                    }
                }

            }
        }
    }

    /**
     * Both paths are canonicalised so that ".." segments and symlinks are resolved before the
     * prefix check. With base /m and relativePath "../x" the file becomes /x, which lacks the /m/
     * prefix and throws; a path that resolves to base itself also throws, because the trailing
     * separator is required.
     */
    private fun resolveInside(base: File, relativePath: String): File {
        val baseDir = base.canonicalFile
        val file = File(baseDir, relativePath).canonicalFile
        if (!file.path.startsWith(baseDir.path + File.separator)) {
            throw IOException("Invalid path in map bundle: $relativePath")
        }
        return file
    }

    private fun installDeltaBundle(stream: InputStream) : VersionedMapContextImpl {

        /**
         * Copy the map bundle to a temporary file.
         */
        val zipFile = FileUtils.writeStreamToFile(stream,
                File("${applicationContext.cacheDir}/com.pelvirel.renvelor/maps/$mapId"),
                "map-bundle-delta")

        /**
         * Extract the delta bundle.
         */
        val deltaDirectory = File("${zipFile.parent}/expanded")
        FileUtils.unzipAndDelete(zipFile, deltaDirectory)

        // Unlike installFullBundle, the working folder here sits under maps/working rather than
        // inside the map's own folder.
        val temporaryMapDirectory = File("${applicationContext.filesDir}/com.pelvirel.renvelor/maps/working/$mapId")

        /**
         * Check the version of the map that is currently installed on this device.
         */
        val stateFile = File("${applicationContext.filesDir}/com.pelvirel.renvelor/maps/$mapId/state.json")
        // Without state.json no version has been installed to the files directory, so unchanged
        // files are read from the bundled assets instead.
        val source = if(stateFile.exists()) {
            val installedVersion = MapVersion.parse(
                    FileUtils.readJsonObject(stateFile))
            DownloadSource.FilesSource(
                    filesDirectory = "${applicationContext.filesDir}/com.pelvirel.renvelor/maps/$mapId/${installedVersion.version}")
        }
        else {
            DownloadSource.AssetsSource(
                    assetsDirectory = "com.pelvirel.renvelor/maps/$mapId")
        }

        copyUnchangedFiles(deltaDirectory,
            source, temporaryMapDirectory)
        // The expanded delta is a sibling of the zip under the map's cache folder, so deleting
        // that parent removes the delta once its files have been merged.
        deltaDirectory.parentFile?.let { it.deleteRecursively() }

        val mapVersion: MapVersion
        val versionedMapContext: VersionedMapContextImpl
        try {
            /**
             * Get the version of the map.
             */
            val versionId = ManifestParser(FileUtils.readJsonObject(
                    File(temporaryMapDirectory, "manifest.json"))).getVersionId()
            mapVersion = MapVersion(version = versionId)
            val mapDirectory = File("${applicationContext.filesDir}/com.pelvirel.renvelor/maps/$mapId/${mapVersion.version}")

            // A folder left from an earlier install of this version is replaced.
            mapDirectory.deleteRecursively()
            mapDirectory.parentFile?.mkdirs()
            // Same replace, move and load sequence as installFullBundle, with the same cleanup on
            // failure.
            if (!temporaryMapDirectory.renameTo(mapDirectory)) throw IOException("Cannot move the map bundle to $mapDirectory")
            versionedMapContext = IdentifiedFormatCodedVersionedMapContext.load(TileBundle.FolderTileBundle(mapDirectory.absolutePath)).versionedMapContext
        }
        catch (exception: Exception) {
            temporaryMapDirectory.deleteRecursively()
            throw exception
        }

        /**
         * Update the version file.
         */
        val mapStateFile = File("${applicationContext.filesDir}/com.pelvirel.renvelor/maps/$mapId/state.json")
        mapStateFile.parentFile?.mkdirs()
        FileUtils.writeText(mapVersion.toJson().toString(), mapStateFile)

        return versionedMapContext
    }

    /**
     * Used for diff bundles.
     */
    private sealed class DownloadSource {
        /**
         * Copy unchanged files from the assets directory.
         */
        class AssetsSource(val assetsDirectory : String) : DownloadSource()

        /**
         * Copy unchanged files from an existing version on device.
         */
        class FilesSource(val filesDirectory : String) : DownloadSource()
    }
    class FileList(val files: List<String>) {
        companion object {
            /**
             * Reads the top-level files array of a delta manifest; a missing array makes
             * getJSONArray throw JSONException, which propagates out of the install.
             */
            fun parse(json: JSONObject): FileList {
                val files = arrayListOf<String>()
                val array = json.getJSONArray("files")
                for (i in 0 until array.length()) {
                    files.add(array.getString(i))
                }
                return FileList(files.toList())
            }
        }
    }

    override fun run() {
        // id is the Thread id, which gives each downloader thread a distinct name.
        name = "MVMapUpd$id"
        var result: MapResult
        var httpsURLConnection: HttpsURLConnection? = null
        try {
            /**
             * Open the URL.
             */
            httpsURLConnection = URL(url).openConnection() as HttpsURLConnection
            val apiKey = ApiKeyHolder.apiKey
            if (apiKey != null) {
                httpsURLConnection.setRequestProperty(
                        "X-API-Key", apiKey)
            }

            // Reading responseCode sends the request, so a network failure throws here and lands
            // in the catch below.
            val responseCode = httpsURLConnection.responseCode
            /**
             * Detect success.
             */
            if (responseCode in 200 until 300) {
                // use closes the response stream once the install returns or throws.
                result = MapResult.Success(
                    internalVersionedMapContextImpl = httpsURLConnection.inputStream.use {

                        if(currentVersion == null) {
                            installFullBundle(it)
                        } else {
                            installDeltaBundle(it)
                        }
                    })
            }
            else {
                result = when(responseCode) {
                    // 304 means the installed bundle is current, so it yields Loading rather than
                    // Failure.
                    HttpsURLConnection.HTTP_NOT_MODIFIED -> {
                        /**
                         * This is not a failure. It simply means we don't need to update the map
                         * bundle.
                         */
                        MapResult.Loading
                    }
                    in 100 until 200, in 300 until 400 -> {
                        /**
                         * Handle unrecognised HTTP responses, in the 100 range or 300 range, by
                         * parsing the input stream.
                         */
                        httpsURLConnection.inputStream?.use {
                            inputStream -> parseErrorResult(responseCode, inputStream)
                        } ?: MapResult.Failure(
                                error = MapUpdateError(
                                        responseCode = null,
                                        message = "Null input stream."))
                    }
                    else -> {
                        /**
                         * Handle all other HTTP responses from the API as errors.
                         * Invalid API keys are handled inside parseErrorResult().
                         */
                        httpsURLConnection.errorStream?.use {
                            errorStream -> parseErrorResult(responseCode, errorStream)
                        } ?: MapResult.Failure(
                                error = MapUpdateError(
                                        responseCode = null,
                                        message = "Null error stream."))
                    }
                }
            }
        } catch (exception: Exception) {
            // Any exception, including one thrown during an install, becomes a Failure with no
            // response code and the exception's message.
            result = MapResult.Failure(
                    error = MapUpdateError(
                            responseCode = null,
                            message = exception.message))
        } finally {
            httpsURLConnection?.disconnect()
        }
        // The result is delivered on the main thread, after finally has disconnected the
        // connection.
        Handler(Looper.getMainLooper()).post { listener.onResult(result) }
    }
}
