/*
 * A single-method interface, so a Kotlin lambda can stand in for it.
 */
package app.viewtree

/** Run by ViewTags.notifyViewTree and notifyGroup for each view it is added to. */
fun interface ViewTreeCallback {
    fun onNotify()
}
