/*
 * Rebuilds a LocationRequestInternal from a safe-parcel. It reads field ids in any order into
 * locals that start at neutral defaults, then calls the constructor, which applies every set
 * option to the request. Ids it does not handle are skipped, so extra fields do not stop the read.
 */
package app.util;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.ClientIdentity;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.location.LocationRequest;

import java.util.ArrayList;

public final class LocationRequestInternalCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        // validateObjectHeader returns the end offset that bounds the read loop below.
        int end = SafeParcelReader.validateObjectHeader(parcel);
        LocationRequest locationRequest = null;
        ArrayList clients = null;
        boolean coarse = false;
        boolean throttled = false;
        boolean waitForAccuracy = false;
        String tag = null;
        boolean bypass = false;
        // This matches the constructor's no-limit value, so when field 14 is absent the max update
        // age stays unset.
        long timeLimitMillis = Long.MAX_VALUE;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                case 1:
                    locationRequest = SafeParcelReader.createParcelable(parcel, header, LocationRequest.CREATOR);
                    break;
                case 5:
                    clients = SafeParcelReader.createTypedList(parcel, header, ClientIdentity.CREATOR);
                    break;
                case 8:
                    coarse = SafeParcelReader.readBoolean(parcel, header);
                    break;
                case 9:
                    throttled = SafeParcelReader.readBoolean(parcel, header);
                    break;
                case 11:
                    waitForAccuracy = SafeParcelReader.readBoolean(parcel, header);
                    break;
                case 12:
                    bypass = SafeParcelReader.readBoolean(parcel, header);
                    break;
                case 13:
                    tag = SafeParcelReader.createString(parcel, header);
                    break;
                case 14:
                    timeLimitMillis = SafeParcelReader.readLong(parcel, header);
                    break;
                default:
                    // Skipping moves past the field's payload so the next header is read from the
                    // right position.
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }
        // Checks that reading stopped exactly at the end offset from the header.
        SafeParcelReader.ensureAtEnd(parcel, end);
        // writeToParcel writes only field 1, so an object read back from it gets default options
        // here, with its settings already inside the request.
        return new LocationRequestInternal(locationRequest, clients, coarse, throttled, waitForAccuracy, bypass, tag, timeLimitMillis);
    }

    @Override
    public final Object[] newArray(int size) {
        return new LocationRequestInternal[size];
    }
}
