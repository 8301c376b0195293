/*
 * Adapts GestureDetector callbacks into the two lambdas, turning the event's view-relative x and y
 * into a ScreenPointCoordinate. A single tap passes the lambda's answer back to the detector,
 * while the answer to a long press is dropped because onLongPress returns nothing.
 */
package app.gesture

import android.view.GestureDetector
import android.view.MotionEvent
import map.geometry.ScreenPointCoordinate

/**
 * Hands a GestureDetector's single taps and long presses on as screen points. Every touch stream
 * is taken (onDown answers true), so the detector sees the whole gesture.
 */
class GestureCallbacks(
    private val handleSingleTap: (ScreenPointCoordinate) -> Boolean,
    private val handleLongTap: (ScreenPointCoordinate) -> Boolean,
) : GestureDetector.SimpleOnGestureListener() {

    override fun onDown(e: MotionEvent): Boolean = true

    override fun onSingleTapUp(e: MotionEvent): Boolean = handleSingleTap(ScreenPointCoordinate(e.x, e.y))

    override fun onLongPress(e: MotionEvent) {
        handleLongTap(ScreenPointCoordinate(e.x, e.y))
    }
}
