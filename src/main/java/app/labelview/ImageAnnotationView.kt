/*
 * Supplies a plain ImageView as the annotation icon, inserting it at child index 0 so the vertical
 * stack shows it above the label. Its params are margin params, which the base class's
 * bottom-margin update casts to.
 */
package app.labelview

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView

@SuppressLint("ViewConstructor")
internal open class ImageAnnotationView(context: Context) : AnnotatedLabelView(context) {
    override fun createAnnotationIcon(): View {
        val iconView = ImageView(context)
        iconView.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                                         ViewGroup.LayoutParams.WRAP_CONTENT)
        addView(iconView, 0)
        return iconView
    }
}
