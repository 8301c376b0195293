/*
 * Feeds built MotionEvents to a laid-out test MapView and checks the camera of the frame it last
 * prepared. touch gives every event of a gesture the same down time. pass then lets both real time
 * and Robolectric time move and prepares a new frame, so each assertion sees the effect of the
 * gestures so far.
 */
package app.map.frame

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.MotionEvent.ACTION_DOWN
import android.view.MotionEvent.ACTION_MOVE
import android.view.MotionEvent.ACTION_POINTER_DOWN
import android.view.MotionEvent.ACTION_POINTER_INDEX_SHIFT
import android.view.MotionEvent.ACTION_UP
import app.map.texture.AngleDelta
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit
import kotlin.math.cos
import kotlin.math.sin

/**
 * Fingers on the test map view (density 1), which shows the whole map, 400 px wide.
 */
@RunWith(RobolectricTestRunner::class)
class TouchManagerTest {
    private lateinit var mapView: MapView
    /**
     * Set on ACTION_DOWN and reused for every later event of the gesture.
     */
    private var downTime = 0L
    /**
     * Non-null once prepareFrameContext has run, which open and every pass do.
     */
    private val frame get() = mapView.currentDrawnMapViewFrameContext!!
    private val camera get() = frame.cameraPosition

    @Before
    fun open() {
        mapView = testMapView().apply { prepareFrameContext() }
    }

    /** Fingers 0, 1, … at [points]; then 16 ms pass and the view draws a frame. */
    private fun touch(action: Int, vararg points: Pair<Float, Float>) {
        val now = SystemClock.uptimeMillis()
        if (action == ACTION_DOWN) downTime = now
        // Each pointer's id is its index, so a finger keeps its id as long as it keeps its place
        // in points.
        val properties = Array(points.size) { MotionEvent.PointerProperties().apply { id = it } }
        val coords = Array(points.size) { MotionEvent.PointerCoords().apply { x = points[it].first; y = points[it].second } }
        mapView.dispatchTouchEvent(MotionEvent.obtain(downTime, now, action, points.size, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0))
        pass(16)
    }

    /** Frames are timed by the real clock, events by Robolectric's. */
    private fun pass(ms: Long) {
        Thread.sleep(ms)
        shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS)
        mapView.prepareFrameContext()
    }

    @Test
    fun aDragPansPastTheSlopThenFlingsToTheMapsEdge() {
        val start = camera
        // Map units per screen pixel: mapSpan spread over the view's 800 px.
        val perPixel = frame.mapSpan / 800
        touch(ACTION_DOWN, 200f to 400f)
        // 10 px is within the 20 dp slop.
        touch(ACTION_MOVE, 210f to 400f)
        assertEquals(start.x, camera.x, 0.0)
        // Past it, this move's 30 px: the map follows the finger east, the camera goes west.
        touch(ACTION_MOVE, 240f to 400f)
        // Only the 30 px from 210 to 240 are applied; the 10 px moved inside the slop are not
        // added afterwards.
        assertEquals(start.x - 30 * perPixel, camera.x, perPixel / 100)
        assertEquals(start.y, camera.y, perPixel / 100)
        touch(ACTION_MOVE, 370f to 400f)
        touch(ACTION_UP, 370f to 400f)
        // At 130 px a frame the fling would go on for over a second, but the edge is 40 px away.
        pass(500)
        assertFalse(camera.isAnimating)
        // The fling ends at rest exactly on the bounds' left edge, not beyond it.
        assertEquals(frame.mapViewContext.mapContext.coordinateBounds.topLeft.x, camera.x, 0.0)
    }

    @Test
    fun twoFingersTurnTheCameraPastTenDegreesAndAThirdIsNotTracked() {
        /** Two fingers 200 px apart across the centre, turned clockwise on screen by degrees. */
        fun fingers(degrees: Double) = Math.toRadians(degrees).let { a ->
            listOf(1, -1).map { s -> 200f + s * 100 * cos(a).toFloat() to 400f + s * 100 * sin(a).toFloat() }.toTypedArray()
        }
        val start = camera
        touch(ACTION_DOWN, fingers(0.0)[0])
        // The second finger lands: pointer index 1 is shifted into the action's pointer-index
        // bits.
        touch(ACTION_POINTER_DOWN or (1 shl ACTION_POINTER_INDEX_SHIFT), *fingers(0.0))
        touch(ACTION_MOVE, *fingers(4.0))
        touch(ACTION_MOVE, *fingers(8.0))
        // At 4 and 8 degrees the turn is still under the threshold, so the camera has not rotated.
        assertEquals(start.rotation, camera.rotation, 0.0)
        // Past 10 degrees: this move's 4.
        touch(ACTION_MOVE, *fingers(12.0))
        // A third finger would restart the count if it were tracked.
        touch(ACTION_POINTER_DOWN or (2 shl ACTION_POINTER_INDEX_SHIFT), *fingers(12.0), 200f to 400f)
        touch(ACTION_MOVE, *fingers(16.0), 200f to 400f)
        // The map turns with the fingers, so the camera's bearing goes back, about the centre.
        assertEquals(-Math.toRadians(8.0), AngleDelta.between(start.rotation, camera.rotation), 1e-4)
        // The fingers' midpoint stays at the view centre, so turning about it leaves x and y
        // unchanged.
        assertEquals(start.x, camera.x, 1e-12)
        assertEquals(start.y, camera.y, 1e-12)
    }
}
