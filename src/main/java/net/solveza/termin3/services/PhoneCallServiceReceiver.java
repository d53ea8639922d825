package net.solveza.termin3.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import net.solveza.termin3.Termin3Application;
import net.solveza.termin3.utils.LogUtil;

public class PhoneCallServiceReceiver extends BroadcastReceiver {

    private static final String TAG = LogUtil.calculateTag(PhoneCallServiceReceiver.class);
    private static final boolean debug = Termin3Application.isClassInDebugMode(PhoneCallServiceReceiver.class);

    private PhoneCallServiceListener phoneListener;
    private TelephonyManager telephony;

    public PhoneCallServiceReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Each PHONE_STATE broadcast registers a new listener and keeps no earlier one. Events
        // therefore rely on the listener's static state, not on instance fields.
        if (intent.getAction().equalsIgnoreCase("android.intent.action.PHONE_STATE")) {
            phoneListener = new PhoneCallServiceListener();
            telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            telephony.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }
}
