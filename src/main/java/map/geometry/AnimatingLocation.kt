/*
 * Couples a Location with whether it is animating. It is the value type of the LocationId-keyed
 * maps that CoordinateSource, LocationSource and DestinationProvider resolve against, and it
 * compares by both fields.
 */
package map.geometry

class AnimatingLocation(
    val location: Location,
    val isAnimating: Boolean
) {


    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AnimatingLocation) return false

        if (location != other.location) return false
        if (isAnimating != other.isAnimating) return false

        return true
    }

    override fun hashCode(): Int {
        var result = location.hashCode()
        result = 31 * result + isAnimating.hashCode()
        return result
    }

    override fun toString(): String {
        return "AnimatingLocation(location=$location, isAnimating=$isAnimating)"
    }
}
