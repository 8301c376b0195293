package app.view

import android.view.View
import android.view.ViewGroup
import util.children

object ViewIterables {
    /** The group's child views in order; the same as util.children. */
    @JvmStatic
    fun children(viewGroup: ViewGroup): Sequence<View> = viewGroup.children
}
