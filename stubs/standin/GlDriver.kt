// Stand-in for the device's OpenGL ES driver (GLES20 and EGL14): Robolectric shadows, described below.
package standin

import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLSurface
import android.opengl.GLES20
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.nio.IntBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * Stands in for the device's OpenGL ES 2.0 driver (android.opengl.GLES20 and EGL14), which
 * Robolectric leaves as no-ops: two Robolectric shadows, registered for the tests and the launcher
 * in robolectric.properties. EGL gives one display, one config, and contexts and surfaces that
 * always succeed. GL names buffers, textures, shaders and programs, compiles a shader that
 * has source, links a program of two shaders, gives each name that its GLSL declares a location,
 * and notes the program and the textures bound to units 0 to 4 of every draw. Everything else does
 * nothing, as there.
 */
@Implements(GLES20::class)
class GlDriver {

    class Draw(val program: Int, val textures: List<Int>)

    companion object {
        private val names = AtomicInteger()
        private val sources = ConcurrentHashMap<Int, String>()
        private val programs = ConcurrentHashMap<Int, MutableList<Int>>()
        private val locations = ConcurrentHashMap<Int, MutableMap<String, Int>>()
        private val program = ThreadLocal.withInitial { 0 }
        private val unit = ThreadLocal.withInitial { 0 }
        private val bound = ThreadLocal.withInitial { IntArray(5) }

        /** The draws so far, in order. */
        @JvmField
        val draws = CopyOnWriteArrayList<Draw>()

        @Implementation @JvmStatic
        fun glGenBuffers(n: Int, buffers: IntBuffer) = repeat(n) { buffers.put(buffers.position() + it, names.incrementAndGet()) }

        @Implementation @JvmStatic
        fun glGenTextures(n: Int, textures: IntArray, offset: Int) = repeat(n) { textures[offset + it] = names.incrementAndGet() }

        @Implementation @JvmStatic
        fun glCreateShader(type: Int): Int = names.incrementAndGet()

        @Implementation @JvmStatic
        fun glShaderSource(shader: Int, source: String) {
            sources[shader] = source
        }

        @Implementation @JvmStatic
        fun glGetShaderiv(shader: Int, pname: Int, params: IntArray, offset: Int) {
            // Any non-blank source counts as compiled, whereas a driver parses the GLSL. Any pname
            // other than GL_COMPILE_STATUS also reads 1.
            params[offset] = if (pname == GLES20.GL_COMPILE_STATUS && sources[shader].isNullOrBlank()) 0 else 1
        }

        @Implementation @JvmStatic
        fun glGetShaderInfoLog(shader: Int): String = if (sources[shader].isNullOrBlank()) "shader $shader has no source" else ""

        @Implementation @JvmStatic
        fun glCreateProgram(): Int = names.incrementAndGet().also { programs[it] = CopyOnWriteArrayList() }

        @Implementation @JvmStatic
        fun glAttachShader(program: Int, shader: Int) {
            programs[program]?.add(shader)
        }

        @Implementation @JvmStatic
        fun glGetProgramiv(program: Int, pname: Int, params: IntArray, offset: Int) {
            // A program counts as linked when exactly two shaders are attached, whatever pname
            // asks and even if glLinkProgram never ran, whereas a driver reports GL_LINK_STATUS
            // only after linking.
            params[offset] = if (programs[program]?.size == 2) 1 else 0
        }

        @Implementation @JvmStatic
        fun glGetProgramInfoLog(program: Int): String = if (programs[program]?.size == 2) "" else "program $program needs two shaders"

        @Implementation @JvmStatic
        fun glGetAttribLocation(program: Int, name: String): Int = location(program, name)

        @Implementation @JvmStatic
        fun glGetUniformLocation(program: Int, name: String): Int = location(program, name)

        /** -1 for a name that the program's GLSL does not declare, as a driver answers. */
        private fun location(program: Int, name: String): Int {
            // A name found anywhere in an attached shader's source, even in a comment, gets a
            // location. Attributes and uniforms share one numbering, from 0 upwards in order of
            // first query, unlike a driver, which numbers them apart.
            val declared = programs[program].orEmpty().any { Regex("\\b$name\\b").containsMatchIn(sources[it].orEmpty()) }
            if (!declared) return -1
            val map = locations.getOrPut(program) { ConcurrentHashMap() }
            return map.getOrPut(name) { map.size }
        }

        @Implementation @JvmStatic
        fun glUseProgram(program: Int) = this.program.set(program)

        @Implementation @JvmStatic
        fun glActiveTexture(texture: Int) = unit.set(texture - GLES20.GL_TEXTURE0)

        @Implementation @JvmStatic
        fun glBindTexture(target: Int, texture: Int) {
            // The target is ignored, so a cube map and a 2D texture bound to one unit replace each
            // other, unlike GL, which keeps one binding per target.
            bound.get().let { if (unit.get() in it.indices) it[unit.get()] = texture }
        }

        @Implementation @JvmStatic
        fun glDrawElements(mode: Int, count: Int, type: Int, offset: Int) {
            draws.add(Draw(program.get(), bound.get().toList()))
        }
    }
}

@Implements(EGL14::class)
class EglDriver {
    companion object {
        private val handles = AtomicLong()

        private fun <T> handle(type: Class<T>, value: Long = handles.incrementAndGet()): T =
            type.getDeclaredConstructor(Long::class.javaPrimitiveType).apply { isAccessible = true }.newInstance(value)

        /** The "none" handles, which the platform sets natively. */
        @Implementation @JvmStatic
        fun _nativeClassInit() {
            EGL14.EGL_NO_CONTEXT = handle(EGLContext::class.java, 0)
            EGL14.EGL_NO_DISPLAY = handle(EGLDisplay::class.java, 0)
            EGL14.EGL_NO_SURFACE = handle(EGLSurface::class.java, 0)
        }

        private val display by lazy { handle(EGLDisplay::class.java) }
        private val config by lazy { handle(EGLConfig::class.java) }

        @Implementation @JvmStatic
        fun eglGetDisplay(displayId: Int): EGLDisplay = display

        @Implementation @JvmStatic
        fun eglInitialize(display: EGLDisplay?, major: IntArray?, majorOffset: Int, minor: IntArray?, minorOffset: Int): Boolean {
            major!![majorOffset] = 1
            minor!![minorOffset] = 4
            return true
        }

        @Implementation @JvmStatic
        fun eglChooseConfig(
            display: EGLDisplay?, attributes: IntArray?, attributesOffset: Int, configs: Array<EGLConfig?>?, configsOffset: Int,
            configSize: Int, numConfigs: IntArray?, numConfigsOffset: Int
        ): Boolean {
            // The attributes and configSize are ignored, so one config always matches, unlike EGL,
            // which returns only the configs that fit the attributes.
            configs!![configsOffset] = config
            numConfigs!![numConfigsOffset] = 1
            return true
        }

        @Implementation @JvmStatic
        fun eglCreateContext(display: EGLDisplay?, config: EGLConfig?, share: EGLContext?, attributes: IntArray?, offset: Int): EGLContext =
            handle(EGLContext::class.java)

        @Implementation @JvmStatic
        fun eglCreatePbufferSurface(display: EGLDisplay?, config: EGLConfig?, attributes: IntArray?, offset: Int): EGLSurface =
            handle(EGLSurface::class.java)

        @Implementation @JvmStatic
        fun eglCreateWindowSurface(display: EGLDisplay?, config: EGLConfig?, window: Any?, attributes: IntArray?, offset: Int): EGLSurface =
            handle(EGLSurface::class.java)

        @Implementation @JvmStatic
        fun eglMakeCurrent(display: EGLDisplay?, draw: EGLSurface?, read: EGLSurface?, context: EGLContext?) = true

        @Implementation @JvmStatic
        fun eglSwapBuffers(display: EGLDisplay?, surface: EGLSurface?) = true

        @Implementation @JvmStatic
        fun eglGetError() = EGL14.EGL_SUCCESS
    }
}
