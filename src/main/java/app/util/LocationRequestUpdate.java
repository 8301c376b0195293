/*
 * Parcelable description of a location update registration: a version, two optional binders, an
 * optional PendingIntent and a package name. The factory methods fill different slots, version 2
 * for a client plus listener and version 4 for a callback only. writeToParcel writes each slot
 * under a fixed id, with no id 5.
 */
package app.util;

import android.app.PendingIntent;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import com.google.android.gms.location.zzw;

public final class LocationRequestUpdate extends AbstractSafeParcelable {
    public static final Parcelable.Creator<LocationRequestUpdate> CREATOR = new LocationRequestUpdateCreator();
    private final int version;
    private final IBinder clientCallback;
    private final IBinder serviceCallback;
    private final PendingIntent pendingIntent;
    private final String packageName;

    LocationRequestUpdate(int version, IBinder clientCallback, IBinder serviceCallback, PendingIntent pendingIntent, String packageName) {
        this.version = version;
        this.clientCallback = clientCallback;
        this.serviceCallback = serviceCallback;
        this.pendingIntent = pendingIntent;
        this.packageName = packageName;
    }

    public static LocationRequestUpdate forClient(IInterface client, zzw listener, String packageName) {
        IBinder clientBinder;
        // A null client gives a null binder, while a non-null one is cast straight to IBinder, so
        // it must itself be a binder.
        if (client == null) {
            clientBinder = null;
        } else {
            clientBinder = (IBinder) client;
        }
        // The listener is cast to IBinder as well, and no PendingIntent is set.
        return new LocationRequestUpdate(2, clientBinder, (IBinder) listener, null, packageName);
    }

    public static LocationRequestUpdate forCallbackOnly(ServiceCallback callback) {
        // Only the service callback slot is filled; the client binder, PendingIntent and package
        // name stay null.
        return new LocationRequestUpdate(4, null, callback, null, null);
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int start = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeInt(parcel, 1, this.version);
        // With the last argument false, a null value is left out of the parcel rather than written
        // as null.
        SafeParcelWriter.writeIBinder(parcel, 2, this.clientCallback, false);
        SafeParcelWriter.writeIBinder(parcel, 3, this.serviceCallback, false);
        SafeParcelWriter.writeParcelable(parcel, 4, this.pendingIntent, flags, false);
        SafeParcelWriter.writeString(parcel, 6, this.packageName, false);
        SafeParcelWriter.finishObjectHeader(parcel, start);
    }
}
