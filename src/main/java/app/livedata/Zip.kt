/*
 * Pairs two sources in a ZipLiveData that emits their current values together.
 */
package app.livedata

fun <S, T> LiveData<S>.zip(liveData: LiveData<T>): LiveData<Pair<S, T>> {
    return ZipLiveData(this, liveData)
}
