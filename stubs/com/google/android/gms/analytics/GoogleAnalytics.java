// Stands in for Google Play services' GoogleAnalytics: it hands out trackers that send nothing.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
	private static final GoogleAnalytics INSTANCE = new GoogleAnalytics();

	public static GoogleAnalytics getInstance(Context context) {
		return INSTANCE;
	}

	/** The tracker configuration (an XML resource) is not read: nothing is sent anywhere. */
	public Tracker newTracker(int configResId) {
		return new Tracker();
	}
}
