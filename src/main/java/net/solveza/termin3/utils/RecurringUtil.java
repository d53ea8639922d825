/*
 * Builds the fixed option lists for the recurrence spinners: how often an item repeats and how
 * long the repetition lasts. The last built lists are kept in static fields for lookup by code.
 * The create methods must run before the getters or lookup methods, since those read only the
 * static fields and nothing else fills them.
 */
package net.solveza.termin3.utils;

import android.content.Context;

import java.util.LinkedList;

import net.solveza.termin3.R;
import net.solveza.termin3.view.components.recurring.RecurringPeriodSpinnerItem;
import net.solveza.termin3.view.components.recurring.RecurringSpinnerItem;

public class RecurringUtil {

    /**
     * Replaced on every create call; callers holding an older list keep it, but lookups see only
     * the newest one.
     */
    private static LinkedList<RecurringSpinnerItem> recurringSpinnerItemLinkedList;
    private static LinkedList<RecurringPeriodSpinnerItem> recurringPeriodLinkedList;

    public static LinkedList<RecurringSpinnerItem> createRecurringEntityLinkedList(Context context) {
        // Labels are read from the context's resources now, so they stay in the language active at
        // this moment until the list is rebuilt.
        recurringSpinnerItemLinkedList = new LinkedList<>();
        //Create entities
        RecurringSpinnerItem neverRecurringEntity = new RecurringSpinnerItem("once", context.getResources().getString(R.string.recurring_onetime_description), context.getResources().getString(R.string.recurring_onetime_description_detail), R.drawable.ic_autorenew_black_24dp, R.color.black);
        RecurringSpinnerItem dailyRecurringEntity = new RecurringSpinnerItem("daily", context.getResources().getString(R.string.recurring_daily_description), context.getResources().getString(R.string.recurring_daily_description_detail), R.drawable.ic_autorenew_black_24dp, R.color.gray900);
        RecurringSpinnerItem weeklyRecurringEntity = new RecurringSpinnerItem("weekly", context.getResources().getString(R.string.recurring_weekly_description), context.getResources().getString(R.string.recurring_weekly_description_detail), R.drawable.ic_autorenew_black_24dp, R.color.gray800);
        RecurringSpinnerItem monthlyRecurringEntity = new RecurringSpinnerItem("monthly", context.getResources().getString(R.string.recurring_monthly_description), context.getResources().getString(R.string.recurring_monthly_description_detail), R.drawable.ic_autorenew_black_24dp, R.color.gray700);
        RecurringSpinnerItem yearlyRecurringEntity = new RecurringSpinnerItem("yearly", context.getResources().getString(R.string.recurring_yearly_description), context.getResources().getString(R.string.recurring_yearly_description_detail), R.drawable.ic_autorenew_black_24dp, R.color.gray600);
        RecurringSpinnerItem customRecurringEntity = new RecurringSpinnerItem("custom", context.getResources().getString(R.string.recurring_custom_description), context.getResources().getString(R.string.recurring_custom_description_detail), R.drawable.ic_autorenew_black_24dp, R.color.gray500);
        //Add entities to list
        recurringSpinnerItemLinkedList.add(0, neverRecurringEntity);
        // Inserting at indexes 1 to 5 in sequence is an append. The list order is once, daily,
        // weekly, monthly, yearly, custom, with colors stepping from black to gray500 in that
        // order.
        recurringSpinnerItemLinkedList.add(1, dailyRecurringEntity);
        recurringSpinnerItemLinkedList.add(2, weeklyRecurringEntity);
        recurringSpinnerItemLinkedList.add(3, monthlyRecurringEntity);
        recurringSpinnerItemLinkedList.add(4, yearlyRecurringEntity);
        recurringSpinnerItemLinkedList.add(5, customRecurringEntity);
        //return list
        return recurringSpinnerItemLinkedList;
    }

    public static LinkedList<RecurringPeriodSpinnerItem> createRecurringPeriodEntityLinkedList(Context context) {
        // Rebuilds the period list from scratch; the codes forever, until_date and counter end up
        // at positions 0, 1 and 2.
        recurringPeriodLinkedList = new LinkedList<>();
        //Create entities
        RecurringPeriodSpinnerItem neverRecurringAlways = new RecurringPeriodSpinnerItem("forever", context.getResources().getString(R.string.activity_recurring_period_never), R.drawable.ic_all_inclusive_white_24dp, R.color.black);
        RecurringPeriodSpinnerItem neverRecurringUntilDate = new RecurringPeriodSpinnerItem("until_date", context.getResources().getString(R.string.activity_recurring_period_untildate), R.drawable.ic_date_range_white_24dp, R.color.black);
        RecurringPeriodSpinnerItem neverRecurringOccurrences = new RecurringPeriodSpinnerItem("counter", context.getResources().getString(R.string.activity_recurring_period_occurrences), R.drawable.ic_forward_30_black_24dp, R.color.black);
        //Add entities to list
        recurringPeriodLinkedList.add(0, neverRecurringAlways);
        recurringPeriodLinkedList.add(1, neverRecurringUntilDate);
        recurringPeriodLinkedList.add(2, neverRecurringOccurrences);
        //return list
        return recurringPeriodLinkedList;
    }

    public static LinkedList<RecurringSpinnerItem> getRecurringSpinnerItemLinkedList() {
        // Returns null until createRecurringEntityLinkedList has run once.
        return recurringSpinnerItemLinkedList;
    }

    public static LinkedList<RecurringPeriodSpinnerItem> getRecurringPeriodEntityLinkedList() {
        // Returns null until createRecurringPeriodEntityLinkedList has run once.
        return recurringPeriodLinkedList;
    }

    public static RecurringSpinnerItem getRecurringSpinnerItem(String recurringFrequencyCode) {
        RecurringSpinnerItem recurringEntity = null;
        // Linear scan returning the first item whose frequency code equals the argument, or null
        // when none does; for example, "weekly" returns the item at index 2. Iterating before the
        // list is built throws NullPointerException.
        for (RecurringSpinnerItem rEntity : recurringSpinnerItemLinkedList) {
            if (rEntity.getRecurringFrequencyCode().equals(recurringFrequencyCode)) {
                recurringEntity = rEntity;
                break;
            }
        }
        return recurringEntity;

    }

    public static RecurringPeriodSpinnerItem getRecurringPeriodSpinnerItem(String recurringUntilType) {
        RecurringPeriodSpinnerItem recurringPeriodEntity = null;
        for (RecurringPeriodSpinnerItem rEntity : recurringPeriodLinkedList) {
            // Matched on the item key; for example, "until_date" returns index 1, and a null
            // argument matches nothing and yields null.
            if (rEntity.getKey().equals(recurringUntilType)) {
                recurringPeriodEntity = rEntity;
                break;
            }
        }
        return recurringPeriodEntity;
    }
}
