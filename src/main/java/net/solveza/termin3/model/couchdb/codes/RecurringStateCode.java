/*
 * Recurring state strings: not recurring, the original, an exception, or a virtual occurrence.
 */
package net.solveza.termin3.model.couchdb.codes;

public class RecurringStateCode {

    public static final String NO_RECURRING = "no_recurring";
    public static final String ORIGINAL = "original";
    public static final String EXCEPTION = "exception";
    public static final String VIRTUAL = "virtual";
}
