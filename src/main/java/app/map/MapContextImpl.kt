/*
 * Holds the data for one loaded map: bounds, terrains, buildings, projection, and optional routing
 * and colour modes. From it, it derives a bounds centre and one terrain lookup keyed by TerrainId,
 * and it offers helpers that clamp points into the bounds and project geographic coordinates.
 */
package app.map

import app.map.layers.TerrainId
import app.map.texture.LazyValue
import app.routing.PathNetwork
import colortransformation.ColorTransformationMode
import colortransformation.LightsMode
import map.geometry.GeographicCoordinate
import map.geometry.MapPoint
import projection.Projection

data class MapContextImpl(
        override val coordinateBounds: CoordinateBounds<MapPoint>,
        override val defaultTerrain: Terrain,
        override val auxiliaryTerrains: Map<TerrainId.AuxiliaryTerrainId, Terrain>,
        override val buildings: Set<Building>,
        override val mapProjection: Projection,
        override val pathNetwork: PathNetwork?,
        override val colorTransformationMode: ColorTransformationMode?,
        override val lightsMode: LightsMode?,
        val authorized: Boolean,
) : MapContext {

    val boundsCentre: MapPoint by LazyValue {
        coordinateBounds.topLeft.plus(coordinateBounds.bottomRight) / 2.0
    }
    /**
     * The default terrain is stored under NoTerrainId; because Map + favours the right side, an
     * auxiliary entry with an equal key would replace it.
     */
    val layerTerrains: Map<TerrainId, Terrain> = mapOf(
            TerrainId.NoTerrainId to defaultTerrain) + auxiliaryTerrains

    /**
     * Clamps each axis separately, e.g. bounds (0,0)-(100,50) turn (120,-5) into (100,0); this
     * holds only while topLeft's x and y do not exceed bottomRight's, otherwise the result is
     * always bottomRight's value.
     */
    fun clampToBounds(position: MapPoint): MapPoint {
        return MapPoint(
                Math.min(Math.max(position.x, coordinateBounds.topLeft.x), coordinateBounds.bottomRight.x),
                Math.min(Math.max(position.y, coordinateBounds.topLeft.y), coordinateBounds.bottomRight.y)
        )
    }

    fun project(geographicCoordinate: GeographicCoordinate): MapPoint {
        return mapProjection.project(geographicCoordinate)
    }

}
