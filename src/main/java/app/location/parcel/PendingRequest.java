/*
 * Bundles a mode number, a LocationRequestInfo, three IBinder handles and a PendingIntent, and
 * writes them to a Parcel as SafeParcel tagged fields with ids 1 to 6. The nested
 * LocationRequestInfo is written by its own writeToParcel inside this object's header, so it
 * carries its own header and length. CREATOR reads the ids back. LocationParcelTest expects mode 1
 * and null for every other field when the parcel holds no fields.
 */
package app.location.parcel;

import android.app.PendingIntent;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

/**
 * A location request waiting to be served, with the binders and PendingIntent that receive its
 * results, parcelled as tagged fields that PendingRequestCreator reads back.
 */
public final class PendingRequest implements Parcelable {
    public static final Parcelable.Creator<PendingRequest> CREATOR = new PendingRequestCreator();

    public final int mode;
    public final LocationRequestInfo locationRequestInfo;
    public final IBinder binder;
    public final PendingIntent pendingIntent;
    public final IBinder secondBinder;
    public final IBinder thirdBinder;

    public PendingRequest(int mode, LocationRequestInfo locationRequestInfo, IBinder binder,
                          PendingIntent pendingIntent, IBinder secondBinder, IBinder thirdBinder) {
        this.mode = mode;
        this.locationRequestInfo = locationRequestInfo;
        this.binder = binder;
        this.pendingIntent = pendingIntent;
        this.secondBinder = secondBinder;
        this.thirdBinder = thirdBinder;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        int start = SafeParcelWriter.beginObjectHeader(dest);
        // The mode is always written, so any value, 0 included, comes back as is instead of the
        // reader's default of 1.
        SafeParcelWriter.writeInt(dest, 1, mode);
        SafeParcelWriter.writeParcelable(dest, 2, locationRequestInfo, flags, false);
        // A null binder is left out because of false. Reading then yields null, which the
        // empty-parcel test expects.
        SafeParcelWriter.writeIBinder(dest, 3, binder, false);
        // The PendingIntent is written with the same flags the caller passed in.
        SafeParcelWriter.writeParcelable(dest, 4, pendingIntent, flags, false);
        SafeParcelWriter.writeIBinder(dest, 5, secondBinder, false);
        SafeParcelWriter.writeIBinder(dest, 6, thirdBinder, false);
        SafeParcelWriter.finishObjectHeader(dest, start);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
