/*
 * Models an unbounded line as an anchor point plus a direction, compared by value, and finds where
 * two lines cross.
 */
package geometry

import map.vector.MapVector2

class Line(val position: MapVector2, val direction: MapVector2) {

    fun intersect(other: Line): MapVector2? {
        // Cross products solve for the distance t along this line's direction at which it meets
        // the other line.
        val t = (other.position - position).cross(other.direction) / direction.cross(other.direction)
        val intersection = position + direction * t
        // Parallel directions give a zero denominator, which makes the coordinates infinite or
        // NaN, so null is returned.
        if (intersection.x.isInfinite() || intersection.x.isNaN() || intersection.y.isInfinite() || intersection.y.isNaN()) return null
        return intersection
    }


    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Line) return false

        if (position != other.position) return false
        if (direction != other.direction) return false

        return true
    }

    override fun hashCode(): Int {
        var result = position.hashCode()
        result = 31 * result + direction.hashCode()
        return result
    }

    override fun toString(): String {
        return "Line(position=$position, direction=$direction)"
    }

}
