/*
 * Reads a LocationRequestUpdate from a safe-parcel using the ids that writeToParcel writes: 1
 * version, 2 and 3 binders, 4 PendingIntent, 6 package name. The nested checks act as a switch on
 * the field id, and any other id is skipped. Absent fields stay null, and the version stays 0.
 */
package app.util;

import android.app.PendingIntent;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class LocationRequestUpdateCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        IBinder clientCallback = null;
        IBinder serviceCallback = null;
        PendingIntent pendingIntent = null;
        String packageName = null;
        int version = 0;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            int fieldId = SafeParcelReader.getFieldId(header);
            if (fieldId != 1) {
                if (fieldId != 2) {
                    if (fieldId != 3) {
                        if (fieldId != 4) {
                            if (fieldId != 6) {
                                SafeParcelReader.skipUnknownField(parcel, header);
                            } else {
                                packageName = SafeParcelReader.createString(parcel, header);
                            }
                        } else {
                            pendingIntent = SafeParcelReader.createParcelable(parcel, header, PendingIntent.CREATOR);
                        }
                    } else {
                        serviceCallback = SafeParcelReader.readIBinder(parcel, header);
                    }
                } else {
                    clientCallback = SafeParcelReader.readIBinder(parcel, header);
                }
            } else {
                version = SafeParcelReader.readInt(parcel, header);
            }
        }
        // Checks that reading stopped exactly at the end offset from the header.
        SafeParcelReader.ensureAtEnd(parcel, end);
        // For example, an object made by forCallbackOnly reads back as version 4 with only
        // serviceCallback set.
        return new LocationRequestUpdate(version, clientCallback, serviceCallback, pendingIntent, packageName);
    }

    @Override
    public final Object[] newArray(int size) {
        return new LocationRequestUpdate[size];
    }
}
