/*
 * Sorts children by z on each frame and answers getChildDrawingOrder from the cached order, but
 * only on API levels S and S_V2. On every other level the default order is kept.
 */
package app.selection

import android.content.Context
import android.os.Build.VERSION
import android.os.Build.VERSION_CODES
import android.view.View
import android.widget.FrameLayout
import app.map.frame.MapViewFrameContext
import app.map.overlay.FrameListener
import androidx.core.view.children

/**
 * Common base for layers which require z-order painting of children.
 * The children can freely override z values, altering render order.
 * Will behave differently depending on API level.
 */

abstract class ZOrderedFrameLayout(context: Context) : FrameLayout(context), FrameListener {
  private val drawingOrderEnabled = when (VERSION.SDK_INT) {
    VERSION_CODES.S, VERSION_CODES.S_V2 -> true
    else -> false
  }

  init {
    if (drawingOrderEnabled) {
      isChildrenDrawingOrderEnabled = true
    }
  }

  override fun updateFrame(mapViewFrameContext: MapViewFrameContext) {
    if (drawingOrderEnabled) {
      recalculateDrawingOrder()
    }
  }

  private var cachedDrawingOrder: Map<Int, Int>? = null

  /**
   * Children with equal z keep their child order, since sortedWith is stable.
   */
  private class ZComparator : Comparator<View> {
    override fun compare(first: View?, second: View?): Int {
      return first!!.z.compareTo(second!!.z)
    }
  }

  /**
   * Maps drawing index to child index in ascending z, so children with z [2, 0, 1] give {0→1, 1→2,
   * 2→0}. The cache is reused only while its size equals expectedSize, so updateFrame, which
   * passes none, always rebuilds it.
   */
  private fun recalculateDrawingOrder(expectedSize: Int? = null): Map<Int, Int> {
    cachedDrawingOrder?.also {
      if (expectedSize != null && it.size == expectedSize) {
        return it
      }
    }


    return children
      .sortedWith(
        ZComparator()
      )
      .mapIndexed { index, view -> index to indexOfChild(view) }
      .toMap()
      .also {
        cachedDrawingOrder = it
      }
  }

  override fun getChildDrawingOrder(childCount: Int, drawingIndex: Int): Int {
    return if (drawingOrderEnabled) {
      recalculateDrawingOrder(childCount)[drawingIndex]!!
    } else {
      super.getChildDrawingOrder(childCount, drawingIndex)
    }
  }
}
