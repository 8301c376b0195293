/*
 * Binder handed to the service with a last-location request. The service calls it with a Status
 * and a Location, which complete the task source with the location or an ApiException.
 * attachInterface lets queryLocalInterface return this object directly to a caller in the same
 * process.
 */
package app.util;

import android.location.Location;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.TaskUtil;
import com.google.android.gms.tasks.TaskCompletionSource;

/**
 * Binder through which the service answers a last-location request: a Status, then the Location,
 * which complete the task source.
 */
public final class ServiceCallback extends Binder implements IInterface {
    private static final String DESCRIPTOR = "com.google.android.gms.location.internal.ILocationStatusCallback";
    private final TaskCompletionSource<Location> source;

    ServiceCallback(TaskCompletionSource<Location> source) {
        this.source = source;
        attachInterface(this, DESCRIPTOR);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Only code 1 is answered here; other codes go to Binder's own handling.
        if (code != 1) {
            return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface(DESCRIPTOR);
        Status status = ParcelHelper.readParcelable(data, Status.CREATOR);
        // Read in the order written: status first, then location, each behind its flag.
        Location location = ParcelHelper.readParcelable(data, Location.CREATOR);
        // Only tries to set the source, so a repeated answer leaves the first result in place.
        TaskUtil.trySetResultOrApiException(status, location, source);
        return true;
    }
}
