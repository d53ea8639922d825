/*
 * Codes that say whether a reminder goes to the client or the staff.
 */
package net.solveza.termin3.model.couchdb.codes;

public class ReminderRecipientTypeCode {

    public static final String CLIENT = "client";
    public static final String STAFF = "staff";
    
}
