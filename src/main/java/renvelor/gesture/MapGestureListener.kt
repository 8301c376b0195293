/*
 * Feeds Android gesture detection for the map, accepting every down event so later gestures are
 * reported and forwarding double taps to the touch manager as screen points.
 */
package renvelor.gesture

import android.view.GestureDetector
import android.view.MotionEvent
import app.map.frame.TouchManager
import map.geometry.ScreenPointCoordinate

internal class MapGestureListener(private val touchManager: TouchManager) : GestureDetector.SimpleOnGestureListener() {
    override fun onDown(e: MotionEvent): Boolean {
        return true
    }

    override fun onDoubleTap(e: MotionEvent): Boolean {
        touchManager.handleDoubleTap(ScreenPointCoordinate(e.x, e.y))
        return true
    }
}
