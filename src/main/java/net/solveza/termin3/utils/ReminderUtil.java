package net.solveza.termin3.utils;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.trello.rxlifecycle.ActivityEvent;

import java.util.LinkedList;
import java.util.List;

import net.solveza.termin3.R;
import net.solveza.termin3.model.couchdb.entities.ReminderEntity;
import net.solveza.termin3.model.couchdb.entities.TerminEntity;
import net.solveza.termin3.model.couchdb.helpers.ReminderHelper;
import net.solveza.termin3.view.activities.Termin3Activity;
import net.solveza.termin3.view.components.reminder.ReminderSpinnerItem;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Contains util functions for Reminder related code
 *
 */

public class ReminderUtil {

    private static final String TAG = LogUtil.calculateTag(ReminderUtil.class);

    /**
     * Shared across all callers and rebuilt on every createReminderEntityLinkedList call; it stays
     * null until that first call, so getReminderSpinnerItem and getReminderSpinnerItemLinkedList
     * depend on it having run.
     */
    private static LinkedList<ReminderSpinnerItem> reminderSpinnerItemLinkedList;

    /**
     * Creates a linked list of items that are accessed by the Reminder before-type Spinner
     * @param context Android application context object
     * @return List of the created Reminder spinner items.
     */
    public static LinkedList<ReminderSpinnerItem> createReminderEntityLinkedList(Context context) {

        // A new list replaces the old one each time, so anyone holding the previous list keeps the
        // stale items while later lookups see the new ones.
        reminderSpinnerItemLinkedList = new LinkedList<>();

        // The first string of each item is its before type; it must match the values handled in
        // getBeforeTypeDescription, or lookups by before type will miss it.
        ReminderSpinnerItem reminderNotSet = new ReminderSpinnerItem(
                "none",
                context.getResources().getString(R.string.reminder_not_set_description),
                context.getResources().getString(R.string.reminder_not_set_description),
                R.drawable.ic_alarm_off_black_24dp, R.color.black);

        ReminderSpinnerItem reminderDay0 = new ReminderSpinnerItem(
                "immediately",
                context.getResources().getString(R.string.reminder_immediately_description),
                context.getResources().getString(R.string.reminder_immediately_description),
                R.drawable.ic_alarm_black_24dp, R.color.gray800);

        ReminderSpinnerItem reminderHour1 = new ReminderSpinnerItem(
                "hour_before_1",
                context.getResources().getString(R.string.reminder_1_hour_before_description),
                context.getResources().getString(R.string.reminder_1_hour_before_description),
                R.drawable.ic_alarm_black_24dp, R.color.gray700);

        // This item and the custom one take their second text from the yearly recurring detail
        // string, not from a reminder string.
        ReminderSpinnerItem reminderDay1 = new ReminderSpinnerItem(
                "day_before_1",
                context.getResources().getString(R.string.reminder_1_day_before_description),
                context.getResources().getString(R.string.recurring_yearly_description_detail),
                R.drawable.ic_alarm_black_24dp, R.color.gray600);

        ReminderSpinnerItem reminderCustomDay = new ReminderSpinnerItem(
                "custom_before",
                context.getResources().getString(R.string.reminder_custom_before_description),
                context.getResources().getString(R.string.recurring_yearly_description_detail),
                R.drawable.ic_alarm_black_24dp, R.color.gray500);

        // Add reminder items to the list
        reminderSpinnerItemLinkedList.add(0, reminderNotSet);
        // Spinner positions follow these indexes, from "none" at 0 to "custom_before" at 4, so
        // reordering changes which item each saved position selects.
        reminderSpinnerItemLinkedList.add(1, reminderDay0);
        reminderSpinnerItemLinkedList.add(2, reminderHour1);
        reminderSpinnerItemLinkedList.add(3, reminderDay1);
        reminderSpinnerItemLinkedList.add(4, reminderCustomDay);

        return reminderSpinnerItemLinkedList;
    }

    /**
     * Returns Reminder spinner entries that are currently used to show content in the interface.
     * @return List of all Reminder spinner entries.
     */
    public static LinkedList<ReminderSpinnerItem> getReminderSpinnerItemLinkedList() {
        return reminderSpinnerItemLinkedList;
    }

    /**
     * Retrieves the Reminder spinner entry identified by its before type.
     * @param beforeType String representation of the reminder type.
     * @return Reminder spinner entry that is in effect for the provided reminder type.
     */
    public static ReminderSpinnerItem getReminderSpinnerItem(String beforeType) {
        // Stays null when no item has the given before type; callers have to handle a null result.
        ReminderSpinnerItem reminderEntity = null;
        // A NullPointerException is thrown here if createReminderEntityLinkedList has not run yet.
        for (ReminderSpinnerItem rEntity : reminderSpinnerItemLinkedList) {
            // A null beforeType never matches and gives null, but an item whose own before type is
            // null would throw here.
            if (rEntity.getBeforeType().equals(beforeType)) {
                reminderEntity = rEntity;
                break;
            }
        }
        return reminderEntity;
    }

    /**
     * Retrieves text description related to the reminder entity.
     * @param context Android application context object.
     * @param reminderEntity Reminder entity object.
     * @return Text description for the before type, the "not set" description for unknown types.
     */
    public static String getBeforeTypeDescription(Context context, ReminderEntity reminderEntity) {

        String frequencyDescription;
        // Throws if the entity's before type is null; the final else catches only unknown non-null
        // values.
        if (reminderEntity.getBeforeType().equals("none")) {
            frequencyDescription = context.getResources().getString(R.string.reminder_not_set_description);
        } else if (reminderEntity.getBeforeType().equals("immediately")) {
            frequencyDescription = context.getResources().getString(R.string.reminder_immediately_description);
        } else if (reminderEntity.getBeforeType().equals("hour_before_1")) {
            frequencyDescription = context.getResources().getString(R.string.reminder_1_hour_before_description);
        } else if (reminderEntity.getBeforeType().equals("day_before_1")) {
            frequencyDescription = context.getResources().getString(R.string.reminder_1_day_before_description);
        } else if (reminderEntity.getBeforeType().equals("custom_before")) {
            // Unlike the other types, custom reminders build their text from the entity's own
            // fields instead of a fixed resource.
            frequencyDescription = ReminderHelper.getCustomReminderBeforeHumanFriendly(context, reminderEntity);
        } else {
            frequencyDescription = context.getResources().getString(R.string.reminder_not_set_description);
        }

        return frequencyDescription;
    }

    /**
     * Checks if Android device is roaming.
     * @param context Android application context object.
     * @return True if in roaming, false otherwise.
     */
    public static boolean isInRoaming(Context context) {
        TelephonyManager tm =
                (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service counts as not roaming.
        return tm != null && tm.isNetworkRoaming();
    }

    /**
     * Sets the indicator icon for the Agenda item row.
     * This is the place where reminder icon is set according to its status, affecting both
     * image resource as well as its color.
     */
    public static void setReminderIndicatorForTermin(final TerminEntity terminEntity, final Termin3Activity activity, final ImageView reminderIndicator) {

        // Do not even show the reminder icon if one doesn't exist
        reminderIndicator.setVisibility(View.GONE);

        // Get all reminders for this termin
        Observable<List<ReminderEntity>> observable = Observable.create(new Observable.OnSubscribe<List<ReminderEntity>>() {

            @Override
            public void call(Subscriber<? super List<ReminderEntity>> subscriber) {
                // Any failure has to reach onError; if it does not, the subscriber is never told
                // the load ended and the icon stays hidden.
                try {
                    // To work with Rx, subscriber.onNext, onCompleted and/or onError must always be called...
                    List<ReminderEntity> reminders = ReminderHelper.getRemindersForTermin(terminEntity);

                    subscriber.onNext(reminders);
                    subscriber.onCompleted();
                } catch (Exception e) {
                    LogUtil.reportToDevelopers(e);
                    subscriber.onError(e);
                }
            }
        });

        // The database read runs on a new thread, and the results come back on the main thread
        // because the ImageView can only be touched there. The DESTROY binding drops the results
        // after the activity is destroyed, so they never reach a view that is gone.
        observable
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(activity.bindUntilEvent(ActivityEvent.DESTROY)) // Subscribe until the activity is destroyed
                .subscribe(new Subscriber<List<ReminderEntity>>() {

                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable t) {
                        // On error the indicator stays GONE, as it was set before loading.
                        Log.d(TAG, "Rx error: " + t.getMessage());
                    }

                    /**
                     * Here we finally have the data and display the reminder icon and color.
                     */
                    @Override
                    public void onNext(List<ReminderEntity> reminders) {

                        // Get the reminder we'll use to show reminder icon and color
                        ReminderEntity reminderEntity = reminders.get(0);    // Reminder that will be used for icon display

                        // Check if we can find a reminder with a status other than "not_set"
                        for (ReminderEntity r : reminders) {
                            // The first reminder that is not "not_set" wins. If every reminder is
                            // "not_set", the first one in the list is used. The constant comes
                            // first in the comparison, so a null status counts as set.
                            if (!"not_set".equals(r.getReminderStatus())) {
                                reminderEntity = r;
                                break;
                            }
                        }

                        // Calculate what icon we need to display based on the reminder status
                        if (reminderEntity != null) {

                            // A null status throws a NullPointerException in this switch.
                            switch (reminderEntity.getReminderStatus()) {
                                case "not_set":
                                    // Display gray/black icon...
                                    reminderIndicator.setImageResource(R.drawable.ic_alarm_off_black_12dp);
                                    reminderIndicator.setColorFilter(ContextCompat.getColor(activity, R.color.gray800),
                                            PorterDuff.Mode.SRC_ATOP);
                                    break;
                                // A recurring reminder whose next date falls before this termin's
                                // start has moved on to a later occurrence, so it gets the update
                                // icon.
                                case "scheduled":
                                    // Looking if the reminder status is "propagated to next event" or if it is normal "scheduled" status
                                    if (reminderEntity.isRecurring()
                                            && DateUtil.isDay1BeforeDay2(reminderEntity.getRecurringTerminNextDate(), terminEntity.getTimeStart())) {
                                        // "Propagated to next event" reminder status
                                        reminderIndicator.setImageResource(R.drawable.ic_update_black_12dp);
                                    } else {
                                        // "Scheduled" reminder status
                                        reminderIndicator.setImageResource(R.drawable.ic_alarm_black_12dp);
                                    }
                                    reminderIndicator.setColorFilter(ContextCompat.getColor(activity, R.color.primary_color),
                                            PorterDuff.Mode.SRC_ATOP);
                                    break;
                                case "sent":
                                    // Display green icon
                                    reminderIndicator.setImageResource(R.drawable.ic_alarm_on_black_12dp);
                                    reminderIndicator.setColorFilter(ContextCompat.getColor(activity, R.color.green),
                                            PorterDuff.Mode.SRC_ATOP);
                                    break;
                                case "failed":
                                    // Display red icon
                                    reminderIndicator.setImageResource(R.drawable.ic_alarm_error_black_12dp);
                                    reminderIndicator.setColorFilter(ContextCompat.getColor(activity, R.color.red),
                                            PorterDuff.Mode.SRC_ATOP);
                                    break;
                                // The color filter is cleared, so a recycled row drops the tint
                                // of its earlier status.
                                case "canceled":
                                    // Display icon without changing its color
                                    reminderIndicator.setImageResource(R.drawable.ic_alarm_off_black_12dp);
                                    reminderIndicator.clearColorFilter();
                                    break;
                                // Unknown statuses leave whatever image and filter the view
                                // already had, yet the icon still becomes visible.
                                default:
                                    break;
                            }
                        }

                        // Show icon if we have any
                        reminderIndicator.setVisibility(reminderEntity == null ? View.GONE : View.VISIBLE);
                    }
                });
    }
}
