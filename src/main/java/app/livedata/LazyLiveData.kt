/*
 * Shares one set of upstream subscriptions among all observers of a derived LiveData. The first
 * subscribe builds the subclass's ObserverSet through createActive. Each subscriber is added to
 * its weak map and gets the current value at once, and the returned handle removes it again.
 * Removing the last one calls onInactive and drops the set, so the next subscribe builds a fresh
 * one.
 */
package app.livedata

import java.util.WeakHashMap

abstract class LazyLiveData<T, I : LazyLiveData.ObserverSet<T>> : LiveData<T>() {

    var active: I? = null

    override fun subscribe(observer: Observer<T>): MapObservation {
        val active = this.active ?: createActive().also {
            this.active = it
        }

        active.observers[observer] = this
        observer.onChanged(value)

        return ActiveSubscription(active, observer, this)
    }

    abstract fun createActive(): I

    abstract class ObserverSet<T> {

        val observers: WeakHashMap<Observer<T>, Any> = WeakHashMap()

        fun forEachObserver(closure: (Observer<T>) -> Unit) {
            // A copy is walked, so an observer may subscribe or cancel from its callback.
            observers.keys.toList().forEach(closure)
        }

        abstract fun onInactive()

    }

    private class ActiveSubscription<T, I : ObserverSet<T>>(
        private val activeSet: I,
        private val observer: Observer<T>,
        private val liveData: LazyLiveData<T, I>
    ) : MapObservation {

        override fun cancel() {
            activeSet.observers.remove(observer)

            if (activeSet.observers.isEmpty()) {
                activeSet.onInactive()
                liveData.active = null
            }
        }

    }

}
