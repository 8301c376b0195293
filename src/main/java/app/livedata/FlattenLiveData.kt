/*
 * Follows a LiveData whose values are themselves LiveData, and emits the values of whichever inner
 * source the outer one delivered last. While observed, FlattenActive subscribes to the outer
 * source. Each outer emission cancels the previous inner subscription, subscribes to the new inner
 * source and forwards its values to all observers. When the last observer cancels, both
 * subscriptions end.
 */
package app.livedata

class FlattenLiveData<T>(
    liveData: LiveData<LiveData<T>>
) : LazyLiveData<T, FlattenLiveData.FlattenActive<T>>() {

    private val sources: LiveData<LiveData<T>> = liveData

    override val value: T
        get() = sources.value.value

    override fun createActive(): FlattenActive<T> {
        return FlattenActive(sources)
    }

    class FlattenActive<T>(liveData: LiveData<LiveData<T>>) : ObserverSet<T>() {

        private val outerSubscription: MapObservation
        /**
         * This is declared before init so it is already set when the outer subscribe calls back at
         * once.
         */
        private val sourceObserver = FlattenSourceObserver(this)

        init {
            this.outerSubscription = liveData.subscribe(sourceObserver)
        }

        override fun onInactive() {
            outerSubscription.cancel()
            sourceObserver.innerSubscription?.cancel()
        }

        private class FlattenSourceObserver<T>(
            private val active: FlattenActive<T>
        ) : Observer<LiveData<T>> {

            var innerSubscription: MapObservation? = null

            override fun onChanged(value: LiveData<T>) {
                switchTo(value)
            }

            fun switchTo(value: LiveData<T>) {
                innerSubscription?.cancel()
                innerSubscription = value.subscribe(FlattenEmitter(active))
            }

            private class FlattenEmitter<T>(private val active: FlattenActive<T>) : Observer<T> {

                override fun onChanged(value: T) {
                    active.forEachObserver { it.onChanged(value) }
                }

            }

        }

    }

}
