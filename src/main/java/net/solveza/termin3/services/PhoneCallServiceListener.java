/*
 * Tracks the phone's call state and publishes the caller's number on the EventBus. A RINGING
 * update stores the incoming number in a static field, OFFHOOK posts a PhoneNumberEvent for that
 * stored number when it is non-blank, and IDLE clears it. phoneRinging mirrors whether the last
 * state was RINGING, so other code can read it without a listener of its own.
 */
package net.solveza.termin3.services;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import de.greenrobot.event.EventBus;

import net.solveza.termin3.Termin3Application;
import net.solveza.termin3.eventbus.PhoneNumberEvent;
import net.solveza.termin3.utils.LogUtil;

public class PhoneCallServiceListener extends PhoneStateListener {

    private static final String TAG = LogUtil.calculateTag(PhoneCallServiceListener.class);
    private static final boolean debug = Termin3Application.isClassInDebugMode(PhoneCallServiceListener.class);

    /**
     * Static: the call state belongs to the process, as the one listener the receiver registers does.
     */
    public static String mIncomingNumber;
    public static Boolean phoneRinging = false;

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        switch (state) {
            case TelephonyManager.CALL_STATE_IDLE:
                phoneRinging = false;
                LogUtil.log(debug, TAG, "CALL_STATE_IDLE: "+ mIncomingNumber);
                // A post on the return to idle happens only when a number was stored at RINGING.
                if (mIncomingNumber != null) {
                    mIncomingNumber = null;
                    EventBus.getDefault().post(new PhoneNumberEvent(mIncomingNumber));
                }
                break;
            case TelephonyManager.CALL_STATE_RINGING:
                phoneRinging = true;
                LogUtil.log(debug, TAG, "CALL_STATE_RINGING: "+ incomingNumber);
                mIncomingNumber = incomingNumber;
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                phoneRinging = false;
                // Reads the number saved at RINGING rather than the argument, so an outgoing call
                // with no ringing before it posts nothing; a blank number, such as all spaces, is
                // skipped too.
                if (mIncomingNumber != null && !mIncomingNumber.trim().equals("")) {
                    LogUtil.log(debug, TAG, "CALL_STATE_OFFHOOK: "+ mIncomingNumber);
                    EventBus.getDefault().post(new PhoneNumberEvent(mIncomingNumber));
                }
                break;
            default:
                break;
        }
    }
}
