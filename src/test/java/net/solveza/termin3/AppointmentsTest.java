/*
 * Robolectric tests that drive the appointment schedule and booking screens from start to finish.
 * Each test registers a licensed account through the base class, sets the organization's hours to
 * 08:00-18:00 and enters the schedule from the welcome screen. It then seeds entities through
 * CouchDbFacade, or taps, swipes and drags views, and checks both the panel's TerminItem boxes and
 * the stored TerminEntity documents. The helpers turn gestures into synthetic MotionEvents
 * dispatched straight to a view, reach pickers by fragment tag, and wait for the panel's progress
 * view and child count before they read any boxes.
 */
package net.solveza.termin3;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonObject;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;
import com.wdullaer.materialdatetimepicker.time.Timepoint;

import net.solveza.termin3.model.couchdb.CouchDbFacade;
import net.solveza.termin3.model.couchdb.entities.ClientEntity;
import net.solveza.termin3.model.couchdb.entities.OrganizationEntity;
import net.solveza.termin3.model.couchdb.entities.StaffEntity;
import net.solveza.termin3.model.couchdb.entities.TerminEntity;
import net.solveza.termin3.utils.DateUtil;
import net.solveza.termin3.model.couchdb.entities.ServiceEntity;
import net.solveza.termin3.view.activities.AppointmentsActivity;
import net.solveza.termin3.view.activities.ConfirmActivity;
import net.solveza.termin3.view.activities.ServiceChooseActivity;
import net.solveza.termin3.view.activities.Termin3Activity;
import net.solveza.termin3.model.couchdb.helpers.LicenceHelper;
import net.solveza.termin3.view.components.materialedittext.MaterialAutoCompleteTextView;
import net.solveza.termin3.view.activities.RegistrationCompleteActivity;
import net.solveza.termin3.view.components.terminpanel.TerminItem;
import net.solveza.termin3.view.components.terminpanel.TerminPanelViewGroup;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Relies on members it inherits from AppTest (registeredWithLicence, next, waitFor, host) for
 * registration, moving between activities and polling.
 */
public class AppointmentsTest extends AppTest {

    /**
     * The same password is used to register and for the raw server requests in
     * monthlyLimitReached.
     */
    private static final String PASS = "secret1";
    /** A day a week ahead, where the tests book. */
    private final Date day = DateUtil.addDays(DateUtil.today(), 7);
    /**
     * Set by schedule or by daySchedule before it is read: dbs[0] names the database (and user)
     * for raw requests, and dbs[1] is where daySchedule posts a second staff document.
     */
    private String[] dbs;

    /** A licensed account entered through the welcome screen, the organization open 08:00-18:00. */
    private AppointmentsActivity schedule(String email) throws Exception {
        // Kept in the field so that a test can later reach the account's server databases
        // directly.
        dbs = registeredWithLicence(email, PASS);
        return enter(next(RegistrationCompleteActivity.class));
    }

    private AppointmentsActivity enter(RegistrationCompleteActivity welcome) throws Exception {
        // The hours are written before the start button is pressed, so the schedule opens with
        // them; daySchedule checks that the panel spans 8 to 18.
        OrganizationEntity org = CouchDbFacade.getInstance().getOrganization();
        org.setWorkingHoursFrom("08:00");
        org.setWorkingHoursTo("18:00");
        org.save();
        welcome.findViewById(R.id.id_a_b_registration_complete_start).performClick();
        // Returns only once the schedule activity has been started.
        return next(AppointmentsActivity.class);
    }

    /**
     * For example, at(day, 11, 30) gives that day at 11:30, which is the end bookAppointment
     * expects from a 10:00 start plus 90 minutes.
     */
    private static Date at(Date day, int hour, int minute) {
        return DateUtil.setHoursAndMinutes(day, hour, minute);
    }

    /** The boxes on the panel, once it has loaded that many. */
    private static List<TerminItem> boxes(Activity a, int count) throws Exception {
        View progress = a.findViewById(R.id.id_a_termin_panel_progress);
        ViewGroup panel = (ViewGroup) a.findViewById(R.id.id_a_termin_panel);
        // Waits for an exact count with the progress view gone, so boxes(a, 0) asserts an empty
        // day; any other number keeps the condition false until waitFor gives up.
        waitFor(count + " boxes", () -> progress.getVisibility() == View.GONE && panel.getChildCount() == count);
        List<TerminItem> items = new LinkedList<>();
        for (int i = 0; i < panel.getChildCount(); i++) {
            // Assumes that every child of the panel is a TerminItem.
            items.add((TerminItem) panel.getChildAt(i));
        }
        return items;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static void touch(View v, int action, long down, float x, float y) {
        // Every event of one gesture shares the same down time, so the view reads them as one
        // touch; the event is recycled once it has been dispatched.
        MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /**
     * Works 20 px above the panel's bottom edge, with four evenly spaced moves; from 20 to 400
     * they land at 115, 210, 305 and 400.
     */
    private static void swipe(View panel, float fromX, float toX) {
        long down = SystemClock.uptimeMillis();
        float y = panel.getHeight() - 20;
        touch(panel, MotionEvent.ACTION_DOWN, down, fromX, y);
        for (int i = 1; i <= 4; i++) {
            // The 10 ms pauses give each move a later event time than the one before.
            SystemClock.sleep(10);
            touch(panel, MotionEvent.ACTION_MOVE, down, fromX + (toX - fromX) * i / 4, y);
        }
        touch(panel, MotionEvent.ACTION_UP, down, toX, y);
    }

    private static int staffPosition(Spinner spinner, String name) {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (((StaffEntity) spinner.getItemAtPosition(i)).getName().equals(name)) {
                return i;
            }
        }
        // The missing name becomes the failure message, which keeps a test from going on with the
        // wrong staff member.
        throw new AssertionError(name);
    }

    /** Picks a day in a date bar's date picker. */
    private static void pickDay(Activity a, View dateBar, Date d) throws Exception {
        dateBar.findViewById(R.id.id_c_tv_date).performClick();
        // The tag has to match the one under which the date bar shows its picker, or waitFor never
        // finds it.
        String tag = "DATE_LEFT_RIGHT:DATE_PICKER_DIALOG";
        waitFor("the date picker", () -> a.getFragmentManager().findFragmentByTag(tag) != null);
        DatePickerDialog picker = (DatePickerDialog) a.getFragmentManager().findFragmentByTag(tag);
        // Selects the day first and then confirms with OK, the same way a user closes the dialog.
        picker.onDayOfMonthSelected(DateUtil.getYear(d), DateUtil.getMonth(d), DateUtil.getDayOfMonth(d));
        picker.getDialog().findViewById(R.id.ok).performClick();
    }

    /** Sets the start time in a date bar's time picker. */
    private static void pickStart(Activity a, View dateBar, int hour, int minute) throws Exception {
        // Opens the start-time picker; the time is set on its radial layout and then confirmed
        // with OK.
        dateBar.findViewById(R.id.id_c_ll_period_start).performClick();
        String tag = "DATE_LEFT_RIGHT:DATE_PICKER_DIALOG:START";
        waitFor("the time picker", () -> a.getFragmentManager().findFragmentByTag(tag) != null);
        TimePickerDialog picker = (TimePickerDialog) a.getFragmentManager().findFragmentByTag(tag);
        ((RadialPickerLayout) picker.getDialog().findViewById(R.id.time_picker)).setTime(new Timepoint(hour, minute));
        picker.getDialog().findViewById(R.id.ok).performClick();
    }

    /** A tap on a list's row. */
    private static void tapRow(RecyclerView list, int row) throws Exception {
        // Waits until the requested row exists; a row index of 0 needs at least one laid-out
        // child.
        waitFor("the list", () -> list.getChildCount() > row);
        View child = list.getChildAt(row);
        long down = SystemClock.uptimeMillis();
        // A down and up 5 px inside the row's top-left corner, delivered to the list itself so
        // that its touch handling picks the row.
        touch(list, MotionEvent.ACTION_DOWN, down, child.getLeft() + 5, child.getTop() + 5);
        touch(list, MotionEvent.ACTION_UP, down, child.getLeft() + 5, child.getTop() + 5);
    }

    /** The new appointment screen, reached from the schedule's button and the first service. */
    private ConfirmActivity book(AppointmentsActivity a) throws Exception {
        // The same path a user takes: the add button, the service list, then a tap on its first
        // row.
        a.findViewById(R.id.id_a_fab_add_termin).performClick();
        ServiceChooseActivity services = next(ServiceChooseActivity.class);
        tapRow((RecyclerView) services.findViewById(R.id.id_a_rv_services_recyclerView), 0);
        return next(ConfirmActivity.class);
    }

    private static List<TerminEntity> stored(StaffEntity staff, Date d) {
        // Covers the whole day, from d up to the same time one day later.
        return CouchDbFacade.getInstance().getTerminBetween(staff, d, DateUtil.addDays(d, 1));
    }

    @Test
    public void bookAppointment() throws Exception {
        AppointmentsActivity a = schedule("book@example.com");
        // The client exists before the suggestions are queried, so typing "Mi" finds exactly one
        // match.
        new ClientEntity("Mia Kos", "0611").save();
        // A 90-minute service, so a 10:00 start must be stored with an 11:30 end.
        new ServiceEntity("Colour", "#3366CC", 90).save();
        pickDay(a, a.findViewById(R.id.id_a_date_left_right), day);
        // The chosen day starts out with no boxes.
        boxes(a, 0);

        ConfirmActivity c = book(a);
        // the client picked from the suggestions fills the phone
        MaterialAutoCompleteTextView client = (MaterialAutoCompleteTextView) c.findViewById(R.id.id_a_confirm_confirm_material_auto_complete_text_view_user_input);
        client.setText("Mi");
        // the window is not shown under Robolectric: the suggestions that arrived are opened and laid out here
        waitFor("suggestions", () -> client.getAdapter().getCount() == 1);
        client.showDropDown();
        ListView list = (ListView) host.getLatestPopupWindow().getContentView();
        // Measures at exactly 400 px wide and at most 400 px high, then lays out, so getChildAt(0)
        // returns a real row to click.
        list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 400, list.getMeasuredHeight());
        list.performItemClick(list.getChildAt(0), 0, 0);
        TextView phone = (TextView) c.findViewById(R.id.id_a_confirm_confirm_material_edit_text_mobile_input);
        assertEquals("0611", phone.getText().toString());
        ((TextView) c.findViewById(R.id.id_a_tv_confirm_note)).setText("  fringe ");
        // another service sets the end by its duration; staff, date and start time
        Spinner service = (Spinner) c.findViewById(R.id.id_a_confirm_service_spinner).findViewById(R.id.id_a_sp_image_spinner_button_spinner);
        // Waits until the spinner lists two services.
        waitFor("services", () -> service.getCount() == 2);
        // each service's badge keeps its own colour
        View[] rows = {service.getAdapter().getDropDownView(0, null, service), service.getAdapter().getDropDownView(1, null, service)};
        for (int i = 0; i < 2; i++) {
            // Parses the service's hex colour and compares it with the solid colour of the badge's
            // GradientDrawable in the same dropdown row.
            assertEquals(Color.parseColor(((ServiceEntity) service.getItemAtPosition(i)).getColor()),
                    ((GradientDrawable) rows[i].findViewById(R.id.id_c_tv_service_item_short_desc).getBackground()).getColor().getDefaultColor());
        }
        // Selects by name, because the position of "Colour" in the spinner is not fixed.
        for (int i = 0; i < 2; i++) {
            if (((ServiceEntity) service.getItemAtPosition(i)).getName().equals("Colour")) {
                service.setSelection(i);
            }
        }
        View dateBar = c.findViewById(R.id.id_a_confirm_confirm_date_left_right);
        // Books the day after the one shown, so the check that follows shows that the schedule
        // moves to the booked day.
        pickDay(c, dateBar, DateUtil.addDays(day, 1));
        pickStart(c, dateBar, 10, 0);
        // Confirming saves the booking and returns to a new schedule activity.
        c.findViewById(R.id.id_a_fab_confirm).performClick();

        AppointmentsActivity after = next(AppointmentsActivity.class);
        TerminItem box = boxes(after, 1).get(0);
        assertEquals("Mia Kos", text(box, R.id.id_tv_client_name));
        assertEquals("Colour", text(box, R.id.id_tv_service_name));
        assertEquals("10:00", text(box, R.id.id_tv_time_start));
        TerminEntity t = stored(CouchDbFacade.getInstance().getUserAsStaff(), DateUtil.addDays(day, 1)).get(0);
        assertEquals("confirmed", t.getStatus());
        // The note was entered as "  fringe " and is stored without the surrounding spaces.
        assertEquals("fringe", t.getNote());
        assertEquals(at(DateUtil.addDays(day, 1), 11, 30), t.getTimeEnd());
        // Picking the suggestion reused the saved client instead of creating a second one with the
        // same name.
        assertEquals(1, CouchDbFacade.getInstance().getClientCouchdbByName("Mia Kos").size());
        assertEquals("0611", t.getClient().getPhoneMobile());
        assertEquals(CouchDbFacade.getInstance().getUserAsStaff(), t.getStaff().get(0));
    }

    /** The day's boxes, as a user who opens the schedule on that day sees them. */
    private AppointmentsActivity onDay(AppointmentsActivity a, int count) throws Exception {
        // Moves the schedule to the test day and waits until it shows count boxes.
        pickDay(a, a.findViewById(R.id.id_a_date_left_right), day);
        boxes(a, count);
        return a;
    }

    /** A tap on a box, as the user's finger gives it to the panel. */
    private static void tap(View panel, View box) {
        // Touches 10 px in and 5 px down from the box's top-left corner, in the panel's
        // coordinates.
        long down = SystemClock.uptimeMillis();
        float x = box.getLeft() + 10, y = box.getTop() + 5;
        touch(panel, MotionEvent.ACTION_DOWN, down, x, y);
        touch(panel, MotionEvent.ACTION_UP, down, x, y);
        // Lets 400 ms of real time pass after the release before the caller goes on.
        SystemClock.sleep(400);
    }

    /** Opens the first box of the schedule for editing. */
    private ConfirmActivity open(AppointmentsActivity a) throws Exception {
        // Passes the panel's current child count, so boxes returns as soon as loading is done,
        // then taps the first box.
        tap(a.findViewById(R.id.id_a_termin_panel), boxes(a, ((ViewGroup) a.findViewById(R.id.id_a_termin_panel)).getChildCount()).get(0));
        return next(ConfirmActivity.class);
    }

    /** Chooses a toolbar menu item the screen shows. */
    private static void menu(Termin3Activity c, int id) throws Exception {
        // Waits until the item both exists and is visible, because the toolbar menu may not be
        // ready when the screen starts.
        waitFor("the menu", () -> c.getToolbarTermin3().getMenu().findItem(id) != null && c.getToolbarTermin3().getMenu().findItem(id).isVisible());
        c.getToolbarTermin3().getMenu().performIdentifierAction(id, 0);
    }

    private static void answerYes() throws Exception {
        // Waits for a showing dialog and presses its positive button, which assumes it is a
        // MaterialDialog.
        waitFor("a dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
    }

    private TerminEntity miaAt(int hour) {
        // Saves a new client named Mia on every call.
        ClientEntity mia = new ClientEntity("Mia", "0611");
        mia.save();
        // Held by the user's own staff entry at the given hour on the test day, with no service;
        // dragAppointment expects such an appointment to last one hour.
        TerminEntity t = new TerminEntity(CouchDbFacade.getInstance().getUserAsStaff(), null, at(day, hour, 0), mia, "cut");
        t.save();
        return t;
    }

    @Test
    public void editAppointment() throws Exception {
        AppointmentsActivity a = schedule("edit@example.com");
        TerminEntity t = miaAt(10);
        ConfirmActivity c = open(onDay(a, 1));
        // An existing appointment opens with the edit title rather than the new-appointment title.
        assertEquals(c.getString(R.string.activity_confirm_edit_title), c.getTitle().toString());
        TextView client = (TextView) c.findViewById(R.id.id_a_confirm_confirm_material_auto_complete_text_view_user_input);
        assertEquals("Mia", client.getText().toString());

        // a name over 200 characters is refused
        client.setText(new String(new char[201]).replace('\0', 'x'));
        // Confirming with a 201-character name and answering yes still leaves the stored client's
        // name as "Mia".
        c.findViewById(R.id.id_a_fab_confirm).performClick();
        answerYes();
        assertEquals("Mia", CouchDbFacade.getInstance().getTerminById(t.getId()).getClient().getName());

        // a new client typed in
        client.setText("Lea Novak");
        ((TextView) c.findViewById(R.id.id_a_confirm_confirm_material_edit_text_mobile_input)).setText("0622");
        ((TextView) c.findViewById(R.id.id_a_tv_confirm_note)).setText("trim");
        // The new name and phone are saved, and the schedule returns with the single box showing
        // the new name.
        c.findViewById(R.id.id_a_fab_confirm).performClick();
        TerminItem box = boxes(next(AppointmentsActivity.class), 1).get(0);
        assertEquals("Lea Novak", text(box, R.id.id_tv_client_name));
        TerminEntity edited = CouchDbFacade.getInstance().getTerminById(t.getId());
        assertEquals("trim", edited.getNote());
        assertEquals("0622", edited.getClient().getPhoneMobile());
        // Mia's stored phone stays unchanged, so typing a new name did not overwrite the old
        // client.
        assertEquals("0611", CouchDbFacade.getInstance().getClientCouchdbByName("Mia").get(0).getPhoneMobile());
    }

    /** A long press on a box, a drag by dy and a release, as the user's finger gives them to the panel. */
    private static void longDrag(View panel, View box, int dy) throws Exception {
        // Touches 10 px in and 5 px down from the box's top-left corner, in the panel's
        // coordinates.
        long down = SystemClock.uptimeMillis();
        float x = box.getLeft() + 10, y = box.getTop() + 5;
        touch(panel, MotionEvent.ACTION_DOWN, down, x, y);
        // Holds the press for 700 ms, longer than the platform's default long-press timeout of 500
        // ms, before anything else happens.
        SystemClock.sleep(700);
        waitFor("the long press", () -> true);
        Thread.sleep(250);
        // Moves by dy in a single step and releases at the same point.
        touch(panel, MotionEvent.ACTION_MOVE, down, x, y + dy);
        touch(panel, MotionEvent.ACTION_UP, down, x, y + dy);
    }

    @Test
    public void dragAppointment() throws Exception {
        AppointmentsActivity a = schedule("drag@example.com");
        TerminEntity t = miaAt(10);
        View panel = onDay(a, 1).findViewById(R.id.id_a_termin_panel);
        TerminItem box = boxes(a, 1).get(0);
        // The panel's row height in pixels is what turns a time into a drag distance.
        int rowHeight = a.getResources().getDimensionPixelSize(R.dimen.termin_panel_row_height);

        // a drag whose question is cancelled puts the box back
        int top = box.getTop();
        // Drags by 2.25 rows; with a 100 px row that is 225 px. The drop expected later moves
        // 10:00 to 12:15, so one row stands for one hour.
        longDrag(panel, box, rowHeight * 9 / 4);
        waitFor("a dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // Cancelling the question discards the drop.
        ShadowDialog.getLatestDialog().cancel();
        waitFor("a layout", () -> !panel.isLayoutRequested());
        // After the layout the box is back at its old top.
        assertEquals(top, box.getTop());

        // long press, drag two and a quarter hours down, release: the drop lands under the finger
        longDrag(panel, box, rowHeight * 9 / 4);
        // Answering yes this time stores the move.
        answerYes();

        box = boxes(a, 1).get(0);
        assertEquals("12:15", text(box, R.id.id_tv_time_start));
        TerminEntity moved = CouchDbFacade.getInstance().getTerminById(t.getId());
        assertEquals(at(day, 12, 15), moved.getTimeStart());
        // The length is kept: the end moves from 11:00 to 13:15.
        assertEquals(at(day, 13, 15), moved.getTimeEnd());
    }

    @Test
    public void cancelAppointment() throws Exception {
        AppointmentsActivity a = schedule("cancel@example.com");
        TerminEntity t = miaAt(10);
        ConfirmActivity c = open(onDay(a, 1));
        // Delete from the edit screen's menu, then confirm.
        menu(c, R.id.id_menu_action_delete);
        answerYes();
        // The day then shows no boxes.
        boxes(next(AppointmentsActivity.class), 0);
        // The document is kept with status "canceled" rather than removed.
        assertEquals("canceled", CouchDbFacade.getInstance().getTerminById(t.getId()).getStatus());
    }

    @Test
    public void copyAppointment() throws Exception {
        AppointmentsActivity a = schedule("copy@example.com");
        TerminEntity t = miaAt(10);
        ConfirmActivity c = open(onDay(a, 1));
        // Copy from the edit screen's menu, confirmed and followed by an info toast.
        menu(c, R.id.id_menu_action_copy);
        answerYes();
        assertEquals(c.getString(R.string.activity_appointments_copy_info), ShadowToast.getTextOfLatestToast());
        // Confirming the edit screen after the copy saves a second appointment.
        c.findViewById(R.id.id_a_fab_confirm).performClick();

        List<TerminItem> items = boxes(next(AppointmentsActivity.class), 2);
        // Both start at the same time, so the panel places them side by side without overlap.
        assertTrue(items.get(0).getRight() <= items.get(1).getLeft());
        List<TerminEntity> both = stored(CouchDbFacade.getInstance().getUserAsStaff(), day);
        assertEquals(2, both.size());
        // The copy is whichever stored appointment has an id other than the original's.
        TerminEntity copy = both.get(0).getId().equals(t.getId()) ? both.get(1) : both.get(0);
        assertEquals("confirmed", copy.getStatus());
        assertEquals("once", copy.getFrequency());
        assertEquals(t.getTimeStart(), copy.getTimeStart());
        assertEquals("Mia", copy.getClient().getName());
        assertEquals("cut", copy.getNote());
    }

    @Test
    public void monthlyLimitReached() throws Exception {
        AppointmentsActivity a = schedule("limit@example.com");
        // the licence server lowers the limit to the one (demo) appointment made this month
        JsonObject licence = null;
        // Reads every document in the user's database and keeps the one whose type is "licence".
        for (com.google.gson.JsonElement row : StubServer.couch("GET", "/" + dbs[0] + "/_all_docs?include_docs=true", dbs[0], PASS, null).getAsJsonArray("rows")) {
            JsonObject doc = row.getAsJsonObject().getAsJsonObject("doc");
            if ("licence".equals(doc.get("type").getAsString())) {
                licence = doc;
            }
        }
        licence.addProperty("appointments_per_month_limit", 1);
        // Writes the changed document back under its own _id; it still carries the _rev that was
        // read.
        StubServer.couch("PUT", "/" + dbs[0] + "/" + licence.get("_id").getAsString(), dbs[0], PASS, licence);
        OrganizationEntity org = CouchDbFacade.getInstance().getOrganization();
        // The organization only sees the new limit once the changed document has reached it, so
        // the test waits for that.
        waitFor("the new limit", () -> LicenceHelper.getAppointmentsForCurrentMonthLimit(org) == 1);

        a.findViewById(R.id.id_a_fab_add_termin).performClick();
        // Pressing add at the limit shows the limit toast instead of opening the service list.
        assertEquals(a.getString(R.string.activity_appointments_limit_reached, 1L), ShadowToast.getTextOfLatestToast());
        waitFor("nothing", () -> true);
        // Confirms that no activity was started by the press.
        assertEquals(null, host.getNextStartedActivity());
    }

    @Test
    public void daySchedule() throws Exception {
        // Registers without schedule, because the second staff member has to be on the server
        // before the welcome screen is passed.
        dbs = registeredWithLicence("day@example.com", PASS);
        JsonObject bo = new JsonObject();
        bo.addProperty("type", "staff");
        bo.addProperty("name", "Bo");
        bo.addProperty("id_user", "u-bo");
        // Posts a staff document named Bo into the account's second database, using the first
        // database as the login.
        StubServer.couch("POST", "/" + dbs[1], dbs[0], PASS, bo);
        RegistrationCompleteActivity w = next(RegistrationCompleteActivity.class);
        // The welcome screen is entered only after both staff entries have arrived locally.
        waitFor("the second staff member", () -> CouchDbFacade.getInstance().getStaffAll().size() == 2);
        AppointmentsActivity a = enter(w);
        // The user's own staff entry, which appears in the spinner as "Ana".
        StaffEntity ana = CouchDbFacade.getInstance().getUserAsStaff();
        ClientEntity mia = new ClientEntity("Mia", "0611");
        mia.save();
        // a 20-minute service: its end lies inside the quarter hour the next appointment starts in
        ServiceEntity trim = new ServiceEntity("Trim", "#FF0000", 20);
        trim.save();
        new TerminEntity(ana, trim, at(day, 10, 0), mia, "cut").save();
        // Starts 15 minutes after the first one, which runs until 10:20, and has neither a service
        // nor a client.
        new TerminEntity(ana, null, at(day, 10, 15), null, "colour").save();

        // the date bar's picker
        pickDay(a, a.findViewById(R.id.id_a_date_left_right), day);

        // the staff spinner: the other staff member's day is empty
        Spinner staff = (Spinner) a.findViewById(R.id.id_a_staff_spinner).findViewById(R.id.id_a_sp_image_spinner_button_spinner);
        // Bo has nothing booked that day; selecting Ana afterwards brings back her two boxes.
        staff.setSelection(staffPosition(staff, "Bo"));
        boxes(a, 0);
        staff.setSelection(staffPosition(staff, "Ana"));

        // overlapping boxes side by side, within the working hours
        List<TerminItem> items = boxes(a, 2);
        TerminPanelViewGroup panel = (TerminPanelViewGroup) a.findViewById(R.id.id_a_termin_panel);
        // The panel's range follows the organization's hours set in enter.
        assertEquals(8, panel.getTimeMin());
        assertEquals(18, panel.getTimeMax());
        TerminItem first = items.get(0), second = items.get(1);
        assertEquals("Mia", text(first, R.id.id_tv_client_name));
        assertEquals("10:00", text(first, R.id.id_tv_time_start));
        // An appointment without a client shows the unknown-client label.
        assertEquals(a.getString(R.string.termin_item_unknown_client), text(second, R.id.id_tv_client_name));
        // Side by side horizontally, while the second box's top lies inside the first box's
        // vertical span.
        assertTrue(first.getRight() <= second.getLeft() && first.getTop() < second.getTop() && second.getTop() < first.getBottom());

        // the week strip: the next day
        RecyclerView strip = (RecyclerView) a.findViewById(R.id.id_c_rv_date_recyclerView);
        // The strip cells show the day of the month as text in their second child; this is the
        // number for the day after the test day.
        String nextDay = String.valueOf(DateUtil.getDayOfMonth(DateUtil.addDays(day, 1)));
        for (int i = 0; i < strip.getChildCount(); i++) {
            View cell = strip.getChildAt(i);
            // Taps the cell whose number matches, through the strip's own touch handling.
            if (((TextView) ((ViewGroup) cell).getChildAt(1)).getText().toString().equals(nextDay)) {
                long down = SystemClock.uptimeMillis();
                touch(strip, MotionEvent.ACTION_DOWN, down, cell.getLeft() + 5, cell.getTop() + 5);
                touch(strip, MotionEvent.ACTION_UP, down, cell.getLeft() + 5, cell.getTop() + 5);
            }
        }
        boxes(a, 0);
        // The date bar's text now contains the next day's number.
        assertTrue(text(a.findViewById(R.id.id_a_date_left_right), R.id.id_c_tv_date).contains(nextDay));

        // a swipe back to the day, and on again
        swipe(panel, 20, panel.getWidth() - 20);
        boxes(a, 2);
        swipe(panel, panel.getWidth() - 20, 20);
        boxes(a, 0);
        swipe(panel, 20, panel.getWidth() - 20);
        boxes(a, 2);

    }
}
