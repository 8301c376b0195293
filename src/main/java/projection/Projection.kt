/*
 * Maps geographic coordinates to points in a unit square and back, and supplies the projection's
 * partial derivatives, which distortion combines into a scale measure. Subclasses implement
 * project, unproject and derivative. Mercator is the implementation here: x runs from 0 at -180°
 * to 1 at 180°, and y is 0.5 at the equator and shrinks northward.
 */
package projection

import app.map.texture.AngleUtil
import map.geometry.GeographicCoordinate
import map.geometry.MapPoint
import map.vector.MapVector2
import kotlin.math.abs
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.sin
import kotlin.math.tan

/**
 * Projects between lat/lon coordinates and unit map coordinates.
 */
abstract class Projection {
    abstract fun project(geographicCoordinate: GeographicCoordinate): MapPoint
    abstract fun unproject(mapPoint: MapPoint): GeographicCoordinate

    /**
     * Each vector is the change in map x and y per unit change of that angle.
     */
    data class Derivative(
        val latitude: MapVector2,
        val longitude: MapVector2
    )

    /**
     * Derivative of the projection function
     */
    abstract fun derivative(geographicCoordinate: GeographicCoordinate): Derivative

    /**
     * Approximate distortion, measured as the magnitude of the deviation
     * between a given change in lat/lng and the expected displacement on the map.
     */
    fun distortion(geographicCoordinate: GeographicCoordinate): Double {
        // Mean Earth radius in metres
        val earthRadiusMeters = 6.371E06
        // Circles of latitude have radius R·cos(lat), so one unit of longitude covers less ground
        // nearer the poles.
        val radiusAtLatitude = earthRadiusMeters * cos(
            geographicCoordinate.latitudeRadians)
        val differentiation = derivative(geographicCoordinate)

        val scaledDerivativeOfProjectionToTrack = MapVector2(
            differentiation.latitude.x / earthRadiusMeters,
            differentiation.latitude.y / earthRadiusMeters
        ) + MapVector2(
            differentiation.longitude.x / radiusAtLatitude,
            differentiation.longitude.y / radiusAtLatitude
        )
        // Example for Mercator at the equator: both scaled terms have magnitude 1/(2πR), so the
        // result is 1/(2πR).
        return (abs(scaledDerivativeOfProjectionToTrack.x) +
                abs(scaledDerivativeOfProjectionToTrack.y)) / 2.0
    }

    object Mercator: Projection() {
        override fun derivative(geographicCoordinate: GeographicCoordinate): Derivative {
            // angle is π/4 + lat/2, the argument of tan in project. Differentiating
            // -ln(tan(angle))/(2π) gives -1/(4π·sin·cos); at the equator this is -1/(2π).
            val angle = (2 * geographicCoordinate.latitudeRadians + Math.PI) / 4
            return Derivative(
                latitude = MapVector2(
                    x = 0.0,
                    y = -1 / (4 * Math.PI * sin(angle) * cos(angle)),
                ),
                longitude = MapVector2(
                    x = 1 / (2 * Math.PI ),
                    y = 0.0
                ),
            )
        }

        override fun project(geographicCoordinate: GeographicCoordinate): MapPoint {
            val latitude: Double = geographicCoordinate.latitudeRadians
            val longitude: Double = geographicCoordinate.longitudeRadians
            return MapPoint(
                (longitude + Math.PI) / (2 * Math.PI),
                ((Math.PI - ln(tan((Math.PI / 4) + (latitude / 2)))) / (2 * Math.PI))
            )
        }

        override fun unproject(mapPoint: MapPoint): GeographicCoordinate {
            return GeographicCoordinate(
                latitude = Math.toDegrees(AngleUtil.normalizeAngle(
                    2 * atan(exp(Math.PI * (1 - (2 * mapPoint.y)))) - Math.PI / 2
                )),
                longitude = Math.toDegrees(AngleUtil.normalizeAngle(Math.PI * ((2 * mapPoint.x) - 1)))
            )
        }
    }

}
