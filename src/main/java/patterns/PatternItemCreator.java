/*
 * Rebuilds a PatternItem from a SafeParcel-encoded parcel. It reads the object header to find
 * where the object ends, then loops over the field headers. Field 2 is the int type, field 3 is an
 * optional Float length, and any other field is skipped. Absent fields keep 0 and null, and
 * ensureAtEnd checks that reading stopped exactly at the end.
 */
package patterns;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.maps.model.PatternItem;

public final class PatternItemCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        int type = 0;
        Float length = null;

        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                case 2:
                    type = SafeParcelReader.readInt(parcel, header);
                    break;
                case 3:
                    length = SafeParcelReader.readFloatObject(parcel, header);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(parcel, header);
            }
        }

        SafeParcelReader.ensureAtEnd(parcel, end);
        return new PatternItem(type, length);
    }

    @Override
    public final Object[] newArray(int size) {
        // Typed as PatternItem so the returned array can hold the created items.
        return new PatternItem[size];
    }
}
