/*
 * Holds a settable value and notifies weakly held observers on each change.
 */
package app.livedata

import java.util.WeakHashMap

class MutableLiveData<T>(initialValue: T) : LiveData<T>() {

    private val observers: WeakHashMap<Observer<T>, Any> = WeakHashMap()

    override var value: T = initialValue
        set(value) {
            // The equality check means that setting 3 when the value is already 3 notifies no one.
            if (field != value) {
                field = value
                // A copy of the keys is walked, so callbacks may subscribe or cancel while it
                // runs.
                observers.keys.toList().forEach { it.onChanged(field) }
            }
        }

    override fun subscribe(observer: Observer<T>): MapObservation {
        observers[observer] = this
        observer.onChanged(value)

        return object : MapObservation {
            override fun cancel() {
                observers.remove(observer)
            }
        }
    }

}
