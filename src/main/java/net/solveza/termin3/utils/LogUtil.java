/*
 * Central logging and error reporting. Debug messages go to logcat, prefixed with the thread kind
 * and the caller's line. Non-fatal exceptions go to both ACRA and Crashlytics, wrapped in one
 * exception type. Screen views go to the app's analytics tracker unless the signed-in user is on
 * an exclusion list. The current user from the CouchDb facade is read both to tag crash reports
 * and to decide on analytics.
 */
package net.solveza.termin3.utils;

import android.app.Application;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.Tracker;

import java.util.Arrays;
import java.util.Map;

import net.solveza.termin3.Termin3Application;
import net.solveza.termin3.model.couchdb.CouchDbFacade;
import net.solveza.termin3.model.couchdb.entities.UserEntity;

import org.acra.ACRA;

public class LogUtil {

    /**
     * Wrapper type for reports sent by reportToDevelopers; the original exception stays available
     * as its cause.
     */
    public static class Termin3NonFatalException extends Exception {
        public Termin3NonFatalException(String string) {
            super(string);
        }
        public Termin3NonFatalException(Exception e) {
            super(e);
        }

    }

    public static String calculateTag(Class<?> tagClass) {
        // Example: PermissionsUtil.class yields "Termin3 -> PermissionsUtil".
        return "Termin3 -> " + tagClass.getSimpleName();
    }

    /**
     * Index into the current thread's stack trace that desc reads as the caller of log. It holds
     * only while log calls desc directly; any extra call layer between them shifts which frame's
     * line number is printed.
     */
    private static final int STACK_TRACE_ELEMENT_POSITION = 4;

    /**
     * debug is the switch for the caller's debug logging; when false, nothing is formatted at all.
     */
    public static void log(boolean debug, String tag, String format, Object... parameters) {
        if (debug) {
            try {
                Log.d(tag, desc(STACK_TRACE_ELEMENT_POSITION, String.format(format, parameters)));
            } catch (Exception e) {
                // A bad format string or mismatched parameters make String.format throw; the
                // failure is logged as a warning instead of reaching the caller.
                Log.w(tag, "Can't log!", e);
            }
        }
    }

    public static void log(boolean debug, String tag, String message) {
        if (debug) {
            try {
                Log.d(tag, desc(STACK_TRACE_ELEMENT_POSITION, message));
            } catch (Exception e) {
                Log.w(tag, "Can't log!", e);
            }
        }
    }

    /**
     * Builds a prefix such as "[m 42] " on the main thread or "[b 42] " on other threads, where 42
     * is the line number read at the given stack position.
     */
    private static String desc(int stackTraceElementPosition, String text) {
        StringBuilder sb = new StringBuilder("[");
        if (Termin3Application.isMainThread()) {
            sb.append("m ");
        } else {
            sb.append("b ");
        }
        sb.append(Thread.currentThread().getStackTrace()[stackTraceElementPosition].getLineNumber());
        sb.append("] ");
        sb.append(text);
        return sb.toString();
    }

    public static String descName() {
        StringBuilder sb = new StringBuilder("[");
        if (Termin3Application.isMainThread()) {
            sb.append("m ");
        } else {
            sb.append("b ");
        }
        // Index 3 is one frame shallower than in desc because the caller invokes descName
        // directly; the result looks like "[b 17 onClick] ".
        StackTraceElement traceElement = Thread.currentThread().getStackTrace()[3];
        sb.append(traceElement.getLineNumber());
        sb.append(" ");
        sb.append(traceElement.getMethodName());
        sb.append("] ");
        return sb.toString();
    }


    public static void reportToDevelopers(Exception e) {

        LogUtil.Termin3NonFatalException nonFatalException = new LogUtil.Termin3NonFatalException(e);
        // Log to ACRA
        ACRA.getErrorReporter().handleSilentException(nonFatalException);

        //Log to Crashlytics
        Crashlytics.logException(nonFatalException);
    }

    public static void crashlyticsLogUser() {
        UserEntity user = CouchDbFacade.getInstance().getUser();

        // With no user loaded, all three fields are set to null.
        Crashlytics.setUserIdentifier(user == null ? null : "user_db = " + user.getDb());
        Crashlytics.setUserEmail(user == null ? null : user.getUsername());
        Crashlytics.setUserName(user == null ? null : user.getName());
    }

    // Users whose screen views are not sent to analytics
    private static final String[] gaExceptions = new String[]{
            "user1@mail.example",
            "user2@mail.example",
            "user3@mail.example",
            "user4@mail.example",
            "user5@mail.example",
            "user6@mail.example"
    };
    public static void sendGoogleAnalytics(String screenName, Application application, Map<String, String> params){

        if (application==null || !(application instanceof Termin3Application)){
            // The failure is reported rather than thrown, and nothing is sent.
            LogUtil.reportToDevelopers(new IllegalArgumentException("Termin3 report: sendGoogleAnalytics failed!"));
            return;
        }

        Termin3Application app = (Termin3Application) application;
        Tracker tracker = app.getDefaultTracker();

        if (tracker!=null){

            boolean send = true;

            UserEntity user = CouchDbFacade.getInstance().getUser();
            if(user!=null){
                // Usernames are matched by exact, case-sensitive equality; with no user loaded the
                // view is sent.
                send = !Arrays.asList(gaExceptions).contains(user.getUsername());
            }

            if (send) {
                // Set screen name.
                tracker.setScreenName(screenName);

                // Send a screen view.
                tracker.send(params);
            }


        }
    }

}
