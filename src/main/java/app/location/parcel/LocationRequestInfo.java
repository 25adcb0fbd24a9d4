/*
 * Holds a LocationRequest with a list of RequestItem values, two strings and three flags, and
 * writes them to a Parcel as SafeParcel tagged fields. writeToParcel opens an object header,
 * writes each field under its own id, then closes the header so that it records the object's
 * length. CREATOR reads the same ids back, so the ids on both sides must stay in step. The ids
 * used are 1 and 5 to 10; ids 2 to 4 are not written here.
 */
package app.location.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.location.LocationRequest;

import s3.RequestItem;

import java.util.Collections;
import java.util.List;

/**
 * A location request with the items it was made for, its strings and flags, parcelled as tagged
 * fields that LocationRequestInfoCreator reads back.
 */
public final class LocationRequestInfo implements Parcelable {
    /**
     * Shared empty list. LocationParcelTest expects a parcel without field 5 to read back as this
     * very instance, not merely an equal one.
     */
    public static final List<RequestItem> DEFAULT_ITEMS = Collections.emptyList();
    /**
     * Reads the layout that writeToParcel produces, matching fields by id rather than by position.
     */
    public static final Parcelable.Creator<LocationRequestInfo> CREATOR = new LocationRequestInfoCreator();

    public final LocationRequest locationRequest;
    public final List<RequestItem> items;
    public final String firstString;
    public final boolean firstFlag;
    public final boolean secondFlag;
    public final boolean thirdFlag;
    public final String secondString;

    public LocationRequestInfo(LocationRequest locationRequest, List<RequestItem> items, String firstString,
                               boolean firstFlag, boolean secondFlag, boolean thirdFlag, String secondString) {
        this.locationRequest = locationRequest;
        this.items = items;
        this.firstString = firstString;
        this.firstFlag = firstFlag;
        this.secondFlag = secondFlag;
        this.thirdFlag = thirdFlag;
        this.secondString = secondString;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The returned position is where the header sits. finishObjectHeader needs it to go back
        // and fill in the length of everything written in between.
        int start = SafeParcelWriter.beginObjectHeader(dest);
        SafeParcelWriter.writeParcelable(dest, 1, locationRequest, flags, false);
        // Each item is written through its own Parcelable writing, under the single id 5.
        SafeParcelWriter.writeTypedList(dest, 5, items, false);
        // With false, a null string is left out of the parcel entirely, and the reader keeps its
        // default of null.
        SafeParcelWriter.writeString(dest, 6, firstString, false);
        // The flags are always written, so false values also come back from the parcel rather than
        // from the reader's defaults.
        SafeParcelWriter.writeBoolean(dest, 7, firstFlag);
        SafeParcelWriter.writeBoolean(dest, 8, secondFlag);
        SafeParcelWriter.writeBoolean(dest, 9, thirdFlag);
        SafeParcelWriter.writeString(dest, 10, secondString, false);
        SafeParcelWriter.finishObjectHeader(dest, start);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
