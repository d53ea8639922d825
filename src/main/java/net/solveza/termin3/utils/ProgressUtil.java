/*
 * Shows or hides one of two progress frames in an activity's layout and, while one is shown, makes
 * the whole window ignore touches with FLAG_NOT_TOUCHABLE.
 */
package net.solveza.termin3.utils;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;

import net.solveza.termin3.R;

public class ProgressUtil {

    public static void showProgressCentral(Activity activity) {
        View progress = activity.findViewById(R.id.id_progress_central_frame);
        showProgress(activity, progress);
    }

    public static void showProgressHorizontal(Activity activity) {
        View progress = activity.findViewById(R.id.id_progress_horizontal_frame);
        showProgress(activity, progress);
    }

    private static void showProgress(Activity activity, View progress) {
        if (progress != null) {
            progress.setVisibility(View.VISIBLE);
        }
        // The flag is set even when the frame is missing from the layout, so input stays blocked
        // until a hide call clears it.
        activity.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        );
    }

    public static void hideProgressHorizontal(Activity activity) {
        View progress = activity.findViewById(R.id.id_progress_horizontal_frame);
        hideProgress(activity, progress);
    }

    public static void hideProgressCentral(Activity activity) {
        View progress = activity.findViewById(R.id.id_progress_central_frame);
        hideProgress(activity, progress);
    }

    private static void hideProgress(Activity activity, View progress) {
        if (progress != null) {
            progress.setVisibility(View.GONE);
        }
        // The flag is window-wide, so hiding either frame restores touch even while the other
        // frame is still visible.
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

}
