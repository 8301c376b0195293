/*
 * RemoteCall that registers a device-orientation listener. It keeps the holder and request given
 * at construction. When the API runs it against a connected LocationServiceClient, addListener
 * records the listener under the holder's key and sends an add request, and the service's status
 * completes the task source.
 */
package app.util;

import android.os.RemoteException;

import com.google.android.gms.common.api.internal.ListenerHolder;
import com.google.android.gms.common.api.internal.RemoteCall;
import com.google.android.gms.location.DeviceOrientationRequest;
import com.google.android.gms.tasks.TaskCompletionSource;

/**
 * Registers the holder's orientation listener for the request through the service client.
 */
final class ListenerRegistrationCall implements RemoteCall {
    private final ListenerHolder holder;
    private final DeviceOrientationRequest request;

    ListenerRegistrationCall(ListenerHolder holder, DeviceOrientationRequest request) {
        this.holder = holder;
        this.request = request;
    }

    @Override
    public final void accept(Object client, Object completionSource) throws RemoteException {
        ((LocationServiceClient) client).addListener(holder, request, (TaskCompletionSource) completionSource);
    }
}
