/*
 * Loads R.xml.preferences and ties the host activity to the preferences' SharedPreferences only
 * between onResume and onPause.
 */
package mobi.talritix.android.fragments;

import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.preference.PreferenceFragment;

import mobi.talritix.android.R;

/**
 * Shows the preferences and, while resumed, hands their changes to the host activity.
 */
public class SettingsFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The cast requires the host activity to implement OnSharedPreferenceChangeListener;
        // otherwise resuming throws ClassCastException.
        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener((OnSharedPreferenceChangeListener) getActivity());
    }

    @Override
    public void onPause() {
        // Unregistering before super.onPause stops change callbacks from reaching an activity that
        // is no longer in front.
        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener((OnSharedPreferenceChangeListener) getActivity());
        super.onPause();
    }
}
