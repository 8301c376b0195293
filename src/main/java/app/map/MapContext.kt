/*
 * Read-only accessors for what a loaded map needs to draw and route: the default terrain plus
 * auxiliary ones keyed by id, a projection, and buildings. The path network, colour transformation
 * mode and lights mode are nullable, so each may be absent.
 */
package app.map

import app.map.layers.TerrainId
import app.routing.PathNetwork
import colortransformation.ColorTransformationMode
import colortransformation.LightsMode
import map.geometry.MapPoint
import projection.Projection

/**
 * The map data read from a bundle: bounds, terrains, buildings, projection, path network and
 * appearance.
 */
interface MapContext {
    val coordinateBounds: CoordinateBounds<MapPoint>
    val defaultTerrain: Terrain
    val auxiliaryTerrains: Map<TerrainId.AuxiliaryTerrainId, Terrain>
    val buildings: Set<Building>
    val mapProjection: Projection
    val pathNetwork: PathNetwork?
    val colorTransformationMode: ColorTransformationMode?
    val lightsMode: LightsMode?
}
