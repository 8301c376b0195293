package map.shape

import app.color.Color4

class StrokeStyle(val path: Path, private val colorIndex: Int?, val width: Float) {
    private val defaultColor = Color4(0xFFFFFFFF.toInt())
    /**
     * A null colorIndex falls back to the color built from 0xFFFFFFFF.
     */
    val color = colorIndex?.let { Color4(it) } ?: defaultColor
}
