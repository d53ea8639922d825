/*
 * Holds the string codes that mark which kind of record a database document holds. The org and
 * user entries are marked as user database types. The client value is the same string as the
 * client recipient code.
 */
package net.solveza.termin3.model.couchdb.codes;

public class DocumentTypeCode {

    public static final String CLIENT = "client";
    public static final String DEVICE = "device";
    public static final String LICENCE = "licence";
    public static final String MESSAGE_TEMPLATE = "message_template";
    public static final String RECURRING_META = "recurring_meta";
    public static final String REMINDER = "reminder";
    public static final String SERVICE = "service";
    public static final String STAFF = "staff";
    public static final String SYS_ORGANIZATION = "org";        // user database
    public static final String SYS_USER = "user";               // user database
    public static final String TERMIN = "termin";

}
