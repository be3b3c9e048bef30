/*
 * Stand-in for Google Analytics (play-services-analytics), which no registry here serves. It
 * hands out trackers that keep what they are sent.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null)
            instance = new GoogleAnalytics();
        return instance;
    }

    // configResId names the tracker's xml configuration.
    public Tracker newTracker(int configResId) {
        // Ignores configResId and gives a bare tracker; Google Analytics applies that
        // configuration.
        return new Tracker();
    }
}
