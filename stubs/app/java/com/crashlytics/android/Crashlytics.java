/*
 * Stand-in for the Crashlytics crash-reporting SDK, which no registry here serves. It only writes
 * what it is given to the Android log.
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    private static final String TAG = "Crashlytics";

    public static void log(String message) {
        Log.i(TAG, message);
    }

    public static void logException(Throwable throwable) {
        // Only written to logcat here; Crashlytics records it as a non-fatal for its reports.
        Log.e(TAG, "Logged exception", throwable);
    }
}
