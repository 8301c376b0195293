/*
 * Wraps a map of sources in a CombineLiveData that emits the map of their values.
 */
package app.livedata

fun <K, T> Map<K, LiveData<T>>.combineAll(): LiveData<Map<K, T>> {
    return CombineLiveData(this)
}
