// Stands in for HoloEverywhere's PreferenceManager: preference-v7's, which uses the default file of android.preference.PreferenceManager.
package org.holoeverywhere.preference;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceManager {
	public static SharedPreferences getDefaultSharedPreferences(Context context) {
		return android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static void setDefaultValues(Context context, int resId, boolean readAgain) {
		android.support.v7.preference.PreferenceManager.setDefaultValues(context, resId, readAgain);
	}
}
