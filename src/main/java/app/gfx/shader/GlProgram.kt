/*
 * Compiles the vertex and fragment sources read from assets and links them into one program as
 * soon as a subclass is constructed, so construction must happen on a thread with a current GL
 * context. Subclasses look up attribute and uniform locations by name in their own initializers.
 * Callers must bind() the program before any setter, because glUniform writes to whichever program
 * is in use. Each setter passes one value straight to GLES20, with no transpose for matrices.
 */
package app.gfx.shader

import android.content.Context
import android.opengl.GLES20
import app.map.texture.FileUtils
import com.pelvirel.renvelor.model.opengl.shader.CompileShaderException
import com.pelvirel.renvelor.model.opengl.shader.CreateProgramException
import com.pelvirel.renvelor.model.opengl.shader.CreateShaderException
import com.pelvirel.renvelor.model.opengl.shader.LinkProgramException
import com.pelvirel.renvelor.model.opengl.shader.ValidateProgramException
import math.vector.Vector2

/**
 * A GL program built from two GLSL assets on the current context. Compile, link and validation
 * failures throw with the driver's log.
 */
abstract class GlProgram(context: Context, vertexShader: String, fragmentShader: String) {

    /**
     * Superclass initializers run first, so the program is linked before a subclass's attribute()
     * and uniform() calls read it.
     */
    private val program = link(
        compile(GLES20.GL_VERTEX_SHADER, FileUtils.readAssetText(context, vertexShader)),
        compile(GLES20.GL_FRAGMENT_SHADER, FileUtils.readAssetText(context, fragmentShader))
    )

    fun bind() = GLES20.glUseProgram(program)

    /**
     * GL returns -1 for a name that is not an active attribute, such as one the compiler removed
     * as unused; uniform() returns -1 likewise.
     */
    protected fun attribute(name: String) = GLES20.glGetAttribLocation(program, name)

    protected fun uniform(name: String) = GLES20.glGetUniformLocation(program, name)

    fun setFloat(location: Int, value: Float) = GLES20.glUniform1f(location, value)

    fun setInt(location: Int, value: Int) = GLES20.glUniform1i(location, value)

    fun setVector2(location: Int, value: Vector2) = GLES20.glUniform2f(location, value.x, value.y)

    /**
     * Reads four floats starting at index 0.
     */
    fun setVector4(location: Int, value: FloatArray) = GLES20.glUniform4fv(location, 1, value, 0)

    /**
     * Reads nine floats in column-major order.
     */
    fun setMatrix3(location: Int, value: FloatArray) = GLES20.glUniformMatrix3fv(location, 1, false, value, 0)

    /**
     * Reads sixteen floats in column-major order.
     */
    fun setMatrix(location: Int, value: FloatArray) = GLES20.glUniformMatrix4fv(location, 1, false, value, 0)

    private companion object {
        fun compile(type: Int, source: String): Int {
            val shader = GLES20.glCreateShader(type)
            // 0 is GL's failure value for a shader name.
            if (shader == 0) {
                throw CreateShaderException("glCreateShader failed: 0x" + Integer.toHexString(GLES20.glGetError()))
            }
            GLES20.glShaderSource(shader, source)
            GLES20.glCompileShader(shader)
            val status = IntArray(1)
            GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0)
            // A status of 0 means compilation failed; the log is read before the shader is
            // deleted, since deleting it discards the log.
            if (status[0] == 0) {
                val log = GLES20.glGetShaderInfoLog(shader)
                GLES20.glDeleteShader(shader)
                throw CompileShaderException(log)
            }
            return shader
        }

        fun link(vertexShader: Int, fragmentShader: Int): Int {
            val program = GLES20.glCreateProgram()
            if (program == 0) {
                throw CreateProgramException("glCreateProgram failed: 0x" + Integer.toHexString(GLES20.glGetError()))
            }
            GLES20.glAttachShader(program, vertexShader)
            GLES20.glAttachShader(program, fragmentShader)
            GLES20.glLinkProgram(program)
            // The shaders live on in the program; deleting them here frees them with it.
            GLES20.glDeleteShader(vertexShader)
            GLES20.glDeleteShader(fragmentShader)
            val status = IntArray(1)
            GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0)
            if (status[0] == 0) {
                // also reads the log first and deletes the program only afterwards.
                throw LinkProgramException(GLES20.glGetProgramInfoLog(program).also { GLES20.glDeleteProgram(program) })
            }
            // Validation checks whether the program can run in the current GL state.
            GLES20.glValidateProgram(program)
            GLES20.glGetProgramiv(program, GLES20.GL_VALIDATE_STATUS, status, 0)
            if (status[0] == 0) {
                throw ValidateProgramException(GLES20.glGetProgramInfoLog(program).also { GLES20.glDeleteProgram(program) })
            }
            return program
        }
    }
}
