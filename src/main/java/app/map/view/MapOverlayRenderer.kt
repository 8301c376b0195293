package app.map.view

import android.content.Context
import app.map.frame.MapViewFrameContext
import app.render.RenderState

/**
 * Handles rendering of the map overlays, including:
 *   - marker
 *   - bearing indicator
 *   - horizontal error
 */
class MapOverlayRenderer(
    garbageCollector: RenderState,
    context: Context
) {
    /**
     * All three renderers share the same RenderState.
     */
    private val markerRenderer = MarkerRenderer(garbageCollector, context)
    private val horizontalAccuracyRenderer = HorizontalAccuracyRenderer(garbageCollector, context)
    private val bearingRenderer = BearingIndicatorRenderer(garbageCollector, context)

    /**
     * Render the overlay for the current FrameContext.
     */
    fun draw(mapViewFrameContext: MapViewFrameContext) {
        // Draw for every animating location marker
        mapViewFrameContext.animatingLocationMarkers.forEach { animatingLocationMarker ->
            horizontalAccuracyRenderer.draw(
                mapViewFrameContext,
                animatingLocationMarker.location.geographicCoordinate,
                animatingLocationMarker.location.geographicAccuracy
            )

            // The overlays are drawn in this order: accuracy area first, then bearing indicator,
            // then the marker dot last.
            bearingRenderer.draw(mapViewFrameContext, animatingLocationMarker.location)

            // The marker is drawn last for each location, so it follows that location's accuracy
            // area and bearing indicator.
            markerRenderer.draw(mapViewFrameContext, animatingLocationMarker.location.geographicCoordinate)
        }
    }
}
