package app.coroutines;

/**
 * Stateless holder of static entry points that only forward their arguments unchanged.
 */
public final class ContinuationsKt {

    public static final void resumeWithException(CancellableTask<?> continuation, Throwable exception) {
        ContinuationSupport.resumeWithException(continuation, exception);
    }

    /**
     * Returns the delegate's result as is, without inspecting it.
     */
    public static final <E> Object resumeWithValue(ValueReceiver<? super E> continuation, E value) {
        return ValueDelivery.resumeWithValue(continuation, value);
    }
}
