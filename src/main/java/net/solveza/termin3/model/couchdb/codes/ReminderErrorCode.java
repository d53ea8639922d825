/*
 * Defines the error code strings used when a reminder cannot be sent, and maps each code to a
 * localized message. getStringFromResources switches on the code and reads the matching string
 * resource through the given Context. Unknown or null codes are logged and get a default message.
 */
package net.solveza.termin3.model.couchdb.codes;

import android.content.Context;
import android.util.Log;

import net.solveza.termin3.R;
import net.solveza.termin3.utils.LogUtil;

/**
 * <p>ReminderErrorCode is used when user can not send reminder.</p>
 */
public class ReminderErrorCode {

    /**
     * Log tag used by the default branch of getStringFromResources.
     */
    private static final String TAG = LogUtil.calculateTag(ReminderErrorCode.class);

    public static final String WRONG_DEVICE = "wrong_device";
    public static final String TERMIN_MISSING = "termin_missing";
    public static final String TERMIN_CANCELED = "termin_canceled";
    public static final String TIME_FRAME = "time_frame";
    public static final String NO_PHONE = "no_phone";
    public static final String NO_MESSAGE = "no_message";
    public static final String PERMISSION_MISSING = "permission_missing";

    // SMS_SENT errors
    public static final String SMS_SENT_UNEXPECTED = "sms_sent_unexpected";
    /**
     * Each SMS_SENT code and ROAMING_DISABLED has its own resource case in getStringFromResources.
     * A code added here without a case yields the default message.
     */
    public static final String SMS_SENT_NO_SERVICE = "sms_sent_no_service";
    public static final String SMS_SENT_NULL_PDU = "sms_sent_null_pdu";
    public static final String SMS_SENT_RADIO_OFF = "sms_sent_radio_off";
    public static final String SMS_SENT_GENERIC_FAILURE = "sms_sent_generic_failure";
    public static final String ROAMING_DISABLED = "roaming_disabled";        

    /** 
     * Use when SMS can not be delivered to the user.
     */
    public static final String SMS_DELIVERY_FAIL = "sms_delivery_fail";


    /**
     * Returns the localized text for errorCode. Context must be non-null, since every branch calls
     * getString on it. For example, SMS_SENT_RADIO_OFF returns
     * reminder_error_code_sms_sent_radio_off, while an unrecognized code such as "xyz" is logged
     * and returns reminder_error_default_message.
     */
    public static String getStringFromResources(Context context, String errorCode) {
        String str;
        
        String code = errorCode;
        // A switch on a null String throws NullPointerException. Null is therefore replaced by an
        // empty string, which matches no case and lands in the default branch.
        if(errorCode == null) {
            code = "";
        }

        switch (code) {
        case WRONG_DEVICE:
            str = context.getString(R.string.reminder_error_code_wrong_device);
            break;
        case TERMIN_MISSING:
            str = context.getString(R.string.reminder_error_code_termin_missing);
            break;
        case TERMIN_CANCELED:
            str = context.getString(R.string.reminder_error_code_termin_canceled);
            break;
        case TIME_FRAME:
            str = context.getString(R.string.reminder_error_code_time_frame);
            break;
        case NO_PHONE:
            str = context.getString(R.string.reminder_error_code_no_phone);
            break;
        case NO_MESSAGE:
            str = context.getString(R.string.reminder_error_code_no_message);
            break;
        case PERMISSION_MISSING:
            str = context.getString(R.string.reminder_error_code_permission_missing);
            break;
            
        // SMS_SENT
        case ROAMING_DISABLED:
            str = context.getString(R.string.reminder_error_code_roaming_disabled);
            break;
        case SMS_SENT_GENERIC_FAILURE:
            str = context.getString(R.string.reminder_error_code_generic_failure);
            break;
        case SMS_SENT_NO_SERVICE:
            str = context.getString(R.string.reminder_error_code_sms_sent_no_service);
            break;
        case SMS_SENT_NULL_PDU:
            str = context.getString(R.string.reminder_error_code_sms_sent_null_pdu);
            break;
        case SMS_SENT_RADIO_OFF:
            str = context.getString(R.string.reminder_error_code_sms_sent_radio_off);
            break;
        case SMS_SENT_UNEXPECTED:
            str = context.getString(R.string.reminder_error_code_sms_sent_unexpected);
            break;
            
        // SMS_DELIVERED
        case SMS_DELIVERY_FAIL:
            str = context.getString(R.string.reminder_error_code_delivery_failure);
            break;
        default: 
            // Logs the original errorCode, so a null input appears here as null rather than as the
            // empty substitute.
            Log.d(TAG, String.format("getStringFromResources unknown error code: %s", errorCode));
            str = context.getString(R.string.reminder_error_default_message);
        }
        
        return str;
    }
}
