/*
 * Pairs a version UUID with a MapContextImpl and serves the map data through both the
 * VersionedMapContext and MapContext interfaces. Each overridden property getter reads straight
 * from mapContextImpl on every access, so it reflects that object's state at the time of the call
 * instead of holding a copy. Data-class equality, hashing and copy cover only version and
 * mapContextImpl.
 */
package app.map

import colortransformation.ColorTransformationMode
import colortransformation.LightsMode
import java.util.UUID
import map.geometry.MapPoint
import projection.Projection
import app.routing.PathNetwork
import app.map.layers.TerrainId

data class VersionedMapContextImpl(override val version: UUID, val mapContextImpl: MapContextImpl) : VersionedMapContext, MapContext {
    override val colorTransformationMode: ColorTransformationMode?
        get() = mapContextImpl.colorTransformationMode
    override val coordinateBounds: CoordinateBounds<MapPoint>
        get() = mapContextImpl.coordinateBounds
    override val lightsMode: LightsMode?
        get() = mapContextImpl.lightsMode
    override val mapProjection: Projection
        get() = mapContextImpl.mapProjection
    override val pathNetwork: PathNetwork?
        get() = mapContextImpl.pathNetwork
    override val defaultTerrain: Terrain
        get() = mapContextImpl.defaultTerrain
    override val auxiliaryTerrains: Map<TerrainId.AuxiliaryTerrainId, Terrain>
        get() = mapContextImpl.auxiliaryTerrains
    override val buildings: Set<Building>
        get() = mapContextImpl.buildings
}
