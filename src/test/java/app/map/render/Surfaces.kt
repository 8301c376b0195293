/*
 * Walks a view tree depth-first and, for each MapSurfaceView found, runs the surface callbacks
 * that view registered on its Robolectric fake holder. It then keeps redrawing the whole window
 * into an offscreen bitmap whenever a pre-draw happens.
 */
package app.map.render

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PixelFormat
import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.SurfaceHolder
import android.view.View
import android.view.ViewGroup
import org.robolectric.Shadows.shadowOf

/**
 * Creates the surface of every MapSurfaceView under [view] and gives it the view's size, as
 * Android does once a window shows it, and has the window drawn after each pre-draw: under
 * Robolectric no surface is created and the view tree is laid out but never drawn. Shared by the
 * tests and the launcher.
 */
fun createSurfaces(view: View) {
    if (view is MapSurfaceView) {
        // The wrapper passes every call to the fake holder except getSurface, so callbacks that
        // read the holder's surface get a real Surface backed by a detached SurfaceTexture.
        val fake = shadowOf(view).fakeSurfaceHolder
        val surface = Surface(SurfaceTexture(false))
        val holder = object : SurfaceHolder by fake {
            override fun getSurface() = surface
        }
        // The callbacks are copied with toList before being run, so a callback that adds or
        // removes callbacks does not change this loop.
        fake.callbacks.toList().forEach {
            it.surfaceCreated(holder)
            // The size is the view's width and height at this moment, so it is 0 × 0 if the view
            // has not been laid out yet.
            it.surfaceChanged(holder, PixelFormat.RGBA_8888, view.width, view.height)
        }
        // A view that has never been drawn ignores invalidation, so the window is drawn once now.
        val canvas by lazy { view.rootView.let { Canvas(Bitmap.createBitmap(maxOf(it.width, 1), maxOf(it.height, 1), Bitmap.Config.ARGB_8888)) } }
        // The lazy canvas makes its bitmap on the first draw, after layout, and keeps it; later
        // size changes do not resize it. Its size is at least 1 × 1 because createBitmap rejects a
        // zero width or height.
        val drawWindow = Runnable { view.rootView.draw(canvas) }
        // The listener returns post's result, which is true when the draw is queued, so the
        // pre-draw pass goes on. The draw itself runs later on the looper.
        view.viewTreeObserver.addOnPreDrawListener { view.post(drawWindow) }
        view.post(drawWindow)
    }
    // Recurses into every child, so surfaces nested at any depth are created too.
    if (view is ViewGroup) {
        (0 until view.childCount).forEach { createSurfaces(view.getChildAt(it)) }
    }
}
