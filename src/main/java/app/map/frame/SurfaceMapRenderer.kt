/*
 * Drives map rendering onto a Surface through a MapRenderThread. draw records the view's overlay
 * into a Picture on the calling thread and enqueues it with the frame context and any queued
 * completion callbacks. Frames keep being requested while any camera, marker, terrain or journey
 * route animation runs. Callbacks run directly when the view has no size, and drawSynchronously
 * uses one to block until a frame completes.
 */
package app.map.frame

import android.annotation.SuppressLint
import android.graphics.Picture
import android.opengl.EGL14
import android.opengl.GLES20
import android.view.Surface
import java.util.concurrent.CountDownLatch

class SurfaceMapRenderer(private val mapView: MapView, surface: Surface) {
    private val renderer = MapRenderThread(mapView, surface)

    fun resize() {
        renderer.runOnRenderThread {
            renderer.mapGLRenderer.resize(mapView.width, mapView.height)
            mapView.postInvalidateOverlay()
        }
    }

    fun stop() {
        renderer.release()
    }

    /**
     * Blanks the surface, after any draw already queued.
     */
    fun clearFrame() {
        renderer.runOnRenderThread {
            // A fully transparent clear, then a buffer swap so the blank frame is shown.
            GLES20.glClearColor(0f, 0f, 0f, 0f)
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
            EGL14.eglSwapBuffers(EGL14.eglGetCurrentDisplay(), EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW))
        }
    }

    fun draw(mapViewFrameContext: MapViewFrameContext) {
        if (mapViewFrameContext.mapViewContext.width > 0 && mapViewFrameContext.mapViewContext.height > 0) {
            val picture = Picture()
            with(
                picture.beginRecording(
                    mapViewFrameContext.mapViewContext.width,
                    mapViewFrameContext.mapViewContext.height,
                ),
            ) {
                // endRecording runs even if drawOverlay throws.
                try {
                    mapView.drawOverlay(this)
                } finally {
                    picture.endRecording()
                }
            }

            // When enqueueDraw returns false the callbacks stay queued for the next draw; toList
            // hands over a copy so clearing the list below leaves it intact, and an empty list is
            // sent as null.
            if (
                renderer.enqueueDraw(
                    latestDraw = LatestDraw(
                        mapViewFrameContext = mapViewFrameContext,
                        mapLayersPicture = picture,
                    ),
                    operations = pendingCallbacks.takeIf { it.isNotEmpty() }?.toList(),
                )
            ) {
                pendingCallbacks.clear()
            }

            // Requests another frame while anything is still animating.
            if (mapViewFrameContext.cameraPosition.isAnimating ||
                mapViewFrameContext.animatingLocationMarkers.any { it.isAnimating } ||
                mapViewFrameContext.animatingTerrainConfigurations.isAnimating ||
                mapViewFrameContext.animatingJourneys.any {
                    it.value.legs.any { leg ->
                        leg.animatingRoute.isAnimating
                    }
                }
            ) {
                mapView.invalidateView()
            }
        } else {
            // With no size nothing is drawn, so callbacks run now on the calling thread; this also
            // releases drawSynchronously's latch.
            runPendingCallbacks()
        }
    }

    fun addDrawingFinishedCallback(drawingFinished: Runnable) {
        pendingCallbacks.add(drawingFinished)
        mapView.invalidateView()
    }

    private val pendingCallbacks: MutableList<Runnable> = mutableListOf()

    @SuppressLint("WrongCall")
    fun drawSynchronously() {
        // The latch is released by the pending callback once the enqueued draw completes. If
        // prepareFrameContext returns null, this returns without waiting.
        val countDownLatch = CountDownLatch(1)
        pendingCallbacks.add(
            Runnable {
                countDownLatch.countDown()
            },
        )
        // If no frame context is available, the latch callback stays queued and runs with a later
        // draw.
        val frame = mapView.prepareFrameContext()
        if (frame != null) {
            draw(frame)
        } else {
            return
        }

        countDownLatch.await()
    }

    fun runPendingCallbacks() {
        pendingCallbacks.forEach { it.run() }
        pendingCallbacks.clear()
    }
}
