/*
 * Rebuilds a PendingRequest from a SafeParcel-encoded Parcel, using the same header, field-loop
 * and end-check pattern as the LocationRequestInfo creator. Field 1 is an int read into mode,
 * field 2 is a nested LocationRequestInfo, fields 3, 5 and 6 are raw binders and field 4 is a
 * PendingIntent. Unknown ids are skipped.
 */
package app.location.parcel;

import android.app.PendingIntent;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class PendingRequestCreator implements Parcelable.Creator {
    @Override // android.os.Parcelable.Creator
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        LocationRequestInfo locationRequestInfo = null;
        IBinder binder = null;
        PendingIntent pendingIntent = null;
        IBinder secondBinder = null;
        IBinder thirdBinder = null;
        // mode starts at 1, so a parcel without field 1 yields mode 1 while every object field
        // stays null.
        int mode = 1;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                case 1:
                    mode = SafeParcelReader.readInt(parcel, header);
                    break;
                case 2:
                    // The nested object is decoded by handing the parcel to
                    // LocationRequestInfo.CREATOR at this field's position.
                    locationRequestInfo = SafeParcelReader.createParcelable(parcel, header, LocationRequestInfo.CREATOR);
                    break;
                case 3:
                    binder = SafeParcelReader.readIBinder(parcel, header);
                    break;
                case 4:
                    pendingIntent = SafeParcelReader.createParcelable(parcel, header, PendingIntent.CREATOR);
                    break;
                case 5:
                    secondBinder = SafeParcelReader.readIBinder(parcel, header);
                    break;
                case 6:
                    thirdBinder = SafeParcelReader.readIBinder(parcel, header);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, end);
        // Arguments follow field-id order, 1 to 6.
        return new PendingRequest(mode, locationRequestInfo, binder, pendingIntent, secondBinder, thirdBinder);
    }

    @Override // android.os.Parcelable.Creator
    public final Object[] newArray(int size) {
        return new PendingRequest[size];
    }
}
