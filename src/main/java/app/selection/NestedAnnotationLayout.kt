/*
 * Groups annotation layers by passing each frame to every child that is a FrameListener. It then
 * runs the base update, which reorders children by z when that is enabled.
 */
package app.selection

import android.annotation.SuppressLint
import android.content.Context
import app.map.frame.MapViewFrameContext
import app.map.overlay.FrameListener
import androidx.core.view.children

@SuppressLint("ViewConstructor")
open class NestedAnnotationLayout(context: Context): ZOrderedFrameLayout(context) {
  override fun updateFrame(mapViewFrameContext: MapViewFrameContext) {
    children.forEach {
      if (it is FrameListener) {
        it.updateFrame(mapViewFrameContext)
      }
    }
    super.updateFrame(mapViewFrameContext)
  }
}
