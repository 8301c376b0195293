/*
 * Gives the point halfway between two screen points, e.g. (0, 0) and (10, 4) give (5, 2).
 */
package map.geometry

fun midpoint(a: ScreenPointCoordinate, b: ScreenPointCoordinate) =
    ScreenPointCoordinate((a.x + b.x) / 2, (a.y + b.y) / 2)
