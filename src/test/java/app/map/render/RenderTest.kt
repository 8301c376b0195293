package app.map.render

import android.app.Activity
import android.graphics.SurfaceTexture
import android.os.Looper
import android.view.Surface
import app.camera.MapViewContext
import app.map.TerrainPalette
import app.map.frame.MapView
import app.map.frame.testMapView
import app.map.tiles.TileCoordinate
import app.tiles.TileTextureRegistry
import colortransformation.Effects
import journey.Journey
import map.geometry.DestinationProvider
import map.geometry.MapPoint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.GlDriver
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class RenderTest {

    /** Lets the main looper and the render and texture threads run until [done], for at most 5 s. */
    private fun runUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(16, TimeUnit.MILLISECONDS)
            Thread.sleep(10)
        }
    }

    @Test
    fun anInvalidatedFrameDrawsTheLoadedTileARouteAndTheOverlayOnTheRenderThread() {
        val mapView = testMapView()
        Robolectric.buildActivity(Activity::class.java).setup().get().setContentView(mapView)
        shadowOf(Looper.getMainLooper()).idle()
        val frame = mapView.buildFrameContext()!!
        mapView.addJourney(Journey(
            DestinationProvider(frame.mapPointToGeographic(MapPoint(0.500005, 0.500005))),
            listOf(DestinationProvider(frame.mapPointToGeographic(MapPoint(0.500025, 0.500025))))
        ))
        createSurfaces(mapView)
        val tiles = TileTextureRegistry.getTextureManager(frame.mapViewContext.mapContext.defaultTerrain.bitmapTileSource)
        val tile = TileCoordinate(16, 32768, 32768)
        GlDriver.draws.clear()
        mapView.invalidateView()
        // The tile is asked for in the first frame; once the texture thread has it, the next frame draws it.
        runUntil { tiles.getTile(tile)?.color?.id.let { id -> id != null && GlDriver.draws.any { it.textures[1] == id } } }
        val draws = GlDriver.draws.toList()
        val terrain = draws.first { it.textures[1] == tiles.getTile(tile)!!.color!!.id }.program
        // The overlay picture is a texture on unit 0; the route's strokes bind none.
        val overlay = draws.first { it.textures[0] != 0 }.program
        val strokes = draws.filter { it.textures.all { t -> t == 0 } }.map { it.program }.toSet()
        assertEquals(setOf(terrain, overlay).size + strokes.size, draws.map { it.program }.toSet().size)
        assertEquals(1, strokes.size)
    }
}
