/*
 * Wraps a geographic coordinate together with whether it is animating.
 * CoordinateSource.toAnimatingCoordinate builds it with false for a literal coordinate, or with
 * the stored flag for a looked-up location.
 */
package map.geometry

class AnimatingGeographicCoordinate(
    val geographicCoordinate: GeographicCoordinate,
    val isAnimating: Boolean
) {


    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AnimatingGeographicCoordinate) return false

        if (geographicCoordinate != other.geographicCoordinate) return false
        if (isAnimating != other.isAnimating) return false

        return true
    }

    /**
     * Folds both field hashes with the multiplier 31, so instances that equals judges equal always
     * hash the same.
     */
    override fun hashCode(): Int {
        var result = geographicCoordinate.hashCode()
        result = 31 * result + isAnimating.hashCode()
        return result
    }

    override fun toString(): String {
        return "AnimatingGeographicCoordinate(geographicCoordinate=$geographicCoordinate, isAnimating=$isAnimating)"
    }
}
