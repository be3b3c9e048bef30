/*
 * Stand-in for a Google Analytics tracker: it keeps the hits that it is sent instead of
 * uploading them.
 */
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Tracker {

    private final List<Map<String, String>> sentHits = new ArrayList<Map<String, String>>();

    public void send(Map<String, String> hit) {
        sentHits.add(hit);
    }

    /**
     * Not in Google Analytics' Tracker; returns the live list.
     */
    public List<Map<String, String>> getSentHits() {
        return sentHits;
    }
}
