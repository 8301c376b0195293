package app.map.texture

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class ResettableLazy<T, V> (
    private val create: () -> V,
    private val destroy: (V) -> Unit
): ReadOnlyProperty<T, V> {

    private var value: V? = null

    override fun getValue(thisRef: T, property: KProperty<*>): V {
        // A null result is not cached, so create runs again on each read.
        return value
            ?: create().also {
                value = it
            }
    }

    /**
     * The next read after reset builds a new value.
     */
    fun reset() {
        value?.let(destroy)
        value = null
    }
}
