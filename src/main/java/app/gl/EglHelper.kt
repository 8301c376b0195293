/*
 * Sets up an EGL display, a config and an OpenGL ES 2 context once, at construction, then creates
 * pbuffer and window surfaces from that one config and binds them to the calling thread.
 * Construction must succeed before any other call. It throws when no display, no initialisation or
 * no config is available, but only logs a failed context. Callers create a surface, call
 * makeCurrent, render, then call swapBuffers, destroySurface and finally destroy. The companion
 * object turns config attributes and error codes into the text used in exception messages.
 */
package app.gl

import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLSurface
import android.util.Log
import android.view.Surface

/**
 * sharedEGLContext is passed to eglCreateContext so the new context shares GL objects with it; the
 * default EGL_NO_CONTEXT shares nothing.
 */
class EglHelper (sharedEGLContext: EGLContext = EGL14.EGL_NO_CONTEXT) {
    /**
     * Starts as the EGL_NO_DISPLAY sentinel and destroy resets it to that; releaseCurrent and
     * destroy compare against it to skip their EGL calls.
     */
    private var display: EGLDisplay? = EGL14.EGL_NO_DISPLAY
    /**
     * Stays null until init picks a config, so describeAllConfigs reports "No Configuration
     * Found." while it is unset.
     */
    private var config: EGLConfig? = null
    private var context: EGLContext? = EGL14.EGL_NO_CONTEXT

    /**
     * The size fields are minimums for eglChooseConfig, where zero sets no minimum. They must stay
     * above the attribute arrays, because properties initialise in declaration order and the
     * arrays copy their values.
     */
    private val redSize = 8

    private val greenSize = 8

    private val blueSize = 8

    private var alphaSize = 0

    private var depthSize = 0

    private var stencilSize = 0

    /**
     * Both attribute lists OR this with EGL_WINDOW_BIT, so the chosen config supports pbuffer and
     * window surfaces and both create methods can use it.
     */
    private val surfaceType = EGL14.EGL_PBUFFER_BIT

    private val renderableType = EGL14.EGL_OPENGL_ES2_BIT

    /**
     * First choice: the base attributes plus one sample buffer with 4 samples per pixel, which is
     * 4x multisampling.
     */
    private val multisampleAttribs = intArrayOf(
        EGL14.EGL_RED_SIZE, redSize,
        EGL14.EGL_GREEN_SIZE, greenSize,
        EGL14.EGL_BLUE_SIZE, blueSize,
        EGL14.EGL_ALPHA_SIZE, alphaSize,
        EGL14.EGL_DEPTH_SIZE, depthSize,
        EGL14.EGL_STENCIL_SIZE, stencilSize,
        EGL14.EGL_SURFACE_TYPE, surfaceType or EGL14.EGL_WINDOW_BIT,
        EGL14.EGL_SAMPLE_BUFFERS, 1,
        EGL14.EGL_SAMPLES, 4,
        EGL14.EGL_RENDERABLE_TYPE, renderableType,
        EGL14.EGL_NONE
    )

    /**
     * Fallback list, identical except for the missing sample-buffer entries; init uses it only
     * when no multisample config matches.
     */
    private val configAttribs = intArrayOf(
        EGL14.EGL_RED_SIZE, redSize,
        EGL14.EGL_GREEN_SIZE, greenSize,
        EGL14.EGL_BLUE_SIZE, blueSize,
        EGL14.EGL_ALPHA_SIZE, alphaSize,
        EGL14.EGL_DEPTH_SIZE, depthSize,
        EGL14.EGL_STENCIL_SIZE, stencilSize,
        EGL14.EGL_SURFACE_TYPE, surfaceType or EGL14.EGL_WINDOW_BIT,
        EGL14.EGL_RENDERABLE_TYPE, renderableType,
        EGL14.EGL_NONE
    )

    private val clientVersion = 2 // Corresponds to EGL_CONTEXT_CLIENT_VERSION

    /**
     * Requests an ES 2 context, matching the EGL_OPENGL_ES2_BIT demanded through renderableType.
     */
    private val contextAttribs = intArrayOf(
        EGL14.EGL_CONTEXT_CLIENT_VERSION, clientVersion,
        EGL14.EGL_NONE
    )

    /**
     * Diagnostic helper for EGL.
     */
    companion object EglDiagnostics {
        // Reads one attribute into a one-element array; if the query fails, the array keeps its
        // initial 0 and 0 is returned.
        fun getConfigAttrib(display: EGLDisplay?, config: EGLConfig?, attribute: Int): Int {
            val value = IntArray(1)
            EGL14.eglGetConfigAttrib(display, config, attribute, value, 0)
            return value[0]
        }

        // Example: 0x5 yields "0x5 - EGL_WINDOW_BIT - EGL_PBUFFER_BIT", since EGL_WINDOW_BIT is
        // 0x4 and EGL_PBUFFER_BIT is 0x1; any other bits show only in the hex prefix.
        fun describeSurfaceType(surfaceType: Int): String? {
            val entries = mutableListOf<String>()
            entries.add(String.format("0x%x", surfaceType))
            if (surfaceType and EGL14.EGL_WINDOW_BIT > 0) {
                entries.add("EGL_WINDOW_BIT")
            }
            if (surfaceType and EGL14.EGL_PBUFFER_BIT > 0) {
                entries.add("EGL_PBUFFER_BIT")
            }
            return entries.joinToString(" - ")
        }

        // Builds a multi-line report: the total config count, the chosen config's ID, then one
        // describeConfig line for each config the display offers.
        fun describeAllConfigs(display: EGLDisplay?, config: EGLConfig?): String {
            val spec = StringBuilder()
            spec.appendLine()

            val numConfigs = IntArray(1)
            // Passing a null array only writes the count into numConfigs; the second call below
            // then fills an array of exactly that size.
            EGL14.eglGetConfigs(display, null, 0, 0, numConfigs, 0)
            spec.append("Total EGL Configurations: " + numConfigs[0])
            spec.appendLine()

            spec.append(if (config != null) "Chosen Configuration ID: " + getConfigAttrib(
                display,
                config,
                EGL14.EGL_CONFIG_ID)
            else "No Configuration Found.")
            spec.appendLine()

            val configs = arrayOfNulls<EGLConfig>(numConfigs[0])
            EGL14.eglGetConfigs(display, configs, 0, numConfigs[0], IntArray(1), 0)

            for (i in 0..<numConfigs[0]) {
                spec.append(describeConfig(display, configs[i]))
                spec.appendLine()
            }

            return spec.toString()
        }

        // Produces one line such as "ID: 3 | R:8 | G:8 | B:8 | A:0 | D:0 | S:0 | ST: ... | SaBu:1
        // | Sam:4", with no separator after the last field.
        fun describeConfig(display: EGLDisplay?, config: EGLConfig?): String {
            var description = ""
            val id = "ID: " + getConfigAttrib(display, config, EGL14.EGL_CONFIG_ID) + " | "
            val red = "R:" + getConfigAttrib(display, config, EGL14.EGL_RED_SIZE) + " | "
            val green = "G:" + getConfigAttrib(display, config, EGL14.EGL_GREEN_SIZE) + " | "
            val blue = "B:" + getConfigAttrib(display, config, EGL14.EGL_BLUE_SIZE) + " | "
            val alpha = "A:" + getConfigAttrib(display, config, EGL14.EGL_ALPHA_SIZE) + " | "
            val depth = "D:" + getConfigAttrib(display, config, EGL14.EGL_DEPTH_SIZE) + " | "
            val stencil = "S:" + getConfigAttrib(display, config, EGL14.EGL_STENCIL_SIZE) + " | "
            val surfaceType =
                "ST: " + describeSurfaceType(getConfigAttrib(display, config, EGL14.EGL_SURFACE_TYPE)) + " | "
            val sampleBuffers = "SaBu:" + getConfigAttrib(display, config, EGL14.EGL_SAMPLE_BUFFERS) + " | "
            val samples = "Sam:" + getConfigAttrib(display, config, EGL14.EGL_SAMPLES)

            description = description + id
            description = description + red
            description = description + green
            description = description + blue
            description = description + alpha
            description = description + depth
            description = description + stencil
            description = description + surfaceType
            description = description + sampleBuffers
            description = description + samples

            return description
        }

        // Unlisted codes are printed in hex without a 0x prefix.
        fun getErrorName(error: Int): String {
            return when (error) {
                EGL14.EGL_SUCCESS -> "EGL_SUCCESS"
                EGL14.EGL_BAD_DISPLAY -> "EGL_BAD_DISPLAY"
                EGL14.EGL_BAD_MATCH -> "EGL_BAD_MATCH"
                EGL14.EGL_BAD_ATTRIBUTE -> "EGL_BAD_ATTRIBUTE"
                EGL14.EGL_BAD_ALLOC -> "EGL_BAD_ALLOC"
                EGL14.EGL_BAD_CONFIG -> "EGL_BAD_CONFIG"
                EGL14.EGL_BAD_NATIVE_WINDOW -> "EGL_BAD_NATIVE_WINDOW"
                EGL14.EGL_BAD_SURFACE -> "EGL_BAD_SURFACE"
                EGL14.EGL_BAD_PARAMETER -> "EGL_BAD_PARAMETER"
                EGL14.EGL_NOT_INITIALIZED -> "EGL_NOT_INITIALIZED"
                else -> "Unknown error: " + String.format("%x", error)
            }
        }
    }

    init {
        // Each failure below throws, so a constructed instance always has an initialised display
        // and a chosen config.
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
        if (display == EGL14.EGL_NO_DISPLAY) {
            throw RuntimeException(
                "MapView | " + Thread.currentThread().name + " | EGL | Unable to open a connection to the default display")
        }
        val versions = IntArray(2)
        // eglInitialize writes the major version into versions[0] and the minor into versions[1];
        // neither is read afterwards.
        if (!EGL14.eglInitialize(display, versions, 0, versions, 1)) {
            display = null
            throw RuntimeException(
                "MapView | " + Thread.currentThread().name + " | EGL | Unable to initialise EGL")
        }

        // Only one slot is requested, so configs[0] receives the first match in eglChooseConfig's
        // sorted order.
        val configs = arrayOfNulls<EGLConfig>(1)
        val numConfigs = IntArray(1)
        // Try with multisample vs. none.
        var configChosen = EGL14.eglChooseConfig(display, multisampleAttribs, 0, configs, 0, configs.size, numConfigs, 0)
        // A false return and zero matches both count as failure, which moves on to the list
        // without multisampling.
        if (numConfigs[0] == 0 || !configChosen) {
            configChosen = EGL14.eglChooseConfig(display, configAttribs, 0, configs, 0, configs.size, numConfigs, 0)
            if (numConfigs[0] == 0 || !configChosen) {
                // config is still null at this point, so the report says no configuration was
                // chosen but still lists every config on the display.
                val diagnostic = EglDiagnostics.describeAllConfigs(display, config)
                throw RuntimeException(
                    "MapView | " + Thread.currentThread().name + " | EGL | Unable to find suitable EGL configuration | " + diagnostic)
            }
        }
        config = configs[0]
        context = EGL14.eglCreateContext(display, config, sharedEGLContext, contextAttribs, 0)
        // A failed context is only logged. context stays EGL_NO_CONTEXT, and makeCurrent then
        // silently binds nothing for any surface.
        if (context == EGL14.EGL_NO_CONTEXT) {
            Log.e(
                "MapView",
                "MapView | Error creating EGL Context. Likely there are too many contexts for this device: " + errorString
            )
        }
    }

    /**
     * eglGetError returns the calling thread's last error and resets it to EGL_SUCCESS, so read
     * this once, right after the failing call.
     */
    val errorString: String?
        get() = EglDiagnostics.getErrorName(EGL14.eglGetError())

    /**
     * A 1x1 pbuffer is the smallest surface that still lets the context be made current without a
     * window.
     */
    fun createPbufferSurface(): EGLSurface {
        val surfaceAttribs = intArrayOf(
            EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE
        )
        val surface = EGL14.eglCreatePbufferSurface(display, config, surfaceAttribs, 0)

        if (surface == EGL14.EGL_NO_SURFACE) {
            val diagnostic = EglDiagnostics.describeAllConfigs(display, config)
            throw RuntimeException(
                "MapView | " + Thread.currentThread().name + " | EGL | Error creating offscreen surface: " + this.errorString + " | " + diagnostic
            )
        }

        // Reached only if EGL returned null instead of the EGL_NO_SURFACE sentinel checked above.
        if (surface == null) {
            throw RuntimeException(
                "MapView | " + Thread.currentThread().name + " | EGL | Error creating offscreen surface. EGLSurface was null"
            )
        }
        return surface
    }

    fun createWindowSurface(surface: Surface): EGLSurface {
        val surfaceAttribs = intArrayOf(
            EGL14.EGL_NONE
        )
        // Passes only EGL_NONE, so the window surface takes EGL's default attributes.
        val eglSurface: EGLSurface? = EGL14.eglCreateWindowSurface(display, config, surface, surfaceAttribs, 0)
        if (eglSurface == EGL14.EGL_NO_SURFACE) {
            val diagnostic = EglDiagnostics.describeAllConfigs(display, config)
            throw RuntimeException(
                "MapView | " + Thread.currentThread().name + " | EGL | Error creating window surface: " + this.errorString + " | " + diagnostic
            )
        }

        if (eglSurface == null) {
            throw RuntimeException(
                "MapView | " + Thread.currentThread().name + " | EGL | Error creating window surface. EGLSurface was null"
            )
        }
        return eglSurface
    }

    fun getContext(): EGLContext? {
        return context
    }

    fun makeCurrent(eglSurface: EGLSurface) {
        // The same surface serves as both draw and read target; when no context exists, the call
        // is skipped instead of failing.
        if (context != EGL14.EGL_NO_CONTEXT && !EGL14.eglMakeCurrent(display, eglSurface, eglSurface, context)) {
            throw RuntimeException("MapView | " + Thread.currentThread().name + " | EGL | Error making surface " + eglSurface + " current")
        }
    }

    /**
     * Detaches the current context and surfaces from this thread.
     */
    fun releaseCurrent() {
        if (display != EGL14.EGL_NO_DISPLAY) {
            // Binding EGL_NO_SURFACE and EGL_NO_CONTEXT detaches whatever this thread had current
            // on the display.
            if (!EGL14.eglMakeCurrent(
                    display,
                    EGL14.EGL_NO_SURFACE,
                    EGL14.EGL_NO_SURFACE,
                    EGL14.EGL_NO_CONTEXT)
            ) {
                throw RuntimeException(
                    "MapView | " + Thread.currentThread().name + " | EGL | Error making nothing current " + this.errorString + " | " + (display == EGL14.EGL_NO_DISPLAY) + " " + display
                )
            }
        }
    }

    // Destroys all things EGL
    fun destroy() {
        // Detaches the context before destroying it, then releases thread state and terminates the
        // display. A second call finds EGL_NO_DISPLAY and only resets the fields.
        if (display != EGL14.EGL_NO_DISPLAY) {
            releaseCurrent()
            EGL14.eglDestroyContext(display, context)
            EGL14.eglReleaseThread()
            EGL14.eglTerminate(display)
        }
        display = EGL14.EGL_NO_DISPLAY
        context = EGL14.EGL_NO_CONTEXT
        config = null
    }

    fun destroySurface(eglSurface: EGLSurface): Boolean {
        // Returns EGL's success flag and does not throw; the surface must come from this helper's
        // display.
        return EGL14.eglDestroySurface(display, eglSurface)
    }

    fun swapBuffers(eglSurface: EGLSurface): Boolean {
        return EGL14.eglSwapBuffers(display, eglSurface)
    }
}
