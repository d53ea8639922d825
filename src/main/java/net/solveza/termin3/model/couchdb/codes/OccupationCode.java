/*
 * Occupation codes stored as strings: doctor, employee and technician.
 */
package net.solveza.termin3.model.couchdb.codes;

public class OccupationCode {

    public static final String DOCTOR = "doctor";
    public static final String EMPLOYEE = "employee";
    public static final String TECHNICIAN = "technician";
    
}
