package app.map.render

import android.graphics.PixelFormat
import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.SurfaceHolder
import android.view.View
import android.view.ViewGroup
import org.robolectric.Shadows.shadowOf

/**
 * Creates the surface of every MapSurfaceView under [view] and gives it the view's size, as
 * Android does once a window shows it; under Robolectric no surface is ever created. Shared by the
 * tests and the launcher.
 */
fun createSurfaces(view: View) {
    if (view is MapSurfaceView) {
        val fake = shadowOf(view).fakeSurfaceHolder
        val surface = Surface(SurfaceTexture(false))
        val holder = object : SurfaceHolder by fake {
            override fun getSurface() = surface
        }
        fake.callbacks.toList().forEach {
            it.surfaceCreated(holder)
            it.surfaceChanged(holder, PixelFormat.RGBA_8888, view.width, view.height)
        }
    }
    if (view is ViewGroup) {
        (0 until view.childCount).forEach { createSurfaces(view.getChildAt(it)) }
    }
}
