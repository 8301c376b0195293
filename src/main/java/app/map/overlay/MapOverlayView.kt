/*
 * Hosts annotation views above the map while handing their drawing to the map view. Before each
 * draw, the map view prepares a frame context. updateFrame stores that context and syncs the
 * watermark, and dispatchDraw submits the context to the map view instead of drawing children;
 * drawSuper still allows the default child drawing. Any child invalidation becomes an invalidation
 * of this whole view.
 */
package app.map.overlay

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.view.View
import android.view.ViewParent
import android.view.ViewTreeObserver
import app.map.frame.MapView
import app.map.frame.MapViewFrameContext
import app.selection.NestedAnnotationLayout
import java.lang.ref.WeakReference

class MapOverlayView(context: Context, private val mapView: MapView) :
  NestedAnnotationLayout(context) {
  private var frameContext: MapViewFrameContext? = null
  private var watermark: DevWatermarkView? = null

  init {
    viewTreeObserver.addOnPreDrawListener(MapViewPreDrawListener(mapView))
  }

  override fun updateFrame(mapViewFrameContext: MapViewFrameContext) {
    frameContext = mapViewFrameContext
    // The hidden flag is passed in as visible, so a hidden setting removes the watermark through
    // the inverted rule below.
    setWatermarkVisible(mapViewFrameContext.mapViewContext.settings.isWatermarkHidden)
    super.updateFrame(mapViewFrameContext)
  }

  // Passing true removes the watermark, false adds it if missing
  fun setWatermarkVisible(visible: Boolean) {
    if (visible) {
      watermark?.let {
        watermark = null
        removeView(it)
      }
    } else if (watermark == null) {
      watermark = DevWatermarkView(context).also { addView(it) }
    }
  }

  override fun dispatchDraw(canvas: Canvas) {
    // Default child drawing is skipped; the frame goes to the map view instead
    frameContext?.let { mapView.submitFrameContext(it) }
  }

  fun drawSuper(canvas: Canvas) {
    super.dispatchDraw(canvas)
  }

  override fun invalidateChildInParent(location: IntArray?, dirty: Rect?): ViewParent? {
    // Invalidate this whole view and stop propagating up the tree
    invalidate()
    return null
  }

  override fun onDescendantInvalidated(child: View, target: View) {
    super.onDescendantInvalidated(child, target)
    invalidate()
  }

  class MapViewPreDrawListener(mapView: MapView) : ViewTreeObserver.OnPreDrawListener {
    /**
     * A weak reference lets the map view be collected even while this listener stays registered.
     * After that, onPreDraw does nothing.
     */
    private val mapViewRef = WeakReference(mapView)

    @SuppressLint("WrongCall")
    override fun onPreDraw(): Boolean {
      mapViewRef.get()?.prepareFrameContext()
      // Returning true lets the pending draw go ahead.
      return true
    }
  }
}
