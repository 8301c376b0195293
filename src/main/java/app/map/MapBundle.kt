/*
 * Provides offline map bundles by map id: a bundle is loaded from app storage, else from bundled
 * assets, else created empty, then cached weakly and handed to a background downloader that checks
 * for a newer version. Download results pass through DownloadCallback into
 * OfflineMap.onDownloadResult, which updates the LiveData the map view observes, and are then
 * logged to analytics. A shared set of pending ids, locked on itself, allows one update check per
 * map at a time and is cleared for a map when its callback reports. Checks restart for every
 * still-cached map each time the application starts.
 */
package app.map

import android.content.Context
import android.util.Log
import app.analytics.AnalyticsTracker
import app.analytics.events.MapBundleCategory
import app.analytics.events.MapBundleCreatedEvent
import app.analytics.events.MapUpdateCategory
import app.analytics.events.MapUpdateEvent
import app.livedata.LiveData
import app.livedata.MutableLiveData
import app.livedata.map
import app.map.texture.FileUtils
import app.textio.FileDeleter
import com.pelvirel.eventlayr.util.ApplicationLifecycle
import com.pelvirel.renvelor.model.map.MapBundleException
import org.json.JSONException
import java.io.File
import java.io.FileNotFoundException
import java.lang.ref.WeakReference
import java.util.Locale
import java.util.UUID

sealed class MapBundle(id: UUID, version: UUID?) {

    class OfflineMap private constructor(
        val id: UUID,
        val formatCode: String,
        versionedMapContext: VersionedMapContextImpl?,
    ) : MapBundle(id, versionedMapContext?.version) {

        private constructor(identified: IdentifiedFormatCodedVersionedMapContext): this(
            id = identified.id,
            formatCode = identified.formatCode,
            versionedMapContext = identified.versionedMapContext
        )

        private val downloadResults = MutableLiveData<MapResult?>(null)
        val downloadResultsView: LiveData<MapResult?> = downloadResults
        val bundleState = MutableLiveData(versionedMapContext)

        /**
         * Strips the version wrapper, so callers of the base type see only the map context, or
         * null before any map exists.
         */
        override val state: LiveData<MapContextImpl?> = bundleState.map { it?.mapContextImpl }
        val mapState: LiveData<VersionedMapContext?> = bundleState

        /**
         * Success replaces the whole versioned context. Idle keeps the current map but copies it
         * with authorized set to false, and does nothing if no map is loaded yet. The result
         * LiveData is set last, so an observer of results already sees the updated state.
         */
        internal fun onDownloadResult(downloadResult: MapResult) {
            when (downloadResult) {
                is MapResult.Success -> {
                    bundleState.value = downloadResult.internalVersionedMapContextImpl
                }

                MapResult.Idle -> {
                    bundleState.value?.let { versionedContext ->
                        versionedContext.copy(
                            mapContextImpl = versionedContext.mapContextImpl.copy(authorized = false)
                        )
                    }?.let { bundleState.value = it }
                }

                MapResult.Loading, is MapResult.Failure -> {
                    // The current state is kept.
                }
            }
            downloadResults.value = downloadResult
        }

        companion object Loader {
            @Throws(FileNotFoundException::class, JSONException::class, MapBundleException::class)
            private fun readFromDirectory(baseDir: File, mapId: UUID) : OfflineMap {
                val mapDir = baseDir.resolve("com.pelvirel.renvelor/maps/${mapId}")
                val stateFile = mapDir.resolve("state.json")
                if (!stateFile.exists()) {
                    throw FileNotFoundException(stateFile.absolutePath)
                }
                val state = MapVersion.parse(FileUtils.readJsonObject(stateFile))
                // Any folder not named after the current version is removed; with version X, only
                // maps/<id>/X survives.
                try {
                    mapDir.listFiles()?.filter { it.isDirectory && it.name != state.version.toString() }
                        ?.forEach(FileDeleter::delete)
                } catch (e: Exception) {
                    // Removing older versions is best effort.
                }
                val tileBundle = TileBundle.FolderTileBundle(mapDir.absolutePath + "/" + state.version)
                try {
                    return OfflineMap(IdentifiedFormatCodedVersionedMapContext.load(tileBundle))
                } catch (e: MapBundleException) {
                    // A bundle that fails to load is deleted along with its state file. The next
                    // call then finds no state.json and falls back to assets instead of retrying
                    // the broken folder.
                    FileDeleter.delete(File(tileBundle.folderPath))
                    stateFile.delete()
                    throw e
                }
            }

            @Throws(FileNotFoundException::class, JSONException::class, MapBundleException::class)
            private fun loadFromDisk(
                context: Context,
                mapId: UUID,
            ) : OfflineMap {
                // Any failure from storage, including the rethrown MapBundleException, falls back
                // to the copy shipped in assets under a lowercase id path.
                return try {
                    readFromDirectory(context.filesDir, mapId)
                } catch (e: Exception) {
                    val path = "com.pelvirel.renvelor/maps/${mapId.toString().lowercase(Locale.ROOT)}"
                    OfflineMap(IdentifiedFormatCodedVersionedMapContext.load(TileBundle.AssetsTileBundle(
                        context, path)))
                }
            }

            fun loadOrCreate(
                context: Context,
                id: UUID,
                formatCode: String,
            ): OfflineMap {
                return try {
                    loadFromDisk(context, id)
                } catch (e: Exception) {
                    // When neither storage nor assets yield a bundle, an empty map with no
                    // versioned context is returned, so state stays null until a download
                    // succeeds.
                    return OfflineMap(id, formatCode, null)
                }
            }
        }
    }

    internal companion object {
        /**
         * Weak references let unused maps be garbage collected; a collected entry is reloaded by
         * getOrCreate and skipped by the start listener.
         */
        private val cache = HashMap<UUID, WeakReference<OfflineMap>>()

        // Ids of maps whose update check is in progress.
        private val pendingIds = mutableSetOf<UUID>()

        /**
         * Registers once, when this companion object is first initialized.
         */
        init {
            ApplicationLifecycle.addListener(object : ApplicationLifecycle.Listener {
                override fun onApplicationCreated(applicationContext: Context) {
                }

                override fun onApplicationStarted(applicationContext: Context) {
                    // Starts an update check for every map still held in the cache.
                    cache.forEach {
                        it.value.get()?.let { offlineMap ->
                            startDownload(applicationContext, offlineMap)
                        }
                    }
                }

                override fun onApplicationStopped(applicationContext: Context) {
                }
            })
        }

        private fun startDownload(
            context: Context,
            offlineMap: OfflineMap,
        ) {
            // The check and the insert happen under one lock, so two concurrent calls for the same
            // id start only one downloader.
            synchronized(pendingIds) {
                when (offlineMap.id) {
                    in pendingIds -> {
                        return
                    }

                    else -> {
                        pendingIds += offlineMap.id
                    }
                }
            }
            // Captured before starting, so the callback reports the version the check began from
            // even after a Success replaces the state.
            val existingVersion = offlineMap.bundleState.value?.version
            MapBundleDownloader(
                context, offlineMap.id, existingVersion, offlineMap.formatCode,
                DownloadCallback(offlineMap, existingVersion)
            ).start()
        }

        @Throws(IllegalArgumentException::class)
        fun getOrCreate(
            context: Context,
            idString: String,
            formatCode: String = "webp",
        ): OfflineMap {
            // UUID.fromString throws IllegalArgumentException for a malformed id, which is what
            // the Throws annotation declares.
            val uuid = UUID.fromString(idString)
            val applicationContext = context.applicationContext
            val offlineMap = cache[uuid]?.get() ?: OfflineMap.loadOrCreate(applicationContext!!, uuid, formatCode).also {
                cache[uuid] = WeakReference(it)
            }
            // Runs for cached hits too, so each call asks for an update; the call returns early if
            // a check for this id is already running.
            startDownload(applicationContext!!, offlineMap)
            return offlineMap
        }

        /**
         * Applies each result to the map, then reports it to analytics. Idle is reported as
         * unauthorized and Loading as no update available.
         */
        internal class DownloadCallback(
            private val offlineMap: OfflineMap,
            private val existingVersion: UUID?,
        ) : DownloadListener {
            override fun onResult(downloadResult: MapResult) {
                offlineMap.onDownloadResult(downloadResult)
                when (downloadResult) {
                    is MapResult.Success -> {
                        Log.d("AioMapView", "Map Update - Successful")
                        AnalyticsTracker.instance.trackEvent(
                            MapUpdateCategory.UPDATE,
                            MapUpdateEvent.Success(offlineMap.id, existingVersion, downloadResult.context.version)
                        )
                    }

                    MapResult.Idle -> {
                        Log.d("AioMapView", "Map Update - Unauthorized")
                        AnalyticsTracker.instance.trackEvent(
                            MapUpdateCategory.UPDATE,
                            MapUpdateEvent.Failure(offlineMap.id, existingVersion, "Unauthorized")
                        )
                    }

                    MapResult.Loading -> {
                        Log.d("AioMapView", "Map Update - No Update Available")
                        AnalyticsTracker.instance.trackEvent(
                            MapUpdateCategory.UPDATE,
                            MapUpdateEvent.NoUpdate(offlineMap.id, existingVersion)
                        )
                    }

                    is MapResult.Failure -> {
                        Log.d("AioMapView", "Map Update - Failure | " + downloadResult.error.toString())
                        AnalyticsTracker.instance.trackEvent(
                            MapUpdateCategory.UPDATE,
                            MapUpdateEvent.Failure(offlineMap.id, existingVersion, downloadResult.error.toString())
                        )
                    }
                }.also {
                    // Releasing the id after every result, whatever its kind, lets the next
                    // getOrCreate or app start begin a new check.
                    synchronized(pendingIds) {
                        pendingIds -= offlineMap.id
                    }
                }
            }
        }
    }

    abstract val state: LiveData<MapContextImpl?>


    /**
     * Runs for each OfflineMap constructed, whether made from disk, from assets or empty, and logs
     * a creation event with the id and the version or null.
     */
    init {
        AnalyticsTracker.instance.trackEvent(
            MapBundleCategory.CREATE,
            MapBundleCreatedEvent(id, version)
        )
    }


}
