/*
 * Holds a user's usage counters and review-prompt state as an insertion-ordered map keyed by the
 * FIELD_ strings, so the record can sit in a stored document as plain key/value pairs. Getters
 * read raw map entries and return false or 0 when a key is absent. The two date fields are kept as
 * strings made by CouchDbParseUtil and parsed back on read. equals compares getter results rather
 * than raw entries, so a missing counter and an explicit 0 count as equal.
 */
package net.solveza.termin3.model.couchdb.entities;

import java.util.Date;
import java.util.LinkedHashMap;

import net.solveza.termin3.model.couchdb.utils.CouchDbParseUtil;
import net.solveza.termin3.utils.CodeUtil;

/**
 * Extending LinkedHashMap means every setter writes straight into the map, and any other key put
 * into it stays there too; equals looks only at the ten fields read through getters.
 */
public class UserInfoEntity extends LinkedHashMap<String, Object> {
    /**
     * Each constant is the map key that the matching getter and setter share, so changing one
     * changes where stored data is looked up.
     */
    public static String FIELD_USER_ENTERED_APP = "user_entered_app";
    public static String FIELD_LAST_ACTIVE = "last_active_time";

    public static String FIELD_TERMINS_CREATED = "termins_created";
    public static String FIELD_SERVICES_CREATED = "services_created";
    public static String FIELD_REMINDERS_CREATED = "reminders_created";
    public static String FIELD_RECURRING_CREATED = "recurring_created";
    public static String FIELD_CLIENTS_CREATED = "clients_created";

    public static String FIELD_REVIEW_ASKED_TIME = "review_asked_time";
    public static String FIELD_REVIEW_CLICKED = "review_clicked";
    public static String FIELD_REVIEW_ASK_NEVER = "review_ask_never";


    public void setUserEnteredApp(Boolean value) {
        put(FIELD_USER_ENTERED_APP, value);
    }

    public Boolean getUserEneteredApp() {
        // A missing key reads as false; a non-Boolean value under this key makes the cast throw
        // ClassCastException.
        return get(FIELD_USER_ENTERED_APP) == null ? false : (Boolean)get(FIELD_USER_ENTERED_APP);
    }

    public Date getTimeLastActive() {
        // The value must be the string written by setTimeLastActive; any other type under this key
        // fails the cast.
        return CouchDbParseUtil.parseJSONDate((String)get(FIELD_LAST_ACTIVE));
    }

    public void setTimeLastActive(Date timeLastActive) {
        put(FIELD_LAST_ACTIVE, CouchDbParseUtil.getJSONDate(timeLastActive));
    }


    public void setTerminsCreated(Integer value) {
        put(FIELD_TERMINS_CREATED, value);
    }

    public Integer getTerminsCreated() {
        // An absent key reads as 0, so counters start at zero; the value must be an Integer or the
        // cast throws.
        return get(FIELD_TERMINS_CREATED) == null ? 0 : (Integer)get(FIELD_TERMINS_CREATED);
    }

    public void setServicesCreated(Integer value) {
        put(FIELD_SERVICES_CREATED, value);
    }

    public Integer getServicesCreated() {
        return get(FIELD_SERVICES_CREATED) == null ? 0 : (Integer)get(FIELD_SERVICES_CREATED);
    }

    public void setRemindersCreated(Integer value) {
        put(FIELD_REMINDERS_CREATED, value);
    }

    public Integer getRemindersCreated() {
        return get(FIELD_REMINDERS_CREATED) == null ? 0 : (Integer)get(FIELD_REMINDERS_CREATED);
    }

    public void setRecurringCreated(Integer value) {
        put(FIELD_RECURRING_CREATED, value);
    }

    public Integer getRecurringCreated() {
        return get(FIELD_RECURRING_CREATED) == null ? 0 : (Integer)get(FIELD_RECURRING_CREATED);
    }

    public void setClientsCreated(Integer value) {
        put(FIELD_CLIENTS_CREATED, value);
    }

    public Integer getClientsCreated() {
        return get(FIELD_CLIENTS_CREATED) == null ? 0 : (Integer)get(FIELD_CLIENTS_CREATED);
    }


    public Date getReviewAskedTime() {
        return CouchDbParseUtil.parseJSONDate((String)get(FIELD_REVIEW_ASKED_TIME));
    }

    public void setReviewAskedTime(Date reviewAskedTime) {
        put(FIELD_REVIEW_ASKED_TIME, CouchDbParseUtil.getJSONDate(reviewAskedTime));
    }

    public void setReviewClicked(Boolean value) {
        put(FIELD_REVIEW_CLICKED, value);
    }

    public Boolean getReviewClicked() {
        return get(FIELD_REVIEW_CLICKED) == null ? Boolean.FALSE : (Boolean)get(FIELD_REVIEW_CLICKED);
    }

    public void setReviewAskNever(Boolean value) {
        put(FIELD_REVIEW_ASK_NEVER, value);
    }

    public Boolean getReviewAskNever() {
        return get(FIELD_REVIEW_ASK_NEVER) == null ? Boolean.FALSE : (Boolean)get(FIELD_REVIEW_ASK_NEVER);
    }

    @Override
    public boolean equals(Object another) {
        // Starts true and is turned false on the first differing field; anything that is not a
        // UserInfoEntity, null included, is unequal.
        boolean result = true;

        if (another instanceof UserInfoEntity) {
            UserInfoEntity other = ((UserInfoEntity) another);
            // Compares getter results, so defaults apply: an empty map equals one holding all
            // counters at 0 and both flags false, and dates are compared after parsing.
            if (!CodeUtil.isEqual(other.getClientsCreated(), getClientsCreated())
                    || !CodeUtil.isEqual(other.getRecurringCreated(), getRecurringCreated())
                    || !CodeUtil.isEqual(other.getRemindersCreated(), getRemindersCreated())
                    || !CodeUtil.isEqual(other.getReviewAskedTime(), getReviewAskedTime())
                    || !CodeUtil.isEqual(other.getReviewClicked(), getReviewClicked())
                    || !CodeUtil.isEqual(other.getServicesCreated(), getServicesCreated())
                    || !CodeUtil.isEqual(other.getTerminsCreated(), getTerminsCreated())
                    || !CodeUtil.isEqual(other.getTimeLastActive(), getTimeLastActive())
                    || !CodeUtil.isEqual(other.getUserEneteredApp(), getUserEneteredApp())
                    || !CodeUtil.isEqual(other.getReviewAskNever(), getReviewAskNever())) {
                result = false;
            }
        }
        else {
            result = false;
        }

        return result;
    }

}
