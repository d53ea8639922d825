package net.solveza.termin3;

import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.solveza.termin3.model.couchdb.CouchDbFacade;
import net.solveza.termin3.model.couchdb.entities.ClientEntity;
import net.solveza.termin3.model.couchdb.entities.DeviceEntity;
import net.solveza.termin3.model.couchdb.entities.MessageTemplateEntity;
import net.solveza.termin3.model.couchdb.entities.ServiceEntity;
import net.solveza.termin3.model.couchdb.entities.TerminEntity;
import net.solveza.termin3.model.couchdb.entities.UserInfoEntity;
import net.solveza.termin3.model.couchdb.utils.CouchDbParseUtil;
import net.solveza.termin3.services.FloatMenuService;
import net.solveza.termin3.utils.LogUtil;
import net.solveza.termin3.utils.SharedPrefsUtil;
import net.solveza.termin3.view.activities.AppointmentsActivity;
import net.solveza.termin3.view.activities.ConfirmActivity;
import net.solveza.termin3.view.activities.FloatingMenuActivity;
import net.solveza.termin3.view.activities.OrganizationNewActivity;
import net.solveza.termin3.view.activities.RateActivity;
import net.solveza.termin3.view.activities.ServiceChooseActivity;
import net.solveza.termin3.view.activities.SplashActivity;
import net.solveza.termin3.view.components.terminpanel.TerminItem;
import net.solveza.termin3.view.components.terminpanel.TerminPanelViewGroup;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.time.Duration;
import java.time.Instant;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 36-41: rate prompt, licences, sync, device document, SMS template, reports. */
public class BackgroundJobsTest extends InAppTest {

    private static Date days(int n) {
        // The L makes the product a long: 365 days is 31,536,000,000 ms, beyond int. Days are
        // counted as 24-hour spans from now.
        return new Date(System.currentTimeMillis() + n * 86400000L);
    }

    /** Registers and creates organizations on the stand-in; no licence, not logged in yet. */
    private static String[] account(String email, int orgs) throws Exception {
        StubServer.middleware("/register", "email_primary", email, "pass", PASS, "name", "Ana");
        // dbs[0] is the user database returned by login, and dbs[1] to dbs[orgs] are the
        // organization databases in creation order.
        String[] dbs = new String[orgs + 1];
        dbs[0] = StubServer.middleware("/login", "user", email, "pass", PASS).get("db").getAsString();
        // The user document is taken as the first row of the user database.
        String userId = userDoc(dbs[0]).get("_id").getAsString();
        for (int i = 1; i <= orgs; i++) {
            dbs[i] = StubServer.middleware("/org_create", "username", email, "user_id", userId, "name", "Salon " + i,
                    "business", "hair", "working_hours_from", "08:00", "working_hours_to", "20:00").get("db").getAsString();
        }
        return dbs;
    }

    private static JsonObject userDoc(String userDb) throws Exception {
        return StubServer.couch("GET", "/" + userDb + "/_all_docs?include_docs=true", userDb, PASS, null)
                .getAsJsonArray("rows").get(0).getAsJsonObject().getAsJsonObject("doc");
    }

    private void logIn(String userDb) {
        // Both preferences are written before route, which decides where the app goes from here.
        SharedPrefsUtil.putString(app, "key_current_user_database", userDb);
        SharedPrefsUtil.putString(app, "key_current_user_pass", PASS);
        app.route();
    }

    @Test
    public void ratePromptFromUsage() throws Exception {
        String[] dbs = account("rate@example.com", 1);
        // an account made a month ago
        JsonObject user = userDoc(dbs[0]);
        user.addProperty("time_create", CouchDbParseUtil.getJSONDate(days(-30)));
        StubServer.couch("PUT", "/" + dbs[0] + "/" + user.get("_id").getAsString(), dbs[0], PASS, user);
        StubServer.putLicence(dbs[0], PASS, dbs[1], days(365), 1000);
        logIn(dbs[0]);
        enter();

        // with the demo data: ten appointments, two clients, two services; the start records the user as active
        CouchDbFacade db = CouchDbFacade.getInstance();
        ServiceEntity service = new ServiceEntity("Colour", "#3366CC", 60);
        service.save();
        ClientEntity client = new ClientEntity("Mira", "0601234567");
        client.save();
        // Nine saved here plus the demo appointment give the ten counted below. The client and the
        // service likewise are one each plus the demo's.
        for (int i = 0; i < 9; i++) {
            new TerminEntity(db.getUserAsStaff(), service, days(i + 1), client, null).save();
        }
        // route runs again after the saves, so this start records them.
        app.route();
        open(AppointmentsActivity.class);
        RateActivity rate = open(RateActivity.class).get();
        UserInfoEntity info = db.getUser().getInfo();
        assertEquals(10, (int) info.getTerminsCreated());
        assertEquals(2, (int) info.getClientsCreated());
        assertEquals(2, (int) info.getServicesCreated());
        assertNotNull(info.getReviewAskedTime());

        // Later only closes the prompt and leaves the review unclicked. A new prompt is therefore
        // built for each of the other two buttons.
        rate.findViewById(R.id.id_a_b_later).performClick();
        assertTrue(rate.isFinishing());
        assertFalse(db.getUser().getInfo().getReviewClicked());
        rate = build(RateActivity.class, null).get();
        rate.findViewById(R.id.id_a_b_rate).performClick();
        assertEquals("market://details?id=net.solveza.termin3", host.getNextStartedActivity().getDataString());
        assertTrue(db.getUser().getInfo().getReviewClicked());
        rate = build(RateActivity.class, null).get();
        rate.findViewById(R.id.id_a_b_never).performClick();
        assertTrue(db.getUser().getInfo().getReviewAskNever());
    }

    /** The harmless mistake of issue 13: an expired licence, which is not used. */
    @Test
    public void licencesRouteAndLimitBooking() throws Exception {
        String[] dbs = account("licence@example.com", 2);
        // The first organization's licence expired a day ago, so the app stops at creating an
        // organization.
        StubServer.putLicence(dbs[0], PASS, dbs[1], days(-1), 100);
        logIn(dbs[0]);
        open(OrganizationNewActivity.class);

        // a licence for the second organization arrives while the user waits
        StubServer.putLicence(dbs[0], PASS, dbs[2], days(365), 2);
        AppointmentsActivity schedule = enter().get();
        // The organization with a valid licence, dbs[2], becomes the current one.
        assertEquals(dbs[2], SharedPrefsUtil.getString(app, "key_current_org_database", null));

        // the demo appointment is the first of two this month: a warning, booking goes on
        View add = schedule.findViewById(R.id.id_a_fab_add_termin);
        add.performClick();
        // With a limit of 2 and one appointment this month, a warning shows and the service list
        // still opens. A second appointment reaches the limit, and then nothing starts.
        assertEquals(app.getString(R.string.activity_appointments_limit_close, 1), ShadowToast.getTextOfLatestToast());
        open(ServiceChooseActivity.class);
        new TerminEntity(CouchDbFacade.getInstance().getUserAsStaff(), null, new Date(), null, null).save();
        add.performClick();
        assertEquals(app.getString(R.string.activity_appointments_limit_reached, 2), ShadowToast.getTextOfLatestToast());
        assertNull(host.getNextStartedActivity());
    }

    private static JsonObject serverDoc(String orgDb, String type) throws Exception {
        // Read with admin credentials, as the server stores it. Documents without a type are
        // skipped, and null is returned when none match.
        JsonArray rows = StubServer.couch("GET", "/" + orgDb + "/_all_docs?include_docs=true", "admin", "admin", null)
                .getAsJsonArray("rows");
        for (JsonElement row : rows) {
            JsonObject doc = row.getAsJsonObject().getAsJsonObject("doc");
            if (doc.has("type") && type.equals(doc.get("type").getAsString())) {
                return doc;
            }
        }
        return null;
    }

    private static boolean shows(TerminPanelViewGroup panel, String note) {
        for (int i = 0; i < panel.getChildCount(); i++) {
            View child = panel.getChildAt(i);
            // Only TerminItem children are checked. Other children of the panel are passed over.
            if (child instanceof TerminItem && note.equals(((TerminItem) child).getTerminEntity().getNote())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void changesSyncBothWays() throws Exception {
        String orgDb = registeredWithLicence("sync@example.com", PASS)[1];
        AppointmentsActivity schedule = enter().get();
        TerminPanelViewGroup panel = (TerminPanelViewGroup) schedule.findViewById(R.id.id_a_termin_panel);

        // made in the app: the demo appointment reaches the server
        JsonObject[] demo = new JsonObject[1];
        waitFor("the demo appointment on the server", () -> (demo[0] = serverDoc(orgDb, "termin")) != null);
        String note = demo[0].get("note").getAsString();
        waitFor("the schedule to show it", () -> shows(panel, note));

        // booked on another device at the same time without a client: the open booking screen
        // marks the clash, and the schedule shows it
        ConfirmActivity.start(schedule, CouchDbFacade.getInstance().getTerminById(demo[0].get("_id").getAsString()));
        TextView start = (TextView) open(ConfirmActivity.class).get().findViewById(R.id.id_a_confirm_confirm_date_left_right).findViewById(R.id.id_c_tv_hour_start);
        waitFor("the free time in grey", () -> start.getCurrentTextColor() == Color.DKGRAY);
        // A deep copy through the JSON text, so later edits to demo[0] leave it unchanged. Without
        // _id and _rev the POST creates a new document instead of revising the demo one. Removing
        // id_client leaves it without a client.
        JsonObject walkIn = new JsonParser().parse(demo[0].toString()).getAsJsonObject();
        walkIn.remove("_id");
        walkIn.remove("_rev");
        walkIn.remove("id_client");
        walkIn.addProperty("note", "Walk-in");
        StubServer.couch("POST", "/" + orgDb, "admin", "admin", walkIn);
        waitFor("the clash in red", () -> start.getCurrentTextColor() == Color.RED);
        waitFor("the schedule to show the walk-in", () -> shows(panel, "Walk-in"));

        // made on another device for the shown day: the open schedule shows it
        demo[0].remove("_id");
        // demo[0] is turned into a third document the same way.
        demo[0].remove("_rev");
        demo[0].addProperty("note", "Booked by Marko");
        StubServer.couch("POST", "/" + orgDb, "admin", "admin", demo[0]);
        waitFor("the schedule to show the other", () -> shows(panel, "Booked by Marko"));
    }

    /** On a phone away from UTC, the dates that go between it and the server are the instants they name. */
    @Test
    public void datesSyncAsInstants() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // Kolkata is UTC+5:30, further off than the one-hour tolerance. A date written as local
        // time and read as UTC would therefore fail both checks.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            String orgDb = registeredWithLicence("zone@example.com", PASS)[1];
            enter();
            JsonObject[] demo = new JsonObject[1];
            waitFor("the demo appointment on the server", () -> (demo[0] = serverDoc(orgDb, "termin")) != null);
            // made just now: the user by the server, the appointment by the app
            long now = System.currentTimeMillis();
            assertEquals(now, CouchDbFacade.getInstance().getUser().getTimeCreate().getTime(), 3600000);
            assertEquals(now, Instant.parse(demo[0].get("time_create").getAsString()).toEpochMilli(), 3600000);
        } finally {
            // Restored whatever the outcome, since the default zone is shared by the tests that
            // follow.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void deviceDocumentAndSettings() throws Exception {
        schedule("device@example.com");
        String id = SharedPrefsUtil.getString(app, "key_termin3_device_id", null);
        DeviceEntity device = CouchDbFacade.getInstance().getUserDeviceById(id);
        assertEquals("1.1.3", device.getTermin3Version());
        assertEquals(CouchDbFacade.getInstance().getUserAsStaff().getId(), device.getStaffEntity().getId());
        // it had no settings: the preferences were written into it
        assertFalse(device.getSettings().getExtendWorkingHours());
        waitFor("the device in the organization's database",
                () -> CouchDbFacade.getInstance().getStaffDeviceById(id) != null);

        // settings in the device document go into the preferences on the next start, also when the
        // start first rewrites the document for a new OS version
        device.getSettings().setExtendWorkingHours(true);
        // A new OS version makes the start rewrite the device document, and the settings in it
        // must still reach the preferences.
        device.setOSVersion("4.4");
        device.save();
        app.route();
        assertTrue(SharedPrefsUtil.getBoolean(app, "pref_extend_working_hours", false));
    }

    @Test
    public void defaultSmsTemplate() throws Exception {
        schedule("template@example.com");
        CouchDbFacade db = CouchDbFacade.getInstance();
        String name = app.getString(R.string.message_template_default_name);
        String text = app.getString(R.string.message_template_default_content,
                "#RECIPIENT_NAME", "#TERMIN_START_DATE", "#TERMIN_START_TIME", "#STAFF_NAME", "#ORG_NAME");
        MessageTemplateEntity template = db.getMessageTemplateByName(name);
        assertEquals(text, template.getTemplate());

        // an older text is brought up to date on the next start
        template.setTemplate("Dear #RECIPIENT_NAME, see you soon.");
        template.save();
        app.route();
        assertEquals(text, db.getMessageTemplateByName(name).getTemplate());
        // The update replaces the text in place and never adds a second template.
        assertEquals(1, db.getMessageTemplateAll().size());
    }
    /**
     * Reports go to ACRA's sender service, which Robolectric never runs, and to the Crashlytics
     * stand-in; analytics to the package. No connection leaves the loopback. A corrupt database
     * met by the reminder service at boot is left as it is; found on the next start, it is cleared
     * and the app started again, which pulls it anew.
     */
    @Test
    public void reportsStayHereAndACorruptDatabaseIsCleared() throws Exception {
        List<String> outside = new CopyOnWriteArrayList<>();
        ProxySelector system = ProxySelector.getDefault();
        // Records every non-loopback URI the process asks a proxy for, and sends every connection
        // directly.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                if (!"127.0.0.1".equals(uri.getHost()) && !"localhost".equals(uri.getHost())) {
                    outside.add(uri.toString());
                }
                return Collections.singletonList(Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        try {
            String userDb = registeredWithLicence("crash@example.com", PASS)[0];
            enter();
            // screen views sent; time past the analytics package's first dispatch (5 s)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            // idleFor runs posted work over 10 s of virtual time, while Thread.sleep waits in real
            // time for work on other threads.
            Thread.sleep(6000);
            LogUtil.reportToDevelopers(new Exception("a handled fault"));
            Intent sender;
            // Skips other started services until the ACRA sender shows up.
            do {
                sender = host.getNextStartedService();
            } while (!sender.getComponent().getClassName().equals("org.acra.sender.SenderService"));

            // the app ends; its user database file goes bad
            closeApp();
            CouchDbFacade db = CouchDbFacade.getInstance();
            // Replication is stopped and all three managers are closed so no file stays open. The
            // static facade field is cleared so the next start builds a new facade.
            db.stopReplication();
            db.couchDbUser.getDatabase().getManager().close();
            db.couchDbOrg.getDatabase().getManager().close();
            db.couchDbLocal.getDatabase().getManager().close();
            Field facade = FloatMenuService.class.getDeclaredField("couchDbFacade");
            facade.setAccessible(true);
            facade.set(null, null);
            File dir = new File(app.getFilesDir(), userDb + ".cblite2");
            for (File file : dir.listFiles()) {
                if (file.isFile()) {
                    // Every file in the database folder is overwritten with 4096 zero bytes, so
                    // none of them starts with a valid SQLite header.
                    Files.write(file.toPath(), new byte[4096]);
                }
            }

            // the phone restarts first: the reminder service finds no user to re-arm for and ends
            app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
            serve();
            // null, because nothing can be read from the corrupt user database.
            assertNull(CouchDbFacade.getInstance().getUserAsStaff());

            // started from the launcher: found corrupt, cleared, the app started again
            Robolectric.buildActivity(FloatingMenuActivity.class).create().destroy();
            redraw();
            open(SplashActivity.class);
            Intent restart;
            do {
                restart = host.getNextStartedActivity();
            } while (!restart.getComponent().getClassName().equals(FloatingMenuActivity.class.getName()));
            // The restart clears the task, so no screen built on the old data stays underneath.
            assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
            waitFor("the schedule again, from data pulled anew", () -> {
                Intent next = host.getNextStartedActivity();
                return next != null && next.getComponent().getClassName().equals(AppointmentsActivity.class.getName());
            });
            byte[] header = new byte[15];
            // An SQLite file begins with "SQLite format 3" and a NUL byte. The first 15 bytes show
            // the file was written anew.
            System.arraycopy(Files.readAllBytes(new File(dir, "db.sqlite3").toPath()), 0, header, 0, 15);
            assertEquals("SQLite format 3", new String(header, "US-ASCII"));
            // No URI outside the loopback was asked for during the whole run.
            assertEquals(Collections.emptyList(), outside);
        } finally {
            ProxySelector.setDefault(system);
        }
    }
}
