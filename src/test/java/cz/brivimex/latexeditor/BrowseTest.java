/*
 * Drives the main screen's four browsing sections under Robolectric: recent documents, templates,
 * my documents and device storage. Each test writes real files into the app's folders. section()
 * then builds a fresh MainActivity, taps a menu row and reads the list shown in the detail pane.
 * Rows are tapped through click(), and deleteChecked() long-presses one row, taps another and runs
 * Delete from the action mode. Opening a row is checked through the intent the activity started:
 * PluginActivity with the file path and the template flag. Posted work runs only when idle()
 * drains the main looper, so every tap is followed by it.
 */
package cz.brivimex.latexeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.ActionMenuView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import cz.brivimex.latexeditor.activities.MainActivity;
import cz.brivimex.latexeditor.activities.PluginActivity;
import cz.brivimex.latexeditor.content.UpItem;
import cz.brivimex.latexeditor.databases.RecentDocumentsDatabase;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The four browsing sections of the main menu, driven from MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
	/**
	 * Set by each section() call; deleteChecked and assertOpened work on the activity from the
	 * latest call.
	 */
	private MainActivity activity;

	@Before
	public void setUp() {
		// Committed synchronously, so both flags are stored before any test builds MainActivity.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("settingsLaTeX", true).putBoolean("LaTeX", true).commit();
	}

	@Test
	public void recentDocumentsListsNewestExistingAndOpens() throws Exception {
		RecentDocumentsDatabase db = new RecentDocumentsDatabase(RuntimeEnvironment.getApplication());
		List<String> expected = new ArrayList<String>();
		// Sixteen files f00 to f15 are recorded oldest first. The expected list is newest first
		// and leaves out f00, so the test expects only the fifteen newest entries to be kept.
		for (int i = 0; i < 16; i++) {
			File f = write(new File(EditorApplication.getDocumentsFiles(), String.format("f%02d.tex", i)));
			db.addItem(f.getAbsolutePath());
			// Keeps the additions apart in time, so the newest-first order the test expects is
			// unambiguous.
			Thread.sleep(3);
			if (i > 0 && i != 14)
				expected.add(0, f.getName());
		}
		// f14 is deleted after it was recorded, so a recorded path whose file is gone must not be
		// listed.
		assertTrue(new File(EditorApplication.getDocumentsFiles(), "f14.tex").delete());

		AbsListView list = section(1);
		assertEquals(expected, names(list));
		// Row 0 is f15, the newest entry, and it opens as a normal document, not as a template.
		click(list, 0);
		assertOpened(new File(EditorApplication.getDocumentsFiles(), "f15.tex"), false);
	}

	@Test
	public void templatesBrowseOpenAndDelete() throws Exception {
		File templates = EditorApplication.getDocumentsTemplateFiles();
		File letter = write(new File(templates, "letter.tex"));
		File sub = new File(templates, "sub");
		write(new File(sub, "inner.tex"));

		AbsListView list = section(2);
		// Folders come before files, so sub is row 0.
		assertEquals(Arrays.asList("sub", "letter.tex"), names(list));
		click(list, 0);
		// Inside a folder row 0 is an UpItem, and tapping it goes back to the parent.
		assertTrue(list.getAdapter().getItem(0) instanceof UpItem);
		assertEquals("inner.tex", names(list).get(1));
		click(list, 0);
		assertEquals(Arrays.asList("sub", "letter.tex"), names(list));

		click(list, 1);
		// Template rows open with the template flag set.
		assertOpened(letter, true);

		// Selects letter.tex and the folder sub together; Delete removes the folder with its
		// contents.
		deleteChecked(list, 1, 0);
		assertFalse(letter.exists());
		assertFalse(sub.exists());
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void myDocumentsShowsProjectsOpensAndDeletes() throws Exception {
		File docs = EditorApplication.getDocumentsFiles();
		File paper = write(new File(docs, "paper/paper.tex"));
		write(new File(docs, "paper/intro.tex"));
		write(new File(docs, "notes/todo.tex"));
		File loose = write(new File(docs, "loose.tex"));

		AbsListView list = section(3);
		// paper holds a file named after the folder. The expected order puts the plain folder
		// notes first, then loose.tex and paper.
		assertEquals(Arrays.asList("notes", "loose.tex", "paper"), names(list));
		click(list, 0);
		assertEquals(2, list.getAdapter().getCount());
		click(list, 0);
		assertEquals(Arrays.asList("notes", "loose.tex", "paper"), names(list));

		click(list, 2);
		// Tapping paper opens paper/paper.tex, not the folder.
		assertOpened(paper, false);

		// Deletes the whole paper folder and loose.tex, leaving only notes.
		deleteChecked(list, 2, 1);
		assertFalse(paper.getParentFile().exists());
		assertFalse(loose.exists());
		assertEquals(Arrays.asList("notes"), names(list));
	}

	@Test
	public void deviceStorageListsClaimedFilesAndOpens() throws Exception {
		File root = Environment.getExternalStoragePublicDirectory("");
		File doc = write(new File(root, "doc.tex"));
		write(new File(root, "readme.txt"));

		AbsListView list = section(4);
		List<String> names = names(list);
		assertTrue(names.contains("doc.tex"));
		// Only the .tex file at the storage root is expected in the list.
		assertFalse(names.contains("readme.txt"));
		click(list, names.indexOf("doc.tex"));
		assertOpened(doc, false);
	}

	/** Starts the app, taps the main menu row and returns the list shown in the detail pane. */
	private AbsListView section(int position) {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView menu = activity.findViewById(R.id.list_view_main_menu);
		// The row view comes from the adapter rather than from the screen, and the position
		// doubles as the item id.
		menu.performItemClick(menu.getAdapter().getView(position, null, menu), position, position);
		idle();
		// The list is the first child of the detail fragment's root view.
		View pane = activity.getSupportFragmentManager().findFragmentById(R.id.item_detail_container).getView();
		return (AbsListView) ((ViewGroup) pane).getChildAt(0);
	}

	private void click(AbsListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		idle();
	}

	/** Long press on one item, a tap on a second, then Delete in the action mode's menu. */
	private void deleteChecked(AbsListView list, int first, int second) {
		// The long click goes straight to the listener and selects the first row; the tap that
		// follows adds the second.
		list.getOnItemLongClickListener().onItemLongClick(list,
				list.getAdapter().getView(first, null, list), first, first);
		click(list, second);
		// The action mode's menu lives outside the list, so the whole window is searched.
		ActionMenuView menuView = find(activity.getWindow().getDecorView());
		assertTrue(menuView.getMenu().performIdentifierAction(R.id.delete_item, 0));
		idle();
	}

	private static ActionMenuView find(View view) {
		// Searches depth first; the first ActionMenuView whose menu holds delete_item is returned,
		// so other toolbars are skipped.
		if (view instanceof ActionMenuView && ((ActionMenuView) view).getMenu().findItem(R.id.delete_item) != null)
			return (ActionMenuView) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ActionMenuView found = find(((ViewGroup) view).getChildAt(i));
				if (found != null)
					return found;
			}
		return null;
	}

	private void assertOpened(File file, boolean template) {
		// Takes the next intent started by the activity, so each call checks exactly one start.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(PluginActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(file.getAbsolutePath(), intent.getStringExtra(PluginActivity.EXTRA_FILE));
		// A missing template extra counts as false.
		assertEquals(template, intent.getBooleanExtra(PluginActivity.EXTRA_TEMPLATE, false));
	}

	private static List<String> names(AbsListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			names.add(list.getAdapter().getItem(i).toString());
		return names;
	}

	private static File write(File file) throws IOException {
		file.getParentFile().mkdirs();
		try (FileWriter writer = new FileWriter(file)) {
			writer.write("\\documentclass{article}\n");
		}
		return file;
	}

	private static void idle() {
		// Runs the tasks posted to the main looper so far, so taps and committed fragment
		// transactions take effect.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
