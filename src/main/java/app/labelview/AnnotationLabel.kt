/*
 * Draws text with a coloured outline by rendering it twice in each onDraw: first stroked in
 * outlineColor, then filled in the normal text colours. The colour swaps go through setTextColor,
 * so an outlining flag turns invalidate into a no-op while they happen. Measurement and drawing
 * are offset to leave room for the stroke.
 */
package app.labelview

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import android.widget.TextView
import androidx.core.graphics.withTranslation
import app.map.texture.dpToPx
import kotlin.math.ceil
import kotlin.math.roundToInt

internal class AnnotationLabel(context: Context) : TextView(context) {
    private var outlining = false

    var outlineColor: ColorStateList = ColorStateList.valueOf(Color.WHITE)
        set(value) {
            if (field != value) {
                field = value
                invalidate()
            }
        }

    init {
        // Text stroke width
        val strokeWidth = dpToPx(3f, context).roundToInt().toFloat()
        paint.isAntiAlias = true
        paint.style = Paint.Style.FILL_AND_STROKE
        paint.strokeWidth = strokeWidth
        paint.strokeCap = Paint.Cap.ROUND
        paint.strokeJoin = Paint.Join.ROUND
        setShadowLayer(paint.strokeWidth, 0f, 0f, 0)
        textSize = 10F
        textAlignment = View.TEXT_ALIGNMENT_CENTER
    }

    private fun applyStrokeStyle() {
        paint.style = Paint.Style.STROKE
        setTextColor(outlineColor)
    }

    private fun applyFillStyle(fillColor: ColorStateList) {
        paint.style = Paint.Style.FILL
        setTextColor(fillColor)
    }

    private fun withOutlining(block: () -> Unit) {
        outlining = true
        try {
            block()
        } finally {
            outlining = false
        }
    }

    /**
     * textColors is saved first because the stroke pass overwrites it with outlineColor; the
     * finally block restores it and draws the fill pass on top, even if the stroke pass throws.
     */
    private fun drawOutlinedText(canvas: Canvas, drawText: (Canvas) -> Unit) {
        val fillColors = textColors

        try {
            withOutlining {
                applyStrokeStyle()
            }
            drawText(canvas)
        } finally {
            withOutlining {
                applyFillStyle(fillColors)
            }
            drawText(canvas)
        }
    }

    /**
     * Drops the requests raised by setTextColor during drawing, which would otherwise schedule
     * another frame from every onDraw.
     */
    override fun invalidate() {
        if (outlining) {
            return
        }
        super.invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        // Half the stroke lies outside each glyph edge, so the text is shifted by half the stroke
        // width and onMeasure grows each dimension by the full width; with a 6-pixel stroke, the
        // shift is 3 pixels and the growth 6.
        canvas.withTranslation(paint.strokeWidth / 2f, paint.strokeWidth / 2f) {
            drawOutlinedText(canvas) {
                super.onDraw(it)
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        setMeasuredDimension(measuredWidth + ceil(paint.strokeWidth).toInt(),
                             measuredHeight + ceil(paint.strokeWidth).toInt())
    }
}
