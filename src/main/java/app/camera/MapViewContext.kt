/*
 * Takes a snapshot of a MapView's size, density and insets together with the map context. From
 * these it derives the camera values that the renderer and gestures use: the flipped perspective
 * projection, the focus point of the inset area, and the elevation range with its log2 form. Every
 * value is fixed at construction, so a new instance is needed after the view resizes or its insets
 * change. The elevations follow from the field of view: at 60°, a height of h map units just fills
 * the view from elevation h / (2 tan 30°), about 0.866 h.
 */
package app.camera

import android.graphics.Rect
import android.opengl.Matrix
import app.map.MapContextImpl
import app.map.Terrain
import app.map.frame.MapView
import map.geometry.GeographicCoordinate
import math.Matrix4
import math.vector.Vector2
import kotlin.math.PI
import kotlin.math.log2
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.tan

/**
 * The map context together with the view it is shown in, as sampled when this is built: sizes in
 * pixels, the projection and the limits of the camera's elevation. Elevations are in map units,
 * the camera's height above the ground, where the whole world is 1 wide.
 */
class MapViewContext internal constructor(internal val mapContext: MapContextImpl, mapView: MapView) {

    val width: Int = mapView.width
    val height: Int = mapView.height

    /** Pixels per dp, e.g. 3.0 on a display whose density scale is 3. */
    val density: Float = mapView.resources.displayMetrics.density

    /** How far the visible map area is inset from each edge of the view, in pixels. */
    val mapViewport: Rect = Rect(mapView.safeAreaInsets)

    val viewportSize = Vector2(width.toFloat(), height.toFloat())

    /** Vertical field of view in radians. */
    val fieldOfView: Double = PI / 3

    /**
     * Perspective, with y flipped so that map y, which grows southward, runs down the screen.
     */
    val projectionMatrix: Matrix4 = Matrix4(FloatArray(16).also {
        // max(…, 1) keeps the aspect ratio finite for a view not yet laid out at 0×0. The near and
        // far planes sit at 0.001 and 1000 map units.
        Matrix.perspectiveM(it, 0, Math.toDegrees(fieldOfView).toFloat(), max(width, 1).toFloat() / max(height, 1), 0.001f, 1000f)
        Matrix.scaleM(it, 0, 1f, -1f, 1f)
    })

    /** The centre of the inset map area, in normalized device coordinates. */
    val focusPoint = Vector2(
        ((mapViewport.left + width - mapViewport.right) / 2f) / max(width, 1) * 2 - 1,
        1 - ((mapViewport.top + height - mapViewport.bottom) / 2f) / max(height, 1) * 2
    )

    /** The top edge of the inset map area above focusPoint, in normalized device coordinates. */
    val focusEdgePoint = Vector2(focusPoint.x, 1 - mapViewport.top.toFloat() / max(height, 1) * 2)

    /**
     * The default terrain (its mapBackgroundColor, tileColorTransformation, maxZoomLevel and
     * tileSize) and whether the map shows in full colour, unwatermarked.
     */
    val settings = Settings(mapContext.defaultTerrain, mapContext.authorized)

    /**
     * From the elevation at which the finest tiles show at eight times their size in dp, to the one
     * at which the whole map fits.
     */
    val elevationRange: ElevationRange = fitsMap().let { maximum ->
        val terrain = mapContext.defaultTerrain
        // Worked example: at 2400 px and density 3 the view is 800 dp; with 256-dp tiles and
        // maxZoomLevel 18 that is 800 / 2048 / 262144 / 1.1547, about 1.29e-6 map units.
        val finest = max(height, 1) / density / (8 * terrain.tileSize) / 2.0.pow(terrain.maxZoomLevel) / (2 * tan(fieldOfView / 2))
        // min keeps minimum no greater than maximum for a small map, where the finest elevation
        // would exceed the one that fits the whole map.
        ElevationRange(min(finest, maximum), maximum)
    }

    /** elevationRange in log2 of elevation, the unit the zoom fling runs in. */
    val zoomBounds = ElevationRange(log2(elevationRange.minimum), log2(elevationRange.maximum))

    /**
     * Clamps to the inclusive range from elevationRange.minimum to elevationRange.maximum.
     */
    fun clampElevation(elevation: Double): Double = elevation.coerceIn(elevationRange.minimum, elevationRange.maximum)

    /** The whole map in view. */
    fun defaultElevation(): Double = elevationRange.maximum

    /**
     * The elevation at which span metres about coordinate fill the narrower side of the view, less
     * insets pixels at each end.
     */
    fun elevationForSpan(coordinate: GeographicCoordinate, span: Double, insets: Double): Double {
        // Example: in a 1080×2400 view with 40 px insets, 1000 px remain and aspect is 2.4. If the
        // insets use up the whole side, aspect falls back to 1.
        val pixels = min(width, height) - 2 * insets
        val aspect = if (pixels > 0) max(height, 1) / pixels else 1.0
        // span is scaled by the projection's distortion at coordinate before the same
        // field-of-view division that fitsMap uses.
        return span * mapContext.mapProjection.distortion(coordinate) * aspect / (2 * tan(fieldOfView / 2))
    }

    private fun fitsMap(): Double {
        val bounds = mapContext.coordinateBounds
        // The width and height of the map's coordinate bounds, in map units.
        val mapWidth = bounds.bottomRight.x - bounds.topLeft.x
        val mapHeight = bounds.bottomRight.y - bounds.topLeft.y
        // The map's width is turned into an equivalent height by the view's aspect ratio. Example:
        // a 1 × 0.5 map in a 1080×2400 view gives max(0.5, 2.22) / 1.1547, about 1.92.
        return max(mapHeight, mapWidth * max(height, 1) / max(width, 1)) / (2 * tan(fieldOfView / 2))
    }

    class ElevationRange(val minimum: Double, val maximum: Double) {
        /**
         * Both ends are inclusive.
         */
        operator fun contains(elevation: Double) = elevation in minimum..maximum
    }

    /**
     * Pairs the default terrain with the authorization flag, which also sets colorEnabled and
     * isWatermarkHidden.
     */
    class Settings internal constructor(val colorScheme: Terrain, authorized: Boolean) {
        /** Unauthorized maps draw in grey. */
        val colorEnabled = authorized
        val isWatermarkHidden = authorized
    }
}
