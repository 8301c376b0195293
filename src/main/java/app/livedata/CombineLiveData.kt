/*
 * Merges a keyed map of sources into one LiveData whose value is a keyed map of their values. On
 * first subscribe the base class builds a CombineActive, which subscribes to each source. Every
 * source emission writes its key into one mutable map and sends that same map instance to all
 * current observers.
 */
package app.livedata

class CombineLiveData<K, T>(
    liveData: Map<K, LiveData<T>>
) : LazyLiveData<Map<K, T>, CombineLiveData.CombineActive<K, T>>() {

    private val sources = liveData

    override val value: Map<K, T>
        get() = sources.mapValues { it.value.value }

    override fun createActive(): CombineActive<K, T> {
        return CombineActive(sources)
    }

    class CombineActive<K, T>(liveData: Map<K, LiveData<T>>) : LazyLiveData.ObserverSet<Map<K, T>>() {

        /**
         * This must be initialised before subscriptions, since a source may call back during
         * subscribe and write here.
         */
        private val values = mutableMapOf<K, T>()

        private val subscriptions = liveData.map { it.value.subscribe(CombineSourceObserver(this, it.key)) }

        override fun onInactive() {
            subscriptions.forEach(MapObservation::cancel)
        }

        private class CombineSourceObserver<K, T>(
            private val active: CombineActive<K, T>,
            private val key: K
        ) : Observer<T> {

            private var firstUpdate = true

            override fun onChanged(value: T) {
                active.values[key] = value

                active.forEachObserver { it.onChanged(active.values) }
            }

        }

    }

}
