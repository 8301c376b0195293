/*
 * A position fix: a geographic coordinate with its accuracy, a bearing and the bearing's accuracy.
 * As a LocationSource it can stand directly where a LocationId would otherwise be looked up, and
 * it is also a MapLocatable. All four fields take part in equality and hashing.
 */
package map.geometry

class Location(
    val geographicCoordinate: GeographicCoordinate,
    val geographicAccuracy: Double,
    val bearing: Double,
    val bearingAccuracyDegrees: Double
) : MapLocatable, LocationSource {


    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Location) return false

        if (geographicCoordinate != other.geographicCoordinate) return false
        // Doubles are compared with compareTo, so a NaN accuracy still equals itself, matching
        // hashCode.
        if (geographicAccuracy.compareTo(other.geographicAccuracy) != 0) return false
        if (bearing.compareTo(other.bearing) != 0) return false
        if (bearingAccuracyDegrees.compareTo(other.bearingAccuracyDegrees) != 0) return false

        return true
    }

    override fun hashCode(): Int {
        var result = geographicCoordinate.hashCode()
        result = 31 * result + geographicAccuracy.hashCode()
        result = 31 * result + bearing.hashCode()
        result = 31 * result + bearingAccuracyDegrees.hashCode()
        return result
    }

    override fun toString(): String {
        return "Location(geographicCoordinate=$geographicCoordinate, geographicAccuracy=$geographicAccuracy, bearing=$bearing, bearingAccuracyDegrees=$bearingAccuracyDegrees)"
    }
}
