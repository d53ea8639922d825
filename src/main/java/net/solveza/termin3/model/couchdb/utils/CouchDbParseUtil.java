/*
 * Converts between Date values and the UTC timestamp strings stored in CouchDB JSON, in both
 * directions, using one fixed pattern with millisecond precision.
 */
package net.solveza.termin3.model.couchdb.utils;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import net.solveza.termin3.utils.LogUtil;

public class CouchDbParseUtil {

    private static final String TAG = LogUtil.calculateTag(CouchDbParseUtil.class);

    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    public static Date parseJSONDate(String date) {
        Date parsedDate = null;
        // A new formatter is built on each call because SimpleDateFormat keeps mutable state and
        // is not thread-safe; the UTC zone must be set so the literal Z text is read as UTC rather
        // than the device's local time.
        final SimpleDateFormat dateFormatter = new SimpleDateFormat(DATE_FORMAT);
        dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        if (date != null) {
            try {
                // Null input and unparseable text both yield null, and a failure is only logged; a
                // value without the milliseconds part, for example, does not match the pattern and
                // fails.
                parsedDate = dateFormatter.parse(date);
            } catch (ParseException e) {
                Log.e(TAG, String.format("Error parsing JSON date: %s", date), e);
            }
        }
        return parsedDate;
    }

    /**
     * Returns null for a null date. The fields are written in UTC, which the literal 'Z' at the
     * end of the pattern marks.
     */
    public static String getJSONDate(Date date) {
        String formatted;
        if (date == null) {
            formatted = null;
        } else {
            final SimpleDateFormat dateFormatter = new SimpleDateFormat(DATE_FORMAT);
            dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            formatted = dateFormatter.format(date);
        }
        return formatted;
    }
}
