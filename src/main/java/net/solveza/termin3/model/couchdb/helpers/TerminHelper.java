/*
 * Builds and saves appointment data through CouchDbFacade and RecurringHelper. To build a staff
 * member's appointments for one day or for upcoming notifications, it merges stored appointments
 * with virtual occurrences computed from recurring metadata. saveTermin branches on the recurring
 * state: plain and exception appointments are saved and their reminders updated right away, while
 * changed original or virtual appointments open a MaterialDialog that asks which occurrences the
 * edit covers. That choice reaches the host only through TerminSaveListener, after
 * validateRecurringTerminSave checks the start date for the "following" and "all" choices. It also
 * has an interval overlap test and a helper that saves a one-off copy of an appointment.
 */
package net.solveza.termin3.model.couchdb.helpers;

import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import net.solveza.termin3.R;
import net.solveza.termin3.model.couchdb.CouchDbFacade;
import net.solveza.termin3.model.couchdb.entities.RecurringMetaEntity;
import net.solveza.termin3.model.couchdb.entities.StaffEntity;
import net.solveza.termin3.model.couchdb.entities.TerminEntity;
import net.solveza.termin3.utils.CodeUtil;
import net.solveza.termin3.utils.DateUtil;
import net.solveza.termin3.utils.LogUtil;
import net.solveza.termin3.utils.ToastUtil;

/**
 * Static logic that does not depend on state. It is util meant for prepping
 * and postprocessing data. Do not use as data container.
 */
public class TerminHelper {

    /************************************************************************
     * CRUD
     */

    public static List<TerminEntity> findAppointmentsForDate(StaffEntity staff, Date date) {

        // The two offsets are passed to DateUtil.addFloatTimeToMidnightDate to give the start and
        // end of the stored-appointment query on the given date.
        final int tmpPosMin = 0;
        final int tmpPosMax = 24;

        // Holds the stored appointments first, then the matching virtual ones, in the order each
        // source returns them.
        List<TerminEntity> result = new LinkedList<TerminEntity>();

        // add non-recurring
        List<TerminEntity> terminList =
                CouchDbFacade.getInstance().getTerminBetween(staff,
                        DateUtil.addFloatTimeToMidnightDate(date, tmpPosMin),
                        DateUtil.addFloatTimeToMidnightDate(date, tmpPosMax));
        // These are entries that already exist in the database, including exceptions and originals
        // of recurring chains.
        result.addAll(terminList);

        // add recurring
        List<TerminEntity> terminVirtualList =
                RecurringHelper.findVirtualAppointmentsForDate(date);
        // RecurringHelper is called with the date only, so it returns virtual occurrences for
        // every staff member, and this loop keeps those whose staff list contains the requested
        // staff.
        for (TerminEntity t : terminVirtualList) {

            // Membership depends on how StaffEntity defines equality for contains.
            if (t.getStaff().contains(staff)) {
                result.add(t);
            }
        }

        return result;
    }

    /** =======================================================================
     *  Save logic
     */
    public interface TerminSaveListener {

        /**
         * Saving failed or the entered values are not valid.
         */
        void onEditError();
        
        /**
         * Done. No action needed from host.
         */
        void onEditDoneWithNoActionNeeded();

        /**
         * User chose to change only this occurrence.
         */
        void onEditRecurringAsExceptionSelected();

        /**
         * User chose to change this and following occurrences.
         */
        void onEditRecurringFollowingSelected();

        /**
         * User chose to change all occurrences.
         */
        void onEditRecurringFullSelected();

        /**
         * User canceled the save dialog.
         */
        void onEditCanceled();
    }

    /**
     * Reads the stored copy of the appointment, then branches on the edited entity's recurring
     * state. A null state makes the String switch throw NullPointerException, which the catch
     * turns into onEditError. A state that matches no case saves nothing and calls no listener
     * method. For the "original" and "virtual" states the listener is called later from a dialog,
     * or not at all when no dialog can be shown.
     */
    public static void saveTermin(final TerminEntity terminEntity,
                                  final Context context,
                                  final TerminSaveListener listener) {

        try {
            // Only the exception branch uses this stored copy, to recover the meta that the
            // exception belonged to before the edit.
            TerminEntity terminBeforeEdit =
                    CouchDbFacade.getInstance().getTerminById(terminEntity.getId());

            // since cancel is also save, we need to check before
            // which type of recurring the termin is

            switch (terminEntity.getRecurringState()) {

                /* --------------------------------------------------
                 * Not recurring so far:
                 *      with frequency "once" it is just saved,
                 *      otherwise it becomes start of recurring.
                 */
                case "no_recurring":

                    // Any frequency other than "once", null included, turns the appointment into
                    // the original of a new chain.
                    if (!"once".equals(terminEntity.getFrequency())) {

                        // meta must be already set on the termin
                        if (terminEntity.getRecurringMeta() == null) {
                            // Thrown inside the try, so nothing is saved and the caller gets
                            // onEditError.
                            throw new IllegalStateException("Missing recurringMeta in terminEntity");
                        }

                        // create meta
                        RecurringMetaEntity recurringMeta = terminEntity.getRecurringMeta();
                        // The start date must be set before findLastOccurrence, which reads it
                        // from the meta to compute the end date. The meta is saved before the
                        // appointment that points to it.
                        recurringMeta.setTerminOriginal(terminEntity);
                        recurringMeta.setStartDate(DateUtil.trimTime(terminEntity.getTimeStart()));
                        recurringMeta.setEndDate(RecurringHelper.findLastOccurrence(recurringMeta));
                        recurringMeta.save();

                        // move start to first potential occurrence
                        terminEntity.changeStartDateIfNotNull(
                                RecurringHelper.findFollowingPotentialTerminDateStartingFrom(recurringMeta, recurringMeta.getStartDate()));

                        // The state "original" sends later saves of this appointment to the dialog
                        // branch instead of this one.
                        terminEntity.setRecurringMeta(recurringMeta);
                        terminEntity.setRecurringState("original");
                    } else {

                        // A one-off appointment keeps no recurring link, even if meta was set on
                        // it while editing.
                        terminEntity.setRecurringMeta(null);
                    }

                    // save whichever case
                    terminEntity.save();

                    // update reminder
                    ReminderHelper.updateReminders(terminEntity, context);

                    // Called only after the save and the reminder update have both finished
                    // without an exception.
                    listener.onEditDoneWithNoActionNeeded();
                    break;

                /* --------------------------------------------------
                 * Original or virtual:
                 *      if termin or meta changed, ask whether changes
                 *      apply to this one only or to the chain
                 */
                case "original":
                case "virtual":

                    // The meta is dereferenced without a null check, so a missing meta ends in the
                    // catch and onEditError.
                    RecurringMetaEntity recurringMeta = terminEntity.getRecurringMeta();
                    // Both change flags are false only when nothing was edited, so no dialog is
                    // needed.
                    if (!terminEntity.hasChanges() && !recurringMeta.hasChanges()) {

                        // no edit made
                        listener.onEditDoneWithNoActionNeeded();

                    } else {

                        // proceed with termin save
                        terminRecurringSaveActionRequired(terminEntity, context, listener);
                    }
                    break;

                /* --------------------------------------------------
                 * Exception:
                 *      with frequency "once" it is saved with its original meta,
                 *      otherwise the original occurrence is canceled and
                 *      this termin starts a new recurring chain with new meta
                 */
                case "exception":

                    // The exception stays a single occurrence. The stored meta replaces whatever
                    // meta the edit carried, so meta edits made on an exception are dropped here.
                    if ("once".equals(terminEntity.getFrequency())) {

                        terminEntity.setRecurringMeta(terminBeforeEdit.getRecurringMeta());
                        terminEntity.save();

                        // update reminder
                        ReminderHelper.updateReminders(terminEntity, context);

                        listener.onEditDoneWithNoActionNeeded();

                    } else {

                        // get meta from new
                        RecurringMetaEntity metaEdited = terminEntity.getRecurringMeta();
                        // The new chain is built from the meta carried by the edited entity, so
                        // the edit must supply one.
                        if (metaEdited == null) {
                            throw new IllegalStateException("Missing recurringMeta in terminEntity");
                        }

                        // original meta used by this exception
                        RecurringMetaEntity metaOriginal = terminBeforeEdit.getRecurringMeta();

                        // need to cancel original calculated's date
                        TerminEntity virtualForCancel = metaOriginal.getVirtualStartingFrom(
                                terminEntity.getRecurringExceptionDate());
                        // The occurrence of the old chain on the exception date becomes a saved,
                        // canceled one-off exception. The old chain keeps a record of that date
                        // while this appointment moves to the new chain below.
                        virtualForCancel.setRecurringExceptionDate(terminEntity.getRecurringExceptionDate());
                        virtualForCancel.setFrequency("once");
                        virtualForCancel.setRecurringState("exception");
                        virtualForCancel.setStatus("canceled");
                        virtualForCancel.save();

                        // create new that will start the chain
                        RecurringMetaEntity metaNew = new RecurringMetaEntity();
                        // A fresh meta entity receives the edited values. The edited meta object
                        // itself is never saved in this branch.
                        metaNew.copyFrom(metaEdited);
                        metaNew.setTerminOriginal(terminEntity);
                        // Same order as for a new chain: first the start date, then the end date
                        // computed from it, then the save.
                        metaNew.setStartDate(DateUtil.trimTime(terminEntity.getTimeStart()));
                        metaNew.setEndDate(RecurringHelper.findLastOccurrence(metaNew));
                        metaNew.save();

                        // move start to first potential occurrence
                        terminEntity.changeStartDateIfNotNull(
                                RecurringHelper.findFollowingPotentialTerminDateStartingFrom(metaNew, metaNew.getStartDate()));

                        // The appointment leaves its exception role: it points to the new meta,
                        // loses its exception date and becomes the original of the new chain.
                        terminEntity.setRecurringMeta(metaNew);
                        terminEntity.setRecurringExceptionDate(null);
                        terminEntity.setRecurringState("original");

                        terminEntity.save();

                        // update reminder
                        ReminderHelper.updateReminders(terminEntity, context);

                        listener.onEditDoneWithNoActionNeeded();
                    }
                    break;
            }

        } catch (Exception ex) {

            // Catches every failure in the branches above, including the IllegalStateExceptions
            // thrown on purpose and NullPointerExceptions from missing entities or meta. Dialog
            // callbacks run later, outside this try.
            LogUtil.reportToDevelopers(ex);

            ToastUtil.showLongToast(context,
                    context.getString(R.string.activity_confirm_error_not_allowed),
                    true);
            listener.onEditError();
        }
    }

    /**
     * True only for the "original" and "virtual" states when the appointment or its meta has
     * changes. All other states give false. A null state throws NullPointerException from the
     * String switch, and this method does not catch it.
     */
    public static boolean isRecurringSaveActionRequired(TerminEntity terminEntity) {

        switch (terminEntity.getRecurringState()) {

            case "original":
            case "virtual":

                RecurringMetaEntity recurringMeta = terminEntity.getRecurringMeta();
                if (terminEntity.hasChanges() || recurringMeta.hasChanges()) {

                    // proceed with termin save
                    return true;
                }
                break;
        }

        return false;
    }

    /**
     * Picks one dialog from four checks in a fixed order: frequency "once", then status
     * "canceled", then only the appointment changed, then the meta changed. When both the
     * appointment and the meta changed, the last branch handles it. Each list dialog feeds the
     * shared callback, which passes the user's choice to the listener.
     */
    private static void terminRecurringSaveActionRequired(
            final TerminEntity terminEntity,
            final Context context,
            final TerminSaveListener listener) {

        // saveTermin calls this only after the same check has passed. Called any other way, the
        // exception marks a misuse, and inside saveTermin's try it becomes onEditError.
        if (!isRecurringSaveActionRequired(terminEntity)) {

            throw new IllegalStateException("Recurring save action is not required!");
        }
        
        // These flags are read once and pick the dialog. The callback itself does not read them.
        boolean terminChanged = terminEntity.hasChanges();
        boolean metaChanged = terminEntity.getRecurringMeta().hasChanges();
        boolean isOriginal = "original"
                .equals(terminEntity.getRecurringState());

        // The choice is found by comparing the clicked text with the string resources, not by
        // index, because the item arrays differ between dialogs. In the "once" dialog, index 1
        // means "cancel other" for an original but "cancel following" for a virtual occurrence.
        MaterialDialog.ListCallbackSingleChoice listCallbackSingleChoice =
                new MaterialDialog.ListCallbackSingleChoice() {

                    @Override
                    public boolean onSelection(MaterialDialog dialog,
                                               View view,
                                               int which,
                                               CharSequence text) {

                        // clicked over one button
                        boolean allowClose = true;

                        // "This only" goes straight to the listener without date validation,
                        // because the host turns it into an exception.
                        if (context
                                .getString(R.string.dialog_appointment_edit_question_this_only)
                                .equals(text)) {

                            listener.onEditRecurringAsExceptionSelected();

                        } else
                        if (context
                                .getString(R.string.dialog_appointment_edit_question_this_and_following)
                                .equals(text)

                            || context
                                .getString(R.string.dialog_appointment_edit_question_this_cancel_following)
                                .equals(text)) {

                            // If validation fails, it has already shown a message and called
                            // onEditError. allowClose stays true, so the dialog still closes.
                            if (TerminHelper.validateRecurringTerminSave(terminEntity, context, listener)) {
                                listener.onEditRecurringFollowingSelected();
                            }

                        } else
                        if (context
                                .getString(R.string.dialog_appointment_edit_question_all)
                                .equals(text)

                            || context
                                .getString(R.string.dialog_appointment_edit_question_this_cancel_other)
                                .equals(text)) {

                            // Same rule as the "following" choices: the listener hears of a full
                            // change only after validation passes.
                            if (TerminHelper.validateRecurringTerminSave(terminEntity, context, listener)) {
                                listener.onEditRecurringFullSelected();
                            }

                        } else {

                            // no known option selected
                            allowClose = false;
                        }

                        // Only text that matches none of the known options is refused.
                        return allowClose; // allow selection
                    }
                };

        // The appointment was set to a single occurrence. An original offers "this only" or
        // "cancel the others", and a virtual occurrence also offers "cancel the following".
        if ("once".equals(terminEntity.getFrequency())) {

            // When no dialog can be shown, no listener method is called, and the host gets no
            // callback for this save.
            if (CodeUtil.canShowDialog(context)) {
                new MaterialDialog.Builder(context)
                        .title(R.string.dialog_appointment_edit_title_change)
                        .items(isOriginal
                                ? new String[]{
                                context.getString(R.string.dialog_appointment_edit_question_this_only),
                                context.getString(R.string.dialog_appointment_edit_question_this_cancel_other)}
                                : new String[]{
                                context.getString(R.string.dialog_appointment_edit_question_this_only),
                                context.getString(R.string.dialog_appointment_edit_question_this_cancel_following),
                                context.getString(R.string.dialog_appointment_edit_question_this_cancel_other)})
                        .itemsCallbackSingleChoice(-1, listCallbackSingleChoice)
                        .positiveText(R.string.general_choose)
                        .cancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                // Dismissing the dialog without choosing reports a cancel.
                                listener.onEditCanceled();
                            }
                        })
                        .show();
            }

        } else if ("canceled".equals(terminEntity.getStatus())) {

            // A canceled status is treated as a delete, with the delete title. The options are
            // "this only" or "all", and a virtual occurrence also gets "this and following".
            if (CodeUtil.canShowDialog(context)) {
                new MaterialDialog.Builder(context)
                        .title(R.string.dialog_appointment_edit_title_delete)
                        .items(isOriginal
                                ? new String[]{
                                context.getString(R.string.dialog_appointment_edit_question_this_only),
                                context.getString(R.string.dialog_appointment_edit_question_all)}
                                : new String[]{
                                context.getString(R.string.dialog_appointment_edit_question_this_only),
                                context.getString(R.string.dialog_appointment_edit_question_this_and_following),
                                context.getString(R.string.dialog_appointment_edit_question_all)})
                        .cancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                listener.onEditCanceled();
                            }
                        })
                        .itemsCallbackSingleChoice(-1, listCallbackSingleChoice)
                        .positiveText(R.string.general_choose)
                        .show();
            }

        } else if (terminChanged && !metaChanged) {

            // Only appointment fields changed, so the same scope options are offered under the
            // change title.
            if (CodeUtil.canShowDialog(context)) {
                new MaterialDialog.Builder(context)
                        .title(R.string.dialog_appointment_edit_title_change)
                        .items(isOriginal
                                ? new String[]{
                                context.getString(R.string.dialog_appointment_edit_question_this_only),
                                context.getString(R.string.dialog_appointment_edit_question_all)}
                                : new String[]{
                                context.getString(R.string.dialog_appointment_edit_question_this_only),
                                context.getString(R.string.dialog_appointment_edit_question_this_and_following),
                                context.getString(R.string.dialog_appointment_edit_question_all)})
                        .cancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                listener.onEditCanceled();
                            }
                        })
                        .itemsCallbackSingleChoice(-1, listCallbackSingleChoice)
                        .positiveText(R.string.general_choose)
                        .show();
            }

        } else if (metaChanged) {

            // A meta change on the original applies to the whole chain directly, with no dialog
            // and no call to validateRecurringTerminSave.
            if (isOriginal) {

                listener.onEditRecurringFullSelected();

            } else {

                // The stored meta is loaded to compare its start date with the edited one.
                RecurringMetaEntity metaOriginal =
                        CouchDbFacade.getInstance().getRecurringMetaById(terminEntity.getRecurringMeta().getId());

                // An edited start earlier than the stored start only fits a change to the whole
                // chain, so a yes/no confirmation is shown. For example, with the stored start on
                // the 10th and the edited start on the 3rd, this confirmation appears. A positive
                // answer reports a full change without validation.
                if (DateUtil.isDay1BeforeDay2(
                        terminEntity.getRecurringMeta().getStartDate(),
                        metaOriginal.getStartDate())) {

                    if (CodeUtil.canShowDialog(context)) {
                        new MaterialDialog.Builder(context)
                                .title(R.string.dialog_title_confirm)
                                .content(R.string.dialog_appointment_edit_question_confirm_all)
                                .positiveText(R.string.general_ok)
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        listener.onEditRecurringFullSelected();
                                    }
                                })
                                .negativeText(R.string.general_cancel)
                                .onNegative(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        listener.onEditCanceled();
                                    }
                                })
                                .cancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialogInterface) {
                                        listener.onEditCanceled();
                                    }
                                })
                                .itemsCallbackSingleChoice(-1, listCallbackSingleChoice)
                                .show();
                    }

                } else {

                    // The start was not moved earlier, so "this only" is left out. A meta change
                    // can apply only to this and the following occurrences, or to all of them.
                    if (CodeUtil.canShowDialog(context)) {
                        new MaterialDialog.Builder(context)
                                .title(R.string.dialog_appointment_edit_title_change)
                                .items(new String[]{
                                        context.getString(R.string.dialog_appointment_edit_question_this_and_following),
                                        context.getString(R.string.dialog_appointment_edit_question_all)})
                                .cancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialogInterface) {
                                        listener.onEditCanceled();
                                    }
                                })
                                .itemsCallbackSingleChoice(-1, listCallbackSingleChoice)
                                .positiveText(R.string.general_choose)
                                .show();
                    }
                }
            }
        }
    }

    /**
     * Returns true at once for frequency "once". Otherwise it runs three checks in order, and the
     * first failure shows a message if a dialog can be shown, calls onEditError and returns false.
     * Callers must therefore not report a separate error when it returns false.
     */
    private static boolean validateRecurringTerminSave(
            TerminEntity terminEntity,
            Context context,
            TerminSaveListener listener) {

        if (!"once".equals(terminEntity.getFrequency())) {

            // The appointment may not start on a day before the chain's start date.
            if (DateUtil.isDay1BeforeDay2(
                    terminEntity.getTimeStart(),
                    terminEntity.getRecurringMeta().getStartDate())) {

                if (CodeUtil.canShowDialog(context)) {
                    new MaterialDialog.Builder(context)
                            .content(R.string.dialog_appointment_edit_error_time_start_before)
                            .positiveText(R.string.dialog_button_ok)
                            .show();
                }

                listener.onEditError();
                return false;
            }

            // A null last occurrence skips the end check entirely.
            Date lastOcurrence
                    = RecurringHelper.findLastOccurrence(terminEntity.getRecurringMeta());
            // Rejects a start on a day after the chain's computed last occurrence.
            if (lastOcurrence != null && DateUtil.isDay1BeforeDay2(
                    lastOcurrence,
                    terminEntity.getTimeStart())) {

                if (CodeUtil.canShowDialog(context)) {
                    new MaterialDialog.Builder(context)
                            .content(R.string.dialog_appointment_edit_error_time_start_after)
                            .positiveText(R.string.dialog_button_ok)
                            .show();
                }

                listener.onEditError();
                return false;
            }

            // The start date must itself be a potential occurrence of the
            // recurring schedule, e.g. a weekly schedule must not start
            // on a day that is not one of its recurring days.
            RecurringMetaEntity metaForValidation = terminEntity.getRecurringMeta();
            Date firstFollowingOccurence = RecurringHelper.findFollowingPotentialTerminDateStartingFrom(
                    metaForValidation,
                    terminEntity.getTimeStart());
            if (!DateUtil.isSameDay(firstFollowingOccurence, terminEntity.getTimeStart())) {

                if (CodeUtil.canShowDialog(context)) {
                    new MaterialDialog.Builder(context)
                            .content(R.string.dialog_appointment_edit_error_time_not_scheduled)
                            .positiveText(R.string.dialog_button_ok)
                            .show();
                }

                // Same failure reporting as the two checks above, so the host sees one onEditError
                // per rejected save.
                listener.onEditError();
                return false;
            }
        }

        return true;
    }
    
    /**
     * The check uses half-open intervals, so appointments that only touch do not overlap. With t1
     * from 9:00 to 10:00 and t2 from 10:00 to 11:00, the first clause fails because 10:00 > 10:00
     * is false, and the second fails because 10:00 <= 9:00 is false, so the result is false. Both
     * appointments must have non-null start and end.
     */
    public static boolean areOverlapping(TerminEntity t1, TerminEntity t2) {
        // overlapping when one termin starts before or with the other
        // and ends after the other has started

        return (t1.getTimeStart().compareTo(t2.getTimeStart()) <= 0
                    && t1.getTimeEnd().compareTo(t2.getTimeStart()) > 0)
                || (t2.getTimeStart().compareTo(t1.getTimeStart()) <= 0
                    && t2.getTimeEnd().compareTo(t1.getTimeStart()) > 0);
    }
    
    // =======================================================================
    // Notifications

    public static List<TerminEntity> findCandidatesForNotification(StaffEntity staff) {

        // Collects stored appointments from five minutes after now with no upper bound, plus at
        // most one virtual occurrence per recurring meta active at that time.
        List<TerminEntity> result = new LinkedList<TerminEntity>();

        // only termins starting more than 5 minutes from now
        Date timeFrom = DateUtil.addMinutes(DateUtil.now(), 5);

        // add non-recurring
        List<TerminEntity> nonRecurringTermins =
                CouchDbFacade.getInstance().getTerminBetween(staff, timeFrom, null);
        // The null end bound passed to getTerminBetween is what leaves the stored query without an
        // upper limit.
        result.addAll(nonRecurringTermins);

        // add recurring
        List<RecurringMetaEntity> recurringMetaActiveOnDate =
                CouchDbFacade.getInstance().getRecurringMetaActiveOn(timeFrom);

        for (RecurringMetaEntity meta : recurringMetaActiveOnDate) {

            // A chain is skipped when its original is already among the stored results. This
            // relies on TerminEntity equality in contains.
            if (!result.contains(meta.getTerminOriginal())) {

                // The meta may have no further occurrence, which gives null. A virtual occurrence
                // is kept only if it starts strictly after timeFrom.
                TerminEntity virtual = meta.getVirtualStartingFrom(timeFrom);
                if (virtual != null
                        && DateUtil.isTime1BeforeTime2(timeFrom, virtual.getTimeStart())) {
                    result.add(virtual);
                }
            }
        }

        // Not sorted by time: stored appointments come first, then the virtual ones in meta order.
        return result;
    }

    /**
     * The copy is always stored as a confirmed one-off with no recurring link, whatever the
     * source's status or chain. It is saved before it is returned, so the caller gets a persisted
     * entity.
     */
    public static TerminEntity copyAppointment(TerminEntity terminEntity) {

        TerminEntity terminEntityCopy = new TerminEntity();
        terminEntityCopy.copyFrom(terminEntity);

        terminEntityCopy.setStatus("confirmed");

        terminEntityCopy.setFrequency("once");
        terminEntityCopy.setRecurringMeta(null);
        terminEntityCopy.setRecurringExceptionDate(null);
        terminEntityCopy.setRecurringState(null);

        terminEntityCopy.save();
        return terminEntityCopy;
    }
}
