/*
 * Creates, schedules and stores reminders for appointments (termin entities), both single and
 * recurring ones, through the CouchDbFacade singleton. createDefaultReminder builds a fresh
 * reminder. saveReminder checks the device and client, links the reminder to the termin or its
 * recurring meta, and recomputes the send time through setScheduledTimeAndMessage and
 * findScheduledTime. It then derives one of the status strings "not_set", "scheduled" or
 * "canceled", saves, and asks ReminderService to reschedule the alarm.
 * copyAndUpdateRemindersFromRecurringSequence and updateReminders run saveReminder over stored
 * reminders when an appointment changes. The remaining methods query and format reminders.
 */
package net.solveza.termin3.model.couchdb.helpers;

import android.content.Context;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import net.solveza.termin3.R;
import net.solveza.termin3.model.couchdb.CouchDbFacade;
import net.solveza.termin3.model.couchdb.entities.DeviceEntity;
import net.solveza.termin3.model.couchdb.entities.RecurringMetaEntity;
import net.solveza.termin3.model.couchdb.entities.ReminderEntity;
import net.solveza.termin3.model.couchdb.entities.TerminEntity;
import net.solveza.termin3.services.ReminderService;
import net.solveza.termin3.utils.DateUtil;
import net.solveza.termin3.utils.LogUtil;
import net.solveza.termin3.utils.PermissionsUtil;
import net.solveza.termin3.utils.ReminderUtil;
import net.solveza.termin3.utils.SharedPrefsUtil;
import net.solveza.termin3.utils.StringUtil;
import net.solveza.termin3.utils.ToastUtil;

/**
 * Stateless helper: every member is static and all persistence goes through
 * CouchDbFacade.getInstance().
 */
public class ReminderHelper {

    /**
     * Kreira Reminder objekt i po potrebi ga snima.
     *
     * @param ctx context
     * @param terminEntity termin za koji se kreira reminder
     * @param reminderType tip obavijesti
     * @param recipientType tip primaoca
     * @param isSave - Da li se automatski snima u DB?
     * @return novi Reminder
     */
    public static ReminderEntity createDefaultReminder(Context ctx, TerminEntity terminEntity, String reminderType, String recipientType, boolean isSave){
        // A recurring termin links the reminder to its recurring meta, with the next date as the
        // start day with the time trimmed. A single termin links the reminder to the termin
        // itself.
        ReminderEntity rem = new ReminderEntity();
        if(terminEntity.isRecurring()) {
            rem.setRecurringMetaEntity(terminEntity.getRecurringMeta());
            rem.setRecurringTerminNextDate(DateUtil.trimTime(terminEntity.getTimeStart()));
        } else {
            rem.setTerminEntity(terminEntity);
        }
        DeviceEntity device = DeviceHelper.getDevice(ctx);
        // A missing device leaves deviceId null; saveReminder later refuses to go on without a
        // device.
        rem.setDeviceId(device == null ? null : device.getId());
        rem.setReminderType(reminderType);
        // A new reminder starts as not_set with beforeType "none". findScheduledTime has no case
        // for "none", so it returns null until a real before type is chosen.
        rem.setReminderStatus("not_set");

        rem.setBeforeType("none");

        rem.setRecipientType(recipientType);

        // beforeType was just set to "none", so the "immediately" test always passes here and the
        // flag simply copies termin.isRecurring().
        rem.setRecurring(terminEntity.isRecurring() && !"immediately".equals(rem.getBeforeType()));

        String defTemplName = ctx.getString(R.string.message_template_default_name);
        rem.setMessageTemplate(CouchDbFacade.getInstance().getMessageTemplateByName(defTemplName));

        // Precondition: the termin must have a client and at least one staff member. A null client
        // or an empty staff list throws here, and only the first staff member is used.
        rem.setSnapRecipientName(terminEntity.getClient().getName());
        rem.setSnapOrgName(CouchDbFacade.getInstance().getOrganization().getName());
        rem.setSnapStaffName(terminEntity.getStaff().get(0).getName());
        rem.setSnapTerminTime(terminEntity.getTimeStart());

        // The message is built only after the snapshot fields above are set.
        MessageTemplateHelper.setMessageForReminder(ctx, rem);

        // With isSave false the reminder is returned unsaved, and the caller decides when to
        // persist it.
        if(isSave) {
            rem.save();
        }
        return rem;
    }

    /**
     * Checks, links, reschedules and saves one reminder, then shows toasts for the outcome. The
     * listener may be null. onSave fires only when the termin has a client. Every early rejection
     * or exception calls onError. With a null client the reminder is saved as not_set and neither
     * callback runs.
     */
    public static void saveReminder(final ReminderEntity reminder, final TerminEntity termin, final Context ctx, final ReminderSaveListener listener) {
        try {
            // Throwing inside the try sends control to the catch block, which reports the error,
            // shows a generic toast and calls onError.
            if(termin == null || reminder == null || ctx == null) {
                throw new IllegalStateException("Neki od parametara metode ReminderHelper.saveReminder() su null");
            }

            // A reminder already in a final state is not changed at all; the user is told and
            // onError is called.
            if(reminder.isFinalState()){
                ToastUtil.showLongToast(ctx, ctx.getString(R.string.reminder_save_change_final), true);
                if(listener != null) {
                    listener.onError();
                }
                return;
            }

            // A null device is also reported to developers as a non-fatal exception before
            // returning.
            DeviceEntity device = DeviceHelper.getDevice(ctx);
            if(device == null){
                ToastUtil.showLongToast(ctx, ctx.getString(R.string.reminder_device_null),true);
                LogUtil.reportToDevelopers(new LogUtil.Termin3NonFatalException("device is null while saving reminder"));

                if(listener != null){
                    listener.onError();
                }
                return;
            }

            // Without an IMEI the toast shown depends on whether phone-state permission is
            // granted: a missing IMEI message if it is, otherwise a request to allow it.
            if(device.getIMEI() == null){
                if(PermissionsUtil.canReadPhoneState(ctx)){
                    ToastUtil.showLongToast(ctx, ctx.getString(R.string.reminder_imei_missing),true);
                }
                else{
                    ToastUtil.showLongToast(ctx, ctx.getString(R.string.reminder_allow_read_phone_state), true);
                }

                if(listener != null){
                    listener.onError();
                }
                return;
            }

            //ako ima imei onda ima i device
            reminder.setDeviceId(device.getId());
            // The reminder is always assigned to the termin's first staff member.
            reminder.setStaffEntity(termin.getStaff().get(0));

            //za ponavljajuci termin veze se na rec meta, inace na sam termin
            if(termin.isRecurring()){
                // A recurring reminder needs a stored meta with an id, and a single one needs a
                // stored termin id. Otherwise it could not be found again by
                // getReminderByRecurringMetaId or getRemindersByTerminId.
                if(termin.getRecurringMeta()== null || termin.getRecurringMeta().getId() == null) {
                    throw new IllegalStateException("meta_id je null");
                }
                reminder.setRecurringMetaEntity(termin.getRecurringMeta());
                // An "immediately" reminder fires once, so it is never marked recurring even
                // inside a recurring sequence.
                reminder.setRecurring(!"immediately".equals(reminder.getBeforeType()));
            }
            else {
                if(termin.getId() == null) {
                    throw new IllegalStateException("termin_id je null");
                }
                reminder.setTerminEntity(termin);
                reminder.setRecurring(false);
            }

            // This canceled status stays only if isFinalState treats it as final. Otherwise the
            // recomputation below overwrites it.
            if(termin.isCanceled()) {
                reminder.setReminderStatus("canceled");
            }

            // Without a client there is no recipient, so the reminder is stored as not_set and no
            // snapshots or phone number are filled in.
            if(termin.getClient() == null){
                reminder.setReminderStatus("not_set");
                reminder.save();
                ToastUtil.showLongToast(ctx, ctx.getString(R.string.reminder_client_missing_not_set), true);
            }
            else {
                reminder.setSnapRecipientName(termin.getClient().getName());
                reminder.setSnapOrgName(CouchDbFacade.getInstance().getOrganization().getName());
                reminder.setSnapStaffName(termin.getStaff().get(0).getName());
                // The SMS target is the client's mobile number, copied at save time.
                reminder.setRecipientPhone(termin.getClient().getPhoneMobile());

                //ako nije konacno stanje, ponovo racunam scheduled vrijeme i status
                if(!reminder.isFinalState()) {
                    // Clears and recomputes the next termin date, snapshot time, scheduled time
                    // and message.
                    setScheduledTimeAndMessage(ctx, reminder, termin);

                    Date time = reminder.getScheduledTime();

                    // Status rule: no attached termin entity gives canceled. A null or already
                    // past scheduled time gives not_set, and a future time gives scheduled. For
                    // example, a send time of 10:00 checked at 10:05 yields not_set.
                    if(reminder.getTerminEntity() == null){
                        reminder.setReminderStatus("canceled");
                    }
                    else if(time == null
                           || DateUtil.isTime1BeforeTime2(time, DateUtil.now())){
                        reminder.setReminderStatus("not_set");
                    }
                    else{
                        reminder.setReminderStatus("scheduled");
                    }
                }

                // The stored copy is read before save() so the switch below can compare the new
                // status and time with what was stored before.
                ReminderEntity oldReminder = null;
                if(reminder.getId() != null) {
                    oldReminder = CouchDbFacade.getInstance().getReminderById(reminder.getId());
                }

                reminder.save();

                //prikaz toast poruka svaku na svoje vrijeme
                switch (reminder.getReminderStatus()){
                    case "canceled":
                        // prikazi toast poruku samo ako se status promijenio
                        if(oldReminder == null
                           || !reminder.getReminderStatus().equals(oldReminder.getReminderStatus())) {
                            ToastUtil.showLongToast(ctx, ctx.getString(R.string.reminder_scheduled_time_canceled), true);
                        }
                        if(oldReminder != null && "scheduled".equals(oldReminder.getReminderStatus())){
                            ReminderService.rescheduleAlarmForReminder(ctx, reminder);
                        }
                        break;

                    case "not_set":
                        // prikazi toast poruku samo ako se status promijenio
                        if(oldReminder == null
                           || !reminder.getReminderStatus().equals(oldReminder.getReminderStatus())) {
                            ToastUtil.showLongToast(ctx, ctx.getString(R.string.reminder_scheduled_time_not_set), true);
                        }
                        // Ako je prethodno bio zakazan, azuriraj alarm
                        if(oldReminder != null && "scheduled".equals(oldReminder.getReminderStatus())){
                            ReminderService.rescheduleAlarmForReminder(ctx, reminder);
                        }
                        break;

                    // A reminder that was already scheduled for the same time keeps its alarm and
                    // shows no toast. Any other scheduled result reschedules and shows the date
                    // and hour in the user's 12 or 24 hour format.
                    case "scheduled":
                        // ako je vrijeme isto kao kod prethodno zakazanog, alarm se ne mijenja
                        if(oldReminder != null && "scheduled".equals(oldReminder.getReminderStatus())
                           && DateUtil.isSameTime(oldReminder.getScheduledTime(), reminder.getScheduledTime())){
                            break;
                        }
                        ReminderService.rescheduleAlarmForReminder(ctx, reminder);

                        // poruka o zakazanom vremenu
                        boolean is24HourFormat = SharedPrefsUtil.getPrefTimeFormatIs24(ctx);
                        ToastUtil.showLongToast(ctx, ctx.getString(R.string.reminder_scheduled_time_set,
                                        DateUtil.getDateAsString(ctx, reminder.getScheduledTime(), DateUtil.DATE_FORMAT_REMINDER_HELPER),
                                        DateUtil.getHourAsString(reminder.getScheduledTime(), is24HourFormat)
                                ), true);
                        break;
                }

                //sms poruka u slucaju da je roaming ili da je neki permission/setting disabled
                boolean canSendSms = PermissionsUtil.canSendSms(ctx);
                boolean isSmsAllowedInSettings = SharedPrefsUtil.canSendSms(ctx);
                // These SMS permission, setting and roaming warnings are shown whatever the status
                // turned out to be.
                if(!canSendSms || !isSmsAllowedInSettings ) {
                    ToastUtil.showLongToast(ctx, ctx.getString(R.string.reminder_settings_not_allowed), true);
                }

                boolean isSmsAllowedInSettingsWhenRoaming = SharedPrefsUtil.canSendSmsInRoaming(ctx);
                // The roaming warning needs both conditions: roaming is disallowed in settings and
                // the device is roaming now.
                if(!isSmsAllowedInSettingsWhenRoaming && ReminderUtil.isInRoaming(ctx)){
                    ToastUtil.showLongToast(ctx, ctx.getString(R.string.reminder_settings_roaming_not_allowed), true);
                }

                if(listener != null) {
                    listener.onSave();
                }
            }
        } catch (Exception e) {
            // Any runtime failure, including the IllegalStateExceptions above and missing client
            // or staff data, ends here. The save may or may not have happened already.
            LogUtil.reportToDevelopers(e);

            if(ctx != null) {
                ToastUtil.showLongToast(ctx, ctx.getString(R.string.activity_confirm_error_not_allowed), true);
            }
            if(listener != null) {
                listener.onError();
            }
        }
    }

    /**
     * Metoda za racunanje sledeceg scheduled vremena i poruke. Nece se setovati u bazu.
     *
     * @param ctx context
     * @param reminder reminder koji treba da se promijeni
     * @param termin termin koji ukljucuje reminder
     */
    public static void setScheduledTimeAndMessage(Context ctx, ReminderEntity reminder, TerminEntity termin) {
        Date newDate = null;
        TerminEntity terminSchedTmp = null;

        // The three fields are cleared first, so when no time can be found they stay null and
        // saveReminder turns that into not_set. A null termin only refreshes the message.
        reminder.setRecurringTerminNextDate(null);
        reminder.setSnapTerminTime(null);
        reminder.setScheduledTime(null);

        if(termin != null){
            // The sequence is searched only when both the termin and the reminder are recurring. A
            // one-time reminder on a recurring termin is treated like a single appointment at the
            // termin's own start.
            if(termin.isRecurring() && reminder.isRecurring()){
                // Starts from the first occurrence at or after the current moment.
                terminSchedTmp = RecurringHelper.findFollowingTerminStartingFrom(termin.getRecurringMeta(), DateUtil.now());

                if(terminSchedTmp != null){
                    newDate = findScheduledTime(reminder, terminSchedTmp.getTimeStart());

                    //ako je vrijeme obavijesti vec proslo, trazi sljedeci termin u sekvenci
                    while(newDate != null && terminSchedTmp != null && DateUtil.isTime1BeforeTime2(newDate, DateUtil.addMinutes(DateUtil.now(), 1))){
                        terminSchedTmp = RecurringHelper.findFollowingTerminStartingFrom(termin.getRecurringMeta(), DateUtil.addDays(terminSchedTmp.getTimeStart(), 1));
                        if(terminSchedTmp != null) {
                            newDate = findScheduledTime(reminder, terminSchedTmp.getTimeStart());
                        }
                    }

                    // The fields are filled only when both an occurrence and a time were found.
                    // Otherwise the scheduled time stays null.
                    if(newDate != null && terminSchedTmp != null) {
                        reminder.setRecurringTerminNextDate(DateUtil.trimTime(terminSchedTmp.getTimeStart()));
                        reminder.setSnapTerminTime(terminSchedTmp.getTimeStart());
                        reminder.setScheduledTime(newDate);
                    }
                }

                //ovaj dio je za slucaj da u ponavljajucoj sekvenci nema vise termina
                if(reminder.getRecurringTerminNextDate() == null) {
                    // With no usable occurrence left, the date and snapshot fall back to the
                    // edited termin's own start. The scheduled time stays null.
                    reminder.setRecurringTerminNextDate(DateUtil.trimTime(termin.getTimeStart()));
                    reminder.setSnapTerminTime(termin.getTimeStart());
                }
            }
            else {
                // A single termin always uses its own start, even when the computed time is
                // already past; saveReminder then marks it not_set.
                reminder.setRecurringTerminNextDate(DateUtil.trimTime(termin.getTimeStart()));
                reminder.setSnapTerminTime(termin.getTimeStart());
                newDate = findScheduledTime(reminder, termin.getTimeStart());
                reminder.setScheduledTime(newDate);
            }
        }

        // setuj poruku
        MessageTemplateHelper.setMessageForReminder(ctx, reminder);
    }

    /**
     * Metoda koja ce naci kad termin treba da se najavi sa odredjenim reminder.
     *
     * @param reminder reminder
     * @param timeStartTermin vrijeme pocetka termina
     * @return vrijeme kad treba da bude najavljen termin
     */
    private static Date findScheduledTime(ReminderEntity reminder, Date timeStartTermin) {
        Date res = null;
        if (reminder != null && timeStartTermin != null) {
            String beforeType = reminder.getBeforeType();
            // A null before type means no time can be computed.
            if (beforeType == null) {
                return null;
            }

            switch (beforeType) {
                case "immediately":
                    // An "immediately" reminder ignores the termin start and fires one minute from
                    // now.
                    res = DateUtil.addMinutes(DateUtil.now(), 1);
                    break;
                case "day_before_1":
                    res = DateUtil.addDays(timeStartTermin, -1);
                    break;
                case "hour_before_1":
                    res = DateUtil.addHours(timeStartTermin, -1);
                    break;
                case "at_time":
                    res = timeStartTermin;
                    break;
                case "custom_before":
                    // Works on a copy, so the caller's start date is never changed by the
                    // subtractions below. Example: a start at 10:00 with 30 minutes, 1 hour and 1
                    // day set gives 08:30 on the previous day. A null part is skipped.
                    res = new Date(timeStartTermin.getTime());
                    if (reminder.getCustomBeforeMin() != null) {
                        res = DateUtil.addMinutes(res, -reminder.getCustomBeforeMin().intValue());
                    }
                    if (reminder.getCustomBeforeHours() != null) {
                        res = DateUtil.addHours(res, -reminder.getCustomBeforeHours().intValue());
                    }
                    if (reminder.getCustomBeforeDays() != null) {
                        res = DateUtil.addDays(res, -reminder.getCustomBeforeDays().intValue());
                    }
                    break;
                // Any other before type, including "none", gives null.
                default:
                    res = null;
            }
        }
        return res;
    }

    /**
     * Returns the reminders shown for one termin, sorted by ReminderEntity's natural order. A null
     * termin gives an empty list. Collections.sort sorts in place, so the facade must return a
     * modifiable list.
     */
    public static List<ReminderEntity> getRemindersForTermin(TerminEntity termin) {
        List<ReminderEntity> result = new LinkedList<>();
        if(termin != null){
            if (!termin.isRecurring()) {
                result = CouchDbFacade.getInstance().getRemindersByTerminId(termin.getId());
            }
            //za recurring se uzimaju reminderi vezani za dan termina, te ponavljajuci reminderi
            //ciji je sljedeci termin prije ovog termina
            else{
                // A recurring termin must have a recurring meta here. All reminders of the
                // sequence are loaded and filtered in memory.
                LinkedList<ReminderEntity> remindersTmp = CouchDbFacade.getInstance().getReminderByRecurringMetaId(termin.getRecurringMeta().getId());
                for(ReminderEntity rem : remindersTmp){
                    // A reminder is kept if either of two dates falls on this termin's day:
                    // recurringDateId, written by updateReminders, or the next termin date. A
                    // recurring reminder whose next date is on an earlier day is also kept, since
                    // it still applies to later occurrences.
                    if (DateUtil.isSameDay(termin.getTimeStart(), rem.getRecurringDateId())
                       || DateUtil.isSameDay(termin.getTimeStart(), rem.getRecurringTerminNextDate())
                       || rem.isRecurring() && DateUtil.isDay1BeforeDay2(rem.getRecurringTerminNextDate(), termin.getTimeStart())) {
                        result.add(rem);
                    }
                }
            }
        }
        Collections.sort(result);
        return result;
    }

    /**
     * Builds text such as "2 days, 3 hours and 15 minutes before" from the custom parts, using the
     * singular word when a part equals 1. Null or zero parts are left out, and if all are left out
     * the result is "0 minutes before".
     */
    public static String getCustomReminderBeforeHumanFriendly(Context ctx, ReminderEntity rem) {
        StringBuffer summary = new StringBuffer();
        if(rem.getCustomBeforeDays() != null && rem.getCustomBeforeDays() > 0) {
            if(rem.getCustomBeforeDays() > 1) {
                summary.append(String.format("%d %s", rem.getCustomBeforeDays(), ctx.getString(R.string.duration_picker_days)));
            }
            else{
                summary.append(String.format("%d %s", rem.getCustomBeforeDays(), ctx.getString(R.string.duration_picker_day)));
            }
        }
        if(rem.getCustomBeforeHours() != null && rem.getCustomBeforeHours() > 0) {
            if(!StringUtil.isEmpty(summary)){
                summary.append(", ");
            }

            if(rem.getCustomBeforeHours() > 1) {
                summary.append(String.format("%d %s", rem.getCustomBeforeHours(), ctx.getString(R.string.duration_picker_hours)));
            }
            else{
                summary.append(String.format("%d %s", rem.getCustomBeforeHours(), ctx.getString(R.string.duration_picker_hour)));
            }
        }
        if(rem.getCustomBeforeMin() != null && rem.getCustomBeforeMin() > 0) {
            if(!StringUtil.isEmpty(summary)){
                summary.append(", ");
            }

            if(rem.getCustomBeforeMin() > 1) {
                summary.append(String.format("%d %s", rem.getCustomBeforeMin(), ctx.getString(R.string.duration_picker_minutes)));
            }
            else{
                summary.append(String.format("%d %s", rem.getCustomBeforeMin(), ctx.getString(R.string.duration_picker_minute)));
            }
        }

        if(StringUtil.isEmpty(summary)){
            summary.append(String.format("%d %s", 0, ctx.getString(R.string.duration_picker_minutes)));
        }

        // Only the last comma becomes " and". For example "1 day, 5 minutes" turns into "1 day and
        // 5 minutes", while earlier commas stay.
        int ind = summary.lastIndexOf(",");
        if(ind >= 0) {
            summary = new StringBuffer(new StringBuilder(summary.toString()).replace(ind, ind+1, " " + ctx.getString(R.string.duration_picker_and)).toString());
        }

        summary.append(" ").append(ctx.getString(R.string.duration_picker_before));
        return summary.toString();
    }

    /**
     * Moves the reminders of an old sequence (meta) onto the edited termin. Scheduled reminders
     * are cloned onto the new link and saved through saveReminder; others are relinked when they
     * fit. Afterwards every scheduled reminder of the old sequence is re-saved against its next
     * old occurrence or deleted.
     */
    public static void copyAndUpdateRemindersFromRecurringSequence(RecurringMetaEntity meta, TerminEntity terminEntity, Context ctx){
        if (meta == null || terminEntity == null) {
            throw new IllegalStateException("Neki od parametara metode ReminderHelper.copyAndUpdateRemindersFromRecurringSequence() su null");
        }

        // Every reminder of the old sequence is handled, whatever its status.
        LinkedList<ReminderEntity> remList = CouchDbFacade.getInstance().getReminderByRecurringMetaId(meta.getId());

        for(ReminderEntity rem : remList){
            //ako je novi termin dio ponavljajuce sekvence
            if(terminEntity.isRecurring()){
                //provjerava da li je rijec o novoj rec meta
                boolean isNewRecMeta = !meta.equals(terminEntity.getRecurringMeta());

                // When the termin moved to a different meta (by RecurringMetaEntity.equals), a
                // scheduled reminder is cloned into the new meta. With the same meta nothing is
                // copied here.
                if("scheduled".equals(rem.getReminderStatus())) {
                    //ako je novi termin u novoj rec meta
                    if(isNewRecMeta) {
                        //duplicira reminder i upisuje ga u bazu
                        ReminderEntity remClone = new ReminderEntity();
                        remClone.copyFrom(rem);
                        remClone.setRecurringMetaEntity(terminEntity.getRecurringMeta());
                        saveReminder(remClone, terminEntity, ctx, null);
                    }
                }
                else{
                    // A reminder that is not scheduled is moved to the new meta only if the new
                    // sequence has an occurrence from its next termin date onward. Otherwise it
                    // stays with the old meta.
                    if(isNewRecMeta){
                        //dohvati najblizi termin u novoj sekvenci od rem.recurringTerminNextDate
                        TerminEntity terminClosest = RecurringHelper.findFollowingTerminStartingFrom(terminEntity.getRecurringMeta(), rem.getRecurringTerminNextDate());

                        //i ako postoji
                        if(terminClosest != null){
                            //prebaci vezu na novu rec meta
                            rem.setRecurringMetaId(terminEntity.getRecurringMeta().getId());
                            rem.save();
                        }
                    }
                }
            }
            else {
                if ("scheduled".equals(rem.getReminderStatus())) {
                    // The termin left the sequence. A scheduled reminder is cloned onto it as a
                    // one-time reminder unless the new start is earlier than the reminder's
                    // snapshot termin time.
                    if (!DateUtil.isTime1BeforeTime2(terminEntity.getTimeStart(), rem.getSnapTerminTime())) {
                        //duplicira reminder i upisuje ga u bazu
                        ReminderEntity remClone = new ReminderEntity();
                        remClone.copyFrom(rem);
                        remClone.setTerminEntity(terminEntity);
                        remClone.setRecurring(false);
                        saveReminder(remClone, terminEntity, ctx, null);
                    }
                }
                else{
                    // A reminder that is not scheduled follows the termin only if its snapshot
                    // falls on the same day as the termin's start before the edit.
                    if (DateUtil.isSameDay(rem.getSnapTerminTime(), terminEntity.getTimeStartBeforeChanges())) {
                        rem.setTerminEntity(terminEntity);
                        rem.setRecurring(false);
                        rem.save();
                    }
                }
            }

            //azurira ili brise zakazani reminder u staroj sekvenci
            if("scheduled".equals(rem.getReminderStatus())) {
                //ako postoji sljedeci termin u staroj sekvenci
                TerminEntity terminBeforeChangeTmp = RecurringHelper.findFollowingTerminStartingFrom(meta, rem.getRecurringTerminNextDate());
                // A scheduled reminder of the old sequence is recomputed against that sequence's
                // next occurrence. It is deleted if there is none or the meta has ended.
                // saveReminder runs with a null listener, so failures show only as toasts and
                // reports.
                if(terminBeforeChangeTmp != null && !meta.hasEnded()) {
                    saveReminder(rem, terminBeforeChangeTmp, ctx, null);
                }
                else {
                    rem.delete();
                }
            }
        }
    }

    /**
     * Ponovo snima reminder-e termina koji nisu u konacnom stanju; za konacne samo azurira
     * vezu na ponavljajucu sekvencu.
     *
     * @param termin - termin za koji se azuriraju reminderi
     * @param ctx - context aplikacije
     */
    public static void updateReminders(TerminEntity termin, Context ctx) {
        // Reminders are loaded by termin id even for recurring termins. Reminders not in a final
        // state get a full saveReminder pass.
        List<ReminderEntity> remList = CouchDbFacade.getInstance().getRemindersByTerminId(termin.getId());
        for(ReminderEntity rem : remList){
            if(!rem.isFinalState()) {
                saveReminder(rem, termin, ctx, null);
            }
            else {
                // Final reminders keep their status. For a recurring termin only the meta link is
                // updated, and recurringDateId records the start before the change so
                // getRemindersForTermin can still match it to that day.
                if(termin.isRecurring()){
                    //status se ne prepisuje ako je za taj reminder vec poslan sms ili je otkazan
                    rem.setRecurringMetaEntity(termin.getRecurringMeta());
                    //u bazu se upisuje vrijeme termina prije promjene
                    rem.setRecurringDateId(termin.getTimeStartBeforeChanges());
                    rem.save();
                }
            }
        }
    }


    /**
     * Metoda koja za dati IMEI uredjaja vraca sve zakazane SMS reminder-e.
     *
     * @param imei IMEI uredjaja od kojeg se dohvataju reminderi
     * @return svi reminderi spremni za slanje
     */
    public static List<ReminderEntity> findCandidatesForSmsReminder(String imei){
        // A null IMEI gives an empty list. Otherwise every scheduled reminder is loaded and
        // filtered in memory by device IMEI and type "sms". Each scheduled reminder must have a
        // device entity, or the loop throws.
        List<ReminderEntity> result = new LinkedList<>();
        if(imei != null) {
            List<ReminderEntity> list = CouchDbFacade.getInstance().getReminderByStatus("scheduled", null, false);
            for (ReminderEntity rem : list) {
                if(imei.equals(rem.getDeviceEntity().getIMEI()) && "sms".equals(rem.getReminderType())) {
                    result.add(rem);
                }
            }
        }
        return result;
    }

    /**
     * Callback za rezultat snimanja obavijesti.
     */
    public interface ReminderSaveListener {
        /**
         * Called by saveReminder: onSave after a save with a client present, onError after a check
         * fails or an exception is caught.
         */
        void onSave();
        void onError();
    }

}
