/*
 * Holds the current stroke styles, which are always replaced as a whole list.
 */
package map.shape

class StrokeStore {
    var strokes = listOf<StrokeStyle>()
}
