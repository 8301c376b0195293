/*
 * Lays out an annotation as a vertical, horizontally centred stack: an icon from a subclass and an
 * outlined AnnotationLabel. The label's text, colours, typeface and pixel size are reached through
 * pass-through properties. Each time the view's layout bounds move, a layout listener recomputes
 * the scale and rotation pivot and the icon's bottom margin. containsPoint answers hit tests
 * against whichever of the two children is visible.
 */
package app.labelview

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Rect
import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.core.view.isVisible
import app.map.texture.LazyValue
import app.map.texture.dpToPx
import app.selection.SelectionView

@SuppressLint("ViewConstructor")
internal abstract class AnnotatedLabelView(
    context: Context
) : LinearLayout(context), SelectionView.HitTest {
    /**
     * The icon comes from createAnnotationIcon through this holder, and annotationIcon below reads
     * it by delegation, so subclasses build the view and add it themselves.
     */
    private val annotationIconHolder = LazyValue<AnnotatedLabelView, View> { createAnnotationIcon() }
    protected val annotationIcon: View by annotationIconHolder

    val annotationLabel = AnnotationLabel(context).also { label ->
        label.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                                       ViewGroup.LayoutParams.WRAP_CONTENT)
    }
    var labelText: CharSequence?
        get() = annotationLabel.text
        set(value) {
            annotationLabel.text = value
        }

    var labelTextColor: ColorStateList
        get() = annotationLabel.textColors
        set(value) {
            annotationLabel.setTextColor(value)
        }

    var labelOutlineColor: ColorStateList
        get() = annotationLabel.outlineColor
        set(value) {
            annotationLabel.outlineColor = value
        }

    var labelTypeFace: Typeface?
        get() = annotationLabel.typeface
        set(value) {
            annotationLabel.typeface = value
        }

    /**
     * Read and written in pixels: the getter returns TextView's pixel size, and the setter passes
     * COMPLEX_UNIT_PX, so a value read back equals the value set, with no sp scaling.
     */
    var labelTextSize: Float
        get() = annotationLabel.textSize
        set(value) {
            annotationLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, value)
        }

    init {
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        addView(annotationLabel)
        // Pivot and margin depend on the children's final sizes, so they are refreshed after each
        // layout.
        addOnLayoutChangeListener { view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            onLayoutChanged(view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom)
        }
    }

    abstract fun createAnnotationIcon(): View

    /**
     * Centres the pivot horizontally and puts it vertically at half the anchor's height, measured
     * from this view's top. The anchor is the icon when the icon is visible or the label has no
     * text, and the label otherwise. Example: width 120 with a 48-pixel-high icon gives pivot (60,
     * 24). Setters run only on a real change.
     */
    protected fun updatePivot() {
        val pivotX = width / 2f
        if (getPivotX() != pivotX) {
            setPivotX(pivotX)
        }
        val anchor = if (annotationIcon.isVisible || annotationLabel.text == null) {
            annotationIcon
        } else {
            annotationLabel
        }
        val pivotY = anchor.height / 2f
        if (getPivotY() != pivotY) {
            setPivotY(pivotY)
        }
    }

    /**
     * When icon and label both show and the label text is not blank, the icon gets a bottom margin
     * of minus 4 dp, drawing the label up to overlap it; otherwise the margin is 0. Reassigning
     * layoutParams makes the change apply on the next layout.
     */
    private fun updateAnnotationMargin() {
        val view = annotationIcon
        val params = view.layoutParams as MarginLayoutParams
        val bottomMargin = if (annotationIcon.isVisible && annotationLabel.isVisible
                                   && !annotationLabel.text.isBlank()) {
            -dpToPx(4f, context).toInt()
        } else {
            0
        }
        params.bottomMargin = bottomMargin
        view.layoutParams = params
    }

    private fun onLayoutChanged(
        view: View,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int,
    ) {
        // Skipping unchanged bounds matters because updateAnnotationMargin reassigns layoutParams
        // and so requests another layout; once the bounds settle, that pass stops here.
        val layoutRectChanged = left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom
        if (layoutRectChanged) {
            updatePivot()
            updateAnnotationMargin()
        }
    }

    /**
     * x and y are in the parent's coordinates, like this view's own hit rect, while each child's
     * hit rect is relative to this view, so it is shifted by this view's left and top before
     * testing. Example: this view at (100, 50) and a label rect (0, 0, 40, 20) give (100, 50, 140,
     * 70), which contains (120, 60). Hidden children are ignored.
     */
    override fun containsPoint(x: Int, y: Int): Boolean {
        val selfRect = Rect()
        getHitRect(selfRect)
        val hitRect = Rect()
        if (annotationLabel.isVisible) {
            annotationLabel.getHitRect(hitRect)
            hitRect.offset(selfRect.left, selfRect.top)
            if (hitRect.contains(x, y)) {
                return true
            }
        }
        if (annotationIcon.isVisible) {
            annotationIcon.getHitRect(hitRect)
            hitRect.offset(selfRect.left, selfRect.top)
            if (hitRect.contains(x, y)) {
                return true
            }
        }
        return false
    }
}
