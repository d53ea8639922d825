/*
 * Robolectric tests that walk the app from launch through the intro, language, registration,
 * login, help mail, organization creation, first entry and permission questions, against a stub
 * sync server. Each test gets a new Start.Host around the Robolectric host and closes it
 * afterwards. Tests launch through it, get screens with h.screen, move the app on with h.step,
 * read the top screen with h.top and read intents sent out of the app from h.outside. Server state
 * is set up and checked with StubServer's middleware and couch calls, and with admin, which sends
 * raw HTTP as the server's admin.
 */
package net.solveza.termin3;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import net.solveza.termin3.model.couchdb.CouchDbFacade;
import net.solveza.termin3.model.couchdb.entities.ClientEntity;
import net.solveza.termin3.model.couchdb.entities.TerminEntity;
import net.solveza.termin3.utils.PermissionsUtil;
import net.solveza.termin3.utils.SharedPrefsUtil;
import net.solveza.termin3.view.activities.AppointmentsActivity;
import net.solveza.termin3.view.activities.IntroActivity;
import net.solveza.termin3.view.activities.LoginActivity;
import net.solveza.termin3.view.activities.OrganizationNewActivity;
import net.solveza.termin3.view.activities.RegistrationActivity;
import net.solveza.termin3.view.activities.RegistrationCompleteActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Jobs 1-8: launch and routing, language, register, log in, help, organization, first entry, permissions. */
public class OnboardingTest extends AppTest {

    private Start.Host h;

    @Before
    public void setUpHost() {
        // A new host wrapper for each test, built on the host from AppTest.
        h = new Start.Host(host);
    }

    @After
    public void tearDownHost() {
        // Closed after each test so that screens from one test do not stay open into the next.
        h.close();
    }

    @Test
    public void firstLaunchShowsIntroAndALaterLaunchKeepsTheOpenScreen() throws Exception {
        // On the first launch the intro shows three buttons, and "en" is stored as the active
        // language.
        h.launch();
        IntroActivity intro = h.screen(IntroActivity.class);
        assertEquals(Arrays.asList("Log in", "Register", "Language"), Start.Host.texts(intro.getWindow().getDecorView()));
        assertEquals("en", SharedPrefsUtil.getString(app, "pref_active_user_language", null));

        // the landing screen opens only while no screen of the app is open
        h.launch();
        // The second launch must leave the same intro instance on top, not open a new one.
        assertSame(intro, h.top());
    }

    @Test
    public void introLanguageChoiceRestartsTheScreenInThatLanguage() throws Exception {
        h.launch();
        // Row 1 selects Serbian, which stores "sr" and restarts the intro, so a new intro instance
        // is looked up.
        pick(h.screen(IntroActivity.class), 1);
        IntroActivity serbian = h.screen(IntroActivity.class);
        assertEquals("sr", SharedPrefsUtil.getString(app, "pref_active_user_language", null));
        assertEquals("Prijava", ((TextView) serbian.findViewById(R.id.id_a_b_intro_login)).getText().toString());

        // Row 0 selects English; the test steps the host until a different intro instance is on
        // top, then checks its login label.
        pick(serbian, 0);
        waitFor("English", () -> {
            h.step();
            return h.top() != serbian && h.top() instanceof IntroActivity;
        });
        assertEquals("Log in", ((TextView) h.top().findViewById(R.id.id_a_b_intro_login)).getText().toString());
    }

    @Test
    public void registerCreatesAnAccountAndATakenEmailShowsTheServersMessage() throws Exception {
        h.launch();
        tap(h.screen(IntroActivity.class), R.id.id_a_b_intro_register);
        register(h.screen(RegistrationActivity.class), "reg@example.com");
        LoginActivity login = h.screen(LoginActivity.class);
        assertEquals(app.getString(R.string.registration_ok), ShadowToast.getTextOfLatestToast());
        // Logs in straight through the middleware to learn the user's database name, then reads
        // that database's first document, taken here as the user document.
        String userDb = StubServer.middleware("/login", "user", "reg@example.com", "pass", "secret1").get("db").getAsString();
        JsonObject user = StubServer.couch("GET", "/" + userDb + "/_all_docs?include_docs=true", userDb, "secret1", null)
                .getAsJsonArray("rows").get(0).getAsJsonObject().getAsJsonObject("doc");
        assertEquals("reg@example.com", user.get("username").getAsString());
        assertEquals("Ana", user.get("name").getAsString());

        // Registering the same email again must show the server's taken-email message and keep
        // that registration screen on top.
        tap(login, R.id.id_a_tv_goto_registration);
        RegistrationActivity again = h.screen(RegistrationActivity.class);
        register(again, "reg@example.com");
        waitFor("the answer", () -> app.getString(R.string.registration_email_taken).equals(ShadowToast.getTextOfLatestToast()));
        h.step();
        assertSame(again, h.top());
    }

    @Test
    public void loginRefusesAWrongPasswordThenPullsTheUserDatabaseShowingProgress() throws Exception {
        String userDb = account("login@example.com");
        // enough documents for a progress dialog, and the user document saved again after them
        JsonObject user = StubServer.couch("GET", "/" + userDb + "/_all_docs?include_docs=true", userDb, "secret1", null)
                .getAsJsonArray("rows").get(0).getAsJsonObject().getAsJsonObject("doc");
        List<Map<String, String>> docs = new ArrayList<>();
        // 120 extra documents, enough for the progress dialog to appear during the pull.
        for (int i = 0; i < 120; i++) {
            docs.add(Collections.singletonMap("type", "note"));
        }
        admin("POST", "/" + userDb + "/_bulk_docs", Collections.singletonMap("docs", docs));
        StubServer.couch("POST", "/" + userDb, userDb, "secret1", user);
        h.launch();
        tap(h.screen(IntroActivity.class), R.id.id_a_b_intro_login);
        LoginActivity login = h.screen(LoginActivity.class);

        // A wrong password shows the failure toast and must leave no user database stored in the
        // prefs.
        type(login, R.id.id_a_et_email, "login@example.com");
        type(login, R.id.id_a_et_password, "wrong1");
        tap(login, R.id.id_a_b_login);
        waitFor("the refusal", () -> app.getString(R.string.login_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(SharedPrefsUtil.getString(app, "key_current_user_database", null));

        // The right password opens the sync dialog; once the pull is done the app moves to
        // organization creation and the login screen is destroyed.
        type(login, R.id.id_a_et_password, "secret1");
        tap(login, R.id.id_a_b_login);
        waitFor("the sync dialog", () -> ShadowDialog.getLatestDialog() instanceof MaterialDialog);
        assertEquals(app.getString(R.string.activity_login_sync_title),
                ((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString());
        // the pulled user document (UserDbInitializedEvent) routes on: no licence yet
        h.screen(OrganizationNewActivity.class);
        assertTrue(login.isDestroyed());
        assertEquals(userDb, SharedPrefsUtil.getString(app, "key_current_user_database", null));
        assertEquals("secret1", SharedPrefsUtil.getString(app, "key_current_user_pass", null));
        // The stored credentials and the pulled user document must both match the account.
        assertEquals("login@example.com", CouchDbFacade.getInstance().getUser().getUsername());
    }

    @Test
    public void needHelpWritesToTheHelpAddress() throws Exception {
        h.launch();
        tap(h.screen(IntroActivity.class), R.id.id_a_b_intro_login);
        LoginActivity login = h.screen(LoginActivity.class);
        // With checks on, starting an activity that nothing resolves fails, so the app shows its
        // start-error toast.
        host.checkActivities(true);
        tap(login, R.id.id_a_tv_need_help);
        assertEquals(app.getString(R.string.help_email_client_start_error), ShadowToast.getTextOfLatestToast());

        // Two mail apps are registered for a mailto intent to the help address, so the next tap
        // finds something to open.
        Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", app.getString(R.string.help_email_address), null));
        for (String name : new String[]{"mail.one", "mail.two"}) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = name;
            info.activityInfo.name = name + ".Compose";
            info.isDefault = true;
            Shadows.shadowOf(app.getPackageManager()).addResolveInfoForIntent(mail, info);
        }
        // Checks are turned off again before the second tap.
        host.checkActivities(false);
        tap(login, R.id.id_a_tv_need_help);
        h.step();
        // The last intent sent out of the app is a chooser; the intent inside it must address the
        // help address.
        Intent chooser = h.outside.get(h.outside.size() - 1);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(app.getString(R.string.help_email_client_start_choose), chooser.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals(app.getString(R.string.help_email_address), ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getData().getSchemeSpecificPart());
    }

    @Test
    public void organizationNeedsANameAndOpensOnceTheLicenceArrives() throws Exception {
        String userDb = account("org@example.com");
        // The credentials are written to the prefs as a login would leave them, so launching goes
        // straight to organization creation.
        SharedPrefsUtil.putString(app, "key_current_user_database", userDb);
        SharedPrefsUtil.putString(app, "key_current_user_pass", "secret1");
        h.launch();
        OrganizationNewActivity screen = h.screen(OrganizationNewActivity.class);
        // The database list from before, so the new org database can be found as the only
        // difference.
        List<String> dbs = allDbs();

        // Creating with an empty name shows the error dialog, which is then closed with its
        // positive button.
        tap(screen, R.id.id_a_b_create_org);
        assertEquals(app.getString(R.string.activity_organization_error),
                ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString());
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();

        type(screen, R.id.id_a_et_name, "Salon Org");
        type(screen, R.id.id_a_et_business, "nails");
        tap(screen, R.id.id_a_b_create_org);
        List<String> orgDbs = new ArrayList<>();
        // Each pass steps the app and rebuilds the difference from scratch; the wait ends once
        // some new database exists.
        waitFor("the organization database", () -> {
            h.step();
            orgDbs.clear();
            orgDbs.addAll(allDbs());
            orgDbs.removeAll(dbs);
            return !orgDbs.isEmpty();
        });
        // The first new database is taken as the org database.
        String orgDb = orgDbs.get(0);
        // The database alone does not move the app on; the screen stays until a licence arrives.
        h.step();
        assertSame(screen, h.top());

        // The licence expires one month from now.
        Calendar expiration = Calendar.getInstance();
        expiration.add(Calendar.MONTH, 1);
        StubServer.putLicence(userDb, "secret1", orgDb, expiration.getTime(), 50);
        // Once the licence is on the server, the welcome screen opens, the organization screen is
        // destroyed and the organization's fields are loaded.
        h.screen(RegistrationCompleteActivity.class);
        assertTrue(screen.isDestroyed());
        assertEquals("Salon Org", CouchDbFacade.getInstance().getOrganization().getName());
        assertEquals("nails", CouchDbFacade.getInstance().getOrganization().getBusiness());
        assertEquals(orgDb, SharedPrefsUtil.getString(app, "key_current_org_database", null));
        String userId = CouchDbFacade.getInstance().getUser().getId();
        // Waits for the server's user document to name the org database. A missing field gives
        // null, which never equals the primitive, so the wait goes on.
        waitFor("the user document on the server", () -> new JsonPrimitive(orgDb).equals(
                StubServer.couch("GET", "/" + userDb + "/" + userId, userDb, "secret1", null).get("db_org_current")));
    }

    @Test
    public void firstEntrySeedsTheDemoAndOpensTodaysSchedule() throws Exception {
        // The returned array starts with the user database name, used below to read the user
        // document on the server.
        String[] dbs = registeredWithLicence("entry@example.com", "secret1");
        tap(h.screen(RegistrationCompleteActivity.class), R.id.id_a_b_registration_complete_start);
        AppointmentsActivity schedule = h.screen(AppointmentsActivity.class);

        CouchDbFacade facade = CouchDbFacade.getInstance();
        // The first active service and the first client must be the demo ones from resources.
        assertEquals(app.getString(R.string.demo_service_name), facade.getServicesActiveAll().get(0).getName());
        ClientEntity client = facade.getClientCouchdbByName(null).get(0);
        assertEquals(app.getString(R.string.demo_client_name), client.getName());
        // The window starts yesterday and, after adding three days, ends two days from now, so it
        // covers the demo termin; the first staff member's first termin in it is taken.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -1);
        Date from = day.getTime();
        day.add(Calendar.DAY_OF_MONTH, 3);
        TerminEntity termin = facade.getTerminBetween(facade.getStaffAll().get(0), from, day.getTime()).get(0);
        assertEquals(client.getId(), termin.getClient().getId());
        // Waits until the demo client's name appears among the texts on the schedule screen.
        waitFor("the demo appointment on the schedule",
                () -> Start.Host.texts(schedule.getWindow().getDecorView()).contains(client.getName()));
        // The entered-app flag is set locally at once and on the server's user document later.
        assertTrue(facade.getUser().getInfo().getUserEneteredApp());
        String userId = facade.getUser().getId();
        waitFor("user_entered_app on the server", () -> StubServer.couch("GET", "/" + dbs[0] + "/" + userId,
                dbs[0], "secret1", null).getAsJsonObject("info").get("user_entered_app").getAsBoolean());
    }

    @Test
    public void firstStartAsksForPermissionsOnceAndKeepsTheAnswers() throws Exception {
        registeredWithLicence("perm@example.com", "secret1");
        tap(h.screen(RegistrationCompleteActivity.class), R.id.id_a_b_registration_complete_start);
        AppointmentsActivity schedule = h.screen(AppointmentsActivity.class);
        // The default passed is true, so a false result means the app stored false for SMS before
        // the user answered.
        assertTrue(SharedPrefsUtil.getBoolean(app, "key_permissions_asked", false));
        assertFalse(SharedPrefsUtil.getBoolean(app, "pref_send_sms_allowed", true));

        // Confirming the question sends the overlay settings intent out and asks for phone state,
        // contacts and SMS in that order.
        MaterialDialog question = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.permission_question_title), question.getTitleView().getText().toString());
        question.getActionButton(DialogAction.POSITIVE).performClick();
        h.step();
        Intent overlay = h.outside.get(h.outside.size() - 1);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        ShadowActivity.PermissionsRequest request = Shadows.shadowOf(schedule).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS,
                Manifest.permission.SEND_SMS), Arrays.asList(request.requestedPermissions));

        // the user allows drawing over other apps, phone state and SMS, and refuses contacts
        ShadowSettings.setCanDrawOverlays(true);
        // The settings screen returns RESULT_CANCELED, yet overlays are already allowed, so the
        // app must check the setting rather than the result code.
        Shadows.shadowOf(schedule).receiveResult(overlay, Activity.RESULT_CANCELED, null);
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.SEND_SMS);
        // The results line up with the request: 0 grants phone state, -1 denies contacts, 0 grants
        // SMS.
        schedule.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0, -1, 0});
        // the next start copies the device document's settings back over the prefs
        for (int start = 0; start < 2; start++) {
            assertTrue(SharedPrefsUtil.getBoolean(app, "pref_incoming_phone_read", false));
            assertTrue(SharedPrefsUtil.getBoolean(app, "pref_send_sms_allowed", false));
            assertTrue(PermissionsUtil.canDrawFloatingMenu(app));
            assertFalse(SharedPrefsUtil.getBoolean(app, "pref_contacts_read_allowed", true));
            SharedPrefsUtil.copyDeviceSettingsToSharedPrefs(app);
        }
    }

    private String account(String email) throws Exception {
        // Registers with the name "Ana", requires "ok" to be true, then logs in to return the new
        // user database's name.
        assertTrue(StubServer.middleware("/register", "email_primary", email, "pass", "secret1", "name", "Ana").get("ok").getAsBoolean());
        return StubServer.middleware("/login", "user", email, "pass", "secret1").get("db").getAsString();
    }

    /**
     * Fills in email, password and the name "Ana", then taps register.
     */
    private void register(RegistrationActivity screen, String email) {
        type(screen, R.id.id_a_et_email, email);
        type(screen, R.id.id_a_et_password, "secret1");
        type(screen, R.id.id_a_et_name, "Ana");
        tap(screen, R.id.id_a_b_register);
    }

    /**
     * Only sets the text; the main looper is not run.
     */
    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** Taps a view, and lets the main looper run (ButterKnife takes one tap per looper turn). */
    private static void tap(Activity screen, int id) {
        screen.findViewById(id).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the intro's language picker with its button, and taps a language (two blank rows come first). */
    private static void pick(IntroActivity intro, int position) {
        // The picker must be hidden before the button is tapped and visible after.
        assertEquals(View.GONE, intro.findViewById(R.id.picker_ui_view).getVisibility());
        tap(intro, R.id.id_a_b_intro_language);
        assertEquals(View.VISIBLE, intro.findViewById(R.id.picker_ui_view).getVisibility());
        // The list is the picker view's first child.
        ListView list = (ListView) ((android.view.ViewGroup) intro.findViewById(R.id.picker_ui_view)).getChildAt(0);
        // Clicks by position with no item view and an id of 0.
        list.performItemClick(null, position + 2, 0);
    }

    private static List<String> allDbs() throws Exception {
        // _all_dbs answers with a JSON array of names; it is copied into an ArrayList so callers
        // can change it.
        return new ArrayList<>(Arrays.asList(new Gson().fromJson(admin("GET", "/_all_dbs", null), String[].class)));
    }

    /** A call to the sync server as its admin; answers that are not objects too. */
    private static String admin(String method, String path, Object body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(StubServer.url() + path).openConnection();
        c.setRequestMethod(method);
        // Basic authentication with the admin name and password, Base64-encoded.
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes("UTF-8")));
        // A body is sent only when given, as Gson JSON in UTF-8.
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            c.getOutputStream().write(new Gson().toJson(body).getBytes("UTF-8"));
        }
        try (Scanner in = new Scanner(c.getInputStream(), "UTF-8")) {
            // The "\A" delimiter makes next() return the whole answer at once. An empty answer
            // makes next() throw, and an error status makes getInputStream throw before reading.
            return in.useDelimiter("\\A").next();
        }
    }
}
