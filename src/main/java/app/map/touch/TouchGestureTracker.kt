/*
 * Turns raw touch events into pan gestures. Each event updates the previous and current centroid
 * of the touching pointers. Movement accumulates until it passes the touch slop; the listener then
 * gets onPanStart, a map-space delta for each move, and onPanEnd on the last lift. onTouchEvent
 * must see ACTION_DOWN before any moves, since a move reads the centroid that the down event
 * stored.
 */
package app.map.touch

import android.content.Context
import android.util.TypedValue
import android.view.MotionEvent
import app.map.frame.MapViewFrameContext
import map.geometry.ScreenPointCoordinate
import map.vector.MapVector2

class TouchGestureTracker(context: Context, private val panGestureListener: PanListener) {
  /**
   * Twenty density-independent pixels expressed in screen pixels; at density 2 this is 40.
   */
  private val touchSlop =
    TypedValue.applyDimension(
      TypedValue.COMPLEX_UNIT_DIP,
      20f,
      context.resources.displayMetrics
    )

  private var accumulatedDistance = 0f
  private var previousCentroid: ScreenPointCoordinate? = null
  private var currentCentroid: ScreenPointCoordinate? = null
  private var panning = false

  /**
   * Running mean in which the nth value gets weight 1/n: the values 10, 20, 30 give 10, then 15,
   * then 20. An empty list gives 0.
   */
  private fun Iterable<Float>.average(): Float {
    var avg = 0f
    forEachIndexed { index, value ->
      avg =
        if (index == 0) {
          value
        } else {
          val weight = 1f / (index + 1f)
          avg * (1 - weight) + value * weight
        }
    }
    return avg
  }

  private fun MotionEvent.centroid(pointerToExclude: Int? = null): ScreenPointCoordinate {
    return (0 until pointerCount).mapNotNull {
      if (pointerToExclude != null && it == pointerToExclude) {
        null
      } else {
        ScreenPointCoordinate(getX(it), getY(it))
      }
    }.let {
      val x = it.map { it.x }.average()
      val y = it.map { it.y }.average()
      ScreenPointCoordinate(x, y)
    }
  }

  fun reset() {
    previousCentroid = null
    currentCentroid = null
    resetPanState()
  }

  private fun resetPanState() {
    accumulatedDistance = 0f
    panning = false
  }

  fun clearPan() {
    resetPanState()
  }

  fun onTouchEvent(motionEvent: MotionEvent, mapViewFrameContext: MapViewFrameContext): Boolean {
    when (motionEvent.actionMasked) {
      // A first finger starts a fresh gesture. An extra finger only shifts the centroid, so the
      // next move measures from the new set of fingers.
      MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
        if (motionEvent.actionMasked == MotionEvent.ACTION_DOWN) {
          reset()
        }
        previousCentroid = currentCentroid
        currentCentroid = motionEvent.centroid()
        return true
      }

      MotionEvent.ACTION_MOVE -> {
        previousCentroid = currentCentroid
        val previous = previousCentroid!!
        val current = motionEvent.centroid().also { currentCentroid = it }

        if (!panning) {
          accumulatedDistance += (current - previous).length
          if (accumulatedDistance >= touchSlop) {
            panning = true
            panGestureListener.onPanStart()
          }
        }
        if (panning) {
          // The delta is taken in map coordinates, from the previous centroid to the current one,
          // not in screen pixels.
          val start = mapViewFrameContext.screenToMapPoint(previous)
          val end = mapViewFrameContext.screenToMapPoint(current)
          return panGestureListener.onPan(end - start)
        }
      }

      MotionEvent.ACTION_UP -> {
        if (panning) {
          resetPanState()
          panGestureListener.onPanEnd()
        }
        return true
      }

      MotionEvent.ACTION_POINTER_UP -> {
        previousCentroid = currentCentroid
        // The lifting pointer is still in this event, so it is left out to give the centroid of
        // the fingers that remain.
        currentCentroid = motionEvent.centroid(pointerToExclude = motionEvent.actionIndex)
        return true
      }
    }
    // Moves below the slop and unhandled actions such as cancel report the event as not consumed.
    return false
  }

  interface PanListener {
    fun onPanStart()

    fun onPan(delta: MapVector2): Boolean

    fun onPanEnd()
  }
}
