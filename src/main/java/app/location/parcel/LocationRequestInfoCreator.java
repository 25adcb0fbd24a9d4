/*
 * Rebuilds a LocationRequestInfo from a SafeParcel-encoded Parcel. createFromParcel reads the
 * object header to learn where the object ends, then reads field headers in a loop and stores each
 * known field by its id, in whatever order the fields arrive. A length check and the constructor
 * call follow the loop. Fields that are absent keep their starting values: null for the request
 * and both strings, false for the three flags and DEFAULT_ITEMS for the list.
 */
package app.location.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.location.LocationRequest;

import s3.RequestItem;

import java.util.List;

public final class LocationRequestInfoCreator implements Parcelable.Creator {
    @Override // android.os.Parcelable.Creator
    public final Object createFromParcel(Parcel parcel) {
        // end is the absolute parcel position just past this object's data; both the loop
        // condition and the final check measure against it.
        int end = SafeParcelReader.validateObjectHeader(parcel);
        List list = LocationRequestInfo.DEFAULT_ITEMS;
        String firstString = null;
        String secondString = null;
        LocationRequest locationRequest = null;
        boolean firstFlag = false;
        boolean secondFlag = false;
        boolean thirdFlag = false;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                case 1:
                    locationRequest = SafeParcelReader.createParcelable(parcel, header, LocationRequest.CREATOR);
                    break;
                // Ids 2 to 4 fall through to default, so their payloads are skipped like unknown
                // ids. Skipping also moves the read position past the field, which lets the loop
                // reach the next header.
                case 2:
                case 3:
                case 4:
                default:
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
                case 5:
                    list = SafeParcelReader.createTypedList(parcel, header, RequestItem.CREATOR);
                    break;
                case 6:
                    firstString = SafeParcelReader.createString(parcel, header);
                    break;
                case 7:
                    firstFlag = SafeParcelReader.readBoolean(parcel, header);
                    break;
                case 8:
                    secondFlag = SafeParcelReader.readBoolean(parcel, header);
                    break;
                case 9:
                    thirdFlag = SafeParcelReader.readBoolean(parcel, header);
                    break;
                case 10:
                    secondString = SafeParcelReader.createString(parcel, header);
                    break;
            }
        }
        // Fails when the read position is not exactly end, so a field that overran the object's
        // declared length is rejected instead of being misread.
        SafeParcelReader.ensureAtEnd(parcel, end);
        // The constructor order differs from the field ids: the field 10 string comes last, after
        // the three flags from ids 7 to 9.
        return new LocationRequestInfo(locationRequest, list, firstString, firstFlag, secondFlag, thirdFlag, secondString);
    }

    @Override // android.os.Parcelable.Creator
    public final Object[] newArray(int size) {
        return new LocationRequestInfo[size];
    }
}
