/*
 * Runs the account, organization, services and sign-out screens end to end from an already entered
 * app. Each test checks both the screen and what the database facade then holds. A test enters
 * with its own email, opens a screen through a drawer row and builds the activity from the intent
 * the app issued. It then edits fields, saves through the menu and checks the stored entities and
 * the screen that asked for the result. Invalid input, an empty name or reversed hours, must show
 * an error dialog and keep the editor open. Valid edits are checked to survive a
 * pause/stop/restart/resume cycle before saving.
 */
package net.solveza.termin3;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.support.v7.widget.SearchView;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.couchbase.lite.replicator.Replication;
import com.mikepenz.materialdrawer.R.id;
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;
import com.wdullaer.materialdatetimepicker.time.Timepoint;

import net.solveza.termin3.model.couchdb.CouchDbFacade;
import net.solveza.termin3.model.couchdb.entities.OrganizationEntity;
import net.solveza.termin3.model.couchdb.entities.ServiceEntity;
import net.solveza.termin3.model.couchdb.entities.StaffEntity;
import net.solveza.termin3.model.couchdb.entities.UserEntity;
import net.solveza.termin3.utils.SharedPrefsUtil;
import net.solveza.termin3.view.activities.AccountEditActivity;
import net.solveza.termin3.view.activities.AppointmentsActivity;
import net.solveza.termin3.view.activities.IntroActivity;
import net.solveza.termin3.view.activities.OrganizationEditActivity;
import net.solveza.termin3.view.activities.ServicesActivity;
import net.solveza.termin3.view.components.terminpanel.TerminPanelViewGroup;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountTest extends EnteredAppTest {

    /**
     * Casting to TextView covers EditText fields as well. An id missing from the layout fails with
     * a NullPointerException.
     */
    private static void set(Activity activity, int fieldId, String text) {
        ((TextView) activity.findViewById(fieldId)).setText(text);
    }

    /**
     * Reads the newest dialog Robolectric saw and casts it to MaterialDialog, so the save error
     * must be shown in one.
     */
    private static String dialogText() {
        return ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString();
    }

    @Test
    public void ownAccountSavedToStaffAndUserNotWithEmptyName() throws Exception {
        AppointmentsActivity appointments = enterApp("account30@example.com").get();
        // Row 0 opens the account editor; the app starts it, and lastStarted picks up that intent.
        drawerRow(appointments, 0).performClick();
        // Built from the app's own intent, so the editor loads the same extras as on a real
        // launch.
        ActivityController<AccountEditActivity> editing = Robolectric.buildActivity(AccountEditActivity.class, lastStarted()).setup();
        AccountEditActivity account = editing.get();
        assertEquals("Ana", ((TextView) account.findViewById(R.id.id_a_et_name)).getText().toString());
        // The username can't be edited here, only shown.
        assertFalse(account.findViewById(R.id.id_a_et_username).isEnabled());

        set(account, R.id.id_a_et_name, "");
        set(account, R.id.id_a_et_position, "Stylist");
        shadowOf(account).clickMenuItem(R.id.id_menu_action_save);
        // An empty name blocks the save: the error dialog shows, the activity stays open and the
        // stored name stays "Ana".
        assertEquals(account.getString(R.string.activity_service_edit_error), dialogText());
        assertFalse(account.isFinishing());
        assertEquals("Ana", CouchDbFacade.getInstance().getUser().getName());

        set(account, R.id.id_a_et_name, "Ana Novak");
        set(account, R.id.id_a_et_phone, "0655");
        // the user leaves the screen for a moment: the typed changes stay
        editing.pause().stop().restart().resume();
        shadowOf(account).clickMenuItem(R.id.id_menu_action_save);
        assertTrue(account.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(account).getResultCode());
        UserEntity user = CouchDbFacade.getInstance().getUser();
        StaffEntity staff = CouchDbFacade.getInstance().getStaffByIdUser(user.getId());
        // StaffEntity is assignable to UserEntity, so one loop checks that the user record and the
        // linked staff record carry the same three values.
        for (UserEntity saved : new UserEntity[]{user, staff}) {
            assertEquals(Arrays.asList("Ana Novak", "Stylist", "0655"), Arrays.asList(saved.getName(), saved.getPosition(), saved.getPhone()));
        }

        // back on the schedule, the staff spinner shows the new name
        Intent request = shadowOf(appointments).getNextStartedActivityForResult().intent;
        shadowOf(appointments).receiveResult(request, shadowOf(account).getResultCode(), shadowOf(account).getResultIntent());
        Spinner spinner = (Spinner) appointments.findViewById(R.id.id_a_staff_spinner).findViewById(R.id.id_a_sp_image_spinner_button_spinner);
        // Polled with waitFor, since the spinner refresh may go through background work; it fails
        // after 30 s.
        waitFor("the new name in the staff spinner", () -> "Ana Novak".equals(((StaffEntity) spinner.getSelectedItem()).getName()));
    }

    /**
     * Clicks the field and idles the main looper so the picker fragment exists and can be found by
     * tag. It then sets the dial directly and presses OK, so the activity receives the time as
     * from a user. A tag that doesn't match gives a null picker.
     */
    private static void pickTime(Activity activity, int fieldId, String tag, int hour, int minute) {
        activity.findViewById(fieldId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TimePickerDialog picker = (TimePickerDialog) activity.getFragmentManager().findFragmentByTag(tag);
        ((RadialPickerLayout) picker.getView().findViewById(com.wdullaer.materialdatetimepicker.R.id.time_picker)).setTime(new Timepoint(hour, minute));
        picker.getView().findViewById(com.wdullaer.materialdatetimepicker.R.id.ok).performClick();
    }

    @Test
    public void organizationHoursSavedAndUsedBySchedule() throws Exception {
        ActivityController<AppointmentsActivity> schedule = enterApp("org31@example.com");
        OrganizationEntity org = CouchDbFacade.getInstance().getOrganization();
        // An odd minute like 08:01 proves the editor shows the stored value.
        org.setWorkingHoursFrom("08:01");
        org.save();
        drawerRow(schedule.get(), 5).performClick();
        ActivityController<OrganizationEditActivity> editing = Robolectric.buildActivity(OrganizationEditActivity.class, lastStarted()).setup();
        OrganizationEditActivity organization = editing.get();
        // The editor now covers the schedule, so the schedule is stopped until it is restarted
        // later.
        schedule.pause().stop();
        assertEquals("Salon Ana", ((TextView) organization.findViewById(R.id.id_a_et_name)).getText().toString());
        assertEquals("08:01", ((TextView) organization.findViewById(R.id.id_a_tv_working_hours_from)).getText().toString());

        set(organization, R.id.id_a_et_name, "Salon Nord");
        set(organization, R.id.id_a_et_business, "nails");
        pickTime(organization, R.id.id_a_tv_working_hours_from, "ORGANIZATION_ACTIVITY:DATE_PICKER_DIALOG:FROM", 18, 0);
        pickTime(organization, R.id.id_a_tv_working_hours_to, "ORGANIZATION_ACTIVITY:DATE_PICKER_DIALOG:TO", 9, 0);
        shadowOf(organization).clickMenuItem(R.id.id_menu_action_save);
        // From 18:00 to 9:00 ends before it starts, so the save is refused with the working-hours
        // error.
        assertEquals(organization.getString(R.string.activity_organization_error_working_hours), dialogText());
        assertFalse(organization.isFinishing());

        pickTime(organization, R.id.id_a_tv_working_hours_from, "ORGANIZATION_ACTIVITY:DATE_PICKER_DIALOG:FROM", 9, 0);
        pickTime(organization, R.id.id_a_tv_working_hours_to, "ORGANIZATION_ACTIVITY:DATE_PICKER_DIALOG:TO", 17, 30);
        assertEquals("17:30", ((TextView) organization.findViewById(R.id.id_a_tv_working_hours_to)).getText().toString());
        // the user leaves the screen for a moment: the edits stay
        editing.pause().stop().restart().resume();
        shadowOf(organization).clickMenuItem(R.id.id_menu_action_save);
        assertTrue(organization.isFinishing());
        OrganizationEntity stored = CouchDbFacade.getInstance().getOrganization();
        // Hours come back as fractions: 9:00 is 9.0 and 17:30 is 17.5. The asList call is typed to
        // Object so String and Float values sit in one list.
        assertEquals(Arrays.asList("Salon Nord", "nails", 9.0f, 17.5f), Arrays.<Object>asList(stored.getName(), stored.getBusiness(),
                stored.getWorkingHoursFromAsFloat(), stored.getWorkingHoursToAsFloat()));

        // Back on the schedule: the result, then the screen shown again
        Intent request = shadowOf(schedule.get()).getNextStartedActivityForResult().intent;
        shadowOf(schedule.get()).receiveResult(request, shadowOf(organization).getResultCode(), shadowOf(organization).getResultIntent());
        // Shows the schedule again, as when the user returns to it.
        schedule.restart().resume();
        final TerminPanelViewGroup panel = (TerminPanelViewGroup) schedule.get().findViewById(R.id.id_a_termin_panel);
        // With working hours 9:00 to 17:30 the panel spans 9 to 18; the partial last hour is shown
        // whole.
        waitFor("the panel from 9 to 18", () -> panel.getTimeMin() == 9 && panel.getTimeMax() == 18);
    }

    private static List<String> services(Activity activity) {
        // Each entry pairs a row's name and time texts, giving values such as "Haircut long 45m".
        return rows(activity, R.id.id_a_rv_services_recyclerView, R.id.id_c_tv_service_dental_item_service_name, R.id.id_c_tv_service_dental_item_time);
    }

    @Test
    public void servicesListedAndFilteredByName() throws Exception {
        AppointmentsActivity appointments = enterApp("services32@example.com").get();
        // Saved before the list opens, so it is loaded with the demo service; 45 minutes shows as
        // "45m".
        new ServiceEntity("Haircut long", "#FF0000", 45).save();
        drawerRow(appointments, 3).performClick();
        ServicesActivity services = next(ServicesActivity.class);
        assertEquals(Arrays.asList("Demo service 30m", "Haircut long 45m"), services(services));
        // each row's chip keeps its own service's colour
        ViewGroup list = (ViewGroup) services.findViewById(R.id.id_a_rv_services_recyclerView);
        GradientDrawable demoChip = (GradientDrawable) list.getChildAt(0).findViewById(R.id.id_c_tv_service_dental_item_short_desc).getBackground();
        // The chip's GradientDrawable colour is compared with the demo colour resource, so each
        // row must keep its own service's colour.
        assertEquals(services.getResources().getColor(R.color.service_demo_color), demoChip.getColor().getDefaultColor());

        // The filter is the SearchView set as the action view of the filter menu item.
        SearchView search = (SearchView) services.getToolbarTermin3().getMenu().findItem(R.id.id_menu_action_filter).getActionView();
        // "CUT" still matches "Haircut long", so the filter ignores case. The query is not
        // submitted, so the list filters on the text alone.
        search.setQuery("CUT", false);
        assertEquals(Arrays.asList("Haircut long 45m"), services(services));
        // An empty query brings both services back.
        search.setQuery("", false);
        assertEquals(2, services(services).size());
    }

    @Test
    public void signOutClearsDatabasesAndShowsIntro() throws Exception {
        AppointmentsActivity appointments = enterApp("signout35@example.com").get();
        CouchDbFacade facade = CouchDbFacade.getInstance();
        // Taken before signing out, because the facade's managers are reset afterwards.
        List<Replication> replications = Arrays.asList(facade.couchDbUser.getReplicationPull(), facade.couchDbUser.getReplicationPush(),
                facade.couchDbOrg.getReplicationPull(), facade.couchDbOrg.getReplicationPush());
        // The action area of drawer row 0 signs out and leads to the intro screen.
        drawerRow(appointments, 0).findViewById(id.material_drawer_action_layout).performClick();
        next(IntroActivity.class);
        // Waits until all four pull and push replications of the old account have stopped.
        waitFor("the old account's replications to stop", () -> replications.stream().noneMatch(Replication::isRunning));
        assertTrue(appointments.isFinishing());
        assertFalse(CouchDbFacade.getInstance().isUserDbInitialized() || CouchDbFacade.getInstance().isOrgDbInitialized());
        assertNull(CouchDbFacade.getInstance().getUser());
        // Sign-out must remove the saved user database, password and organization database keys.
        for (String key : new String[]{"key_current_user_database", "key_current_user_pass", "key_current_org_database"}) {
            assertNull(SharedPrefsUtil.getString(app, key, null));
        }
    }
}
