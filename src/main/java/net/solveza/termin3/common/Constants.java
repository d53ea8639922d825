package net.solveza.termin3.common;

/**
 * Constants class with constants used across application
 */
public class Constants {
    /**
     * Comma separated list of classes to be debugged.
     */
    public static final String APPLICATION_DEBUG_CLASSES = DebugClasses.getDebugClasses();

    /**
     * A boolean to make all user_ type of documents to begin with same default key, to avoid autocompletion on field that changes its name pr editor language. XXX - use this only for development or debugging.
     */
    public static final boolean APP_BEHAVE_NOTE_AUTOCOMPLETE_ONLY_FOR_USER = false;
    /**
     * Patch for ASCII control characters in dates read back from CouchDB.
     */
    public static final boolean COUCHDB_ASCII_PATCH = false;
    /**
     * The local URL for CouchDB where %s = user id, %s = user pass, %d = port, %s = couchdb name.
     */
    public static final String COUCHDB_LOCAL_URL = "http://%s:%s@localhost:%d/%s/";
    /**
     * The remote URL for CouchDB where %s = user id, %s = user pass, %s = couchdb name.
     */
    public static final String COUCHDB_REMOTE_URL = "https://%s:%s@server.example/couchdb/%s/";
    /**
     * The minimum distance for finger swipe motion to be recognized as a swipe in dp.
     */
    public static final int SWIPE_MIN_DISTANCE = 120;
    /**
     * The maximum distance for finger swipe motion to be recognized as a vertical swipe.
     */
    public static final int SWIPE_MAX_OFF_PATH = 250;
    /**
     * The threshold velocity of swipe gesture to be recognized as a fling.
     */
    public static final int SWIPE_THRESHOLD_VELOCITY = 200;
    /**
     * The number of dates horizontally visible in date scroller.
     */
    public static final int DATES_IN_DATE_SCROLLER = 7;
    /**
     * The total range of the visibility of the dates in date scroller.
     */
    public static final int DATE_SCROLLER_RANGE = 1068;
    /**
     * The minimum for the pixel distance for pointer to move in order to discern it from a click.
     */
    public static final int MOVE_MIN_DISTANCE = 10;
    /**
     * The minimum lenght of a 15 minutes interval, atomic unit for appointment duration.
     */
    public static final int TERMIN_ATOMIC_INTERVAL_MIN = 15;
    /**
     * The number of minutes before the beginning of a termin to be eligible for reminder offset notfication options.
     */
    public static final int TERMIN_REMINDER_OFFSET_MIN = TERMIN_ATOMIC_INTERVAL_MIN / 15;
    /**
     * The number of minutes from current time when an immediate alarm will be generated. Lesser that this value is unacceptable to set.
     */
    public static final int TERMIN_REMINDER_IMMEDIATE_DELAY_MIN = 1;
    /**
     * The number of minutes before the beginning of a termin to be eligible for general notfication options.
     */
    public static final int TERMIN_NOTIFICATION_OFFSET_MIN = 5;
    /**
     * The maximum duration for a duration period. Set to 13 hours
     */
    public static final int TERMIN_MAX_DURATION_MIN = (13 * 60);
    /**
     * The maximum number of characters for service name.
     */
    public static final int TERMIN_SERVICE_NAME_MAX_CHARACTERS = 400;
    /**
     * The maximum number of characters for client name.
     */
    public static final int TERMIN_CLIENT_NAME_MAX_CHARACTERS = 200;
    /**
     * The maximum number of characters for termin client note.
     */
    public static final int TERMIN_CLIENT_NOTE_MAX_CHARACTERS = 4000;
    /**
     * The maximum number of characters for client phone number.
     */
    public static final int TERMIN_CLIENT_PHONE_NUMBER_MAX_CHARACTERS = 15;

    /**
     * Base address for middleware calls; it shares a host with the CouchDB remote URL.
     */
    public static final String MIDDLEWARE_BASE_URL = "https://server.example";

}
