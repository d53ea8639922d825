/*
 * String codes for how often something recurs: once, daily, weekly, monthly, yearly or a custom
 * pattern.
 */
package net.solveza.termin3.model.couchdb.codes;

public class RecurringFrequencyCode {

    public static final String ONE_TIME = "once";
    public static final String DAILY = "daily";
    public static final String WEEKLY = "weekly";
    public static final String MONTHLY = "monthly";
    public static final String YEARLY = "yearly";
    public static final String CUSTOM = "custom";
}
