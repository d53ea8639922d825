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

    private static PhoneCallServiceListener phoneListener;
    private TelephonyManager telephony;

    public PhoneCallServiceReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The first PHONE_STATE broadcast registers the one listener of the process; a receiver
        // instance lives for one broadcast, so the listener is held in a static field.
        if (intent.getAction().equalsIgnoreCase(TelephonyManager.ACTION_PHONE_STATE_CHANGED) && phoneListener == null) {
            phoneListener = new PhoneCallServiceListener();
            telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            telephony.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }
}
