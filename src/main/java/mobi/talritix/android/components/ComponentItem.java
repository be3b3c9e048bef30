/*
 * Holds one menu entry's type and resource ids, and resolves the title and icon from Resources on
 * each call. The badge count is its only mutable state.
 */
package mobi.talritix.android.components;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import mobi.talritix.android.api.model.ActivityType;

/**
 * An entry of the navigation menu. The state is the count that its badge shows.
 */
public class ComponentItem {

    private final Resources resources;
    private final ActivityType activityType;
    private final int titleRes;
    private final int iconRes;
    /**
     * Set through setState and read back through getNotificationCount; zero until set.
     */
    private int state;

    public ComponentItem(Resources resources, ActivityType activityType, int titleRes, int iconRes) {
        this.resources = resources;
        this.activityType = activityType;
        this.titleRes = titleRes;
        this.iconRes = iconRes;
    }

    public ActivityType getActivityType() {
        return activityType;
    }

    public ActivityType getType() {
        return getActivityType();
    }

    /**
     * Resolved at call time, so a changed locale shows in the next title read.
     */
    public String getTitle() {
        return resources.getString(titleRes);
    }

    // A new drawable each call, so the menu row and the menu button do not share one.
    public Drawable getIcon() {
        return resources.getDrawable(iconRes);
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getNotificationCount() {
        return state;
    }
}
