/*
 * Drives the map plug-in the way Flutter would, through the engine's message channel and
 * platform-view registry, and checks what the native side does. Each test builds a MapView from
 * creation parameters, then plays Dart with call, and inspects the view's annotation layer, camera
 * and built frames. Calls the plug-in makes back to Dart are caught by the listener set in start
 * and kept in toDart. The main looper is idled after view creation, taps and location fixes, so
 * work they post has run before the assertions.
 */
package renvelor

import android.Manifest
import android.graphics.Color
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.ViewGroup
import androidx.core.view.descendants
import annotations.MapLayrAnnotation
import app.color.Color4
import app.map.frame.CameraMode
import app.map.frame.MapView
import app.map.frame.TEST_MAP_ID
import app.map.frame.installTestBundle
import app.selection.CoordinateAnnotationLayer
import com.norredor.haven.AppProcess
import com.norredor.haven.MainActivity
import com.norredor.haven.Reply
import map.geometry.GeographicCoordinate
import map.geometry.MapPoint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The map plug-in as Flutter drives it: registered with MainActivity's engine, its view made by type "MapView". */
@RunWith(RobolectricTestRunner::class)
class RenveLorViewTest {
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()
    /**
     * Each call to Dart as "method args", so selecting b reads "onAnnotationSelected b".
     */
    private val toDart = mutableListOf<String>()

    @Before
    fun start() {
        // Granted before the activity exists, so any permission check made during setup already
        // passes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        AppProcess.start()
        installTestBundle()
        // Building the activity creates the engine and registers the plug-ins, so both calls above
        // run before the map plug-in attaches.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Hooked after setup, so only calls made from here on are recorded.
        activity.flutterEngine!!.dartExecutor.dartListener = { _, method, args -> toDart += "$method $args" }
    }

    @After
    fun stop() {
        // Destroying the activity destroys the engine, which detaches every plug-in before the
        // next test builds a new one.
        controller.pause().stop().destroy()
    }

    private fun mapView(params: Map<String, Any?>): MapView {
        // Goes through the factory registered for "MapView", passing params as creation arguments;
        // an unregistered type throws IllegalStateException.
        val view = activity.flutterEngine!!.platformViews.create(activity, "MapView", params).getView() as MapView
        // Width and height of -1 are MATCH_PARENT, so the view is laid out at the activity's size.
        activity.flutterView.addView(view, ViewGroup.LayoutParams(-1, -1))
        idle()
        return view
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * sendMethodCall runs the handler synchronously, so answer holds the reply on return; it stays
     * null if the handler answers later.
     */
    private fun call(method: String, args: Any? = null) = Reply().also {
        activity.flutterEngine!!.dartExecutor.sendMethodCall("plugins.renvelor_flutter/renvelor_view", method, args, it)
    }.answer

    @Suppress("UNCHECKED_CAST")
    private val MapView.layer get() = descendants.filterIsInstance<CoordinateAnnotationLayer<MapLayrAnnotation>>().single()
    private val MapView.ids get() = layer.addedElements.map { it.id }.toSet()
    private val MapView.selectedIds get() = layer.selectedElements.map { it.id }.toSet()
    /**
     * Both casts throw once the camera leaves geographic mode, as after createRoute switches it to
     * a journey.
     */
    private val MapView.cameraCentre get() = ((cameraTargetLiveData.value as CameraMode.Geographic).coordinates as GeographicCoordinate)

    /** Annotations at the test bundle's path vertices 0 and 2, between them, and at its unconnected vertex 3. */
    private val a = annotation("a", -0.0018, 0.0018)
    private val b = annotation("b", -0.003, 0.003)
    private val c = annotation("c", -0.009, 0.009)
    private val unconnected = annotation("x", -0.009, 0.0018)
    private fun annotation(id: String, latitude: Double, longitude: Double) =
        mapOf("id" to id, "latitude" to latitude, "longitude" to longitude, "label" to id.uppercase())

    private fun assertCentre(latitude: Double, longitude: Double, mapView: MapView) {
        assertEquals(latitude, mapView.cameraCentre.latitude, 1e-4)
        assertEquals(longitude, mapView.cameraCentre.longitude, 1e-4)
    }

    @Test
    fun theViewShowsItsAnnotationsAtTheirCoordinates() {
        val mapView = mapView(mapOf("mapId" to TEST_MAP_ID, "annotations" to listOf(a, b)))
        assertEquals(setOf("a", "b"), mapView.ids)
        // The midpoint of a and b: (−0.0018 + −0.003) / 2 = −0.0024 for latitude, and likewise
        // 0.0024 for longitude.
        assertCentre(-0.0024, 0.0024, mapView)
        // Run before reading elementToHolder so each annotation's view has a position.
        mapView.prepareFrameContext()
        // Each annotation has its view, placed apart from the other's.
        val views = mapView.layer.elementToHolder.mapKeys { it.key.id }.mapValues { it.value.view }
        assertEquals(setOf("a", "b"), views.keys)
        // a lies north of b (−0.0018 > −0.003) and west of it (0.0018 < 0.003), so its view sits
        // higher and further left.
        assertTrue(views.getValue("a").x < views.getValue("b").x && views.getValue("a").y < views.getValue("b").y)
    }

    @Test
    fun aTapOnAnAnnotationSelectsIt() {
        val mapView = mapView(mapOf("mapId" to TEST_MAP_ID, "annotations" to listOf(a, b)))
        mapView.prepareFrameContext()
        val view = mapView.layer.elementToHolder.entries.single { it.key.id == "b" }.value.view
        val (x, y) = view.x + view.width / 2f to view.y + view.height / 2f
        val now = SystemClock.uptimeMillis()
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0))
        // A down and an up at one spot 50 ms apart make a tap; idling runs any work the tap
        // posted.
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0))
        idle()
        assertEquals(setOf("b"), mapView.selectedIds)
        assertEquals(listOf("onAnnotationSelected b"), toDart)
    }

    @Test
    fun aViewNeedsAMapIdThoughNotAValidOne() {
        // Without mapId, creation throws with this message; if nothing were thrown,
        // exceptionOrNull would give null and the comparison would fail.
        assertEquals("RenveLorView must have a mapId", runCatching { mapView(mapOf("annotations" to listOf(a))) }.exceptionOrNull()?.message)
        assertNotNull(mapView(mapOf("mapId" to "not-a-uuid")))
    }

    @Test
    fun addAnnotationAddsOneAndRefusesAMalformedOne() {
        val mapView = mapView(mapOf("mapId" to TEST_MAP_ID))
        assertEquals("success" to true, call("addAnnotation", a))
        assertEquals(setOf("a"), mapView.ids)
        // A map without longitude and a bare string both answer error and leave the annotations as
        // they were.
        assertEquals("error", call("addAnnotation", mapOf("id" to "y", "latitude" to 1.0))?.first)
        assertEquals("error", call("addAnnotation", "a")?.first)
        assertEquals(setOf("a"), mapView.ids)
    }

    @Test
    fun addAnnotationListAddsThemAndFitsTheCameraToThem() {
        val mapView = mapView(mapOf("mapId" to TEST_MAP_ID, "annotations" to listOf(a)))
        assertEquals("success" to true, call("addAnnotationList", listOf(b, c)))
        assertEquals(setOf("a", "b", "c"), mapView.ids)
        // The camera fits the added list only: b and c give (−0.003 + −0.009) / 2 = −0.006, which
        // including a would not.
        assertCentre(-0.006, 0.006, mapView)
        assertEquals("error", call("addAnnotationList", b)?.first)
    }

    @Test
    fun clearAnnotationListRemovesTheGivenOnes() {
        val mapView = mapView(mapOf("mapId" to TEST_MAP_ID, "annotations" to listOf(a, b, c)))
        // HashMap(a) is an equal but distinct map, so removal does not depend on receiving the
        // very objects that were added.
        assertEquals("success" to true, call("clearAnnotationList", listOf(HashMap(a), c)))
        assertEquals(setOf("b"), mapView.ids)
        assertEquals("error", call("clearAnnotationList", a)?.first)
    }

    @Test
    fun selectAnnotationReplacesTheSelectionOfAnnotationsAddedByCalls() {
        val mapView = mapView(mapOf("mapId" to TEST_MAP_ID))
        call("addAnnotationList", listOf(a, b))
        assertEquals("success" to true, call("selectAnnotation", a))
        assertEquals("success" to true, call("selectAnnotation", b))
        // Selecting b replaced a: toDart shows a deselected before b is selected.
        assertEquals(setOf("b"), mapView.selectedIds)
        assertEquals(listOf("onAnnotationSelected a", "onAnnotationDeselected a", "onAnnotationSelected b"), toDart)
        assertEquals("error", call("selectAnnotation", listOf(a))?.first)
    }

    @Test
    fun selectAnnotationsSelectsAllGivenAndAnEmptyListClears() {
        val mapView = mapView(mapOf("mapId" to TEST_MAP_ID, "annotations" to listOf(a, b, c)))
        assertEquals("success" to true, call("selectAnnotations", listOf(a, b)))
        assertEquals(setOf("a", "b"), mapView.selectedIds)
        call("selectAnnotations", emptyList<Any>())
        assertEquals(emptySet<Any>(), mapView.selectedIds)
        assertEquals(setOf("onAnnotationSelected a", "onAnnotationSelected b", "onAnnotationDeselected a", "onAnnotationDeselected b"), toDart.toSet())
        assertEquals("error", call("selectAnnotations", a)?.first)
    }

    @Test
    fun deselectAnnotationsClearsTheSelectionAndARemovedSelectedOneStaysSelectedUntilThen() {
        val mapView = mapView(mapOf("mapId" to TEST_MAP_ID, "annotations" to listOf(a, b)))
        call("selectAnnotation", a)
        call("clearAnnotationList", listOf(a))
        mapView.prepareFrameContext()
        // After the removal a has no view left, yet it is still selected, and no deselection was
        // sent for it.
        assertEquals(setOf("b"), mapView.layer.elementToHolder.keys.map { it.id }.toSet())
        assertEquals(setOf("a"), mapView.selectedIds)
        assertEquals("success" to true, call("deselectAnnotations"))
        assertEquals(emptySet<Any>(), mapView.selectedIds)
        assertEquals(listOf("onAnnotationSelected a", "onAnnotationDeselected a"), toDart)
    }

    @Test
    fun newCameraPositionMovesTheCamera() {
        val mapView = mapView(mapOf("mapId" to TEST_MAP_ID))
        // The keys are "lat" and "long"; without "long" the call answers error.
        assertEquals("success" to true, call("newCameraPosition", mapOf("lat" to -0.002, "long" to 0.004)))
        assertCentre(-0.002, 0.004, mapView)
        assertEquals("error", call("newCameraPosition", mapOf("lat" to -0.002))?.first)
    }

    @Test
    fun createRouteBetweenAnnotationsRoutesAlongThePathsAndFramesIt() {
        val mapView = mapView(mapOf("mapId" to TEST_MAP_ID, "annotations" to listOf(a, c)))
        assertEquals("success" to true, call("createRoute", mapOf("from" to a, "to" to c)))
        // The !! and single() calls fail the test unless a frame is built with exactly one journey
        // of one leg.
        val leg = mapView.buildFrameContext()!!.animatingJourneys.values.single().legs.single()
        // Over vertex 1, the corner between vertices 0 and 2.
        assertTrue(MapPoint(0.500025, 0.500005) in leg.animatingRoute.route.points)
        // Two strokes per leg, compared in order: blue first, then white.
        assertEquals(listOf(Color4(Color.BLUE), Color4(Color.WHITE)), leg.strokeStyles.map { it.color })
        // createRoute moves the camera into journey mode, so cameraCentre can no longer be read.
        assertTrue(mapView.cameraTargetLiveData.value is CameraMode.Journey)
        // Without "to" the call answers error; a missing "from" is allowed, as the next test
        // shows.
        assertEquals("error", call("createRoute", mapOf("from" to a))?.first)
    }

    @Test
    fun createRouteWithoutFromStartsAtTheDeviceLocationWhichTheMarkerFollows() {
        val mapView = mapView(mapOf("mapId" to TEST_MAP_ID, "annotations" to listOf(c)))
        // The first fix is placed at a's coordinates before createRoute, so the route has a device
        // position to start from.
        locate(-0.0018, 0.0018)
        call("createRoute", mapOf("to" to c))
        val frame = mapView.buildFrameContext()!!
        val route = frame.animatingJourneys.values.single().legs.single().animatingRoute.route
        assertEquals(1602.0, route.distance, 0.0)
        assertEquals(-0.0018, frame.animatingLocationMarkers.single().location.geographicCoordinate.latitude, 1e-9)
        locate(-0.003, 0.002)
        val later = System.nanoTime()
        // This frame takes in the second fix; the one checked next is built 200,000,000 ns, or 0.2
        // s, after it.
        mapView.buildFrameContext(later)
        // Animated there within a tenth of a second.
        assertEquals(-0.003, mapView.buildFrameContext(later + 200_000_000)!!.animatingLocationMarkers.single().location.geographicCoordinate.latitude, 1e-9)
    }

    private fun locate(latitude: Double, longitude: Double) {
        val manager = RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java)
        // Robolectric hands the fix to registered listeners; the current time and 5 m accuracy
        // make it fresh and precise.
        shadowOf(manager).simulateLocation(android.location.Location(LocationManager.GPS_PROVIDER).also {
            it.latitude = latitude
            it.longitude = longitude
            it.accuracy = 5f
            it.time = System.currentTimeMillis()
        })
        idle()
    }

    @Test
    fun createRouteToAnUnreachablePointTellsDartOnce() {
        val mapView = mapView(mapOf("mapId" to TEST_MAP_ID, "annotations" to listOf(a, unconnected)))
        call("createRoute", mapOf("from" to a, "to" to unconnected))
        // Three frames at distinct times, 0, 1 and 2 ns apart, yet only one error reaches Dart.
        repeat(3) { mapView.buildFrameContext(System.nanoTime() + it) }
        assertEquals(listOf("onRenveLorError off park"), toDart)
    }

    @Test
    fun clearRouteRemovesTheRoute() {
        val mapView = mapView(mapOf("mapId" to TEST_MAP_ID, "annotations" to listOf(a, c)))
        call("createRoute", mapOf("from" to a, "to" to c))
        assertEquals("success" to true, call("clearRoute"))
        assertEquals(emptyMap<Any, Any>(), mapView.buildFrameContext()!!.animatingJourneys)
    }
}
