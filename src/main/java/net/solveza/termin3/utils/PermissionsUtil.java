/*
 * Requests the permissions the app uses (phone state, contacts, SMS and drawing over other apps)
 * and mirrors their grant state into shared preferences. askForPermissions first refreshes those
 * preferences, then asks once per install, recorded by the KEY_PERMISSIONS_ASKED flag. That same
 * flag changes how updateSettingsForPermissions writes preferences, so the refresh has to come
 * before the flag is set. canDrawFloatingMenu combines the system overlay grant with the stored
 * preference.
 */
package net.solveza.termin3.utils;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import net.solveza.termin3.R;
import net.solveza.termin3.model.couchdb.helpers.DeviceContactsHelper;

public class PermissionsUtil {

    private static final String TAG = LogUtil.calculateTag(PermissionsUtil.class);

    public static void askForPermissions(final Activity activity) {
        // Runs before the flag check, so on the first call the asked flag is still false and every
        // current grant is copied into preferences.
        updateSettingsForPermissions(activity);

        boolean permissionsAskedAlready = SharedPrefsUtil.getBoolean(activity, SharedPrefsUtil.KEY_PERMISSIONS_ASKED, false);
        if (!permissionsAskedAlready) {
            // Below API 23 permissions are granted at install, and a finishing activity cannot
            // show the dialog. In both cases nothing is asked, but the flag below is still set.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && CodeUtil.canShowDialog(activity)) {
                new MaterialDialog.Builder(activity)
                        .title(R.string.permission_question_title)
                        .content(R.string.permission_question_content)
                        .positiveText(R.string.dialog_button_ok)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                // permission to draw over other apps
                                try {
                                    //noinspection InlinedApi
                                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + activity.getPackageName()));
                                    // Opens the system screen for the overlay grant, whose result
                                    // returns to the activity under request code 1. A device
                                    // without that screen is reported instead of failing. The
                                    // three runtime permissions are then requested under code 4.
                                    activity.startActivityForResult(intent, 1);
                                } catch (ActivityNotFoundException ex) {
                                    LogUtil.reportToDevelopers(ex);
                                }

                                // permission READ_PHONE_STATE, READ_CONTACTS, SEND_SMS
                                ActivityCompat.requestPermissions(activity,
                                        new String[]{
                                                Manifest.permission.READ_PHONE_STATE,
                                                Manifest.permission.READ_CONTACTS,
                                                Manifest.permission.SEND_SMS
                                        },
                                        4);
                            }
                        })
                        .show();
            }
            // Set as soon as the dialog is shown, not when the user answers, so closing it without
            // tapping OK still counts as asked.
            SharedPrefsUtil.putBoolean(activity, SharedPrefsUtil.KEY_PERMISSIONS_ASKED, true);
        }
    }

    /**
     * Before the first ask, every preference is copied from the live grant state and contacts are
     * synced through DeviceContactsHelper. Afterwards only missing grants are written, as false.
     */
    public static void updateSettingsForPermissions(Context context) {
        boolean canReadPhoneState = canReadPhoneState(context);
        boolean canReadContacts = canReadContacts(context);
        boolean canSendSms = canSendSms(context);
        boolean canDrawOnTop = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Settings.canDrawOverlays exists only from API 23, so earlier versions count as
            // allowed.
            canDrawOnTop = Settings.canDrawOverlays(context);
        }
        boolean permissionsAskedAlready = SharedPrefsUtil.getBoolean(context, SharedPrefsUtil.KEY_PERMISSIONS_ASKED, false);
        if (!permissionsAskedAlready) {
            SharedPrefsUtil.putBoolean(context, SharedPrefsUtil.PREF_PERM_INCOMING_PHONE_READ_ALLOWED, canReadPhoneState);
            SharedPrefsUtil.putBoolean(context, SharedPrefsUtil.PREF_PERM_CONTACTS_READ_ALLOWED, canReadContacts);
            SharedPrefsUtil.putBoolean(context, SharedPrefsUtil.PREF_PERM_DRAW_ON_TOP_ALLOWED, canDrawOnTop);
            SharedPrefsUtil.putBoolean(context, SharedPrefsUtil.PREF_PERM_SEND_SMS_ALLOWED, canSendSms);

            DeviceContactsHelper.syncDeviceContactsIfAllowed(context);
        } else {
            // A revoked permission always switches its preference off, but a granted one never
            // switches it back on, so a preference turned off elsewhere stays off. Example:
            // contacts granted with the preference false leaves it false.
            if (!canReadPhoneState) {
                SharedPrefsUtil.putBoolean(context, SharedPrefsUtil.PREF_PERM_INCOMING_PHONE_READ_ALLOWED, canReadPhoneState);
            }
            if (!canReadContacts) {
                SharedPrefsUtil.putBoolean(context, SharedPrefsUtil.PREF_PERM_CONTACTS_READ_ALLOWED, canReadContacts);
            }
            if (!canSendSms) {
                SharedPrefsUtil.putBoolean(context, SharedPrefsUtil.PREF_PERM_SEND_SMS_ALLOWED, canSendSms);
            }
            if (!canDrawOnTop) {
                SharedPrefsUtil.putBoolean(context, SharedPrefsUtil.PREF_PERM_DRAW_ON_TOP_ALLOWED, canDrawOnTop);
            }
        }
    }

    public static boolean canDrawFloatingMenu(Context context) {
        boolean canDrawOnTop = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canDrawOnTop = Settings.canDrawOverlays(context);
        }
        if (!canDrawOnTop) {
            return false;
        }
        // Both must hold. Example: overlay granted but preference false gives false. With no
        // stored preference, the default true applies.
        return SharedPrefsUtil.getBoolean(context, SharedPrefsUtil.PREF_PERM_DRAW_ON_TOP_ALLOWED, Boolean.TRUE);
    }

    public static boolean hasSelfPermission(Context context, String permission) {
        try {
            // Any exception from the check is logged and treated as not granted.
            return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
        } catch (Exception ex) {
            Log.e(TAG, ex.getLocalizedMessage());
        }
        return false;
    }

    public static boolean canSendSms(Context context) {
        return hasSelfPermission(context, Manifest.permission.SEND_SMS);
    }

    public static boolean canReadPhoneState(Context context) {
        return hasSelfPermission(context, Manifest.permission.READ_PHONE_STATE);
    }

    public static boolean canReadContacts(Context context) {
        return hasSelfPermission(context, Manifest.permission.READ_CONTACTS);
    }
}
