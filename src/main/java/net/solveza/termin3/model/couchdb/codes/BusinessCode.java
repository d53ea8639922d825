/*
 * Holds business type code strings; only a dentist value is defined.
 */
package net.solveza.termin3.model.couchdb.codes;

public class BusinessCode {
    
    /**
     * DentistField
     */
    public static final String DENTIST = "dentist";

}
