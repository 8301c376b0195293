package app.routing

import app.map.layers.TerrainId
import android.util.LruCache
import map.geometry.MapPoint
import map.geometry.Destination as Waypoint
import map.shape.Path
import projection.Projection
import kotlin.math.PI
import kotlin.math.acos
import kotlin.math.atan2
import kotlin.math.cos

/**
 * A router that can compute paths in a given [PathGraph].
 *
 * @constructor Creates a new [PathNetwork].
 * @property projection Projection used to transform coordinates to points on the map.
 */
class PathNetwork(private val pathGraph: PathGraph, private val projection: Projection) {
    /**
     * Represents a map point that can be traveled to, along with information about the terrain type of the provided map
     * point.
     *
     * @constructor Creates a new [Destination].
     * @property mapPoint Position on the map.
     * @property terrainId Identifier of the [TerrainId] to which the [mapPoint] is associated.
     */
    private class Destination(val mapPoint: MapPoint, val terrainId: TerrainId)

    /**
     * Represents a [Destination] associated with a vertex from the path network closest to the original destination.
     *
     * @constructor Creates a new [IndexedDestination].
     * @property index Index of the associated vertex in a path network.
     * @property destination Associated [Destination] object describing a point to which we can travel.
     */
    private class IndexedDestination(val index: Int, val destination: Destination)

    /**
     * Key that identifies a [ShortestPathTree], combining the associated [startingVertex] along with the
     * [routeOptions].
     *
     * @constructor Creates a new [ShortestPathTreeKey].
     * @property startingVertex Identifier of the vertex that serves as a starting point for a shortest path tree.
     * @property routeOptions Options used when constructing the shortest path tree.
     */
    class ShortestPathTreeKey(val startingVertex: Int, val routeOptions: RouteOptions) {
        /**
         * Value equality lets a key built on a later call find the cached search for the same
         * vertex and equal options.
         */
        override fun equals(other: Any?) = this === other ||
                other is ShortestPathTreeKey &&
                    startingVertex == other.startingVertex &&
                    routeOptions == other.routeOptions
        /**
         * Matches equals. For example, startingVertex 3 gives 93 plus the options hash.
         */
        override fun hashCode() = startingVertex * 31 + routeOptions.hashCode()
        override fun toString() = "ShortestPathTreeKey(startingVertex=$startingVertex, routeOptions=$routeOptions)"
    }

    /**
     * Represents options that impact the calculation of routes through a [PathNetwork].
     *
     * @constructor Creates a new [RouteOptions].
     * @property avoidFlags Edges with flags referenced by this property will be avoided if possible.
     */
    class RouteOptions(val avoidFlags: Set<String> = emptySet()) {
        /**
         * Set equality ignores order, so options listing the same flags in any order share one
         * cache entry.
         */
        override fun equals(other: Any?) = this === other || other is RouteOptions && avoidFlags == other.avoidFlags
        override fun hashCode() = avoidFlags.hashCode()
        override fun toString() = "RouteOptions(avoidFlags=$avoidFlags)"
    }

    /** Cache of [PathSearch] objects based on the input origin and route options. */
    private val cache = LruCache<ShortestPathTreeKey, PathSearch>(4)

    /** Mutable form of a [Path.Subpath], used while a route is being assembled. */
    class MutableSubpath(
        var startingPosition: MapPoint,
        val segments: MutableList<Path.Subpath.Segment>,
        val terrainId: TerrainId,
    ) {
        // Equality and hash read mutable fields, so the hash changes whenever segments are added
        // or startingPosition is reassigned.
        override fun equals(other: Any?) = this === other ||
                other is MutableSubpath &&
                    startingPosition == other.startingPosition &&
                    segments == other.segments &&
                    terrainId == other.terrainId
        override fun hashCode() = (startingPosition.hashCode() * 31 + segments.hashCode()) * 31 + terrainId.hashCode()
        override fun toString() =
            "MutableSubpath(startingPosition=$startingPosition, segments=$segments, terrainId=$terrainId)"
    }

    /** Returns the direction (in radians) from [origin] towards [target]. */
    fun bearing(origin: MapPoint, target: MapPoint) = atan2(target.y - origin.y, target.x - origin.x)

    /**
     * Returns the angle (in radians) between two points and a third point.
     *
     * @param origin Starting point to measure the angle.
     * @param pivot Point which is the "vertex" of the angle.
     * @param other Other point used to calculate the angle.
     */
    fun angleAt(origin: MapPoint, pivot: MapPoint, other: MapPoint): Double {
        val v1 = origin.vectorFrom(pivot)
        val v2 = other.vectorFrom(pivot)
        // If origin or other coincides with pivot, the divisor is zero and the result is NaN.
        return acos(v1.dot(v2) / (v1.length * v2.length))
    }

    /**
     * Returns a point by moving a particular distance from the provided [origin] point along a certain [bearing].
     *
     * @param origin Starting point of the operation.
     * @param distance Distance to travel from [origin].
     * @param bearing Direction in radians to move [distance] from [origin].
     */
    fun offsetPoint(origin: MapPoint, distance: Double, bearing: Double) = MapPoint(
        origin.x + cos(bearing) * distance,
        origin.y + distance * kotlin.math.sin(bearing),
    )

    /**
     * Builds an outgoing subpath from the vertex referenced by [index] in the graph.
     *
     * @param origin Starting position of the subpath.
     * @param terrainId [TerrainId] that is traveled along the outgoing trip.
     * @param index Identifier of the vertex serving as the starting position.
     */
    private fun buildSubpathForward(origin: MapPoint, terrainId: TerrainId, index: Int): MutableSubpath {
        // Gather candidates for where the Bezier curve could go
        val incomingControlPoints = pathGraph.edgeIndicesByVertex[index].mapNotNull {
            // Edges of a different terrain are dropped, so the curve only borrows its shape from
            // same-terrain edges.
            val edge = pathGraph.edges[it]

            if (edge.terrainId != terrainId) {
                return@mapNotNull null
            }

            // An edge starting here leaves through controlPoint1. A bidirectional edge ending here
            // can be left backwards through controlPoint2. A one-way edge ending here yields no
            // candidate.
            if (edge.startVertex == index) {
                edge.controlPoint1
            } else if (edge.isBidirectional) {
                edge.controlPoint2
            } else {
                null
            }
        }

        // Select one of them that causes the curve to enter and exit from roughly the same direction
        val coordinate = pathGraph.vertices[index].coordinate
        // Null when no edge qualifies, which falls back to a straight line.
        val controlPoint1 = incomingControlPoints.minByOrNull { angleAt(origin, coordinate, it) }

        // Construct the subpath
        val segment = if (controlPoint1 != null) {
            // Both the second control point and the end sit on origin.
            Path.Subpath.Segment.BezierCurve(controlPoint1, origin, origin)
        } else {
            Path.Subpath.Segment.Line(origin)
        }

        // The subpath starts at the vertex and ends at origin.
        return MutableSubpath(coordinate, mutableListOf(segment), terrainId)
    }

    /**
     * Builds an incoming subpath into the vertex referenced by [index] in the graph.
     *
     * @param origin Starting position of the subpath.
     * @param terrainId [TerrainId] that is traveled along the incoming trip.
     * @param index Identifier of the vertex serving as the ending position.
     */
    private fun buildSubpathBackward(origin: MapPoint, terrainId: TerrainId, index: Int): MutableSubpath {
        // Gather candidates for where the Bezier curve could go
        val incomingControlPoints = pathGraph.edgeIndicesByVertex[index].mapNotNull {
            val edge = pathGraph.edges[it]

            if (edge.terrainId != terrainId) {
                return@mapNotNull null
            }

            // This mirrors the forward case. An edge ending here arrives through controlPoint2,
            // and a bidirectional edge starting here can arrive through controlPoint1.
            if (edge.endVertex == index) {
                edge.controlPoint2
            } else if (edge.isBidirectional) {
                edge.controlPoint1
            } else {
                null
            }
        }

        // Select one of them that causes the curve to enter and exit from roughly the same direction
        val coordinate = pathGraph.vertices[index].coordinate
        val controlPoint1 = incomingControlPoints.minByOrNull { angleAt(origin, coordinate, it) }

        // Construct the subpath
        val segment = if (controlPoint1 != null) {
            // The curve runs from origin into the vertex, with origin as its first control point.
            Path.Subpath.Segment.BezierCurve(origin, controlPoint1, coordinate)
        } else {
            Path.Subpath.Segment.Line(coordinate)
        }

        // The subpath starts at origin and ends at the vertex.
        return MutableSubpath(origin, mutableListOf(segment), terrainId)
    }

    /**
     * Extends the path of a subpath that leaves a vertex to reach a [destination].
     *
     * @param subpath Subpath to extend.
     * @param destination Point in the graph that the subpath should reach.
     */
    fun extendSubpath(subpath: MutableSubpath, destination: MapPoint) {
        // With no segments, the new curve starts at startingPosition and its first control point
        // is that same point.
        val segment = subpath.segments.lastOrNull()
        val start: MapPoint
        val direction: Double?

        if (segment != null) {
            // segmentStart is where the last segment begins: the previous segment's end, or
            // startingPosition when only one segment exists.
            val segmentStart =
                if (subpath.segments.size >= 2) subpath.segments[subpath.segments.size - 2].destination
                else subpath.startingPosition

            // Compared against a right angle
            if (angleAt(destination, segment.destination, segmentStart) < 1.5707963705062866) {
                // Remove last point of line, keeping only the direction in which it moved
                subpath.segments.removeAt(subpath.segments.size - 1)
                // The removed segment's end, or its cp2, is kept only as a direction from
                // segmentStart, and the new curve starts at segmentStart.
                val directionPoint = if (segment is Path.Subpath.Segment.Line) segment.destination
                else (segment as Path.Subpath.Segment.BezierCurve).cp2
                direction = bearing(segmentStart, directionPoint)
                start = segmentStart
            } else if (segment is Path.Subpath.Segment.Line) {
                // Otherwise the new curve continues from the last segment's end along the
                // direction it arrived.
                start = segment.destination
                direction = bearing(segmentStart, segment.destination)
            } else {
                segment as Path.Subpath.Segment.BezierCurve
                start = segment.destination
                // The direction of a curve at its end runs from cp2 to destination.
                direction = bearing(segment.cp2, segment.destination)
            }
        } else {
            start = subpath.startingPosition
            direction = null
        }

        // The control point lies one full start-to-destination distance along direction. For
        // example, start (0,0), destination (3,4) and direction = 0 give (5,0).
        val controlPoint1 = if (direction != null) offsetPoint(start, start.distanceTo(destination), direction) else start
        subpath.segments.add(Path.Subpath.Segment.BezierCurve(controlPoint1, destination, destination))
    }

    /**
     * Prepends a segment to a subpath so that it starts at [lineStart].
     *
     * @param subpath Subpath to prepend.
     * @param lineStart Point in the graph where the subpath should start.
     */
    fun prependSegment(subpath: MutableSubpath, lineStart: MapPoint) {
        // With no segments, the new curve is built from lineStart to startingPosition with no
        // direction to follow.
        val segment = subpath.segments.firstOrNull()
        var curveEnd = subpath.startingPosition
        var direction: Double? = null

        if (segment != null) {
            val directionFrom: MapPoint
            val directionTo: MapPoint

            // Compared against a right angle
            if (angleAt(lineStart, curveEnd, segment.destination) < 1.5707963705062866) {
                // Remove first segment of line, keeping only the direction in which it moved
                subpath.segments.removeAt(0)
                // The new curve will end where the removed segment ended.
                curveEnd = segment.destination
                if (segment is Path.Subpath.Segment.Line) {
                    directionFrom = subpath.startingPosition
                    directionTo = segment.destination
                } else {
                    segment as Path.Subpath.Segment.BezierCurve
                    // This is the direction of the removed curve at its end.
                    directionFrom = segment.cp2
                    directionTo = segment.destination
                }
            } else {
                // This is the direction in which the first segment leaves the current start.
                directionFrom = subpath.startingPosition
                directionTo =
                    if (segment is Path.Subpath.Segment.Line) segment.destination
                    else (segment as Path.Subpath.Segment.BezierCurve).cp1
            }

            direction = bearing(directionFrom, directionTo)
        }

        // Subtracting PI reverses direction, so the control point sits behind curveEnd. For
        // example, curveEnd (10,0), direction = 0 and lineStart 4 away give (6,0).
        val position = if (direction != null) offsetPoint(curveEnd, lineStart.distanceTo(curveEnd), direction - PI) else curveEnd
        subpath.segments.add(0, Path.Subpath.Segment.BezierCurve(lineStart, position, curveEnd))
        // Reassigned only after the angle test above, which needs the old starting position.
        subpath.startingPosition = lineStart
    }

    /**
     * Finds a path between the [from] and the [to] destinations that minimize the total distance traveled along the
     * path.
     *
     * @param from Starting point of the path.
     * @param to Other points that the path will go through.
     * @param options [RouteOptions] to use when calculating the shortest path.
     * @return A [Route] matching the provided options, or `null` if there is no path matching the options.
     */
    fun findRoute(from: Waypoint, to: Collection<Waypoint>, options: RouteOptions): Route? {
        // Find vertices closest to input points
        val origin = projection.project(from.coordinate)
        val destinations = to.map { Destination(projection.project(it.coordinate), it.terrainId) }

        // No nearest vertex for the origin's terrain means no route.
        val startingVertex = pathGraph.findNearestVertex(origin, from.terrainId) ?: return null
        // A single destination without a nearest vertex makes the whole call return null.
        val destinationsAndVertices = destinations
            .map { IndexedDestination(pathGraph.findNearestVertex(it.mapPoint, it.terrainId) ?: return null, it) }
        val matchingDestinations = destinationsAndVertices
            .groupBy { it.index }
            // If multiple points can be reached by the same vertex, prioritize the closest one
            .mapValues { (_, v) -> v.reduce { acc, current ->
                val currentDistance = pathGraph.vertices[acc.index].coordinate.distanceTo(acc.destination.mapPoint)
                val newDistance = pathGraph.vertices[current.index].coordinate.distanceTo(current.destination.mapPoint)

                // On equal distances (>=) the later destination wins.
                if (currentDistance >= newDistance) { current } else { acc }
            } }
        // Keys keep first-appearance order from groupBy.
        val destinationVertices = matchingDestinations.keys

        // Only empty when [to] is empty.
        if (destinationVertices.isEmpty()) {
            return null
        }

        // Fetch or build a shortest path tree
        val key = ShortestPathTreeKey(startingVertex, options)
        // The cache holds at most 4 searches, so an evicted key is rebuilt on its next use.
        var pathSearch = cache[key]

        if (pathSearch == null) {
            pathSearch = PathSearch(pathGraph, startingVertex, options)
            cache.put(key, pathSearch)
        }

        val path = pathSearch.findPath(destinationVertices) ?: return null
        // This tracks the start point for any new subpath.
        var previousVertex = pathGraph.vertices[startingVertex].coordinate
        var subpaths = mutableListOf<MutableSubpath>()

        for (segment in path.segments) {
            val edge = pathGraph.edges[segment.edgeIndex]
            // When an edge is walked from its end to its start, its control points are swapped so
            // the curve runs in travel direction.
            val isReverse = edge.endVertex != segment.vertexIndex

            val cp1: MapPoint
            val cp2: MapPoint

            if (isReverse) {
                cp1 = edge.controlPoint2
                cp2 = edge.controlPoint1
            } else {
                cp1 = edge.controlPoint1
                cp2 = edge.controlPoint2
            }

            val destination = pathGraph.vertices[segment.vertexIndex].coordinate

            // Create the new segment
            val newSegment = Path.Subpath.Segment.BezierCurve(cp1, cp2, destination)
            val lastSubpath = subpaths.lastOrNull()

            // Join the new segment with the previous one
            if (lastSubpath != null && lastSubpath.terrainId == edge.terrainId) {
                lastSubpath.segments.add(newSegment)
            } else {
                subpaths.add(MutableSubpath(previousVertex, mutableListOf(newSegment), edge.terrainId))
            }

            previousVertex = destination
        }

        // Handle having only one destination (or no segment returned by the path search)
        if (subpaths.isEmpty()) {
            // No segments means the start vertex is itself a destination vertex. Without a
            // destination mapped to it, there is no route.
            val matchingDestination = matchingDestinations[startingVertex] ?: return null
            val destinationPoint = matchingDestination.destination.mapPoint
            val destinationTerrain = matchingDestination.destination.terrainId

            // With matching terrain, a straight line from origin to the destination bypasses the
            // vertex.
            if (from.terrainId == destinationTerrain) {
                val newSubpath =
                    MutableSubpath(origin, mutableListOf(Path.Subpath.Segment.Line(destinationPoint)), from.terrainId)
                subpaths = mutableListOf(newSubpath)
            } else {
                // With differing terrain, two subpaths meet at the start vertex.
                subpaths = mutableListOf(
                    buildSubpathBackward(origin, from.terrainId, startingVertex),
                    buildSubpathForward(destinationPoint, destinationTerrain, startingVertex),
                )
            }
        } else {
            // Prepend the first segment into the starting point
            if (subpaths.first().terrainId != from.terrainId) {
                // Prepend a subpath with a curve
                subpaths.add(0, buildSubpathBackward(origin, from.terrainId, startingVertex))
            } else {
                // Prepend to existing subpath
                prependSegment(subpaths.first(), origin)
            }

            // The final vertex reached selects which destination closes the route.
            val lastVertex = path.segments.last().vertexIndex
            val endingDestination = matchingDestinations[lastVertex] ?: return null
            val endPoint = endingDestination.destination.mapPoint
            val endTerrain = endingDestination.destination.terrainId

            // Append the last segment from the target vertex to the final destination
            if (subpaths.last().terrainId != endTerrain) {
                // Append a subpath with a curve
                subpaths.add(buildSubpathForward(endPoint, endTerrain, lastVertex))
            } else {
                // Append to existing subpath
                extendSubpath(subpaths.last(), endPoint)
            }
        }

        // toList gives each Path.Subpath its own list, separate from the MutableSubpath's.
        val mapPath = Path(subpaths.map { Path.Subpath(it.startingPosition, it.segments.toList(), it.terrainId) })
        // Only graph edge lengths are summed, so the legs from origin and to the final destination
        // point are not counted.
        val distance = path.segments.sumOf { pathGraph.edges[it.edgeIndex].distance }
        return Route(mapPath, distance)
    }

    /**
     * The cache takes no part in equality.
     */
    override fun equals(other: Any?) =
        this === other || other is PathNetwork && pathGraph == other.pathGraph && projection == other.projection

    override fun hashCode() = pathGraph.hashCode() * 31 + projection.hashCode()

    override fun toString() = "PathNetwork(pathGraph=$pathGraph, projection=$projection)"
}
