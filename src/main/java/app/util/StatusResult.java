/*
 * A Result that holds one Status and can be sent as a safe-parcel with the status as field 1.
 */
package app.util;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class StatusResult extends AbstractSafeParcelable implements Result {
    /**
     * One shared success instance, so code reporting success need not create a new one.
     */
    public static final StatusResult DEFAULT = new StatusResult(Status.RESULT_SUCCESS);
    public static final Parcelable.Creator<StatusResult> CREATOR = new StatusResultCreator();
    private final Status status;

    public StatusResult(Status status) {
        this.status = status;
    }

    @Override
    public final Status getStatus() {
        return status;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int start = SafeParcelWriter.beginObjectHeader(parcel);
        // A null status is left out because the flag is false, and StatusResultCreator then reads
        // it back as null.
        SafeParcelWriter.writeParcelable(parcel, 1, status, flags, false);
        SafeParcelWriter.finishObjectHeader(parcel, start);
    }
}
