package net.solveza.termin3;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.google.gson.JsonObject;

import net.solveza.termin3.model.couchdb.CouchDbFacade;
import net.solveza.termin3.model.couchdb.CouchDbManager;
import net.solveza.termin3.services.FloatMenuService;
import net.solveza.termin3.services.ReminderService;
import net.solveza.termin3.utils.SharedPrefsUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.concurrent.Callable;

import de.greenrobot.event.EventBus;
import rx.plugins.RxJavaHooks;
import rx.schedulers.TestScheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Runs the app in its host, Robolectric: the application from the manifest, activities and
 * services started as Android would start them, the stand-in server running, a phone with telephony,
 * and the shared databases closed after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected Termin3Application app;
    protected ShadowApplication host;

    @Before
    public void setUpApp() throws Exception {
        StubServer.url();
        app = (Termin3Application) RuntimeEnvironment.getApplication();
        host = Shadows.shadowOf(app);
        // Declared so the app finds telephony available.
        FeatureInfo telephony = new FeatureInfo();
        telephony.name = PackageManager.FEATURE_TELEPHONY;
        Shadows.shadowOf(app.getPackageManager()).addSystemAvailableFeature(telephony);
    }

    @After
    public void tearDownApp() throws Exception {
        CouchDbFacade facade = CouchDbFacade.getInstance();
        // Replication is stopped before the closes, so they do not meet a running pull or push.
        facade.stopReplication();
        for (CouchDbManager manager : new CouchDbManager[]{facade.couchDbUser, facade.couchDbOrg, facade.couchDbLocal}) {
            if (manager != null && manager.getDatabase() != null) {
                // a replication thread may still hold the storage: don't let the close hang the run
                Thread close = new Thread(manager.getDatabase().getManager()::close);
                close.setDaemon(true);
                close.start();
                // Waits at most 10 s. A close that hangs is left behind as a daemon and does not
                // keep the run alive.
                close.join(10000);
            }
        }
        // Static state outlives the test; it is reset so the next test starts without the last
        // one's facade.
        Field field = FloatMenuService.class.getDeclaredField("couchDbFacade");
        field.setAccessible(true);
        field.set(null, null);
        FloatMenuService.reborn = false;
        // The next test's application is a new instance, so this one leaves the bus.
        if (EventBus.getDefault().isRegistered(app)) {
            EventBus.getDefault().unregister(app);
        }
    }

    /** Runs the main looper, and lets other threads (replication) work, until the condition holds. */
    protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // The condition is checked after each looper run. One last check runs once the 30 s have
        // passed, then the test fails. The 50 ms sleeps give replication threads time to progress.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    /** Runs the reminder service the app started, as Android would. */
    protected void serve() throws Exception {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // Skips other services the app started. If no ReminderService start is queued, the loop
        // reaches a null intent and the test ends with an exception.
        do {
            intent = host.getNextStartedService();
        } while (!intent.getComponent().getClassName().equals(ReminderService.class.getName()));
        // Flags 0 and start id 1, as for a first start.
        ServiceController<ReminderService> service = Robolectric.buildService(ReminderService.class, intent).create().startCommand(0, 1);
        // The service calls stopSelf when its work is done.
        waitFor("the reminder service", () -> Shadows.shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Steps of a test that may throw. */
    protected interface Steps {
        void run() throws Exception;
    }

    /** Runs the steps while the app's background loads are held, then lets the loads land. */
    protected static void beforeLoadsLand(Steps steps) throws Exception {
        TestScheduler loads = new TestScheduler();
        // New-thread work is queued on the test scheduler until triggerActions. The hook is reset
        // even if the steps throw, but the queued loads then never run.
        RxJavaHooks.setOnNewThreadScheduler(scheduler -> loads);
        try {
            steps.run();
        } finally {
            RxJavaHooks.setOnNewThreadScheduler(null);
        }
        loads.triggerActions();
    }

    /** Waits until the app starts an activity; the last one it asked for. */
    protected Intent lastStarted() throws Exception {
        // Array, since the lambda may only change an effectively final variable's contents.
        final Intent[] started = new Intent[1];
        waitFor("an activity to start", () -> {
            Intent intent;
            // Drains the queue; only the last started activity is kept.
            while ((intent = host.getNextStartedActivity()) != null) {
                started[0] = intent;
            }
            return started[0] != null;
        });
        return started[0];
    }

    /** Waits until the app starts an activity, and starts it as Android would. */
    protected <T extends Activity> T next(Class<T> expected) throws Exception {
        Intent started = lastStarted();
        assertEquals(expected.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(expected, started).setup().get();
    }

    /**
     * An account, its organization and a licence for it made on the stand-in server (the licence
     * with the test's own call), then the app logged in as LoginActivity leaves it and routed.
     * Returns the account's user database; the app then starts its first screen.
     */
    protected String[] registeredWithLicence(String email, String pass) throws Exception {
        assertTrue(StubServer.middleware("/register", "email_primary", email, "pass", pass, "name", "Ana").get("ok").getAsBoolean());
        String userDb = StubServer.middleware("/login", "user", email, "pass", pass).get("db").getAsString();
        JsonObject user = StubServer.couch("GET", "/" + userDb + "/_all_docs?include_docs=true", userDb, pass, null)
                .getAsJsonArray("rows").get(0).getAsJsonObject();
        String orgDb = StubServer.middleware("/org_create", "username", email, "user_id", user.get("id").getAsString(),
                "name", "Salon Ana", "business", "hair", "working_hours_from", "8", "working_hours_to", "20",
                "locale", "en").get("db").getAsString();
        Calendar expiration = Calendar.getInstance();
        // The licence expires a year from now, so it is valid during the test.
        expiration.add(Calendar.YEAR, 1);
        StubServer.putLicence(userDb, pass, orgDb, expiration.getTime(), 1000);
        // Stored as LoginActivity leaves them; route then chooses the first screen from them.
        SharedPrefsUtil.putString(app, "key_current_user_database", userDb);
        SharedPrefsUtil.putString(app, "key_current_user_pass", pass);
        app.route();
        return new String[]{userDb, orgDb};
    }
}
