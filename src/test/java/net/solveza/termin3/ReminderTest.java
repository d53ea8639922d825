/*
 * Drives the reminder feature end to end under Robolectric on an emulated phone. Reminders are
 * opened from an appointment's confirm screen, then saved, listed, cancelled and browsed by
 * status, and the alarms and SMS they lead to are fired and answered by hand. enterApp prepares
 * the phone and returns the demo appointment, and later screens are started from the appointments
 * activity it keeps. reminderScreen, addReminder and save chain into one another to create
 * reminders, while fire and radio act out an alarm going off and the radio reporting on a text.
 * The shadows registered in @Config give toasts a message view and split messages into parts.
 */
package net.solveza.termin3;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.appyvet.rangebar.RangeBar;
import com.google.gson.JsonObject;

import net.solveza.termin3.model.couchdb.CouchDbFacade;
import net.solveza.termin3.model.couchdb.entities.OrganizationEntity;
import net.solveza.termin3.model.couchdb.entities.ReminderEntity;
import net.solveza.termin3.model.couchdb.entities.TerminEntity;
import net.solveza.termin3.model.couchdb.helpers.ReminderHelper;
import net.solveza.termin3.services.FloatMenuService;
import net.solveza.termin3.services.ReminderService;
import net.solveza.termin3.utils.DateUtil;
import net.solveza.termin3.utils.SharedPrefsUtil;
import net.solveza.termin3.view.activities.AppointmentsActivity;
import net.solveza.termin3.view.activities.ConfirmActivity;
import net.solveza.termin3.view.activities.RegistrationCompleteActivity;
import net.solveza.termin3.view.activities.ReminderActivity;
import net.solveza.termin3.view.activities.ServicesActivity;
import net.solveza.termin3.view.adapters.ReminderAdapter;
import net.solveza.termin3.view.adapters.ReminderTabViewPagerAdapter;
import net.solveza.termin3.view.fragments.ReminderListFragment;
import net.solveza.termin3.view.fragments.TabRemindersByStatusFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@Config(shadows = {ReminderTest.ToastWithView.class, ReminderTest.SmsOnPhone.class})
public class ReminderTest extends AppTest {

    // Typed into the appointment's mobile field; the stored reminder's recipient and the sent
    // SMS's destination are compared with it.
    private static final String PHONE = "+38761123456";
    // One hour in milliseconds (3,600,000): the hour-before reminder is scheduled this far before
    // the appointment's start, and the 30-minute custom one half of it.
    private static final long HOUR = 3600000L;

    // Created but not shown by enterApp and replaced on each call; the confirm and reminder
    // screens are started from it.
    private AppointmentsActivity appointments;
    // Database names from registeredWithLicence; index 1 names the database whose copy of the
    // appointment is read and edited on the stub server.
    private String[] dbs;

    /** Toasts as the app's target SDK builds them, with a message view. */
    @Implements(Toast.class)
    public static class ToastWithView extends ShadowToast {
        @Implementation
        protected static Toast makeText(Context context, CharSequence text, int duration) {
            // The shadow's own makeText builds the toast, and the added TextView with
            // android.R.id.message gives code that looks up the toast's message view something to
            // find.
            Toast toast = ShadowToast.makeText(context, text, duration);
            TextView message = new TextView(context);
            message.setId(android.R.id.message);
            toast.setView(message);
            return toast;
        }
    }

    /** The phone's SMS stack splits a text into 160-character parts (Robolectric's has no SMS service). */
    @Implements(SmsManager.class)
    public static class SmsOnPhone extends ShadowSmsManager {
        @Implementation
        protected ArrayList<String> divideMessage(String text) {
            // Cuts the text into consecutive 160-character slices, the last one shorter: 350
            // characters give 160, 160 and 30, and an empty text gives no parts.
            ArrayList<String> parts = new ArrayList<>();
            for (int i = 0; i < text.length(); i += 160) {
                parts.add(text.substring(i, Math.min(text.length(), i + 160)));
            }
            return parts;
        }
    }

    // Row 2 of the timing spinner stores a scheduled reminder at the appointment's start minus one
    // hour, with an alarm at that moment. Row 4 with 30 minutes moves both to start minus
    // 1,800,000 ms. Renaming the organization and saving again rebuilds the message with the new
    // name at its end, apostrophe and dollar sign included.
    @Test
    public void reminderIsSetAndChangedFromTheAppointment() throws Exception {
        TerminEntity termin = enterApp("rem21@example.com");
        ReminderActivity screen = reminderScreen(termin, PHONE);
        // Checked right after the screen opens for an appointment just moved and given a phone.
        assertTrue(ShadowToast.showedToast(app.getString(R.string.reminder_termin_save_info)));
        assertEquals("Dear Demo client", text(screen, R.id.id_f_reminder_message_template).substring(0, 16));
        assertTrue(text(screen, R.id.id_f_reminder_message_template).endsWith("Salon Ana"));
        choose(screen, 2);
        assertTrue(text(screen, R.id.id_a_tv_reminder_summary_description).contains("will send the reminder to Demo client"));
        menu(screen, R.id.id_menu_action_save);
        assertTrue(screen.isFinishing());

        termin = CouchDbFacade.getInstance().getTerminById(termin.getId());
        ReminderEntity reminder = only(termin);
        assertEquals("scheduled", reminder.getReminderStatus());
        assertEquals(PHONE, reminder.getRecipientPhone());
        assertTrue(reminder.getMessage().contains(DateUtil.getHourAsString(termin.getTimeStart(), true)));
        assertEquals(termin.getTimeStart().getTime() - HOUR, reminder.getScheduledTime().getTime());
        // The next scheduled alarm must trigger exactly at the stored scheduled time.
        assertEquals(reminder.getScheduledTime().getTime(), alarms().peekNextScheduledAlarm().getTriggerAtMs());

        screen = reminderScreen(termin, null);
        choose(screen, 4);
        // Row 4 opens the custom dialog; the range bar's pin is set straight to 30 minutes before
        // confirming.
        MaterialDialog custom = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((RangeBar) custom.getCustomView().findViewById(R.id.id_c_duration_minutes)).setSeekPinByValue(30);
        custom.getActionButton(DialogAction.POSITIVE).performClick();
        menu(screen, R.id.id_menu_action_save);
        reminder = only(termin);
        assertEquals(Integer.valueOf(30), reminder.getCustomBeforeMin());
        assertEquals(termin.getTimeStart().getTime() - HOUR / 2, reminder.getScheduledTime().getTime());
        assertEquals(reminder.getScheduledTime().getTime(), alarms().peekNextScheduledAlarm().getTriggerAtMs());

        OrganizationEntity org = CouchDbFacade.getInstance().getOrganization();
        org.setName("Ana's $5 Cuts");
        org.save();
        menu(reminderScreen(termin, null), R.id.id_menu_action_save);
        assertTrue(only(termin).getMessage().endsWith("Ana's $5 Cuts"));
    }

    // The list shows one entry per saved reminder, the newest first. After an immediately reminder
    // (row 1) is added to the hour-before one, item 0 is the new one, and tapping item 1 opens the
    // older one in the same screen.
    @Test
    public void appointmentRemindersAreListedAndOneAdded() throws Exception {
        TerminEntity termin = enterApp("rem22@example.com");
        save(reminderScreen(termin, PHONE), 2);
        ReminderActivity screen = reminderScreen(termin, null);
        // the add button taken before the list has loaded, which loads after that
        final ReminderActivity first = screen;
        beforeLoadsLand(() -> {
            menu(first, R.id.id_menu_action_view_list);
            first.findViewById(R.id.id_a_fab_add_reminder).performClick();
            idle();
        });
        idle();
        menu(screen, R.id.id_menu_action_view_list);
        assertEquals(1, list(screen).getItemCount());
        screen.findViewById(R.id.id_a_fab_add_reminder).performClick();
        idle();
        // A reminder made from the add button stays not_set until it is saved.
        assertEquals("not_set", screen.getReminderEntity().getReminderStatus());
        save(screen, 1);

        screen = reminderScreen(termin, null);
        ReminderAdapter list = list(screen);
        assertEquals(2, list.getItemCount());
        assertEquals("immediately", list.getItemAt(0).getBeforeType());
        tap((RecyclerView) screen.findViewById(R.id.id_f_tab_rv_reminder_recyclerView), 1);
        assertEquals("hour_before_1", screen.getReminderEntity().getBeforeType());
        assertTrue(text(screen, R.id.id_a_tv_reminder_summary_description).contains("will send"));

        // two reminders without a time come first, the one saved last at the top, as stored
        ReminderEntity older = addReminder(termin, 0);
        ReminderEntity newer = addReminder(termin, 0);
        List<ReminderEntity> reminders = ReminderHelper.getRemindersForTermin(termin);
        assertEquals(newer.getId(), reminders.get(0).getId());
        assertEquals(older.getId(), reminders.get(1).getId());
    }

    // Deleting through the menu and its confirmation keeps the reminder stored with status
    // canceled but drops it from the appointment's reminders.
    @Test
    public void reminderIsCanceled() throws Exception {
        TerminEntity termin = enterApp("rem23@example.com");
        save(reminderScreen(termin, PHONE), 2);
        ReminderActivity screen = reminderScreen(termin, null);
        menu(screen, R.id.id_menu_action_delete);
        positive();
        assertTrue(screen.isFinishing());
        assertEquals("canceled", reload(screen.getReminderEntity()).getReminderStatus());
        assertTrue(ReminderHelper.getRemindersForTermin(termin).isEmpty());
    }

    // One reminder of each status is prepared: scheduled, sent (radio OK), failed (no service) and
    // canceled. The by-status screen, reached from the drawer, has four tabs in that order.
    // Tapping the failed reminder opens its details, whose summary ends with the no-service error
    // text.
    @Test
    public void remindersAreBrowsedByStatusFromTheDrawer() throws Exception {
        TerminEntity termin = enterApp("rem24@example.com");
        save(reminderScreen(termin, PHONE), 2);
        ReminderEntity sent = addReminder(termin, 1);
        ReminderEntity failed = addReminder(termin, 1);
        fire(sent);
        // sms() clears the last message after reading it, so get(0) is the sent-report of the
        // message just fired.
        radio(sms().getSentIntents().get(0), Activity.RESULT_OK);
        fire(failed);
        radio(sms().getSentIntents().get(0), SmsManager.RESULT_ERROR_NO_SERVICE);
        ReminderEntity canceled = addReminder(termin, 1);
        ReminderActivity.start(appointments, canceled, termin, "SCREEN_REMINDER");
        menu(next(ReminderActivity.class), R.id.id_menu_action_delete);
        positive();

        // the screen is left at once, and its tabs finish loading after that
        beforeLoadsLand(() -> {
            ReminderActivity.start(appointments, null, null, ReminderActivity.SCREEN_REMINDERS_BY_STATUS);
            Robolectric.buildActivity(ReminderActivity.class, lastStarted()).setup().pause().stop().destroy();
        });
        ServicesActivity.start(appointments);
        clickText(next(ServicesActivity.class).getWindow().getDecorView(), app.getString(R.string.drawer_item_reminders));
        ReminderActivity screen = next(ReminderActivity.class);
        ViewPager pager = (ViewPager) screen.findViewById(R.id.id_a_vp_reminders_pager);
        assertEquals(4, pager.getAdapter().getCount());
        ReminderAdapter scheduled = tab(pager, 0);
        assertEquals(1, scheduled.getItemCount());
        assertEquals("hour_before_1", scheduled.getItemAt(0).getBeforeType());
        assertEquals("sent", tab(pager, 1).getItemAt(0).getReminderStatus());
        assertEquals(1, tab(pager, 2).getItemCount());
        tap((RecyclerView) ((TabRemindersByStatusFragment) ((ReminderTabViewPagerAdapter) pager.getAdapter())
                .getRegisteredFragment(2)).getView().findViewById(R.id.id_f_tab_rv_reminders_by_status_recyclerView), 0);
        screen = next(ReminderActivity.class);
        assertTrue(text(screen, R.id.id_a_tv_reminder_summary_description).endsWith(app.getString(R.string.reminder_error_code_sms_sent_no_service)));
        // the fourth tab: canceled
        assertEquals(canceled.getId(), tab(pager, 3).getItemAt(0).getId());
        assertEquals(app.getString(R.string.activity_reminder_main_tab_canceled_title), pager.getAdapter().getPageTitle(3));
    }

    // A fired reminder sends one SMS to its recipient and stays sending until the sent-report
    // arrives. RESULT_OK makes it sent, and the later delivery report leaves it sent. A radio-off
    // result makes the second one failed with the matching error code, and once both have fired no
    // alarm is left.
    @Test
    public void dueRemindersAreSentAndTheirResultsStored() throws Exception {
        TerminEntity termin = enterApp("rem25@example.com");
        ReminderEntity first = save(reminderScreen(termin, PHONE), 1);
        ReminderEntity second = addReminder(termin, 1);

        fire(first);
        ShadowSmsManager.TextMultipartParams sms = sms();
        assertEquals(PHONE, sms.getDestinationAddress());
        assertTrue(sms.getParts().get(0).startsWith("Dear Demo client, this is a reminder"));
        assertEquals("sending", reload(first).getReminderStatus());
        radio(sms.getSentIntents().get(0), Activity.RESULT_OK);
        assertEquals("sent", reload(first).getReminderStatus());
        radio(sms.getDeliveryIntents().get(0), Activity.RESULT_OK);
        assertEquals("sent", reload(first).getReminderStatus());

        fire(second);
        radio(sms().getSentIntents().get(0), SmsManager.RESULT_ERROR_RADIO_OFF);
        assertEquals("failed", reload(second).getReminderStatus());
        assertEquals("sms_sent_radio_off", reload(second).getErrorCode());
        assertEquals(0, alarms().getScheduledAlarms().size());
    }

    // Each way a due reminder cannot go out is stored as an error code: SMS not allowed in the
    // settings, a series id with no document on the device, an appointment without a mobile
    // number, and an appointment canceled on the server. The last case sends no SMS at all.
    @Test
    public void remindersFailWithTheirErrorCodes() throws Exception {
        TerminEntity termin = enterApp("rem25b@example.com");
        // With the preference off, saving warns with a toast. It is turned back on so that the
        // later cases fail for their own reason only.
        SharedPrefsUtil.putBoolean(app, "pref_send_sms_allowed", false);
        ReminderEntity notAllowed = save(reminderScreen(termin, PHONE), 1);
        assertTrue(ShadowToast.showedToast(app.getString(R.string.reminder_settings_not_allowed)));
        fire(notAllowed);
        assertEquals("permission_missing", reload(notAllowed).getErrorCode());
        SharedPrefsUtil.putBoolean(app, "pref_send_sms_allowed", true);

        // a reminder of a series whose document is not on this device
        ReminderEntity noSeries = reload(addReminder(termin, 1));
        noSeries.setTerminId(null);
        noSeries.setRecurringMetaId("series-not-here");
        noSeries.save();
        fire(noSeries);
        assertEquals("termin_missing", reload(noSeries).getErrorCode());

        ReminderEntity noPhone = addReminder(termin, 1);
        ReminderEntity canceled = addReminder(termin, 1);
        ConfirmActivity confirm = confirm(termin);
        ((TextView) confirm.findViewById(R.id.id_a_confirm_confirm_material_edit_text_mobile_input)).setText("");
        confirm.findViewById(R.id.id_a_fab_confirm).performClick();
        positive();
        assertTrue(confirm.isFinishing());
        fire(noPhone);
        assertEquals("no_phone", reload(noPhone).getErrorCode());

        // Waiting until the server holds the device's latest revision makes the PUT build on the
        // device's last save. The second wait holds until replication brings the canceled status
        // back.
        final String rev = CouchDbFacade.getInstance().couchDbOrg.getDatabase().getDocument(termin.getId()).getCurrentRevisionId();
        waitFor("the saved appointment on the server", () -> rev.equals(StubServer.couch("GET", "/" + dbs[1] + "/"
                + termin.getId(), "admin", "admin", null).get("_rev").getAsString()));
        JsonObject doc = StubServer.couch("GET", "/" + dbs[1] + "/" + termin.getId(), "admin", "admin", null);
        doc.addProperty("status", "canceled");
        StubServer.couch("PUT", "/" + dbs[1] + "/" + termin.getId(), "admin", "admin", doc);
        waitFor("the cancel to arrive", () -> CouchDbFacade.getInstance().getTerminById(termin.getId()).isCanceled());
        fire(canceled);
        assertEquals("termin_canceled", reload(canceled).getErrorCode());
        // Nothing may have been sent for the canceled appointment since the last read cleared the
        // message.
        assertNull(sms());
    }

    // Both reminders' alarms are set again whenever they are lost: after the client is taken off
    // and put back, on the app's start (route), on boot, and on both package-replaced broadcasts.
    // Every alarm is cancelled before each trigger, so a count of 2 afterwards shows the trigger
    // itself rescheduled both.
    @Test
    public void alarmsAreSetAgainOnStartBootAndUpdate() throws Exception {
        TerminEntity termin = enterApp("rem26@example.com");
        save(reminderScreen(termin, PHONE), 2);
        addReminder(termin, 1);
        // the client taken off the appointment, the phone restarted (its alarms gone), the same client put back
        ConfirmActivity confirm = confirm(termin);
        ((TextView) confirm.findViewById(R.id.id_a_confirm_confirm_material_auto_complete_text_view_user_input)).setText("");
        ((TextView) confirm.findViewById(R.id.id_a_confirm_confirm_material_edit_text_mobile_input)).setText("");
        confirm.findViewById(R.id.id_a_fab_confirm).performClick();
        // Clearing the client and saving returns straight to the appointments screen.
        assertEquals(AppointmentsActivity.class.getName(), lastStarted().getComponent().getClassName());
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(alarm.operation);
        }
        confirm = confirm(termin);
        ((TextView) confirm.findViewById(R.id.id_a_confirm_confirm_material_auto_complete_text_view_user_input)).setText("Demo client");
        ((TextView) confirm.findViewById(R.id.id_a_confirm_confirm_material_edit_text_mobile_input)).setText(PHONE);
        confirm.findViewById(R.id.id_a_fab_confirm).performClick();
        idle();
        assertEquals(2, alarms().getScheduledAlarms().size());

        // Robolectric registers manifest receivers by their actions only, so PACKAGE_REPLACED goes without its package
        String[] broadcasts = {null, Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED, Intent.ACTION_PACKAGE_REPLACED};
        for (String broadcast : broadcasts) {
            for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
                ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(alarm.operation);
            }
            if (broadcast == null) {
                app.route();
                idle();
            } else {
                app.sendBroadcast(new Intent(broadcast));
                serve();
            }
            // The action is the failure message, so a failing case names its trigger; for the app
            // start it is null.
            assertEquals(broadcast, 2, alarms().getScheduledAlarms().size());
        }

        // a second start for the service while it runs: its wake lock is let go when it ends
        ServiceController<ReminderService> service = Robolectric.buildService(ReminderService.class,
                new Intent(app, ReminderService.class).setAction("action_reschedule_all")).create().startCommand(0, 1);
        // Start id 1 runs until the service stops itself. Its latest wake lock is read, and a
        // second start (id 2) follows. That start must end with stopSelf id 2, and after destroy
        // the lock must not be held.
        waitFor("the first start", () -> shadowOf(service.get()).isStoppedBySelf());
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        service.startCommand(0, 2);
        waitFor("the second start", () -> shadowOf(service.get()).getStopSelfId() == 2);
        service.destroy();
        assertFalse(lock.isHeld());
    }

    // ---- the app as the user finds it

    /** Logged in with a licence, SMS allowed, on a phone (telephony, an IMEI); returns the demo appointment. */
    private TerminEntity enterApp(String email) throws Exception {
        // The two permissions, a device id and the telephony feature make the emulated device a
        // phone that may send SMS.
        host.grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        FeatureInfo telephony = new FeatureInfo();
        telephony.name = PackageManager.FEATURE_TELEPHONY;
        shadowOf(app.getPackageManager()).addSystemAvailableFeature(telephony);
        dbs = registeredWithLicence(email, "secret1");
        RegistrationCompleteActivity welcome = next(RegistrationCompleteActivity.class);
        Intent service;
        // Registration starts more than one service; the ones before FloatMenuService are skipped,
        // and that one is created and run.
        do {
            service = host.getNextStartedService();
        } while (!service.getComponent().getClassName().equals(FloatMenuService.class.getName()));
        Robolectric.buildService(FloatMenuService.class, service).create().startCommand(0, 1);
        // The welcome screen's start button must lead to the appointments screen, checked by its
        // component.
        welcome.findViewById(R.id.id_a_b_registration_complete_start).performClick();
        Intent main = host.getNextStartedActivity();
        assertEquals(AppointmentsActivity.class.getName(), main.getComponent().getClassName());
        // created, not shown: the day panel lays its items out again on every layout pass
        appointments = Robolectric.buildActivity(AppointmentsActivity.class, main).create().get();
        CouchDbFacade db = CouchDbFacade.getInstance();
        // The demo appointment is the first found for the user as staff from today to three days
        // on.
        return db.getTerminBetween(db.getUserAsStaff(), DateUtil.today(), DateUtil.addDays(DateUtil.today(), 3)).getFirst();
    }

    private ConfirmActivity confirm(TerminEntity termin) throws Exception {
        ConfirmActivity.start(appointments, termin);
        return next(ConfirmActivity.class);
    }

    /** The appointment's client-field reminder icon; with a phone, the appointment moves a day on and gets it. */
    private ReminderActivity reminderScreen(TerminEntity termin, String phone) throws Exception {
        ConfirmActivity confirm = confirm(termin);
        // With a phone, the date bar's next arrow moves the appointment one day on before the
        // number is typed.
        if (phone != null) {
            confirm.findViewById(R.id.id_c_ib_next).performClick();
            ((TextView) confirm.findViewById(R.id.id_a_confirm_confirm_material_edit_text_mobile_input)).setText(phone);
        }
        View client = confirm.findViewById(R.id.id_a_confirm_confirm_material_auto_complete_text_view_user_input);
        // A single ACTION_UP at the field's rightmost pixel, where the reminder icon sits, opens
        // the reminder screen.
        client.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, client.getWidth() - 1, 1, 0));
        if (phone != null) {
            // The changed appointment is saved through the dialog's positive button before the
            // reminder screen opens.
            positive();
        }
        return next(ReminderActivity.class);
    }

    /** Another reminder from the appointment's reminder list. */
    private ReminderEntity addReminder(TerminEntity termin, int when) throws Exception {
        ReminderActivity screen = reminderScreen(termin, null);
        // The screen may already show the list; the menu item is used only when another fragment
        // fills the container.
        if (!(screen.getSupportFragmentManager().findFragmentById(R.id.id_a_fl_reminder_container) instanceof ReminderListFragment)) {
            menu(screen, R.id.id_menu_action_view_list);
        }
        // Called only for its wait, so the add button is tapped after the list's adapter exists.
        list(screen);
        screen.findViewById(R.id.id_a_fab_add_reminder).performClick();
        idle();
        return save(screen, when);
    }

    private ReminderEntity save(ReminderActivity screen, int when) {
        // when is the timing spinner's row, as these tests use it: 0 no time, 1 immediately, 2 one
        // hour before, 4 custom.
        choose(screen, when);
        menu(screen, R.id.id_menu_action_save);
        // A valid save closes the screen; the entity returned is the screen's own.
        assertTrue(screen.isFinishing());
        return screen.getReminderEntity();
    }

    private void choose(ReminderActivity screen, int when) {
        ((Spinner) screen.findViewById(R.id.id_f_reminder_spinner).findViewById(R.id.id_a_sp_image_spinner_button_spinner)).setSelection(when);
        idle();
    }

    private void menu(Activity screen, int item) {
        shadowOf(screen).clickMenuItem(item);
        idle();
    }

    private static void positive() {
        // The first idle lets the dialog open before it is read.
        idle();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        idle();
    }

    private static ReminderAdapter list(ReminderActivity screen) throws Exception {
        ReminderListFragment fragment = (ReminderListFragment) screen.getSupportFragmentManager().findFragmentById(R.id.id_a_fl_reminder_container);
        // Waits until the fragment has its adapter.
        waitFor("the reminder list", () -> fragment.getmAdapter() != null);
        return fragment.getmAdapter();
    }

    private static ReminderAdapter tab(ViewPager pager, int position) throws Exception {
        // The tab is selected first, so its fragment is registered with the adapter before it is
        // read.
        pager.setCurrentItem(position);
        idle();
        TabRemindersByStatusFragment fragment = (TabRemindersByStatusFragment) ((ReminderTabViewPagerAdapter) pager.getAdapter()).getRegisteredFragment(position);
        waitFor("the tab's reminders", () -> fragment.getmAdapter() != null);
        return fragment.getmAdapter();
    }

    private static void tap(RecyclerView list, int position) {
        idle();
        View row = list.getLayoutManager().findViewByPosition(position);
        // The touch lands in the middle of the row, as a DOWN and an UP 50 ms apart.
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    private static boolean clickText(View view, String text) {
        // Depth first, the first TextView whose whole text matches wins. The nearest clickable
        // ancestor gets the click, since a label may not be clickable itself. false means no match
        // was found in the tree.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            View target = view;
            while (!target.isClickable()) {
                target = (View) target.getParent();
            }
            return target.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (clickText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static ReminderEntity only(TerminEntity termin) {
        List<ReminderEntity> reminders = ReminderHelper.getRemindersForTermin(termin);
        // Fails unless the appointment has exactly one reminder.
        assertEquals(1, reminders.size());
        return reminders.get(0);
    }

    private static ReminderEntity reload(ReminderEntity reminder) {
        // Reads the stored copy by id, so statuses and error codes written by the service are
        // seen.
        return CouchDbFacade.getInstance().getReminderById(reminder.getId());
    }

    // ---- the phone's side: alarms, radio, services

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private ShadowSmsManager.TextMultipartParams sms() {
        // Reading clears the last multipart message, so each call returns only what was sent since
        // the previous one, or null.
        ShadowSmsManager shadow = shadowOf(SmsManager.getDefault());
        ShadowSmsManager.TextMultipartParams last = shadow.getLastSentMultipartTextMessageParams();
        shadow.clearLastSentMultipartTextMessageParams();
        return last;
    }

    /** The reminder's alarm goes off, and the service it starts does its work. */
    private void fire(ReminderEntity reminder) throws Exception {
        // The alarm is matched by the reminder id in its PendingIntent's saved intent. Firing it
        // starts the service, which serve() then runs.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            if (reminder.getId().equals(shadowOf(alarm.operation).getSavedIntent().getStringExtra("EXTRA_REMINDER_ID"))) {
                alarms().fireAlarm(alarm);
                serve();
                return;
            }
        }
        throw new AssertionError("no alarm for the reminder");
    }

    /** The radio reports on a part of the SMS. */
    private void radio(PendingIntent report, int result) throws Exception {
        // Sent with the result code the radio would report, for example Activity.RESULT_OK or
        // SmsManager.RESULT_ERROR_RADIO_OFF.
        report.send(result);
        serve();
    }

    private static void idle() {
        // Runs the tasks queued on the main looper without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
