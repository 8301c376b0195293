/*
 * Receives each emitted value. fromClosure adapts a lambda by making a new ClosureObserver per
 * call, so two calls never share a map key.
 */
package app.livedata

interface Observer<in T> {

    fun onChanged(value: T)

    companion object {

        fun <T> fromClosure(closure: (T) -> Unit): Observer<T> {
            return ClosureObserver(closure)
        }

        private class ClosureObserver<T>(
            private val closure: (T) -> Unit
        ) : Observer<T> {

            override fun onChanged(value: T) {
                closure.invoke(value)
            }

        }

    }


}
