// Stands in for HoloEverywhere's Preference: a handle on a preference-v7 Preference.
package org.holoeverywhere.preference;

public class Preference {
	final android.support.v7.preference.Preference preference;

	public Preference(android.support.v7.preference.Preference preference) {
		this.preference = preference;
	}
}
