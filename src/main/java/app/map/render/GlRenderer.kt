/*
 * Renders a map frame with OpenGL ES 2.0 onto an Android Surface through an EGL window surface.
 * Construction blocks until the tile texture registry is ready, then builds an EGL helper from its
 * context and, if that context is usable, makes the window surface current and sets blending and
 * back-face culling. Each drawFrame clears to a color derived from the scheme, terrain mix,
 * palette phase and color setting, draws terrain, overlay and markers, swaps buffers and commits
 * the shared RenderState.
 */
package app.map.render

import android.content.Context
import android.graphics.Picture
import android.opengl.EGL14
import android.opengl.EGLSurface
import android.opengl.GLES20
import android.view.Surface
import app.color.Color4
import app.gl.EglHelper
import app.map.frame.MapView
import app.map.frame.MapViewFrameContext
import app.map.layers.TerrainId
import app.map.overlay.MapLayerRenderer
import app.map.view.MapOverlayRenderer
import app.render.RenderState
import app.terrain.TerrainRenderer
import app.tiles.TileTextureRegistry
import app.map.texture.AngleUtil

class GlRenderer(
        context: Context,
        mapView: MapView,
        surface: Surface
) {

    private val renderState = RenderState()
    private var tileLayer = TerrainRenderer(renderState, context, mapView)
    private val overlayLayer = MapLayerRenderer(renderState, context)
    private val markerLayer = MapOverlayRenderer(renderState, context)
    private val eglHelper: EglHelper?
    private val eglSurface: EGLSurface?

    init {
        // Blocks the constructing thread until the registry's ready latch is released; eglContext
        // is read only after that.
        TileTextureRegistry.readyLatch.await()
        eglHelper = TileTextureRegistry.eglContext?.let { EglHelper(it) }
        // With no registry context or no EGL context, eglSurface stays null, and drawFrame and
        // resize then skip all GL calls.
        if (eglHelper != null && eglHelper.getContext() != EGL14.EGL_NO_CONTEXT) {
            eglSurface = eglHelper.createWindowSurface(surface)
            eglHelper.makeCurrent(eglSurface)
            GLES20.glEnable(GLES20.GL_BLEND)
            GLES20.glEnable(GLES20.GL_CULL_FACE)
            GLES20.glCullFace(GLES20.GL_BACK)
            resetBlend()
        } else {
            eglSurface = null
        }
    }

    fun computeClearColor(mapViewFrameContext: MapViewFrameContext): Color4 {
        val mapViewContext = mapViewFrameContext.mapViewContext
        val settings = mapViewContext.settings
        var color = Color4(settings.colorScheme.mapBackgroundColor)
        val terrainConfig = mapViewFrameContext.animatingTerrainConfigurations.terrainConfigurations.terrainConfigurations.firstOrNull { it.id == TerrainId.NoTerrainId }
        terrainConfig?.mixColor?.let {
            // Blends the background toward the no-terrain mix color using AngleUtil.mix with the
            // mix color's alpha; the alpha is scaled too, so 1.0 × 0.5 gives 0.5.
            color = Color4(AngleUtil.mix(color.rgb, it.rgb, it.alpha), color.alpha * it.alpha)
        }
        val terrainPalette = settings.colorScheme.tileColorTransformation
        val palettePhase = mapViewFrameContext.effects.colorTransformationPhase
        if (terrainPalette != null && palettePhase != null) {
            color = Color4(terrainPalette.tintColor(color.rgb, palettePhase), color.alpha)
        }
        if (!settings.colorEnabled) {
            // Grayscale by plain average: red 0.9, green 0.6 and blue 0.3 give 0.6 in every
            // channel, while alpha is kept.
            val avg = (color.red + color.green + color.blue) / 3f
            color = Color4(avg, avg, avg, color.alpha)
        }
        return color
    }

    fun drawFrame(mapViewFrameContext: MapViewFrameContext, mapLayersPicture: Picture) {
        if (eglHelper != null && eglHelper.getContext() != EGL14.EGL_NO_CONTEXT) {
            val baseColor = computeClearColor(mapViewFrameContext)
            GLES20.glClearColor(baseColor.red, baseColor.green, baseColor.blue, baseColor.alpha)
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
            // The call order sets the layering: terrain first, then the overlay picture, with
            // markers on top.
            tileLayer.renderFrame(mapViewFrameContext)
            overlayLayer.drawLayers(mapLayersPicture)
            markerLayer.draw(mapViewFrameContext)
        }
        if (eglSurface != null) {
            eglHelper?.swapBuffers(eglSurface)
        }
        // Runs even when GL drawing was skipped, so the render state advances every frame.
        renderState.commit()
    }

    fun resize(width: Int, height: Int) {
        if (eglHelper != null && eglHelper.getContext() != EGL14.EGL_NO_CONTEXT) {
            GLES20.glViewport(0, 0, width, height)
        }
    }

    fun release() {
        renderState.reset()
        // The context is released before the surface and the helper are destroyed.
        eglHelper?.releaseCurrent()
        if (eglSurface != EGL14.EGL_NO_SURFACE && eglSurface != null) {
            eglHelper?.destroySurface(eglSurface)
        }
        eglHelper?.destroy()
    }

    companion object {

        fun resetBlend() {
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        }

        /**
         * Runs block with the given blend factors and restores the default even if block throws.
         */
        fun withBlend(sFactor: Int, dFactor: Int, block: () -> Unit) {
            try {
                GLES20.glBlendFunc(sFactor, dFactor)
                block()
            } finally {
                resetBlend()
            }
        }

    }

}
