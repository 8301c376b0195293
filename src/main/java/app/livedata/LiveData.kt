/*
 * Base for observable values: subscribe emits through an Observer, and observe passes the new
 * subscription to a LifecycleOwner and returns its handle.
 */
package app.livedata

abstract class LiveData<out T> {

    abstract val value: T

    abstract fun subscribe(observer: Observer<T>): MapObservation

    fun observe(lifecycleOwner: LifecycleOwner, observer: Observer<T>): ObservationHandle {
        return lifecycleOwner.register(subscribe(observer))
    }

    fun observeClosure(lifecycleOwner: LifecycleOwner, closure: (T) -> Unit): ObservationHandle {
        return observe(lifecycleOwner, Observer.fromClosure(closure))
    }

}
