package app.routing

import map.shape.Path

/**
 * Represents a calculated route through a network.
 *
 * @constructor Creates a new [Route].
 * @property path Path describing the route from a starting point through all destinations.
 * @property distance Total distance of the route.
 */
class Route(val path: Path, val distance: Double) {
    /** Map points along the [path]. */
    val points = path.subpaths.flatMap { it.segments }.flatMap { it.points }
    // Coordinate of the last point after following the [path].
    val endPoint = path.subpaths.last().segments.last().destination

    /**
     * compareTo treats NaN as equal to itself and 0.0 as different from -0.0, matching
     * Double.hashCode.
     */
    override fun equals(other: Any?) = this === other
            || other is Route && path == other.path && distance.compareTo(other.distance) == 0

    override fun hashCode() = path.hashCode() * 31 + distance.hashCode()

    override fun toString() = "Route(path=$path, distance=$distance)"
}
