package net.solveza.termin3.utils;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Holds several util functions for showing toasts
 *
 */

public class ToastUtil {

    public static void showLongToast(Context context, CharSequence msg, boolean centered) {
        Toast toast = Toast.makeText(context, msg, Toast.LENGTH_LONG);

        // Custom toasts can have a null view. Newer Android versions also return null here for
        // text toasts.
        TextView v = toast.getView() == null ? null : (TextView) toast.getView().findViewById(android.R.id.message);
        if (centered && v != null) {
            v.setGravity(Gravity.CENTER);
            // Centering also sets the text color, so the two always change together.
            v.setTextColor(Color.rgb(255, 157, 92));
        }

        // The toast is built either way, but shown only when CodeUtil allows a dialog for this
        // context.
        if (CodeUtil.canShowDialog(context)) {
            toast.show();
        }
    }

    public static void showShortToast(Context context, CharSequence msg) {
        if (CodeUtil.canShowDialog(context)) {
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Both debug toast methods have empty bodies and show nothing.
     */
    public static void showDebugLongToast(Context context, CharSequence msg) {
    }

    public static void showDebugShortToast(Context context, CharSequence msg) {
    }
}
