/*
 * Client-side LocationService that turns each method into one binder transaction on the given
 * binder. Each method takes a data parcel from obtainData, writes its arguments in a fixed order
 * and passes the parcel to call with a numeric code. Only getLastLocation uses callForResult and
 * reads a reply. The write order and codes must match what the receiving side reads, so reordering
 * writes or changing a code changes what the call means.
 */
package app.util;

import android.location.Location;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.common.api.internal.IStatusCallback;
import com.google.android.gms.location.LastLocationRequest;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationSettingsRequest;

public final class FusedLocationServiceProxy extends BaseBinderProxy implements LocationService {

    FusedLocationServiceProxy(IBinder binder) {
        super(binder, "com.google.android.gms.location.internal.IGoogleLocationManagerService");
    }

    @Override
    public final Location getLastLocation() throws RemoteException {
        // callForResult hands back the reply parcel, and this method both reads it and recycles
        // it.
        Parcel reply = callForResult(7, obtainData());
        Location location = ParcelHelper.readParcelable(reply, Location.CREATOR);
        // The reply is recycled only after the location has been read out of it, since a recycled
        // parcel must not be read.
        reply.recycle();
        return location;
    }

    @Override
    public final void requestLocationUpdates(LocationUpdateRequest request) throws RemoteException {
        Parcel data = obtainData();
        ParcelHelper.writeParcelable(data, request);
        call(59, data);
    }

    @Override
    public final void requestLocationSettings(LastLocationRequest request, ServiceCallback callback) throws RemoteException {
        Parcel data = obtainData();
        ParcelHelper.writeParcelable(data, request);
        // The callback goes in as a binder after the request, so it can be called back across
        // processes rather than copied.
        ParcelHelper.writeBinder(data, callback);
        call(82, data);
    }

    @Override
    public final void removeLocationUpdates(LocationRequestUpdate locationRequestUpdate, IStatusCallback statusCallback) throws RemoteException {
        Parcel data = obtainData();
        ParcelHelper.writeParcelable(data, locationRequestUpdate);
        // The update descriptor comes first and the status callback binder second.
        ParcelHelper.writeBinder(data, statusCallback);
        call(89, data);
    }

    @Override
    public final void registerLocationUpdates(LocationRequestUpdate locationRequestUpdate, LocationRequest locationRequest, IStatusCallback statusCallback) throws RemoteException {
        Parcel data = obtainData();
        ParcelHelper.writeParcelable(data, locationRequestUpdate);
        // Both parcelables come before the status callback binder, and that order must stay fixed.
        ParcelHelper.writeParcelable(data, locationRequest);
        ParcelHelper.writeBinder(data, statusCallback);
        call(88, data);
    }

    @Override
    public final void requestLocationSettingsUpdates(LastLocationRequest request, LocationRequestUpdate callback) throws RemoteException {
        Parcel data = obtainData();
        ParcelHelper.writeParcelable(data, request);
        // Unlike requestLocationSettings, the second argument here is written as a parcelable, not
        // as a binder.
        ParcelHelper.writeParcelable(data, callback);
        call(90, data);
    }

    @Override
    public final void submitRequest(ServiceRequest serviceRequest) throws RemoteException {
        Parcel data = obtainData();
        ParcelHelper.writeParcelable(data, serviceRequest);
        call(75, data);
    }

    @Override
    public final void requestActivityUpdates(LocationSettingsRequest request, RequestCallback callback, String tag) throws RemoteException {
        Parcel data = obtainData();
        ParcelHelper.writeParcelable(data, request);
        // Written as request, callback binder, then the tag.
        ParcelHelper.writeBinder(data, callback);
        data.writeString(tag);
        call(63, data);
    }
}
