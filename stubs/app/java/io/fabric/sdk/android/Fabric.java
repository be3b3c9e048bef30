/*
 * Stand-in for the Fabric SDK that starts Crashlytics, which no registry here serves. It only
 * logs the kits that it is asked to start.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {

    /**
     * Fabric's with takes Kits and returns a Fabric; this one does neither.
     */
    public static void with(Context context, Object... kits) {
        for (Object kit : kits)
            Log.i("Fabric", "Started " + kit.getClass().getSimpleName());
    }
}
