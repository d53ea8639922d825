package net.solveza.termin3.model.couchdb.codes;

/**
 * <p>ReminderTypeCode is used to clasify how reminder can be sent.</p>
 */
public class ReminderTypeCode {

    /**
     * These values give the channel a reminder is sent through.
     */
    public static final String DEVICE = "device";
    public static final String EMAIL = "email";
    public static final String SMS = "sms";
    
}
