/*
 * Draws the map on a dedicated background thread and merges bursts of draw requests. Callers on
 * any thread call enqueueDraw, which keeps only the newest LatestDraw, queues any operation lists
 * and posts one message if none is already waiting. On the render thread, handleMessage draws that
 * newest frame and then runs every queued operation list in arrival order. For example, three
 * enqueues before the thread wakes give one drawFrame with the third draw, followed by all three
 * operation lists. release and runOnRenderThread post work onto the same thread, so it runs in
 * order with the draws.
 */
package app.map.frame

import android.os.Handler
import android.os.HandlerThread
import android.os.Message
import android.util.Log
import android.view.Surface
import app.map.render.GlRenderer
import app.map.texture.LazyValue
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.atomic.AtomicReference
import kotlin.random.Random

internal class MapRenderThread(
    mapView: MapView,
    surface: Surface,
) {
    val rendererLazy = LazyValue<Any?, GlRenderer> {
        GlRenderer(mapView.context, mapView, surface)
    }

    val mapGLRenderer by rendererLazy

    val renderThread = HandlerThread(
        "MVRender" +
                Random.nextInt()
    )

    /**
     * This must run before renderHandler is initialized, because HandlerThread.getLooper returns
     * null for a thread that has not started.
     */
    init {
        renderThread.start()
    }

    val renderHandler = MapRenderThreadHandler()

    fun runOnRenderThread(closure: () -> Unit) {
        renderHandler.post {
            closure()
        }
    }

    fun enqueueDraw(latestDraw: LatestDraw, operations: List<Runnable>?): Boolean {
        return renderHandler.enqueue(latestDraw, operations)
    }

    inner class MapRenderThreadHandler : Handler(renderThread.looper) {
        /**
         * This random code marks draw messages, and handleMessage ignores any other code.
         */
        private val messageWhat: Int = Random.nextInt()

        /**
         * Each enqueue overwrites this value, and handleMessage never clears it, so a later
         * message redraws the last draw again.
         */
        private val latest: AtomicReference<LatestDraw?> = AtomicReference(null)

        private val pending: LinkedBlockingDeque<List<Runnable>> = LinkedBlockingDeque()

        fun enqueue(latestDraw: LatestDraw, operations: List<Runnable>?): Boolean {
            latest.set(latestDraw)
            if (operations != null) {
                pending.offer(operations)
            }

            when {
                // A message is already waiting and will read the value just stored, so posting
                // another one would only draw the same frame twice.
                hasMessages(messageWhat) -> {
                    Log.w("BackgroundRenderHandler", "Skipping frame")
                }

                // This returns false once the looper is quitting. The draw and operations stay
                // stored regardless.
                sendEmptyMessage(messageWhat) -> {
                    // Message was sent successfully
                }

                else -> {
                    Log.w("BackgroundRenderHandler", "Failed to send message to background thread")
                    return false
                }
            }
            return true
        }

        override fun handleMessage(msg: Message) {
            if (msg.what == messageWhat) {
                val latestDraw = latest.get()
                if (latestDraw != null) {
                    mapGLRenderer.drawFrame(
                        latestDraw.mapViewFrameContext,
                        latestDraw.mapLayersPicture,
                    )
                }
                val allOperations = mutableListOf<List<Runnable>>()
                // drainTo empties only what is queued at this moment. Lists offered later get a
                // new message, because this one has already left the queue.
                val numOperations: Int = pending.drainTo(allOperations)
                if (numOperations > 0) {
                    for (operations in allOperations) {
                        for (runnable in operations) {
                            runnable.run()
                        }
                    }
                }
            }
        }
    }

    fun release() {
        // The work is posted, so frames already queued are drawn first. quit stops the looper
        // after this runnable, and the renderer is then released on its own thread.
        renderHandler.post {
            renderThread.quit()
            mapGLRenderer.release()
        }
    }
}
