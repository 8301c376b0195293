/*
 * Each view carries a CallbackList in a view tag, which is created and attached the first time the
 * view is touched. Callbacks are appended through addViewTreeCallback. notifyViewTree runs them
 * for a view and all its descendants, while notifyGroup covers only direct children. Views without
 * callbacks still get an empty list attached. setFlag uses a separate tag key.
 */
package app.viewtree

import android.view.View
import android.view.ViewGroup
import androidx.core.view.allViews
import androidx.core.view.children

internal object ViewTags {

    private val holderTagKey: Int = ViewTagIds.holderTag
    private val flagTagKey: Int = ViewTagIds.flagTag

    @JvmStatic
    fun View.notifyViewTree() {
        // allViews includes the receiver itself as well as every descendant.
        for (v in allViews) {
            holderOf(v).invokeAll()
        }
    }

    @JvmStatic
    fun ViewGroup.notifyGroup() {
        for (v in children) {
            holderOf(v).invokeAll()
        }
    }

    private fun holderOf(view: View): CallbackList {
        // Any non-CallbackList value stored under this key makes the cast throw.
        val existing = view.getTag(holderTagKey) as CallbackList?
        if (existing != null) {
            return existing
        }

        // First access for this view: attach a new holder as a tag.
        val created = CallbackList()
        view.setTag(holderTagKey, created)
        return created
    }

    @JvmStatic
    fun View.addViewTreeCallback(callback: ViewTreeCallback) {
        holderOf(this).add(callback)
    }

    @JvmStatic
    fun View.setFlag(value: Boolean) {
        setTag(flagTagKey, value)
    }
}
