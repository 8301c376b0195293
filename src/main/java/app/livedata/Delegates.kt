/*
 * Lets a MutableLiveData back a Kotlin property: reads return its value, and writes go through its
 * setter, so a changed value notifies its observers.
 */
package app.livedata

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

fun <S, T> MutableLiveData<T>.asDelegate(): ReadWriteProperty<S, T> {
    return object : ReadWriteProperty<S, T> {

        override fun getValue(thisRef: S, property: KProperty<*>): T {
            return value
        }

        override fun setValue(thisRef: S, property: KProperty<*>, value: T) {
            this@asDelegate.value = value
        }

    }
}
