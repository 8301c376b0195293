/*
 * Pairs one frame's context with the Picture recorded for it.
 */
package app.map.frame

import android.graphics.Picture

data class LatestDraw(
    val mapViewFrameContext: MapViewFrameContext,
    val mapLayersPicture: Picture,
)
