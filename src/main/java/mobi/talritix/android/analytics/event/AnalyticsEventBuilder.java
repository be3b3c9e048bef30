/*
 * Collects an event's name, category and action through chained setters. send then hands them to
 * the app tracker as one event hit, with the name as its label.
 */
package mobi.talritix.android.analytics.event;

import com.google.android.gms.analytics.HitBuilders;

import mobi.talritix.android.activities.AnitaApplication;

/**
 * Builds an analytics event and sends it through the app tracker while the user is opted in.
 */
public class AnalyticsEventBuilder {

    private String name;
    private String category;
    private String action;

    public AnalyticsEventBuilder setName(String name) {
        this.name = name;
        return this;
    }

    public AnalyticsEventBuilder setCategory(String category) {
        this.category = category;
        return this;
    }

    public AnalyticsEventBuilder setAction(String action) {
        this.action = action;
        return this;
    }

    public void send() {
        AnitaApplication application = AnitaApplication.getInstance();
        // When the user is not opted in, the event is dropped silently; the fields stay set, so
        // the same builder can be sent again later.
        if (!application.isOptedIn())
            return;
        application.getTracker(AnitaApplication.TrackerName.APP_TRACKER).send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(name)
                .build());
    }
}
