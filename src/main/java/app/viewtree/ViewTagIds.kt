/*
 * Holds the two id resources used as view-tag keys by ViewTags.
 */
package app.viewtree

import com.norredor.haven.R

/** The view-tag keys of [ViewTags]: id resources, as View.setTag(int, Object) requires. */
internal object ViewTagIds {
    val holderTag: Int = R.id.view_tree_callback_holder
    val flagTag: Int = R.id.view_tree_flag
}
