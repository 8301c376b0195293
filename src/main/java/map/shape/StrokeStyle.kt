package map.shape

import android.graphics.Color
import app.color.Color4

class StrokeStyle(val path: Path, private val argb: Int?, val width: Float) {
    private val defaultColor = Color4(Color.WHITE)
    /**
     * A null argb falls back to white.
     */
    val color = argb?.let { Color4(it) } ?: defaultColor
}
