/*
 * Base for tests that start from a licensed account already past the welcome screen, with helpers
 * for the navigation drawer and for reading list rows. enterApp registers, taps start, waits for
 * the schedule's intent and builds the schedule from it. The drawer list is found by searching the
 * window's views for a RecyclerView whose adapter class is in the com.mikepenz package.
 */
package net.solveza.termin3;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.solveza.termin3.view.activities.AppointmentsActivity;
import net.solveza.termin3.view.activities.RegistrationCompleteActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** A licensed account past the welcome screen (demo client, service and appointment), and the drawer. */
abstract class EnteredAppTest extends AppTest {

    protected ActivityController<AppointmentsActivity> enterApp(String email) throws Exception {
        registeredWithLicence(email, "secret1");
        next(RegistrationCompleteActivity.class).findViewById(R.id.id_a_b_registration_complete_start).performClick();
        // A one-element array lets the lambda keep the intent it polled for.
        final Intent[] started = new Intent[1];
        waitFor("the schedule to start", () -> (started[0] = host.getNextStartedActivity()) != null);
        assertEquals(AppointmentsActivity.class.getName(), started[0].getComponent().getClassName());
        // setup takes the schedule through create, start and resume before it is returned.
        return Robolectric.buildActivity(AppointmentsActivity.class, started[0]).setup();
    }

    /** A drawer row: 0 profile, 1 appointments, 2 clients, 3 services, 4 reminders, 5 organization. */
    protected static View drawerRow(Activity activity, int position) {
        // Only rows that are laid out have a view holder; any other position gives null and throws
        // here.
        return drawerList(activity.getWindow().getDecorView()).findViewHolderForAdapterPosition(position).itemView;
    }

    /** The two texts of each row of a list, once a frame has laid them out. */
    protected static List<String> rows(Activity activity, int listId, int textId, int detailId) {
        // Idling 100 ms lets pending layout run; only rows attached at that moment are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ViewGroup list = (ViewGroup) activity.findViewById(listId);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            shown.add(((TextView) row.findViewById(textId)).getText() + " " + ((TextView) row.findViewById(detailId)).getText());
        }
        return shown;
    }

    private static RecyclerView drawerList(View view) {
        // The first match found depth-first is returned, and null if no view matches.
        if (view instanceof RecyclerView && ((RecyclerView) view).getAdapter().getClass().getName().startsWith("com.mikepenz")) {
            return (RecyclerView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            RecyclerView found = drawerList(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
