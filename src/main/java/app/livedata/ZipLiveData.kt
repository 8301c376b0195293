package app.livedata

/**
 * TODO: Add multiple zip types, e.g. one that returns null while any of the are null
 * TODO: we might want to return a list of nullables and we could implement awaitAll from that
 */
class ZipLiveData<S, T>(
    firstLiveData: LiveData<S>,
    secondLiveData: LiveData<T>
) : LazyLiveData<Pair<S, T>, ZipLiveData.ZipActive<S, T>>() {

    private val first: LiveData<S> = firstLiveData

    private val second: LiveData<T> = secondLiveData

    override fun createActive(): ZipActive<S, T> {
        return ZipActive(this)
    }

    class ZipActive<S, T>(
        zip: ZipLiveData<S, T>
    ) : LazyLiveData.ObserverSet<Pair<S, T>>() {

        private val firstSubscription = zip.first.subscribe(object : Observer<S> {
            override fun onChanged(value: S) {
                // Each side's change re-reads both sources rather than using the passed value.
                forEachObserver { it.onChanged(zip.value) }
            }
        })

        private val secondSubscription = zip.second.subscribe(object : Observer<T> {
            override fun onChanged(value: T) {
                forEachObserver { it.onChanged(zip.value) }
            }
        })

        /**
         * Both sides are cancelled together when the last observer leaves.
         */
        override fun onInactive() {
            firstSubscription.cancel()
            secondSubscription.cancel()
        }

    }

    override val value: Pair<S, T>
        get() = first.value to second.value

}
