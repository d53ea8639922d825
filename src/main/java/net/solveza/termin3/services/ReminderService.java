/*
 * Runs as a wakeful background service that turns alarm and SMS broadcasts into reminder work: it
 * shows an appointment notification around the termin's start time, sends an SMS reminder, records
 * the SMS sent and delivered results, and re-arms reminder alarms. onHandleIntent copies each
 * intent's action and extras into instance fields. It then reaches onEvent either directly or,
 * when the database is not ready, through the default EventBus once an OrgDbInitializedEvent
 * arrives. onEvent loads the entities those ids name in setupObjects and dispatches on the action.
 * A reminder's status moves from scheduled to sending when this device starts sending it, then to
 * sent or failed as results arrive, and each end-of-sending update leads back to
 * rescheduleAlarmsForCandidates. The static helpers build the broadcast PendingIntents, keyed by
 * the reminder id's hash, that bring later intents back to this service.
 */
package net.solveza.termin3.services;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.telephony.SmsManager;
import android.util.Log;

import com.google.android.gms.analytics.HitBuilders;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.solveza.termin3.R;
import net.solveza.termin3.eventbus.OrgDbInitializedEvent;
import net.solveza.termin3.model.couchdb.CouchDbFacade;
import net.solveza.termin3.model.couchdb.entities.DeviceEntity;
import net.solveza.termin3.model.couchdb.entities.RecurringMetaEntity;
import net.solveza.termin3.model.couchdb.entities.ReminderEntity;
import net.solveza.termin3.model.couchdb.entities.StaffEntity;
import net.solveza.termin3.model.couchdb.entities.TerminEntity;
import net.solveza.termin3.model.couchdb.helpers.DeviceHelper;
import net.solveza.termin3.model.couchdb.helpers.RecurringHelper;
import net.solveza.termin3.model.couchdb.helpers.ReminderHelper;
import net.solveza.termin3.model.couchdb.helpers.TerminHelper;
import net.solveza.termin3.model.couchdb.utils.CouchDbParseUtil;
import net.solveza.termin3.utils.CodeUtil;
import net.solveza.termin3.utils.DateUtil;
import net.solveza.termin3.utils.LogUtil;
import net.solveza.termin3.utils.NotificationUtil;
import net.solveza.termin3.utils.PermissionsUtil;
import net.solveza.termin3.utils.ReminderUtil;
import net.solveza.termin3.utils.SharedPrefsUtil;
import net.solveza.termin3.utils.StringUtil;
import net.solveza.termin3.utils.ToastUtil;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 */
public class ReminderService extends IntentService {

    /**
     * Also passed to the IntentService constructor as the worker thread name and used as the wake
     * lock tag.
     */
    private static final String TAG = LogUtil.calculateTag(ReminderService.class);

    /**
     * Both are set on the first intent this instance handles, and the lock is released once in
     * onDestroy; a non-null wakeLock means the lock was already taken.
     */
    private PowerManager powerManager;
    private PowerManager.WakeLock wakeLock;

    /**
     * Action strings matched by the switch in onEvent; start copies the broadcast's action onto
     * the service intent unchanged, so the receiver's intents must carry these exact values.
     */
    private static final String ACTION_NOTIFICATION_SHOW = "action_remind";
    private static final String ACTION_NOTIFICATION_HIDE = "action_cancel";
    private static final String ACTION_RESCHEDULE_ALL_ALARMS = "action_reschedule_all";

    /**
     * Extras that identify a termin, or a recurring meta plus the occurrence date used to build a
     * virtual termin when no termin id is given.
     */
    private static final String EXTRA_META_DATE = "EXTRA_META_DATE";
    private static final String EXTRA_TERMIN_ID = "EXTRA_TERMIN_ID";
    private static final String EXTRA_META_ID = "EXTRA_META_ID";

    /**
     * Action of each reminder alarm built by setAlarmForReminder; EXTRA_REMINDER_ID carries the
     * reminder id that setupObjects loads.
     */
    private static final String ACTION_SEND_REMINDER_SMS = "action_send_reminder_sms";
    private static final String EXTRA_REMINDER_ID = "EXTRA_REMINDER_ID";

    /**
     * Actions of the sent and delivered broadcasts built in sendSms; EXTRA_SMS_PART_NO holds the
     * zero-based part index.
     */
    private static final String ACTION_SMS_SENT = "action_sms_sent";
    private static final String ACTION_SMS_DELIVERED = "action_sms_delivered";
    private static final String EXTRA_SMS_PART_NO = "EXTRA_SMS_PART_NO";
    /**
     * Per-intent state, written by onHandleIntent and read by onEvent, which may run from an
     * EventBus callback rather than a direct call.
     */
    private String mAction;
    private String mReminderId;
    private int mSmsPartNo;
    /**
     * Activity.RESULT_OK or an SmsManager error code from a sent or delivered broadcast, and 0
     * when the extra is absent.
     */
    private int mSmsResultCode;

    // dynamic object instances
    // ACTION_NOTIFICATION_*
    private TerminEntity mTerminEntity;
    /**
     * Occurrence date of a recurring meta, parsed from the JSON date string in EXTRA_META_DATE.
     */
    private Date mMetaDate;
    private String mTerminId;
    private String mMetaId;

    // ACTION_SEND_REMINDER_SMS
    private ReminderEntity mReminderEntity;

    /**
     * IntentService needs a no-argument constructor to be started from an Intent; the name given
     * to super names its worker thread.
     */
    public ReminderService() {
        super(TAG);
    }

    /**
     * Returning null means clients can only start this service, never bind to it.
     */
    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * True from the first handled intent until onDestroy; it is public and static, so it can be
     * read without an instance.
     */
    public static boolean running;

    /**
     * Runs on the worker thread, one intent at a time. It reads every field from the intent,
     * treating a null intent as one with no action and no ids, and makes sure the database is
     * ready before onEvent does the work. The receiver's wake lock is released at the end, after
     * the dispatch, while this service's own partial lock stays held until onDestroy.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // on screen off load processor (code) only until work is done.
        try {
            // A partial wake lock keeps the CPU running while the screen is off, taken once for
            // all intents of this instance and released in onDestroy. A failure to get it is only
            // reported, and the work continues.
            if (wakeLock == null) {
                powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
                wakeLock.acquire();
            }
        } catch (Exception ex) {
            LogUtil.reportToDevelopers(ex);
        }

        // BEGIN DO WORK

        running = true;

        mAction = intent == null ? null : intent.getAction();
        mTerminId = intent == null ? null : intent.getStringExtra(EXTRA_TERMIN_ID);
        mMetaId = intent == null ? null : intent.getStringExtra(EXTRA_META_ID);
        mReminderId = intent == null ? null : intent.getStringExtra(EXTRA_REMINDER_ID);
        String strMetaDate = intent == null ? null : intent.getStringExtra(EXTRA_META_DATE);
        if (strMetaDate != null) {
            // Parsed only when the extra is present; the stored string uses the database's JSON
            // date format.
            mMetaDate = CouchDbParseUtil.parseJSONDate(strMetaDate);
        }
        // Without the extra the part number is 0, the same as the first part.
        mSmsPartNo = intent == null ? 0 : intent.getIntExtra(EXTRA_SMS_PART_NO, 0);
        // ReminderAlarmBroadcastReceiver copies the broadcast's result code into this extra.
        mSmsResultCode = intent == null ? 0 : intent.getIntExtra(ReminderAlarmBroadcastReceiver.EXTRA_RESULT_CODE, 0);

        Log.d(TAG, String.format("ReminderService started with action=%s;mSmsResultCode=%d;mSmsPartNo=%d", mAction, mSmsResultCode, mSmsPartNo));

        // Registered before the database readiness check, so an OrgDbInitializedEvent posted to
        // the default bus reaches onEvent; the check avoids a second register call, which EventBus
        // rejects with an exception.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // reinit couch database
        boolean initialized = CouchDbFacade.getInstance().isOrgDbInitialized();
        // When the database is not initialized, onEvent runs only once an OrgDbInitializedEvent is
        // delivered; otherwise it is called below with a fresh event and no wait.
        if (!initialized) {
            CouchDbFacade.getInstance().reinitCouch(getApplicationContext());
        } else {
            // proceed directly to onEvent without reinitCouch
            onEvent(new OrgDbInitializedEvent());
        }

        // Release the wake lock provided by the WakefulBroadcastReceiver.
        ReminderAlarmBroadcastReceiver.completeWakefulIntent(intent);
    }

    /**
     * Does the work for the current intent once the database is usable. Unregistering first means
     * one event drives one pass. The method then loads the entities and branches on mAction. Only
     * the delivered and hide actions fall through to removing the termin's notification at the
     * end; every other branch returns early.
     */
    public void onEvent(OrgDbInitializedEvent event) {
        Log.d(TAG, "ReminderService.onEvent(OrgDbInitializedEvent event)");
        // unregister for further events or it will stay for each new intent which is called
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

        // setup objects
        setupObjects();

        switch (mAction) {
            // Re-arms alarms for all current candidates of the signed-in staff user and of this
            // device.
            case ACTION_RESCHEDULE_ALL_ALARMS:
                rescheduleAlarmsForCandidates(getApplicationContext(), CouchDbFacade.getInstance().getUserAsStaff(), false);
                return;
            // Shows the notification only when the termin starts within one minute of now, on
            // either side. A start 45 s ago gives 45000 < 60000, so it shows; 90 s ago gives
            // 90000, so it only logs. With a null termin the notification is skipped but alarms
            // are still rescheduled.
            case ACTION_NOTIFICATION_SHOW:
                // let retry for one minute
                if (mTerminEntity == null || Math.abs(mTerminEntity.getTimeStart().getTime() - DateUtil.now().getTime()) < 60000L) {
                    if (mTerminEntity != null) {
                        String title = "In progress";
                        String serviceName = mTerminEntity.getService().getName();
                        // A termin without a client is shown with the text Unknown.
                        String client = mTerminEntity.getClient() != null ? mTerminEntity.getClient().getName() : "Unknown";
                        String content = String.format("%s with %s", serviceName, client);

                        // The notification id is the hash of the termin id, or else of the
                        // recurring meta id, or else 0. The removal at the end of onEvent derives
                        // it the same way, so it targets the same notification.
                        int notificationId = 0;
                        if (mTerminEntity.getId() != null) {
                            notificationId = mTerminEntity.getId().hashCode();
                        } else if (mTerminEntity.getRecurringMeta() != null) {
                            notificationId = mTerminEntity.getRecurringMeta().getId().hashCode();
                        }

                        NotificationUtil.showNotification(ReminderService.this, notificationId, title, content);
                        Log.d(TAG, String.format("Notification %s shown. Content: %s", notificationId, content));
                    }
                    // Runs after showing, and also when no termin was found, so the remaining
                    // alarms are set again.
                    rescheduleAlarmsForCandidates(getApplicationContext(), CouchDbFacade.getInstance().getUserAsStaff(), false);
                } else {
                    Log.d(TAG, String.format("Termin ispada iz opsega za notifikaciju: termin_start=%s; now=%s",
                            mTerminEntity.getTimeStart(), DateUtil.now()));
                }
                return;
            case ACTION_SEND_REMINDER_SMS:
                // Sends only when the loaded reminder is still scheduled and its device IMEI
                // equals this device's, so only the device named on the reminder sends it. If this
                // device is unknown, that is reported and nothing is sent.
                if (mReminderEntity != null) {
                    synchronized (mReminderEntity) {
                        if ("scheduled".equals(mReminderEntity.getReminderStatus())) {
                            // ok to send
                            DeviceEntity device = DeviceHelper.getDevice(getApplicationContext());
                            if (device == null) {
                                LogUtil.reportToDevelopers(new LogUtil.Termin3NonFatalException("sending sms not possible... device is null although expecting imei: " + mReminderEntity.getDeviceEntity().getIMEI()));
                            } else {
                                if (mReminderEntity.getDeviceEntity().getIMEI().equals(device.getIMEI())) {
                                    // I am the owner of this sms_reminder - check before sending
                                    updateReminderStartSendingTransaction();
                                    // By now the stored status is sending. A failed check ends the
                                    // transaction as failed with that check's code. If every check
                                    // passes, sendSms takes over, and its results come back later
                                    // as sent and delivered intents.
                                    String errorCode = checkBeforeSending(getApplicationContext(), mReminderEntity);
                                    if (errorCode != null) {
                                        updateReminderEndSendingTransaction(false, errorCode);
                                    } else {
                                        sendSms(getApplicationContext(), mReminderEntity);
                                    }
                                }
                            }
                        }
                    }
                }
                return;
            case ACTION_SMS_SENT:
                // Maps the sent broadcast's result code to an analytics event and an error code. A
                // missing result extra gives 0, which matches no SmsManager error code listed
                // here, so it ends as sms_sent_unexpected.
                switch (mSmsResultCode) {
                    case Activity.RESULT_OK:
                        updateReminderEndSendingTransaction(true, null);
                        break;
                    case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                        LogUtil.sendGoogleAnalytics(null, getApplication(), new HitBuilders.EventBuilder()
                                .setCategory("SMS Reminder")
                                .setAction("ReminderErrorCode.SMS_SENT_GENERIC_FAILURE")
                                .build());
                        updateReminderEndSendingTransaction(false, "sms_sent_generic_failure");
                        break;
                    case SmsManager.RESULT_ERROR_RADIO_OFF:
                        LogUtil.sendGoogleAnalytics(null, getApplication(), new HitBuilders.EventBuilder()
                                .setCategory("SMS Reminder")
                                .setAction("ReminderErrorCode.SMS_SENT_RADIO_OFF")
                                .build());
                        updateReminderEndSendingTransaction(false, "sms_sent_radio_off");
                        break;
                    case SmsManager.RESULT_ERROR_NULL_PDU:
                        LogUtil.sendGoogleAnalytics(null, getApplication(), new HitBuilders.EventBuilder()
                                .setCategory("SMS Reminder")
                                .setAction("ReminderErrorCode.SMS_SENT_NULL_PDU")
                                .build());
                        updateReminderEndSendingTransaction(false, "sms_sent_null_pdu");
                        break;
                    case SmsManager.RESULT_ERROR_NO_SERVICE:
                        LogUtil.sendGoogleAnalytics(null, getApplication(), new HitBuilders.EventBuilder()
                                .setCategory("SMS Reminder")
                                .setAction("ReminderErrorCode.SMS_SENT_NO_SERVICE")
                                .build());
                        updateReminderEndSendingTransaction(false, "sms_sent_no_service");
                        break;
                    default:
                        LogUtil.sendGoogleAnalytics(null, getApplication(), new HitBuilders.EventBuilder()
                                .setCategory("SMS Reminder")
                                .setAction("ReminderErrorCode.SMS_SENT_UNEXPECTED")
                                .build());
                        updateReminderEndSendingTransaction(false, "sms_sent_unexpected");
                        // unexpected error... what to do?
                        break;
                }
                return;
            case ACTION_SMS_DELIVERED:
                // Activity.RESULT_CANCELED is 0, so a delivered intent without a result extra also
                // lands here as sms_delivery_fail.
                switch (mSmsResultCode) {
                    case Activity.RESULT_OK:
                        updateReminderEndSendingTransaction(true, null);
                        break;
                    case Activity.RESULT_CANCELED:
                        LogUtil.sendGoogleAnalytics(null, getApplication(), new HitBuilders.EventBuilder()
                                .setCategory("SMS Reminder")
                                .setAction("ReminderErrorCode.SMS_DELIVERY_FAIL")
                                .build());
                        updateReminderEndSendingTransaction(false, "sms_delivery_fail");
                        break;
                    default:
                        LogUtil.sendGoogleAnalytics(null, getApplication(), new HitBuilders.EventBuilder()
                                .setCategory("SMS Reminder")
                                .setAction("ReminderErrorCode.SMS_SENT_UNEXPECTED")
                                .build());
                        updateReminderEndSendingTransaction(false, "sms_sent_unexpected");
                        // unexpected error...
                        break;
                }
                // break rather than return, so a delivery result goes on to remove the termin's
                // notification below.
                break;
            case ACTION_NOTIFICATION_HIDE:
                // Hiding has no work of its own; the notification removal after the switch is the
                // whole action.
                break;
            default:
                // pass...
                return;
        }

        // remove notification after delivery report or hide action
        if (mTerminEntity != null) {
            int notificationId = 0;
            if (mTerminEntity.getId() != null) {
                notificationId = mTerminEntity.getId().hashCode();
            } else if (mTerminEntity.getRecurringMeta() != null) {
                notificationId = mTerminEntity.getRecurringMeta().getId().hashCode();
            }
            NotificationUtil.removeNotification(ReminderService.this, notificationId);
            Log.d(TAG, String.format("Notification %s removed.", notificationId));
        }
    }

    /**
     * Returns null when the reminder may be sent, or the code of the first check that fails, in
     * this order: termin missing, termin canceled, time frame, no phone, no message, permission,
     * roaming. Each failure is logged and sent to analytics, and only the time-frame failure is
     * also reported to developers. For example, a scheduled time of 09:00:00 with now at 09:01:30
     * differs by 90000 ms, which is at least 60000, so the result is time_frame.
     */
    private String checkBeforeSending(Context context, ReminderEntity reminderEntity) {
        String result = null;
        String mess;
        TerminEntity terminEntity = reminderEntity.getTerminEntity();
        if (terminEntity == null) {
            result = "termin_missing";
            mess = String.format("Termin missing");
            Log.d(TAG, mess);
            LogUtil.sendGoogleAnalytics(null, getApplication(), new HitBuilders.EventBuilder()
                    .setCategory("SMS Reminder")
                    .setAction("ReminderErrorCode.TERMIN_MISSING")
                    .build());
        } else if (terminEntity.isCanceled()) {
            result = "termin_canceled";
            mess = String.format("Termin canceled");
            Log.d(TAG, mess);
            LogUtil.sendGoogleAnalytics(null, getApplication(), new HitBuilders.EventBuilder()
                    .setCategory("SMS Reminder")
                    .setAction("ReminderErrorCode.TERMIN_CANCELED")
                    .build());
        } else if (Math.abs(reminderEntity.getScheduledTime().getTime() - DateUtil.now().getTime()) >= 60000L) {
            result = "time_frame";
            mess = String.format("[SMS Reminder] Time frame error: scheduled_time=%s; now=%s", reminderEntity.getScheduledTime(), DateUtil.now());
            Log.d(TAG, mess);
            LogUtil.reportToDevelopers(new IllegalStateException(mess));
            LogUtil.sendGoogleAnalytics(null, getApplication(), new HitBuilders.EventBuilder()
                    .setCategory("SMS Reminder")
                    .setAction("ReminderErrorCode.TIME_FRAME")
                    .build());
        } else if (CodeUtil.isEmpty(reminderEntity.getRecipientPhone())) {
            result = "no_phone";
            mess = String.format("Recipient phone is missing");
            Log.d(TAG, mess);
            LogUtil.sendGoogleAnalytics(null, getApplication(), new HitBuilders.EventBuilder()
                    .setCategory("SMS Reminder")
                    .setAction("ReminderErrorCode.NO_PHONE")
                    .build());
        } else if (CodeUtil.isEmpty(reminderEntity.getMessage())) {
            result = "no_message";
            mess = String.format("Message is missing");
            Log.d(TAG, mess);
            LogUtil.sendGoogleAnalytics(null, getApplication(), new HitBuilders.EventBuilder()
                    .setCategory("SMS Reminder")
                    .setAction("ReminderErrorCode.NO_MESSAGE")
                    .build());
        } else {
            // Sending needs both the runtime SMS permission and the app setting to allow it;
            // either one missing gives permission_missing.
            boolean smsPermissionGranted = PermissionsUtil.canSendSms(context);
            boolean smsAllowedInSettings = SharedPrefsUtil.canSendSms(context);
            if (!smsPermissionGranted || !smsAllowedInSettings) {
                result = "permission_missing";
                mess = String.format("SMS permission missing");
                Log.d(TAG, mess);
                LogUtil.sendGoogleAnalytics(null, getApplication(), new HitBuilders.EventBuilder()
                        .setCategory("SMS Reminder")
                        .setAction("ReminderErrorCode.PERMISSION_MISSING")
                        .build());
            } else {
                // Roaming blocks sending only when the device is roaming and the roaming setting
                // is off; in every other case the result stays null.
                boolean sendInRoaming = SharedPrefsUtil.canSendSmsInRoaming(context);
                if (!sendInRoaming && ReminderUtil.isInRoaming(context)) {
                    result = "roaming_disabled";
                    mess = String.format("SMS in roaming disabled");
                    Log.d(TAG, mess);
                    LogUtil.sendGoogleAnalytics(null, getApplication(), new HitBuilders.EventBuilder()
                            .setCategory("SMS Reminder")
                            .setAction("ReminderErrorCode.ROAMING_DISABLED")
                            .build());
                }
            }
        }

        return result;
    }

    /**
     * Turns the HTML message into plain text, splits it into SMS-sized parts, and builds a sent
     * and a delivered intent for each part carrying the reminder id and part index. The status
     * stays sending until those broadcasts return through ReminderAlarmBroadcastReceiver. An
     * exception while preparing or sending ends the transaction as failed with
     * sms_sent_unexpected.
     */
    private void sendSms(Context context, ReminderEntity reminderEntity) {
        // Uses the same hash-based request code as the reminder's alarm in setAlarmForReminder.
        int requestCode = reminderEntity.getId().hashCode();
        try {
            SmsManager sm = SmsManager.getDefault();
            // divideMessage splits by the carrier's length limits; with the 7-bit alphabet, 160
            // characters fit one SMS, and 200 characters give two parts of at most 153 each.
            ArrayList<String> messageParts = sm.divideMessage(StringUtil.fromHtml(reminderEntity.getMessage()).toString());
            int parts = messageParts.size();
            ArrayList<PendingIntent> sentIntents = new ArrayList<>();
            ArrayList<PendingIntent> deliveredIntents = new ArrayList<>();

            for (int i = 0; i < parts; i ++) {
                Intent intentSmsSent = new Intent(context, ReminderAlarmBroadcastReceiver.class);
                intentSmsSent.setAction(ReminderService.ACTION_SMS_SENT);
                intentSmsSent.putExtra(ReminderService.EXTRA_REMINDER_ID, reminderEntity.getId());
                intentSmsSent.putExtra(ReminderService.EXTRA_SMS_PART_NO, i);
                Intent intentSmsDelivered = new Intent(context, ReminderAlarmBroadcastReceiver.class);
                intentSmsDelivered.setAction(ReminderService.ACTION_SMS_DELIVERED);
                intentSmsDelivered.putExtra(ReminderService.EXTRA_REMINDER_ID, reminderEntity.getId());
                intentSmsDelivered.putExtra(ReminderService.EXTRA_SMS_PART_NO, i);

                PendingIntent pendingIntentSmsSent = PendingIntent.getBroadcast(context, requestCode, intentSmsSent, PendingIntent.FLAG_UPDATE_CURRENT);
                PendingIntent pendingIntentSmsDelivered = PendingIntent.getBroadcast(context, requestCode, intentSmsDelivered, PendingIntent.FLAG_UPDATE_CURRENT);
                sentIntents.add(pendingIntentSmsSent);
                deliveredIntents.add(pendingIntentSmsDelivered);
            }
            // A null service centre address makes the platform use the default one.
            sm.sendMultipartTextMessage(reminderEntity.getRecipientPhone(), null, messageParts, sentIntents, deliveredIntents);
        } catch (Exception ex) {
            LogUtil.reportToDevelopers(ex);
            updateReminderEndSendingTransaction(false, "sms_sent_unexpected");
        }
    }

    /**
     * Re-reads the reminder from the database, and only if it is still scheduled marks it sending
     * and saves it, so a later send intent that loads this reminder sees sending and does nothing.
     * For a recurring reminder it first saves a new scheduled copy for the following termin,
     * searched from the day after this reminder's next date, with time and message filled in by
     * ReminderHelper. If no following termin is found, no copy is made.
     */
    private void updateReminderStartSendingTransaction() {
        final ReminderEntity other = CouchDbFacade.getInstance().getReminderById(mReminderEntity.getId());
        if (other != null) {
            synchronized (other) {
                if ("scheduled".equals(other.getReminderStatus())) {
                    if (other.isRecurring()) {
                        TerminEntity nextTermin = RecurringHelper.findFollowingTerminStartingFrom(other.getRecurringMetaEntity(), DateUtil.addDays(mReminderEntity.getRecurringTerminNextDate(), 1));
                        if (nextTermin != null) {
                            ReminderEntity nextReminder = new ReminderEntity();
                            nextReminder.copyFrom(other);
                            nextReminder.setRecurringTerminNextDate(DateUtil.trimTime(nextTermin.getTimeStart()));
                            nextReminder.setReminderStatus("scheduled");
                            ReminderHelper.setScheduledTimeAndMessage(this, nextReminder, nextTermin);
                            nextReminder.save();
                        }
                        // The handled occurrence's date becomes this reminder's recurringDateId,
                        // and clearing the next date leaves only the new copy pointing forward.
                        other.setRecurringDateId(other.getRecurringTerminNextDate());
                        other.setRecurringTerminNextDate(null);
                    }
                    other.setReminderStatus("sending");
                    other.save();
                }
            }
        }
    }

    /**
     * Records the final status and error code on the reminder as re-read from the database, then
     * re-arms alarms and shows a sent or failed toast. The early return for success skips all
     * three steps.
     */
    private void updateReminderEndSendingTransaction(boolean success, String error) {
        final ReminderEntity other = CouchDbFacade.getInstance().getReminderById(mReminderEntity.getId());
        if (other != null) {
            synchronized (other) {
                // A part's sent and delivered results each end here. A later OK report leaves an
                // earlier part's failure in place.
                if (success && "failed".equals(other.getReminderStatus())) {
                    return;
                }
                // Every success call passes a null error, so a sent reminder always has its error
                // code cleared.
                other.setReminderStatus(success ? "sent" : "failed");
                other.setErrorCode(error);
                other.save();

                // The reminder is no longer scheduled, so if findCandidatesForSmsReminder still
                // returns it, setAlarmForReminder cancels its alarm.
                rescheduleAlarmsForCandidates(getApplicationContext(), CouchDbFacade.getInstance().getUserAsStaff(), false);

                ToastUtil.showLongToast(this, getString(success ? R.string.reminder_service_sent : R.string.reminder_service_failed), true);
            }
        }
    }

    /**
     * Called at the start of each onEvent pass, so the entities are read only after the database
     * is ready.
     */
    private void setupObjects() {
        // The termin id takes precedence. Only when it is absent is a virtual termin built from
        // the meta id and the meta date. An intent without ids leaves no entity of an earlier one.
        mTerminEntity = null;
        mReminderEntity = null;
        if (mTerminId != null) {
            mTerminEntity = CouchDbFacade.getInstance().getTerminById(mTerminId);
        } else if (mMetaId != null) {
            RecurringMetaEntity recurringMetaEntity = CouchDbFacade.getInstance().getRecurringMetaById(mMetaId);
            // A missing recurring meta leaves mTerminEntity null, and the notification branches
            // then skip their termin work.
            mTerminEntity = recurringMetaEntity == null ? null : recurringMetaEntity.getVirtualForDate(mMetaDate);
        }
        if (mReminderId != null) {
            mReminderEntity = CouchDbFacade.getInstance().getReminderById(mReminderId);
        }
    }

    /**
     * IntentService stops itself once its queue of intents is empty, so this runs after the last
     * onEvent pass of this instance.
     */
    @Override
    public void onDestroy() {
        running = false;
        try {
            if (wakeLock != null) {
                // A wake lock released more often than acquired throws at runtime; the catch
                // reports that instead of failing onDestroy.
                wakeLock.release();
            }
        } catch (Exception ex) {
            LogUtil.reportToDevelopers(ex);
        }
        // unregister for further events or it will stay for each new intent which is called
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }

    /**
     * Walks the user's termin candidates, then, when this device is known, the reminders for its
     * IMEI, passing isCanceled to each setter. With false, each reminder's alarm is set or
     * cancelled according to its status; with true, each is cancelled. An unknown device leaves
     * every reminder alarm untouched.
     */
    public static void rescheduleAlarmsForCandidates(Context context, StaffEntity user, boolean isCanceled) {
        List<TerminEntity> terminCandidates = TerminHelper.findCandidatesForNotification(user);
        for (TerminEntity t : terminCandidates) {
            setAlarmForTermin(context, t, isCanceled);
        }
        DeviceEntity device = DeviceHelper.getDevice(context);
        if (device != null) {
            List<ReminderEntity> reminderCandidates = ReminderHelper.findCandidatesForSmsReminder(device.getIMEI());
            for (ReminderEntity r : reminderCandidates) {
                setAlarmForReminder(context, r, isCanceled);
            }
        }
    }

    /**
     * Public entry for one termin, never in cancel mode.
     */
    public static void rescheduleAlarmForTermin(Context context, TerminEntity terminEntity) {
        setAlarmForTermin(context, terminEntity, false);
    }

    private static void setAlarmForTermin(Context context, TerminEntity terminEntity, boolean isCanceled) {
    }

    /**
     * Public entry for one reminder; it still cancels the alarm when the reminder's status is not
     * scheduled.
     */
    public static void rescheduleAlarmForReminder(Context context, ReminderEntity reminderEntity) {
        setAlarmForReminder(context, reminderEntity, false);
    }

    /**
     * Arms or cancels the single alarm of one reminder; a null reminder is ignored.
     */
    private static void setAlarmForReminder(Context context, ReminderEntity reminderEntity, boolean isCanceled) {
        if (reminderEntity != null) {
            // cancel finds the earlier alarm only when the request code, action and component
            // match; extras are not part of that match, so the id hash and action must stay the
            // same.
            int requestCode = reminderEntity.getId().hashCode();
            Intent intentSendReminderSms = new Intent(context, ReminderAlarmBroadcastReceiver.class);
            intentSendReminderSms.setAction(ReminderService.ACTION_SEND_REMINDER_SMS);
            intentSendReminderSms.putExtra(ReminderService.EXTRA_REMINDER_ID, reminderEntity.getId());
            PendingIntent pendingIntentSendReminderSms = PendingIntent.getBroadcast(context, requestCode, intentSendReminderSms, PendingIntent.FLAG_UPDATE_CURRENT);

            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // Cancels in cancel mode and for any status other than scheduled, including sending,
            // sent, failed and not_set.
            if (isCanceled || !"scheduled".equals(reminderEntity.getReminderStatus())) {
                am.cancel(pendingIntentSendReminderSms);
                Log.d(TAG, String.format("alarm canceled for reminder id=%s", reminderEntity.getId()));
            } else {
                if (reminderEntity.getScheduledTime() != null) {
                    // On API 23 and later, setExactAndAllowWhileIdle still fires in Doze; setExact
                    // keeps API 19 to 22 from batching the alarm; set is exact on the older
                    // versions.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // API 23+ (M+)
                        am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, reminderEntity.getScheduledTime().getTime(), pendingIntentSendReminderSms);
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        // API 19-22 (KITKAT)
                        am.setExact(AlarmManager.RTC_WAKEUP, reminderEntity.getScheduledTime().getTime(), pendingIntentSendReminderSms);
                    } else {
                        am.set(AlarmManager.RTC_WAKEUP, reminderEntity.getScheduledTime().getTime(), pendingIntentSendReminderSms);
                    }
                    Log.d(TAG, String.format("%s alarm set for reminder id=%s", intentSendReminderSms.getAction(), reminderEntity.getId()));
                } else {
                    // no scheduled time, so the reminder cannot be set
                    reminderEntity.setReminderStatus("not_set");
                    reminderEntity.save();
                }
            }
        }
    }

    /**
     * Runs the candidate walk in cancel mode, so each reminder alarm it finds is cancelled.
     */
    public static void cancelAllAlarms(Context context) {
        rescheduleAlarmsForCandidates(context, CouchDbFacade.getInstance().getUserAsStaff(), true);
    }

    /**
     * Forwards the broadcast's action and extras, including the SMS result code the receiver adds,
     * to this service. startWakefulService keeps a wake lock until onHandleIntent calls
     * completeWakefulIntent.
     */
    public static void start(WakefulBroadcastReceiver receiver, Context context, Intent intent) {
        Intent service = new Intent(context, ReminderService.class);
        service.setAction(intent.getAction());
        if (intent.getExtras() != null) {
            service.putExtras(intent.getExtras());
        }
        WakefulBroadcastReceiver.startWakefulService(context, service);
    }

    /**
     * Starts a pass that only re-arms alarms; no ids are needed, because the candidates are read
     * from the database.
     */
    public static void startForReschedule(WakefulBroadcastReceiver receiver, Context context) {
        Intent service = new Intent(context, ReminderService.class);
        service.setAction(ReminderService.ACTION_RESCHEDULE_ALL_ALARMS);
        WakefulBroadcastReceiver.startWakefulService(context, service);
    }
}
