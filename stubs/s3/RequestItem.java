// Stand-in for the outside item type listed in a LocationRequestInfo: a Parcelable holding one
// name, enough for a typed list of them to be parcelled and read back.
package s3;

import android.os.Parcel;
import android.os.Parcelable;

public final class RequestItem implements Parcelable {
    public static final Parcelable.Creator<RequestItem> CREATOR = new Parcelable.Creator<RequestItem>() {
        @Override
        public RequestItem createFromParcel(Parcel source) {
            return new RequestItem(source.readString());
        }

        @Override
        public RequestItem[] newArray(int size) {
            return new RequestItem[size];
        }
    };

    public final String name;

    public RequestItem(String name) {
        this.name = name;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
