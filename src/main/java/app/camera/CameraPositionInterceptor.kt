/*
 * Defines camera interceptors, each taking a camera position as receiver and returning an adjusted
 * one, so a list of them can be folded over a starting position. One interceptor clamps and wraps
 * the components into allowed ranges. Another overrides only the components whose settings are
 * non-null, centring on a resolved coordinate. A third fits the camera to the whole route of a
 * journey, and hands over to a fallback interceptor when the journey has no animation state.
 */
package app.camera

import journey.AnimatingJourney
import map.geometry.AnimatingLocation
import map.geometry.CoordinateSource
import map.geometry.LocationId
import map.geometry.MapPoint
import kotlin.math.PI
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sign

interface CameraPositionInterceptor {
    fun CameraPosition.intercept(
            timestamp: Long,
            mapViewContext: MapViewContext,
            animatingLocations: Map<LocationId, AnimatingLocation>,
            animatingJourneys: Map<journey.Journey, AnimatingJourney>
    ): CameraPosition


    object NormalizingInterceptor :
            CameraPositionInterceptor {
        override fun CameraPosition.intercept(
                timestamp: Long,
                mapViewContext: MapViewContext,
                animatingLocations: Map<LocationId, AnimatingLocation>,
                animatingJourneys: Map<journey.Journey, AnimatingJourney>
        ): CameraPosition = CameraPosition(
                mapViewContext.mapContext.clampToBounds(lateralPosition),
                mapViewContext.clampElevation(elevation),
                normalizeRadians(rotation),
                clampTilt(tilt),
                isAnimating
        )


        // Wraps an angle into [0, 2π)
        private fun normalizeRadians(radians: Double): Double =
                radians.rem(2.0 * PI).let {
                    // rem keeps the dividend's sign, so negative results are shifted up one turn:
                    // -π/2 rem 2π is -π/2, giving 3π/2, while 5π gives π. A zero result, including
                    // -0.0, is returned unchanged.
                    if (it == 0.0 || it.sign == (2.0 * PI).sign) it else 2.0 * PI + it
                }

        /**
         * Keeps tilt between flat (0) and π/4, so 1.0 becomes about 0.785 and -0.2 becomes 0.
         */
        private fun clampTilt(tilt: Double): Double = min(max(tilt, 0.0), PI * 0.25)
    }

    data class Geographic(
            val coordinates: CoordinateSource?,
            val headingDegrees: Double?,
            val span: Double?,
            val insets: Double,
            val tilt: Double?
    ) : CameraPositionInterceptor {
        override fun CameraPosition.intercept(
                timestamp: Long,
                mapViewContext: MapViewContext,
                animatingLocations: Map<LocationId, AnimatingLocation>,
                animatingJourneys: Map<journey.Journey, AnimatingJourney>
        ): CameraPosition {
            // Null when no coordinate source is set; a null here keeps the incoming lateral
            // position and elevation.
            val animatingCoordinate = coordinates?.let { with(CoordinateSource) { it.toAnimatingCoordinate(animatingLocations) } }
            val position = this

            // Elevation is recomputed only when both a coordinate and a span are present. Heading
            // converts from degrees to radians, and each null setting keeps the incoming value.
            return CameraPosition(
                    animatingCoordinate?.let {
                        mapViewContext.mapContext.project(it.geographicCoordinate)
                    } ?: position.lateralPosition,
                    animatingCoordinate?.let { animatingCoordinate ->
                        span?.let { span ->
                            mapViewContext.elevationForSpan(
                                    animatingCoordinate.geographicCoordinate,
                                    span,
                                    insets
                            )
                        }
                    } ?: position.elevation,
                    headingDegrees?.let(Math::toRadians) ?: position.rotation,
                    tilt ?: position.tilt,
                    position.isAnimating
            )
        }
    }

    data class Journey(
            val journey: journey.Journey,
            val headingDegrees: Double?,
            val insets: Double,
            val tilt: Double?,
            val fallback: CameraPositionInterceptor
    ) : CameraPositionInterceptor {
        override fun CameraPosition.intercept(
                timestamp: Long,
                mapViewContext: MapViewContext,
                animatingLocations: Map<LocationId, AnimatingLocation>,
                animatingJourneys: Map<journey.Journey, AnimatingJourney>
        ): CameraPosition {
            val position = this
            // Looked up by journey key; a missing entry skips fitting and defers to the fallback.
            val animatingJourney = animatingJourneys[journey]
            val enclosingCircle = animatingJourney?.let {
                val points = mutableListOf<MapPoint>()
                // Points from all legs are merged in leg order into one list.
                it.legs.forEach { points.addAll(it.animatingRoute.route.points) }
                // Route points are unprojected to geographic coordinates before the enclosing
                // circle is computed with the map projection; its centre is projected again below,
                // and its span sets the elevation.
                points
                        .map { mapViewContext.mapContext.mapProjection.unproject(it) }
                        .let { EnclosingCircle.enclose(it, mapViewContext.mapContext.mapProjection) }
            }

            // Only lateral position and elevation come from the circle; rotation and tilt follow
            // the same null-keeps-incoming rule as Geographic, and isAnimating passes through.
            return enclosingCircle?.let {
                CameraPosition(
                        mapViewContext.mapContext.project(it.center),
                        mapViewContext.elevationForSpan(it.center, it.span, insets),
                        headingDegrees?.let(Math::toRadians) ?: position.rotation,
                        tilt ?: position.tilt,
                        position.isAnimating
                )
            } ?: with(fallback) { position.intercept(
                    timestamp,
                    mapViewContext,
                    animatingLocations,
                    animatingJourneys
            ) }
        }
    }
}
