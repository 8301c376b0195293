/*
 * Small numeric helpers: degree and radian conversion, wrapping angles, the shortest signed turn
 * between angles, linear blends of floats and colours, tiles per zoom, and dp to pixels.
 */
package app.map.texture

import android.content.Context
import android.util.TypedValue
import app.color.Color3
import kotlin.math.PI
import kotlin.math.floor
import kotlin.math.pow

/**
 * Stateless, so a single object holds the helpers.
 */
object AngleUtil {
    fun degreesToRadians(degrees: Double): Double = degrees * PI / 180

    /**
     * Wraps into [−π, π): 3π/2 gives −π/2, and π gives −π.
     */
    fun normalizeAngle(radians: Double): Double = radians - 2 * PI * floor((radians + PI) / (2 * PI))

    /**
     * from at amount 0, to at amount 1.
     */
    fun interpolate(from: Float, to: Float, amount: Float): Float = from + (to - from) * amount

    /**
     * Blends each channel on its own and linearly; amount 0.5 gives the channel-wise midpoint.
     */
    fun mix(from: Color3, to: Color3, amount: Float) = Color3(
        interpolate(from.red, to.red, amount),
        interpolate(from.green, to.green, amount),
        interpolate(from.blue, to.blue, amount)
    )
}

/**
 * Wraps the raw difference, so the sign gives the turn direction: from 170° to −170° in radians is
 * +20°, not −340°.
 */
object AngleDelta {
    /**
     * The shortest signed turn from one angle to the other, in radians within [−π, π).
     */
    fun between(from: Double, to: Double): Double = AngleUtil.normalizeAngle(to - from)
}

/**
 * The shortest signed turn from one bearing to the other, in degrees within [−180, 180): 350 to
 * 10 gives 20.
 */
fun angleDelta(from: Double, to: Double): Double =
    Math.toDegrees(AngleDelta.between(AngleUtil.degreesToRadians(from), AngleUtil.degreesToRadians(to)))

/**
 * Tiles per axis at this zoom, 2^zoom.
 */
val Int.zoomScale: Double
    get() = 2.0.pow(this)

/**
 * Scales by the display's density; on a density-2 display, 8 dp gives 16 px.
 */
fun dpToPx(dp: Float, context: Context): Float =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics)
