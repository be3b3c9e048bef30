/*
 * Every call answers through an ApiCallback instead of a return value, so callers such as
 * MainActivity update their views from the callback. The tests show fetches answering from a cache
 * within its time, and fetchWeeklyLoveHoroscope throwing IllegalStateException at once when no
 * sign is set.
 */
package mobi.talritix.android.api;

import android.content.Context;

import mobi.talritix.android.api.model.Banner;
import mobi.talritix.android.api.model.UserProfile;

/**
 * The backend calls that the app makes. AnitaBackendAPIImpl is the implementation.
 */
public interface AnitaBackendAPI {

    UserProfile getUserSettings();

    void initialize(Context context);

    void refreshSettings(ApiCallback<UserProfile> callback);

    void refreshSettings(ApiCallback<UserProfile> callback, boolean force);

    void fetchDailyHoroscope(ApiCallback<String> callback);

    void fetchBanner(ApiCallback<Banner> callback);

    void fetchWeeklySpecial(ApiCallback<String> callback);

    void fetchWeeklyLoveHoroscope(ApiCallback<String> callback);

    void fetchDailyPrediction(ApiCallback<String> callback);

    void toggleSubscription(ApiCallback<UserProfile> callback);
}
