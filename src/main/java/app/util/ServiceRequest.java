/*
 * Parcels one orientation-listener operation for LocationService.submitRequest as a safe-parcel
 * with ids 1 to 4: the operation, the request, the listener binder and the callback binder.
 * LocationServiceClient builds it with ADD and a request when adding. It builds it with REMOVE and
 * a null request when removing, and the listener binder is the same object both times.
 */
package app.util;

import android.os.IBinder;
import android.os.Parcel;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.location.DeviceOrientationRequest;

/**
 * An orientation update that LocationService.submitRequest sends: add (1) or remove (2) a
 * listener binder; the service reports the outcome to the callback binder.
 */
final class ServiceRequest extends AbstractSafeParcelable {
    static final int ADD = 1;
    static final int REMOVE = 2;
    private final int operation;
    private final DeviceOrientationRequest request;
    private final IBinder listener;
    private final IBinder callback;

    ServiceRequest(int operation, DeviceOrientationRequest request, IBinder listener, IBinder callback) {
        this.operation = operation;
        this.request = request;
        this.listener = listener;
        this.callback = callback;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // finishObjectHeader fills in the length recorded here, so every field must be written
        // between the two calls.
        int start = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeInt(parcel, 1, operation);
        // With false, a null request, as sent for REMOVE, is left out rather than written as an
        // empty field.
        SafeParcelWriter.writeParcelable(parcel, 2, request, flags, false);
        SafeParcelWriter.writeIBinder(parcel, 3, listener, false);
        SafeParcelWriter.writeIBinder(parcel, 4, callback, false);
        SafeParcelWriter.finishObjectHeader(parcel, start);
    }
}
