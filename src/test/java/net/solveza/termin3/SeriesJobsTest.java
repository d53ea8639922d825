/*
 * Walks three flows of the schedule under Robolectric: turning a new appointment into a series and
 * setting its rule, changing or cancelling one, following or all occurrences of a daily series,
 * and searching appointments by client. Each test logs in through enterApp and reads the schedule
 * with shownOn, which steps the date bar to a day and collects its appointment boxes. Frames are
 * paused before each test, so click, tap, select, choose and start end with settle, which moves
 * the main looper's clock so that layout and pending work run. Screens are started from the intent
 * launched last, passed through a parcel first.
 */
package net.solveza.termin3;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.appyvet.rangebar.RangeBar;

import net.solveza.termin3.model.couchdb.CouchDbFacade;
import net.solveza.termin3.model.couchdb.entities.ClientEntity;
import net.solveza.termin3.model.couchdb.entities.RecurringMetaEntity;
import net.solveza.termin3.model.couchdb.entities.ServiceEntity;
import net.solveza.termin3.model.couchdb.entities.TerminEntity;
import net.solveza.termin3.model.couchdb.helpers.TerminHelper;
import net.solveza.termin3.utils.DateUtil;
import net.solveza.termin3.view.activities.AppointmentsActivity;
import net.solveza.termin3.view.activities.ConfirmActivity;
import net.solveza.termin3.view.activities.RecurringActivity;
import net.solveza.termin3.view.activities.RegistrationCompleteActivity;
import net.solveza.termin3.view.activities.ServiceChooseActivity;
import net.solveza.termin3.view.activities.SmartSearchActivity;
import net.solveza.termin3.view.components.DateLeftRight;
import net.solveza.termin3.view.components.terminpanel.TerminItem;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 15-17: a series made from an appointment, its rule edited and its occurrences changed; the search. */
public class SeriesJobsTest extends AppTest {

    /** The schedule re-lays its boxes out on every frame; frames then run only as the clock moves (settle). */
    @Before
    public void pauseFrames() {
        ShadowChoreographer.setPaused(true);
    }

    /**
     * The new appointment, on the day after the demo's, gets a rule of every 2 days ending after 3
     * appointments. The schedule then shows it on days 0, 2 and 4 and nothing on 1, 3, 5 or 6. The
     * stored series holds that rule, has the new appointment as its original, and ends on the day
     * plus 4.
     */
    @Test
    public void job15_makeAppointmentRecurringAndEditRule() throws Exception {
        AppointmentsActivity schedule = enterApp("series15@example.com");
        // The day after the demo appointment's date, at midnight.
        Date day = DateUtil.addDays(DateUtil.trimTime(shownOn(schedule, null).get(0).getTerminEntity().getTimeStart()), 1);
        // a new appointment from "+" and the first service, on the day after the demo's
        click(schedule.findViewById(R.id.id_a_fab_add_termin));
        RecyclerView services = (RecyclerView) nextParcelled(ServiceChooseActivity.class).findViewById(R.id.id_a_rv_services_recyclerView);
        waitUntil("the services", () -> services.getChildCount() > 0);
        tap(services);
        ConfirmActivity confirm = nextParcelled(ConfirmActivity.class);
        moveTo((DateLeftRight) confirm.findViewById(R.id.id_a_confirm_confirm_date_left_right), day);

        View recurring = confirm.findViewById(R.id.id_a_confirm_recurring_spinner);
        select(recurring, 2); // weekly
        recurring.findViewById(R.id.id_c_iw_image_spinner_button_right_icon).performClick();
        Intent request = lastStarted();
        // The rule screen is opened from the intent the spinner's right icon launched, kept in
        // request so the result can be matched to it.
        RecurringActivity rule = start(RecurringActivity.class, request);
        TextView description = (TextView) rule.findViewById(R.id.id_a_tv_recurring_description);
        assertTrue(description.getText().toString(), description.getText().toString().contains("Repeats weekly"));

        View frequency = rule.findViewById(R.id.id_a_recurring_recurring_spinner);
        // Row 3 is monthly and row 5 custom; the monthly text names the day of the month of the
        // appointment's date.
        select(frequency, 3);
        assertTrue(description.getText().toString().contains("Repeats monthly (on day " + DateUtil.getDayOfMonth(day) + ")"));
        select(frequency, 5);
        rule.findViewById(R.id.id_a_recurring_custom_freq).performClick();
        settle();
        MaterialDialog custom = (MaterialDialog) ShadowDialog.getLatestDialog();
        RangeBar days = (RangeBar) custom.getCustomView().findViewById(R.id.id_c_duration_days);
        // The days bar has 14 ticks, and the pin is dragged to the tick for 2.
        drag(days, 2, 14);
        custom.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("Every 2 days", ((TextView) rule.findViewById(R.id.id_f_tv_recurring_custom_freq_summary)).getText().toString());

        View period = rule.findViewById(R.id.id_a_recurring_recurring_period_spinner);
        // Period row 1 ends the series on a date and shows its date bar; row 2 ends it after a
        // count.
        select(period, 1);
        assertEquals(View.VISIBLE, rule.findViewById(R.id.id_a_recurring_date_left_right_until_date).getVisibility());
        assertTrue(description.getText().toString().contains("Ends on"));
        select(period, 2);
        TextView occurrences = (TextView) rule.findViewById(R.id.id_a_recurring_material_edit_text_occurrances);
        // a count too large to be a number of appointments is passed over
        occurrences.setText("99999999999");
        occurrences.setText("3");
        assertTrue(description.getText().toString().contains("Ends after 3 appointments"));
        shadowOf(rule).clickMenuItem(R.id.id_menu_action_save);
        assertEquals(Activity.RESULT_OK, shadowOf(rule).getResultCode());
        // The rule's result, parcelled like the request, is handed back to the confirm screen as
        // the activity result for that request.
        shadowOf(confirm).receiveResult(request, Activity.RESULT_OK, parcelled(shadowOf(rule).getResultIntent()));

        click(confirm.findViewById(R.id.id_a_fab_confirm));
        schedule = next(AppointmentsActivity.class);
        for (int i = 0; i <= 6; i++) {
            List<TerminItem> items = shownOn(schedule, DateUtil.addDays(day, i));
            // One box every second day, three times: i = 0, 2 and 4 have one, while i = 6 is even
            // but past the third occurrence.
            assertEquals("day +" + i, i % 2 == 0 && i <= 4 ? 1 : 0, items.size());
            if (!items.isEmpty()) {
                assertEquals(View.VISIBLE, items.get(0).findViewById(R.id.id_iv_recurring_icon).getVisibility());
            }
        }

        TerminEntity original = CouchDbFacade.getInstance().getTerminById(shownOn(schedule, day).get(0).getTerminEntity().getId());
        assertEquals("original", original.getRecurringState());
        assertEquals("custom", original.getFrequency());
        RecurringMetaEntity meta = CouchDbFacade.getInstance().getRecurringMetaById(original.getRecurringMeta().getId());
        assertEquals(original.getId(), meta.getTerminOriginal().getId());
        assertEquals("custom", meta.getFrequency());
        assertEquals(Integer.valueOf(2), meta.getCustomDays());
        assertEquals("counter", meta.getUntilType());
        assertEquals(Integer.valueOf(3), meta.getUntilCounter());
        assertEquals(day, meta.getStartDate());
        // Three occurrences two days apart end on the start day plus 4.
        assertEquals(DateUtil.addDays(day, 4), meta.getEndDate());
    }


    /**
     * A daily series of four covers days 0 to 3. A note on day 1 for this appointment only becomes
     * a separate appointment of frequency once, dated by its exception date, and the series
     * remains. Cancelling this and following from day 2 makes the series end on day 1. Moving all
     * past that day is refused and nothing is saved; cancelling all then deletes the series and
     * cancels the original, while the day 1 exception stays.
     */
    @Test
    public void job16_changeOrCancelOccurrencesWithValidation() throws Exception {
        AppointmentsActivity schedule = enterApp("series16@example.com");
        TerminEntity first = shownOn(schedule, null).get(0).getTerminEntity();
        Date day = DateUtil.trimTime(first.getTimeStart());
        RecurringMetaEntity meta = dailySeries(first, 4);

        // this appointment only: a note on the second day
        tap(shownOn(schedule, DateUtil.addDays(day, 1)).get(0));
        ConfirmActivity confirm = nextParcelled(ConfirmActivity.class);
        ((TextView) confirm.findViewById(R.id.id_a_tv_confirm_note)).setText("Bring photos");
        click(confirm.findViewById(R.id.id_a_fab_confirm));
        // Saving an occurrence asks which occurrences the change is for; the row is picked by its
        // text.
        choose(confirm.getString(R.string.dialog_appointment_edit_question_this_only));
        schedule = next(AppointmentsActivity.class);
        List<TerminEntity> exceptions = CouchDbFacade.getInstance().getTerminRecurringExceptionsBetween(meta, DateUtil.addDays(day, 1), DateUtil.addDays(day, 2));
        assertEquals(1, exceptions.size());
        assertEquals("Bring photos", exceptions.get(0).getNote());
        assertEquals("once", exceptions.get(0).getFrequency());
        assertEquals(DateUtil.addDays(day, 1), exceptions.get(0).getRecurringExceptionDate());
        List<TerminItem> second = shownOn(schedule, DateUtil.addDays(day, 1));
        assertEquals(1, second.size());
        assertEquals("Bring photos", ((TextView) second.get(0).findViewById(R.id.id_tv_note)).getText().toString());
        assertEquals(1, shownOn(schedule, DateUtil.addDays(day, 3)).size());

        // cancel this and following from the third day
        tap(shownOn(schedule, DateUtil.addDays(day, 2)).get(0));
        confirm = nextParcelled(ConfirmActivity.class);
        shadowOf(confirm).clickMenuItem(R.id.id_menu_action_delete);
        choose(confirm.getString(R.string.dialog_appointment_edit_question_this_and_following));
        schedule = next(AppointmentsActivity.class);
        meta = CouchDbFacade.getInstance().getRecurringMetaById(meta.getId());
        assertEquals("until_date", meta.getUntilType());
        // The series now ends the day before the first cancelled occurrence.
        assertEquals(DateUtil.addDays(day, 1), meta.getEndDate());
        assertEquals(0, shownOn(schedule, DateUtil.addDays(day, 2)).size());
        assertEquals(0, shownOn(schedule, DateUtil.addDays(day, 3)).size());
        assertEquals(1, shownOn(schedule, DateUtil.addDays(day, 1)).size());

        // the mistake: the series moved past its last occurrence; then all are canceled
        tap(shownOn(schedule, day).get(0));
        confirm = nextParcelled(ConfirmActivity.class);
        DateLeftRight dateBar = (DateLeftRight) confirm.findViewById(R.id.id_a_confirm_confirm_date_left_right);
        moveTo(dateBar, DateUtil.addDays(day, 3));
        click(confirm.findViewById(R.id.id_a_fab_confirm));
        choose(confirm.getString(R.string.dialog_appointment_edit_question_all));
        MaterialDialog error = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(confirm.getString(R.string.dialog_appointment_edit_error_time_start_after), error.getContentView().getText().toString());
        // The refused change leaves the original's stored start time as it was.
        assertEquals(first.getTimeStart(), CouchDbFacade.getInstance().getTerminById(first.getId()).getTimeStart());
        error.getActionButton(DialogAction.POSITIVE).performClick();
        moveTo(dateBar, day);
        shadowOf(confirm).clickMenuItem(R.id.id_menu_action_delete);
        choose(confirm.getString(R.string.dialog_appointment_edit_question_all));
        schedule = next(AppointmentsActivity.class);
        assertTrue(CouchDbFacade.getInstance().getRecurringMetaById(meta.getId()).getTimeDelete() != null);
        TerminEntity original = CouchDbFacade.getInstance().getTerminById(first.getId());
        assertEquals("canceled", original.getStatus());
        assertEquals("no_recurring", original.getRecurringState());
        assertEquals(0, shownOn(schedule, day).size());
        assertEquals(1, shownOn(schedule, DateUtil.addDays(day, 1)).size());
    }

    /**
     * After notes on day 1 and then on day 0, each for that occurrence only, the series still ends
     * on day 3 and day 4 stays empty.
     */
    @Test
    public void job16_originalChangedAloneAfterAnExceptionKeepsTheLastDay() throws Exception {
        AppointmentsActivity schedule = enterApp("series16b@example.com");
        TerminEntity first = shownOn(schedule, null).get(0).getTerminEntity();
        Date day = DateUtil.trimTime(first.getTimeStart());
        RecurringMetaEntity meta = dailySeries(first, 4);

        // this appointment only: a note on the second day, then on the first
        for (int i = 1; i >= 0; i--) {
            tap(shownOn(schedule, DateUtil.addDays(day, i)).get(0));
            ConfirmActivity confirm = nextParcelled(ConfirmActivity.class);
            ((TextView) confirm.findViewById(R.id.id_a_tv_confirm_note)).setText("Bring photos");
            click(confirm.findViewById(R.id.id_a_fab_confirm));
            choose(confirm.getString(R.string.dialog_appointment_edit_question_this_only));
            schedule = next(AppointmentsActivity.class);
        }
        assertEquals(DateUtil.addDays(day, 3), CouchDbFacade.getInstance().getRecurringMetaById(meta.getId()).getEndDate());
        assertEquals(1, shownOn(schedule, DateUtil.addDays(day, 3)).size());
        assertEquals(0, shownOn(schedule, DateUtil.addDays(day, 4)).size());
    }

    /**
     * Two appointments are booked on the next two days, and the later one is moved to a new
     * service, so the three rows carry two service colours. The filter matches parts of the client
     * name regardless of case: a lower-case prefix shared by only the two new clients leaves two
     * rows, and an upper-case surname leaves one. Tapping that row opens the confirm screen for
     * that appointment.
     */
    @Test
    public void job17_searchAppointmentsByClient() throws Exception {
        AppointmentsActivity schedule = enterApp("search17@example.com");
        TerminEntity demo = shownOn(schedule, null).get(0).getTerminEntity();
        TerminEntity maria = book("Maria Lopez", demo, 1);
        TerminEntity marko = book("Marko Petrov", demo, 2);
        ServiceEntity colour = new ServiceEntity("Colour", "#FF0000", 30);
        colour.save();
        marko.setService(colour);
        marko.save();

        shadowOf(schedule).clickMenuItem(R.id.id_menu_action_search);
        SmartSearchActivity search = nextParcelled(SmartSearchActivity.class);
        final RecyclerView list = (RecyclerView) search.findViewById(R.id.id_a_rv_smart_search_recyclerView);
        waitUntil("the appointments", () -> list.getChildCount() == 3);
        // each row's service tag keeps its own service's colour
        Set<Integer> tags = new HashSet<>();
        for (int i = 0; i < 3; i++) {
            // Each tag's background is a GradientDrawable whose default colour is collected; the
            // demo and the first booked appointment share one service.
            tags.add(((GradientDrawable) list.getChildAt(i).findViewById(R.id.id_c_tv_smart_search_item_short_service_desc).getBackground()).getColor().getDefaultColor());
        }
        assertEquals(2, tags.size());
        MenuItem filter = search.getToolbarTermin3().getMenu().findItem(R.id.id_menu_action_filter);
        assertTrue(filter.isVisible());
        filter.expandActionView();
        SearchView query = (SearchView) filter.getActionView();
        query.setQuery("mar", false);
        waitUntil("two rows", () -> list.getChildCount() == 2);
        query.setQuery("LOPEZ", false);
        waitUntil("one row", () -> list.getChildCount() == 1);
        assertEquals("Maria Lopez", ((TextView) list.getChildAt(0).findViewById(R.id.id_c_tv_smart_search_item_client_name)).getText().toString());

        View row = list.getChildAt(0);
        long time = SystemClock.uptimeMillis();
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        // A DOWN and an UP 50 ms apart at the row's centre make the list take a tap.
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
        ConfirmActivity confirm = nextParcelled(ConfirmActivity.class);
        assertEquals(maria.getId(), confirm.getIntent().getStringExtra("TERMIN_ID"));
        assertEquals("Maria Lopez", ((TextView) confirm.findViewById(R.id.id_a_confirm_confirm_material_auto_complete_text_view_user_input)).getText().toString());
    }

    // ***** Helpers

    /** The appointment made the original of a daily series of count occurrences, as ConfirmActivity saves it. */
    private RecurringMetaEntity dailySeries(TerminEntity termin, int count) {
        // The frequency goes on the appointment before the series is built from it. A counter of
        // count ends the series after that many occurrences, so 4 gives days 0 to 3.
        termin.setFrequency("daily");
        RecurringMetaEntity meta = new RecurringMetaEntity(termin);
        meta.setUntilType("counter");
        meta.setUntilCounter(count);
        termin.setRecurringMeta(meta);
        // The listener's callbacks do nothing; the tests read the outcome from the database
        // afterwards.
        TerminHelper.saveTermin(termin, app, new TerminHelper.TerminSaveListener() {
            public void onEditError() { }
            public void onEditDoneWithNoActionNeeded() { }
            public void onEditRecurringAsExceptionSelected() { }
            public void onEditRecurringFollowingSelected() { }
            public void onEditRecurringFullSelected() { }
            public void onEditCanceled() { }
        });
        return meta;
    }

    /** Another appointment of the same kind, days later, for a new client. */
    private static TerminEntity book(String client, TerminEntity like, int days) {
        // The day offset is appended to the number, so each booked client gets its own phone.
        ClientEntity clientEntity = new ClientEntity(client, "0601234" + days);
        clientEntity.save();
        // Takes the first staff member and the service of the given appointment, moved by days at
        // the same time of day.
        TerminEntity termin = new TerminEntity(like.getStaff().get(0), like.getService(), DateUtil.addDays(like.getTimeStart(), days), clientEntity, null);
        termin.save();
        return termin;
    }

    /** Logged in, through the welcome screen (which books the demo appointment), to the schedule. */
    private AppointmentsActivity enterApp(String email) throws Exception {
        registeredWithLicence(email, "secret1");
        next(RegistrationCompleteActivity.class).findViewById(R.id.id_a_b_registration_complete_start).performClick();
        return next(AppointmentsActivity.class);
    }

    /** The boxes on the schedule for the day (null: the day shown), after moving there with the date bar's arrows. */
    private List<TerminItem> shownOn(AppointmentsActivity schedule, Date day) throws Exception {
        DateLeftRight dateBar = (DateLeftRight) schedule.findViewById(R.id.id_a_date_left_right);
        final View progress = schedule.findViewById(R.id.id_a_termin_panel_progress);
        // The schedule is ready once the date bar has a date and the progress view is gone; after
        // a move, the progress view is waited out again.
        waitUntil("the schedule", () -> dateBar.getDateComponent() != null && progress.getVisibility() == View.GONE);
        if (day != null) {
            moveTo(dateBar, day);
            waitUntil("the day's appointments", () -> progress.getVisibility() == View.GONE);
        }
        ViewGroup panel = (ViewGroup) schedule.findViewById(R.id.id_a_termin_panel);
        List<TerminItem> items = new LinkedList<>();
        // Only TerminItem children are collected; any other child of the panel is left out.
        for (int i = 0; i < panel.getChildCount(); i++) {
            if (panel.getChildAt(i) instanceof TerminItem) {
                items.add((TerminItem) panel.getChildAt(i));
            }
        }
        return items;
    }

    /** As waitFor, letting frames run as well. */
    private static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        waitFor(what, () -> {
            // Each check first moves the main looper 50 ms, so paused frames and delayed tasks can
            // run between checks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return condition.call();
        });
    }

    private static void settle() {
        // Half a second of clock lets paused frames and timed tasks run, and the idle after it
        // runs what they queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Steps the date bar's arrows to the day. */
    private static void moveTo(DateLeftRight dateBar, Date day) {
        // At most 9 arrow clicks, each one day toward the target, with the direction chosen by
        // whether the target lies after the shown date; a target 10 days away fails the assertion
        // below.
        for (int i = 0; i < 9 && !DateUtil.isSameDay(day, dateBar.getDateComponent()); i++) {
            click(dateBar.findViewById(day.after(dateBar.getDateComponent()) ? R.id.id_c_ib_next : R.id.id_c_ib_previous));
        }
        assertTrue(DateUtil.isSameDay(day, dateBar.getDateComponent()));
    }

    /** A click on a view bound with ButterKnife, which takes one click per pass of the main loop. */
    private static void click(View view) {
        view.performClick();
        settle();
    }

    private static void tap(View view) {
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        settle();
    }

    /** Drags the bar's pin from its start to the tick for the value. */
    private static void drag(RangeBar bar, int value, int tickEnd) {
        // The geometry needs a bar that has been laid out.
        assertTrue(bar.getWidth() > 0);
        float density = bar.getResources().getDisplayMetrics().density;
        float left = bar.getPaddingLeft() + 16 * density;
        // The track is taken to run 16 dp in from each padded edge, split into tickEnd steps. With
        // density 1, no padding and a 300-pixel bar, left is 16, and value 2 of 14 gives 16 + 2 ×
        // 268 / 14 ≈ 54.3.
        float x = left + value * (bar.getWidth() - bar.getPaddingRight() - 16 * density - left) / tickEnd;
        long time = SystemClock.uptimeMillis();
        // DOWN at the track start grabs the pin, MOVE carries it to x, and UP drops it there, 50
        // ms apart.
        bar.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, left, 10, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_MOVE, x, 10, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, x, 10, 0));
    }

    /** Picks a row of an ImageAndSpinnerAndButton's spinner. */
    private static void select(View spinnerBox, int position) {
        ((Spinner) spinnerBox.findViewById(R.id.id_a_sp_image_spinner_button_spinner)).setSelection(position, true);
        settle();
    }

    /** Taps the list row with the text in the dialog shown last, then its positive button. */
    private static void choose(String row) {
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Fails at once if the latest dialog is not showing.
        assertTrue(dialog.isShowing());
        ListView list = dialog.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Every row whose text equals the label is clicked through the list before the
            // positive button confirms; with no match, only the positive button is pressed.
            if (row.equals(list.getAdapter().getItem(i).toString())) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        settle();
    }

    /** As next(), with the intent passed through a parcel as between Android's processes. */
    private <T extends Activity> T nextParcelled(Class<T> expected) throws Exception {
        Intent intent = lastStarted();
        // The intent launched last must be for the expected screen.
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return start(expected, intent);
    }

    private static <T extends Activity> T start(Class<T> activity, Intent intent) {
        // setup takes the activity through create, start and resume. Settling, a full relayout and
        // settling again let its spinners report their selections before the test reads them.
        T started = Robolectric.buildActivity(activity, parcelled(intent)).setup().get();
        settle();
        relayout(started.getWindow().getDecorView());
        settle();
        return started;
    }

    /** A full layout pass, as a screen gets soon after it is shown: the spinners then report their selection. */
    private static void relayout(View view) {
        // Only marks each view for layout; the pass itself runs on a later frame, which settle
        // lets through.
        view.requestLayout();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            relayout(((ViewGroup) view).getChildAt(i));
        }
    }

    private static Intent parcelled(Intent intent) {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // The parcel must be rewound to its start before the intent is read back.
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        // Extras holding the app's own Parcelable types need a class loader that knows them in
        // order to be read.
        copy.setExtrasClassLoader(SeriesJobsTest.class.getClassLoader());
        // The parcel goes back to the pool once the copy is made.
        parcel.recycle();
        return copy;
    }
}
