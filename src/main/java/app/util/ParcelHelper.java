/*
 * Shared by the proxies and callbacks so both sides agree on the layout: readParcelable and
 * writeParcelable use the same 0-or-1 flag before a value.
 */
package app.util;

import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Arguments as the remote interfaces carry them: a parcelable after a flag that tells whether one
 * follows, a callback as its binder.
 */
final class ParcelHelper {
    private ParcelHelper() {
    }

    static <T> T readParcelable(Parcel parcel, Parcelable.Creator<T> creator) {
        // A flag of 0 gives null without calling the creator; any other value reads the object.
        return parcel.readInt() == 0 ? null : creator.createFromParcel(parcel);
    }

    static void writeParcelable(Parcel parcel, Parcelable value) {
        if (value == null) {
            parcel.writeInt(0);
        } else {
            parcel.writeInt(1);
            value.writeToParcel(parcel, 0);
        }
    }

    static void writeBinder(Parcel parcel, IInterface value) {
        // A null interface writes a null binder.
        parcel.writeStrongBinder(value == null ? null : value.asBinder());
    }
}
