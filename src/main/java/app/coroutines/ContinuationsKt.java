/*
 * Static Java helpers over kotlinx.coroutines: one fails a cancellable continuation with an
 * exception, the other pushes a value into a send channel.
 */
package app.coroutines;

import kotlinx.coroutines.CancellableContinuation;
import kotlinx.coroutines.DispatchedTaskKt;
import kotlinx.coroutines.channels.ChannelsKt;
import kotlinx.coroutines.channels.SendChannel;

public final class ContinuationsKt {

    public static final void resumeWithException(CancellableContinuation<?> continuation, Throwable exception) {
        DispatchedTaskKt.resumeWithStackTrace(continuation, exception);
    }

    public static final <E> Object resumeWithValue(SendChannel<? super E> channel, E value) {
        // Blocks the calling thread until the value is sent or the channel closes.
        return ChannelsKt.trySendBlocking(channel, value);
    }
}
