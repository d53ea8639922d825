package net.solveza.termin3.common;

/**
 * Generic way of storing usefull constants.
 */
public class Enums {

    /**
     * Enum returned during recurring edit
     */
    public static enum RecurringEditAction {
        /**
         * EXCEPTION changes one occurrence, FULL the whole series, FOLLOWING the chosen occurrence
         * and later ones.
         */
        EXCEPTION,
        FULL,
        FOLLOWING
    }

    /**
     * Enum used for Replication direction information
     */
    public static enum ReplicationDirection {
        /**
         * PUSH sends local changes to the server and PULL fetches remote ones.
         */
        PUSH,
        PULL;
    }

    /**
     * Enum used for database type information
     */
    public static enum DatabaseType {
        /**
         * Used for database that holds all organization info
         */
        ORG,
        /**
         * Used for database that holds all user info
         */
        USER,
        /**
         * Used for database that holds all local info that is not crucial for devices to have the
         * same
         */
        LOCAL;
    }
}
