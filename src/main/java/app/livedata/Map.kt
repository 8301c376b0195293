/*
 * The map operator wraps the source and transform in a TransformLiveData.
 */
package app.livedata

/**
 * Returns a lazy view; transform runs on reads or on source changes while observed.
 */
fun <S, T> LiveData<T>.map(transform: (T) -> S): LiveData<S> {
    return TransformLiveData(this, transform)
}
