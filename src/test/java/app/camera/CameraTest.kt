/*
 * Robolectric tests of camera placement on a test map view. They cover fitting coordinates into
 * view, clamping to the map bounds and elevation range, the eased 0.3 s animation to a new
 * position, framing a journey by its route with the whole map as the fallback, and saving and
 * restoring the camera through the view's saved state. Frames are built at chosen nanosecond
 * times, so the camera can be sampled mid-animation without waiting.
 */
package app.camera

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.util.SparseArray
import app.map.frame.MapView
import app.map.frame.testMapView
import app.map.texture.AngleDelta
import journey.Journey
import map.geometry.DestinationProvider
import map.geometry.GeographicCoordinate
import map.geometry.MapPoint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The camera of the test map view, moved as RenveLorView moves it.
 */
@RunWith(RobolectricTestRunner::class)
class CameraTest {
    private lateinit var mapView: MapView
    /**
     * This builds a new frame on every read, so it always reflects the view's current map.
     */
    private val mapContext get() = mapView.buildFrameContext()!!.mapViewContext.mapContext

    @Before
    fun open() {
        mapView = mapView()
    }

    /**
     * The id is the key saveHierarchyState stores this view's state under, and the restore test
     * reads the state back as states[7].
     */
    private fun mapView() = testMapView().apply { id = 7 }

    /** The frame [ms] from now. */
    private fun frame(ms: Long = 0) = mapView.buildFrameContext(System.nanoTime() + ms * 1_000_000)!!

    /**
     * Compares only the lateral position, to within 1e-12 on each axis.
     */
    private fun assertAt(expected: MapPoint, camera: CameraPosition) {
        assertEquals(expected.x, camera.x, 1e-12)
        assertEquals(expected.y, camera.y, 1e-12)
    }

    @Test
    fun fitsCoordinatesAcrossTheViewAndClampsToTheMap() {
        val points = listOf(GeographicCoordinate(-0.001, 0.001), GeographicCoordinate(-0.003, 0.002), GeographicCoordinate(-0.002, 0.004))
        val circle = mapView.enclosingCircle(points)!!
        mapView.moveCameraToPosition(circle.center, null, circle.span, 0.0, 0.0, false)
        val frame = frame()
        assertAt(mapContext.project(circle.center), frame.cameraPosition)
        // The circle spans the narrower side, the width, which is half the height.
        assertEquals(circle.span, frame.span / 2, circle.span * 1e-6)
        // North is up and east right, and all of them are in view.
        val screen = points.map { frame.geographicToScreenPoint(it, 0.0) }
        // Screen y grows downward. Latitude −0.001 is north of −0.003, so point 0 is drawn higher,
        // and longitude 0.004 lies east of 0.001, so point 2 is further right.
        assertTrue(screen[0].y < screen[1].y && screen[0].x < screen[2].x)
        // These bounds describe a 400 × 800 view, whose width is half its height, as the span
        // check above expects.
        assertTrue(screen.all { it.x in 0f..400f && it.y in 0f..800f })

        // North-west of the map and wider than it: the corner, with the whole map in view.
        mapView.moveCameraToPosition(GeographicCoordinate(1.0, -1.0), null, 1e7, 0.0, 0.0, false)
        val range = frame().mapViewContext.elevationRange
        assertAt(mapContext.coordinateBounds.topLeft, frame().cameraPosition)
        // The tolerance is zero because a clamped value is the bound itself, not a nearby computed
        // one.
        assertEquals(range.maximum, frame().cameraPosition.elevation, 0.0)
        // A metre across: as close as the map goes.
        mapView.moveCameraToPosition(circle.center, null, 1.0, 0.0, 0.0, false)
        assertEquals(range.minimum, frame().cameraPosition.elevation, 0.0)
        // This guards against a collapsed range, in which both clamp checks above would pass
        // trivially.
        assertTrue(range.minimum < range.maximum)
    }

    @Test
    fun newCameraPositionAnimatesThereAndEnds() {
        val start = frame().cameraPosition
        val target = GeographicCoordinate(-0.004, 0.004)
        val end = mapContext.project(target)
        // The animation starts on the real clock between these two times.
        val before = System.nanoTime()
        mapView.moveCameraToPosition(target, null, null, 0.0, 0.0, true)
        val after = System.nanoTime()
        val atStart = mapView.buildFrameContext(before)!!.cameraPosition
        assertTrue(atStart.isAnimating)
        // A frame at before, which is no later than the animation's start, still shows the
        // starting position.
        assertAt(start.lateralPosition, atStart)
        // Eased: at 150 ms, half of the 0.3 s, half way, and alike on both axes.
        val half = mapView.buildFrameContext(before + 150_000_000)!!.cameraPosition
        assertTrue(half.isAnimating)
        // This is the smoothstep 3s² − 2s³ of s = elapsed / 0.3 s. A start exactly at before gives
        // s = 0.5, which eases to 0.5. A later start means less elapsed time and a smaller share,
        // so the measured share must lie between eased(after) and eased(before).
        val eased = { started: Long -> ((before + 150_000_000 - started) / 3e8).let { it * it * (3 - 2 * it) } }
        val share = (half.x - start.x) / (end.x - start.x)
        assertTrue(share in eased(after)..eased(before))
        // An equal share on both axes means the camera moves along a straight line.
        assertEquals(share, (half.y - start.y) / (end.y - start.y), 1e-6)
        // Any start up to now lies more than 0.3 s before a frame 301 ms ahead, so the animation
        // must have ended.
        assertFalse(frame(301).cameraPosition.isAnimating)
        assertAt(end, frame(1000).cameraPosition)
    }

    @Test
    fun aJourneyIsFramedOnItsRouteElseTheMapIs() {
        val projection = mapContext.mapProjection
        // The two endpoints lie 0.000019 map units apart on each axis and are unprojected to
        // coordinates for the destination providers.
        val journey = Journey(
            DestinationProvider(projection.unproject(MapPoint(0.500005, 0.500005))),
            listOf(DestinationProvider(projection.unproject(MapPoint(0.500024, 0.500024))))
        )
        mapView.addJourney(journey)
        mapView.moveCameraToJourney(journey, padding = 0.0, animated = false)
        val frame = frame()
        val points = frame.animatingJourneys.getValue(journey).legs.flatMap { it.animatingRoute.route.points }
        // More than four route points show that the camera is fitted to the routed path, not only
        // to the two endpoints.
        assertTrue(points.size > 4)
        // The expected circle is rebuilt from the route points in the same way the camera would
        // enclose them.
        val circle = EnclosingCircle.enclose(points.map(projection::unproject), projection)!!
        assertAt(mapContext.project(circle.center), frame.cameraPosition)
        val elevation = frame.mapViewContext.elevationForSpan(circle.center, circle.span, 0.0)
        // The expected elevation is the one that fits the circle's span, passed through the same
        // clamp.
        assertEquals(frame.mapViewContext.clampElevation(elevation), frame.cameraPosition.elevation, 0.0)

        // Without a route, the default: the whole map.
        mapView.clearJourneys()
        assertAt(mapContext.boundsCentre, frame().cameraPosition)
        assertEquals(frame().mapViewContext.defaultElevation(), frame().cameraPosition.elevation, 0.0)
    }

    @Test
    fun aViewWithAnIdSavesAndRestoresItsCamera() {
        // The rotation is passed as 30 (degrees) and the span as 400; the rotation is checked
        // below as radians.
        mapView.moveCameraToPosition(GeographicCoordinate(-0.002, 0.003), 30.0, 400.0, 0.0, 0.0, false)
        val saved = frame().cameraPosition
        val states = SparseArray<Parcelable>()
        mapView.saveHierarchyState(states)
        // Through a parcel, as Android keeps it.
        val parcel = Parcel.obtain().apply { writeBundle(states[7] as Bundle); setDataPosition(0) }
        val restored = SparseArray<Parcelable>().apply { put(7, parcel.readBundle(javaClass.classLoader)) }

        // The fresh view has the same id 7, so restoreHierarchyState finds its state under that
        // key.
        mapView = mapView()
        mapView.restoreHierarchyState(restored)
        val camera = frame().cameraPosition
        assertAt(saved.lateralPosition, camera)
        // The elevation is compared relative to its own size, to 1e-9 of it.
        assertEquals(saved.elevation, camera.elevation, saved.elevation * 1e-9)
        assertEquals(0.0, AngleDelta.between(Math.toRadians(30.0), camera.rotation), 1e-9)
    }
}
