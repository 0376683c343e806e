/*
 * Robolectric tests check two things when the main screen starts: that the application picks up
 * plugins installed from other packages, and that template files inside a plugin package are
 * copied into the documents' template folder. Each test first registers fake packages through
 * ExternalPlugin.install. It then builds MainActivity with start(), and only afterwards inspects
 * the application's plugin list, the visible view tree or the template files. setUp runs before
 * each test, clears two static flags and turns on two preferences, so the activity sees the same
 * starting state every time.
 */
package cz.brivimex.latexeditor;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cz.brivimex.latexeditor.activities.MainActivity;
import cz.brivimex.latexeditor.fragments.dialog.DialogInstallPackagesFragment;
import cz.brivimex.latexeditor.library.interfaces.EditorPlugin;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Plugins in other APKs and the templates they bring. */
@RunWith(RobolectricTestRunner.class)
public class PluginsTest {
	/**
	 * Set in setUp to the Robolectric application, cast to EditorApplication; the first test reads
	 * its plugin list.
	 */
	private EditorApplication app;

	@Before
	public void setUp() {
		// Static fields keep their values between tests run in the same class loader, so both
		// flags are cleared before every test.
		RecoveryListDialog.closed = false;
		DialogInstallPackagesFragment.opened = false;
		app = (EditorApplication) RuntimeEnvironment.getApplication();
		// commit() writes synchronously, so both values are stored before start() builds the
		// activity that reads them.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("settingsLaTeX", true)
				.putBoolean("LaTeX", true).commit();
	}

	private static MainActivity start() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Runs the tasks posted to the main looper during setup, so work queued at start has
		// finished before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private static int countShown(View view, String text) {
		// Counts 1 only for a visible TextView whose text matches exactly. isShown also checks
		// ancestors, so views under a hidden group count 0, although they are still visited.
		int n = view.isShown() && view instanceof TextView && text.contentEquals(((TextView) view).getText()) ? 1 : 0;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				n += countShown(((ViewGroup) view).getChildAt(i), text);
		return n;
	}

	/** A version-4 plugin joins the LaTeX plugin and has a Home tile; another version does not. */
	@Test
	public void pluginOfVersion4FromAnotherApkJoins() throws Exception {
		ExternalPlugin.install("ext.plugin", ExternalPlugin.class, Collections.<String, byte[]>emptyMap());
		ExternalPlugin.install("old.plugin", ExternalPlugin.Old.class, Collections.<String, byte[]>emptyMap());
		MainActivity activity = start();

		Set<String> ids = new TreeSet<String>();
		for (EditorPlugin plugin : app.getPlugins())
			ids.add(plugin.getIdentifier());
		// Compared as sorted sets, so plugin order does not matter. The set must hold exactly
		// these two names, so nothing from old.plugin may appear.
		assertEquals(new TreeSet<String>(Arrays.asList(ExternalPlugin.class.getName(),
				LaTeXEditorPlugin.class.getName())), ids);
		// Exactly one visible TextView reading External must exist anywhere under the decor view.
		assertEquals(1, countShown(activity.getWindow().getDecorView(), "External"));
	}

	/**
	 * The APK's assets/templates/ files are copied at start (sub-folders kept); an entry
	 * leading out of the folder is not; a same-sized file is kept, a differing one replaced.
	 */
	@Test
	public void templatesOfPluginApkAreCopiedAtStart() throws Exception {
		File templates = EditorApplication.getDocumentsTemplateFiles();
		// same.tex tests the size rule: old! and new! are both 4 bytes, so the old file must stay.
		// other.tex goes from 3 bytes (old) to 5 (newer), so it must be replaced.
		Files.write(new File(templates, "same.tex").toPath(), "old!".getBytes(UTF_8));
		Files.write(new File(templates, "other.tex").toPath(), "old".getBytes(UTF_8));
		// LinkedHashMap keeps the entries in the order they are put.
		Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();
		entries.put("assets/templates/letter/main.tex", "letter".getBytes(UTF_8));
		// Resolves to the templates folder's parent, so the test later checks that no outside.tex
		// appeared there.
		entries.put("assets/templates/../outside.tex", "outside".getBytes(UTF_8));
		entries.put("assets/templates/same.tex", "new!".getBytes(UTF_8));
		entries.put("assets/templates/other.tex", "newer".getBytes(UTF_8));
		// Lies outside assets/templates, so it must not be copied at all.
		entries.put("assets/other/x.tex", "x".getBytes(UTF_8));
		ExternalPlugin.install("ext.plugin", ExternalPlugin.class, entries);
		start();

		assertEquals("letter", read(new File(templates, "letter/main.tex")));
		assertFalse(new File(templates.getParentFile(), "outside.tex").exists());
		assertEquals("old!", read(new File(templates, "same.tex")));
		assertEquals("newer", read(new File(templates, "other.tex")));
		assertFalse(new File(templates, "x.tex").exists());
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), UTF_8);
	}
}
