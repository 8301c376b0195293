/*
 * Drives MapBundle under Robolectric against a local HTTPS map-bundle service that serves files
 * from a temp folder the tests fill. The tests check what the maps folder in app files holds
 * afterwards, which version the map reports, and which events are written to the cache. start must
 * run before each test so that the process is up and downloads reach the local service; stop shuts
 * the service down, clears the API key and deletes the served data. Results and awaitEvents poll
 * with a 10 s limit because downloads and event writes finish off the test thread.
 */
package app.map

import android.content.Context
import android.graphics.Color
import android.os.Looper
import app.apikey.ApiKeyHolder
import app.livedata.Observer
import app.map.frame.MapContextHolder
import app.map.tiles.TileCoordinate
import com.norredor.haven.AppProcess
import com.pelvirel.renvelor.model.map.MapBundleException
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.HttpsStandIn
import standin.MapBundleService
import java.io.File
import java.nio.file.Files
import java.util.UUID
import javax.net.ssl.HttpsURLConnection

/**
 * Opening a map bundle from app files, assets or nothing (MapBundle.getOrCreate as RenveLorView
 * calls it), and updating it from the map-bundle service stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class MapBundleTest {
    // In the test assets: version 5e2c9b14-…, one tile, routes.json.
    private val bundled = "3f6b8e2a-1c4d-4a7e-9b52-6d0e8f1a2c34"
    // In examples/map-bundles: v1 without routes.json, v2 with it and one tile changed.
    private val served = "9a1d4c7e-2b5f-4e83-a6c0-1f7e3d5b8a92"
    private val v1 = "c41e7a3b-9d26-4b58-a1f0-3e8d5c2b7a46"
    private val v2 = "d82f5b6c-3e17-4a9d-b0c4-7f1a6e9d2c58"
    /**
     * The examples folder is looked up relative to the working directory, which may be either the
     * module or the project root.
     */
    private val examples = File("../examples/map-bundles/$served").takeIf { it.isDirectory } ?: File("examples/map-bundles/$served")

    private val context: Context get() = RuntimeEnvironment.getApplication()
    private val maps get() = File(context.filesDir, "com.pelvirel.renvelor/maps")
    /**
     * A fresh folder per test instance. serve fills it as "<map id>/versions" plus one folder per
     * version.
     */
    private val serviceData = Files.createTempDirectory("map-bundles").toFile()

    @Before
    fun start() {
        // HTTPS connections use the test SSL context's socket factory, so calls to the local
        // service can succeed.
        HttpsURLConnection.setDefaultSSLSocketFactory(HttpsStandIn.sslContext.socketFactory)
        AppProcess.start()
        // The service's base URL goes into the mapbundles.baseUrl system property, so update
        // requests go to this service.
        System.setProperty("mapbundles.baseUrl", MapBundleService.start(serviceData))
    }

    @After
    fun stop() {
        MapBundleService.stop()
        // The key is cleared because updatesFromTheServiceWholeThenByDeltaThenNotAtAll sets an
        // unknown one.
        ApiKeyHolder.apiKey = null
        serviceData.deleteRecursively()
    }

    /** The results the bundle's downloads give, waited for until there are [count]. */
    private class Results(map: MapBundle.OfflineMap) {
        val list = mutableListOf<MapResult>()
        /**
         * The observer is kept in a field and subscribed at construction. Null values are skipped,
         * so list holds only real results in arrival order.
         */
        private val observer = Observer.fromClosure<MapResult?> { it?.let(list::add) }.also { map.downloadResultsView.subscribe(it) }

        /**
         * Polls for up to 10 s, idling the main looper each round so that results posted to it get
         * delivered. It returns the count-th result: await(2) returns list[1].
         */
        fun await(count: Int): MapResult {
            val end = System.currentTimeMillis() + 10_000
            while (list.size < count) {
                check(System.currentTimeMillis() < end) { "no download result, got $list" }
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }
            return list[count - 1]
        }
    }

    /** The attributes of the events recorded so far. */
    private fun events(): List<JSONObject> = File(ApiKeyHolder.context.cacheDir, "com.pelvirel.eventlayr/events")
        .listFiles().orEmpty().sortedBy { it.name }.flatMap { it.readLines() }
        .map { JSONObject(it).getJSONObject("attributes") }

    private fun awaitEvents(name: String, count: Int): List<JSONObject> {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            // events() has already reduced each line to its attributes, and found keeps the
            // properties of those with a matching eventName.
            val found = events().filter { it.getString("eventName") == name }.map { it.getJSONObject("properties") }
            // Returns as soon as at least count match, so the caller may also see later events.
            if (found.size >= count) return found
            check(System.currentTimeMillis() < end) { "no $name events" }
            Thread.sleep(20)
        }
    }

    private fun serve(version: String) {
        // Copies a version's example folder under "<served>/<version>" and appends the version to
        // the versions list. Serving v1 and then v2 leaves v2 last.
        File(examples, version).copyRecursively(File(serviceData, "$served/$version"))
        File(serviceData, "$served/versions").appendText("$version\n")
    }

    private fun install(id: String, version: String, manifest: String) {
        // Writes a version folder holding only a manifest, plus a state.json naming that version
        // as installed.
        File(maps, "$id/$version").mkdirs()
        File(maps, "$id/$version/manifest.json").writeText(manifest)
        File(maps, "$id/state.json").writeText("{\"version\":\"$version\"}")
    }

    /**
     * The asset bundle's manifest, which tests copy and alter to make installed or broken
     * versions.
     */
    private fun bundledManifest() = JSONObject(context.assets.open("com.pelvirel.renvelor/maps/$bundled/manifest.json").reader().readText())

    @Test
    fun opensTheBundleInAssetsWhenFilesHoldNone() {
        val map = MapBundle.OfflineMap.loadOrCreate(context, UUID.fromString(bundled), "webp")
        val mapContext = map.state.value!!
        val bounds = mapContext.coordinateBounds
        assertEquals(0.5, bounds.topLeft.x, 0.0)
        // The map is one zoom-16 tile, 1/65536 of the world span, starting at 0.5. Its bottom edge
        // is therefore 0.5 + 1/65536.
        assertEquals(0.5 + 1 / 65536.0, bounds.bottomRight.y, 1e-12)
        val tile = mapContext.defaultTerrain.bitmapTileSource(TileCoordinate(16, 32768, 32768))
        assertEquals(Color.rgb(200, 40, 40), tile.color!!.getPixel(1, 1))
        assertNull(tile.reflection)
        assertEquals(Color.rgb(0xd8, 0xe4, 0xc8), mapContext.defaultTerrain.mapBackgroundColor)
        assertEquals(TileCoordinate(16, 32768, 32768), mapContext.defaultTerrain.rootIndices.rootIndex)
        assertNotNull(mapContext.pathNetwork)
        assertEquals(UUID.fromString("5e2c9b14-7a3d-4f61-8e05-b4c2a9d7e613"), map.mapState.value!!.version)

        // The creation is recorded.
        val created = awaitEvents("MapBundleCreated", 1).single()
        assertEquals(bundled, created.getString("mapId"))
        assertEquals("5e2c9b14-7a3d-4f61-8e05-b4c2a9d7e613", created.getString("version"))

        // A text that is not a map id is refused before anything is loaded.
        try {
            MapBundle.getOrCreate(context, "not-a-map")
            fail()
        } catch (e: IllegalArgumentException) {
        }
    }

    @Test
    fun theInstalledVersionInFilesComesFirstAndOthersAreRemoved() {
        val installed = UUID.randomUUID().toString()
        // The installed copy is the asset manifest under a random version, without routes.json.
        // The extra random folder beside it is a version that the load must delete.
        install(bundled, installed, bundledManifest().put("version", installed).toString(2))
        File(maps, "$bundled/${UUID.randomUUID()}").mkdirs()

        val map = MapBundle.OfflineMap.loadOrCreate(context, UUID.fromString(bundled), "webp")
        assertEquals(UUID.fromString(installed), map.mapState.value!!.version)
        // This copy has no routes.json, so it has no path network.
        assertNull(map.state.value!!.pathNetwork)
        // After the load, only the installed version folder and state.json remain.
        assertEquals(listOf(installed, "state.json"), File(maps, bundled).list()!!.sorted())
    }

    @Test
    fun aBrokenInstalledBundleIsRemovedAndTheLoadFallsBack() {
        val broken = UUID.randomUUID().toString()
        // Dropping the final closing brace leaves manifest text that cannot be parsed.
        install(bundled, broken, bundledManifest().put("version", broken).toString().dropLast(1))
        val map = MapBundle.OfflineMap.loadOrCreate(context, UUID.fromString(bundled), "webp")
        assertEquals(UUID.fromString("5e2c9b14-7a3d-4f61-8e05-b4c2a9d7e613"), map.mapState.value!!.version)
        // Both the broken folder and state.json are deleted, and the asset version is used
        // instead.
        assertEquals(emptyList<String>(), File(maps, bundled).list()!!.toList())

        // A manifest without a required part, or with a version that is not a UUID, is refused too.
        for (manifest in listOf(bundledManifest().apply { remove("tiles") }, bundledManifest().put("version", "1"))) {
            install(bundled, broken, manifest.toString())
            try {
                // Loading the folder directly, with no fallback, makes the refusal surface as
                // MapBundleException.
                IdentifiedFormatCodedVersionedMapContext.load(TileBundle.FolderTileBundle(File(maps, "$bundled/$broken").path))
                fail()
            } catch (e: MapBundleException) {
            }
        }
    }

    @Test
    fun updatesFromTheServiceWholeThenByDeltaThenNotAtAll() {
        serve(v1)
        val map = MapBundle.getOrCreate(context, served)
        val results = Results(map)
        // What a map view showing it follows.
        val view = MapContextHolder().apply { setMap(map) }
        // Neither files nor assets hold it: no map until the download brings one.
        assertNull(map.state.value)
        assertTrue(results.await(1) is MapResult.Success)
        assertEquals(UUID.fromString(v1), map.mapState.value!!.version)
        assertNull(map.state.value!!.pathNetwork)
        assertEquals(v1, JSONObject(File(maps, "$served/state.json").readText()).getString("version"))
        // The downloaded tile must match the served example byte for byte.
        assertTrue(File(maps, "$served/$v1/t/16/32769_32769.png").readBytes().contentEquals(File(examples, "$v1/t/16/32769_32769.png").readBytes()))

        // The service gains a version: the delta replaces the changed tile, adds routes.json, and
        // copies the unchanged files from the installed version (here marked as such).
        serve(v2)
        File(maps, "$served/$v1/t/15/16384_16384.png").writeText("installed")
        // The same id returns the same instance, and each call starts another update, as the next
        // awaited result shows.
        assertTrue(MapBundle.getOrCreate(context, served) === map)
        assertTrue(results.await(2) is MapResult.Success)
        assertEquals(UUID.fromString(v2), map.mapState.value!!.version)
        assertNotNull(map.state.value!!.pathNetwork)
        assertEquals(v2, JSONObject(File(maps, "$served/state.json").readText()).getString("version"))
        assertTrue(File(maps, "$served/$v2/t/16/32769_32769.png").readBytes().contentEquals(File(examples, "$v2/t/16/32769_32769.png").readBytes()))
        assertEquals("installed", File(maps, "$served/$v2/t/15/16384_16384.png").readText())
        // The download's working folder under maps is removed once the new version is in place.
        assertFalse(File(maps, "working/$served").exists())

        // Up to date: Loading, and the map stays.
        MapBundle.getOrCreate(context, served)
        assertEquals(MapResult.Loading, results.await(3))
        assertEquals(UUID.fromString(v2), map.mapState.value!!.version)

        // A key the service does not know: Idle, the map kept and marked unauthorized.
        ApiKeyHolder.apiKey = "unknown-key"
        MapBundle.getOrCreate(context, served)
        assertEquals(MapResult.Idle, results.await(4))
        assertEquals(UUID.fromString(v2), map.mapState.value!!.version)
        assertFalse(map.state.value!!.authorized)
        assertEquals(MapResult.Idle, view.downloadResultLiveData.value)
        assertFalse(view.mapContextImpl!!.authorized)

        val updates = awaitEvents("MapUpdate", 4)
        // There is one MapUpdate event per getOrCreate call, in order. Before the first install
        // fromVersion is JSON null, whose toString is "null"; toVersion is checked only for the
        // two successes.
        assertEquals(listOf("success", "success", "no_update", "failure"), updates.map { it.getString("result") })
        assertEquals(listOf("null", v1, v2, v2), updates.map { it.get("fromVersion").toString() })
        assertEquals(listOf(v1, v2), updates.take(2).map { it.getString("toVersion") })
    }

    @Test
    fun anUnknownMapGetsAFailureWithTheServiceReason() {
        val unknown = UUID.randomUUID().toString()
        val map = MapBundle.getOrCreate(context, unknown)
        val result = Results(map).await(1) as MapResult.Failure
        // The error carries the HTTP status and the service's message, and its toString text is
        // the event's reason.
        assertEquals(MapUpdateError(404, "Unknown map $unknown"), result.error)
        assertNull(map.state.value)
        val update = awaitEvents("MapUpdate", 1).single()
        assertEquals("failure", update.getString("result"))
        assertEquals(result.error.toString(), update.getString("reason"))
    }
}
