package app.viewtree

internal class CallbackList {
    private val list = ArrayList<ViewTreeCallback>()

    fun add(callback: ViewTreeCallback) {
        list.add(callback)
    }

    fun invokeAll() {
        // Runs the callbacks from last to first.
        var i = list.lastIndex
        // An empty list has lastIndex -1, so nothing runs.
        while (i >= 0) {
            list[i].onNotify()
            i--
        }
    }
}
