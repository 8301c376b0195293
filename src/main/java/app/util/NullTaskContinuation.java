/*
 * A single shared Continuation whose then ignores the task and returns null; FusedLocationClient
 * uses it to turn the unregister result into a Task<Void>.
 */
package app.util;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;

final class NullTaskContinuation implements Continuation {
    static final NullTaskContinuation INSTANCE = new NullTaskContinuation();

    private NullTaskContinuation() {
    }

    @Override
    public final Object then(Task task) {
        return null;
    }
}
