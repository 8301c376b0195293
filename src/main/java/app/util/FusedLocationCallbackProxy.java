/*
 * Client-side FusedLocationCallback that forwards each callback over the binder given to its
 * constructor, under the interface descriptor passed to the base class.
 */
package app.util;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class FusedLocationCallbackProxy extends BaseBinderProxy implements FusedLocationCallback {

    FusedLocationCallbackProxy(IBinder binder) {
        super(binder, "com.google.android.gms.location.internal.IFusedLocationProviderCallback");
    }

    @Override
    public final void onStatusResult(StatusResult statusResult) throws RemoteException {
        Parcel data = obtainData();
        // The result is written into the data parcel before the parcel goes to call with code 1.
        ParcelHelper.writeParcelable(data, statusResult);
        call(1, data);
    }

    @Override
    public final void onCompleted() throws RemoteException {
        // No arguments are written, so only the code, 2 rather than 1, sets this call apart from
        // onStatusResult.
        call(2, obtainData());
    }
}
