// Stands in for HoloEverywhere's PreferenceScreen: a handle on a preference-v7 PreferenceScreen (which is final).
package org.holoeverywhere.preference;

import android.content.SharedPreferences;

public class PreferenceScreen extends Preference {
	public PreferenceScreen(android.support.v7.preference.PreferenceScreen screen) {
		super(screen);
	}

	public SharedPreferences getSharedPreferences() {
		return preference.getSharedPreferences();
	}
}
