package app.selection

import android.content.Context
import android.graphics.Rect
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import app.gesture.GestureCallbacks
import androidx.core.view.children
import map.geometry.ScreenPointCoordinate

/**
 * Handles selection mode behaviours (e.g single tap, long clicks)
 */
open class SelectionView(
    context: Context,
) : NestedAnnotationLayout(context) {

    /**
     * Pairs a child that contains the focal point with the distance from that point to the centre
     * of the child's hit rect. The smallest distance wins.
     */
    private class HitCandidate(val view: View, val distance: Float)

    /**
     * Children implementing this decide hits themselves. Their hit rect is still used to rank
     * overlapping candidates by distance.
     */
    interface HitTest {
        fun containsPoint(x: Int, y: Int): Boolean
    }

    private val gestureDetector =
        GestureDetector(
            context,
            GestureCallbacks(
                handleSingleTap = ::handleTap,
                handleLongTap = ::handleLongPress
            )
        )
    var multipleSelection: Boolean = false
    /**
     * Every touch event goes to the gesture detector, and its result is returned as consumed or
     * not.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean = gestureDetector.onTouchEvent(event)

    private fun handleTap(position: ScreenPointCoordinate): Boolean = selectViewAt(position, true)

    private fun handleLongPress(position: ScreenPointCoordinate): Boolean = selectViewAt(position, true)

    /**
     * Returns true when the selection would change: the hit view flips, or any other selected
     * child would be cleared. With commit false, nothing is modified.
     */
    open fun selectViewAt(focalPoint: ScreenPointCoordinate, commit: Boolean): Boolean {
        /**
         * Select the view which is under the focal point
         */
        // Decide which view to select based on focal point
        // Only consider children whose hit area contains the provided focal point
        val view = children
            .mapNotNull { view ->
                when (view) {
                    is HitTest -> {
                        // If the view implements custom hit-testing, then use that instead of its hit rect
                        if (view.containsPoint(focalPoint.x.toInt(), focalPoint.y.toInt())) {
                            // The rect is read only after containsPoint accepts. The focal point
                            // may lie outside it.
                            val rect = Rect().also(view::getHitRect)
                            return@mapNotNull view to rect
                        }
                    }

                    else -> {
                        val rect = Rect().also(view::getHitRect)
                        // Float coordinates are truncated toward zero by toInt before testing.
                        if (rect.contains(focalPoint.x.toInt(), focalPoint.y.toInt())) {
                            return@mapNotNull view to rect
                        }
                    }
                }
                // Using Rect to filter out the subviews the focal point is not in
                null
            }
            .map { (view, rect) ->
                // For any possible overlap, the one which is closer to the focal point is the
                // best match (centre is better as a reference rather than say top left corner)
                val drawableCentre = ScreenPointCoordinate(
                    rect.centerX().toFloat(),
                    rect.centerY().toFloat()
                )
                val distFromFocalPoint = (focalPoint - drawableCentre).length
                HitCandidate(view, distFromFocalPoint)
            }
            .minByOrNull { it.distance }?.view

        /**
         * Deselect the others if multiple selection is not activated
         */
        // If multiple selection is NOT active then deselect any other
        var deselected = false
        // With no hit view, every selected child counts as a deselection.
        if (!multipleSelection) {
            children.forEach {
                if (it != view && it.isSelected) {
                    // Without commit, deselected is still set, so the caller learns a change would
                    // happen.
                    if (commit) {
                        it.isSelected = false
                    }
                    deselected = true
                }
            }
        }

        /**
         * Select the chosen item based on the rules above
         */
        view?.let { view ->
            val newSelectionState = if (multipleSelection) !view.isSelected else true
            // This can only match in single selection mode, where the view is already selected.
            // The result then depends on other children alone.
            if (view.isSelected == newSelectionState) {
                return deselected
            }
            if (commit) {
                view.isSelected = newSelectionState
            }
            // Reported even when commit is false.
            return true
        }

        return deselected
    }
}
