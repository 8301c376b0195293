/*
 * Holds a fixed value: each subscriber gets it once, no observers are kept and cancelling does
 * nothing.
 */
package app.livedata

class ValueLiveData<T>(override val value: T) : LiveData<T>() {

    override fun subscribe(observer: Observer<T>): MapObservation {
        observer.onChanged(value)

        return EmptySubscription()
    }

    private class EmptySubscription : MapObservation {

        override fun cancel() {
            // nothing to cancel
        }

    }

}
