package app.util;

import android.content.Context;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.common.api.internal.ListenerHolder;
import com.google.android.gms.common.api.internal.ListenerHolders;
import com.google.android.gms.common.api.internal.RegistrationMethods;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.Executor;

/**
 * GoogleApi client bound to LocationApi.API, with no options and default settings.
 */
public final class FusedLocationClient extends GoogleApi implements rd.f_2 {
    public FusedLocationClient(Context context) {
        super(context, LocationApi.API, Api.ApiOptions.NO_OPTIONS, GoogleApi.Settings.DEFAULT_SETTINGS);
    }

    @Override
    public final Task<Void> b(rd.c_2 locationRequest, Executor executor, rd.b_2 callback) {
        // The holder ties the callback to its executor. Its key is built from the same callback
        // and simple class name, and c() rebuilds that key to find this registration.
        ListenerHolder holder = ListenerHolders.createListenerHolder(callback, executor, rd.b_2.class.getSimpleName());
        return doRegisterEventListener(RegistrationMethods.builder().register(new ListenerRegistrationCall(holder, locationRequest)).unregister(new ListenerRemovalExecutor(holder)).withHolder(holder).setMethodKey(2434).build());
    }

    @Override
    public final Task<Void> c(rd.b_2 callback) {
        // Runnable::run maps the unregister result to null on the completing thread.
        return doUnregisterEventListener(ListenerHolders.createListenerKey(callback, rd.b_2.class.getSimpleName()), 2440).continueWith(Runnable::run, NullTaskContinuation.INSTANCE);
    }

    @Override
    protected final String getApiFallbackAttributionTag(Context context) {
        return null;
    }
}
