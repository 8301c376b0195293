/*
 * Wraps a source of nullable sources in a SwitchLiveData that follows the latest one.
 */
package app.livedata

fun <T> LiveData<LiveData<T>?>.switchMap(): LiveData<T?> {
    return SwitchLiveData(this)
}
