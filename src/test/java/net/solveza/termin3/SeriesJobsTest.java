package net.solveza.termin3;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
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
import net.solveza.termin3.model.couchdb.entities.RecurringMetaEntity;
import net.solveza.termin3.model.couchdb.entities.TerminEntity;
import net.solveza.termin3.utils.DateUtil;
import net.solveza.termin3.view.activities.AppointmentsActivity;
import net.solveza.termin3.view.activities.ConfirmActivity;
import net.solveza.termin3.view.activities.RecurringActivity;
import net.solveza.termin3.view.activities.RegistrationCompleteActivity;
import net.solveza.termin3.view.components.DateLeftRight;
import net.solveza.termin3.view.components.terminpanel.TerminItem;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 15 and 16: a series made from an appointment, its rule edited, and its occurrences changed. */
public class SeriesJobsTest extends AppTest {

    /** The schedule re-lays its boxes out on every frame; frames then run only as the clock moves (settle). */
    @Before
    public void pauseFrames() {
        ShadowChoreographer.setPaused(true);
    }

    @Test
    public void job15_makeAppointmentRecurringAndEditRule() throws Exception {
        AppointmentsActivity schedule = enterApp("series15@example.com");
        TerminItem demo = shownOn(schedule, null).get(0);
        Date day = DateUtil.trimTime(demo.getTerminEntity().getTimeStart());
        tap(demo);
        ConfirmActivity confirm = nextParcelled(ConfirmActivity.class);

        View recurring = confirm.findViewById(R.id.id_a_confirm_recurring_spinner);
        select(recurring, 2); // weekly
        recurring.findViewById(R.id.id_c_iw_image_spinner_button_right_icon).performClick();
        Intent request = lastStarted();
        RecurringActivity rule = start(RecurringActivity.class, request);
        TextView description = (TextView) rule.findViewById(R.id.id_a_tv_recurring_description);
        assertTrue(description.getText().toString(), description.getText().toString().contains("Repeats weekly"));

        View frequency = rule.findViewById(R.id.id_a_recurring_recurring_spinner);
        select(frequency, 3);
        assertTrue(description.getText().toString().contains("Repeats monthly (on day " + DateUtil.getDayOfMonth(day) + ")"));
        select(frequency, 5);
        rule.findViewById(R.id.id_a_recurring_custom_freq).performClick();
        settle();
        MaterialDialog custom = (MaterialDialog) ShadowDialog.getLatestDialog();
        RangeBar days = (RangeBar) custom.getCustomView().findViewById(R.id.id_c_duration_days);
        drag(days, 2, 14);
        custom.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("Every 2 days", ((TextView) rule.findViewById(R.id.id_f_tv_recurring_custom_freq_summary)).getText().toString());

        View period = rule.findViewById(R.id.id_a_recurring_recurring_period_spinner);
        select(period, 1);
        assertEquals(View.VISIBLE, rule.findViewById(R.id.id_a_recurring_date_left_right_until_date).getVisibility());
        assertTrue(description.getText().toString().contains("Ends on"));
        select(period, 2);
        ((TextView) rule.findViewById(R.id.id_a_recurring_material_edit_text_occurrances)).setText("3");
        assertTrue(description.getText().toString().contains("Ends after 3 appointments"));
        shadowOf(rule).clickMenuItem(R.id.id_menu_action_save);
        assertEquals(Activity.RESULT_OK, shadowOf(rule).getResultCode());
        shadowOf(confirm).receiveResult(request, Activity.RESULT_OK, parcelled(shadowOf(rule).getResultIntent()));

        confirm.findViewById(R.id.id_a_fab_confirm).performClick();
        schedule = next(AppointmentsActivity.class);
        for (int i = 0; i <= 6; i++) {
            List<TerminItem> items = shownOn(schedule, DateUtil.addDays(day, i));
            assertEquals("day +" + i, i % 2 == 0 && i <= 4 ? 1 : 0, items.size());
            if (!items.isEmpty()) {
                assertEquals(View.VISIBLE, items.get(0).findViewById(R.id.id_iv_recurring_icon).getVisibility());
            }
        }

        TerminEntity original = CouchDbFacade.getInstance().getTerminById(demo.getTerminEntity().getId());
        assertEquals("original", original.getRecurringState());
        assertEquals("custom", original.getFrequency());
        RecurringMetaEntity meta = CouchDbFacade.getInstance().getRecurringMetaById(original.getRecurringMeta().getId());
        assertEquals(original.getId(), meta.getTerminOriginal().getId());
        assertEquals("custom", meta.getFrequency());
        assertEquals(Integer.valueOf(2), meta.getCustomDays());
        assertEquals("counter", meta.getUntilType());
        assertEquals(Integer.valueOf(3), meta.getUntilCounter());
        assertEquals(day, meta.getStartDate());
        assertEquals(DateUtil.addDays(day, 4), meta.getEndDate());
    }

    // ***** Helpers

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
        waitUntil("the schedule", () -> dateBar.getDateComponent() != null && progress.getVisibility() == View.GONE);
        for (int i = 0; i < 9 && day != null && !DateUtil.isSameDay(day, dateBar.getDateComponent()); i++) {
            dateBar.findViewById(day.after(dateBar.getDateComponent()) ? R.id.id_c_ib_next : R.id.id_c_ib_previous).performClick();
            waitUntil("the day's appointments", () -> progress.getVisibility() == View.GONE);
        }
        assertTrue(day == null || DateUtil.isSameDay(day, dateBar.getDateComponent()));
        ViewGroup panel = (ViewGroup) schedule.findViewById(R.id.id_a_termin_panel);
        List<TerminItem> items = new LinkedList<>();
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
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return condition.call();
        });
    }

    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static void tap(View view) {
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        settle();
    }

    /** Drags the bar's pin from its start to the tick for the value. */
    private static void drag(RangeBar bar, int value, int tickEnd) {
        assertTrue(bar.getWidth() > 0);
        float density = bar.getResources().getDisplayMetrics().density;
        float left = bar.getPaddingLeft() + 16 * density;
        float x = left + value * (bar.getWidth() - bar.getPaddingRight() - 16 * density - left) / tickEnd;
        long time = SystemClock.uptimeMillis();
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
        ListView list = dialog.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (row.equals(list.getAdapter().getItem(i).toString())) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        settle();
    }

    private Intent lastStarted() throws Exception {
        final Intent[] started = new Intent[1];
        waitFor("an activity to start", () -> {
            Intent intent;
            while ((intent = host.getNextStartedActivity()) != null) {
                started[0] = intent;
            }
            return started[0] != null;
        });
        return started[0];
    }

    /** As next(), with the intent passed through a parcel as between Android's processes. */
    private <T extends Activity> T nextParcelled(Class<T> expected) throws Exception {
        Intent intent = lastStarted();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return start(expected, intent);
    }

    private static <T extends Activity> T start(Class<T> activity, Intent intent) {
        T started = Robolectric.buildActivity(activity, parcelled(intent)).setup().get();
        settle();
        return started;
    }

    private static Intent parcelled(Intent intent) {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        copy.setExtrasClassLoader(SeriesJobsTest.class.getClassLoader());
        parcel.recycle();
        return copy;
    }
}
