/*
 * A latitude/longitude pair in degrees that can stand directly as a CoordinateSource. Radian forms
 * are derived on first use per instance, and distanceTo reads them from both endpoints.
 */
package map.geometry

import app.map.texture.AngleUtil
import app.map.texture.LazyValue
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

class GeographicCoordinate(val latitude: Double, val longitude: Double): CoordinateSource {

    /**
     * Derived through the LazyValue delegate from the immutable degree fields, so the value cannot
     * go stale.
     */
    internal val latitudeRadians by LazyValue { AngleUtil.degreesToRadians(latitude) }
    internal val longitudeRadians by LazyValue { AngleUtil.degreesToRadians(longitude) }


    // Haversine great-circle distance, in meters on a spherical Earth
    fun distanceTo(to: GeographicCoordinate): Double {

        val lat1 = latitudeRadians
        val lat2 = to.latitudeRadians

        val dLat = to.latitudeRadians - latitudeRadians
        val dLong = to.longitudeRadians - longitudeRadians

        // a is the squared half-chord between the points. For two points one degree of latitude
        // apart on one meridian, a = sin²(0.008727) ≈ 7.6e-5.
        val a = sin(dLat / 2) * sin(dLat / 2) + cos(lat1) * cos(lat2) * sin(dLong / 2) * sin(dLong / 2)
        val c = 2 * atan2(sqrt(a), sqrt(1 - a))

        // Scales the central angle by a 6,371 km radius. In the one-degree example, c ≈ 0.017453
        // rad, giving about 111,195 m.
        return 6.371E6 * c
    }


    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is GeographicCoordinate) return false

        // compareTo rather than == makes NaN equal NaN and 0.0 differ from -0.0, which keeps
        // equals consistent with Double.hashCode.
        if (latitude.compareTo(other.latitude) != 0) return false
        if (longitude.compareTo(other.longitude) != 0) return false

        return true
    }

    override fun hashCode(): Int {
        var result = latitude.hashCode()
        result = 31 * result + longitude.hashCode()
        return result
    }

    override fun toString(): String {
        return "GeographicCoordinate(latitude=$latitude, longitude=$longitude)"
    }
}
