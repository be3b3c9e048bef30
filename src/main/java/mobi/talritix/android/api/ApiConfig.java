/*
 * A lazily created process singleton. It holds one AnitaBackendAPIImpl and forwards profile access
 * and settings refreshes to it.
 */
package mobi.talritix.android.api;

import android.content.Context;

import mobi.talritix.android.api.impl.AnitaBackendAPIImpl;
import mobi.talritix.android.api.model.UserProfile;

/**
 * Owns the one backend client of the process and its user profile.
 */
public class ApiConfig {

    private static ApiConfig instance;

    private final AnitaBackendAPI api = new AnitaBackendAPIImpl();

    /**
     * synchronized, so two first callers cannot build two configs with separate clients.
     */
    public static synchronized ApiConfig getInstance() {
        if (instance == null)
            instance = new ApiConfig();
        return instance;
    }

    public void initialize(Context context) {
        api.initialize(context);
    }

    public AnitaBackendAPI getApi() {
        return api;
    }

    public UserProfile getUserProfile() {
        return api.getUserSettings();
    }

    public UserProfile getSettings() {
        return getUserProfile();
    }

    /**
     * Despite its name it stores nothing itself; it forwards to refreshSettings with the same
     * force flag.
     */
    public void saveUserProfile(ApiCallback<UserProfile> callback, boolean force) {
        api.refreshSettings(callback, force);
    }
}
