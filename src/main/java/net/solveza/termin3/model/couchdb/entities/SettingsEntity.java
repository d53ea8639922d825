/*
 * Holds the app's user settings as an insertion-ordered map from preference keys to values. Each
 * field has a setter that stores the value under its key and a getter that returns a default when
 * the key is absent or holds null. Context-taking getters read their defaults from string
 * resources, so a caller needs a Context only for the week start day and the time format. Getters
 * cast the stored value, so each key must hold a Boolean or String matching its getter.
 */
package net.solveza.termin3.model.couchdb.entities;

import android.content.Context;

import java.util.LinkedHashMap;

import net.solveza.termin3.R;

public class SettingsEntity extends LinkedHashMap<String, Object> {

  public static final String FIELD_PERM_CONTACTS_READ_ALLOWED = "pref_contacts_read_allowed";
  public static final String FIELD_PERM_INCOMING_PHONE_READ_ALLOWED = "pref_incoming_phone_read";
  public static final String FIELD_PERM_DRAW_ON_TOP_ALLOWED = "pref_draw_on_top_allowed";
  public static final String FIELD_PERM_SEND_SMS_ALLOWED = "pref_send_sms_allowed";
  public static final String FIELD_EXTEND_WORKING_HOURS = "pref_extend_working_hours";
  public static final String FIELD_WEEK_START_DAY = "pref_week_start_day";
  public static final String FIELD_ACTIVE_USER_LANGUAGE = "pref_active_user_language";
  public static final String FIELD_TIME_FORMAT = "pref_time_format";
  public static final String FIELD_SEND_SMS_IN_ROAMING_ALLOWED = "pref_send_sms_in_roaming_allowed";

  /**
   * Storing null here is the same as never setting the key: getPermContactsReadAllowed then
   * returns FALSE.
   */
  public void setPermContactsReadAllowed(Boolean value) {
    put(FIELD_PERM_CONTACTS_READ_ALLOWED, value);
  }

  public Boolean getPermContactsReadAllowed() {
    return get(FIELD_PERM_CONTACTS_READ_ALLOWED) == null ? Boolean.FALSE : (Boolean) get(
        FIELD_PERM_CONTACTS_READ_ALLOWED);
  }

  public void setPermIncomingPhoneReadAllowed(Boolean value) {
    put(FIELD_PERM_INCOMING_PHONE_READ_ALLOWED, value);
  }

  /**
   * Unlike the contacts and SMS flags, this one defaults to TRUE when unset.
   */
  public Boolean getPermIncomingPhoneReadAllowed() {
    return get(FIELD_PERM_INCOMING_PHONE_READ_ALLOWED) == null ? Boolean.TRUE : (Boolean) get(
        FIELD_PERM_INCOMING_PHONE_READ_ALLOWED);
  }

  public void setPermDrawOnTopAllowed(Boolean value) {
    put(FIELD_PERM_DRAW_ON_TOP_ALLOWED, value);
  }

  /**
   * Defaults to TRUE when unset, like the incoming phone flag.
   */
  public Boolean getPermDrawOnTopAllowed() {
    return get(FIELD_PERM_DRAW_ON_TOP_ALLOWED) == null ? Boolean.TRUE : (Boolean) get(
        FIELD_PERM_DRAW_ON_TOP_ALLOWED);
  }

  public void setPermSendSmsAllowed(Boolean value) {
    put(FIELD_PERM_SEND_SMS_ALLOWED, value);
  }

  public Boolean getPermSendSmsAllowed() {
    return get(FIELD_PERM_SEND_SMS_ALLOWED) == null ? Boolean.FALSE : (Boolean) get(FIELD_PERM_SEND_SMS_ALLOWED);
  }

  public void setExtendWorkingHours(Boolean value) {
    put(FIELD_EXTEND_WORKING_HOURS, value);
  }

  public Boolean getExtendWorkingHours() {
    return get(FIELD_EXTEND_WORKING_HOURS) == null ? Boolean.FALSE : (Boolean) get(FIELD_EXTEND_WORKING_HOURS);
  }

  public void setWeekStartDay(String value) {
    put(FIELD_WEEK_START_DAY, value);
  }

  /**
   * With no stored value this returns the localized resource text for Sunday, not a fixed key, so
   * comparisons against it depend on the active locale.
   */
  public String getWeekStartDay(Context context) {
    return get(FIELD_WEEK_START_DAY) == null ? context.getString(R.string.sunday) : (String) get(FIELD_WEEK_START_DAY);
  }

  public void setActiveUserLanguage(String value) {
    put(FIELD_ACTIVE_USER_LANGUAGE, value);
  }

  public String getActiveUserLanguage() {
    // Falls back to the literal language code "en" when nothing is stored.
    return get(FIELD_ACTIVE_USER_LANGUAGE) == null ? "en" : (String) get(FIELD_ACTIVE_USER_LANGUAGE);
  }

  public void setTimeFormat(String value) {
    put(FIELD_TIME_FORMAT, value);
  }

  public String getTimeFormat(Context context) {
    // Defaults to the 24-hour format string from resources when no format has been stored.
    return get(FIELD_TIME_FORMAT) == null ? context.getString(R.string.time_format_24) : (String) get(FIELD_TIME_FORMAT);
  }

  public void setSendSmsInRoaming(Boolean value) {
    put(FIELD_SEND_SMS_IN_ROAMING_ALLOWED, value);
  }

  /**
   * Roaming SMS defaults to FALSE, the same as the general send-SMS flag.
   */
  public Boolean getSendSmsInRoaming() {
    return get(FIELD_SEND_SMS_IN_ROAMING_ALLOWED) == null ? Boolean.FALSE : (Boolean) get(FIELD_SEND_SMS_IN_ROAMING_ALLOWED);
  }
}
