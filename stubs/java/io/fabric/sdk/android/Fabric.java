// Stand-in for io.fabric.sdk.android.Fabric (Fabric SDK, not served): no reports leave the device;
// starting the kits is only logged.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {

    private static final String TAG = "Fabric";

    /**
     * Returns nothing, where Fabric's with returns the Fabric instance.
     */
    public static void with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            Log.i(TAG, "kit " + kit.getClass().getSimpleName() + " started for " + context.getPackageName());
        }
    }
}
