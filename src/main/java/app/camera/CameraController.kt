/*
 * Computes the map camera position for each frame from a base chain plus up to seven parked
 * animation interceptors, and publishes the active camera target as LiveData. rotateAround,
 * scaleAround, rotateTo, panBy and resetToMapViewState replace the whole chain, while flings, tap
 * zooms and target moves park an interceptor in a slot. computeCameraPosition reads the chain,
 * runs every occupied slot in a fixed order, then normalizes. The apply* methods empty chosen
 * slots and wrap the chain with their interceptors, so parked animations keep running inside the
 * base. Tap zooms and target moves fold all slots before assigning their own.
 */
package app.camera

import app.livedata.MutableLiveData
import app.livedata.asDelegate
import app.livedata.map
import app.map.bounds.BoundedFling
import app.map.bounds.Deceleration
import app.map.bounds.Tween
import app.map.frame.CameraMode
import app.map.frame.CameraTargetCameraPositionInterceptor
import app.map.frame.MapViewFrameContext
import app.map.state.MapViewState
import app.map.texture.AngleDelta
import app.map.texture.AngleUtil
import journey.AnimatingJourney
import journey.Journey
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.log2
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.tan
import kotlin.reflect.KMutableProperty0
import map.geometry.AnimatingLocation
import map.geometry.LocationId
import map.geometry.MapPoint
import map.geometry.ScreenPointCoordinate
import map.vector.MapVector2
import map.vector.MapVector3
import math.Matrix4Double

/**
 * pixelDensity is used only by the pan fling, to space the two screen points whose map distance
 * becomes the fling's stopping velocity.
 */
class CameraController(private val pixelDensity: Float) {
    /**
     * Each slot holds at most one pending interceptor, and assigning a new one drops the previous
     * one unless an apply* call has already folded it into interceptorChain. A fling starter that
     * finds the release too slow stores null, which also clears its slot.
     */
    private var panCameraPositionInterceptor: CameraPositionInterceptor? = null
    private var rotateCameraPositionInterceptor: CameraPositionInterceptor? = null
    private var scaleCameraPositionInterceptor: CameraPositionInterceptor? = null
    private var oneFingerTapCameraPositionInterceptor: CameraPositionInterceptor? = null
    private var twoFingerTapCameraPositionInterceptor: CameraPositionInterceptor? = null
    private var tiltCameraPositionInterceptor: CameraPositionInterceptor? = null
    /**
     * This is the base of every computed position. The direct gesture methods and
     * resetToMapViewState replace it outright, and each addInterceptors call wraps it in another
     * layer, so folded interceptors last only until the next outright replacement.
     */
    private var interceptorChain: BaseCameraPositionGetter =
        BaseCameraPositionGetter.DefaultCameraPositionGetter
    /**
     * This holds the move slot, and its value, null or not, is what cameraTargetLiveData maps.
     */
    private val cameraTargetState = MutableLiveData<CameraTargetCameraPositionInterceptor?>(null)
    /**
     * Backed by cameraTargetState, so every assignment here, including the null written by
     * takeValue, is published to cameraTargetLiveData.
     */
    private var moveCameraPositionInterceptor by cameraTargetState.asDelegate()
    /**
     * Emits the CameraMode of whichever move interceptor sits in the slot, or null once takeValue
     * clears it.
     */
    val cameraTargetLiveData = cameraTargetState.map { it?.target }

    /**
     * Velocity comes from the two most recently drawn frames. Below panInterceptor's threshold the
     * slot becomes null, which cancels any pan fling still parked there.
     */
    fun startPanFling(
        currentDrawnMapViewFrameContext: MapViewFrameContext,
        previousDrawnMapViewFrameContext: MapViewFrameContext
    ) {
        panCameraPositionInterceptor = InterceptorFactory.panInterceptor(
            pixelDensity,
            currentDrawnMapViewFrameContext,
            previousDrawnMapViewFrameContext
        )
    }

    /**
     * Replaces the entire chain with a fixed position computed from the frame's camera, discarding
     * anything folded into the chain earlier. Slot interceptors are untouched and still run on top
     * of it.
     */
    fun rotateAround(
        mapViewFrameContext: MapViewFrameContext,
        radians: Float,
        centreOfRotation: MapPoint
    ) {
        interceptorChain =
            InterceptorFactory.rotateAroundInterceptor(mapViewFrameContext, radians, centreOfRotation)
                .asBaseCameraPositionGetter()
    }

    /**
     * Uses the same two-frame velocity pattern as the pan fling, applied to rotation. A slow
     * release clears the rotate slot.
     */
    fun startBearingFling(
        currentDrawnMapViewFrameContext: MapViewFrameContext,
        previousDrawnMapViewFrameContext: MapViewFrameContext
    ) {
        rotateCameraPositionInterceptor = InterceptorFactory.bearingInterceptor(
            currentDrawnMapViewFrameContext,
            previousDrawnMapViewFrameContext
        )
    }

    /**
     * Replaces the chain with a fixed position. If the scaled elevation falls outside
     * elevationRange, the chain becomes the frame's unchanged camera position.
     */
    fun scaleAround(
        mapViewFrameContext: MapViewFrameContext,
        scale: Float,
        scaleFocalPoint: ScreenPointCoordinate
    ) {
        interceptorChain =
            InterceptorFactory.scaleAroundInterceptor(mapViewFrameContext, scale, scaleFocalPoint)
                .asBaseCameraPositionGetter()
    }

    /**
     * Stores a fling of log2 elevation, or null when the zoom speed is at most 0.5 in log2
     * elevation per second.
     */
    fun startScaleFling(
        currentDrawnMapViewFrameContext: MapViewFrameContext,
        previousDrawnMapViewFrameContext: MapViewFrameContext
    ) {
        scaleCameraPositionInterceptor = InterceptorFactory.zoomInterceptor(
            currentDrawnMapViewFrameContext,
            previousDrawnMapViewFrameContext
        )
    }

    /**
     * Replaces the chain with the frame's camera in which only tilt changes, lowered in proportion
     * to position; negative values raise it. No bound is applied here.
     */
    fun rotateTo(mapViewFrameContext: MapViewFrameContext, position: Float) {
        interceptorChain =
            InterceptorFactory.rotateToInterceptor(mapViewFrameContext, position)
                .asBaseCameraPositionGetter()
    }

    /**
     * The tilt fling is kept between 0 and π/4. A change of less than 1 degree per second clears
     * the tilt slot.
     */
    fun startTiltFling(
        currentDrawnMapViewFrameContext: MapViewFrameContext,
        previousDrawnMapViewFrameContext: MapViewFrameContext
    ) {
        tiltCameraPositionInterceptor = InterceptorFactory.tiltLimitInterceptor(
            currentDrawnMapViewFrameContext,
            previousDrawnMapViewFrameContext
        )
    }

    /**
     * Folding all slots first lets a zoom already in progress keep running in the chain instead of
     * being dropped when the two-finger slot is overwritten. Factor 0.5 doubles the target
     * elevation, and if clamping leaves it unchanged the slot is set to null.
     */
    fun zoomOutAt(mapViewFrameContext: MapViewFrameContext, focalPoint: ScreenPointCoordinate) {
        applyAllInterceptors()
        twoFingerTapCameraPositionInterceptor =
            InterceptorFactory.zoomAtInterceptor(mapViewFrameContext, focalPoint, 0.5)
    }

    /**
     * Folds every slot first, including any earlier target move, then parks the new one, which
     * also publishes cameraTarget through cameraTargetLiveData. The animated variant blends toward
     * the target, and the other applies the target's options directly.
     */
    fun moveToCameraTarget(cameraTarget: CameraMode, animated: Boolean) {
        applyAllInterceptors()
        this.moveCameraPositionInterceptor =
            if (animated) InterceptorFactory.moveToInterceptor(cameraTarget) else
                object : CameraTargetCameraPositionInterceptor {
                    override fun CameraPosition.intercept(
                        time: Long,
                        mapViewContext: MapViewContext,
                        animatingLocations: Map<LocationId, AnimatingLocation>,
                        animatingJourneys: Map<Journey, AnimatingJourney>
                    ): CameraPosition {
                        return with(cameraTarget.options) {
                            this@intercept.intercept(
                                time,
                                mapViewContext,
                                animatingLocations,
                                animatingJourneys
                            )
                        }
                    }

                    override val target: CameraMode = cameraTarget
                }
    }

    /**
     * The replacement chain ignores every earlier layer and rebuilds the position from the saved
     * state on each call. With fieldOfView π/2, tan(π/4) is 1, so spanFactor 0.5 and height 1000
     * give elevation 500. Height and fieldOfView come from each call's mapViewContext, so a
     * resized view gets a new elevation for the same span. Slots are left as they are, so a
     * running fling still applies on top.
     */
    fun resetToMapViewState(mapViewState: MapViewState) {
        interceptorChain = object : BaseCameraPositionGetter {
            override fun getBaseCameraPosition(
                time: Long,
                mapViewContext: MapViewContext,
                animatingLocations: Map<LocationId, AnimatingLocation>,
                animatingJourneys: Map<Journey, AnimatingJourney>
            ): CameraPosition =
                CameraPosition(
                    lateralPosition = mapViewState.cameraPositionState.position,
                    elevation = mapViewState.cameraPositionState.spanFactor * mapViewContext.height / tan(
                        mapViewContext.fieldOfView / 2.0
                    ),
                    rotation = mapViewState.cameraPositionState.rotation,
                    tilt = mapViewState.cameraPositionState.tilt,
                    animating = false
                )
        }
    }

    /**
     * Mirror of zoomOutAt: factor 2.0 halves the elevation and parks the result in the one-finger
     * slot.
     */
    fun zoomInAt(mapViewFrameContext: MapViewFrameContext, focalPoint: ScreenPointCoordinate) {
        applyAllInterceptors()
        oneFingerTapCameraPositionInterceptor =
            InterceptorFactory.zoomAtInterceptor(mapViewFrameContext, focalPoint, 2.0)
    }

    /**
     * Replaces the chain with the frame's camera shifted by minus delta (see moveBy), dropping all
     * earlier chain layers.
     */
    fun panBy(mapViewFrameContext: MapViewFrameContext, delta: MapVector2) {
        interceptorChain =
            InterceptorFactory.moveBy(mapViewFrameContext, delta).asBaseCameraPositionGetter()
    }

    /**
     * Folds the pan slot, both tap-zoom slots and the move slot, leaving the rotate, scale and
     * tilt flings parked. Clearing the move slot makes cameraTargetLiveData emit null.
     */
    fun applyGestureInterceptors() {
        addInterceptors(
            ::panCameraPositionInterceptor.takeValue(),
            ::oneFingerTapCameraPositionInterceptor.takeValue(),
            ::twoFingerTapCameraPositionInterceptor.takeValue(),
            ::moveCameraPositionInterceptor.takeValue()
        )
    }

    /**
     * Folds only the bearing fling and the target move.
     */
    fun applyRotateInterceptors() {
        addInterceptors(
            ::rotateCameraPositionInterceptor.takeValue(),
            ::moveCameraPositionInterceptor.takeValue()
        )
    }

    /**
     * Folds the scale fling, both tap zooms and the target move, while pan, rotate and tilt stay
     * parked.
     */
    fun applyScaleInterceptors() {
        addInterceptors(
            ::scaleCameraPositionInterceptor.takeValue(),
            ::oneFingerTapCameraPositionInterceptor.takeValue(),
            ::twoFingerTapCameraPositionInterceptor.takeValue(),
            ::moveCameraPositionInterceptor.takeValue()
        )
    }

    /**
     * Folds the tilt fling and the target move, and everything else stays parked.
     */
    fun applyTapInterceptors() {
        addInterceptors(
            ::tiltCameraPositionInterceptor.takeValue(),
            ::moveCameraPositionInterceptor.takeValue()
        )
    }

    /**
     * Folds every slot and leaves all seven null, so afterwards computeCameraPosition runs only
     * the chain and the normalizer.
     */
    private fun applyAllInterceptors() {
        addInterceptors(
            ::panCameraPositionInterceptor.takeValue(),
            ::rotateCameraPositionInterceptor.takeValue(),
            ::scaleCameraPositionInterceptor.takeValue(),
            ::oneFingerTapCameraPositionInterceptor.takeValue(),
            ::twoFingerTapCameraPositionInterceptor.takeValue(),
            ::tiltCameraPositionInterceptor.takeValue(),
            ::moveCameraPositionInterceptor.takeValue()
        )
    }

    /**
     * The takeValue arguments are evaluated, and their slots cleared, before the chain is wrapped.
     * Null entries are dropped, so even when every slot was empty a new layer with an empty list
     * is added around the current chain.
     */
    private fun addInterceptors(vararg interceptors: CameraPositionInterceptor?) {
        interceptorChain =
            BaseCameraPositionGetter.InterceptingCameraPositionGetter(interceptors.filterNotNull(), interceptorChain)
    }

    /**
     * Order matters here. The chain gives the base, then the occupied slots run in the order pan,
     * rotate, scale, one-tap, two-tap, tilt and move, each receiving the previous result. The move
     * interceptor therefore blends from a position that already includes any flings.
     * NormalizingInterceptor is always present and sees the final result.
     */
    fun computeCameraPosition(
        time: Long,
        mapViewContext: MapViewContext,
        animatingLocations: Map<LocationId, AnimatingLocation>,
        animatingJourneys: Map<Journey, AnimatingJourney>
    ): CameraPosition {
        val postInterceptors = listOfNotNull(
            panCameraPositionInterceptor,
            rotateCameraPositionInterceptor,
            scaleCameraPositionInterceptor,
            oneFingerTapCameraPositionInterceptor,
            twoFingerTapCameraPositionInterceptor,
            tiltCameraPositionInterceptor,
            moveCameraPositionInterceptor,
            CameraPositionInterceptor.NormalizingInterceptor
        )
        // Nothing computed here is stored back into the controller. The slots and the chain stay
        // as they were.
        var cameraPosition = interceptorChain.getBaseCameraPosition(
            time,
            mapViewContext,
            animatingLocations,
            animatingJourneys
        )
        postInterceptors.forEach { interceptor: CameraPositionInterceptor ->
            cameraPosition = with(interceptor) {
                cameraPosition.intercept(
                    time,
                    mapViewContext,
                    animatingLocations,
                    animatingJourneys
                )
            }
        }
        return cameraPosition
    }

    /**
     * Works the same as applyAllInterceptors: the slots are emptied into the chain, and
     * cameraTargetLiveData emits null if a target was set.
     */
    fun reset() {
        applyAllInterceptors()
    }

    /**
     * The builders come in two kinds. Those returning a CameraPosition become a fixed chain in the
     * caller. Those returning an interceptor, or null when the gesture is too slow or has no
     * effect, start their Tween at System.nanoTime() when they are created, so the animation clock
     * starts then and not at the first computeCameraPosition.
     */
    private companion object InterceptorFactory {
        private fun rotateToInterceptor(
            current: MapViewFrameContext,
            position: Float,
        ): CameraPosition {
            // For example, with density 2 each 200 units of position remove π/4 of tilt.
            val tiltTransform = ((PI / 4) / (current.mapViewContext.density * 100)) * 1.0
            // Only tilt changes. Lateral position, elevation and rotation are copied unchanged.
            return current.cameraPosition.copy(
                tilt = current.cameraPosition.tilt - position * tiltTransform
            )
        }

        private fun rotateAroundInterceptor(
            current: MapViewFrameContext,
            radians: Float,
            focalPoint: MapPoint,
        ): CameraPosition {
            // The vector from the focal point to the camera, lifted to 3D with z = 0 so the 4×4
            // rotation about the z axis applies.
            val vector = MapVector3(current.cameraPosition.lateralPosition.vectorFrom(focalPoint), 0.0)
            // Rotating the offset v and subtracting the original leaves R·v − v. Adding that to
            // the camera puts it at the focal point plus R·v, the same distance away but turned by
            // radians. With radians 0 it is the zero vector.
            val rotatedVector =
                vector.transform(
                    Matrix4Double.rotate(
                        MapVector3(0.0, 0.0, 1.0),
                        radians.toDouble()
                    )
                )
                    .transform(Matrix4Double.translate(vector.negate()))
            // Rotation grows by the same radians, and no wrapping into a range happens here.
            return current.cameraPosition.copyWithLateralPosition(
                lateralPosition = current.cameraPosition.lateralPosition.plusVector(rotatedVector.toMapVector2()),
                rotation = current.cameraPosition.rotation + radians
            )
        }

        private fun zoomAtInterceptor(
            current: MapViewFrameContext,
            focalPoint: ScreenPointCoordinate,
            factor: Double
        ): CameraPositionInterceptor? {
            val currentCameraPosition = current.cameraPosition
            val currentElevation = currentCameraPosition.elevation
            // Before clamping, factor 2 halves the elevation and 0.5 doubles it, so elevation 800
            // with factor 2 targets 400.
            val newElevation =
                current.mapViewContext.clampElevation(currentElevation / factor)
            // This is the lateral shift reached at the end of the tween: the difference between
            // the focal point's map position now and at newElevation.
            val vector =
                current.screenToMapPoint(focalPoint).vectorFrom(
                    current.screenToMapPointForSpan(
                        focalPoint,
                        newElevation
                    )
                )
            val vectorZ = newElevation - currentElevation
            val zoomDuration = 0.25
            // If clamping left the elevation unchanged there is nothing to animate, so null is
            // returned and the tap slot is cleared.
            return if (abs(vectorZ) > 0.0) {
                val tween =
                    Tween(
                        startTime = System.nanoTime(),
                        duration = zoomDuration,
                        easing = Tween.Easing.Linear
                    )
                // Adds progress-scaled deltas to whatever position it receives instead of setting
                // absolute values, so it layers over the base and the other interceptors. At
                // progress 0.5 with vectorZ −400, elevation is lowered by 200.
                object : CameraPositionInterceptor {
                    override fun CameraPosition.intercept(
                        time: Long,
                        mapViewContext: MapViewContext,
                        animatingLocations: Map<LocationId, AnimatingLocation>,
                        animatingJourneys: Map<Journey, AnimatingJourney>
                    ): CameraPosition =
                        copyWithLateralPosition(
                            lateralPosition = lateralPosition.plusVector(
                                vector.scale(
                                    tween.easedProgress(
                                        time
                                    )
                                )
                            ),
                            elevation = elevation + vectorZ * tween.easedProgress(time),
                            animating = isAnimating || !tween.isFinished(time),
                        )
                }
            } else {
                null
            }
        }

        /**
         * This is 10 degrees per second in radians, about 0.1745. The hand velocity below is in
         * radians per second because the nanosecond frame times are divided by 1e9.
         */
        private val bearingVelocityThreshold = AngleUtil.degreesToRadians(10.0)
        private fun bearingInterceptor(
            current: MapViewFrameContext,
            previous: MapViewFrameContext
        ): CameraPositionInterceptor? {
            // Example: rotation rising by 0.05 over 16 ms gives 0.05 / 0.016 = 3.125 per second,
            // well above the threshold.
            val handAngularVelocity =
                (current.cameraPosition.rotation - previous.cameraPosition.rotation) / ((current.time - previous.time) / 1e9)
            return if (abs(handAngularVelocity) > bearingVelocityThreshold) {
                // Friction 0.995 and a stopping speed of 0.5 degrees per second feed the fling,
                // whose duration then sizes the tween.
                val fling = Deceleration(
                    start = current.cameraPosition.rotation,
                    initialVelocity = handAngularVelocity,
                    friction = 0.995,
                    finalVelocity = AngleUtil.degreesToRadians(0.5)
                )
                // max(..., 0.0) keeps the tween from receiving a negative duration.
                val tween = Tween(
                    startTime = System.nanoTime(),
                    duration = max(fling.duration, 0.0),
                    easing = Tween.Easing.Linear
                )
                // Sets rotation absolutely from the fling, overriding the rotation of the incoming
                // position. The linear tween turns time into the fling's progress.
                object : CameraPositionInterceptor {
                    override fun CameraPosition.intercept(
                        time: Long,
                        mapViewContext: MapViewContext,
                        animatingLocations: Map<LocationId, AnimatingLocation>,
                        animatingJourneys: Map<Journey, AnimatingJourney>
                    ): CameraPosition =
                        copy(
                            rotation = fling.valueAt(tween.progress(time)),
                            isAnimating = isAnimating || !tween.isFinished(time),
                        )
                }
            } else {
                null
            }
        }

        /**
         * Keeps the tilt moving after the gesture, limited to between 0 and 45 degrees.
         */
        private fun tiltLimitInterceptor(
            current: MapViewFrameContext,
            previous: MapViewFrameContext,
        ): CameraPositionInterceptor? {
            // This threshold is lower than the bearing fling's, and the comparison below is
            // inclusive, so exactly 1 degree per second still flings.
            val threshold = AngleUtil.degreesToRadians(1.0)
            val handAngularVelocity =
                (current.cameraPosition.tilt - previous.cameraPosition.tilt) / ((current.time - previous.time) / 1e9)
            return if (abs(handAngularVelocity) >= threshold) {
                val fling = BoundedFling(
                    start = current.cameraPosition.tilt,
                    initialVelocity = handAngularVelocity,
                    friction = 0.995,
                    finalVelocity = 0.001,
                    range = BoundedFling.Range(0.0, PI / 4)
                )
                val tween = Tween(
                    startTime = System.nanoTime(),
                    duration = max(fling.duration, 0.0),
                    easing = Tween.Easing.Linear
                )
                // Sets tilt absolutely on every frame, so the incoming tilt is replaced for the
                // whole fling.
                object : CameraPositionInterceptor {
                    override fun CameraPosition.intercept(
                        time: Long,
                        mapViewContext: MapViewContext,
                        animatingLocations: Map<LocationId, AnimatingLocation>,
                        animatingJourneys: Map<Journey, AnimatingJourney>
                    ): CameraPosition {
                        return copy(
                            tilt = fling.valueAt(tween.progress(time)),
                            isAnimating = isAnimating || !tween.isFinished(time),
                        )
                    }
                }
            } else {
                null
            }
        }

        /**
         * Measured in log2 of elevation per second, that is, doublings of elevation per second.
         */
        private const val zoomVelocityThreshold = 0.5
        private fun zoomInterceptor(
            current: MapViewFrameContext,
            previous: MapViewFrameContext
        ): CameraPositionInterceptor? {
            // Example: elevation going from 1000 to 1100 within 0.1 s gives log2(1.1) ≈ 0.1375,
            // divided by 0.1 is 1.375, which is above 0.5, so a fling starts.
            val handZoomVelocity =
                (log2(current.cameraPosition.elevation) - log2(
                    previous.cameraPosition.elevation
                )) / ((current.time - previous.time) / 1e9)
            return if (abs(handZoomVelocity) > zoomVelocityThreshold) {
                // The fling runs in log2 space, so zoomBounds minimum and maximum serve here as
                // bounds on log2 elevation.
                val fling = BoundedFling(
                    start = log2(current.cameraPosition.elevation),
                    initialVelocity = handZoomVelocity,
                    friction = 0.99,
                    finalVelocity = 0.01,
                    range = BoundedFling.Range(
                        min = current.mapViewContext.zoomBounds.minimum,
                        max = current.mapViewContext.zoomBounds.maximum,
                    )
                )
                val tween = Tween(
                    startTime = System.nanoTime(),
                    duration = max(fling.duration, 0.0),
                    easing = Tween.Easing.Linear
                )
                object : CameraPositionInterceptor {
                    override fun CameraPosition.intercept(
                        time: Long,
                        mapViewContext: MapViewContext,
                        animatingLocations: Map<LocationId, AnimatingLocation>,
                        animatingJourneys: Map<Journey, AnimatingJourney>
                    ): CameraPosition {
                        // The fling value is turned back into elevation as 2^x, so a value of 10
                        // sets elevation 1024, replacing the incoming one.
                        return copy(
                            elevation = 2.0.pow(fling.valueAt(tween.progress(time))),
                            isAnimating = isAnimating || !tween.isFinished(time),
                        )
                    }
                }
            } else {
                null
            }
        }

        private fun moveBy(
            current: MapViewFrameContext,
            offset: MapVector2
        ): CameraPosition {
            // The offset is subtracted, so a delta of (5, 0) moves the camera's x to x − 5.
            // Elevation, rotation and tilt are copied unchanged.
            return current.cameraPosition.copyWithLateralPosition(
                lateralPosition = current.cameraPosition.lateralPosition.minusVector(
                    offset
                )
            )
        }

        /**
         * The 0.3 ease-in-out tween starts now. Because the target is recomputed from the incoming
         * position on every frame, a moving target is followed while the blend runs.
         */
        private fun moveToInterceptor(
            cameraTarget: CameraMode
        ): CameraTargetCameraPositionInterceptor {
            val tween = Tween(
                startTime = System.nanoTime(),
                duration = 0.3,
                easing = Tween.Easing.EaseInOut
            )
            return object : CameraTargetCameraPositionInterceptor {
                override fun CameraPosition.intercept(
                    time: Long,
                    mapViewContext: MapViewContext,
                    animatingLocations: Map<LocationId, AnimatingLocation>,
                    animatingJourneys: Map<Journey, AnimatingJourney>
                ): CameraPosition {
                    val targetPosition = with(cameraTarget.options) {
                        this@intercept.intercept(
                            time,
                            mapViewContext,
                            animatingLocations,
                            animatingJourneys
                        )
                    }
                    // Each component is blended as start + progress × (target − start), starting
                    // from the incoming position: elevation 1000 toward 2000 at eased progress 0.5
                    // gives 1500. Rotation takes its difference from AngleDelta.between instead of
                    // plain subtraction.
                    val progress = tween.easedProgress(time)
                    val lateralPosition = targetPosition.lateralPosition.vectorFrom(this.lateralPosition).scale(progress).translate(this.lateralPosition)
                    val elevation = this.elevation + progress * (targetPosition.elevation - this.elevation)
                    val rotation = this.rotation + progress * AngleDelta.between(this.rotation, targetPosition.rotation)
                    val tilt = this.tilt + progress * (targetPosition.tilt - this.tilt)
                    // Once the tween is finished, the animating flag only reflects the incoming
                    // flag.
                    val animating = this.isAnimating || !tween.isFinished(time)
                    return CameraPosition(lateralPosition, elevation, rotation, tilt, animating)
                }

                override val target: CameraMode = cameraTarget
            }
        }

        private fun panInterceptor(
            pixelDensity: Float,
            current: MapViewFrameContext,
            previous: MapViewFrameContext,
        ): CameraPositionInterceptor? {
            // Velocity is in map units per second, taken from the last two drawn frames.
            val panVelocity = current.cameraPosition.lateralPosition.vectorFrom(
                previous.cameraPosition.lateralPosition
            ).divide(((current.time - previous.time) / 1e9))
            // The speed is multiplied by mapToWorldScale / dpToWorldScale before being compared
            // with 50, so the threshold is not in map units. Slower releases return null.
            return if (panVelocity.length * current.mapToWorldScale / current.dpToWorldScale > 50.0) {
                // Two points pixelDensity pixels apart, placed symmetrically about the screen
                // centre, are mapped to the map so that their distance can be measured.
                val halfDpPixels = pixelDensity / 2.0
                val screenCentreX = current.mapViewContext.width / 2.0
                val screenCentreY = current.mapViewContext.height / 2.0
                val dpStart = ScreenPointCoordinate(
                    (screenCentreX - halfDpPixels).toFloat(),
                    screenCentreY.toFloat()
                )
                val dpStartOnMap = current.screenToMapPoint(dpStart)
                // Map distance covered by one dp across the screen centre
                val dpOnMap = current.screenToMapPoint(
                    ScreenPointCoordinate(
                        (screenCentreX + halfDpPixels).toFloat(),
                        dpStart.y
                    )
                ).vectorFrom(dpStartOnMap).length
                // dpOnMap is each fling's stopping velocity, and each axis is bounded by the map's
                // coordinateBounds, so x and y decelerate and stop independently.
                val flingAmountX = BoundedFling(
                    current.cameraPosition.x,
                    panVelocity.x,
                    0.995,
                    dpOnMap,
                    BoundedFling.Range(
                        min = current.mapViewContext.mapContext.coordinateBounds.topLeft.x,
                        max = current.mapViewContext.mapContext.coordinateBounds.bottomRight.x,
                    )
                )
                val flingAmountY = BoundedFling(
                    current.cameraPosition.y,
                    panVelocity.y,
                    0.995,
                    dpOnMap,
                    BoundedFling.Range(
                        min = current.mapViewContext.mapContext.coordinateBounds.topLeft.y,
                        max = current.mapViewContext.mapContext.coordinateBounds.bottomRight.y,
                    )
                )
                // One tween covers the longer of the two fling durations, and both axes read their
                // value from its progress.
                val tween = Tween(
                    startTime = System.nanoTime(),
                    duration = max(max(flingAmountX.duration, flingAmountY.duration), 0.0),
                    easing = Tween.Easing.Linear
                )
                // Adds each axis's travel so far, the fling value minus the starting coordinate,
                // to the incoming position instead of setting it, so the fling layers over the
                // base. A start x of 100 with a current fling value of 130 adds 30.
                object : CameraPositionInterceptor {
                    override fun CameraPosition.intercept(
                        time: Long,
                        mapViewContext: MapViewContext,
                        animatingLocations: Map<LocationId, AnimatingLocation>,
                        animatingJourneys: Map<Journey, AnimatingJourney>
                    ): CameraPosition =
                        copyWithLateralPosition(
                            lateralPosition = MapPoint(
                                lateralPosition.x + flingAmountX.valueAt(tween.progress(time)) - current.cameraPosition.x,
                                lateralPosition.y + flingAmountY.valueAt(tween.progress(time)) - current.cameraPosition.y,
                            ),
                            animating = isAnimating || !tween.isFinished(time),
                        )
                }
            } else {
                null
            }
        }

        private fun scaleAroundInterceptor(
            current: MapViewFrameContext,
            scale: Float,
            focalPoint: ScreenPointCoordinate,
        ): CameraPosition {
            // computeZoomDelta returns (scale − 1) times the focal-to-camera offset, and that is
            // subtracted from the camera. For example, offset (10, 0) with scale 2 gives (10, 0).
            val zoom = computeZoomDelta(current, current.cameraPosition.lateralPosition, scale, focalPoint)
            // Scale 2 halves the elevation, so 600 becomes 300.
            val newElevation = current.cameraPosition.elevation / scale
            // Outside elevationRange neither pan nor elevation changes, so the focal point never shifts
            // without a matching zoom.
            return if(newElevation in current.mapViewContext.elevationRange) {
                current.cameraPosition.copyWithLateralPosition(
                    lateralPosition = current.cameraPosition.lateralPosition.minusVector(zoom.toMapVector2()),
                    elevation = newElevation,
                )
            } else {
                current.cameraPosition
            }
        }

        private fun computeZoomDelta(
            current: MapViewFrameContext,
            lateralPosition: MapPoint,
            scale: Float,
            focalPoint: ScreenPointCoordinate
        ): MapVector3 {
            val mapFocal = current.screenToMapPoint(focalPoint)
            val vector = MapVector3(lateralPosition.vectorFrom(mapFocal), 0.0)
            // Scaling the offset and then translating by its negation leaves (scale − 1) × offset.
            // Scale 1 gives the zero vector, so there is no pan.
            return vector.transform(Matrix4Double.uniformScale(scale.toDouble()))
                .transform(Matrix4Double.translate(vector.negate()))
        }

        /**
         * Reads and clears the slot in one step, so each pending interceptor is folded into the
         * chain once and then stops being applied separately by computeCameraPosition. For
         * moveCameraPositionInterceptor the clear goes through the LiveData delegate, so
         * cameraTargetLiveData emits null.
         */
        private fun <T> KMutableProperty0<T?>.takeValue(): T? = get().also {
            set(null)
        }
    }
}
