/*
 * Forwards each rotation callback from the gesture detector to the touch manager, passing the
 * delta angle and focal point through unchanged.
 */
package app.rotation

import app.map.frame.TouchManager
import map.geometry.MapPoint

internal class TouchRotationListener(
    private val touchManager: TouchManager,
) : RotationGestureDetector.RotationListener {

    override fun onBegin() {
        touchManager.beginRotation()
    }

    override fun onRotate(angle: Float, focalPoint: MapPoint): Boolean {
        touchManager.rotate(angle, focalPoint)
        // Always reports the rotation step as consumed.
        return true
    }

    override fun onRotationEnd() {
        touchManager.endRotation()
    }
}
