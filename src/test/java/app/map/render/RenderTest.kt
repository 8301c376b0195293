/*
 * Tests map rendering under Robolectric using GlDriver, which collects the GL draws issued. The
 * first test drives a real render thread through an attached view and inspects the collected draws
 * per frame. The other tests call TerrainTileLayer, MeshAndRootTileFactory,
 * GlRenderer.computeClearColor and EffectsManager directly, using frames derived from the test map
 * view. They compare tile sets, vertex buffers and colours with values worked from the test map's
 * single zoom-16 tile.
 */
package app.map.render

import android.app.Activity
import android.graphics.SurfaceTexture
import android.os.Looper
import android.util.Range
import android.view.Surface
import app.camera.MapViewContext
import app.color.Color4
import app.gfx.Mesh
import app.livedata.MutableLiveData
import app.map.MapContext
import app.map.TerrainPalette
import app.map.frame.testMapView
import app.map.layers.TerrainId
import app.map.tiles.RootIndices
import app.map.tiles.TileCoordinate
import app.render.RenderState
import app.terrain.TerrainTileLayer
import app.terrain.TileNode
import app.tiles.TileTextureRegistry
import colortransformation.ColorTransformationMode
import colortransformation.Effects
import colortransformation.EffectsManager
import colortransformation.LightsMode
import journey.Journey
import map.geometry.DestinationProvider
import map.geometry.MapPoint
import map.shape.MeshAndRootTileFactory
import map.shape.Path
import map.shape.Path.Subpath.Segment.Line
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import shaders.TerrainShader
import standin.GlDriver
import java.util.TimeZone
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class RenderTest {

    /** Lets the main looper and the render and texture threads run until [done], for at most 5 s. */
    private fun runUntil(done: () -> Boolean) {
        // Each round advances the main looper by one 16 ms frame and sleeps 10 ms of real time so
        // the other threads progress. On timeout it simply returns, and the callers then assert.
        val end = System.currentTimeMillis() + 5000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(16, TimeUnit.MILLISECONDS)
            Thread.sleep(10)
        }
    }

    @Test
    fun anInvalidatedFrameDrawsTheLoadedTileARouteAndTheOverlayOnTheRenderThread() {
        val mapView = testMapView()
        // Sets the view as the content of a started activity, so it is attached to a window.
        Robolectric.buildActivity(Activity::class.java).setup().get().setContentView(mapView)
        shadowOf(Looper.getMainLooper()).idle()
        val frame = mapView.buildFrameContext()!!
        mapView.addJourney(Journey(
            DestinationProvider(frame.mapPointToGeographic(MapPoint(0.500005, 0.500005))),
            listOf(DestinationProvider(frame.mapPointToGeographic(MapPoint(0.500025, 0.500025))))
        ))
        createSurfaces(mapView)
        // The single MapSurfaceView child holds the render orchestrator whose frames are awaited.
        val renderer = (0 until mapView.childCount).map { mapView.getChildAt(it) }
            .filterIsInstance<MapSurfaceView>().single().mapViewRenderOrchestrator!!
        val tiles = TileTextureRegistry.getTextureManager(frame.mapViewContext.mapContext.defaultTerrain.bitmapTileSource)
        val tile = TileCoordinate(16, 32768, 32768)

        /** The draws of the next frame, which ends with the callback on the render thread. */
        fun nextFrame(): List<GlDriver.Draw> {
            val drawn = CountDownLatch(1)
            // The draws list is cleared first so that only the coming frame's draws are returned.
            // The latch is released by the callback on the render thread.
            GlDriver.draws.clear()
            renderer.addDrawingFinishedCallback { drawn.countDown() }
            runUntil { drawn.count == 0L }
            assertEquals(0L, drawn.count)
            return GlDriver.draws.toList()
        }
        // A frame asks for the tile; once the texture thread has loaded it, a frame draws it.
        nextFrame()
        runUntil { tiles.getTile(tile) != null }
        val draws = nextFrame()
        // Terrain draws are the ones that bind the tile's colour texture on unit 1.
        val terrain = draws.filter { it.textures[1] == tiles.getTile(tile)!!.color!!.id }.map { it.program }.toSet()
        // The overlay picture is a texture on unit 0; the route's strokes bind none.
        val overlay = draws.filter { it.textures[0] != 0 }.map { it.program }.toSet()
        val strokes = draws.filter { it.textures.all { t -> t == 0 } }.map { it.program }.toSet()
        // Three distinct programs, one per set, so terrain, overlay and strokes each use their own
        // program and share none.
        assertEquals(3, (terrain + overlay + strokes).size)
        assertEquals(setOf(1), listOf(terrain, overlay, strokes).map { it.size }.toSet())
    }

    /** The tiles that a terrain layer draws: the drawable leaves of its quadtree. */
    private fun leaves(nodes: List<TileNode>): Set<TileCoordinate> = nodes.flatMap { node ->
        when (val state = node.state) {
            is TileNode.NodeState.Drawable -> listOf(node.index)
            is TileNode.NodeState.Subdivided -> leaves(state.children)
            else -> emptyList()
        }
    }.toSet()

    /**
     * Every tile of one zoom within the x and y ranges; tiles(16, 32768..32769, 32768..32769) is a
     * 2 × 2 block.
     */
    private fun tiles(zoom: Int, xs: IntRange, ys: IntRange) = xs.flatMap { x -> ys.map { y -> TileCoordinate(zoom, x, y) } }.toSet()

    @Test
    fun tilesSplitWhileLargerOnScreenThanATileAndOnlyThoseInViewAreDrawn() {
        val mapView = testMapView()
        val frame = mapView.buildFrameContext()!!
        // The map's terrain, rooted at the zoom-15 tile that holds the map's zoom-16 tile in its
        // north-west quarter, with tiles down to zoom 20.
        val map = frame.mapViewContext.mapContext
        // 16384 is 32768 / 2, so the map's zoom-16 tile (32768, 32768) is the north-west child of
        // this zoom-15 root.
        val terrain = map.defaultTerrain.copy(rootIndices = RootIndices(TileCoordinate(15, 16384, 16384), 1, 1), maxZoomLevel = 20)
        val context = MapViewContext(map.copy(defaultTerrain = terrain), mapView)
        val layer = TerrainTileLayer(mapView, terrain, TerrainShader(mapView.context))
        val quad = Mesh(RenderState(), FloatArray(16), ShortArray(6))
        // The camera over the middle of the map's tile; the whole map, 400 px wide, is in view at 1.
        fun leavesAt(elevation: Double): Set<TileCoordinate> {
            // 32768.5 / 65536 is the centre of the zoom-16 tile. Scaling elevation scales the
            // visible span: at 2.0 two map widths fit across, at 0.6 only 0.6 of one.
            val camera = frame.cameraPosition.copy(x = 32768.5 / 65536, y = 32768.5 / 65536, elevation = frame.cameraPosition.elevation * elevation)
            layer.render(TerrainId.NoTerrainId, frame.copy(mapViewContext = context, cameraPosition = camera), quad, 0.0, 1f, Color4(0))
            return leaves(layer.rootNodes)
        }
        // Two map widths in view: the zoom-16 tiles are 200 px, all four in view.
        assertEquals(tiles(16, 32768..32769, 32768..32769), leavesAt(2.0))
        // 0.6 of one across and 1.2 down: 667 px zoom-16 tiles split twice, to 167 px; of the
        // zoom-18 tiles, 4 across (0.2 to 0.8) and 5 down (to 1.1) are in view.
        assertEquals(tiles(18, 131072..131075, 131072..131076), leavesAt(0.6))
    }

    @Test
    fun aPathsStrokeMeshRunsAlongItsLineWithItsWidthKeptRoundCorners() {
        // East, then south, in the map's zoom-16 tile; the last point repeats.
        fun point(x: Double, y: Double) = MapPoint((32768 + x) / 65536, (32768 + y) / 65536)
        val subpath = Path.Subpath(
            point(0.25, 0.25),
            listOf(Line(point(0.75, 0.25)), Line(point(0.75, 0.75)), Line(point(0.75, 0.75))),
            TerrainId.NoTerrainId
        )
        val (mesh, root) = MeshAndRootTileFactory.create(RenderState(), subpath)
        // The path spans half a zoom-16 tile, so its root is the zoom-17 tile of its start.
        assertEquals(TileCoordinate(17, 65536, 65536), root)
        val k = 1f
        // Four floats per vertex: the position in root-tile units, where the zoom-16 offset 0.25
        // becomes 0.5, followed by a side offset. There are two vertices per distinct point with
        // opposite offsets. The corner's (−k, k) is a miter of length √2, keeping both edges 1
        // from the east and south lines. The repeated last point adds no vertices.
        assertArrayEquals(floatArrayOf(
            0.5f, 0.5f, 0f, k, 0.5f, 0.5f, 0f, -k,
            1.5f, 0.5f, -k, k, 1.5f, 0.5f, k, -k,
            1.5f, 1.5f, -k, 0f, 1.5f, 1.5f, k, 0f
        ), mesh.vertexBuffer.vertices, 1e-5f)
        // Two triangles join each pair of consecutive vertex pairs, one segment at a time, so two
        // segments give 12 indices.
        assertArrayEquals(shortArrayOf(0, 2, 1, 1, 2, 3, 2, 4, 3, 3, 4, 5), mesh.indexBuffer.indices)
        assertEquals(12, mesh.indexCount)
    }

    @Test
    fun thePhaseTintsTheClearColourThroughThePaletteAndLightsComeOnInTheirRange() {
        val mapView = testMapView()
        val frame = mapView.buildFrameContext()!!
        val map = frame.mapViewContext.mapContext
        // The renderer draws to a surface from a detached SurfaceTexture, and only
        // computeClearColor is used here.
        val renderer = GlRenderer(mapView.context, mapView, Surface(SurfaceTexture(false)))
        // Builds a frame whose terrain uses GradientPalette, with the given authorization and
        // phase, and returns the clear colour's RGB.
        fun clear(phase: Float?, authorized: Boolean = true) = renderer.computeClearColor(frame.copy(
            mapViewContext = MapViewContext(map.copy(
                defaultTerrain = map.defaultTerrain.copy(tileColorTransformation = TerrainPalette.GradientPalette),
                authorized = authorized
            ), mapView),
            effects = Effects(phase, null)
        )).let { floatArrayOf(it.red, it.green, it.blue) }
        // The background #d8e4c8 as it is by day; at night the palette darkens red most and blue
        // least; without colour, grey.
        val background = Color4(map.defaultTerrain.mapBackgroundColor).let { floatArrayOf(it.red, it.green, it.blue) }
        assertArrayEquals(background, clear(null), 0f)
        assertArrayEquals(background, clear(0f), 0.01f)
        // Against the background (0.847, 0.894, 0.784), night keeps about 26 % of red, 52 % of
        // green and 71 % of blue.
        assertArrayEquals(floatArrayOf(0.218f, 0.466f, 0.553f), clear(1f), 0.01f)
        assertArrayEquals(FloatArray(3) { 0.412f }, clear(1f, authorized = false), 0.01f)

        val effects = EffectsManager(MutableLiveData<MapContext?>(null), MutableLiveData<MapViewContext?>(null))
        effects.setLightsModeOverride(LightsMode.PhaseRangeMode(Range(0.5f, 1f)))
        effects.setColorTransformationModeOverride(ColorTransformationMode.Fixed(0.8f))
        // Effects holds the phase and then the lights level. 0.8 falls inside the 0.5 to 1 lights
        // range, so the lights are 1; 0.2 falls outside it, so they are 0.
        assertEquals(Effects(0.8f, 1f), effects.getEffects().value)
        effects.setColorTransformationModeOverride(ColorTransformationMode.Fixed(0.2f))
        assertEquals(Effects(0.2f, 0f), effects.getEffects().value)
    }

    @Test
    fun theTimeOfDayTakesThePhaseFromMidnightThroughNoonInItsZone() {
        val utc = ColorTransformationMode.TimeOfDay(1f, 0f, 1f, TimeZone.getTimeZone("UTC"))
        // The phase falls linearly from 1 at midnight to 0 at noon, then rises again: 6 h gives 1
        // − 6/12 = 0.5 and 21 h gives 9/12 = 0.75.
        assertEquals(listOf(1f, 0.5f, 0f, 0.75f), listOf(0f, 6f, 12f, 21f).map { utc.phaseAt(it) })
        // Twelve hours apart, the clocks of two zones give phases that add up to 1.
        fun phaseNow(mode: ColorTransformationMode): Float {
            val effects = EffectsManager(MutableLiveData<MapContext?>(null), MutableLiveData<MapViewContext?>(null))
            effects.setColorTransformationModeOverride(mode)
            return effects.getEffects().value.colorTransformationPhase!!
        }
        // Etc/GMT-12 is UTC+12, so when UTC gives phase p the other zone gives 1 − p: UTC 3 h
        // gives 0.75 and 15 h there gives 0.25.
        val ahead = ColorTransformationMode.TimeOfDay(1f, 0f, 1f, TimeZone.getTimeZone("Etc/GMT-12"))
        assertEquals(1f, phaseNow(utc) + phaseNow(ahead), 0.01f)
    }
}
