/*
 * Works like a flatten that also accepts a null inner source. While observed, SwitchActive
 * subscribes to the outer source. Each outer emission cancels the old inner subscription. If the
 * new source is null, it sends null to all observers; otherwise it subscribes to the new source
 * and forwards its values.
 */
package app.livedata

class SwitchLiveData<T>(
    liveData: LiveData<LiveData<T>?>
) : LazyLiveData<T?, SwitchLiveData.SwitchActive<T>>() {

    private val sources: LiveData<LiveData<T>?> = liveData

    /**
     * A null outer value reads as null here, without touching any inner source.
     */
    override val value: T?
        get() = sources.value?.value

    override fun createActive(): SwitchActive<T> {
        return SwitchActive(sources)
    }

    class SwitchActive<T>(liveData: LiveData<LiveData<T>?>) : LazyLiveData.ObserverSet<T?>() {

        private val outerSubscription: MapObservation
        /**
         * This null initialiser runs before init, so the subscription that init's outer callback
         * stores here is not overwritten.
         */
        private var innerSubscription: MapObservation? = null

        init {
            outerSubscription = liveData.subscribe(SwitchSourceObserver(this))
        }

        override fun onInactive() {
            outerSubscription.cancel()
            innerSubscription?.cancel()
        }

        private class SwitchSourceObserver<T>(
            private val active: SwitchActive<T>
        ) : Observer<LiveData<T>?> {

            override fun onChanged(value: LiveData<T>?) {
                switchTo(value)
            }

            fun switchTo(liveData: LiveData<T>?) {
                active.innerSubscription?.cancel()

                active.innerSubscription = if (liveData == null) {
                    active.forEachObserver { it.onChanged(null) }
                    null
                } else {
                    liveData.subscribe(SwitchEmitter(active))
                }
            }

            private class SwitchEmitter<T>(
                private val active: SwitchActive<T>
            ) : Observer<T> {

                override fun onChanged(value: T) {
                    active.forEachObserver { it.onChanged(value) }
                }

            }

        }

    }

}
