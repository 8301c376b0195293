/*
 * Finds a circle around geographic coordinates by projecting them onto a plane, running a
 * randomized incremental enclosing-circle search there, and mapping the result back. enclose
 * drives three nested passes: a point outside the current circle starts minimalCircle, and a point
 * outside that circle starts circleWithBoundaryPair, which builds candidates from circleOnDiameter
 * and circumcircle. foldForward gives each step the points already processed, so each nested pass
 * rechecks only earlier points.
 */
package app.camera

import map.geometry.GeographicCoordinate
import map.geometry.MapPoint
import map.geometry.planar.Geometry2D
import map.vector.MapVector2 as Vector2D
import projection.Projection

data class EnclosingCircle(val center: GeographicCoordinate, val span: Double) {
    companion object {
        fun enclose(coordinates: List<GeographicCoordinate>, projection: Projection): EnclosingCircle? {
            // Incremental minimal enclosing circle over the points in random order
            val vectors = coordinates.map { coordinate ->
                Vector2D(projection.project(coordinate))
            }.shuffled()
            // Each position outside the current circle becomes a boundary point of a circle
            // rebuilt over the earlier positions. An empty list leaves the accumulator null, so
            // the method returns null.
            val circle = vectors.foldForward<Vector2D, Circle, Circle?>(null) { circle, position, positionsBefore ->
                if (circle?.contains(position) == true) {
                    circle
                } else {
                    Circle.minimalCircle(position, positionsBefore)
                }
            } ?: return null

            val center = projection.unproject(MapPoint(circle.center.x, circle.center.y))
            // The planar radius becomes a geographic distance by unprojecting a point one radius
            // east of the center and measuring to it from the unprojected center; span is twice
            // that distance.
            val east = projection.unproject(MapPoint(circle.center.x + circle.radius, circle.center.y))
            val radius = center.distanceTo(east)
            return EnclosingCircle(center, radius * 2)
        }
    }

    data class Circle(val center: Vector2D, val radius: Double) {
        fun contains(point: Vector2D): Boolean {
            // Uses <= so that points exactly on the edge count as inside, including repeats of the
            // boundary point.
            return (point - center).length <= radius
        }

        companion object {
            fun circleOnDiameter(from: Vector2D, to: Vector2D): Circle {
                val center = (from + to) / 2.0
                // Taking the larger distance makes contains accept both endpoints despite
                // rounding; from (0,0) to (4,0) gives center (2,0) and radius 2.
                val radius = maxOf(
                    (from - center).length,
                    (to - center).length
                )
                return Circle(center, radius)
            }

            fun circumcircle(a: Vector2D, b: Vector2D, c: Vector2D): Circle? {
                // The circumcenter is computed relative to k, a point between the inputs
                val k = (Vector2D.max(a, b, c) + Vector2D.min(a, b, c)) / 2.0
                val v1 = a - k
                val v2 = b - k
                val v3 = c - k

                // d is twice the signed triangle area and is zero for collinear points, which have
                // no circumcircle; for (0,0), (2,0), (0,2), d is 8, the center is (1,1) and the
                // radius about 1.414.
                val d = 2 * (
                    v1.x * (v2.y - v3.y) +
                    v2.x * (v3.y - v1.y) +
                    v3.x * (v1.y - v2.y)
                )
                if (d == 0.0) {
                    return null
                }

                val centerX = k.x + (
                    v1.normSquared() * (v2.y - v3.y) +
                    v2.normSquared() * (v3.y - v1.y) +
                    v3.normSquared() * (v1.y - v2.y)
                ) / d
                val centerY = k.y + (
                    v1.normSquared() * (v3.x - v2.x) +
                    v2.normSquared() * (v1.x - v3.x) +
                    v3.normSquared() * (v2.x - v1.x)
                ) / d
                val center = Vector2D(
                    x = centerX,
                    y = centerY
                )
                // Taking the largest of the three distances keeps all three inputs inside under
                // contains.
                val radius = maxOf(
                    (a - center).length,
                    (b - center).length,
                    (c - center).length
                )

                return Circle(center, radius)
            }

            /**
             * Finds a circle with both boundary points on its edge that covers remainingPoints.
             * Points inside the diameter circle are skipped; each other point is sorted by its
             * orientation against the boundary line, and for each side the circumcircle whose
             * center lies farthest toward that side is kept.
             */
            fun circleWithBoundaryPair(boundaryPoint0: Vector2D, boundaryPoint1: Vector2D, remainingPoints: List<Vector2D>): Circle {
                val circle = circleOnDiameter(boundaryPoint0, boundaryPoint1)
                var leftCircle: Circle? = null
                var rightCircle: Circle? = null

                for (point in remainingPoints) {
                    if (circle.contains(point)) continue

                    val side = Geometry2D.orientation(boundaryPoint0, boundaryPoint1, point)
                    val circumcircle = circumcircle(boundaryPoint0, boundaryPoint1, point) ?: continue

                    if (side > 0 && (leftCircle == null || Geometry2D.orientation(boundaryPoint0, boundaryPoint1, circumcircle.center) > Geometry2D.orientation(boundaryPoint0, boundaryPoint1, leftCircle.center))) {
                        leftCircle = circumcircle
                    } else if (side < 0 && (rightCircle == null || Geometry2D.orientation(boundaryPoint0, boundaryPoint1, circumcircle.center) < Geometry2D.orientation(boundaryPoint0, boundaryPoint1, rightCircle.center))) {
                        rightCircle = circumcircle
                    }
                }

                // With candidates on both sides the smaller radius wins; with none, every point
                // fit in the diameter circle.
                return if (leftCircle != null && rightCircle != null) {
                    if (leftCircle.radius <= rightCircle.radius) leftCircle else rightCircle
                } else rightCircle ?: leftCircle ?: circle
            }

            /**
             * Starts from a zero-radius circle at boundaryPoint: the first point outside yields a
             * diameter circle, and later ones go with their predecessors to
             * circleWithBoundaryPair.
             */
            fun minimalCircle(boundaryPoint: Vector2D, remainingPoints: List<Vector2D>): Circle {
                return remainingPoints.foldForward(Circle(boundaryPoint, 0.0)) { circle, point, pointsBefore ->
                    if (circle.contains(point)) circle else if (circle.radius == 0.0) circleOnDiameter(boundaryPoint, point) else circleWithBoundaryPair(boundaryPoint, point, pointsBefore)
                }
            }
        }
    }
}

/**
 * Like fold, but operation also gets the items before the current one.
 */
internal fun <T, R : A, A> List<T>.foldForward(initial: A, operation: (acc: A, item: T, itemsBefore: List<T>) -> R): A {
    // subList gives each call a view of the items before the current index, empty for the first
    // item; R : A lets operation return a non-null type while the accumulator stays nullable.
    var accumulator = initial
    forEachIndexed { index, item -> accumulator = operation(accumulator, item, subList(0, index)) }
    return accumulator
}
