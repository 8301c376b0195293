/*
 * Holds a destination that is not yet resolved: a CoordinateSource plus the terrain it is meant
 * for. resolve turns it into an AnimatingDestination against the current map of animating
 * locations. The terrain id is copied unchanged, and the animating flag comes from the resolved
 * coordinate.
 */
package map.geometry

import app.map.Level
import app.map.layers.TerrainId

class DestinationProvider(
    val coordinate: CoordinateSource,
    val terrainId: TerrainId
) {

    /**
     * A null or omitted level falls back to TerrainId.NoTerrainId.
     */
    constructor(coordinate: CoordinateSource, level: Level? = null): this(
        coordinate = coordinate,
        terrainId = level?.terrainId ?: TerrainId.NoTerrainId
    )

    /**
     * Returns null when the source is a LocationId absent from locations. Otherwise, for example,
     * an id whose entry is animating yields a Destination at that location's coordinate with
     * isAnimating true, while a literal GeographicCoordinate always yields isAnimating false.
     */
    fun resolve(locations: Map<LocationId, AnimatingLocation>): AnimatingDestination? {
        // toAnimatingCoordinate is a companion extension, not an interface member, so it only
        // resolves inside with(CoordinateSource).
        return with(CoordinateSource) { coordinate.toAnimatingCoordinate(locations) }?.let { animatingGeographicCoordinate ->
            AnimatingDestination(
                destination = Destination(animatingGeographicCoordinate.geographicCoordinate, terrainId),
                isAnimating = animatingGeographicCoordinate.isAnimating
            )
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DestinationProvider) return false

        if (coordinate != other.coordinate) return false
        if (terrainId != other.terrainId) return false

        return true
    }

    override fun hashCode(): Int {
        var result = coordinate.hashCode()
        result = 31 * result + terrainId.hashCode()
        return result
    }

    override fun toString(): String {
        return "DestinationProvider(coordinate=$coordinate, terrainId=$terrainId)"
    }


}
