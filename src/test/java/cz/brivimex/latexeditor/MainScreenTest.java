/*
 * Drives MainActivity under Robolectric and checks what its start-up produces: folders, default
 * preferences, the menu, the detail pane, dialogs and started intents. Each test builds the
 * activity through start(), which runs the full lifecycle and then drains the main looper so
 * posted dialogs and fragment transactions have taken effect. setUp resets the static flags of
 * RecoveryListDialog and DialogInstallPackagesFragment, which outlive a single test in the JVM,
 * and marks the LaTeX settings as done; job2 removes that mark to bring up the first-run dialog.
 * The view helpers walk the tree depth first, and the row helpers go through adapters, so rows
 * need not be laid out.
 */
package cz.brivimex.latexeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import cz.brivimex.latexeditor.activities.MainActivity;
import cz.brivimex.latexeditor.activities.PluginActivity;
import cz.brivimex.latexeditor.content.FileItem;
import cz.brivimex.latexeditor.fragments.dialog.DialogAboutFragment;
import cz.brivimex.latexeditor.fragments.dialog.DialogFirstTimeFragment;
import cz.brivimex.latexeditor.fragments.dialog.DialogInstallPackagesFragment;
import cz.brivimex.latexeditor.fragments.menu.DeviceFragment;
import cz.brivimex.latexeditor.fragments.menu.HomeFragment;
import cz.brivimex.latexeditor.fragments.menu.MyDocumentsFragment;
import cz.brivimex.latexeditor.fragments.menu.RecentDocumentsFragment;
import cz.brivimex.latexeditor.fragments.menu.TemplatesFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** The main screen from MainActivity's start. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	private EditorApplication app;
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		// These statics persist between tests, as job4 shows for closed, so each test must start
		// with the recovery list and the install dialog able to open again.
		RecoveryListDialog.closed = false;
		DialogInstallPackagesFragment.opened = false;
		app = (EditorApplication) RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// commit, not apply, so the values are stored before start() reads them.
		prefs.edit().putBoolean("settingsLaTeX", true).putBoolean("LaTeX", true).commit();
	}

	private static void idle() {
		// Robolectric's paused looper runs nothing by itself; idling runs the queued messages,
		// such as dialog shows and fragment commits, before the next assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static MainActivity start() {
		// setup() takes the activity through create, start, post-create, resume and visible, as a
		// real launch does.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		return activity;
	}

	private static Fragment detail(MainActivity activity) {
		// Whatever fragment last replaced the detail container is returned, or null if none is
		// there.
		return activity.getSupportFragmentManager().findFragmentById(R.id.item_detail_container);
	}

	/** The first visible view under root that shows exactly this text. */
	static View withText(View root, String text) {
		// isShown is false if this view or any ancestor is not visible, so text in the closed menu
		// is skipped; contentEquals lets styled text match its plain string.
		if (root instanceof TextView && text.contentEquals(((TextView) root).getText()) && root.isShown())
			return root;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = withText(((ViewGroup) root).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	/**
	 * Unlike withText, this has no visibility check, and root itself is returned when it already
	 * has the wanted type.
	 */
	static <T extends View> T find(View root, Class<T> cls) {
		if (cls.isInstance(root))
			return cls.cast(root);
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T found = find(((ViewGroup) root).getChildAt(i), cls);
				if (found != null)
					return found;
			}
		return null;
	}

	private static void click(View root, String text) {
		View button = withText(root, text);
		// A failure names the missing text rather than ending in a NullPointerException.
		assertNotNull("no view shows " + text, button);
		// performClick returns true only when a click listener is set, so a dead button fails
		// here.
		assertTrue(button.performClick());
		idle();
	}

	/** Taps row position of a list or grid through its own row view. */
	private static void tapRow(AbsListView list, int position) {
		// Passing no convertView makes the adapter build a fresh row, so the tap works even for
		// rows the list has not laid out.
		View row = list.getAdapter().getView(position, null, list);
		list.performItemClick(row, position, list.getAdapter().getItemId(position));
		idle();
	}

	private static List<String> rowTexts(AbsListView list) {
		List<String> texts = new ArrayList<String>();
		Adapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
			texts.add(find(adapter.getView(i, null, list), TextView.class).getText().toString());
		return texts;
	}

	private static int positionOf(AbsListView list, File file) {
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (file.getPath().equals(((FileItem) list.getAdapter().getItem(i)).getContent()))
				return i;
		// Throwing instead of returning -1 makes a missing entry fail with its path.
		throw new AssertionError("not listed: " + file);
	}

	private static View dialogView(Dialog dialog) {
		// The decor view is the root of the dialog's window, so all of its text views can be
		// searched.
		return dialog.getWindow().getDecorView();
	}

	@Test
	public void job1_startMakesFoldersSetsDefaultsShowsMenuAndHome() {
		MainActivity activity = start();

		File documents = EditorApplication.getDocumentsFiles();
		assertTrue(documents.isDirectory());
		assertEquals(new File(documents, ".recovery"), EditorApplication.getDocumentsRecoveryFiles());
		assertTrue(EditorApplication.getDocumentsRecoveryFiles().isDirectory());
		assertEquals(new File(documents, ".templates"), EditorApplication.getDocumentsTemplateFiles());
		assertTrue(EditorApplication.getDocumentsTemplateFiles().isDirectory());

		assertEquals(documents.getPath(), prefs.getString("defaultDirectory", null));
		// With no stored value, the TeXMF root defaults to the absolute path of the app's external
		// files folder.
		assertEquals(app.getExternalFilesDir("").getAbsolutePath(), prefs.getString("texmf_root", null));
		assertEquals(prefs.getString("texmf_root", null), app.getTeXMFRootDirectory());
		assertTrue(prefs.contains("get_packages_online"));
		assertTrue(prefs.getBoolean("get_packages_online", false));

		assertEquals("LaTeX Editor", activity.getSupportActionBar().getTitle());
		// The sliding menu starts closed over the Home pane.
		ListView menu = (ListView) activity.findViewById(R.id.list_view_main_menu);
		// The menu is closed at start, so its list is not shown even though its adapter already
		// holds all five rows.
		assertFalse(menu.isShown());
		assertEquals(5, menu.getAdapter().getCount());
		assertEquals(activity.getString(R.string.main_menu_create_name), rowTexts(menu).get(0));
		assertEquals(activity.getString(R.string.main_menu_storage_name), rowTexts(menu).get(4));
		assertTrue(detail(activity) instanceof HomeFragment);
		assertTrue(detail(activity).getView().isShown());
	}

	@Test
	public void job2_firstRunPicksTeXMFRootAndNextContinues() {
		prefs.edit().remove("settingsLaTeX").commit();
		// The folder sits under the default TeXMF root, where the chooser opens, and is made
		// before start so it is listed.
		File picked = new File(prefs.getString("texmf_root", null), "picked");
		assertTrue(picked.mkdirs());
		MainActivity activity = start();

		DialogFirstTimeFragment first = (DialogFirstTimeFragment) activity.getSupportFragmentManager()
				.findFragmentByTag(DialogFirstTimeFragment.class.getName());
		assertTrue(first.getDialog().isShowing());
		// The dialog cannot be cancelled, so the first run can only be left through Next.
		assertFalse(first.isCancelable());

		first.getView().findViewById(R.id.formPath).performClick();
		idle();
		Dialog chooser = ShadowDialog.getLatestDialog();
		assertTrue(chooser instanceof FileDialog);
		assertTrue(chooser.isShowing());
		ListView folders = (ListView) dialogView(chooser).findViewById(R.id.file_list);
		// Tapping the folder's row selects it; Select then confirms the choice and closes the
		// chooser.
		tapRow(folders, positionOf(folders, picked));
		click(dialogView(chooser), activity.getString(R.string.action_select));
		assertFalse(chooser.isShowing());

		assertEquals(picked.getPath(), prefs.getString("texmf_root", null));
		assertEquals(picked.getPath(), app.getTeXMFRootDirectory());
		assertEquals(picked.getPath(), ((TextView) first.getView().findViewById(R.id.formPath)).getText().toString());
		// Choosing a root only stores the path; settingsLaTeX stays false until Next is pressed.
		assertFalse(prefs.getBoolean("settingsLaTeX", false));

		click(first.getView(), activity.getString(R.string.label_next));
		assertNull(activity.getSupportFragmentManager().findFragmentByTag(DialogFirstTimeFragment.class.getName()));
		assertTrue(prefs.getBoolean("settingsLaTeX", false));
	}

	@Test
	public void job4_recoveryListOpensAFileAndRemovesAll() throws Exception {
		File recovery = EditorApplication.getDocumentsRecoveryFiles();
		File lost = new File(recovery, "lost.tex");
		assertTrue(lost.createNewFile());
		// The folder in the recovery directory is left out of the list, which is why the count
		// below is 1.
		assertTrue(new File(recovery, "folder").mkdir());
		MainActivity activity = start();

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertNotNull(withText(dialogView(dialog), activity.getString(R.string.recovery_list_dialog_files_to_recover)));
		ListView list = find(dialogView(dialog), ListView.class);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(lost.getPath(), ((FileItem) list.getAdapter().getItem(0)).getContent());
		tapRow(list, 0);
		assertFalse(dialog.isShowing());
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(PluginActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(lost.getAbsolutePath(), intent.getStringExtra(PluginActivity.EXTRA_FILE));
		assertTrue(intent.getBooleanExtra(PluginActivity.EXTRA_RECOVERY, false));
		assertEquals(app.getDefaultPlugin().getIdentifier(), intent.getStringExtra(PluginActivity.EXTRA_PLUGIN));

		// Once closed, the list is not shown again in this process.
		start();
		// No new dialog appears on this start, so the latest one is still the closed dialog.
		assertTrue(ShadowDialog.getLatestDialog() == dialog);

		// Clearing the flag lets the list show again on the next start.
		RecoveryListDialog.closed = false;
		start();
		dialog = ShadowDialog.getLatestDialog();
		click(dialogView(dialog), activity.getString(R.string.recovery_list_dialog_remove_all));
		assertFalse(dialog.isShowing());
		assertTrue(recovery.isDirectory());
		// Remove all empties the recovery directory, including the subfolder, but keeps the
		// directory itself.
		assertEquals(0, recovery.list().length);
	}

	@Test
	public void job6_mainMenuSectionsSwitchTheDetailPane() {
		MainActivity activity = start();
		ListView menu = (ListView) activity.findViewById(R.id.list_view_main_menu);
		Class<?>[] sections = { HomeFragment.class, RecentDocumentsFragment.class, TemplatesFragment.class,
				MyDocumentsFragment.class, DeviceFragment.class };
		// The order visits every section and ends back on Home, and each step checks that only one
		// fragment sits in the container, so sections replace one another instead of stacking.
		for (int i : new int[] { 1, 2, 3, 4, 0 }) {
			tapRow(menu, i);
			Fragment shown = detail(activity);
			assertEquals(sections[i], shown.getClass());
			assertTrue(shown.getView().isShown());
			assertEquals(1, activity.getSupportFragmentManager().getFragments().stream()
					.filter(f -> f.getId() == R.id.item_detail_container).count());
		}
		// The home button opens the sliding menu and closes it again; its listeners keep MainActivity's state.
		for (boolean open : new boolean[] { true, false }) {
			// The home item toggles the menu: the first press opens it and the second closes it.
			assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
			idle();
			assertEquals(open, menu.isShown());
			Bundle state = new Bundle();
			// The saved state must mirror the menu's visibility so a recreated activity can
			// restore it.
			activity.onSaveInstanceState(state);
			assertEquals(open, state.getBoolean(MainActivity.STATE_IS_MENU_OPENED));
		}
	}

	@Test
	public void job7_homeTilesOpenANewDocumentOrTheDeveloperPage() {
		MainActivity activity = start();
		AbsListView grid = find(detail(activity).getView(), AbsListView.class);
		int count = grid.getAdapter().getCount();
		// One tile per plugin plus a final "more" tile, which opens the developer page.
		assertEquals(app.getPlugins().size() + 1, count);
		List<String> tiles = rowTexts(grid);
		assertTrue(tiles.contains(app.getDefaultPlugin().getName()));
		assertEquals(activity.getString(R.string.home_more), tiles.get(count - 1));

		tapRow(grid, tiles.indexOf(app.getDefaultPlugin().getName()));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(PluginActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(app.getDefaultPlugin().getIdentifier(), intent.getStringExtra(PluginActivity.EXTRA_PLUGIN));
		// A new document carries no file extra, unlike an intent opened from the recovery list.
		assertFalse(intent.hasExtra(PluginActivity.EXTRA_FILE));

		tapRow(grid, count - 1);
		intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		// Only the scheme is checked, not the address of the page.
		assertEquals("https", intent.getData().getScheme());
	}

	@Test
	public void job13_aboutShowsNameAndVersion() throws Exception {
		MainActivity activity = start();
		assertTrue(shadowOf(activity).clickMenuItem(R.id.action_about));
		idle();
		DialogFragment about = (DialogFragment) activity.getSupportFragmentManager()
				.findFragmentByTag(DialogAboutFragment.class.getName());
		View shown = dialogView(about.getDialog());
		// The version name is read from the package manager, as the dialog's text is expected to
		// show it.
		String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
		assertFalse(version.isEmpty());
		assertNotNull(withText(shown, "LaTeX Editor"));
		assertNotNull(withText(shown, activity.getString(R.string.dialog_about_version, version)));
		click(shown, activity.getString(R.string.dialog_about_close));
		// After closing, the fragment may have dropped its dialog or only hidden it; either is
		// accepted.
		assertFalse(about.getDialog() != null && about.getDialog().isShowing());
	}
}
