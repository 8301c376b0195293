/*
 * Connects to the location manager service of Google Play services and runs orientation-listener
 * and last-location calls on it. GmsClient binds using the start action and, once connected, turns
 * the binder into a LocationService through createServiceInterface. addListener and removeListener
 * share a map from listener key to the OrientationListener binder sent to the service, so removal
 * can send back the very binder that was added. Each call wraps its TaskCompletionSource in a
 * callback binder, which completes the source when the service answers.
 */
package app.util;

import android.content.Context;
import android.location.Location;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.IStatusCallback;
import com.google.android.gms.common.api.internal.ListenerHolder;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;
import com.google.android.gms.common.api.internal.TaskUtil;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.GmsClient;
import com.google.android.gms.location.DeviceOrientation;
import com.google.android.gms.location.DeviceOrientationListener;
import com.google.android.gms.location.DeviceOrientationRequest;
import com.google.android.gms.location.LastLocationRequest;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.HashMap;
import java.util.Map;

/**
 * The connection to the location service of Google Play services, which GoogleApi makes for
 * LocationApi.API; the RemoteCalls of FusedLocationClient run on it.
 */
final class LocationServiceClient extends GmsClient<LocationService> {
    private static final int LOCATION_SERVICE_ID = 23;
    /**
     * Every access synchronizes on the map itself. Adding again under the same key replaces the
     * entry, so a later removal sends only the newest binder.
     */
    private final Map<ListenerHolder.ListenerKey<?>, OrientationListener> orientationListeners = new HashMap<>();

    LocationServiceClient(Context context, Looper looper, ClientSettings settings, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
        super(context, looper, LOCATION_SERVICE_ID, settings, callbacks, failedListener);
    }

    @Override
    protected LocationService createServiceInterface(IBinder binder) {
        // A binder in the same process returns its own implementation from queryLocalInterface;
        // only when that is a LocationService is it used directly, otherwise the binder is wrapped
        // in FusedLocationServiceProxy.
        IInterface local = binder.queryLocalInterface(getServiceDescriptor());
        return local instanceof LocationService ? (LocationService) local : new FusedLocationServiceProxy(binder);
    }

    @Override
    protected String getServiceDescriptor() {
        // Also the name queried for a local implementation in createServiceInterface.
        return "com.google.android.gms.location.internal.IGoogleLocationManagerService";
    }

    @Override
    protected String getStartServiceAction() {
        // Intent action that GmsClient uses to bind to the service.
        return "com.google.android.location.internal.GoogleLocationManagerService.START";
    }

    void addListener(ListenerHolder<DeviceOrientationListener> holder, DeviceOrientationRequest request, TaskCompletionSource<Void> source) throws RemoteException {
        OrientationListener listener = new OrientationListener(holder);
        // The listener is recorded before the request is sent, so removeListener can find it even
        // while the add is in flight; if submitRequest throws, the entry stays in the map.
        synchronized (orientationListeners) {
            orientationListeners.put(holder.getListenerKey(), listener);
        }
        // The null result means a successful status completes the source with null, and a failed
        // one completes it with an ApiException.
        getService().submitRequest(new ServiceRequest(ServiceRequest.ADD, request, listener, statusCallback(source, null)));
    }

    /**
     * Completes the source with false for a key that was never added here.
     */
    void removeListener(ListenerHolder.ListenerKey<?> key, TaskCompletionSource<Boolean> source) throws RemoteException {
        OrientationListener listener;
        synchronized (orientationListeners) {
            // Taking the entry out first means a second removal of the same key finds nothing and
            // answers false without calling the service.
            listener = orientationListeners.remove(key);
        }
        if (listener == null) {
            source.trySetResult(false);
            return;
        }
        // No orientation request is needed to remove, because the same binder identifies the
        // listener; a successful status completes the source with true.
        getService().submitRequest(new ServiceRequest(ServiceRequest.REMOVE, null, listener, statusCallback(source, true)));
    }

    void getLastLocation(LastLocationRequest request, TaskCompletionSource<Location> source) throws RemoteException {
        // The service answers on the ServiceCallback binder, which completes the source with the
        // Location or with an ApiException.
        getService().requestLocationSettings(request, new ServiceCallback(source));
    }

    /**
     * Builds a status binder that completes the source with result on success or with an
     * ApiException on failure; because it only tries to set the source, a later answer leaves the
     * first outcome in place.
     */
    private static <T> IBinder statusCallback(TaskCompletionSource<T> source, T result) {
        return new IStatusCallback.Stub() {
            @Override
            public void onResult(Status status) {
                TaskUtil.trySetResultOrApiException(status, result, source);
            }
        };
    }

    /**
     * Binder the service calls with each DeviceOrientation; the holder hands it to its listener.
     */
    private static final class OrientationListener extends Binder {
        private static final String DESCRIPTOR = "com.google.android.gms.location.IDeviceOrientationListener";
        private final ListenerHolder<DeviceOrientationListener> holder;

        OrientationListener(ListenerHolder<DeviceOrientationListener> holder) {
            this.holder = holder;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only transaction code 1 carries an orientation; any other code goes to Binder's
            // default handling.
            if (code != 1) {
                return super.onTransact(code, data, reply, flags);
            }
            // Rejects a parcel whose interface token is not DESCRIPTOR before anything is read
            // from it.
            data.enforceInterface(DESCRIPTOR);
            // A flag followed by the parcelable, as ParcelHelper lays them out; a flag of 0 gives
            // null.
            DeviceOrientation orientation = ParcelHelper.readParcelable(data, DeviceOrientation.CREATOR);
            // The holder hands this notifier its listener; a failed delivery is ignored, since
            // onNotifyListenerFailed does nothing.
            holder.notifyListener(new ListenerHolder.Notifier<DeviceOrientationListener>() {
                @Override
                public void notifyListener(DeviceOrientationListener listener) {
                    listener.onDeviceOrientationChanged(orientation);
                }

                @Override
                public void onNotifyListenerFailed() {
                }
            });
            return true;
        }
    }
}
