/*
 * Wraps a source of sources in a FlattenLiveData that follows the latest inner one.
 */
package app.livedata

fun <T> LiveData<LiveData<T>>.flatten(): LiveData<T> {
    return FlattenLiveData(this)
}
