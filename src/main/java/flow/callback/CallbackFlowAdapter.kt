/*
 * Bridges flows to callback consumers. Each connected consumer gets a coroutine on its executor
 * that forwards every emitted value. The coroutine's job is stored in a map keyed by the consumer,
 * so disconnect can cancel it. The lock guards that map across threads.
 */
package flow.callback

import androidx.core.util.Consumer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import java.util.concurrent.Executor
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class CallbackFlowAdapter {
    private val lock = ReentrantLock()
    private val jobs = mutableMapOf<Consumer<*>, Job>()

    // Collects the flow on the executor and hands every value to the consumer; a consumer is connected at most once.
    fun <T> connect(executor: Executor, consumer: Consumer<T>, flow: Flow<T>) {
        lock.withLock {
            if (jobs[consumer] == null) {
                // Each connection gets its own scope; the job is the only handle kept, so
                // cancelling it stops collection for that consumer.
                val coroutineScope = CoroutineScope(executor.asCoroutineDispatcher())
                jobs[consumer] =
                    coroutineScope.launch { flow.collect { value -> consumer.accept(value) } }
            }
        }
    }

    fun disconnect(consumer: Consumer<*>) {
        lock.withLock {
            // Disconnecting an unknown consumer does nothing. After removal, the same consumer can
            // be connected again.
            jobs[consumer]?.cancel()
            jobs.remove(consumer)
        }
    }

}
