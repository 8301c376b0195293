/*
 * Hosts a map as a frame layout that stacks a render surface under an overlay view, and builds a
 * per-frame context of camera, terrain, strokes, markers, journeys and effects for them to draw.
 * Changes to insets, shapes, effects, location states, markers and journeys all lead to
 * invalidateView, which invalidates only the overlay. prepareFrameContext first hands each
 * registered provider a builder, then builds the frame at one shared timestamp, shifts the current
 * frame to previous, and passes the new frame to the listeners and the overlay. Touches pass
 * through a TouchManager before normal dispatch. Saved state takes camera, terrain, building and
 * effects data from a freshly prepared frame.
 */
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

class MapView(
    context: Context,
    attrs: AttributeSet?
) : FrameLayout(context, attrs), LifecycleOwner {

    /**
     * Backs the LifecycleOwner contract: every register call is delegated here and its handle is
     * returned.
     */
    private val observations: LifecycleRegistry = LifecycleRegistry()

    override fun register(observation: MapObservation): ObservationHandle =
        observations.register(observation)

    private val mapRenderView: MapSurfaceView
    private val overlayView: MapOverlayView
    private val mapContextHolder: MapContextHolder
    private val frameContextProviders: MutableList<FrameContextProvider>
    private val frameDrawnListeners: MutableList<FrameDrawnListener>

    private val pixelDensity: Float
    private val buildingTracker: BuildingTracker
    private val terrainProvider: TerrainProvider
    private val shapeManager: StrokeStore
    private val locationMarkerManager: LocationMarkerRegistry
    private val journeyManager: JourneyManager
    private val mapLocationStates: MapLocationStates
    private val touchManager: TouchManager
    private val cameraController: CameraController
    private val effectsManager: EffectsManager

    val cameraTargetLiveData: LiveData<CameraMode?>

    /**
     * Set by prepareFrameContext whenever a frame is built, including one later dropped for a
     * zero-size viewport; previous holds the value it replaced, so the two are one prepared frame
     * apart.
     */
    internal var currentDrawnMapViewFrameContext: MapViewFrameContext? = null
        private set
    internal var previousDrawnMapViewFrameContext: MapViewFrameContext? = null
        private set

    /**
     * Assigning new insets also redraws the overlay.
     */
    var safeAreaInsets: Rect = Rect(0, 0, 0, 0)
        set(value) {
            field = value
            invalidateView()
        }

    /**
     * Reads and writes go straight to the stroke store, so the next built frame picks up an
     * assigned list; assigning also redraws.
     */
    var shapes: List<StrokeStyle>
        get() = shapeManager.strokes
        set(value) {
            shapeManager.strokes = value
            invalidateView()
        }

    /**
     * The view reacts to the new bundle only through the holder's mapContextLiveData observer
     * registered in init.
     */
    fun setMap(map: MapBundle) {
        mapContextHolder.setMap(map)
    }

    val mapContextLiveData: LiveData<MapContext?>
        get() = mapContextHolder.mapContextLiveData

    val downloadResultLiveData: LiveData<MapResult>
        get() = mapContextHolder.downloadResultLiveData

    /**
     * Order matters: the render view is added before the overlay so the overlay sits on top, and
     * the holder must exist before mapContextLiveData is read below for mapLocationStates.
     */
    init {
        mapRenderView = MapSurfaceView(context, this)
        mapRenderView.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        addView(mapRenderView)

        overlayView = MapOverlayView(context, this)
        overlayView.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        addView(overlayView)

        mapContextHolder = MapContextHolder()
        mapContextHolder.mapContextLiveData.observeClosure(this) { handleMapContextChange(it) }

        frameContextProviders = mutableListOf<FrameContextProvider>()
        frameDrawnListeners = mutableListOf<FrameDrawnListener>()

        // Pixels per density-independent pixel, e.g. 2.0 on a screen at twice the baseline
        // density; it is passed to the camera controller.
        pixelDensity = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, context.resources.displayMetrics)
        buildingTracker = BuildingTracker()
        terrainProvider = TerrainProvider()
        shapeManager = StrokeStore()
        locationMarkerManager = LocationMarkerRegistry()
        journeyManager = JourneyManager()

        // States are tracked for the union of marker and journey location ids, so an id used by
        // both appears once.
        mapLocationStates = MapLocationStates(
            mapContextLiveData = mapContextLiveData,
            locationIds = locationMarkerManager.locationIds.zip(journeyManager.getLocationIds())
                .map(::combineSets),
        )
        touchManager = TouchManager(this)
        cameraController = CameraController(pixelDensity = pixelDensity)

        // Effects receive a MapViewContext built from each map context, or null while there is no
        // map.
        effectsManager = EffectsManager(
            mapContextLiveData = mapContextHolder.mapContextLiveData,
            mapViewContextLiveData = mapContextHolder.mapContextLiveData.map { mapContext ->
                mapContext?.let { MapViewContext(it, this) }
            },
        )

        // The building tracker is the only provider, so it is the only one that runs before each
        // frame is built.
        frameContextProviders.add(buildingTracker)

        // Each of these observers only requests a redraw; the new values are read again when the
        // next frame is built.
        effectsManager.getEffects().observeClosure(this) { handleEffectsChange(it) }
        mapLocationStates.locationStates.observeClosure(this) { handleLocationStatesChange(it) }
        locationMarkerManager.markersState.observeClosure(this) { handleLocationMarkerChanges(it) }
        journeyManager.journeys.observeClosure(this) { handleJourneyChanges(it) }

        cameraTargetLiveData = cameraController.cameraTargetLiveData
    }

    /**
     * Set union, e.g. {a, b} and {b, c} give {a, b, c}.
     */
    private fun combineSets(pair: Pair<Set<LocationId>, Set<LocationId>>): Set<LocationId> {
        return pair.first + pair.second
    }

    private fun handleJourneyChanges(journeys: Set<Journey>) {
        invalidateView()
    }

    private fun handleEffectsChange(effects: Effects) {
        invalidateView()
    }

    private fun handleLocationMarkerChanges(locationMarkers: Set<LocationMarker>) {
        invalidateView()
    }

    private fun handleLocationStatesChange(locationStates: Map<LocationId, LocationState>) {
        invalidateView()
    }

    /**
     * A null context, as before any map is set, triggers nothing.
     */
    private fun handleMapContextChange(mapContext: MapContextImpl?) {
        if (mapContext != null) {
            // The first use starts the registry's texture thread, which the renderer waits for;
            // texture name 0 is none, so nothing is deleted.
            TileTextureRegistry.deleteTexture(0)
            invalidateView()
        }
    }

    /**
     * The touch manager decides whether the event goes on; the lambda is its route to the default
     * dispatch to children.
     */
    override fun dispatchTouchEvent(motionEvent: MotionEvent): Boolean {
        return touchManager.handleTouchEvent(motionEvent) { super.dispatchTouchEvent(it) }
    }

    internal fun getCameraController(): CameraController {
        return cameraController
    }

    fun addJourney(journey: Journey) {
        journeyManager.addJourney(journey)
    }

    internal fun addLocationMarker(locationMarker: LocationMarker) {
        locationMarkerManager.addMarker(locationMarker)
    }

    /**
     * Returns null without a map context. Every time-dependent part is evaluated at the same
     * frameNanos, and journeys are filtered with the animated locations before the camera is
     * computed from both, so the camera and the drawn journeys use the same inputs.
     */
    fun buildFrameContext(frameNanos: Long = System.nanoTime()): MapViewFrameContext? {
        val mapViewContext = mapViewContext ?: return null
        val animatingLocations = mapLocationStates.locationsAt(frameNanos)
        val visibleJourneys = journeyManager.visibleJourneys(
            mapViewContext.mapContext,
            animatingLocations,
        )

        return MapViewFrameContext(
            time = frameNanos,
            mapViewContext = mapViewContext,
            cameraPosition = cameraController.computeCameraPosition(
                frameNanos,
                mapViewContext,
                animatingLocations,
                visibleJourneys,
            ),
            animatingTerrainConfigurations = terrainProvider.getConfigurations(frameNanos),
            shapes = shapeManager.strokes,
            animatingLocationMarkers = locationMarkerManager.computeAnimatingMarkers(animatingLocations),
            effects = effectsManager.getEffects().value,
            animatingLocations = animatingLocations,
            animatingJourneys = visibleJourneys,
        )
    }

    /**
     * Does nothing while the render view has no orchestrator.
     */
    fun submitFrameContext(mapViewFrameContext: MapViewFrameContext) {
        mapRenderView.mapViewRenderOrchestrator?.draw(mapViewFrameContext)
    }

    /**
     * A new wrapper is made on each access; null while the holder has no map context.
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
        // One timestamp is shared by the providers' builder and the final build, so whatever a
        // provider computes matches the frame that is drawn.
        val currentFrameTimeNanos = System.nanoTime()
        for (provider in frameContextProviders) {
            provider.provideFrameContext { buildFrameContext(currentFrameTimeNanos) }
        }

        // Without a map context the render view is cleared and the current and previous fields
        // keep their values.
        val frameContext = buildFrameContext(currentFrameTimeNanos) ?: run {
            mapRenderView.mapViewRenderOrchestrator?.clearFrame()
            return null
        }
        previousDrawnMapViewFrameContext = currentDrawnMapViewFrameContext
        currentDrawnMapViewFrameContext = frameContext

        // Nothing is drawn while the viewport has no area.
        if (frameContext.mapViewContext.width <= 0 || frameContext.mapViewContext.height <= 0) {
            mapRenderView.mapViewRenderOrchestrator?.clearFrame()
            return null
        }

        // Listeners and the overlay only see frames whose viewport has a positive width and
        // height.
        frameDrawnListeners.forEach { it.onFrameDrawn(frameContext) }
        overlayView.updateFrame(frameContext)

        return frameContext
    }

    /**
     * Saving prepares a fresh frame, which also notifies listeners and updates the overlay; when
     * no frame results, only the superclass state is stored.
     */
    @SuppressLint("WrongCall")
    override fun onSaveInstanceState(): Parcelable {
        return Bundle().also {
            it.putParcelable("super", super.onSaveInstanceState())
            prepareFrameContext()?.let { frameContext ->
                val mapViewState = app.map.state.MapViewState(
                    cameraPositionState = frameContext.cameraPositionState,
                    terrainState = terrainProvider.state,
                    buildingState = buildingTracker.snapshot(),
                    effectsManagerState = effectsManager.getState(),
                )
                it.putParcelable("map_view_state", mapViewState)
            }
        }
    }

    /**
     * Expects the Bundle built by onSaveInstanceState; map state is applied before the superclass
     * restores its own.
     */
    override fun onRestoreInstanceState(state: Parcelable?) {
        val bundle = state as Bundle
        val superState: Parcelable? = bundle.getParcelable("super")
        val mapViewState: app.map.state.MapViewState? = bundle.getParcelable("map_view_state")
        if (mapViewState != null) {
            cameraController.resetToMapViewState(mapViewState)
            terrainProvider.setMapViewState(mapViewState)
            buildingTracker.restore(mapViewState)
            effectsManager.updateFromMapViewState(mapViewState)
        }
        super.onRestoreInstanceState(superState)
    }

    /**
     * The controller records the target, and the redraw lets the next frame compute the camera
     * from it.
     */
    fun moveCamera(cameraTarget: CameraMode, animated: Boolean) {
        cameraController.moveToCameraTarget(cameraTarget, animated)
        invalidateView()
    }

    /**
     * Frames the journey's route, padding pixels in from the view's edges.
     */
    fun moveCameraToJourney(
        journey: Journey,
        padding: Double = 0.0,
        animated: Boolean = true,
    ) {
        moveCamera(CameraMode.Journey(
                journey = journey,
                insets = padding,
            ), animated)
    }

    /**
     * Centres the camera on coordinates with span metres in view; a null value keeps the camera's.
     */
    fun moveCameraToPosition(
        coordinates: GeographicCoordinate?,
        headingDegrees: Double?,
        span: Double?,
        insets: Double,
        tilt: Double?,
        animated: Boolean,
    ) {
        moveCamera(
            cameraTarget = CameraMode.Geographic(
                coordinates = coordinates,
                headingDegrees = headingDegrees,
                span = span,
                insets = insets,
                tilt = tilt,
            ),
            animated = animated,
        )
    }

    fun clearJourneys() {
        journeyManager.clearJourneys()
    }

    fun addMapLayer(mapLayer: View) {
        overlayView.addView(mapLayer)
    }

    fun drawOverlay(canvas: Canvas) {
        overlayView.drawSuper(canvas)
    }

    /**
     * Only the overlay is invalidated; the render surface is not touched here.
     */
    fun invalidateView() {
        overlayView.invalidate()
    }

    /**
     * Null without a map context, because enclosing the coordinates needs the map projection.
     */
    fun enclosingCircle(
        coordinates: List<GeographicCoordinate>
    ): EnclosingCircle? {
        return mapContextImpl?.let { mapContext ->
            EnclosingCircle.enclose(coordinates, mapContext.mapProjection)
        }
    }

    private val mapContextImpl: MapContextImpl?
        get() = mapContextHolder.mapContextImpl

    /**
     * Stored on the touch manager, which handles touches for this view.
     */
    var parentScrollView: ScrollView?
        get() = touchManager.parentScrollView
        set(value) {
            touchManager.parentScrollView = value
        }

    /**
     * Called once per prepared frame, before the frame itself is built, with a builder that yields
     * null when there is no map context.
     */
    fun interface FrameContextProvider {
        fun provideFrameContext(buildFrameContext: () -> MapViewFrameContext?)
    }

    /**
     * Called only for frames with a non-empty viewport, before the overlay receives them.
     */
    fun interface FrameDrawnListener {
        fun onFrameDrawn(frameContext: MapViewFrameContext)
    }
}
