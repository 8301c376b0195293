package app.map.texture

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class ResettableLazy<T, V> (
    private val closure: () -> V,
    private val clear: (V) -> Unit
): ReadOnlyProperty<T, V> {

    private var value: V? = null

    override fun getValue(thisRef: T, property: KProperty<*>): V {
        // A null result is not cached, so closure runs again on each read.
        return value
            ?: closure().also {
                value = it
            }
    }

    /**
     * The next read after dispose builds a new value.
     */
    fun dispose() {
        value?.let(clear)
        value = null
    }
}
