/*
 * Small static helpers used across the app. They check strings and lists for emptiness, compare
 * two objects even when either is null, Base64-encode and decode strings in the platform default
 * charset, fold text to ASCII, and check whether a context can still host a dialog.
 */
package net.solveza.termin3.utils;

import android.app.Activity;
import android.content.Context;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.util.List;

public class CodeUtil {

    public static final String EMPTY = "";
    public static final String NULL = "null";

    /**
     * The value is trimmed before comparing, so a blank string counts as empty, and so does the
     * literal text null with spaces around it. The match is case-sensitive: " null " is empty but
     * "NULL" is not.
     */
    public static final boolean isEmpty(String value){
        return (value == null || value.trim().equals(EMPTY) || value.trim().equals(NULL));
    }

    public static boolean isEqual(Object o1, Object o2) {
        return (o1 == null && o2 == null) || (o1 != null && o2 != null && o1.equals(o2));
    }

    public static final boolean isEmpty(List list) {
        return list == null || list.isEmpty();
    }

    public static String base64Encode(String value) {
        if (value == null) {
            return null;
        }
        byte[] valueEncoded = Base64.encode(value.getBytes(), Base64.DEFAULT);
        return new String(valueEncoded);
    }

    public static String base64Decode(String value) {
        if (value == null) {
            return null;
        }
        byte[] valueDecoded = Base64.decode(value.getBytes(), Base64.DEFAULT);
        return new String(valueDecoded);
    }

    public static String getASCII(String string) {
        try {
            // Characters outside ASCII are replaced when encoding; the catch only returns the
            // input unchanged.
            byte[] bytes = string.getBytes("ASCII");
            return new String(bytes);
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return string;
    }

    public static boolean canShowDialog(Context ctx){
        return (ctx instanceof Activity && !((Activity) ctx).isFinishing());
    }

}
