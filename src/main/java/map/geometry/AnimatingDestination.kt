/*
 * Pairs a resolved Destination with a flag telling whether its position is still animating.
 * Equality and hashing cover both fields, so two instances match only when the destination and the
 * flag both agree.
 */
package map.geometry

class AnimatingDestination(
    val destination: Destination,
    val isAnimating: Boolean
) {


    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AnimatingDestination) return false

        if (destination != other.destination) return false
        if (isAnimating != other.isAnimating) return false

        return true
    }

    override fun hashCode(): Int {
        var result = destination.hashCode()
        result = 31 * result + isAnimating.hashCode()
        return result
    }

    override fun toString(): String {
        return "AnimatingDestination(destination=$destination, isAnimating=$isAnimating)"
    }
}
