package net.solveza.termin3.utils;

import android.os.Parcel;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Null-safe parcel helpers: every nullable value is written as a presence flag (1/0) followed by
 * the value, so each read must mirror its write in the same order.
 */
public class ParcelableUtils {

    public static void write(Parcel dest, String value) {
        // The flag comes first; the value follows only when the flag is 1.
        dest.writeInt(value == null ? 0 : 1);
        if (value != null) {
            dest.writeString(value);
        }
    }

    public static void write(Parcel dest, Date value) {
        dest.writeInt(value == null ? 0 : 1);
        if (value != null) {
            dest.writeLong(value.getTime());
        }
    }

    public static void write(Parcel dest, Integer value) {
        dest.writeInt(value == null ? 0 : 1);
        if (value != null) {
            dest.writeInt(value);
        }
    }

    public static void write(Parcel dest, boolean value) {
        // Booleans are never null, so no flag is written: a single int, 1 or 0.
        dest.writeInt(value ? 1 : 0);
    }

    public static void write(Parcel dest, List<String> value) {
        dest.writeInt(value == null ? 0 : 1);
        if (value != null) {
            dest.writeStringList(value);
        }
    }

    public static String readString(Parcel in) {
        // The flag is read before the value, mirroring write; a different order would misread
        // everything that follows.
        return in.readInt() == 0 ? null : in.readString();
    }

    public static Date readDate(Parcel in) {
        return in.readInt() == 0 ? null : new Date(in.readLong());
    }

    public static Integer readInt(Parcel in) {
        return in.readInt() == 0 ? null : in.readInt();
    }

    public static boolean readBoolean(Parcel in) {
        // Any non-zero int reads as true.
        return in.readInt() != 0;
    }

    /**
     * Never null: a list written as null comes back empty.
     */
    public static List<String> readStringList(Parcel in) {
        List<String> list = new ArrayList<>();
        if (in.readInt() != 0) {
            // readStringList fills the given list in place.
            in.readStringList(list);
        }
        return list;
    }
}
