/*
 * A GoogleApi client for device orientation updates, built on LocationApi.API with no options and
 * default settings. Registering wraps the listener and its executor in a ListenerHolder and gives
 * doRegisterEventListener a pair of register and unregister calls bound to that holder. Removal
 * finds the registration again by a key built from the listener and the same simple class name, so
 * it must be given the same listener instance that was registered.
 */
package app.util;

import android.content.Context;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.common.api.internal.ListenerHolder;
import com.google.android.gms.common.api.internal.ListenerHolders;
import com.google.android.gms.common.api.internal.RegistrationMethods;
import com.google.android.gms.location.DeviceOrientationListener;
import com.google.android.gms.location.DeviceOrientationRequest;
import com.google.android.gms.location.FusedOrientationProviderClient;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.Executor;

public final class FusedLocationClient extends GoogleApi<Api.ApiOptions.NoOptions> implements FusedOrientationProviderClient {
    public FusedLocationClient(Context context) {
        super(context, LocationApi.API, Api.ApiOptions.NO_OPTIONS, GoogleApi.Settings.DEFAULT_SETTINGS);
    }

    @Override
    public final Task<Void> requestOrientationUpdates(DeviceOrientationRequest request, Executor executor, DeviceOrientationListener callback) {
        // The holder ties the callback to its executor. Its key is built from the same callback
        // and simple class name, and removeOrientationUpdates() rebuilds that key to find this registration.
        ListenerHolder holder = ListenerHolders.createListenerHolder(callback, executor, DeviceOrientationListener.class.getSimpleName());
        // ListenerRegistrationCall gets the holder and the request, and ListenerRemovalCall gets
        // the same holder, so both calls act on one registration; the method key is passed through
        // as is.
        return doRegisterEventListener(RegistrationMethods.builder().register(new ListenerRegistrationCall(holder, request)).unregister(new ListenerRemovalCall(holder)).withHolder(holder).setMethodKey(2434).build());
    }

    @Override
    public final Task<Void> removeOrientationUpdates(DeviceOrientationListener callback) {
        // The unregister task is continued with Runnable::run, which runs the continuation on
        // whichever thread completes the task, and NullTaskContinuation maps the result to null to
        // give a Task<Void>.
        return doUnregisterEventListener(ListenerHolders.createListenerKey(callback, DeviceOrientationListener.class.getSimpleName()), 2440).continueWith(Runnable::run, NullTaskContinuation.INSTANCE);
    }

    @Override
    protected final String getApiFallbackAttributionTag(Context context) {
        // Returning null supplies no fallback attribution tag for this API.
        return null;
    }
}
