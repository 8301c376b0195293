/*
 * Rebuilds a LocationUpdateRequest from a safe-parcel. The object header gives the end position,
 * and each field header after it is dispatched on its id until that end. Fields may come in any
 * order, and a field that never appears keeps its default of 0 or null. An id with no case, such
 * as 7, is skipped by its recorded size, so parcels carrying extra fields still read.
 */
package app.util;

import android.app.PendingIntent;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/**
 * Reverses LocationUpdateRequest.writeToParcel: field ids 1 to 6 and 8.
 */
public final class LocationUpdateRequestCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        int version = 0;
        LocationRequestInternal request = null;
        IBinder locationCallback = null;
        PendingIntent pendingIntent = null;
        IBinder listener = null;
        IBinder callback = null;
        String clientTag = null;
        // Stops at this object's end even when the parcel holds more data after it.
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                case 1:
                    version = SafeParcelReader.readInt(parcel, header);
                    break;
                case 2:
                    request = SafeParcelReader.createParcelable(parcel, header, LocationRequestInternal.CREATOR);
                    break;
                case 3:
                    locationCallback = SafeParcelReader.readIBinder(parcel, header);
                    break;
                case 4:
                    pendingIntent = SafeParcelReader.createParcelable(parcel, header, PendingIntent.CREATOR);
                    break;
                case 5:
                    listener = SafeParcelReader.readIBinder(parcel, header);
                    break;
                case 6:
                    callback = SafeParcelReader.readIBinder(parcel, header);
                    break;
                case 8:
                    clientTag = SafeParcelReader.createString(parcel, header);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }
        // Throws when the read position is not exactly the end recorded in the object header.
        SafeParcelReader.ensureAtEnd(parcel, end);
        // The constructor takes listener before pendingIntent, the reverse of their field ids 5
        // and 4.
        return new LocationUpdateRequest(version, request, locationCallback, listener, pendingIntent, callback, clientTag);
    }

    @Override
    public final Object[] newArray(int size) {
        return new LocationUpdateRequest[size];
    }
}
