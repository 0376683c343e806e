/*
 * Shows the app's preferences. Before Honeycomb it loads them from XML straight into the activity;
 * from Honeycomb on it loads them through a SettingsFragment, and getPreferenceScreen and
 * findPreference go to whichever holds them. While resumed, it listens for preference changes and
 * passes a new TeXMF root to the application. A static field points at the newest created instance
 * until that instance is destroyed.
 */
package cz.brivimex.latexeditor.activities;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;

import cz.brivimex.latexeditor.EditorApplication;
import cz.brivimex.latexeditor.R;
import cz.brivimex.latexeditor.fragments.SettingsFragment;

import org.holoeverywhere.preference.Preference;
import org.holoeverywhere.preference.PreferenceActivity;
import org.holoeverywhere.preference.PreferenceScreen;

public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Cleared in onDestroy only while it still refers to that instance, so destroying an older
     * screen does not clear a newer one.
     */
    public static SettingsActivity currentSettings;
    private SettingsFragment fragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set on every create and cleared when this screen is destroyed.
        currentSettings = this;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            addPreferencesFromResource(R.xml.preferences);
        } else {
            // The fragment is assigned only on Honeycomb and later; the getters below test the
            // same version before using it.
            fragment = new SettingsFragment();
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registering in onResume and unregistering in onPause means changes are handled only
        // while this screen is in the foreground.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onDestroy() {
        if (currentSettings == this)
            currentSettings = null;
        super.onDestroy();
    }

    @Override
    public PreferenceScreen getPreferenceScreen() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? super.getPreferenceScreen() : fragment.getPreferenceScreen();
    }

    @Override
    public Preference findPreference(CharSequence key) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? super.findPreference(key) : fragment.findPreference(key);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the TeXMF root key triggers work; if the value is missing, an empty string is
        // passed on.
        if (key.equals(EditorApplication.PREF_TEXMF_ROOT)) {
            EditorApplication app = (EditorApplication)getApplication();
            app.changeTeXMFRoot(sharedPreferences.getString(EditorApplication.PREF_TEXMF_ROOT, ""));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // The up button closes this screen instead of starting a parent activity.
            case android.R.id.home:
                finish();
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }
}
