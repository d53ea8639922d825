/*
 * Robolectric tests that send entities between screens as intents, check form validation by
 * clicking the save menu item, and look up termins by date range. Each test first calls
 * loggedInStaff, which registers an account and polls until the org database and the user's staff
 * record exist. Intents are copied through parcelled before a screen is built from them, so the
 * screen gets a parcel-made copy and not the test's objects. The date test places termins on
 * tomorrow through at and termin, then compares ordered id lists built by ids.
 */
package net.solveza.termin3;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;

import net.solveza.termin3.model.couchdb.CouchDbFacade;
import net.solveza.termin3.model.couchdb.entities.ClientEntity;
import net.solveza.termin3.model.couchdb.entities.RecurringMetaEntity;
import net.solveza.termin3.model.couchdb.entities.ServiceEntity;
import net.solveza.termin3.model.couchdb.entities.StaffEntity;
import net.solveza.termin3.model.couchdb.entities.TerminEntity;
import net.solveza.termin3.model.couchdb.entities.UserEntity;
import net.solveza.termin3.model.couchdb.helpers.LicenceHelper;
import net.solveza.termin3.utils.DateUtil;
import net.solveza.termin3.view.activities.AccountEditActivity;
import net.solveza.termin3.view.activities.RecurringActivity;
import net.solveza.termin3.view.activities.ReminderActivity;
import net.solveza.termin3.view.components.materialedittext.MaterialEditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * First-commit code resting on the classes written for it: entities parcelled through
 * ParcelableUtils between screens, forms checked by MaterialEditText's validators, and DateUtil's
 * values as view keys.
 */
public class EntityParcelFormDateTest extends AppTest {

    /**
     * JUnit makes a new instance for each test, so this is worked out again per test; every termin
     * and rule below is placed on this day.
     */
    private final Date tomorrow = DateUtil.addDays(DateUtil.today(), 1);

    @Test
    public void newTerminTravelsWholeToTheReminderScreen() throws Exception {
        StaffEntity staff = loggedInStaff("parcel4@example.com");
        ServiceEntity service = new ServiceEntity("Cut", "#336699", 45);
        service.save();
        ClientEntity client = new ClientEntity("Bea", "+385 91 111");
        client.save();
        // 10:00 tomorrow; with the 45 passed to the service, the end asserted below is 10:45.
        Date start = DateUtil.setHoursAndMinutes(tomorrow, 10, 0);
        TerminEntity termin = new TerminEntity(staff, service, start, client, "fringe");
        // Tracking starts before the note is changed, so the parcelled copy must still report
        // hasChanges as true.
        termin.startChangeTrackingIfNot();
        termin.setNote("fringe and wash");

        // The screen is built from an intent taken from the host's queue by started(), which skips
        // any other activities started before it.
        ReminderActivity.start(app, null, termin, "SCREEN_REMINDER");
        ReminderActivity screen = Robolectric.buildActivity(ReminderActivity.class,
                parcelled(started(ReminderActivity.class))).setup().get();
        TerminEntity arrived = screen.getTerminOriginal();
        // The termin was never saved, so it arrives with no id; its status is "confirmed" although
        // the test never set one.
        assertNull(arrived.getId());
        assertEquals("confirmed", arrived.getStatus());
        assertEquals(start, arrived.getTimeStart());
        assertEquals(DateUtil.addMinutes(start, 45), arrived.getTimeEnd());
        assertNull(arrived.getSmsReminder());
        assertEquals("fringe and wash", arrived.getNote());
        assertEquals("Bea", arrived.getClient().getName());
        assertEquals("Cut", arrived.getService().getName());
        assertEquals(staff, arrived.getStaff().get(0));
        // the original before the edit came along
        assertTrue(arrived.hasChanges());

        // a client is Parcelable as well, though no screen passes one today
        Parcel parcel = Parcel.obtain();
        client.writeToParcel(parcel, 0);
        // Rewinding to the start is needed before reading; otherwise the creator would read from
        // the end of what was written.
        parcel.setDataPosition(0);
        ClientEntity back = (ClientEntity) ClientEntity.CREATOR.createFromParcel(parcel);
        assertEquals(client.getId(), back.getId());
        assertEquals("+385 91 111", back.getPhoneMobile());
        assertEquals("couchdb", back.getOrigin());
        assertNull(back.getIdOrigin());

        // a staff member removed after the termin was parcelled is left out when it is read back
        StaffEntity bo = new StaffEntity(CouchDbFacade.getInstance().createEmptyDocumentForOrgDb());
        bo.setType("staff");
        bo.save();
        parcel = Parcel.obtain();
        new TerminEntity(bo, service, start, client, null).writeToParcel(parcel, 0);
        // Deleted straight in the org database after writing, so reading the parcel back finds the
        // staff gone and the termin's staff list comes back empty.
        CouchDbFacade.getInstance().couchDbOrg.getDatabase().getDocument(bo.getId()).delete();
        parcel.setDataPosition(0);
        assertTrue(((TerminEntity) TerminEntity.CREATOR.createFromParcel(parcel)).getStaff().isEmpty());
    }

    @Test
    public void recurringRuleGoesToItsScreenAndBack() throws Exception {
        loggedInStaff("rule4@example.com");
        RecurringMetaEntity rule = new RecurringMetaEntity();
        rule.setFrequency("weekly");
        rule.setStartDate(tomorrow);
        rule.setUntilType("counter");
        rule.setUntilCounter(5);
        // A plain activity hosts the start so its shadow records the intent, which is read back
        // with getNextStartedActivityForResult.
        Activity confirm = Robolectric.buildActivity(Activity.class).setup().get();

        RecurringActivity.start(confirm, rule);
        RecurringActivity screen = Robolectric.buildActivity(RecurringActivity.class,
                parcelled(shadowOf(confirm).getNextStartedActivityForResult().intent)).setup().get();
        MaterialEditText occurrences = (MaterialEditText) screen.findViewById(R.id.id_a_recurring_material_edit_text_occurrances);
        // The rule's counter of 5 fills the occurrences field.
        assertEquals("5", occurrences.getText().toString());

        // a count left empty: the field shows the validator's message, the rule keeps at least one
        occurrences.setText("");
        // Saving with the field empty puts the validator's message on the field and still sets a
        // result, whose counter is 1.
        shadowOf(screen).clickMenuItem(R.id.id_menu_action_save);
        assertEquals("Only Integer Valid!", String.valueOf(occurrences.getError()));
        // The result intent is parcelled as well, as the calling screen would receive it.
        RecurringMetaEntity back = parcelled(shadowOf(screen).getResultIntent()).getExtras().getParcelable("RECURRING_META");
        assertEquals("weekly", back.getFrequency());
        assertEquals(tomorrow, back.getStartDate());
        assertNull(back.getEndDate());
        assertEquals("counter", back.getUntilType());
        assertEquals(1, back.getUntilCounter().intValue());
    }

    @Test
    public void emptyNameIsRefusedOnTheAccountScreen() throws Exception {
        loggedInStaff("form4@example.com");
        CouchDbFacade db = CouchDbFacade.getInstance();
        UserEntity user = db.getUser();
        Activity drawerHost = Robolectric.buildActivity(Activity.class).setup().get();
        // The intent is used as started here, without a parcel round trip.
        AccountEditActivity.start(drawerHost, user.getId());
        AccountEditActivity screen = Robolectric.buildActivity(AccountEditActivity.class,
                shadowOf(drawerHost).getNextStartedActivityForResult().intent).setup().get();
        MaterialEditText name = (MaterialEditText) screen.findViewById(R.id.id_a_et_name);
        assertEquals("Ana", name.getText().toString());

        // A failed save must leave the error on the field, a dialog showing, the screen open and
        // the stored staff name unchanged.
        name.setText("");
        shadowOf(screen).clickMenuItem(R.id.id_menu_action_save);
        assertEquals(app.getString(R.string.activity_account_edit_error_name), String.valueOf(name.getError()));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(screen.isFinishing());
        assertEquals("Ana", db.getStaffByIdUser(user.getId()).getName());

        // A valid name clears the error, finishes the screen and writes the name to both the staff
        // record and the user.
        name.setText("Ana Horvat");
        shadowOf(screen).clickMenuItem(R.id.id_menu_action_save);
        assertNull(name.getError());
        assertTrue(screen.isFinishing());
        assertEquals("Ana Horvat", db.getStaffByIdUser(user.getId()).getName());
        assertEquals("Ana Horvat", db.getUser().getName());
    }

    @Test
    public void dateKeysFindTerminsByDayHourAndMonth() throws Exception {
        StaffEntity staff = loggedInStaff("keys4@example.com");
        CouchDbFacade db = CouchDbFacade.getInstance();
        // Termins at 10:00, 11:00 and 22:00 tomorrow; the 22:00 one is then made to end at 02:00
        // the day after.
        TerminEntity ten = termin(staff, 10, 0), eleven = termin(staff, 11, 0), late = termin(staff, 22, 0);
        late.setTimeEnd(DateUtil.setHoursAndMinutes(DateUtil.addDays(tomorrow, 1), 2, 0));
        late.save();
        // A 10:15 termin that is saved and then deleted, so it must not show in the 10:00 to 11:00
        // range or count towards the month.
        termin(staff, 10, 15).delete();

        // an hour's range takes a termin at its start, not one at its end
        assertEquals(ids(ten), ids(db.getTerminBetween(staff, at(10, 0), at(11, 0))));
        // the day in start order; the termin past midnight also shows on the next day
        assertEquals(ids(ten, eleven, late), ids(db.getTerminBetween(staff, tomorrow, DateUtil.addDays(tomorrow, 1))));
        assertEquals(ids(late), ids(db.getTerminBetween(staff, DateUtil.addDays(tomorrow, 1), DateUtil.addDays(tomorrow, 2))));
        // made this month and not deleted: three of the licence's 1000
        assertEquals(997, LicenceHelper.getAppointmentsForCurrentMonthLeft(db.getOrganization()));
    }

    /**
     * Registers with a licence, then waits for the org database and the user's staff record.
     */
    private StaffEntity loggedInStaff(String email) throws Exception {
        registeredWithLicence(email, "secret1");
        final StaffEntity[] staff = new StaffEntity[1];
        // A lambda cannot assign a local variable, so a one-element array holds the staff; the
        // assignment inside the check keeps the value from the poll that succeeds.
        waitFor("the org database and its staff", () -> CouchDbFacade.getInstance().isOrgDbInitialized()
                && (staff[0] = CouchDbFacade.getInstance().getUserAsStaff()) != null);
        return staff[0];
    }

    /**
     * A time of day on tomorrow's date.
     */
    private Date at(int hour, int minute) {
        return DateUtil.setHoursAndMinutes(tomorrow, hour, minute);
    }

    private TerminEntity termin(StaffEntity staff, int hour, int minute) {
        // No service, client or note is given, and the termin is saved at once.
        TerminEntity termin = new TerminEntity(staff, null, at(hour, minute), null, null);
        termin.save();
        return termin;
    }

    /**
     * Keeps the query's order, so the assertions check order as well as membership.
     */
    private static List<String> ids(List<TerminEntity> termins) {
        List<String> ids = new LinkedList<>();
        for (TerminEntity termin : termins) {
            ids.add(termin.getId());
        }
        return ids;
    }

    private static List<String> ids(TerminEntity... termins) {
        return ids(Arrays.asList(termins));
    }

    /**
     * Takes intents from the host's started-activity queue until one names the given class. If
     * none matches, the queue runs out and gives null, and the test fails on it.
     */
    private Intent started(Class<?> activity) {
        Intent intent;
        do {
            intent = host.getNextStartedActivity();
        } while (!intent.getComponent().getClassName().equals(activity.getName()));
        return intent;
    }

    /** The intent as another screen receives it: written to a parcel and read back. */
    private static Intent parcelled(Intent intent) {
        // Writes the whole intent, extras included, and reads a new Intent from the same bytes.
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        // The copy is complete once the creator returns, so the parcel can be given back.
        parcel.recycle();
        return copy;
    }
}
