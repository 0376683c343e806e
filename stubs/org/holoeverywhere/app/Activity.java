// Stands in for HoloEverywhere's Activity: an AppCompatActivity whose layout inflater is an org.holoeverywhere.LayoutInflater.
package org.holoeverywhere.app;

import android.support.v7.app.AppCompatActivity;

import org.holoeverywhere.LayoutInflater;

public class Activity extends AppCompatActivity {
	private LayoutInflater inflater;

	/**
	 * The window, AppCompat and every ContextThemeWrapper over this activity take their inflater
	 * from here. AppCompat's view factory, installed on it in onCreate, only gets the tags that the
	 * holo inflater does not map.
	 */
	@Override
	public Object getSystemService(String name) {
		if (LAYOUT_INFLATER_SERVICE.equals(name)) {
			if (inflater == null)
				inflater = LayoutInflater.from(getBaseContext()).cloneInContext(this);
			return inflater;
		}
		return super.getSystemService(name);
	}
}
