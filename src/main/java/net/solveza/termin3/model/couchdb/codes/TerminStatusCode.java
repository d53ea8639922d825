/*
 * Termin status strings: three numbered steps plus canceled and confirmed; each step value
 * contains a space.
 */
package net.solveza.termin3.model.couchdb.codes;

public class TerminStatusCode {

    public static final String STEP_1 = "step 1";
    public static final String STEP_2 = "step 2";
    public static final String STEP_3 = "step 3";
    public static final String CANCELED = "canceled";
    public static final String CONFIRMED = "confirmed";
}
