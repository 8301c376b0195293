/*
 * Checks ViewTags callbacks on a three-level view tree: notifyViewTree runs the callbacks of every
 * view in the tree, and notifyGroup runs only those of the group's direct children.
 */
package app.viewtree

import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import app.viewtree.ViewTags.addViewTreeCallback
import app.viewtree.ViewTags.notifyGroup
import app.viewtree.ViewTags.notifyViewTree
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ViewTagsTest {
    @Test
    fun callbacksRunOnEveryViewOfTheTreeAndOnTheGroupsChildren() {
        val context = RuntimeEnvironment.getApplication()
        val leaf = TextView(context)
        val inner = LinearLayout(context).apply { addView(leaf) }
        val root = FrameLayout(context).apply { addView(inner) }
        val notified = mutableListOf<String>()
        fun View.record(name: String) = addViewTreeCallback { notified += name }
        root.record("root")
        inner.record("inner")
        leaf.record("leaf 1")
        // A second callback on the same view is kept alongside the first.
        leaf.record("leaf 2")

        root.notifyViewTree()
        // Parents run before their children, and on a single view the callback added last runs
        // first.
        assertEquals(listOf("root", "inner", "leaf 2", "leaf 1"), notified)
        notified.clear()
        root.notifyGroup()
        // Neither the group itself nor its grandchild is notified, only its direct child.
        assertEquals(listOf("inner"), notified)
    }
}
