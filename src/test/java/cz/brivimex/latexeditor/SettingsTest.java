/*
 * A Robolectric test opens the settings activity and checks that four preference titles are on
 * screen. It then edits the TeXMF root through that preference's dialog and confirms the
 * application reports the new path. The activity's static currentSettings is cleared before each
 * test, so the later check that startup sets it cannot pass on a leftover value.
 */
package cz.brivimex.latexeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;

import cz.brivimex.latexeditor.activities.SettingsActivity;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The settings screen from SettingsActivity's start. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	@Before
	public void setUp() {
		SettingsActivity.currentSettings = null;
	}

	@Test
	public void job12_settingsListsPreferencesAndTeXMFRootReachesTheApp() {
		EditorApplication app = (EditorApplication) RuntimeEnvironment.getApplication();
		SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(activity, SettingsActivity.currentSettings);
		View screen = activity.getWindow().getDecorView();
		for (int title : new int[] { R.string.pref_texmf_root_title, R.string.pref_default_directory_title,
				R.string.pref_get_packages_online_title, R.string.pref_path_to_packages_title })
			assertNotNull(MainScreenTest.withText(screen, activity.getString(title)));

		View row = MainScreenTest.withText(screen, activity.getString(R.string.pref_texmf_root_title));
		// The matched title view need not have its own listener; climbing through parents finds
		// the clickable preference row. The loop assumes some ancestor has a listener.
		while (!row.hasOnClickListeners())
			row = (View) row.getParent();
		assertTrue(row.performClick());
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment edit = null;
		// Searches fragments three levels down and keeps the last DialogFragment found. If there
		// is none, edit stays null and the next line fails with a NullPointerException.
		for (Fragment f : activity.getSupportFragmentManager().getFragments())
			for (Fragment child : f.getChildFragmentManager().getFragments())
				for (Fragment dialog : child.getFragmentManager().getFragments())
					if (dialog instanceof DialogFragment)
						edit = (DialogFragment) dialog;
		assertTrue(edit.getDialog().isShowing());
		// A path under the app's files directory; it is typed into the dialog's android.R.id.edit
		// field, and button1 is the dialog's positive button.
		String root = new File(app.getFilesDir(), "texmf-new").getPath();
		((EditText) edit.getDialog().findViewById(android.R.id.edit)).setText(root);
		assertTrue(edit.getDialog().findViewById(android.R.id.button1).performClick());
		shadowOf(Looper.getMainLooper()).idle();

		// The value is read back from the application, not from the preference, which shows the
		// setting reached the app.
		assertEquals(root, app.getTeXMFRootDirectory());
	}
}
