/*
 * Cancels shown notifications by id through the system NotificationManager.
 */
package net.solveza.termin3.utils;

import android.app.NotificationManager;
import android.content.Context;

import java.util.Random;

public class NotificationUtil {

    static final String NOTIFICATION_GROUP_SMS_REMINDER = "group_sms_reminder";


    public static void showNotification(Context ctx, int id, String title, String text){
        // Not implemented
    }


    public static void removeNotification(Context ctx, int notificationId){
        NotificationManager notificationManager = (NotificationManager) ctx.getSystemService (Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(notificationId);
    }

    private static int getNotifUniqueId(){
        // nextInt(8999) gives 0 to 8998, so ids fall between 1000 and 9998; two calls can return
        // the same id.
        return new Random().nextInt(8999) + 1000;
    }

}
