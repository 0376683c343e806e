// Stands in for HoloEverywhere's PreferenceActivity: an AppCompatActivity that can hold a preference-v7 screen.
package org.holoeverywhere.preference;

import android.support.v7.app.AppCompatActivity;

public class PreferenceActivity extends AppCompatActivity {
	private android.support.v7.preference.PreferenceManager preferenceManager;

	/** Inflates the preferences into this activity's screen (the screen is not shown). */
	public void addPreferencesFromResource(int preferencesResId) {
		if (preferenceManager == null) {
			preferenceManager = new android.support.v7.preference.PreferenceManager(this);
		}
		preferenceManager.setPreferences(preferenceManager.inflateFromResource(this, preferencesResId,
				preferenceManager.getPreferenceScreen()));
	}

	public PreferenceScreen getPreferenceScreen() {
		return preferenceManager == null ? null : new PreferenceScreen(preferenceManager.getPreferenceScreen());
	}

	public Preference findPreference(CharSequence key) {
		android.support.v7.preference.Preference preference = preferenceManager == null ? null
				: preferenceManager.findPreference(key);
		return preference == null ? null : new Preference(preference);
	}
}
