/*
 * Shows the preference screen and copies each changed value into the shared user profile, which it
 * then saves. Below Honeycomb the preferences are added straight to the activity's list and the
 * activity registers itself as change listener between onResume and onPause; from Honeycomb on a
 * SettingsFragment hosts them, and getPreference looks in whichever source onCreate set up.
 * updateSummaries refreshes preference summaries from the profile on resume, after every change
 * and after a successful save. A language change also applies the new locale and restarts the
 * activity with its own intent.
 */
package mobi.talritix.android.activities;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.crashlytics.android.Crashlytics;

import mobi.talritix.android.R;
import mobi.talritix.android.analytics.event.AnalyticsEventBuilder;
import mobi.talritix.android.api.ApiCallback;
import mobi.talritix.android.api.ApiConfig;
import mobi.talritix.android.api.model.UserProfile;
import mobi.talritix.android.fragments.SettingsFragment;
import mobi.talritix.android.locale.ErrorReporter;

public class SettingsActivity extends SherlockPreferenceActivity implements OnSharedPreferenceChangeListener {

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A resource flag lets some device configurations lock the screen to portrait.
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.settings_activity);

        final ListView listview = (ListView) findViewById(android.R.id.list);
        final LinearLayout fragment = (LinearLayout) findViewById(R.id.settings_fragment);

        // The layout holds both a list and a fragment container; only the one matching the API
        // level is shown.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {

            fragment.setVisibility(View.GONE);
            listview.setVisibility(View.VISIBLE);
            addPreferencesFromResource(R.xml.preferences);

        } else {

            fragment.setVisibility(View.VISIBLE);

            // settingsFragment is assigned only on this path. getPreference uses it only on the
            // same API levels. A recreated activity gets its fragment back from the saved state.
            if (savedInstanceState != null) {
                settingsFragment = (SettingsFragment) getFragmentManager().findFragmentById(R.id.settings_fragment);
            } else {
                settingsFragment = new SettingsFragment();
                getFragmentManager().beginTransaction()
                        .add(R.id.settings_fragment, settingsFragment)
                        .commit();
            }
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Matches the registration in onResume, so the listener is attached only while the
        // activity is in front.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Refreshed on each resume so the summaries match the profile whenever the screen returns.
        updateSummaries();

        // Records a screen view named "<viewed screen key> - <settings title>" on every resume.
        AnalyticsEventBuilder builder = new AnalyticsEventBuilder();

        builder
                .setName(getString(R.string.analytics_viewed_screen_key)
                        + " - "
                        + getString(R.string.analytics_title_settings))
                .setCategory(getString(R.string.analytics_viewed_screen_key))
                .setAction(getString(R.string.analytics_title_settings))
                .send();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Depends on onCreate having taken the same API-level branch; from Honeycomb on
     * settingsFragment must already be set.
     */
    private Preference getPreference(String key) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            return findPreference(key);
        } else {
            return settingsFragment.findPreference(key);
        }
    }

    private void updateSummaries() {

        // The name summary falls back to a prompt text; the sign, gender and language summaries
        // are set only when the profile has a value, so an unset one keeps its text from the
        // preference XML.
        UserProfile userProfile = ApiConfig.getInstance().getUserProfile();

        // Name
        getPreference(getString(R.string.settings_name_key)).setSummary(
                userProfile.hasName(getBaseContext()) ?
                        userProfile.getName(getBaseContext())
                        :
                        getString(R.string.settings_name_summary)
        );

        // Zodiac Sign
        if (userProfile.hasSign(getBaseContext())) {
            // Builds a string resource name from a prefix and the lower-cased text of the stored
            // value, then looks it up for the current locale.
            getPreference(getString(R.string.settings_sign_key)).setSummary(
                    ErrorReporter.getLocalizedString(this, "sign_" + userProfile.getSign(getBaseContext()).toString().toLowerCase())
            );
        }

        // Gender
        if (userProfile.hasGender(getBaseContext())) {
            getPreference(getString(R.string.settings_gender_key)).setSummary(
                    ErrorReporter.getLocalizedString(this, "gender_" + userProfile.getGender(this.getBaseContext()).toString().toLowerCase())
            );
        }

        if (userProfile.hasLanguage(getBaseContext())) {
            // Unlike sign and gender, the language value is put into the resource name as stored,
            // without lower-casing.
            getPreference(getString(R.string.settings_language_key)).setSummary(
                    ErrorReporter.getLocalizedString(this, "language_" + userProfile.getLanguage(getBaseContext()))
            );
        }

        // App version
        String appVersion = "null";

        // If the lookup fails, the summary shows the literal text "null" as the version.
        try {

            appVersion = getBaseContext().getPackageManager().getPackageInfo(getBaseContext().getPackageName(), 0).versionName;

        } catch (Exception e) {

            try {
                Crashlytics.log("SettingsActivity: Unable to get app version number through PackageManager");
            } catch (Exception f) {
            }

        }

        // The version goes into the summary of the entry keyed by the privacy policy title string;
        // a failure is logged and the other summaries set above stay.
        try {

            // Version
            getPreference(getString(R.string.settings_privacy_policy_title)).setSummary(
                    getString(R.string.settings_privacy_policy_summary, appVersion)
            );

        } catch (Exception e) {

            try {
                Crashlytics.log("SettingsActivity: Unable to set App version string");
            } catch (Exception f) {
            }

        }

    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        UserProfile userProfile = ApiConfig.getInstance().getUserProfile();

        boolean needRestart = false;

        // Each branch copies one changed value into the profile; a key not listed changes nothing
        // but still triggers the refresh and save below.
        if (key.equals(this.getString(R.string.settings_name_key))) {
            String name = sharedPreferences.getString(key, null);
            int maxlength = this.getResources().getInteger(R.integer.name_max_length);
            // Names longer than the configured limit are cut, e.g. with a limit of 20 a
            // 25-character name keeps its first 20 characters.
            name = name.length() > maxlength ? name.substring(0, maxlength) : name;
            userProfile.setName(getBaseContext(), name);
        } else if (key.equals(this.getString(R.string.settings_sign_key))) {
            // List preferences store their numbers as strings; a missing value parses to -1.
            userProfile.setSign(getBaseContext(), Integer.parseInt(sharedPreferences.getString(key, "-1")));
        } else if (key.equals(this.getString(R.string.settings_relationship_key))) {
            userProfile.setInRelationship(getBaseContext(), sharedPreferences.getBoolean(key, false));
        } else if (key.equals(this.getString(R.string.settings_gender_key))) {
            userProfile.setGender(getBaseContext(), Integer.parseInt(sharedPreferences.getString(key, "-1")));
        } else if (key.equals(this.getString(R.string.settings_language_key))) {
            userProfile.setLanguage(getBaseContext(), sharedPreferences.getString(key, null));
            // The locale is applied before the restart below so the relaunched activity loads its
            // strings in the chosen language.
            ErrorReporter.applyUserLocale(this.getBaseContext(), userProfile);
            needRestart = true;
        } else if (key.equals(this.getString(R.string.settings_weekly_special_key))) {
            userProfile.setWeeklySpecialEnabled(getBaseContext(), sharedPreferences.getBoolean(key, false));
        }

        updateSummaries();

        // Saved with false as the second argument; on success the summaries are refreshed again,
        // on error the cause is only logged.
        ApiConfig.getInstance().saveUserProfile(new ApiCallback<UserProfile>() {

            @Override
            public void onError(Throwable cause) {

                Log.d("TALRITIX", "***** Unable to Save Seetings: " + cause.getMessage());

                try {
                    Crashlytics.logException(cause);
                } catch (Exception f) {
                }

            }

            @Override
            public void onSuccess(UserProfile obj) {
                updateSummaries();
            }

        }, false);

        // Restarts by finishing and relaunching the same intent without animation, so the whole
        // screen is rebuilt in the new locale after the toast is shown.
        if (needRestart) {
            Toast.makeText(this, getString(R.string.changing_language), Toast.LENGTH_LONG).show();
            Intent i = getIntent();
            i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            finish();
            startActivity(i);
        }
    }

    /**
     * Assigned in onCreate only from Honeycomb on.
     */
    private SettingsFragment settingsFragment;
}
