/*
 * Holds an immutable camera pose (x and y on the map plane, elevation, rotation, tilt and an
 * animating flag). It converts that pose to a view state, or wraps it as a fixed base getter. A
 * position changes only by copying, with copy or with copyWithLateralPosition.
 */
package app.camera

import app.map.state.CameraPositionState
import app.map.texture.LazyValue
import journey.AnimatingJourney
import map.geometry.AnimatingLocation
import map.geometry.LocationId
import map.geometry.MapPoint
import kotlin.math.tan

data class CameraPosition(
        val x: Double,
        val y: Double,
        val elevation: Double,
        val rotation: Double,
        val tilt: Double,
        val isAnimating: Boolean
) {
    internal val lateralPosition: MapPoint by LazyValue { MapPoint(x, y) }


    constructor(
            lateralPosition: MapPoint,
            elevation: Double,
            rotation: Double,
            tilt: Double,
            animating: Boolean
    ) : this(
            lateralPosition.x,
            lateralPosition.y,
            elevation,
            rotation,
            tilt,
            animating
    )


    /**
     * Same as copy but takes x and y together as one MapPoint, so a projected point can be passed
     * straight through.
     */
    fun copyWithLateralPosition(
            lateralPosition: MapPoint = this.lateralPosition,
            elevation: Double = this.elevation,
            rotation: Double = this.rotation,
            tilt: Double = this.tilt,
            animating: Boolean = this.isAnimating
    ): CameraPosition {
        return copy(
                lateralPosition.x,
                lateralPosition.y,
                elevation,
                rotation,
                tilt,
                animating
        )
    }


    fun toViewState(mapViewContext: MapViewContext): CameraPositionState {
        // Tangent of half the field of view times elevation, divided by viewport height: with
        // fieldOfView π/2, elevation 1000 and a viewport 500 high, span is 1 × 1000 / 500 = 2.
        val span = tan(mapViewContext.fieldOfView / 2.0) * elevation / mapViewContext.viewportSize.y

        return CameraPositionState(
                lateralPosition,
                rotation,
                tilt,
                span
        )
    }


    fun asBaseCameraPositionGetter(): BaseCameraPositionGetter = object : BaseCameraPositionGetter {
        // Snapshot taken once with animating cleared; the getter returns this object for every
        // call and ignores all its arguments.
        private val cameraPosition: CameraPosition = copyWithLateralPosition(
                animating = false
        )


        override fun getBaseCameraPosition(
                timestamp: Long,
                mapViewContext: MapViewContext,
                animatingLocations: Map<LocationId, AnimatingLocation>,
                animatingJourneys: Map<journey.Journey, AnimatingJourney>
        ): CameraPosition = cameraPosition
    }
}
