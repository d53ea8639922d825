/*
 * Wraps the app's default SharedPreferences, which every method here resolves from the application
 * context, behind static typed getters and setters keyed by the constants below. Setters commit
 * synchronously, and putString turns a null value into a removal. A few helpers turn stored
 * strings into values the app uses, such as a 24-hour flag or a Calendar day constant. The two
 * copy methods sync the known preference keys with the SettingsEntity of the CouchDB-backed
 * DeviceEntity. copyDeviceSettingsToSharedPrefs pulls device settings into prefs, and when the
 * device has none it calls copySharedPrefsToDeviceSettings, which builds them from current prefs
 * and saves the entity.
 */
package net.solveza.termin3.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Calendar;

import net.solveza.termin3.R;
import net.solveza.termin3.model.couchdb.entities.DeviceEntity;
import net.solveza.termin3.model.couchdb.entities.SettingsEntity;
import net.solveza.termin3.model.couchdb.helpers.DeviceHelper;

/**
 * Holds functions related to the user's persistent values related to Shared Preferences...
 *
 */

public class SharedPrefsUtil {

    // *****
    // *****
    // Shared prefs keys as defined in R.xml.preferences
    public static final String PREF_PERM_SEND_SMS_ALLOWED = "pref_send_sms_allowed";
    /**
     * Read by canSendSmsInRoaming and synced in both directions by the copy methods, with false as
     * the default whenever the key has never been written.
     */
    public static final String PREF_SEND_SMS_IN_ROAMING_ALLOWED = "pref_send_sms_in_roaming_allowed";
    public static final String PREF_PERM_INCOMING_PHONE_READ_ALLOWED = "pref_incoming_phone_read";
    public static final String PREF_PERM_CONTACTS_READ_ALLOWED = "pref_contacts_read_allowed";
    public static final String PREF_PERM_DRAW_ON_TOP_ALLOWED = "pref_draw_on_top_allowed";
    public static final String PREF_ACTIVE_USER_LANGUAGE = "pref_active_user_language";
    public static final String PREF_EXTEND_WORKING_HOURS = "pref_extend_working_hours";
    public static final String PREF_TIME_FORMAT = "pref_time_format";
    public static final String PREF_WEEK_START_DAY = "pref_week_start_day";

    // *****
    // Shared prefs keys as not defined in R.xml.preferences
    // Keys related to the current user database, password and organization database
    public static final String KEY_CURRENT_USER_DATABASE = "key_current_user_database";
    /**
     * Cleared together with the two database keys by clearDbPrefs, which removes all three entries
     * rather than storing empty strings.
     */
    public static final String KEY_CURRENT_USER_PASS = "key_current_user_pass";
    public static final String KEY_CURRENT_ORG_DATABASE = "key_current_org_database";

    // Keys related to used durations in Termin creation panel
    public static final String KEY_DURATION_MINUTES = "key_duration_minutes";
    public static final String KEY_DURATION_HOURS = "key_duration_hours";
    public static final String KEY_DURATION_DAYS = "key_duration_days";
    public static final String KEY_DURATION_WEEKS = "key_duration_weeks";
    public static final String KEY_DURATION_MONTHS = "key_duration_months";

    // Keys related to floating buttons on main activity
    public static final String KEY_FLOATING_MENU_X = "key_floating_menu_x";
    public static final String KEY_FLOATING_MENU_Y = "key_floating_menu_y";

    // Keys related to last opened date/time on the Termin panel
    public static final String KEY_TERMIN_PANEL_DATE = "key_termin_panel_date";
    public static final String KEY_TERMIN_PANEL_TIME = "key_termin_panel_time";

    // Key holding the stringified representation of the unique application instance UID.
    public static final String KEY_TERMIN3_DEVICE_ID= "key_termin3_device_id";

    // List of permissions asked by the application. Used to ask for the permission only if not asked before.
    public static final String KEY_PERMISSIONS_ASKED = "key_permissions_asked";

    // Number of opened or partially opened activities
    public static final String KEY_ACTIVITIES_OPEN = "key_activities_open";
    //
    // ... Keys section



    // *****
    // *****
    // Convenience functions for pref entries
    //
    // Time format pref entry
    public static boolean getPrefTimeFormatIs24(Context context) {
        // Each accessor asks for the default prefs of the application context, so calls from
        // different activities share one store.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        // The 24-hour resource string is the default, so a fresh install with no stored time
        // format reports true.
        String timeFormat = sharedPref.getString(PREF_TIME_FORMAT, context.getString(R.string.time_format_24));
        // The comparison is exact, so any other stored value, such as the 12-hour resource string,
        // yields false.
        return timeFormat.equals(context.getString(R.string.time_format_24));
    }
    //
    // Week start day pref entry, converted to integer:
    // Sunday = Calendar.SUNDAY
    //    Calendar.MONDAY
    //    Calendar.SATURDAY
    public static int getPrefWeekStartDayAsInt(Context context) {
        // Sunday is the fallback: a stored value that matches none of the three day strings below
        // leaves this at Calendar.SUNDAY.
        int weekStartDay = Calendar.SUNDAY;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        // The preference stores the localized day text itself, so it is matched against the string
        // resources rather than against Calendar constants.
        String weekStartDayFromPrefs = sharedPref.getString(PREF_WEEK_START_DAY, context.getString(R.string.sunday));
        if (weekStartDayFromPrefs.equals(context.getString(R.string.saturday))) {
            // Example: a stored value equal to the monday string skips this branch and the sunday
            // branch, and returns Calendar.MONDAY (2).
            weekStartDay = Calendar.SATURDAY;
        } else if (weekStartDayFromPrefs.equals(context.getString(R.string.sunday))) {
            weekStartDay = Calendar.SUNDAY;
        } else if (weekStartDayFromPrefs.equals(context.getString(R.string.monday))) {
            weekStartDay = Calendar.MONDAY;
        }
        return weekStartDay;
    }

    /**
     * The listener is attached to the same default prefs instance that every setter here commits
     * to, so it fires for changes made through this class. SharedPreferences does not hold a
     * strong reference to the listener, so the caller must keep one for as long as it wants
     * callbacks.
     */
    public static void registerSharedPreferenceChangeListener(Context context, SharedPreferences.OnSharedPreferenceChangeListener listener) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        sharedPref.registerOnSharedPreferenceChangeListener(listener);
    }

    /**
     * Must be passed the same listener object that was registered, or nothing is removed.
     */
    public static void unregisterSharedPreferenceChangeListener(Context context, SharedPreferences.OnSharedPreferenceChangeListener listener) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        sharedPref.unregisterOnSharedPreferenceChangeListener(listener);
    }

    // *****
    // *****
    // *****
    // Manual selection from several shared prefs *****
    //
    public static String getString(Context context, String key, String defaultVal) {
        // defaultVal is returned only when the key is absent; a key stored with another type makes
        // SharedPreferences throw ClassCastException.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        return sharedPref.getString(key, defaultVal);
    }

    /**
     * defaultVal is unboxed for SharedPreferences.getBoolean, so passing a null default throws
     * NullPointerException even if the key exists.
     */
    public static Boolean getBoolean(Context context, String key, Boolean defaultVal) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        return sharedPref.getBoolean(key, defaultVal);
    }

    public static int getInt(Context context, String key, int defaultVal) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        return sharedPref.getInt(key, defaultVal);
    }

    public static long getLong(Context context, String key, long defaultVal) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        return sharedPref.getLong(key, defaultVal);
    }

    public static float getFloat(Context context, String key, float defaultVal) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        return sharedPref.getFloat(key, defaultVal);
    }

    public static void putString(Context context, String key, String value) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        SharedPreferences.Editor editor = sharedPref.edit();
        // A null value deletes the key instead of storing it, so a later getString returns the
        // caller's default; clearDbPrefs and copyDeviceSettingsToSharedPrefs go through this path.
        if (value == null) {
            editor.remove(key);
        } else {
            editor.putString(key, value);
        }
        // commit() writes synchronously on the calling thread, so the value is persisted once the
        // method returns; each put call here is a separate write.
        editor.commit();
    }

    public static void putInt(Context context, String key, int value) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public static void putLong(Context context, String key, long value) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putLong(key, value);
        editor.commit();
    }

    public static void putFloat(Context context, String key, float value) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putFloat(key, value);
        editor.commit();
    }

    public static void putBoolean(Context context, String key, boolean value) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    /**
     * Removing a key makes every getter fall back to its default value, the same as for a key that
     * was never set.
     */
    public static void remove(Context context, String key) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.remove(key);
        editor.commit();
    }

    // Clear all shared prefs for this application
    public static void clear(Context context) {
        // Wipes every key in the default prefs, including database credentials, the
        // permissions-asked list and the floating menu position, not only the preference-screen
        // entries.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.clear();
        editor.commit();
    }

     public static void clearDbPrefs(Context context) {
         // Each putString(null) removes one key and commits on its own, so this makes three
         // separate writes.
         SharedPrefsUtil.putString(context, SharedPrefsUtil.KEY_CURRENT_USER_DATABASE, null);
         SharedPrefsUtil.putString(context, SharedPrefsUtil.KEY_CURRENT_USER_PASS, null);
         SharedPrefsUtil.putString(context, SharedPrefsUtil.KEY_CURRENT_ORG_DATABASE, null);
     }

    // ***** /Manual selection from several shared prefs


    // *****
    // Holds some convenience tests based on current shared preferences
    public static boolean canSendSms(Context context) {
        // Permission checks read the same keys the copy methods sync; the default is false when
        // nothing was stored.
        return SharedPrefsUtil.getBoolean(context, SharedPrefsUtil.PREF_PERM_SEND_SMS_ALLOWED, false);
    }
    public static boolean canSendSmsInRoaming(Context context) {
        return SharedPrefsUtil.getBoolean(context, SharedPrefsUtil.PREF_SEND_SMS_IN_ROAMING_ALLOWED, false);
    }
    public static boolean canReadIncommingPhone(Context context) {
        // Unlike the other permission checks, this one defaults to true, matching the default used
        // in copySharedPrefsToDeviceSettings.
        return SharedPrefsUtil.getBoolean(context, SharedPrefsUtil.PREF_PERM_INCOMING_PHONE_READ_ALLOWED, true);
    }
    public static boolean canReadContacts(Context context) {
        return SharedPrefsUtil.getBoolean(context, SharedPrefsUtil.PREF_PERM_CONTACTS_READ_ALLOWED, false);
    }


    //
    // *****
    // *****
    /**
     * Copies the shared prefs values to the DeviceEntity -
     *  in order to preserve synch between various application instances.
     * Sets all (known application) device settings to the value in shared prefs.
     */
    public static void copySharedPrefsToDeviceSettings(Context context, DeviceEntity deviceEntity) {
        // A null device entity does nothing: no settings are created and nothing is saved.
        if (deviceEntity != null) {
            // In the case device entity has no settings attached we create empty settings
            if (deviceEntity.getSettings() == null) {
                // The new SettingsEntity is attached before it is filled, so the getSettings call
                // below returns it and save() persists it with the entity.
                deviceEntity.setSettings(new SettingsEntity());
            }

            SettingsEntity settings = deviceEntity.getSettings();

            // The defaults passed here match those of the can* checks for the same keys (contacts
            // false, incoming phone true, SMS false), so an unset pref reaches the database with
            // the same value the app itself assumes.
            settings.setPermContactsReadAllowed(SharedPrefsUtil.getBoolean(context,
                    SharedPrefsUtil.PREF_PERM_CONTACTS_READ_ALLOWED, false));
            // Draw-on-top defaults to true, and the active language defaults to "en" when the pref
            // is missing.
            settings.setPermDrawOnTopAllowed(SharedPrefsUtil.getBoolean(context,
                    SharedPrefsUtil.PREF_PERM_DRAW_ON_TOP_ALLOWED, true));
            settings.setPermIncomingPhoneReadAllowed(SharedPrefsUtil.getBoolean(context,
                    SharedPrefsUtil.PREF_PERM_INCOMING_PHONE_READ_ALLOWED, true));
            settings.setPermSendSmsAllowed(SharedPrefsUtil.getBoolean(context,
                    SharedPrefsUtil.PREF_PERM_SEND_SMS_ALLOWED, false));
            settings.setActiveUserLanguage(SharedPrefsUtil.getString(context,
                    SharedPrefsUtil.PREF_ACTIVE_USER_LANGUAGE, "en"));
            settings.setExtendWorkingHours(SharedPrefsUtil.getBoolean(context,
                    SharedPrefsUtil.PREF_EXTEND_WORKING_HOURS, false));
            settings.setSendSmsInRoaming(SharedPrefsUtil.getBoolean(context,
                    SharedPrefsUtil.PREF_SEND_SMS_IN_ROAMING_ALLOWED, false));
            // Both defaults come from the same string resources that getPrefTimeFormatIs24 and
            // getPrefWeekStartDayAsInt fall back to, so an unset pref reads the same in both
            // places.
            settings.setTimeFormat(SharedPrefsUtil.getString(context,
                    SharedPrefsUtil.PREF_TIME_FORMAT, context.getString(R.string.time_format_24)));
            settings.setWeekStartDay(SharedPrefsUtil.getString(context,
                    SharedPrefsUtil.PREF_WEEK_START_DAY, context.getString(R.string.sunday)));

            // Save to CouchDB database
            deviceEntity.save();
        }
    }


    // *****
    // *****
    /**
     * Copies the DeviceEntity values to the shared prefs.
     * -
     *  in order to preserve synch between various application instances.
     * Sets all (known application) shared prefs to the value in device settings.
     */
    public static void copyDeviceSettingsToSharedPrefs(Context context) {
        // Get settings object from CouchDB
        DeviceEntity device = DeviceHelper.getDevice(context);
        // If DeviceHelper finds no device, neither side is changed.
        if (device != null) {
            SettingsEntity settings = device.getSettings();
            // A device without settings reverses the direction: current prefs, or their defaults,
            // are copied into new device settings and saved.
            if (settings != null) {
                // Copy settings values to shared preferences
                SharedPrefsUtil.putBoolean(context, SharedPrefsUtil.PREF_PERM_CONTACTS_READ_ALLOWED,
                        settings.getPermContactsReadAllowed());
                SharedPrefsUtil.putBoolean(context, SharedPrefsUtil.PREF_PERM_DRAW_ON_TOP_ALLOWED,
                        settings.getPermDrawOnTopAllowed());
                SharedPrefsUtil.putBoolean(context, SharedPrefsUtil.PREF_PERM_INCOMING_PHONE_READ_ALLOWED,
                        settings.getPermIncomingPhoneReadAllowed());
                SharedPrefsUtil.putBoolean(context, SharedPrefsUtil.PREF_PERM_SEND_SMS_ALLOWED,
                        settings.getPermSendSmsAllowed());
                // If the device stores no language, putString removes the key, and later reads
                // fall back to the "en" default.
                SharedPrefsUtil.putString(context, SharedPrefsUtil.PREF_ACTIVE_USER_LANGUAGE,
                        settings.getActiveUserLanguage());
                SharedPrefsUtil.putBoolean(context, SharedPrefsUtil.PREF_EXTEND_WORKING_HOURS,
                        settings.getExtendWorkingHours());
                // Every boolean setting goes through putBoolean, which commits on its own, so this
                // block performs one disk write per setting.
                SharedPrefsUtil.putBoolean(context, SharedPrefsUtil.PREF_SEND_SMS_IN_ROAMING_ALLOWED,
                        settings.getSendSmsInRoaming());
                SharedPrefsUtil.putString(context, SharedPrefsUtil.PREF_TIME_FORMAT,
                        settings.getTimeFormat(context));
                SharedPrefsUtil.putString(context, SharedPrefsUtil.PREF_WEEK_START_DAY,
                        settings.getWeekStartDay(context));
            } else {
                // Device settings don't exist, so initialize them with default values which exist as shared prefs
                SharedPrefsUtil.copySharedPrefsToDeviceSettings(context, device);
            }
        }
    }
}
