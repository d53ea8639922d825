// Stand-in for com.crashlytics.android.Crashlytics (Fabric Crashlytics, not served): reports go to
// the local log, tagged with the user last set.
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    private static final String TAG = "Crashlytics";

    private static String userIdentifier;
    private static String userEmail;
    private static String userName;

    public static void logException(Throwable throwable) {
        Log.e(TAG, "non-fatal, user " + userIdentifier + " / " + userEmail + " / " + userName, throwable);
    }

    public static void setUserIdentifier(String identifier) {
        userIdentifier = identifier;
    }

    public static void setUserEmail(String email) {
        userEmail = email;
    }

    public static void setUserName(String name) {
        userName = name;
    }
}
