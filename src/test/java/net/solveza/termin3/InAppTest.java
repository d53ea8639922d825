package net.solveza.termin3;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import net.solveza.termin3.services.FloatMenuService;
import net.solveza.termin3.view.activities.AppointmentsActivity;
import net.solveza.termin3.view.activities.RegistrationCompleteActivity;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * A logged-in app with its floating menu service running, as jobs 28-29 and 36-41 need it:
 * screens kept as controllers so they can be closed, and the service run whenever the app
 * starts it.
 */
public abstract class InAppTest extends AppTest {

    /**
     * The password schedule() registers every account with.
     */
    protected static final String PASS = "secret1";

    protected ServiceController<FloatMenuService> service;

    /**
     * Every controller built here, so closeApp() can close each one.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @After
    public void endApp() {
        closeApp();
    }

    /** Screens and service end, as when the app's process ends; none hears later events. */
    protected void closeApp() {
        for (ActivityController<?> screen : screens) {
            screen.close();
        }
        screens.clear();
        // Null while nothing has started the service.
        if (service != null) {
            service.destroy();
            service = null;
        }
    }

    /** Like next(), but hands back the controller so the screen can be closed. */
    protected <T extends Activity> ActivityController<T> open(Class<T> expected) throws Exception {
        Intent started = lastStarted();
        assertEquals(expected.getName(), started.getComponent().getClassName());
        return build(expected, started);
    }

    protected <T extends Activity> ActivityController<T> build(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        return controller;
    }

    /** Runs every start of the floating menu service the app asked for since the last call. */
    protected void redraw() {
        Intent intent;
        // Each call drains the host's queue of started services; starts of other services are
        // taken off it and not run.
        while ((intent = host.getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(FloatMenuService.class.getName())) {
                // Only the first start creates the service; later starts reach the same instance,
                // as a running service only gets onStartCommand again.
                if (service == null) {
                    service = Robolectric.buildService(FloatMenuService.class, intent).create();
                }
                // Every start is run with flags 0 and start id 1.
                service.withIntent(intent).startCommand(0, 1);
            }
        }
        // Runs whatever the service and screens posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Enters the app of a routed account through its welcome screen; returns the schedule. */
    protected ActivityController<AppointmentsActivity> enter() throws Exception {
        ActivityController<RegistrationCompleteActivity> welcome = open(RegistrationCompleteActivity.class);
        // The service runs before the start button is tapped, so it already exists when the app
        // routes on.
        redraw();
        welcome.get().findViewById(R.id.id_a_b_registration_complete_start).performClick();
        // Closed so the welcome screen hears no later events.
        welcome.close();
        return open(AppointmentsActivity.class);
    }

    protected ActivityController<AppointmentsActivity> schedule(String email) throws Exception {
        registeredWithLicence(email, PASS);
        return enter();
    }
}
