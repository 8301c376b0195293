/*
 * Hosts the map in a SurfaceView and ties a SurfaceMapRenderer's lifetime to the surface's. A
 * renderer is built from the holder's surface on creation, then stopped and dropped on
 * destruction; redraw and resize callbacks are forwarded to it and do nothing while none exists.
 */
package app.map.render

import android.content.Context
import android.view.SurfaceHolder
import android.view.SurfaceView
import app.map.frame.MapView
import app.map.frame.SurfaceMapRenderer

class MapSurfaceView(context: Context, mapView: MapView) : SurfaceView(context) {

    var mapViewRenderOrchestrator: SurfaceMapRenderer? = null

    init {
        holder.addCallback(object : SurfaceHolder.Callback2 {
            override fun surfaceRedrawNeeded(holder: SurfaceHolder) {
                mapViewRenderOrchestrator?.drawSynchronously()
            }

            override fun surfaceRedrawNeededAsync(holder: SurfaceHolder, drawingFinished: Runnable) {
                mapViewRenderOrchestrator?.addDrawingFinishedCallback(drawingFinished)
            }

            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
                mapViewRenderOrchestrator?.resize()
            }

            override fun surfaceDestroyed(holder: SurfaceHolder) {
                mapViewRenderOrchestrator?.stop()
                // Cleared so later callbacks cannot reach a stopped renderer.
                mapViewRenderOrchestrator = null
            }

            override fun surfaceCreated(holder: SurfaceHolder) {
                mapViewRenderOrchestrator = SurfaceMapRenderer(mapView, holder.surface)
            }

        })
    }

}
