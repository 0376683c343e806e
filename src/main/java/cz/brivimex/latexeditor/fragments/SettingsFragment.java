// Settings screen: shows res/xml/preferences.xml through a preference-v7 child fragment.
package cz.brivimex.latexeditor.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import cz.brivimex.latexeditor.R;

import org.holoeverywhere.preference.Preference;
import org.holoeverywhere.preference.PreferenceScreen;

/**
 * PreferenceFragmentCompat's own getPreferenceScreen and findPreference return preference-v7
 * types, so the list is a child fragment and this fragment hands out holo handles on it. The values
 * live in the default SharedPreferences.
 */
public class SettingsFragment extends Fragment {
	private static final String TAG_PREFERENCES = "preferences";

	private PreferenceList preferenceList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Added at once, so the screen is loaded before the activity's onResume reads it. After a
		// recreation the restored child is reused.
		preferenceList = (PreferenceList) getChildFragmentManager().findFragmentByTag(TAG_PREFERENCES);
		if (preferenceList == null) {
			preferenceList = new PreferenceList();
			getChildFragmentManager().beginTransaction()
					.add(android.R.id.list_container, preferenceList, TAG_PREFERENCES).commitNow();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout frame = new FrameLayout(getActivity());
		frame.setId(android.R.id.list_container);
		return frame;
	}

	public PreferenceScreen getPreferenceScreen() {
		android.support.v7.preference.PreferenceScreen screen = preferenceList.getPreferenceScreen();
		return screen == null ? null : new PreferenceScreen(screen);
	}

	public Preference findPreference(CharSequence key) {
		android.support.v7.preference.Preference preference = preferenceList.findPreference(key);
		return preference == null ? null : new Preference(preference);
	}

	public static class PreferenceList extends PreferenceFragmentCompat {
		@Override
		public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
			addPreferencesFromResource(R.xml.preferences);
		}
	}
}
