package app.rotation

import android.view.MotionEvent
import app.gesture.PointerIdTracker
import app.map.frame.MapViewFrameContext
import app.map.texture.AngleUtil
import map.geometry.MapPoint
import map.geometry.ScreenPointCoordinate
import map.geometry.midpoint
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2

/**
 * ROTATION gesture detector
 * angle calculations
 */
internal class RotationGestureDetector(
    private val listener: RotationListener,
) {
    /**
     * True from the move that crosses the threshold until a tracked pointer lifts, or reset or
     * cancel runs.
     */
    private var rotating: Boolean = false

    private val pointerTracker = PointerIdTracker<Int>()

    interface RotationListener {
        fun onBegin()
        fun onRotate(angle: Float, focalPoint: MapPoint): Boolean
        fun onRotationEnd()
    }

    /**
     * Before rotation starts, this sums every delta since the last reset. Once rotating, it
     * restarts at the delta that crossed the threshold.
     */
    var currentAngle: Float = 0F
    var accumulatedAngle: Float = 0F
    var previousSecond: ScreenPointCoordinate = ScreenPointCoordinate(0f, 0f)
    var previousFirst: ScreenPointCoordinate = ScreenPointCoordinate(0f, 0f)
    var currentSecond: ScreenPointCoordinate = ScreenPointCoordinate(0f, 0f)
    var currentFirst: ScreenPointCoordinate = ScreenPointCoordinate(0f, 0f)
    var pivot: ScreenPointCoordinate = ScreenPointCoordinate(0f, 0f)

    /**
     * Clears tracked pointers and positions as well as rotation state. cancel keeps the pointers.
     */
    fun reset() {
        pointerTracker.clear()
        previousSecond = ScreenPointCoordinate(0f, 0f)
        previousFirst = ScreenPointCoordinate(0f, 0f)
        currentSecond = ScreenPointCoordinate(0f, 0f)
        currentFirst = ScreenPointCoordinate(0f, 0f)
        resetRotation()
    }

    // Angle in radians to trigger listener callbacks
    // below this value will be ignored and no angle change will be reported
    private val threshold = AngleUtil.degreesToRadians(10.0)

    /**
     * Update the currentFirst and currentSecond variables storing the
     * coordinates of the two pointers on this touch event
     */
    fun updatePointers(e: MotionEvent) {

        // The first tracked pointer is stored in currentFirst and the second in currentSecond.
        pointerTracker.first()?.let {
            val pointerIndex = e.findPointerIndex(it)
            val x = e.getX(pointerIndex)
            val y = e.getY(pointerIndex)
            currentFirst = ScreenPointCoordinate(x, y)
        }

        pointerTracker.second()?.let {
            val pointerIndex = e.findPointerIndex(it)
            val x = e.getX(pointerIndex)
            val y = e.getY(pointerIndex)
            currentSecond = ScreenPointCoordinate(x, y)
        }
    }

    private fun resetRotation() {
        accumulatedAngle = 0F
        currentAngle = 0F
        rotating = false
    }

    fun cancel() {
        resetRotation()
    }

    /**
     * Returns whether a rotation is in progress after this event.
     */
    fun handleTouch(e: MotionEvent, frameContext: MapViewFrameContext): Boolean {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // A new gesture starts here, so stale pointers and angles are dropped before
                // tracking begins.
                reset()

                // Add new pointer
                val pointerId = e.getPointerId(e.actionIndex)
                pointerTracker.add(pointerId)

                currentFirst = ScreenPointCoordinate(e.x, e.y)
            }

            // The last pointer has gone up.
            MotionEvent.ACTION_UP -> {
                // Remove pointer
                val pointerId = e.getPointerId(e.actionIndex)
                val removed = pointerTracker.remove(pointerId)
                // Rotation state is cleared before onRotationEnd, so the end is reported only
                // once.
                if (rotating && removed) {
                    resetRotation()
                    listener.onRotationEnd()
                }
            }

            MotionEvent.ACTION_POINTER_DOWN -> {
                val pointerId = e.getPointerId(e.actionIndex)
                // A newly added pointer restarts the angle sum, so the threshold must be crossed
                // again with the new pair.
                val added = pointerTracker.add(pointerId)
                if (added) {
                    // Only when the pointer was added, we'd update the pointer positions
                    updatePointers(e)
                    resetRotation()
                }
            }

            // The second pointer has gone up.
            MotionEvent.ACTION_POINTER_UP -> {
                val pointerId = e.getPointerId(e.actionIndex)
                val removed = pointerTracker.remove(pointerId)
                if (rotating && removed) {
                    resetRotation()
                    listener.onRotationEnd()
                }
            }

            MotionEvent.ACTION_MOVE -> {
                // Save the new coordinates of the pointers with old and new locations
                previousSecond = currentSecond
                previousFirst = currentFirst
                // Set new positions of P2
                updatePointers(e)

                // Don't do angle stuff if we are not dealing with 2 pointers
                if (pointerTracker.first() == null || pointerTracker.second() == null) {
                    // With fewer than two pointers, positions are still shifted so the next move
                    // has a baseline.
                    return rotating
                }

                // Pivot is the midpoint of the two current pointer positions, converted to map
                // coordinates for the callback.
                pivot = midpoint(currentFirst, currentSecond)
                // Angle between 2 pointer positions at move
                val angle = RotationAngles.computeAngle(previousFirst, previousSecond, currentFirst, currentSecond)

                // Combining the angle that has been calculated from the method call with another angle (sum)
                accumulatedAngle = currentAngle
                currentAngle += angle

                // Example: moves of 4°, 4° and 4° sum to 12°, which exceeds 10°, so rotation
                // begins. Only the last 4° reaches the listener.
                if (!rotating &&
                    abs(currentAngle.toDouble()) > threshold
                ) {
                    rotating = true
                    /**
                     * set angle accumulated to 0 coz its only a delta rotation that we need at each step
                     */
                    accumulatedAngle = 0F
                    currentAngle = angle
                    listener.onBegin()
                }

                if (rotating) {
                    // The listener's return value is ignored.
                    listener.onRotate(
                        // Delta angle, not accumulated
                        angle,
                        frameContext.screenToMapPoint(pivot),
                    )
                    rotating = true
                }
            }
        }
        return rotating
    }

    private companion object RotationAngles {

        /**
         * Difference between the angle of the line from p2 to p1 and the angle of the
         * line from p4 to p3, kept within -PI..PI.
         */
        private fun computeAngle(
            p1: ScreenPointCoordinate,
            p2: ScreenPointCoordinate,
            p3: ScreenPointCoordinate,
            p4: ScreenPointCoordinate,
        ): Float {
            // The line between the two pointers before and on this touch event
            val previousLine = p1.minus(p2)
            val currentLine = p3.minus(p4)

            // Old line direction minus new direction, so the raw value lies within -2π..2π.
            var rotationAngle = atan2(previousLine.y.toDouble(), previousLine.x.toDouble()).toFloat() -
                atan2(currentLine.y.toDouble(), currentLine.x.toDouble()).toFloat()

            // Correct the angle to avoid the case where the previous angle is in the +pi
            // quadrant and the new one is in the -pi quadrant if you move your pointer in
            // a way that the line between them is parallel to the x-axis.
            if (rotationAngle > PI) {
                // The angle has crossed the -X axis going d-c-b-a (previous = a/b, current = c/d)
                rotationAngle -= (PI * 2).toFloat()
            } else if (rotationAngle < -PI) {
                // The angle has crossed the -X axis going a-b-c-d (previous = a/b, current = c/d)
                rotationAngle += (PI * 2).toFloat()
            }
            // Example: old 170°, new -170° gives a raw 340°, which wraps to -20°.
            return rotationAngle
        }
    }
}
