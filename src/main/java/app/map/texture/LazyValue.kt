/*
 * Property delegate that runs its closure on the first read, caches the result and drops the
 * closure, so the closure runs only once.
 */
package app.map.texture

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class LazyValue<T, V>(closure: () -> V): ReadOnlyProperty<T, V> {
    private var closure: (() -> V)? = closure
    private var value: V? = null

    override fun getValue(thisRef: T, property: KProperty<*>): V {
        val v = value
        val initializer = closure

        if (v == null && initializer != null) {
            return initializer().also {
                value = it
                closure = null
            }
        }
        return v!!
    }
}
