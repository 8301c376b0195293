/*
 * Describes a 256 by 256 colour table indexed by phase along x and elevation along y, with
 * subclasses supplying entries through argbAt or as a whole bitmap. sample blends neighbouring
 * entries at normalised coordinates, and tintColor passes each channel of a colour through it at
 * one phase. GradientPalette derives every entry from a formula.
 */
package app.map

import android.graphics.Bitmap
import android.graphics.Color
import app.color.Color3
import app.map.texture.AngleUtil
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.pow
import kotlin.math.roundToInt

abstract class TerrainPalette {
	val width = 256
	val height = 256

	companion object {
		private fun Int.toColor(): Color3 = Color3(
			red = android.graphics.Color.red(this) / 255f,
			green = android.graphics.Color.green(this) / 255f,
			blue = android.graphics.Color.blue(this) / 255f
		)
	}

	abstract fun createBitmap(): Bitmap
	abstract fun argbAt(x: Int, y: Int): Int

	// Bilinear lookup of the palette at normalised coordinates.
	fun sample(phase: Float, elevation: Float): Color3 {
		// Scaling by 255 maps 0..1 onto the full index range. For example, phase 0.5 gives wf
		// 127.5, so w is 127 with weight 0.5 towards 128.
		val wf = phase * (width - 1)
		val hf = elevation * (height - 1)
		val w = floor(wf).toInt()
		val h = floor(hf).toInt()
		val c0 = argbAt(w, h).toColor()

		return when {
			// Whole-number coordinates skip the neighbour reads, so 1.0, which scales to exactly
			// 255, never reads index 256.
			wf == floor(wf) && hf == floor(hf) -> c0
			wf == floor(wf) -> {
				val h2 = h + 1
				val c1 = argbAt(w, h2).toColor()
				val hFactor = hf - h
				AngleUtil.mix(c0, c1, hFactor)
			}
			hf == floor(hf) -> {
				val w2 = w + 1
				val c1 = argbAt(w2, h).toColor()
				val wFactor = wf - w
				AngleUtil.mix(c0, c1, wFactor)
			}
			else -> {
				val w2 = w + 1
				val cRight = argbAt(w2, h).toColor()
				val cBelow = argbAt(w, h + 1).toColor()
				val cBelowRight = argbAt(w2, h + 1).toColor()
				val cAbove = AngleUtil.mix(c0, cRight, wf - w)
				val cBelowInterpolated = AngleUtil.mix(cBelow, cBelowRight, wf - w)
				AngleUtil.mix(cAbove, cBelowInterpolated, hf - h)
			}
		}
	}

	/**
	 * Each output channel samples at that channel's value as elevation, so a red of 0.2 takes the
	 * red of the palette entry at elevation 0.2.
	 */
	fun tintColor(color: Color3, phase: Float): Color3 {
		return Color3(
			red = this.sample(phase, color.red).red,
			green = this.sample(phase, color.green).green,
			blue = this.sample(phase, color.blue).blue
		)
	}

	object GradientPalette : TerrainPalette() {

		fun shade(x: Int): Color3 {
			// f rises along a cosine curve from 0 at x 0 to 1 at x 255. The exponents 1 + s then
			// run from 1 on every channel, a grey ramp, up to 6, 4 and 2 for red, green and blue.
			val f = 0.5f - cos(x / 255f * PI.toFloat()) * 0.5f
			return Color3(5 * f, 3 * f, f)
		}

		override fun createBitmap(): Bitmap {
			val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
			(0 until width).forEach { w ->
				val s = shade(w)
				(0 until height).forEach { h ->
					val level = h / 255f * 0.9f
					val r_01 = level.pow(1 + s.red)
					val g_01 = level.pow(1 + s.green)
					val b_01 = level.pow(1 + s.blue)
					// Dividing by 0.9 undoes the 0.9 cap on level. For example, in column 0 at h
					// 255, 0.9 to the power 1 gives exactly 255.
					bitmap.setPixel(w, h, Color.rgb(
						(r_01 * 255 / 0.9f).roundToInt(),
						(g_01 * 255 / 0.9f).roundToInt(),
						(b_01 * 255 / 0.9f).roundToInt()
					))
				}
			}
			return bitmap
		}

		/**
		 * This matches the pixel createBitmap writes, computed without allocating a bitmap.
		 */
		override fun argbAt(x: Int, y: Int): Int {
			val s = shade(x)
			val level = y / 255f * 0.9f
			return Color.argb(255,
				(level.pow(1 + s.red) * 255 / 0.9f).roundToInt(),
				(level.pow(1 + s.green) * 255 / 0.9f).roundToInt(),
				(level.pow(1 + s.blue) * 255 / 0.9f).roundToInt()
			)
		}
	}
}
