/*
 * Parcelable wrapper that folds legacy request options into a single LocationRequest at
 * construction. The constructor copies the given request into a builder, applies each option that
 * is set, and keeps only the built result. Equality, hashing, text and parcel output all come from
 * that one request, which is written as field 1.
 */
package app.util;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.WorkSource;

import com.google.android.gms.common.internal.ClientIdentity;
import com.google.android.gms.common.internal.Objects;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.common.util.WorkSourceUtil;
import com.google.android.gms.location.Granularity;
import com.google.android.gms.location.LocationRequest;

import java.util.Iterator;
import java.util.List;

@Deprecated
public final class LocationRequestInternal extends AbstractSafeParcelable {
    public static final Parcelable.Creator<LocationRequestInternal> CREATOR = new LocationRequestInternalCreator();

    LocationRequest locationRequest;

    /**
     * Any option left at false, null or Long.MAX_VALUE leaves the copied request's matching
     * setting unchanged.
     */
    LocationRequestInternal(LocationRequest locationRequest, List clients, boolean coarse, boolean throttled, boolean waitForAccuracy, boolean bypass, String tag, long timeLimitMillis) {
        LocationRequest.Builder builder = new LocationRequest.Builder(locationRequest);
        WorkSource workSource = null;
        // A null list leaves the builder's work source alone, while an empty list still calls zzc,
        // passing null.
        if (clients != null) {
            if (clients.isEmpty()) {
                workSource = null;
            } else {
                // For example, clients with uids 1001 and 1002 give one WorkSource that holds both
                // entries.
                workSource = new WorkSource();
                Iterator it = clients.iterator();
                while (it.hasNext()) {
                    ClientIdentity entry = (ClientIdentity) it.next();
                    // Each entry adds its uid and packageName to the shared work source.
                    WorkSourceUtil.add(workSource, entry.uid, entry.packageName);
                }
            }
            builder.zzc(workSource);
        }
        if (coarse) {
            builder.setGranularity(Granularity.GRANULARITY_COARSE);
        }
        if (throttled) {
            builder.zza(2);
        }
        if (waitForAccuracy) {
            builder.setWaitForAccurateLocation(true);
        }
        if (bypass) {
            builder.zzb(true);
        }
        // Long.MAX_VALUE means no limit and skips the call; a value of 30000 sets the max update
        // age to 30000 ms.
        if (timeLimitMillis != Long.MAX_VALUE) {
            builder.setMaxUpdateAgeMillis(timeLimitMillis);
        }
        this.locationRequest = builder.build();
    }

    @Deprecated
    public static LocationRequestInternal create(String str, LocationRequest locationRequest) {
        // Every option is at its neutral value, so the result holds only a rebuilt copy of
        // locationRequest.
        return new LocationRequestInternal(locationRequest, null, false, false, false, false, null, Long.MAX_VALUE);
    }

    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof LocationRequestInternal)) {
            return false;
        }
        return Objects.equal(this.locationRequest, ((LocationRequestInternal) obj).locationRequest);
    }

    @Override
    public final int hashCode() {
        // Consistent with equals, because both depend only on the wrapped request.
        return this.locationRequest.hashCode();
    }

    @Override
    public final String toString() {
        return this.locationRequest.toString();
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        // Only the built request is written, so a reader gets the options already folded into it.
        int start = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeParcelable(parcel, 1, this.locationRequest, flags, false);
        SafeParcelWriter.finishObjectHeader(parcel, start);
    }
}
