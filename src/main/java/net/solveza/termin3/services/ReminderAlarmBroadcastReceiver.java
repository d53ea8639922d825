/*
 * Receives reminder alarms as well as boot and package-replacement broadcasts, and hands them to
 * ReminderService. Boot and replacement lead to a full reschedule; any other action forwards the
 * intent, tagged with the receiver's result code, to ReminderService.start. A partial wake lock is
 * held from the start to the end of onReceive.
 */
package net.solveza.termin3.services;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import net.solveza.termin3.utils.LogUtil;

public class ReminderAlarmBroadcastReceiver extends WakefulBroadcastReceiver {

    public static final String EXTRA_RESULT_CODE = "EXTRA_RESULT_CODE";

    private static final String TAG = LogUtil.calculateTag(ReminderAlarmBroadcastReceiver.class);

    private PowerManager powerManager;
    private PowerManager.WakeLock wakeLock;

    @Override
    public void onReceive(Context context, Intent intent) {

        // PROTECTED BLOCK
        try {
            powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // Acquisition sits in its own try, so a failure such as a SecurityException without
            // the WAKE_LOCK permission is reported and the broadcast is still handled without a
            // lock.
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
            wakeLock.acquire();
        } catch (Exception ex) {
            LogUtil.reportToDevelopers(ex);
        }
        // PROTECTED BLOCK END

        Log.d(TAG, "Intent received: " + intent.getAction());
        Log.d(TAG, "Intent result code: " + getResultCode());
        Log.d(TAG, "Intent result data: " + getResultData());

        // Copies the result code into the intent so that ReminderService, which receives this
        // intent, can read it.
        intent.putExtra(EXTRA_RESULT_CODE, getResultCode());

        // Any of the three actions means alarms may have been lost, so all of them are rescheduled
        // instead of one reminder being processed.
        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED) || intent.getAction().equals(Intent.ACTION_MY_PACKAGE_REPLACED) || intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED)) {
            ReminderService.startForReschedule(this, context);
        } else {
            ReminderService.start(this, context, intent);
        }

        // PROTECTED BLOCK
        try {
            // The null check covers newWakeLock never returning. A lock that was created but not
            // acquired makes release throw, and the catch reports that instead of letting it leave
            // onReceive.
            if (wakeLock != null) {
                wakeLock.release();
            }
        } catch (Exception ex) {
            LogUtil.reportToDevelopers(ex);
        }
        // PROTECTED BLOCK END
    }
}
