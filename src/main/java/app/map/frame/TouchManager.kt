/*
 * handleTouchEvent feeds each event to the children, then to a double-tap detector, a pinch
 * detector, a rotation detector and a pan tracker. All of them measure against the view's current
 * drawn frame. The pan tracker, rotation detector and tap detector are each built with an adapter
 * given this manager. The public begin, move and end methods are what move the camera controller,
 * apply its interceptors and request a redraw. Pinch is handled inline by the anonymous scale
 * listener.
 */
package app.map.frame

import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.widget.ScrollView
import app.map.touch.PanGestureAdapter
import app.map.touch.TouchGestureTracker
import app.rotation.RotationGestureDetector
import app.rotation.TouchRotationListener
import map.geometry.MapPoint
import map.geometry.ScreenPointCoordinate
import map.vector.MapVector2
import renvelor.gesture.MapGestureListener

/**
 * Turns a map view's touches into camera moves: pan, pinch zoom and rotation, each with a fling
 * when the fingers lift, and a zoom in on double tap. Every move starts from the frame the view
 * drew last. The view's children, such as an annotation layer selecting on tap, get every event
 * first.
 */
class TouchManager(private val mapView: MapView) {

    /** Kept from taking the map's gestures, as is any other ancestor of the map view. */
    var parentScrollView: ScrollView? = null

    /**
     * PanGestureAdapter, TouchRotationListener and MapGestureListener each receive this manager,
     * which is how gestures reach the pan, rotation and double-tap methods.
     */
    private val panTracker = TouchGestureTracker(mapView.context, PanGestureAdapter(this))
    private val rotationDetector = RotationGestureDetector(TouchRotationListener(this))
    private val doubleTapDetector = GestureDetector(mapView.context, MapGestureListener(this))
    private val scaleDetector = ScaleGestureDetector(mapView.context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
            // Runs once as a pinch begins; returning true tells the detector to go on and deliver
            // onScale calls.
            cameraController.applyScaleInterceptors()
            return true
        }

        override fun onScale(detector: ScaleGestureDetector): Boolean {
            // With no drawn frame there is nothing to scale against. Returning false makes the
            // detector keep accumulating the scale until an event is handled, so the step is not
            // lost.
            val frame = mapView.currentDrawnMapViewFrameContext ?: return false
            // scaleFactor is relative to the last handled event, so each call applies only the
            // step since then, about the pinch centre.
            cameraController.scaleAround(frame, detector.scaleFactor, ScreenPointCoordinate(detector.focusX, detector.focusY))
            mapView.invalidateView()
            return true
        }

        override fun onScaleEnd(detector: ScaleGestureDetector) {
            // When the pinch ends, a zoom fling starts if two drawn frames exist.
            withDrawnFrames { current, previous -> cameraController.startScaleFling(current, previous) }
        }
    }).apply { isQuickScaleEnabled = false }

    /**
     * Read on every use rather than stored, so it always reflects what the map view returns now.
     */
    private val cameraController: app.camera.CameraController
        get() = mapView.getCameraController()

    fun handleTouchEvent(motionEvent: MotionEvent, superDispatch: (MotionEvent) -> Boolean): Boolean {
        if (motionEvent.actionMasked == MotionEvent.ACTION_DOWN) {
            // Both the configured scroll view and the direct parent are asked not to intercept, so
            // a drag on the map is not taken over as a scroll.
            parentScrollView?.requestDisallowInterceptTouchEvent(true)
            mapView.parent?.requestDisallowInterceptTouchEvent(true)
            // A touch stops the camera where it shows it, so no fling goes on under the fingers.
            cameraController.reset()
        }
        // Children see the event first. Their result is ignored, so the map still handles every
        // touch.
        superDispatch(motionEvent)
        // Without a drawn frame the event is still consumed, but no detector sees it.
        val frame = mapView.currentDrawnMapViewFrameContext ?: return true
        // The scale and rotation detectors run before the pan tracker, so a pan can be cleared
        // within the same event.
        doubleTapDetector.onTouchEvent(motionEvent)
        scaleDetector.onTouchEvent(motionEvent)
        // The rotation detector reports whether a rotation is under way.
        val rotating = rotationDetector.handleTouch(motionEvent, frame)
        // Each gesture moves the camera from the same drawn frame, so a pan would undo the others.
        if (rotating || scaleDetector.isInProgress) {
            panTracker.clearPan()
        }
        // The pan tracker sees every event last, after any clearing above.
        panTracker.onTouchEvent(motionEvent, frame)
        // Always returns true, so this view keeps receiving the rest of the gesture.
        return true
    }

    /**
     * Zooms in about the tapped screen point, measured against the last drawn frame; nothing
     * happens before the first frame is drawn.
     */
    fun handleDoubleTap(screenPoint: ScreenPointCoordinate) {
        val frame = mapView.currentDrawnMapViewFrameContext ?: return
        cameraController.zoomInAt(frame, screenPoint)
        mapView.invalidateView()
    }

    /**
     * Like startPan and onScaleBegin, this only applies interceptors and does not move the camera.
     */
    fun beginRotation() {
        cameraController.applyRotateInterceptors()
    }

    /**
     * Applies radians as a step about focalPoint, starting from the last drawn frame.
     */
    fun rotate(radians: Float, focalPoint: MapPoint) {
        val frame = mapView.currentDrawnMapViewFrameContext ?: return
        cameraController.rotateAround(frame, radians, focalPoint)
        mapView.invalidateView()
    }

    fun endRotation() {
        withDrawnFrames { current, previous -> cameraController.startBearingFling(current, previous) }
    }

    fun startPan() {
        cameraController.applyGestureInterceptors()
    }

    /**
     * Applies delta as a map-space step from the last drawn frame, then requests a redraw.
     */
    fun pan(delta: MapVector2) {
        val frame = mapView.currentDrawnMapViewFrameContext ?: return
        cameraController.panBy(frame, delta)
        mapView.invalidateView()
    }

    fun endPan() {
        withDrawnFrames { current, previous -> cameraController.startPanFling(current, previous) }
    }

    /** Flings take their speed from the last two drawn frames. */
    private fun withDrawnFrames(fling: (MapViewFrameContext, MapViewFrameContext) -> Unit) {
        val current = mapView.currentDrawnMapViewFrameContext ?: return
        val previous = mapView.previousDrawnMapViewFrameContext ?: return
        fling(current, previous)
        mapView.invalidateView()
    }
}
