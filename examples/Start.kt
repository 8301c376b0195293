package com.norredor.haven

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.graphics.PointF
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.InputDevice
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.core.view.descendants
import annotations.MapLayrAnnotation
import app.json.toList
import app.json.toMap
import app.map.frame.MapView
import app.selection.CoordinateAnnotationLayer
import map.geometry.MapPoint
import com.google.firebase.messaging.RemoteMessage
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.EventService
import standin.HttpsStandIn
import standin.MapBundleService
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.math.cos
import kotlin.math.log2
import kotlin.math.sin
import javax.net.ssl.HttpsURLConnection

/**
 * Starts MainActivity under Robolectric and plays Dart from the script named by -Dscript (README).
 * Each reply and each call the app makes to Dart is printed.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    /**
     * Every platform view created so far, in creation order; mapView() picks the last MapView
     * among them.
     */
    private val views = mutableListOf<PlatformView>()

    @Test
    fun run() {
        val name = System.getProperty("script") ?: error("Name a script with -Dscript=<file>")
        // The path is tried relative to the working directory and then relative to its parent, so
        // the script is found from either place.
        val script = File(name).takeIf { it.exists() } ?: File("..", name)
        // The user lets the app see the device's location, which `location` lines set.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        AppProcess.start()
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        // setup() takes the activity through create, start and resume, so the Flutter engine
        // exists before any line runs.
        val controller = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
        val activity = controller.get()
        val engine = activity.flutterEngine!!
        // Everything the app sends toward Dart is printed with its channel, its method and its
        // arguments as JSON, interleaved with the script's own echo lines.
        engine.dartExecutor.dartListener = { channel, method, args -> println("to-dart $channel $method ${json(args)}") }
        // The messaging service is built only when the first push or token line needs it, and that
        // one instance then serves every later line.
        val service by lazy { Robolectric.buildService(MessageService::class.java).create().get() }
        script.readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.forEach { line ->
            println("> $line")
            // For example, "call nav go {"a":1}" gives the verb "call" and the rest "nav go
            // {"a":1}"; a bare verb gets an empty rest.
            val (verb, rest) = line.split(Regex("\\s+"), 2).let { it[0] to it.getOrElse(1) { "" } }
            when (verb) {
                "call" -> {
                    // The limit of three keeps the JSON arguments in one piece even if they
                    // contain spaces; with no third part, parse gets null and Dart receives null
                    // arguments.
                    val parts = rest.split(Regex("\\s+"), 3)
                    engine.dartExecutor.sendMethodCall(parts[0], parts[1], parse(parts.getOrNull(2)), Printer())
                }
                "view" -> {
                    val parts = rest.split(Regex("\\s+"), 2)
                    val view = engine.platformViews.create(activity, parts[0], parse(parts.getOrNull(1)))
                    views += view
                    // -1 for both sizes is MATCH_PARENT, so the platform view fills the
                    // FlutterView.
                    activity.flutterView.addView(view.getView(), ViewGroup.LayoutParams(-1, -1))
                    // Lays the view out, then creates its map surfaces as Android would.
                    waitFor(0)
                    app.map.render.createSurfaces(view.getView()!!)
                }
                "push" -> {
                    val data = parse(rest) as Map<*, *>
                    // The rest must be a JSON object, or the cast fails. Its values are turned
                    // into strings because message data maps strings to strings, so {"n": 3}
                    // arrives as "n" to "3".
                    service.onMessageReceived(RemoteMessage.Builder("haven@fcm")
                        .setData(data.entries.associate { "${it.key}" to "${it.value}" }).build())
                }
                "token" -> service.onNewToken(rest)
                "intent" -> controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(rest)))
                "wait" -> waitFor(rest.toLong())
                "show" -> show()
                "location" -> locate(rest.split(Regex("\\s+")).map { it.toDouble() })
                "tap", "drag", "pinch", "turn" -> touch(activity.window.decorView!!, verb, rest.split(Regex("\\s+")).map { it.toFloat() })
                "serve" -> {
                    // A service stand-in on loopback: the app is pointed at it and trusts its certificate.
                    HttpsURLConnection.setDefaultSSLSocketFactory(HttpsStandIn.sslContext.socketFactory)
                    when (rest) {
                        "events" -> System.setProperty("eventservice.baseUrl", EventService.start())
                        "maps" -> System.setProperty("mapbundles.baseUrl", MapBundleService.start(script.resolveSibling("map-bundles")))
                        else -> println("unknown service: $rest")
                    }
                }
                else -> println("unknown line: $line")
            }
            // waitFor(0) still idles one 10 ms step, so callbacks posted while handling the line
            // run before the next line is read.
            waitFor(0)
        }
        controller.pause().stop().destroy()
        EventService.stop()
        MapBundleService.stop()
    }

    /**
     * Null until a "view" line has created a MapView; when there are several, the newest wins.
     */
    private fun mapView() = views.map { it.getView() }.filterIsInstance<MapView>().lastOrNull()

    /** What the map view shows now. */
    private fun show() {
        // With no map view the command prints "no map" and returns.
        val frame = mapView()?.buildFrameContext() ?: return println("no map")
        val camera = frame.cameraPosition
        // The camera's x and y are map coordinates; converting them gives the latitude and
        // longitude at the centre.
        val centre = frame.mapPointToGeographic(MapPoint(camera.x, camera.y))
        // As tile zooms go: at zoom z the world is 256 dp · 2^z across.
        val zoom = log2(frame.mapViewContext.height / frame.mapViewContext.density / 256 / frame.mapSpan)
        // The camera's rotation is in radians and is printed as degrees.
        println("camera %.6f %.6f zoom %.2f bearing %.1f".format(centre.latitude, centre.longitude, zoom, Math.toDegrees(camera.rotation)))
        // Each annotation at its anchor in view pixels, as last placed; the route points; the location marker.
        @Suppress("UNCHECKED_CAST")
        mapView()!!.descendants.filterIsInstance<CoordinateAnnotationLayer<MapLayrAnnotation>>().forEach { layer ->
            layer.addedElements.forEach { annotation ->
                val where = layer.elementToHolder[annotation]?.view?.takeIf { it.visibility == View.VISIBLE }
                    ?.let { "%.0f %.0f".format(it.x + it.pivotX, it.y + it.pivotY) } ?: "not shown"
                // An annotation with no holder view, or a holder view that is not VISIBLE, prints
                // "not shown". Otherwise its anchor is the view's position plus its pivot, so x
                // 100 with pivotX 24 prints 124.
                println("annotation ${annotation.id} $where" + if (annotation in layer.selectedElements) " selected" else "")
            }
        }
        // One "route" line for each leg of every animating journey, listing each route point as
        // latitude,longitude.
        frame.animatingJourneys.values.flatMap { it.legs }.forEach { leg ->
            println("route" + leg.animatingRoute.route.points.joinToString("") {
                frame.mapPointToGeographic(it).let { c -> " %.6f,%.6f".format(c.latitude, c.longitude) }
            })
        }
        // One "marker" line for each animating location marker, with its coordinate, its accuracy
        // and its bearing.
        frame.animatingLocationMarkers.forEach {
            val c = it.location.geographicCoordinate
            println("marker %.6f %.6f accuracy %.1f bearing %.1f".format(c.latitude, c.longitude, it.location.geographicAccuracy, it.location.bearing))
        }
    }

    /** The shadow location service reports a fix: latitude, longitude, accuracy (m, default 5), bearing (°). */
    private fun locate(n: List<Double>) {
        val manager = RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java)
        // The fix comes from the GPS provider, which the location permission granted in run()
        // allows the app to read.
        shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = n[0]
            longitude = n[1]
            // With only latitude and longitude, accuracy is 5 m; with fewer than four numbers, no
            // bearing is set on the fix.
            accuracy = n.getOrElse(2) { 5.0 }.toFloat()
            n.getOrNull(3)?.let { bearing = it.toFloat() }
            time = System.currentTimeMillis()
        })
    }

    /**
     * Touches the map view as a finger would, at view pixels: a tap; a drag in ten moves; two
     * fingers across a centre, `from` to `to` pixels apart; two fingers 200 pixels apart turning
     * clockwise by degrees. Each event is followed by 30 ms in which the view draws.
     */
    private fun touch(root: View, verb: String, n: List<Float>) {
        // The map view's offset in the window is added to every point, because the events go to
        // the decor view while the script's numbers are map view pixels. Without a map view the
        // offset stays 0, 0.
        val at = IntArray(2).also { mapView()?.getLocationInWindow(it) }
        // Eleven fractions from 0.0 to 1.0: the first gives where the fingers go down, and the
        // other ten give the moves.
        val steps = (0..10).map { it / 10f }
        // Each entry is the set of finger positions at one moment. For example, "pinch 500 800 100
        // 400" starts with fingers at 450 and 550 and ends with them at 300 and 700. A turn keeps
        // its fingers 100 px either side of the centre, and since screen y grows downward,
        // positive degrees turn clockwise.
        val fingers: List<List<PointF>> = when (verb) {
            "tap" -> listOf(listOf(PointF(n[0], n[1])))
            "drag" -> steps.map { listOf(PointF(n[0] + (n[2] - n[0]) * it, n[1] + (n[3] - n[1]) * it)) }
            "pinch" -> steps.map { (n[2] + (n[3] - n[2]) * it).let { d -> listOf(PointF(n[0] - d / 2, n[1]), PointF(n[0] + d / 2, n[1])) } }
            else -> steps.map { Math.toRadians(n[2] * it.toDouble()).let { a -> listOf(1, -1).map { s -> PointF(n[0] + s * 100 * cos(a).toFloat(), n[1] + s * 100 * sin(a).toFloat()) } } }
        }
        // Every event of the gesture shares this down time, as MotionEvent expects within one
        // gesture.
        val down = SystemClock.uptimeMillis()
        fun send(action: Int, points: List<PointF>) {
            // Pointer ids follow list position, so the first finger is always id 0 and the second
            // id 1.
            val properties = Array(points.size) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
            val coords = Array(points.size) { MotionEvent.PointerCoords().apply { x = points[it].x + at[0]; y = points[it].y + at[1]; pressure = 1f; size = 1f } }
            root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, points.size, properties, coords, 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0))
            waitFor(30)
        }
        // Puts pointer index 1 into the action, so POINTER_DOWN and POINTER_UP refer to the second
        // finger.
        val second = 1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT
        // The first finger goes down alone and the second joins it; at the end the second lifts
        // before the first. A tap has a single entry with no moves, so it sends only down and up.
        send(MotionEvent.ACTION_DOWN, fingers.first().take(1))
        if (fingers.first().size > 1) send(MotionEvent.ACTION_POINTER_DOWN or second, fingers.first())
        fingers.drop(1).forEach { send(MotionEvent.ACTION_MOVE, it) }
        if (fingers.last().size > 1) send(MotionEvent.ACTION_POINTER_UP or second, fingers.last())
        send(MotionEvent.ACTION_UP, fingers.last().take(1))
    }

    /** Lets the main looper, its timers and background threads run for [ms] of real time. */
    private fun waitFor(ms: Long) {
        // With ms 0 the loop runs once and idles 10 ms of looper time without sleeping. Otherwise
        // it alternates 10 ms of idling with 10 ms of real sleep until the wall clock passes end,
        // which gives background threads real time to run.
        val end = System.currentTimeMillis() + ms
        do {
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS)
            if (ms > 0) Thread.sleep(10)
        } while (System.currentTimeMillis() < end)
    }

    /**
     * Prints Dart's answer to a call sent by a "call" line: a success as JSON, an error as its
     * code and message, or notImplemented.
     */
    private class Printer : MethodChannel.Result {
        override fun success(result: Any?) = println(json(result))
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = println("error $errorCode $errorMessage")
        override fun notImplemented() = println("notImplemented")
    }

    companion object {
        /**
         * Strings are quoted so they read as JSON, and maps and lists are wrapped as JSON objects
         * and arrays; null prints as null.
         */
        fun json(value: Any?): String = when (value) {
            null -> "null"
            is String -> JSONObject.quote(value)
            else -> JSONObject.wrap(value).toString()
        }

        /** JSON text to what Flutter's standard codec gives: maps, lists, Int/Long, Double, String. */
        fun parse(text: String?): Any? = if (text.isNullOrBlank()) null else when (val value = JSONTokener(text).nextValue()) {
            // Blank text gives null. A JSON null at the top level also becomes null rather than
            // JSONObject.NULL, so Dart receives a real null.
            JSONObject.NULL -> null
            is JSONObject -> value.toMap()
            is JSONArray -> value.toList()
            else -> value
        }
    }
}
