/*
 * Full-size text view that shows a centered, bold, two-line development notice over whatever it is
 * added to.
 */
package app.map.overlay

import android.content.Context
import android.graphics.Typeface
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView

class DevWatermarkView(context: Context) : TextView(context) {
  init {
    layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    gravity = Gravity.CENTER
    text = "FOR DEVELOPMENT\nPURPOSES ONLY"
    typeface = Typeface.DEFAULT_BOLD
    textSize = 32f
    // The color is black with partial alpha, so the content behind stays visible.
    setTextColor(0xC0000000.toInt())
  }
}
