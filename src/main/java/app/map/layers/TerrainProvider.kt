/*
 * Supplies terrain configurations for each frame through a replaceable TerrainSource. It starts
 * with a built-in source giving one flat layer with no terrain id and a fully transparent mix
 * color. setMapViewState swaps in a source that reads the map view state's terrain configurations.
 * Both sources report isAnimating as false and ignore the frame time.
 */
package app.map.layers

import app.color.Color4
import app.geometry.Plane
import app.map.state.MapViewState
import math.vector.Vector3

class TerrainProvider {
    /** Until a map view state is set, a single flat, fully transparent terrain is used */
    @JvmField
    var source = object : TerrainSource {
        // Builds a new set of objects on every call.
        override fun current(): AnimatingTerrainConfigurations =
            AnimatingTerrainConfigurations(
                TerrainConfigurations(
                    0.0, listOf(
                        TerrainConfiguration(
                            id = TerrainId.NoTerrainId, elevationAboveDefaultTerrain = 0.0,
                            zIndex = 0, alpha = 1f, layerAlpha = 1f,
                            mixColor = Color4(0f, 0f, 0f, 0f)
                        )
                    )
                ), false
            )

        override fun configurations(frameNanos: Long): AnimatingTerrainConfigurations = current()
    }

    fun getConfigurations(frameNanos: Long): AnimatingTerrainConfigurations = source.configurations(frameNanos)
    fun setMapViewState(mapViewState: MapViewState) {
        source = object : TerrainSource {
            // Reads mapViewState.terrainState on each call rather than copying it once when the
            // source is created.
            override fun current() = AnimatingTerrainConfigurations(
                mapViewState.terrainState.terrainConfigurations, false
            )

            override fun configurations(frameNanos: Long) = current()
        }
    }
    /**
     * Reflects whichever source is set at the moment the property is read.
     */
    val state: TerrainState
        get() = TerrainState(source.current().terrainConfigurations)


    companion object TerrainProviderCompanion {

        val groundPlane = Plane(Vector3(0f, 0f, 1f), 0f)

        // Each channel byte is divided by 0xff to give a value in 0..1; for example 0x87 / 0xff is
        // about 0.53.
        val defaultMixColor = Color4(0x87.toFloat() / 0xff, 0xce.toFloat() / 0xff, 0xeb.toFloat() / 0xff,
                0.8f)

        val shadowColor = Color4(0f, 0f, 0f, 0.6f)
    }
}
