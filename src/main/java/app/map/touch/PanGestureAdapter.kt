/*
 * Forwards the start of a tracked pan, each movement delta and its end to the touch manager,
 * reporting every delta as consumed.
 */
package app.map.touch

import app.map.frame.TouchManager
import map.vector.MapVector2

class PanGestureAdapter(private val touchManager: TouchManager) : TouchGestureTracker.PanListener {
  override fun onPanStart() {
    touchManager.startPan()
  }

  override fun onPan(delta: MapVector2): Boolean {
    touchManager.pan(delta)
    return true
  }

  override fun onPanEnd() {
    touchManager.endPan()
  }
}
