package app.extensions

import android.graphics.Canvas
import android.view.View
import androidx.core.graphics.withTranslation as canvasWithTranslation
import androidx.core.view.isVisible as viewIsVisible

/** True while the view's visibility is VISIBLE (androidx.core's). */
val View.isVisible: Boolean
    get() = viewIsVisible

/** Runs [block] with [canvas] translated by ([x], [y]), restoring it afterwards (androidx.core's). */
fun withTranslation(canvas: Canvas, x: Float, y: Float, block: () -> Unit) {
    canvas.canvasWithTranslation(x, y) { block() }
}
