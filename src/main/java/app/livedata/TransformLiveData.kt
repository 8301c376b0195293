/*
 * Maps every value of one source through a transform. While observed, TransformActive subscribes
 * to the source, caches the transformed result and notifies observers only when the result differs
 * from the cached one.
 */
package app.livedata

class TransformLiveData<S, T>(
    liveData: LiveData<T>,
    transform: (T) -> S
) : LazyLiveData<S, TransformLiveData.TransformActive<S, T>>() {

    private val source: LiveData<T> = liveData

    private val transform: (T) -> S = transform

    override val value: S
        get() = active?.value ?: transform(source.value)

    override fun createActive(): TransformActive<S, T> {
        return TransformActive(source, transform)
    }

    class TransformActive<S, T>(
        liveData: LiveData<T>,
        transform: (T) -> S
    ) : LazyLiveData.ObserverSet<S>() {

        private val transform: (T) -> S = transform

        private var cachedValue: Wrapper<S>? = null
        private val subscription: MapObservation = liveData.subscribe(object : Observer<T> {
            override fun onChanged(value: T) {
                val newValue = Wrapper(transform(value))

                if (newValue != cachedValue) {
                    cachedValue = newValue

                    forEachObserver { it.onChanged(this@TransformActive.value) }
                }
            }
        })

        val value: S
            get() = cachedValue!!.instance

        override fun onInactive() {
            subscription.cancel()
        }

    }

    /**
     * Wrapping lets a null result differ from having no result yet. Wrapper(5) equals Wrapper(5),
     * so a repeated 5 is not sent again.
     */
    data class Wrapper<S>(
        val instance: S
    )

}
