package net.solveza.termin3.common;

/**
 * Holds the comma separated list of classes to be debugged.
 */
public class DebugClasses {
    private static final String DEBUG_CLASSES;

    static {
        // An empty list makes Termin3Application switch debug logging off.
        DEBUG_CLASSES = "";
    }

    public static String getDebugClasses() {
        return DEBUG_CLASSES;
    }
}
