/*
 * A fixed target point: a geographic coordinate plus the TerrainId it belongs to, built by
 * DestinationProvider.resolve once any location lookup is done. Both fields take part in equality
 * and hashing.
 */
package map.geometry

import app.map.layers.TerrainId

class Destination(
    val coordinate: GeographicCoordinate,
    val terrainId: TerrainId
) {


    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Destination) return false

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
        return "Destination(coordinate=$coordinate, terrainId=$terrainId)"
    }
}
