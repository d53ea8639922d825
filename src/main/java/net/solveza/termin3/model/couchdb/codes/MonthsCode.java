package net.solveza.termin3.model.couchdb.codes;

public class MonthsCode {

    /* yearly */
    /**
     * Spanish
     * enero
     * febrero
     * marzo
     * abril
     * mayo
     * junio
     * julio
     * agosto
     * septiembre
     * octubre
     * noviembre
     * diciembre
     */
    public static final String JANUARY = "jan";     // enero
    /**
     * Each month is stored as a three letter lowercase code. JUN is the only constant not named
     * with the full month.
     */
    public static final String FEBRUARY = "feb";    // febrero
    public static final String MARCH = "mar";       // marzo
    public static final String APRIL = "apr";       // abril
    public static final String MAY = "may";         // mayo
    public static final String JUN = "jun";         // junio
    public static final String JULY = "jul";        // julio
    public static final String AUGUST = "aug";      // agosto
    public static final String SEPTEMBER = "sep";   // septiembre
    public static final String OCTOBER = "oct";     // octubre
    public static final String NOVEMBER = "nov";    // noviembre
    public static final String DECEMBER = "dec";    // diciembre
    
}
