/*
 * Reminder status strings: scheduled, sending, sent, failed and canceled, plus not_set when no
 * status is set.
 */
package net.solveza.termin3.model.couchdb.codes;

public class ReminderStatusCode {

    public static final String SCHEDULED = "scheduled";
    public static final String NOT_SET = "not_set";
    public static final String CANCELED = "canceled";
    public static final String SENT = "sent";
    public static final String FAILED = "failed";
    public static final String SENDING = "sending";
}
