/*
 * Tracks a context's GL objects and runs their release on the GL thread.
 */
package app.render

import java.util.Collections
import java.util.WeakHashMap

/**
 * The GL objects of one renderer's context. Resources register here when built; a disposed one is
 * released at the next commit, on the GL thread, and reset releases every one still alive before
 * the context goes.
 */
class RenderState {
    /**
     * Weak keys let a resource that is dropped without dispose be collected; it then leaves this
     * set without release being called here.
     */
    private val alive = Collections.newSetFromMap(WeakHashMap<RenderResource, Boolean>())
    private val disposed = mutableListOf<RenderResource>()

    @Synchronized
    internal fun register(resource: RenderResource) {
        alive.add(resource)
    }

    @Synchronized
    internal fun dispose(resource: RenderResource) {
        // Only a registered resource not yet disposed is queued, so a second dispose does nothing.
        if (alive.remove(resource)) disposed.add(resource)
    }

    /**
     * Called once a frame on the GL thread.
     */
    fun commit() {
        // The queue is copied and cleared under the lock, then released outside it, so other
        // threads calling dispose are not held up by GL calls.
        val released = synchronized(this) { disposed.toList().also { disposed.clear() } }
        released.forEach { it.release() }
    }

    fun reset() {
        // dispose moves a resource from alive to disposed, so the combined list names each
        // resource once.
        val released = synchronized(this) { (disposed + alive).also { disposed.clear(); alive.clear() } }
        released.forEach { it.release() }
    }
}

/**
 * A GL object of a RenderState. release frees it on the GL thread; dispose may be called anywhere
 * and leaves the release to the state's next commit.
 */
abstract class RenderResource(private val garbageCollector: RenderState) {
    /**
     * Registers itself during construction, before any subclass property is set.
     */
    init {
        garbageCollector.register(this)
    }

    abstract fun release()

    fun dispose() = garbageCollector.dispose(this)
}
