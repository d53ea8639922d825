/*
 * Static text helpers: null and blank checks that also treat the literal text "null" as empty,
 * collapsing of space runs, and HTML parsing that picks the Html.fromHtml overload by API level.
 */
package net.solveza.termin3.utils;

import android.os.Build;
import android.text.Html;
import android.text.Spanned;

/**
 * Holds several util functions for text manipulation...
 *
 */

public class StringUtil {

    private static final String TAG = LogUtil.calculateTag(StringUtil.class);

    public static final String EMPTY = "";
    public static final String NULL = "null";
    public static final String TRUE = "true";

    public static final boolean isBooleanTrue(String value) {
        return !isEmpty(value) && value.equalsIgnoreCase(TRUE);
    }

    public static final boolean isEmpty(CharSequence s) {
        return (s == null) ? true : isEmpty(s.toString());
    }

    public static final boolean isEmpty(StringBuffer s) {
        return (s == null) ? true : isEmpty(s.toString());
    }

    public static final boolean isEmpty(String s) {
        // The value is trimmed before comparing, so "  null " and "   " both count as empty, while
        // "NULL" does not because equals is case-sensitive.
        return (s == null || s.trim().equals(EMPTY) || s.trim().equals(NULL));
    }

    public static String replace2AndMoreSpaces(String text) {
        // Only the space character is collapsed; tabs and newlines are kept, e.g. " a   b "
        // becomes "a b".
        return text.trim().replaceAll(" +", " ");
    }

    public static Spanned fromHtml(String source) {
        if (source == null) {
            return null;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ) {
            return Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml(source);
        }
    }
}
