/*
 * Declares the Play services API descriptor that GoogleApi uses to reach the location service.
 * When a connection is needed, the builder makes a LocationServiceClient from the context, looper,
 * settings and callbacks it is handed. The client key then lets the framework look up that
 * connected client so that RemoteCalls can run on it.
 */
package app.util;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;
import com.google.android.gms.common.internal.ClientSettings;

/**
 * The location API of Google Play services; GoogleApi connects it through a LocationServiceClient.
 */
final class LocationApi {
    private static final Api.ClientKey<LocationServiceClient> CLIENT_KEY = new Api.ClientKey<>();

    static final Api<Api.ApiOptions.NoOptions> API = new Api<>("LocationServices.API",
            new Api.AbstractClientBuilder<LocationServiceClient, Api.ApiOptions.NoOptions>() {
                @Override
                public LocationServiceClient buildClient(Context context, Looper looper, ClientSettings settings, Api.ApiOptions.NoOptions options, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
                    return new LocationServiceClient(context, looper, settings, callbacks, failedListener);
                }
            }, CLIENT_KEY);

    private LocationApi() {
    }
}
