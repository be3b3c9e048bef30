/*
 * Sets up process-wide services when the app starts and holds state that other code reads through
 * static fields. onCreate starts crash reporting, a Volley request queue, the static instance
 * returned by getInstance, a default opt-in of true, the OneSignal push SDK with a handler for
 * opened notifications, and last ApiConfig. The handler turns a notification's payload and tapped
 * button into an ActivityType, stores its ordinal in selectedHoroscopeType, and may fill the
 * static share fields. getTracker builds Google Analytics trackers on first request and caches one
 * per TrackerName.
 */
package mobi.talritix.android.activities;

import android.app.Application;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.onesignal.OSNotificationAction;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OneSignal;

import java.util.HashMap;

import io.fabric.sdk.android.Fabric;
import mobi.talritix.android.R;
import mobi.talritix.android.api.ApiConfig;
import mobi.talritix.android.api.model.ActivityType;

import org.json.JSONObject;

public class AnitaApplication extends Application {

    /**
     * Ordinal of the ActivityType chosen by the last opened notification; stays null until a
     * recognised notification is opened.
     */
    public static Integer selectedHoroscopeType;

    /**
     * Share content copied from a notification's payload when its share button is tapped; each is
     * null when the payload lacks that key, and the values stay until the next share tap.
     */
    public static String shareTitle;
    public static String shareDescription;
    public static String shareContentUrl;
    public static String shareImageUrl;
    public static String shareQuote;

    public void setOptedIn(Boolean optedIn) {
        this.optedIn = optedIn;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        try {
            // Initialize Crashlytics
            Fabric.with(this, new Crashlytics());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Initialize Volley
        this.requestQueue = Volley.newRequestQueue(this);

        // Initialize settings
        instance = this;
        // optedIn is static, so a value set earlier in the process is kept; otherwise the app
        // defaults to opted in. isOptedIn unboxes it, so it must not be left null.
        if(optedIn == null) {
            setOptedIn(true);
        }

        // Initialize OneSignalSDK
        try {
            // Notifications that arrive while the app is in front are shown as system
            // notifications, and taps go to NotificationHandler. A failure here is logged to
            // Crashlytics and not rethrown, so startup continues.
            OneSignal.startInit(this)
                    .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
                    .setNotificationOpenedHandler(new NotificationHandler())
                    .a(true)
                    .b(true)
                    .init();
        } catch (Exception e) {

            try {

                Crashlytics.logException(e);
            } catch (Exception f) {}
        }

        // Runs after instance has been set.
        ApiConfig.getInstance().initialize(this);

    }

    private class NotificationHandler implements OneSignal.NotificationOpenedHandler {

        @Override
        public void notificationOpened(OSNotificationOpenResult result) {

            // Target used when the payload names none or cannot be read.
            String nextActivity = "daily_horoscope";

            if(result != null) {

                try {

                    // A missing notification, payload, data object or action throws here and is
                    // caught below, leaving the default or whatever was set before the failure.
                    JSONObject data = result.notification.payload.additionalData;
                    OSNotificationAction.ActionType actionTaken = result.action.type;

                    // optString with a null fallback returns null when the key is absent, so only
                    // a present goto value replaces the default.
                    if(data.optString("goto", null) != null) {
                        nextActivity = data.optString("goto", null);
                    }

                    // Button taps take precedence over goto: the share button fills the share
                    // fields, and the four listed button IDs become the target directly. A tap on
                    // the notification body keeps the goto value.
                    if(actionTaken == OSNotificationAction.ActionType.ActionTaken) {

                        if(result.action.actionID.equals("btn_share_content")) {
                            shareTitle = data.optString("share_title", null);
                            shareQuote = data.optString("share_quote", null);
                            shareDescription = data.optString("share_description", null);
                            shareContentUrl = data.optString("share_content_url", null);
                            shareImageUrl = data.optString("share_image_url", null);
                        }

                        if ((result.action.actionID.equals("btn_daily_horoscope")) ||
                                (result.action.actionID.equals("btn_weekly_love")) ||
                                (result.action.actionID.equals("btn_daily_prediction")) ||
                                (result.action.actionID.equals("btn_weekly_special"))
                                ) {

                            nextActivity = result.action.actionID;
                        }
                    }

                } catch (Throwable t) {

                    try {
                        Crashlytics.logException(t);
                    } catch (Exception f) {}
                    t.printStackTrace();
                }
            }

            ActivityType activity = null;

            // Both the plain and the button form of each name are accepted. Weekly special is
            // chosen only when the profile has it enabled; otherwise the name matches none of the
            // later tests and reaches the return, so goto "weekly_special" with the feature off
            // leaves selectedHoroscopeType unchanged.
            if(
                    ( nextActivity.equals("weekly_special") || nextActivity.equals("btn_weekly_special") ) &&
                            ApiConfig.getInstance().getUserProfile().isWeeklySpecialEnabled(AnitaApplication.this.getApplicationContext())
                    ) {

                ApiConfig.getInstance().getUserProfile().setWeeklySpecialOpened(true);
                activity = ActivityType.WEEKLY_SPECIAL;
            } else if(nextActivity.equals("daily_horoscope") || nextActivity.equals("btn_daily_horoscope")) {
                activity = ActivityType.DAILY_HOROSCOPE;
            } else if(nextActivity.equals("weekly_love") || nextActivity.equals("btn_weekly_love")) {
                activity = ActivityType.WEEkLY_LOVE_HOROSCOPE;
            } else if(nextActivity.equals("daily_prediction") || nextActivity.equals("btn_daily_prediction")) {
                activity = ActivityType.DAILY_PREDICTION;
            } else {
                // Unknown targets leave selectedHoroscopeType as it was.
                return;
            }

            selectedHoroscopeType = activity.ordinal();

        }
    }

    /**
     * Returns null until onCreate has run.
     */
    public static synchronized AnitaApplication getInstance() {
        return instance;
    }

    public synchronized boolean isOptedIn() {
        return optedIn;
    }

    public RequestQueue getRequestQueue() {
        return this.requestQueue;
    }

    /**
     * Synchronized so two callers cannot both create a tracker for the same name. Any name other
     * than APP_TRACKER and GLOBAL_TRACKER gets the ecommerce configuration.
     */
    public synchronized Tracker getTracker(TrackerName trackerName) {

        if (!trackers.containsKey(trackerName)) {

            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            Tracker tracker;

            if (trackerName == TrackerName.APP_TRACKER) {
                tracker = analytics.newTracker(R.xml.app_tracker);
            } else if (trackerName == TrackerName.GLOBAL_TRACKER) {
                tracker = analytics.newTracker(R.xml.global_tracker);
            } else {
                tracker = analytics.newTracker(R.xml.ecommerce_tracker);
            }

            trackers.put(trackerName, tracker);

        }

        return trackers.get(trackerName);
    }

    private RequestQueue requestQueue;

    private static AnitaApplication instance;
    private static Boolean optedIn;

    public enum TrackerName {
        APP_TRACKER
                , GLOBAL_TRACKER
                , ECOMMERCE_TRACKER
    }

    /**
     * Cache filled by getTracker and used only inside that synchronized method.
     */
    HashMap<TrackerName, Tracker> trackers = new HashMap<TrackerName, Tracker>();

}
