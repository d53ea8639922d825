/*
 * Android application class that sets up crash reporting, debug logging and in-memory reminder
 * caches, then routes the user to the right first screen once the user and organization CouchDB
 * databases are ready. Routing is event driven: route() either opens the intro screen or starts
 * user-database initialization, onEvent(UserDbInitializedEvent) continues in routeOrg(), and
 * onEvent(OrgDbInitializedEvent) chooses between registration completion and the appointments
 * screen. Each route ends by posting RouteFinishedEvent on the default EventBus, which the
 * instance subscribes to in onCreate. The class also holds the latest incoming phone number and
 * answers each PhoneNumberEvent with a confirmation event.
 */
package net.solveza.termin3;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import de.greenrobot.event.EventBus;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.List;

import net.solveza.termin3.common.Constants;
import net.solveza.termin3.eventbus.ApplicationStartingEvent;
import net.solveza.termin3.eventbus.OrgDbInitializedEvent;
import net.solveza.termin3.eventbus.PhoneNumberEvent;
import net.solveza.termin3.eventbus.PhoneNumberEventConfirm;
import net.solveza.termin3.eventbus.RouteFinishedEvent;
import net.solveza.termin3.eventbus.UserDbInitializedEvent;
import net.solveza.termin3.model.couchdb.CouchDbFacade;
import net.solveza.termin3.model.couchdb.entities.LicenceRefEntity;
import net.solveza.termin3.model.couchdb.entities.UserEntity;
import net.solveza.termin3.services.FloatMenuService;
import net.solveza.termin3.services.ReminderService;
import net.solveza.termin3.utils.LogUtil;
import net.solveza.termin3.utils.RecurringUtil;
import net.solveza.termin3.utils.ReminderUtil;
import net.solveza.termin3.utils.SharedPrefsUtil;
import net.solveza.termin3.view.activities.AppointmentsActivity;
import net.solveza.termin3.view.activities.IntroActivity;
import net.solveza.termin3.view.activities.OrganizationNewActivity;
import net.solveza.termin3.view.activities.RegistrationCompleteActivity;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;
import org.acra.sender.HttpSender;

/**
 * ACRA reads this configuration at ACRA.init in onCreate: crash reports are sent as JSON by HTTP
 * PUT with basic authentication, and the user sees the crash toast text resource.
 */
@ReportsCrashes(
        formUri = "https://server.example/couchdb/acra-reports/_design/acra-storage/_update/report",
        reportType = HttpSender.Type.JSON,
        httpMethod = HttpSender.Method.PUT,
        formUriBasicAuthLogin = "REPORTER_LOGIN",
        formUriBasicAuthPassword = "REPORTER_PASSWORD",
        mode = ReportingInteractionMode.TOAST,
        resToastText = R.string.message_crash_acra)
public class Termin3Application extends Application {

    private static final String TAG = LogUtil.calculateTag(Termin3Application.class);

    /**
     * Define if debug is general enabled
     */
    protected static boolean debug = false;

    /**
     * Lowercased class names split from the comma-separated debug list; stays null when that list
     * is empty, which it is with the shown DebugClasses value.
     */
    private static ArrayList<String> debugClasses;

    private Tracker mGoogleAnalyticsTracker;

    /**
     * Writing this field directly skips the PhoneNumberEventConfirm that setIncomingPhoneNumber
     * posts.
     */
    public String incomingPhoneNumber;

    @Override
    public void onCreate() {

        super.onCreate();
        // Runs before anything else so the debug flag is settled before later steps log with it.
        initializeDebuggablesClasses();

        // The onEvent methods below are greenrobot EventBus subscribers found by name; the guard
        // avoids the exception EventBus throws when the same subscriber registers twice.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);

        // Initialize ACRA
        ACRA.init(Termin3Application.this);
        // then initialize and start Fabric and Crashlytics
        Fabric.with(this, new Crashlytics());

        // Resets the open-activities counter on every process start, since no activity can be open
        // yet.
        SharedPrefsUtil.putInt(this, SharedPrefsUtil.KEY_ACTIVITIES_OPEN, 0);

        // Create LinkedList's for RecurringEntity processing to gain speed
        RecurringUtil.createRecurringEntityLinkedList(getBaseContext());
        RecurringUtil.createRecurringPeriodEntityLinkedList(getBaseContext());
        // The recurring, recurring-period and reminder lists are built once here so later lookups
        // avoid reloading them.
        ReminderUtil.createReminderEntityLinkedList(getBaseContext());

    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex must be installed here, before onCreate, so classes in secondary dex files can
        // be loaded.
        MultiDex.install(this);
    }

    /**
     * Convert the comma separated list of debug classes to ArrayList. Change all class names to lowercase.
     */
    private static final void initializeDebuggablesClasses() {
        if (debug) {
            Log.i(TAG, LogUtil.descName());
        }

        String debugClassesTmp = Constants.APPLICATION_DEBUG_CLASSES;
        // An empty or null list turns debugging off and leaves debugClasses null; for example
        // "A,B" would give the list [a, b].
        if (debugClassesTmp == null || debugClassesTmp.equals("")) {
            debug = false;
        } else {
            String[] debugClassesArray = debugClassesTmp.split(",");
            debugClasses = new ArrayList<>();
            for (String str : debugClassesArray)
                debugClasses.add(str.toLowerCase());
            debug = isClassInDebugMode(Termin3Application.class);
            LogUtil.log(debug, TAG, "Classes to be debugged: %s", debugClasses);
        }
    }

    public static final boolean isMainThread() {
        // True only when called on the thread that runs the main Looper.
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    public static final boolean isClassInDebugMode(Class<?> c) {
        // Only logs once the debug list has been built; with no list it just returns.
        if (debugClasses != null) {
            boolean debugClass = false;
            String className = c.getName();
            if (debugClass)
                LogUtil.log(debug, TAG, "debug mode ENABLED for %s", className);
            else
                LogUtil.log(debug, TAG, "debug mode DISABLED for %s", className);
        }
        return false;
    }

    //================================
    // Methods
    //================================

    /**
     * Router
     */
    public synchronized void route() {

        // Pre-routing
        // Start Intro screen if user currently does not exist
        String userDbName = SharedPrefsUtil.getString(this, "key_current_user_database", null);
        String userDbPass = SharedPrefsUtil.getString(this, "key_current_user_pass", null);

        // No stored user database means no user is set up on this device, so the intro screen
        // opens and routing ends immediately.
        if (userDbName == null)
        {
            IntroActivity.start(this);
            EventBus.getDefault().post(new RouteFinishedEvent());
            return;
        }

        // Routing
        if (CouchDbFacade.getInstance().isUserDbInitialized()
                && userDbName.equals(CouchDbFacade.getInstance().couchDbUser.getDatabaseName()))
            routeOrg();
        else
            CouchDbFacade.getInstance().initUserDb(this, userDbName, userDbPass, userDbName);
    }

    private synchronized void routeOrg() {

        // Reads fresh from shared preferences because routeOrg is also reached from the
        // UserDbInitializedEvent handler, not only from route().
        String userDbName = SharedPrefsUtil.getString(this, "key_current_user_database", null);
        String userDbPass = SharedPrefsUtil.getString(this, "key_current_user_pass", null);
        String orgDbName = SharedPrefsUtil.getString(this, "key_current_org_database", null);

        // If current org database has NOT BEEN defined
        if (orgDbName == null) {
            // Falls back to the org the user document marks as current; if that is also null, the
            // licence branch below decides.
            UserEntity user = CouchDbFacade.getInstance().getUser();
            orgDbName = user.getDbOrgCurrent();
        }

        // If current database HAS BEEN DEFINED
        if (orgDbName != null) {
            // Reuses an already open org database with the same name by calling the handler
            // directly instead of initializing it again.
            if (CouchDbFacade.getInstance().isOrgDbInitialized()
                    && orgDbName.equals(CouchDbFacade.getInstance().couchDbOrg.getDatabaseName()))
                onEvent(new OrgDbInitializedEvent());
            else
                CouchDbFacade.getInstance().initOrgDb(this, userDbName, userDbPass, orgDbName);

        } else {
            List<LicenceRefEntity> licenceValidList = CouchDbFacade.getInstance().getLicenceValid();

            // If there are no valid licenses
            if (licenceValidList.isEmpty()) {
                // Posted first: the new screen listens for it too, and would finish on this route's event
                EventBus.getDefault().post(new RouteFinishedEvent());
                OrganizationNewActivity.start(this);
            }
            // If there are valid licenses
            else {
                // First valid licence must be processed
                LicenceRefEntity licence = licenceValidList.get(0);
                // Only the first valid licence is used; its org database is initialized with the
                // current user's credentials.
                CouchDbFacade.getInstance().initOrgDb(this, userDbName, userDbPass,
                        licence.getDbOrg());
            }

        }
    }

    public void routeLanguage() {
    }

    //================================
    // Events
    //================================

    /**
     * Trigger org router after successful init of user couch db
     */
    public void onEvent(UserDbInitializedEvent event) {
        Log.d(TAG, "zavrsena inicijalizacija user baze");
        // Continues routing once the user database is ready; this is the path route() takes after
        // calling initUserDb.
        routeOrg();
    }

    /**
     * Start application or registration completion after successful init of org couch db
     */
    public void onEvent(OrgDbInitializedEvent event) {
        Log.d(TAG, "zavrsena inicijalizacija org baze");

        // Check if user has ever entered application
        UserEntity user = CouchDbFacade.getInstance().getUser();
        // A user who has never entered the app is sent to registration completion, and
        // startApplication is not called.
        if (!user.getInfo().getUserEneteredApp())
            RegistrationCompleteActivity.start(this);
        else
            startApplication();
    }

    /**
     * Starts application and performs housekeeping tasks required
     */
    private void startApplication() {
        // Start application and routable activity if there is no service that holds us up
        if (!FloatMenuService.reborn && !ReminderService.running)
            AppointmentsActivity.startForTodayAsNewTask(this);

        // Both events are posted even when the appointments screen is not started;
        // RouteFinishedEvent always comes before ApplicationStartingEvent.
        EventBus.getDefault().post(new RouteFinishedEvent());
        EventBus.getDefault().post(new ApplicationStartingEvent());
    }

    /**
     * Getters
     */

    public String getIncomingPhoneNumber() {
        return incomingPhoneNumber;
    }

    /**
     * Setters
     */
    public void setIncomingPhoneNumber(String incomingPhoneNumber) {
        this.incomingPhoneNumber = incomingPhoneNumber;
        // Each stored number is echoed to subscribers, including a null one.
        EventBus.getDefault().post(new PhoneNumberEventConfirm(incomingPhoneNumber));
    }

    public void onEvent(PhoneNumberEvent event) {
        LogUtil.log(debug, TAG, "EVENT DETECTED: PhoneNumberEvent" + event.phoneNumber);
        // Goes through the setter so the confirmation event is posted.
        this.setIncomingPhoneNumber(event.phoneNumber);
    }

    synchronized public Tracker getDefaultTracker() {
        // Created lazily on first call; synchronized so concurrent callers share a single tracker.
        if (mGoogleAnalyticsTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            mGoogleAnalyticsTracker = analytics.newTracker(R.xml.global_tracker);
        }
        return mGoogleAnalyticsTracker;
    }

}
