package net.solveza.termin3.model.couchdb.codes;

public class ReminderBeforeTypeCode {

    /**
     * NOT_SET is stored as the value none. The other values are stored as their own text.
     */
    public static final String NOT_SET = "none";
    public static final String IMMEDIATELY = "immediately";     // Sending reminder immediately after termin creation
    public static final String AT_TIME = "at_time";             // Send together with termin.
    public static final String HOUR_BEFORE_1 = "hour_before_1";
    public static final String DAY_BEFORE_1 = "day_before_1";
    public static final String CUSTOM_BEFORE = "custom_before";
}
