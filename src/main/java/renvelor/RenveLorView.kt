/*
 * Hosts a native map inside a Flutter platform view and lets Dart drive it over a method channel.
 * Construction reads a required mapId and optional initial annotations from the creation
 * parameters, loads the map bundle, adds a location marker and fits the camera. After that,
 * onMethodCall sends each incoming method by name to a handler. The handlers change the annotation
 * layer, the selection, the single displayed journey or the camera, then answer the result. Once
 * attached to a map context, the annotation layer reports selection changes back to Dart and
 * clears any route. Route failures also go to Dart through the same channel.
 */
package renvelor

import android.content.Context
import android.graphics.Color
import android.util.Log
import android.view.View
import app.map.MapBundle
import app.map.frame.MapView
import app.map.view.LocationMarker
import app.routing.AnimatingRoute
import app.selection.CoordinateAnnotationLayer
import com.pelvirel.renvelor.model.map.MapBundleException
import journey.Journey
import location.LocationProvider
import map.geometry.DestinationProvider
import map.geometry.GeographicCoordinate
import map.shape.StrokeStyle
import annotations.AssetAnnotationSource
import annotations.MapLayrAnnotation
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView
import map.leg.JourneyLeg

class RenveLorView internal constructor(context: Context, id: Int, creationParams: Map<String, Any?>?, messenger: BinaryMessenger) :
    PlatformView, MethodChannel.MethodCallHandler {

        /**
         * Every instance opens a channel under this same fixed name. Incoming calls arrive at
         * onMethodCall, and outgoing events such as selections and route errors are sent on it
         * too.
         */
        private val channel: MethodChannel = MethodChannel(messenger, "plugins.renvelor_flutter/renvelor_view")
        /**
         * Kept so the lazily built annotation layer can reach the assets after construction.
         */
        private val context: Context
        /**
         * Built on first use. That is during init when initial annotations are given, otherwise on
         * the first annotation call. It is then added to the map and reports selections to Dart.
         */
        private val annotationLayer: CoordinateAnnotationLayer<MapLayrAnnotation> by lazy {
            CoordinateAnnotationLayer(context, AssetAnnotationSource(context.assets)).also { addAnnotationLayer(it) }
        }
        /**
         * Assigned in init before anything touches annotationLayer, whose lazy initializer adds
         * the layer to this map view.
         */
        private val mapView: MapView
        override fun getView(): View {
            return mapView
        }
        /**
         * Only detaches the call handler, so Dart calls made after disposal are no longer
         * delivered to this instance.
         */
        override fun dispose() {
            channel.setMethodCallHandler(null)
        }

        // annotation action

        private fun selectAnnotations(call: MethodCall, result: MethodChannel.Result) {
            // A non-list argument answers an error. invalidArguments returns Unit, which lets it
            // serve as the value of the early return.
            val args = call.arguments as? List<*> ?: return invalidArguments(call, result)
            // Entries that are not maps are dropped without an error, so a list holding only such
            // entries clears the selection.
            val mapDicts = args.filterIsInstance<Map<Any?, Any?>>()
            // toSet keeps a single copy of any annotations that MapLayrAnnotation considers equal.
            val annotations = mapDicts.map{ MapLayrAnnotation(it) }.toSet()

            // Replaces the whole selection rather than adding to it, and an empty list clears it.
            // If no annotations were given at construction, this first access creates the layer.
            annotationLayer.selectedElements = annotations
            Log.i("RenveLorView", "METHOD CALL selectAnnotations : $annotations")
            result.success(true)
        }

        private fun selectAnnotation(call: MethodCall, result: MethodChannel.Result) {
            val args = call.arguments
            Log.i("RenveLorView", "METHOD CALL selectAnnotation : $args")
            if (args is Map<*, *>) {
                val annotation = MapLayrAnnotation(args)
                // The selection becomes exactly this one annotation, and any earlier selected ones
                // are dropped.
                annotationLayer.selectedElements = setOf(annotation)
                Log.i("RenveLorView", "Selected annotation $annotation. Firing listener")
                result.success(true)
            } else invalidArguments(call, result)
        }

        private fun deselectAnnotations(call: MethodCall, result: MethodChannel.Result) {
            Log.i("RenveLorView", "METHOD CALL deselectAnnotations")
            // Ignores the arguments. An empty set deselects everything.
            annotationLayer.selectedElements = setOf()
            result.success(true)
        }

        // annotation

        private fun addAnnotation(call: MethodCall, result: MethodChannel.Result) {
            val args = call.arguments
            Log.i("RenveLorView", "METHOD CALL addAnnotation : $args")
            if (args is Map<*, *>) {
                val annotation = MapLayrAnnotation(args)
                // Unlike addAnnotationList, this does not move the camera.
                annotationLayer.addElement(annotation)
                result.success(true)
            } else invalidArguments(call, result)
        }

        private fun clearAnnotationList(call: MethodCall, result: MethodChannel.Result) {
            val args = call.arguments
            Log.i("RenveLorView", "METHOD CALL clearAnnotationList")

            // Only the listed annotations are removed from the layer and all others stay. Entries
            // that are not maps are skipped.
            if (args is List<*>) {
                args.forEach {
                    if (it is Map<*, *>) {
                        val annotation = MapLayrAnnotation(it)
                        annotationLayer.removeElement(annotation)
                    }
                }
                result.success(true)
            } else invalidArguments(call, result)
        }

        private fun addAnnotationList(call: MethodCall, result: MethodChannel.Result) {
            val args = call.arguments
            // Collects only the annotations added by this call, so the camera fits them and not
            // any added earlier.
            val addedAnnotations: MutableList<MapLayrAnnotation> = ArrayList<MapLayrAnnotation>()

            Log.i("RenveLorView", "METHOD CALL addAnnotationList")
            if (args is List<*>) {
                args.forEach {
                    if (it is Map<*, *>) {
                        val annotation = MapLayrAnnotation(it)
                        annotationLayer.addElement(annotation)
                        addedAnnotations.add(annotation)
                    }
                }
                Log.i("RenveLorView", "METHOD CALL addAnnotationList. Added annotations. Seting camera")
                // The camera move here is animated, unlike the initial fit done in init.
                setCameraToEnclosingCircle(mapView, addedAnnotations)
                result.success(true)
            } else invalidArguments(call, result)
        }

        // routing

        private fun clearRoute(call: MethodCall, result: MethodChannel.Result) {
            // Removes every journey and leaves the annotations and the selection untouched.
            mapView.clearJourneys()
            result.success(true)
        }

        private fun createRoute(call: MethodCall, result: MethodChannel.Result) {
            val args = call.arguments
                    Log.i("RenvelorView", "METHOD CALL createRoute : $args")

                    if (args is Map<*, *>) {
                        // "to" is required. Without it the call answers an error.
                        val toMap = args["to"] as? Map<*, *> ?: return invalidArguments(call, result)
                        // from is optional. When it is missing, buildJourney starts the route at
                        // the shared location provider.
                        val fromMap = args["from"] as? Map<*, *>
                        val toAnnotation = MapLayrAnnotation(toMap)
                        val fromAnnotation = fromMap?.let { MapLayrAnnotation(it) }

                        val journey = buildJourney(toAnnotation, fromAnnotation)

                        // Clearing first makes the new journey the only one on the map.
                        mapView.clearJourneys()
                        mapView.addJourney(journey)
                        Log.i("RenvelorView", "Journey created. Moving camera to journey")

                        // Frames the whole journey with zero padding and animates the move.
                        mapView.moveCameraToJourney(journey, padding = 0.0, animated = true)

                        result.success(true)
                    } else invalidArguments(call, result)
        }
        /**
         * A style factory passed to each journey. It wraps an animating route in a leg with two
         * strokes along the same path: blue at width 4 and white at width 2.
         */
        private object RouteStyleProvider : (AnimatingRoute) -> JourneyLeg {
            override fun invoke(animatingRoute: AnimatingRoute): JourneyLeg {
                return JourneyLeg(animatingRoute, listOf(
                    StrokeStyle(animatingRoute.route.path, Color.BLUE, 4f),
                    StrokeStyle(animatingRoute.route.path, Color.WHITE, 2f)
                ))
            }
        }

        /**
         * The destination is always the coordinate of to. The source is the coordinate of from
         * when it is given, otherwise the shared LocationProvider.
         */
        fun buildJourney(to: MapLayrAnnotation, from: MapLayrAnnotation?): Journey {
            val destination = DestinationProvider(GeographicCoordinate(to.latitude, to.longitude))
            val source = from?.let {
                DestinationProvider(GeographicCoordinate(it.latitude, it.longitude))
            } ?: DestinationProvider(LocationProvider.shared())

            // The callback receives each route result, or null when there is none. Its two flags
            // send onRenveLorError at most once per journey. For the results null, null, route,
            // null, only the first null sends it, because notifyPending never returns to true.
            val journeyOptions = Journey.JourneyOptions.create(
                object : Function1<AnimatingRoute?, Unit> {
                    // True while the latest result was null, so consecutive nulls count as one
                    // gap.
                    private var routeMissing = false
                    private var notifyPending = true

                    override fun invoke(it: AnimatingRoute?) {
                        if (it == null) {
                            if (!routeMissing) {
                                routeMissing = true
                                if (notifyPending) {
                                    notifyPending = false
                                    channel.invokeMethod("onRenveLorError", "off park")
                                }
                            }
                        } else {
                            routeMissing = false
                        }
                    }
                },
                RouteStyleProvider
            )

            // The journey has exactly one destination.
            return Journey(source, listOf(destination), journeyOptions)
        }

        // map

        private fun newCameraPosition(call: MethodCall, result: MethodChannel.Result) {
            val args = call.arguments
            Log.i("RenveLorView", "METHOD CALL newCameraPosition : $args")
            if (args is Map<*, *>) {
                // Both lat and long must be present and must hold Double values.
                val lat = args["lat"] as Double
                val lon = args["long"] as Double
                mapView.moveCameraToPosition(GeographicCoordinate(lat, lon), null, null, 0.0, 0.0, true)
                result.success(true)
            } else invalidArguments(call, result)
        }

        /** Answers a call whose arguments are not what it needs. */
        private fun invalidArguments(call: MethodCall, result: MethodChannel.Result) =
            result.error("invalid-arguments", "${call.method}: ${call.arguments}", null)


        /**
         * Unknown method names answer notImplemented.
         */
        override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
            when(call.method) {
                "selectAnnotations" -> {
                    selectAnnotations(call, result)
                }
                "selectAnnotation" -> {
                    selectAnnotation(call, result)
                }
                "deselectAnnotations" -> {
                    deselectAnnotations(call, result)
                }
                "addAnnotation" -> {
                    addAnnotation(call, result)
                }
                "clearAnnotationList" -> {
                    clearAnnotationList(call, result)
                }
                "addAnnotationList" -> {
                    addAnnotationList(call, result)
                }
                "clearRoute" -> {
                    clearRoute(call, result)
                }
                "createRoute" -> {
                    createRoute(call, result)
                }
                "newCameraPosition" -> {
                    newCameraPosition(call, result)
                }
                else -> {
                    result.notImplemented()
                }
            }
        }

        private fun setCameraToEnclosingCircle(mapView: MapView, annotations: List<MapLayrAnnotation>) {
            Log.i("RenvelorView", "setCameraToEnclosingCircle method called")

            // The circle is used only for its center and span. When it is null the camera stays
            // put.
            val circle = mapView.enclosingCircle(annotations.map{ GeographicCoordinate(it.latitude, it.longitude) })
            circle?.let {
                // Uses both the center and the span of the circle, and the move is animated.
                mapView.moveCameraToPosition(circle.center, null, circle.span, 0.0, 0.0, true)
            }
        }

        private fun addAnnotationLayer(annotationLayer: CoordinateAnnotationLayer<MapLayrAnnotation>) {
            // The listener is attached only while a map context exists. Until then,
            // selections are not reported to Dart.
            mapView.mapContextLiveData.observeClosure(mapView) {
                if (it == null) {
                    annotationLayer.listener = null
                    return@observeClosure
                }
                // On selection, the id goes to Dart before journeys are cleared. On deselection
                // the order is reversed. In both cases any displayed route is removed.
                annotationLayer.listener = object: CoordinateAnnotationLayer.Listener<MapLayrAnnotation> {
                    override fun onSelected(element: MapLayrAnnotation, coordinateAnnotationLayer: CoordinateAnnotationLayer<MapLayrAnnotation>) {
                        channel.invokeMethod("onAnnotationSelected", element.id)
                        mapView.clearJourneys()
                    }

                    override fun onDeselected(element: MapLayrAnnotation, coordinateAnnotationLayer: CoordinateAnnotationLayer<MapLayrAnnotation>) {
                        mapView.clearJourneys()
                        channel.invokeMethod("onAnnotationDeselected", element.id)
                    }
                }
            }

            // The layer joins the map immediately, even while its listener is still unset.
            mapView.addMapLayer(annotationLayer)
        }

        companion object {}

        /**
         * Runs after the property initializers, so channel already exists when the handler is
         * registered.
         */
        init {
            this.context = context

            channel.setMethodCallHandler(this)

            // View init
            if (creationParams == null || !(creationParams.containsKey("mapId"))) {
                throw Exception("RenveLorView must have a mapId")
            }

            // toString accepts any value as the id, so a null stored under mapId becomes the
            // string "null".
            val mapId = creationParams["mapId"].toString()
            // Must be assigned before annotationLayer is first touched below, because its lazy
            // initializer adds the layer to this map.
            mapView = MapView(context, null)

            // Only an IllegalArgumentException is caught and logged, which leaves the view without
            // a loaded map. Any other exception ends construction.
            try {
                mapView.setMap(MapBundle.getOrCreate(context, mapId))
            } catch (e: IllegalArgumentException) {
                Log.e("MapBundle", e.message.toString())
            }

            // Location marker
            val marker = LocationMarker(LocationProvider.shared())
            mapView.addLocationMarker(marker)

            // Annotation

            if (creationParams.containsKey("annotations")) {
                val annotations = creationParams["annotations"]
                // An annotations value that is not a list is ignored.
                if (annotations is List<*>) {

                    val annotationObjs = annotations.map {
                        println("IT = $it")
                        if (it is Map<*, *>) {
                            MapLayrAnnotation(it)
                        } else {
                            throw Exception("MapLayrAnnotation must be a Map<*, *>")
                        }
                    }

                    // This is the first access to the lazy layer, so here it is created, added to
                    // the map and given its selection observer.
                    annotationLayer.addElements(annotationObjs)

                    // calculate the enclosing circle to get the span and center
                    val circle = mapView.enclosingCircle(annotationObjs.map {
                        GeographicCoordinate(it.latitude, it.longitude)
                    })
                    // The initial fit is not animated. A null circle passes null center and span.
                    mapView.moveCameraToPosition(circle?.center, null, circle?.span, 0.0, 0.0, false)

                }
            }
        }
    }
