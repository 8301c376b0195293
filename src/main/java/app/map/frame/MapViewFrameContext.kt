/*
 * Snapshots the state for one map frame and derives its camera math lazily. worldRootTile anchors
 * world space at one tile, computeViewMatrixAt places the camera relative to that tile, and the
 * view-projection matrix and its inverse build on that. Conversion methods chain map, world and
 * screen points through these matrices, while the ForSpan and At variants rebuild them for another
 * elevation.
 */
package app.map.frame

import android.util.Range
import app.camera.CameraPosition
import app.camera.MapViewContext
import app.map.layers.AnimatingTerrainConfigurations
import app.map.layers.TerrainProvider
import app.map.state.CameraPositionState
import app.map.texture.LazyValue
import app.map.texture.zoomScale
import app.map.tiles.TileCoordinate
import app.map.view.AnimatingLocationMarker
import colortransformation.Effects
import journey.AnimatingJourney
import journey.Journey
import map.geometry.AnimatingLocation
import map.geometry.GeographicCoordinate
import map.geometry.LocationId
import map.geometry.MapPoint
import map.geometry.ScreenPointCoordinate
import map.shape.StrokeStyle
import math.Matrix4
import app.geometry.Plane
import math.ray.Ray
import math.vector.Vector2
import math.vector.Vector3
import math.vector.Vector4
import kotlin.math.floor
import kotlin.math.log2
import kotlin.math.max
import kotlin.math.tan

/**
 * ConsistentCopyVisibility keeps the generated copy internal, matching the constructor.
 */
@ConsistentCopyVisibility
data class MapViewFrameContext internal constructor(
    val time: Long,
    val mapViewContext: MapViewContext,
    val cameraPosition: CameraPosition,
    val animatingTerrainConfigurations: AnimatingTerrainConfigurations,
    val shapes: List<StrokeStyle>,
    internal val animatingLocationMarkers: List<AnimatingLocationMarker>,
    val effects: Effects,
    val animatingLocations: Map<LocationId, AnimatingLocation>,
    val animatingJourneys: Map<Journey, AnimatingJourney>,
) {

    // TODO get rid of?
    val cameraPositionState: CameraPositionState
        get() = cameraPosition.toViewState(mapViewContext)

    /**
     * World units per dp: the ground height visible at the depth of the point the camera aims at,
     * divided by the map area's height in dp. Example: a depth of 10 and a half angle of 0.3 rad
     * give 2 × 10 × tan(0.3) ≈ 6.19, and 619 dp of height gives 0.01.
     */
    internal val dpToWorldScale: Float by LazyValue {
        val heightMinusPadding = (
            mapViewContext.height -
                mapViewContext.mapViewport.top -
                mapViewContext.mapViewport.bottom
            ) / mapViewContext.density

        // Unprojecting the focus point at normalized depths -1 and 1 gives two points on the
        // camera's axis through it.
        val near = Vector3(mapViewContext.focusPoint, -1f).transformBy(viewProjectionMatrixInverse)
        val far = Vector3(mapViewContext.focusPoint, 1f).transformBy(viewProjectionMatrixInverse)
        val cameraViewAxis = Ray(near, (far - near).normalized())

        // The !! throws a NullPointerException if intersect returns null.
        val cameraLookingPoint: Vector3 = cameraViewAxis.intersect(
            Plane(Vector3(0f, 0f, 1f), 0f),
        )!!

        // For a perspective projection, clip-space w is the point's depth in front of the camera.
        val cameraLookingPointProjectionDepth =
            viewProjectionMatrix.transform(Vector4(cameraLookingPoint, 1f)).w
        val nearEdge = Vector3(mapViewContext.focusEdgePoint, -1f).transformBy(viewProjectionMatrixInverse)
        val farEdge = Vector3(mapViewContext.focusEdgePoint, 1f).transformBy(viewProjectionMatrixInverse)

        // Angle between the ray through the focus point and the ray through the edge point
        val halfFieldOfView = (farEdge - nearEdge).normalized().angleTo(cameraViewAxis.direction)
        val fieldOfView = halfFieldOfView * 2f

        // Doubling then halving leaves 2 × depth × tan(halfFieldOfView).
        val groundHeight = cameraLookingPointProjectionDepth * tan(fieldOfView / 2f) * 2f

        groundHeight / heightMinusPadding
    }
    /**
     * Example: a world size of 0.01 gives log2 ≈ -6.64, floored to -7, so zoom 7; sizes of 1 or
     * more give zoom 0. A camera x of 0.3 with a scale of 128 lands in tile 38.
     */
    val worldRootTile: TileCoordinate by LazyValue {
        val elevation = cameraPosition.elevation

        val z = max(0, -floor(log2(elevation.toWorldSize())).toInt())
        val scale = z.zoomScale
        TileCoordinate(
            zoom = z,
            x = floor(cameraPosition.x * scale).toInt(),
            y = floor(cameraPosition.y * scale).toInt(),
        )
    }
    val viewMatrix: Matrix4 by LazyValue { computeViewMatrix() }
    internal val viewMatrixInverse: Matrix4 by LazyValue { viewMatrix.invert() }
    internal val viewProjectionMatrix: Matrix4 by LazyValue { mapViewContext.projectionMatrix.multiply(viewMatrix) }
    val viewProjectionMatrixInverse: Matrix4 by LazyValue { viewProjectionMatrix.invert() }
    internal val cameraLateralPositionGeographicCoordinate: GeographicCoordinate by LazyValue {
        mapPointToGeographic(
            cameraPosition.lateralPosition,
        )
    }
    /**
     * elevation × 2 × tan(fieldOfView / 2); elevation 1 with a 90° field of view gives 2.
     */
    val mapSpan: Double by LazyValue {
        cameraPosition.elevation.toWorldSize()
    }
    val mapSpanRange: Range<Double> by LazyValue {
        Range(
            mapViewContext.elevationRange.minimum.toWorldSize(),
            mapViewContext.elevationRange.maximum.toWorldSize(),
        )
    }
    /**
     * mapSpan divided by the projection distortion at the camera's position, so it varies with
     * location as well as elevation; spanRange uses that same position for both bounds.
     */
    val span: Double by LazyValue {
        cameraPosition.elevation.spanToMapScale()
    }
    val spanRange: Range<Double> by LazyValue {
        Range(
            mapViewContext.elevationRange.minimum.spanToMapScale(),
            mapViewContext.elevationRange.maximum.spanToMapScale(),
        )
    }
    internal val mapToWorldScale: Double by LazyValue {
        worldRootTile.zoom.zoomScale
    }

    fun dpToWorld(value: Int): Float {
        return value * dpToWorldScale
    }

    /**
     * Offset and scale that place a tile of any zoom into the root tile's world space. Example:
     * root zoom 3 at x 5 and a tile at zoom 4, x 11; if 1.zoomScale is 2, scale is 2 and the x
     * offset is 11 - 10 = 1. Tiles coarser than the root get the reciprocal scale.
     */
    fun computeTileTransform(tileIndex: TileCoordinate): Pair<Vector2, Float> {
        val zoomDiff = tileIndex.zoom - worldRootTile.zoom
        val scale = if (zoomDiff >= 0) {
            zoomDiff.zoomScale.toFloat()
        } else {
            (1.0 / (-zoomDiff).zoomScale).toFloat()
        }

        val translate = (tileIndex.x.toFloat() - worldRootTile.x * scale).let { x ->
            (tileIndex.y.toFloat() - worldRootTile.y * scale).let { y ->
                Vector2(x, y)
            }
        }

        return translate to scale
    }

    fun screenToMapPoint(screenPointCoordinate: ScreenPointCoordinate) = worldPointToMapPoint(screenToWorldPoint(screenPointCoordinate))

    fun screenToMapPointForSpan(screenPointCoordinate: ScreenPointCoordinate, span: Double): MapPoint {
        return worldPointToMapPoint(screenToWorldPointForSpan(screenPointCoordinate, span))
    }

    /**
     * The span only affects world placement; projection to the screen uses the current
     * view-projection matrix.
     */
    fun geographicToScreenPoint(geographicCoordinate: GeographicCoordinate, span: Double) =
        worldToScreenPoint(mapPointToWorld(mapViewContext.mapContext.project(geographicCoordinate), span))

    fun geographicToWorldPoint(geographicCoordinate: GeographicCoordinate, span: Double) = mapPointToWorld(geographicToMapPoint(geographicCoordinate), span)

    fun toPixelDistance(coordinate: GeographicCoordinate, d: Double): Float {
        return (d * mapViewContext.mapContext.mapProjection.distortion(coordinate) * mapToWorldScale).toFloat()
    }

    /**
     * Intersects the ray under the point with the ground plane; the !! throws when no intersection
     * is returned.
     */
    fun screenToWorldPoint(screenPoint: ScreenPointCoordinate): Vector3 {
        return screenPoint.intersectTerrain(
            viewProjectionMatrixInverse,
            TerrainProvider.groundPlane,
            mapViewContext.viewportSize.x,
            mapViewContext.viewportSize.y,
        )!!
    }

    /**
     * Rebuilds and inverts the matrix for the given span on every call.
     */
    fun screenToWorldPointForSpan(screenPoint: ScreenPointCoordinate, span: Double): Vector3 {
        return screenPoint.intersectTerrain(
            viewProjectionMatrixAt(span).invert(),
            TerrainProvider.groundPlane,
            mapViewContext.viewportSize.x,
            mapViewContext.viewportSize.y,
        )!!
    }

    /**
     * Reverses the root-tile offset: world x 0.4 with root x 38 and scale 128 gives (0.4 + 38) /
     * 128 = 0.3.
     */
    fun worldPointToMapPoint(worldPoint: Vector3): MapPoint {
        return MapPoint(
            (worldPoint.x.toDouble() + worldRootTile.x) / mapToWorldScale,
            (worldPoint.y.toDouble() + worldRootTile.y) / mapToWorldScale,
        )
    }

    fun geographicToMapPoint(geographicCoordinate: GeographicCoordinate): MapPoint {
        return mapViewContext.mapContext.project(geographicCoordinate)
    }

    fun mapPointToGeographic(mapPoint: MapPoint): GeographicCoordinate {
        return mapViewContext.mapContext.mapProjection.unproject(mapPoint)
    }

    /**
     * Flips y and maps -1..1 to 0..1 before scaling by the view size, so NDC (0, 0) lands at the
     * center and NDC y = 1 at screen y 0.
     */
    fun worldToScreenPoint(worldPoint: Vector3) =
        worldPoint.transformBy(viewProjectionMatrix).toVector2().times(
            Vector2(1f, -1f),
        ).plus(
            Vector2(1f, 1f),
        ).div(2f).let { twoDimensionalPoint ->
            ScreenPointCoordinate(
                twoDimensionalPoint.x * mapViewContext.width,
                twoDimensionalPoint.y * mapViewContext.height,
            )
        }

    fun mapPointToWorld(mapPoint: MapPoint, mapSpan: Double) = mapPoint.toPointInTile(worldRootTile, mapSpan)

    private fun computeViewMatrix() = computeViewMatrixAt(cameraPosition.elevation)

    private fun Double.toWorldSize(): Double {
        return this * 2 * tan(mapViewContext.fieldOfView / 2)
    }

    private fun Double.spanToMapScale(): Double {
        return this.toWorldSize() / mapViewContext.mapContext.mapProjection.distortion(mapPointToGeographic(cameraPosition.lateralPosition))
    }

    fun viewProjectionMatrixAt(
        span: Double,
    ): Matrix4 {
        return mapViewContext.projectionMatrix.multiply(computeViewMatrixAt(span))
    }

    /**
     * Applied to a point right to left: shift the camera's lateral position to the origin, turn by
     * -rotation about z, tilt about x, then push span × scale along -z. Example: camera x 0.3 with
     * root x 38 and scale 128 gives an offset of (0.3 - 38/128) × 128 = 0.4.
     */
    fun computeViewMatrixAt(span: Double): Matrix4 {
        val scale = worldRootTile.zoom.zoomScale

        // The camera's offset from the root tile origin in map units (x / scale), converted back
        // to world units.
        val offsetFromRoot =
            (
                cameraPosition.lateralPosition.vectorFrom(
                    MapPoint(
                        x = worldRootTile.x / scale,
                        y = worldRootTile.y / scale,
                    ),
                ) * scale
                )

        return Matrix4.translate(
            Vector3(0f, 0f, (span * scale).toFloat()).negated(),
        ).multiply(
            Matrix4.rotate(
                Vector3(1f, 0f, 0f),
                cameraPosition.tilt.toFloat(),
            ),
        ).multiply(
            Matrix4.rotate(
                Vector3(0f, 0f, 1f),
                -cameraPosition.rotation.toFloat(),
            ),
        ).multiply(
            Matrix4.translate(
                Vector3(
                    x = -offsetFromRoot.x.toFloat(),
                    y = -offsetFromRoot.y.toFloat(),
                    z = 0f,
                ),
            ),
        )
    }
}
