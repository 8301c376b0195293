package app.map.frame

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Bundle
import android.os.Parcelable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ScrollView
import app.camera.CameraController
import app.camera.EnclosingCircle
import app.camera.MapViewContext
import app.livedata.LifecycleOwner
import app.livedata.LifecycleRegistry
import app.livedata.LiveData
import app.livedata.MapObservation
import app.livedata.ObservationHandle
import app.livedata.map
import app.livedata.zip
import app.map.MapBundle
import app.map.MapContext
import app.map.MapContextImpl
import app.map.MapResult
import app.map.building.BuildingTracker
import app.map.layers.TerrainProvider
import app.map.overlay.MapOverlayView
import app.map.render.MapSurfaceView
import app.map.view.LocationMarker
import app.map.view.LocationMarkerRegistry
import app.tiles.TileTextureRegistry
import colortransformation.Effects
import colortransformation.EffectsManager
import geo.location.MapLocationStates
import journey.Journey
import journeys.JourneyManager
import map.geometry.LocationId
import map.geometry.GeographicCoordinate
import map.geometry.LocationState
import map.shape.StrokeStore
import map.shape.StrokeStyle

/**
 * Stacks the map surface and an overlay in one FrameLayout and owns every manager that feeds a
 * frame, so all parts are sampled by one MapView.
 */
class MapView(
    context: Context,
    attrs: AttributeSet?
) : FrameLayout(context, attrs), LifecycleOwner {

    private val observations: LifecycleRegistry = LifecycleRegistry()

    override fun register(observation: MapObservation): ObservationHandle =
        observations.register(observation)

    private val mapRenderView: MapSurfaceView
    private val overlayView: MapOverlayView
    private val mapContextHolder: MapContextHolder
    private val frameContextProviders: MutableList<FrameContextProvider>
    private val frameDrawnListeners: MutableList<FrameDrawnListener>

    private val pixelDensity: Float
    private val rotationManager: BuildingTracker
    private val zoomManager: TerrainProvider
    private val shapeManager: StrokeStore
    private val locationMarkerManager: LocationMarkerRegistry
    private val journeyManager: JourneyManager
    private val visibleItemManager: MapLocationStates
    private val touchManager: TouchManager
    private val cameraPositionManager: CameraController
    private val frameRenderer: EffectsManager

    val cameraTargetLiveData: LiveData<CameraMode>

    internal var currentDrawnMapViewFrameContext: MapViewFrameContext? = null
        private set
    internal var previousDrawnMapViewFrameContext: MapViewFrameContext? = null
        private set

    var safeAreaInsets: Rect = Rect(0, 0, 0, 0)
        set(value) {
            field = value
            invalidateView()
        }

    var shapes: List<StrokeStyle>
        get() = shapeManager.getStrokes()
        set(value) {
            shapeManager.updateStrokes(value)
            invalidateView()
        }

    fun setMap(map: MapBundle) {
        mapContextHolder.setMap(map)
    }

    val mapContextLiveData: LiveData<MapContext?>
        get() = mapContextHolder.mapContextLiveData

    val downloadResultLiveData: LiveData<MapResult>
        get() = mapContextHolder.downloadResultLiveData

    init {
        mapRenderView = MapSurfaceView(context, this)
        mapRenderView.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        // Added first, so FrameLayout draws it underneath everything added later.
        addView(mapRenderView)

        overlayView = MapOverlayView(context, this)
        overlayView.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        // Added after the surface, so it draws on top and is the first child offered touches.
        addView(overlayView)

        mapContextHolder = MapContextHolder()
        // Registered after overlayView is assigned, because the handler invalidates the overlay.
        mapContextHolder.mapContextLiveData.observeClosure(this) { handleMapContextChange(it) }

        frameContextProviders = mutableListOf<FrameContextProvider>()
        frameDrawnListeners = mutableListOf<FrameDrawnListener>()

        // Pixels per dp, e.g. 3.0 on a display whose density scale is 3, so 10 dp becomes 30 px.
        pixelDensity = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, context.resources.displayMetrics)
        rotationManager = BuildingTracker()
        zoomManager = TerrainProvider()
        shapeManager = StrokeStore()
        locationMarkerManager = LocationMarkerRegistry()
        journeyManager = JourneyManager()

        visibleItemManager = MapLocationStates(
            mapContextLiveData = mapContextLiveData,
            visibleMarkerIdsFlow = locationMarkerManager.getLocationIds().zip(journeyManager.getLocationIds())
                .map(::combineSets),
        )
        touchManager = TouchManager(this)
        cameraPositionManager = CameraController(pixelDensity = pixelDensity)

        frameRenderer = EffectsManager(
            mapContextLiveData = mapContextHolder.mapContextLiveData,
            mapViewContextLiveData = mapContextHolder.mapContextLiveData.map { mapContext ->
                mapContext?.let { MapViewContext(it, this) }
            },
        )

        // Rotation is the only provider, so it is the only one that runs before each frame is
        // built.
        frameContextProviders.add(rotationManager)

        frameRenderer.effects.observeClosure(this) { handleRenderStateChange(it) }
        visibleItemManager.locationStates.observeClosure(this) { handleVisibleItemTelemetryChange(it) }
        locationMarkerManager.markers.observeClosure(this) { handleMapItemChanges(it) }
        journeyManager.journeys.observeClosure(this) { handleJourneyChanges(it) }

        cameraTargetLiveData = cameraPositionManager.cameraTargetFlow
    }

    private fun combineSets(pair: Pair<Set<*>, Set<*>>): Set<*> {
        // Set union, so an id present in both sources counts once.
        return pair.first + pair.second
    }

    private fun handleJourneyChanges(journeys: Set<Journey>) {
        invalidateView()
    }

    private fun handleRenderStateChange(newState: Effects) {
        invalidateView()
    }

    private fun handleMapItemChanges(mapItems: Set<LocationMarker>) {
        invalidateView()
    }

    private fun handleVisibleItemTelemetryChange(approximateCameraPosition: Map<LocationId, LocationState>) {
        invalidateView()
    }

    /**
     * A null context is ignored; the last drawn frame is not invalidated for it.
     */
    private fun handleMapContextChange(mapContext: MapContextImpl?) {
        if (mapContext != null) {
            TileTextureRegistry.setRenderInterval()
            invalidateView()
        }
    }

    override fun dispatchTouchEvent(motionEvent: MotionEvent): Boolean {
        // touchManager decides whether the event reaches the children through super.
        return touchManager.handleTouchEvent(motionEvent) { super.dispatchTouchEvent(it) }
    }

    internal fun getCameraPositionManager(): CameraController {
        return cameraPositionManager
    }

    fun addJourney(journey: Journey) {
        journeyManager.addJourney(journey)
    }

    fun addLocationMarker(locationMarker: LocationMarker) {
        locationMarkerManager.addLocationMarker(locationMarker)
    }

    /**
     * Returns null until a map context exists. Every time-based part is sampled at the same
     * frameNanos so they describe one instant.
     */
    fun buildFrameContext(frameNanos: Long = System.nanoTime()): MapViewFrameContext? {
        val mapViewContext = mapViewContext ?: return null
        val visibleItemTelemetry = visibleItemManager.locationStatesAt(frameNanos)
        val visibleJourneys = journeyManager.visibleJourneys(
            mapViewContext.mapContext,
            visibleItemTelemetry,
        )

        return MapViewFrameContext(
            frameNanos = frameNanos,
            mapViewContext = mapViewContext,
            cameraPosition = cameraPositionManager.cameraPositionAt(
                frameNanos = frameNanos,
                mapViewContext = mapViewContext,
                visibleItemTelemetry = visibleItemTelemetry,
                visibleJourneys = visibleJourneys,
            ),
            verticalStretch = zoomManager.verticalStretchAt(frameNanos),
            shapes = shapeManager.getStrokes(),
            markers = locationMarkerManager.visibleMarkers(visibleItemTelemetry),
            renderState = frameRenderer.effects.value,
            visibleItemTelemetry = visibleItemTelemetry,
            visibleJourneys = visibleJourneys,
        )
    }

    fun submitFrameContext(mapViewFrameContext: MapViewFrameContext) {
        mapRenderView.mapViewRenderOrchestrator?.submitFrame(mapViewFrameContext)
    }

    /**
     * Builds a new MapViewContext on each read; null while no map is set.
     */
    private val mapViewContext: MapViewContext?
        get() {
            return mapContextImpl?.let { MapViewContext(it, this) }
        }

    fun postInvalidateOverlay() {
        overlayView.postInvalidate()
    }

    @SuppressLint("WrongCall")
    fun prepareFrameContext(): MapViewFrameContext? {
        // One timestamp for the providers and the final build, so both see the same instant.
        val currentFrameTimeNanos = System.nanoTime()
        for (provider in frameContextProviders) {
            // A provider may call the builder any number of times, including none, and may get
            // null.
            provider.provideFrameContext { buildFrameContext(currentFrameTimeNanos) }
        }

        val frameContext = buildFrameContext(currentFrameTimeNanos) ?: run {
            // Clears the surface so an old frame is not left showing without a map.
            mapRenderView.mapViewRenderOrchestrator?.clearFrame()
            return null
        }
        // The previous/current shift happens before the size check, so a zero-area frame still
        // becomes current.
        previousDrawnMapViewFrameContext = currentDrawnMapViewFrameContext
        currentDrawnMapViewFrameContext = frameContext

        // Nothing is drawn while the viewport has no area.
        if (frameContext.viewport.width <= 0 || frameContext.viewport.height <= 0) {
            mapRenderView.mapViewRenderOrchestrator?.clearFrame()
            return null
        }

        // Listeners and the overlay only see frames with a non-empty viewport.
        frameDrawnListeners.forEach { it.onFrameDrawn(frameContext) }
        overlayView.onFrame(frameContext)

        return frameContext
    }

    @SuppressLint("WrongCall")
    override fun onSaveInstanceState(): Parcelable {
        // The parent state always goes under "super"; "map_view_state" is written only when a
        // frame can be built.
        return Bundle().also {
            it.putParcelable("super", super.onSaveInstanceState())
            // This runs the providers, listeners and overlay exactly like a drawn frame.
            prepareFrameContext()?.let { frameContext ->
                val mapViewState = app.map.state.MapViewState(
                    cameraFocalPosition = frameContext.cameraFocalPosition,
                    cameraZoom = zoomManager.currentZoom(),
                    cameraRotationDegrees = rotationManager.currentRotationDegrees(),
                    renderState = frameRenderer.currentRenderState(),
                )
                it.putParcelable("map_view_state", mapViewState)
            }
        }
    }

    override fun onRestoreInstanceState(state: Parcelable?) {
        // Expects the Bundle written by onSaveInstanceState; a null or other Parcelable makes this
        // cast throw.
        val bundle = state as Bundle
        val superState: Parcelable? = bundle.getParcelable("super")
        val mapViewState: app.map.state.MapViewState? = bundle.getParcelable("map_view_state")
        // Missing when no frame could be built at save time; the managers then keep their current
        // state.
        if (mapViewState != null) {
            cameraPositionManager.restoreState(mapViewState)
            zoomManager.restoreState(mapViewState)
            rotationManager.restoreState(mapViewState)
            frameRenderer.restoreState(mapViewState)
        }
        // The parent receives only its own saved state, not this Bundle.
        super.onRestoreInstanceState(superState)
    }

    fun moveCamera(cameraTarget: CameraMode, skipAnimation: Boolean) {
        cameraPositionManager.setCameraTarget(cameraTarget, skipAnimation)
        // The camera change is not drawn until the overlay redraws.
        invalidateView()
    }

    fun moveCameraToJourney(
        journey: Journey,
        boundsBufferPercent: Double? = null,
        angleDegrees: Double = 0.0,
        durationSeconds: Double? = null,
        skipAnimation: Boolean = false,
    ) {
        moveCamera(CameraMode.JourneyTarget(
                journey = journey,
                boundsBufferPercent = boundsBufferPercent,
                angleDegrees = angleDegrees,
                durationSeconds = durationSeconds
            ), skipAnimation)
    }

    fun moveCameraToPosition(
        coordinates: GeographicCoordinate,
        zoom: Double?,
        pitch: Double?,
        heading: Double,
        durationSeconds: Double?,
        skipAnimation: Boolean,
    ) {
        moveCamera(
            cameraTarget = CameraMode.PositionTarget(
                coordinates = coordinates,
                zoom = zoom,
                pitch = pitch,
                heading = heading,
                durationSeconds = durationSeconds
            ),
            skipAnimation = skipAnimation,
        )
    }

    fun clearJourneys() {
        journeyManager.clearJourneys()
    }

    fun addMapLayer(mapLayer: View) {
        overlayView.addView(mapLayer)
    }

    fun drawOverlay(canvas: Canvas) {
        overlayView.render(canvas)
    }

    fun invalidateView() {
        // Only the overlay is invalidated; the render surface is not touched here.
        overlayView.invalidate()
    }

    fun createRouteOverlay(
        coordinates: List<GeographicCoordinate>
    ): EnclosingCircle? {
        // Null while no map is loaded, since the circle needs the map's projection.
        return mapContextImpl?.let { mapContext ->
            EnclosingCircle.fromCoordinates(coordinates, mapContext.projection)
        }
    }

    private val mapContextImpl: MapContextImpl?
        get() = mapContextHolder.mapContextImpl

    var parentScrollView: ScrollView?
        get() = touchManager.parentScrollView
        set(value) {
            touchManager.parentScrollView = value
        }

    /**
     * Runs before each frame with a builder bound to that frame's timestamp.
     */
    fun interface FrameContextProvider {
        fun provideFrameContext(buildFrameContext: () -> MapViewFrameContext?)
    }

    /**
     * Called only for frames with a non-empty viewport, before the overlay receives the frame.
     */
    fun interface FrameDrawnListener {
        fun onFrameDrawn(frameContext: MapViewFrameContext)
    }
}
