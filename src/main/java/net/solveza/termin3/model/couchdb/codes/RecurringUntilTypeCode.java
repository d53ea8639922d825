/*
 * Codes for how a recurrence ends: never, after a counter, or at a date.
 */
package net.solveza.termin3.model.couchdb.codes;

public class RecurringUntilTypeCode {

    public static final String FOREVER = "forever";
    public static final String COUNTER = "counter";
    public static final String UNTIL_DATE = "until_date";
}
