/*
 * Each camera mode supplies its camera settings through options, a CameraPositionInterceptor built
 * once, when the mode is constructed, from that mode's own fields. A Journey mode nests the
 * options of its fallback mode. A chain of modes therefore turns into a matching chain of
 * interceptors, which ends at Default unless another fallback is given.
 */
package app.map.frame

import app.camera.BaseCameraPositionGetter
import app.camera.CameraPositionInterceptor
import map.geometry.CoordinateSource

public sealed class CameraMode {

    abstract val options: CameraPositionInterceptor

    /**
     * Uses the default options.
     */
    public data object Default : CameraMode() {

        private val defaultOptions = BaseCameraPositionGetter.DefaultCameraPositionGetter
        /**
         * The type is narrowed to the concrete getter, so callers that hold Default see that type
         * without a cast.
         */
        override val options: BaseCameraPositionGetter.DefaultCameraPositionGetter
            get() = defaultOptions
    }

    public data class Journey(
        val journey: journey.Journey,

        val headingDegrees: Double? = null,

        val insets: Double = 0.0,

        val tilt: Double? = null,

        val fallback: CameraMode = Default,
    ) : CameraMode() {

        /**
         * This is evaluated once, at construction, so a copy() with different fields yields new
         * options. The fallback's options are read here too, so the whole fallback chain is built
         * now.
         */
        override val options = CameraPositionInterceptor.Journey(
            journey = journey,
            headingDegrees = headingDegrees,
            insets = insets,
            tilt = tilt,
            fallback = fallback.options,
        )
    }

    /**
     * Centers the map on the specified geographic location.
     *
     * @param coordinates the center point of the map
     * @param headingDegrees the camera heading in degrees
     */
    public data class Geographic(
        val coordinates: CoordinateSource? = null,
        val headingDegrees: Double? = null,
        val span: Double? = null,
        val insets: Double = 0.0,
        val tilt: Double? = null,
    ) : CameraMode() {

        /**
         * The nullable fields are passed through unchanged, so a null coordinates, heading, span
         * or tilt reaches the interceptor as null.
         */
        override val options = CameraPositionInterceptor.Geographic(
            coordinates = coordinates,
            headingDegrees = headingDegrees,
            span = span,
            insets = insets,
            tilt = tilt,
        )
    }
}
