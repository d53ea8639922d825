/*
 * Converts a density-independent pixel length into whole device pixels, using the display metrics
 * from the given context's resources.
 */
package net.solveza.termin3.view.components.materialedittext.validation;

import android.content.Context;
import android.util.TypedValue;

public class Density {

    public static int dp2px(Context context, float dp) {
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, context.getResources().getDisplayMetrics());
        // Rounds to the nearest pixel, so 1.5 becomes 2.
        return Math.round(px);
    }

}
