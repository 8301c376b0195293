/*
 * Lists the calls that can be made on the location manager service once LocationServiceClient has
 * connected. createServiceInterface supplies either a local implementation or
 * FusedLocationServiceProxy.
 */
package app.util;

import android.location.Location;
import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.common.api.internal.IStatusCallback;
import com.google.android.gms.location.LastLocationRequest;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationSettingsRequest;

/**
 * The location manager service of Google Play services, as FusedLocationServiceProxy calls it.
 */
public interface LocationService extends IInterface {
    Location getLastLocation() throws RemoteException;

    void requestLocationUpdates(LocationUpdateRequest request) throws RemoteException;

    /**
     * LocationServiceClient.getLastLocation goes through this call; the location arrives later on
     * the ServiceCallback binder, not as a return value.
     */
    void requestLocationSettings(LastLocationRequest request, ServiceCallback callback) throws RemoteException;

    void removeLocationUpdates(LocationRequestUpdate locationRequestUpdate, IStatusCallback statusCallback) throws RemoteException;

    void registerLocationUpdates(LocationRequestUpdate locationRequestUpdate, LocationRequest locationRequest, IStatusCallback statusCallback) throws RemoteException;

    void requestLocationSettingsUpdates(LastLocationRequest request, LocationRequestUpdate callback) throws RemoteException;

    /**
     * Carries the add and remove operations for orientation listeners built by
     * LocationServiceClient; the outcome comes back on the request's callback binder.
     */
    void submitRequest(ServiceRequest serviceRequest) throws RemoteException;

    void requestActivityUpdates(LocationSettingsRequest request, RequestCallback callback, String tag) throws RemoteException;
}
