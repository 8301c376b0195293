/*
 * A single shared Continuation whose then ignores the finished task and returns null; the private
 * constructor keeps INSTANCE the only instance.
 */
package app.util;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;

final class ClientTaskContinuation implements Continuation {
    static final ClientTaskContinuation INSTANCE = new ClientTaskContinuation();
    private ClientTaskContinuation() {
    }
    @Override
    public final Object then(Task task) {
        return null;
    }
}
