/*
 * RemoteCall that unregisters the orientation listener its holder points to. It passes the
 * holder's key to LocationServiceClient.removeListener, which completes the task source with true
 * once the service confirms, or with false at once if that key was never registered on the client.
 */
package app.util;

import android.os.RemoteException;

import com.google.android.gms.common.api.internal.ListenerHolder;
import com.google.android.gms.common.api.internal.RemoteCall;
import com.google.android.gms.tasks.TaskCompletionSource;

/**
 * Removes the holder's listener through the service client.
 */
final class ListenerRemovalCall implements RemoteCall {
    private final ListenerHolder holder;

    ListenerRemovalCall(ListenerHolder holder) {
        this.holder = holder;
    }

    @Override
    public final void accept(Object client, Object completionSource) throws RemoteException {
        TaskCompletionSource taskSource = (TaskCompletionSource) completionSource;
        LocationServiceClient serviceClient = (LocationServiceClient) client;
        ListenerHolder.ListenerKey key = this.holder.getListenerKey();
        // With no key, nothing is sent and this call does not complete the task source.
        if (key != null) {
            serviceClient.removeListener(key, taskSource);
        }
    }
}
