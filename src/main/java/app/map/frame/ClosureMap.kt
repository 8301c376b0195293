package app.map.frame

/**
 * Bridges a zero-argument getter closure into a one-argument transform, returning a new zero-argument getter.
 */
internal fun <S, T> (() -> S).mapClosure(closure: (S) -> T): () -> T {
    return object : () -> T {
        override fun invoke(): T {
            // The source getter runs on every call; nothing is cached.
            val sourceValue = this@mapClosure()
            return closure(sourceValue)
        }
    }
}
