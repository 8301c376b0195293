/*
 * RemoteCall that asks the connected LocationServiceClient for the last known location, using a
 * default LastLocationRequest built on each call; the client's callback completes the task source
 * when the service answers. It keeps no state, so the single INSTANCE serves every caller.
 */
package app.util;

import android.os.RemoteException;

import com.google.android.gms.common.api.internal.RemoteCall;
import com.google.android.gms.location.LastLocationRequest;
import com.google.android.gms.tasks.TaskCompletionSource;

/**
 * Stateless RemoteCall shared through INSTANCE. Each call builds a fresh request and passes the
 * completion source on to the client.
 */
final class LastLocationCall implements RemoteCall {
    static final LastLocationCall INSTANCE = new LastLocationCall();

    private LastLocationCall() {
    }

    @Override
    public final void accept(Object client, Object completionSource) throws RemoteException {
        ((LocationServiceClient) client).getLastLocation(new LastLocationRequest.Builder().build(), (TaskCompletionSource) completionSource);
    }
}
