/*
 * Parcelable location update request that carries a version, a LocationRequestInternal, an
 * optional PendingIntent, a tag and up to three callbacks received as raw binders. The constructor
 * turns each binder into a typed interface once, and writeToParcel turns each back into its
 * binder. Fields 3, 5 and 6 therefore hold binders in the parcel, never the wrapper objects.
 */
package app.util;

import android.app.PendingIntent;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.location.zzv;
import com.google.android.gms.location.zzw;
import com.google.android.gms.location.zzy;
import com.google.android.gms.location.zzz;

@Deprecated
public final class LocationUpdateRequest extends AbstractSafeParcelable {
    public static final Parcelable.Creator<LocationUpdateRequest> CREATOR = new LocationUpdateRequestCreator();
    private final int version;
    private final LocationRequestInternal request;
    private final zzz locationCallback;
    private final PendingIntent pendingIntent;
    private final zzw listener;
    private final FusedLocationCallback callback;
    private final String clientTag;

    LocationUpdateRequest(int version, LocationRequestInternal request, IBinder locationCallbackBinder, IBinder listenerBinder, PendingIntent pendingIntent, IBinder callbackBinder, String clientTag) {
        this.version = version;
        this.request = request;
        FusedLocationCallback fusedCallback = null;
        // A null binder stays null, and a non-null one is wrapped by zzy.zzb.
        this.locationCallback = locationCallbackBinder != null ? zzy.zzb(locationCallbackBinder) : null;
        this.pendingIntent = pendingIntent;
        this.listener = listenerBinder != null ? zzv.zzb(listenerBinder) : null;
        if (callbackBinder != null) {
            // If the binder is in this process and already implements FusedLocationCallback, that
            // object is used directly; otherwise a FusedLocationCallbackProxy sends calls over the
            // binder.
            IInterface localInterface = callbackBinder.queryLocalInterface("com.google.android.gms.location.internal.IFusedLocationProviderCallback");
            if (localInterface instanceof FusedLocationCallback) {
                fusedCallback = (FusedLocationCallback) localInterface;
            } else {
                fusedCallback = new FusedLocationCallbackProxy(callbackBinder);
            }
        }
        this.callback = fusedCallback;
        this.clientTag = clientTag;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int start = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeInt(parcel, 1, this.version);
        SafeParcelWriter.writeParcelable(parcel, 2, this.request, flags, false);
        IBinder callbackBinder = null;
        // asBinder is called only on a non-null callback, and a null one is left out because the
        // flag is false.
        SafeParcelWriter.writeIBinder(parcel, 3, this.locationCallback == null ? null : this.locationCallback.asBinder(), false);
        SafeParcelWriter.writeParcelable(parcel, 4, this.pendingIntent, flags, false);
        SafeParcelWriter.writeIBinder(parcel, 5, this.listener == null ? null : this.listener.asBinder(), false);
        if (this.callback != null) {
            callbackBinder = this.callback.asBinder();
        }
        SafeParcelWriter.writeIBinder(parcel, 6, callbackBinder, false);
        SafeParcelWriter.writeString(parcel, 8, this.clientTag, false);
        SafeParcelWriter.finishObjectHeader(parcel, start);
    }
}
