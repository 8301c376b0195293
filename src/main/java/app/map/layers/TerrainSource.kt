/*
 * current needs no time; configurations samples them at frameNanos.
 */
package app.map.layers

/**
 * Gives the terrain configurations now and at a frame time (System.nanoTime).
 */
interface TerrainSource {
    fun current(): AnimatingTerrainConfigurations

    fun configurations(frameNanos: Long): AnimatingTerrainConfigurations
}
