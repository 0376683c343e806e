/*
 * Checks Help.open on the fragment manager of a MainActivity set up by Robolectric. As a dialog,
 * it shows the fragment under a tag equal to its class name. Otherwise it puts the fragment into
 * the given container, replacing HomeFragment. In both modes, a fragment of that class that is
 * already present is returned instead of a new one. setUp resets two static flags and stores
 * preferences before the activity is built.
 */
package cz.brivimex.latexeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;

import cz.brivimex.latexeditor.activities.MainActivity;
import cz.brivimex.latexeditor.fragments.dialog.DialogAboutFragment;
import cz.brivimex.latexeditor.fragments.dialog.DialogInstallPackagesFragment;
import cz.brivimex.latexeditor.fragments.menu.HomeFragment;
import cz.brivimex.latexeditor.fragments.menu.TemplatesFragment;
import cz.brivimex.latexeditor.library.content.Help;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules of Help.open, on MainActivity's fragment manager. */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {
	@Before
	public void setUp() {
		// These flags are static, so they keep values from earlier tests unless reset here.
		RecoveryListDialog.closed = false;
		DialogInstallPackagesFragment.opened = false;
		// commit writes the preferences at once, so they are in place before MainActivity is
		// built.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("settingsLaTeX", true).putBoolean("LaTeX", true).commit();
	}

	private static void idle() {
		// Runs the main looper's pending tasks, so fragment transactions have finished before
		// anything is asserted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static long count(FragmentManager fm, Class<?> cls) {
		// Counts the manager's fragments that are instances of cls, to show a second open adds
		// none.
		return fm.getFragments().stream().filter(cls::isInstance).count();
	}

	@Test
	public void openShowsDialogOrFillsContainerAndReusesAPresentFragment() {
		FragmentManager fm = Robolectric.buildActivity(MainActivity.class).setup().get().getSupportFragmentManager();
		idle();
		assertTrue(fm.findFragmentById(R.id.item_detail_container) instanceof HomeFragment);
		Bundle args = new Bundle();

		// The same Bundle object becomes the fragment's arguments.
		DialogAboutFragment about = Help.open(fm, DialogAboutFragment.class, args, true, 0);
		idle();
		assertSame(args, about.getArguments());
		assertTrue(about.getDialog().isShowing());
		assertSame(about, fm.findFragmentByTag(DialogAboutFragment.class.getName()));
		// A second open returns the dialog already shown, ignoring the new Bundle.
		assertSame(about, Help.open(fm, DialogAboutFragment.class, new Bundle(), true, 0));
		idle();
		assertEquals(1, count(fm, DialogAboutFragment.class));

		// With false and a container id, the fragment replaces what the container held, so no
		// HomeFragment remains.
		TemplatesFragment templates = Help.open(fm, TemplatesFragment.class, args, false, R.id.item_detail_container);
		idle();
		assertSame(templates, fm.findFragmentById(R.id.item_detail_container));
		assertEquals(0, count(fm, HomeFragment.class));
		// Because the fragment is already present, null arguments still return it, and no second
		// one is added.
		assertSame(templates, Help.open(fm, TemplatesFragment.class, null, false, R.id.item_detail_container));
		idle();
		assertEquals(1, count(fm, TemplatesFragment.class));
	}
}
