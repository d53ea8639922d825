/*
 * Drives phone calls and the floating bubble through Robolectric and checks what the user would
 * see. A call is simulated by setting the shadow telephony state, sending the phone-state
 * broadcast and draining the main looper, so any receiver has run before the next assertion. The
 * booking helper goes from the schedule's add button through the first service to the confirm
 * screen, where the caller's name and number are read. The bubble test takes its windows straight
 * from the shadow window manager and tells the bubble, its menu buttons and the trash apart by
 * view class, in the order they were added. After each test the receiver's static phone listener
 * is cleared.
 */
package net.solveza.termin3;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.oguzdev.circularfloatingactionmenu.library.SubActionButton;

import jp.co.recruit_lifestyle.android.floatingview.FloatingView;

import net.solveza.termin3.eventbus.PhoneNumberEvent;
import net.solveza.termin3.model.couchdb.CouchDbFacade;
import net.solveza.termin3.model.couchdb.entities.ClientEntity;
import net.solveza.termin3.services.PhoneCallServiceReceiver;
import net.solveza.termin3.utils.SharedPrefsUtil;
import net.solveza.termin3.view.activities.AppointmentsActivity;
import net.solveza.termin3.view.activities.ConfirmActivity;
import net.solveza.termin3.view.activities.ServiceChooseActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 28 (the caller's number into the booking) and 29 (the floating bubble menu). */
public class CallAndBubbleTest extends InAppTest {

    /**
     * The confirm screen's name and mobile fields, read through text().
     */
    private static final int NAME = R.id.id_a_confirm_confirm_material_auto_complete_text_view_user_input;
    private static final int PHONE = R.id.id_a_confirm_confirm_material_edit_text_mobile_input;

    /** The call listener ends with the app's process, as the other statics do after a test. */
    @After
    public void endCallListener() throws Exception {
        // The field is private and static, so it is reached by reflection, and Field.set ignores
        // its first argument for a static field; null clears the one class-wide listener.
        Field listener = PhoneCallServiceReceiver.class.getDeclaredField("phoneListener");
        listener.setAccessible(true);
        listener.set(null, null);
    }

    /** Counts the callers' numbers posted to the app. */
    public static class Numbers {
        /**
         * Counts only events that carry a number, so an event posted with a null number leaves the
         * total unchanged.
         */
        int posted;

        /**
         * The greenrobot EventBus finds this method by its name onEvent once the object is
         * registered, and calls it for each PhoneNumberEvent posted until it is unregistered.
         */
        public void onEvent(PhoneNumberEvent event) {
            if (event.phoneNumber != null) {
                posted++;
            }
        }
    }

    /** A phone state change as the system makes it: telephony state, then the broadcast. */
    private void call(int state, String number) {
        // The state and number are set before the broadcast goes out, so whatever reacts to the
        // broadcast already finds them in place.
        shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(state, number);
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        // The broadcast is delivered on the main looper; idling it runs the receiver before the
        // caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Books from the schedule: "+" and the first service, as a user taps them. */
    private ActivityController<ConfirmActivity> book(AppointmentsActivity schedule) throws Exception {
        schedule.findViewById(R.id.id_a_fab_add_termin).performClick();
        ActivityController<ServiceChooseActivity> services = open(ServiceChooseActivity.class);
        RecyclerView list = (RecyclerView) services.get().findViewById(R.id.id_a_rv_services_recyclerView);
        // The service list fills after the screen opens, so tapping any earlier would find no
        // first child.
        waitFor("the services", () -> list.getChildCount() > 0);
        // The tap lands one pixel inside the first row's top-left corner and goes through the
        // list's touch handling, as a finger's would, rather than through performClick.
        tap(list, list.getChildAt(0).getLeft() + 1, list.getChildAt(0).getTop() + 1);
        services.close();
        return open(ConfirmActivity.class);
    }

    /**
     * Throws if the id is missing or is not a TextView, which fails the test at that point.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same instant, with no modifier keys.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        // The event goes back to the pool and must not be touched after this.
        event.recycle();
    }

    private static void tap(View view, float x, float y) {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
    }

    @Test
    public void answeredCallPrefillsTheBooking() throws Exception {
        host.grantPermissions(Manifest.permission.READ_PHONE_STATE);
        AppointmentsActivity schedule = schedule("caller@example.com").get();
        new ClientEntity("Mira Ilic", "0601234567").save();
        Numbers numbers = new Numbers();
        EventBus.getDefault().register(numbers);

        // While the phone only rings, nothing is stored yet.
        call(TelephonyManager.CALL_STATE_RINGING, "0601234567");
        assertNull(app.getIncomingPhoneNumber());
        // The off-hook broadcast carries no number, yet the stored number is the one from the
        // ringing state, so it has to be kept between the two broadcasts.
        call(TelephonyManager.CALL_STATE_OFFHOOK, null);
        assertEquals("0601234567", app.getIncomingPhoneNumber());

        // booked during the call: the client with that number
        ActivityController<ConfirmActivity> booking = book(schedule);
        ConfirmActivity confirm = booking.get();
        // The client is found by number after the screen opens, so the name is polled for.
        waitFor("the caller's name", () -> text(confirm, NAME).equals("Mira Ilic"));
        assertEquals("0601234567", text(confirm, PHONE));
        // Reading the number for a booking uses it up: it is null afterwards, so a second booking
        // during the same call would not be prefilled.
        assertNull(app.getIncomingPhoneNumber());
        booking.close();
        // The first call is ended before the second one rings.
        call(TelephonyManager.CALL_STATE_IDLE, null);

        // an unknown caller: the number alone
        call(TelephonyManager.CALL_STATE_RINGING, "0609999999");
        call(TelephonyManager.CALL_STATE_OFFHOOK, null);
        ConfirmActivity second = book(schedule).get();
        waitFor("the number", () -> text(second, PHONE).equals("0609999999"));
        // No saved client has this number, so the name field stays empty while the phone field
        // holds the number.
        assertEquals("", text(second, NAME));
        // each answered call posts its number once
        EventBus.getDefault().unregister(numbers);
        // Two answered calls with a number give 2; if a call posted its number more than once, the
        // count would be 3 or more.
        assertEquals(2, numbers.posted);
    }

    /** A call with no number (withheld): nothing is stored, nothing posted. */
    @Test
    public void callWithoutNumberLeavesNothing() throws Exception {
        call(TelephonyManager.CALL_STATE_RINGING, "");
        call(TelephonyManager.CALL_STATE_OFFHOOK, null);
        // Nothing has been stored by the time the call is answered, nor after it ends.
        assertNull(app.getIncomingPhoneNumber());
        call(TelephonyManager.CALL_STATE_IDLE, null);
        assertNull(app.getIncomingPhoneNumber());
    }

    /** The windows of one kind over the screen, in the order they were put there. */
    private <T extends View> List<T> windows(Class<T> kind) {
        // The shadow of the window manager lists every view added to it with addView, oldest
        // first.
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        List<T> views = new ArrayList<>();
        for (View view : wm.getViews()) {
            // isInstance also accepts subclasses of the given kind.
            if (kind.isInstance(view)) {
                views.add(kind.cast(view));
            }
        }
        return views;
    }

    private static boolean replicating() {
        // True while the pull replication of the facade's couchDbOrg is running.
        return CouchDbFacade.getInstance().couchDbOrg.getReplicationPull().isRunning();
    }

    @Test
    public void bubbleOverOtherApps() throws Exception {
        // Allowing overlays lets the bubble be added over other apps.
        ShadowSettings.setCanDrawOverlays(true);
        ActivityController<AppointmentsActivity> screen = schedule("bubble@example.com");
        redraw();
        FloatingView head = windows(FloatingView.class).get(0);
        // While the schedule is on screen the bubble exists but is hidden.
        assertEquals(View.GONE, head.getVisibility());
        assertTrue(replicating());

        // the app leaves the screen: only the bubble is left, replication stops 5 s later
        screen.pause().stop();
        redraw();
        assertEquals(View.VISIBLE, head.getVisibility());
        // Advancing the main looper clock by 5 s runs whatever was posted with that delay;
        // replication is then polled for, as it need not stop within the idle itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitFor("replication to stop", () -> !replicating());

        // tap: the menu; "+": the booking for today, the bubble hides and replication runs again
        head.getChildAt(0).performClick();
        List<SubActionButton> menu = windows(SubActionButton.class);
        // Exactly two menu buttons: the add button first, then the calendar, in the order their
        // windows were added.
        assertEquals(2, menu.size());
        // The calendar button is kept and clicked after the menu is opened again, so the test
        // expects the same button to be shown once more.
        View add = menu.get(0), calendar = menu.get(1);
        add.performClick();
        ActivityController<ServiceChooseActivity> booking = open(ServiceChooseActivity.class);
        redraw();
        assertEquals(View.GONE, head.getVisibility());
        // Opening the booking removes the menu's windows as well as hiding the bubble.
        assertTrue(windows(SubActionButton.class).isEmpty());
        waitFor("replication to start", CallAndBubbleTest::replicating);
        booking.close();
        redraw();

        // calendar: today's schedule
        SharedPrefsUtil.putLong(app, "key_termin_panel_date", 1L);
        head.getChildAt(0).performClick();
        calendar.performClick();
        assertEquals(0L, SharedPrefsUtil.getLong(app, "key_termin_panel_date", 0L));
        // The schedule opened by the calendar is sent to the background, so the bubble shows again
        // for the drag.
        open(AppointmentsActivity.class).pause().stop();
        redraw();

        // drag: the bubble moves and keeps its place
        WindowManager.LayoutParams at = (WindowManager.LayoutParams) head.getLayoutParams();
        int x = at.x, y = at.y;
        touch(head, MotionEvent.ACTION_DOWN, 10, 10);
        // Moving from (10, 10) to (-90, -190) is a shift of -100 and -200, so both window
        // coordinates must end up lower than before.
        touch(head, MotionEvent.ACTION_MOVE, -90, -190);
        touch(head, MotionEvent.ACTION_UP, -90, -190);
        assertTrue(at.x < x && at.y < y);
        // The place the bubble was dropped is saved in the shared preferences, for both x and y.
        assertEquals(at.x, SharedPrefsUtil.getInt(app, "key_floating_menu_x", 0));
        assertEquals(at.y, SharedPrefsUtil.getInt(app, "key_floating_menu_y", 0));

        // dropped on the trash: the service stops
        View trash = windows(ImageView.class).get(0);
        x = at.x;
        y = at.y;
        touch(head, MotionEvent.ACTION_DOWN, 0, 0);
        touch(head, MotionEvent.ACTION_MOVE, 30, 30);
        WindowManager.LayoutParams bin = (WindowManager.LayoutParams) trash.getLayoutParams();
        // The offset from the bubble's centre to the trash's centre: with the trash at x 500 and
        // 100 wide, and the bubble at x 300 and 60 wide, 500 + 50 - 300 - 30 = 220.
        float tx = bin.x + trash.getMeasuredWidth() / 2f - x - head.getWidth() / 2f;
        float ty = bin.y + trash.getMeasuredHeight() / 2f - y - head.getHeight() / 2f;
        touch(head, MotionEvent.ACTION_MOVE, tx, ty);
        touch(head, MotionEvent.ACTION_UP, tx, ty);
        // Dropping the bubble on the trash makes the service call stopSelf, and the bubble's
        // window is removed.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertTrue(windows(FloatingView.class).isEmpty());
    }
}
