/*
 * Drives the settings screen the way a user reaches it. openSettings builds MainActivity, clicks
 * its settings button and builds SettingsActivity from the recorded intent. It keeps
 * MainActivity's controller so a test can pause and resume it later. preference() finds an entry
 * in the fragment at R.id.settings_fragment by its key string resource, and summary() reads that
 * entry's summary. The tests cover stored values, the analytics hit, recreation, changes reaching
 * UserProfile and SharedPreferences, and a language switch.
 */
package mobi.talritix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.analytics.Tracker;

import java.util.Map;

import mobi.talritix.android.activities.AnitaApplication;
import mobi.talritix.android.activities.MainActivity;
import mobi.talritix.android.activities.SettingsActivity;
import mobi.talritix.android.api.ApiConfig;
import mobi.talritix.android.api.model.ActivityType;
import mobi.talritix.android.api.model.Gender;
import mobi.talritix.android.api.model.UserProfile;
import mobi.talritix.android.api.model.ZodiacSign;
import mobi.talritix.android.fragments.ActionBarFragment;
import mobi.talritix.android.locale.ErrorReporter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Rule
    public final TestSupport.Backend backend = new TestSupport.Backend();

    private final UserProfile profile = ApiConfig.getInstance().getUserProfile();
    private ActivityController<MainActivity> main;
    private SettingsActivity settings;

    // As the user gets there: through the main screen's settings button.
    private void openSettings() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(R.id.actionbar_settings_button).performClick();
        // Under Robolectric the click starts nothing; the intent is only recorded, so
        // SettingsActivity is built from it with whatever extras the app set.
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    private Preference preference(int keyRes) {
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager()
                .findFragmentById(R.id.settings_fragment);
        // findPreference gives null for an unknown key, which summary() turns into a
        // NullPointerException.
        return fragment.findPreference(settings.getString(keyRes));
    }

    private String summary(int keyRes) {
        return preference(keyRes).getSummary().toString();
    }

    @Test
    public void summariesShowStoredValuesAndTheScreenViewIsSent() {
        // These are stored before the screen opens, so the summaries must come from stored values;
        // the sign, Leo, was set by the Backend rule.
        profile.setName(TestSupport.app(), "Ann");
        profile.setGender(TestSupport.app(), Gender.FEMALE.ordinal());
        openSettings();

        assertEquals("Ann", summary(R.string.settings_name_key));
        assertEquals("Leo", summary(R.string.settings_sign_key));
        assertEquals("Female", summary(R.string.settings_gender_key));
        assertEquals("English", summary(R.string.settings_language_key));
        assertEquals("Version 1.0", summary(R.string.settings_privacy_policy_title));

        Tracker tracker = AnitaApplication.getInstance().getTracker(AnitaApplication.TrackerName.APP_TRACKER);
        // Exactly one hit in all, counting MainActivity's setup as well.
        assertEquals(1, tracker.getSentHits().size());
        Map<String, String> hit = tracker.getSentHits().get(0);
        // &ec, &ea and &el are the category, action and label that HitBuilders.EventBuilder sets.
        assertEquals("Viewed Screen", hit.get("&ec"));
        assertEquals("Settings", hit.get("&ea"));
        assertEquals("Viewed Screen - Settings", hit.get("&el"));
    }

    @Test
    public void recreatedScreenShowsTheSettingsOnce() {
        // recreate() destroys and rebuilds the activity; one child in the container means the
        // settings fragment was not added again on top of the restored one.
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().recreate().get();
        assertEquals(1, ((ViewGroup) settings.findViewById(R.id.settings_fragment)).getChildCount());
        assertEquals("Leo", summary(R.string.settings_sign_key));
    }

    @Test
    public void changesReachTheProfileSummariesAndPreferences() {
        openSettings();
        ((EditTextPreference) preference(R.string.settings_name_key)).setText("Maximiliana Alexandra Rose");
        ((ListPreference) preference(R.string.settings_sign_key)).setValue("3");
        ((ListPreference) preference(R.string.settings_gender_key)).setValue("0");
        ((CheckBoxPreference) preference(R.string.settings_relationship_key)).setChecked(true);
        ((CheckBoxPreference) preference(R.string.settings_weekly_special_key)).setChecked(true);
        // The setters persist values without calling each preference's OnPreferenceChangeListener;
        // idling lets work posted to the main looper run before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        // The 26-character name comes back cut to its first 20, "Maximiliana" (11), a space and
        // "Alexandr" (8), in the profile, the summary and the stored preference alike.
        String name = "Maximiliana Alexandr";
        assertEquals(name, profile.getName(TestSupport.app()));
        assertEquals(name, summary(R.string.settings_name_key));
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(TestSupport.app());
        assertEquals(name, preferences.getString(settings.getString(R.string.settings_name_key), null));
        // List values are entry values: "3" is expected to mean ZodiacSign.CANCER and "0"
        // Gender.MALE.
        assertEquals(ZodiacSign.CANCER, profile.getSign(TestSupport.app()));
        assertEquals("Cancer", summary(R.string.settings_sign_key));
        assertEquals(Gender.MALE, profile.getGender(TestSupport.app()));
        assertEquals("Male", summary(R.string.settings_gender_key));
        assertTrue(profile.isInRelationship(TestSupport.app()));
        assertTrue(profile.isWeeklySpecialEnabled(TestSupport.app()));

        settings.finish();
        // Main picks up the changes on resume; with relationship and weekly special on, its action
        // bar adapter is expected to list 4 entries.
        main.pause().resume();
        ActionBarFragment actionBar = (ActionBarFragment) main.get().getSupportFragmentManager()
                .findFragmentById(R.id.main_actionbar);
        assertEquals(4, actionBar.getAdapter().getCount());
    }

    @Test
    public void anotherLanguageRestartsTheScreenInItAndTheBackendAsksInIt() throws Exception {
        openSettings();
        ((ListPreference) preference(R.string.settings_language_key)).setValue("de");
        shadowOf(Looper.getMainLooper()).idle();

        // Switching language finishes settings and starts it again; the restart intent is built
        // into a fresh SettingsActivity whose titles and summaries are German.
        assertTrue(settings.isFinishing());
        Intent restart = shadowOf(settings).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), restart.getComponent().getClassName());
        settings = Robolectric.buildActivity(SettingsActivity.class, restart).setup().get();
        assertEquals("Sternzeichen", preference(R.string.settings_sign_key).getTitle().toString());
        assertEquals("Löwe", summary(R.string.settings_sign_key));
        assertEquals("Hier ist deine Vorhersage für heute.",
                ErrorReporter.getGreeting(TestSupport.app(), profile, ActivityType.DAILY_PREDICTION));

        // A fresh MainActivity asks the backend; every answer BackendStandIn composes ends with
        // the token's language as "(de).", so this ending shows the request carried de. The
        // content is also the failure message.
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView content = (TextView) restarted.findViewById(R.id.main_content);
        TestSupport.await(() -> content.length() > 0);
        assertTrue(content.getText().toString(), content.getText().toString().endsWith("(de)."));
        assertEquals("Löwe, das sagen die Sterne dem Zeichen Löwe.",
                ((TextView) restarted.findViewById(R.id.main_greeting)).getText().toString());
    }
}
