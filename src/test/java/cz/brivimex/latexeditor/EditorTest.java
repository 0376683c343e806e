/*
 * Runs PluginActivity the way the main screen starts it and checks editing end to end. Each test
 * writes documents into the app's folders and calls open(). open() has PluginActivity.open start
 * an intent from MainActivity and then builds the activity from that intent. The test then drives
 * it through menu items, dialog buttons, typed text and Back. Dialogs are found by their
 * class-name tag, the same tag Help.open uses, and views by a depth-first search over shown views.
 * Results are checked on disk and in started intents: saved files, recovery copies and the
 * documents opened next.
 */
package cz.brivimex.latexeditor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import cz.brivimex.latexeditor.activities.MainActivity;
import cz.brivimex.latexeditor.activities.PluginActivity;
import cz.brivimex.latexeditor.controls.codetext.CodeText;
import cz.brivimex.latexeditor.controls.codetext.LaTeXSpannableStringBuilder.LongClickableSpan;
import cz.brivimex.latexeditor.databases.RecentDocumentsDatabase;
import cz.brivimex.latexeditor.fragments.dialog.*;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The editor: PluginActivity started through PluginActivity.open from the
 * main screen, driven through its menu, dialogs, editor and Back.
 */
@RunWith(RobolectricTestRunner.class)
public class EditorTest {
	private MainActivity main;
	private EditorApplication app;
	private File docs;

	@Before
	public void setUp() {
		// Committed before MainActivity is built below, so the activity reads both flags.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("settingsLaTeX", true).putBoolean("LaTeX", true).commit();
		// These static fields are set before any activity is built, so every test starts with the
		// same values.
		RecoveryListDialog.closed = true;
		DialogInstallPackagesFragment.opened = false;
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The application supplies the default plugin used by open() and the plugin list job24
		// compares against.
		app = (EditorApplication) main.getApplication();
		docs = EditorApplication.getDocumentsFiles();
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static File write(File file, String text) throws Exception {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes("UTF-8"));
		return file;
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	/**
	 * file may be null for a new empty document; recovery and template are passed on to
	 * PluginActivity.open.
	 */
	private PluginActivity open(File file, boolean recovery, boolean template) {
		PluginActivity.open(main, app.getDefaultPlugin(), file, recovery, template);
		// PluginActivity.open only starts an activity from main; the started intent is then used
		// to build the editor.
		return start(shadowOf(main).getNextStartedActivity());
	}

	private static PluginActivity start(Intent intent) {
		assertEquals(PluginActivity.class.getName(), intent.getComponent().getClassName());
		// setup() runs create, start and resume, and idle() lets the work posted during them
		// finish.
		PluginActivity a = Robolectric.buildActivity(PluginActivity.class, intent).setup().get();
		idle();
		return a;
	}

	private static <T extends View> T find(View v, Class<T> cls, String text) {
		// Only shown views match, so hidden pages and closed drawers are skipped. A non-null text
		// must equal the TextView's text.
		if (cls.isInstance(v) && v.isShown() && (text == null || text.equals(((TextView) v).getText().toString())))
			return cls.cast(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T t = find(((ViewGroup) v).getChildAt(i), cls, text);
				if (t != null) return t;
			}
		return null;
	}

	private static CodeText editor(PluginActivity a) {
		return find(a.getWindow().getDecorView(), CodeText.class, null);
	}

	/** Types at the end of the editor text as the keyboard would. */
	private static void type(PluginActivity a, String text) {
		// Appending to the Editable passes through its text watchers as typing would. idle() then
		// runs the posted work, which in job17 writes the recovery copy.
		editor(a).getText().append(text);
		idle();
	}

	private static void menu(PluginActivity a, int id) {
		shadowOf(a).clickMenuItem(id);
		idle();
	}

	private static <T extends DialogFragment> T dialog(PluginActivity a, Class<T> cls) {
		// Returns null if no dialog of that class is open.
		return cls.cast(a.getSupportFragmentManager().findFragmentByTag(cls.getName()));
	}

	private static void tap(AbsListView list, int position) {
		// getChildAt takes the on-screen child, so position must be a visible row.
		list.performItemClick(list.getChildAt(position), position, position);
		idle();
	}

	private static void click(View view) {
		view.performClick();
		idle();
	}

	/** Save as: the row of the target, then the name (and folder) in the create dialog and its button. */
	private static void saveAs(PluginActivity a, int row, String name, String folder) {
		menu(a, R.id.action_save_as);
		// Row 0 saves as a template, row 1 as a document in its own folder and row 2 as a file in
		// a given folder, as job16 checks.
		tap((AbsListView) dialog(a, DialogSaveAsFragment.class).getDialog().findViewById(R.id.list_view_main_menu), row);
		// The create dialog opened by the tap is the newest dialog.
		Dialog d = ShadowDialog.getLatestDialog();
		((TextView) d.findViewById(R.id.formName)).setText(name);
		// A null folder leaves the folder field as it is.
		if (folder != null)
			((TextView) d.findViewById(R.id.formPath)).setText(folder);
		click(d.findViewById(R.id.buttonCreateFile));
	}

	private static File[] recoveryCopies() {
		// Each copy is a folder whose name is repeated in its .tex file, as job17 reads it.
		return EditorApplication.getDocumentsRecoveryFiles().listFiles();
	}

	@Test
	public void job14OpenDocumentNewTemplateAndRecovered() throws Exception {
		File doc = write(new File(docs, "open/open.tex"), "\\section{A}\nText");
		PluginActivity a = open(doc, false, false);
		CodeText text = editor(a);
		assertEquals("\\section{A}\nText", text.getText().toString());
		// The first span covers "\section": its end, 8, is the command's length, and its colour
		// differs from black.
		CharacterStyle command = text.getText().getSpans(0, text.length(), CharacterStyle.class)[0];
		assertEquals(8, text.getText().getSpanEnd(command)); // "\\section" is coloured
		TextPaint paint = new TextPaint();
		command.updateDrawState(paint);
		assertNotEquals(Color.BLACK, paint.getColor());
		// Opening a file records it in the recent documents.
		assertNotNull(new RecentDocumentsDatabase(a).getItem(doc.getAbsolutePath()));

		// A null file opens an empty new document.
		assertEquals("", editor(open(null, false, false)).getText().toString());

		File template = write(new File(EditorApplication.getDocumentsTemplateFiles(), "t/t.tex"), "T");
		a = open(template, false, true);
		assertEquals("T", editor(a).getText().toString());
		type(a, "x");
		// Save on a template leaves the template file unchanged and asks for a target in the Save
		// As dialog.
		menu(a, R.id.action_save);
		assertEquals("T", read(template));
		assertNotNull(dialog(a, DialogSaveAsFragment.class));

		File recovered = write(new File(EditorApplication.getDocumentsRecoveryFiles(), "1/1.tex"), "R");
		a = open(recovered, true, false);
		assertEquals("R", editor(a).getText().toString());
		// Row 1 saves the recovered text as docs/fromrec/fromrec.tex, and the recovery folder it
		// came from is then removed.
		saveAs(a, 1, "fromrec", null);
		assertEquals("R", read(new File(docs, "fromrec/fromrec.tex")));
		assertFalse(recovered.getParentFile().exists());
	}

	@Test
	public void job15SectionsDrawer() throws Exception {
		PluginActivity a = open(write(new File(docs, "s/s.tex"), "\\section{One}\ntext\n\\subsection{Two}\nmore"), false, false);
		AbsListView list = (AbsListView) a.findViewById(R.id.list_view_left_menu);
		// The drawer starts closed over the editor; a right swipe on the editor page opens it.
		assertFalse(list.isShown());
		assertTrue(editor(a).isShown());
		View window = a.getWindow().getDecorView();
		// A swipe from x 20 to x 200 at y 300 on the editor page opens the sections drawer.
		window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 300, 0));
		window.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 200, 300, 0));
		window.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 200, 300, 0));
		idle();
		assertTrue(list.isShown());
		// One row per sectioning command, titled with its argument.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("One", ((TextView) list.getChildAt(0)).getText().toString());
		assertEquals("Two", ((TextView) list.getChildAt(1)).getText().toString());
		tap(list, 1);
		// \subsection starts at 19: "\section{One}" is 13 characters, then "\n" adds 1, "text" 4
		// and "\n" 1.
		assertEquals(19, editor(a).getSelectionStart());
	}

	@Test
	public void job16SaveAndSaveAs() throws Exception {
		File doc = write(new File(docs, "d/d.tex"), "D");
		PluginActivity a = open(doc, false, false);
		type(a, "1");
		menu(a, R.id.action_save);
		// Save writes "D" plus the typed "1" back to the opened file.
		assertEquals("D1", read(doc));

		saveAs(a, 1, "asdoc", null);
		assertEquals("D1", read(new File(docs, "asdoc/asdoc.tex")));
		saveAs(a, 0, "astpl", null);
		assertEquals("D1", read(new File(EditorApplication.getDocumentsTemplateFiles(), "astpl/astpl.tex")));
		File folder = new File(docs, "files");
		folder.mkdirs();
		// A file target writes asfile.tex straight into the folder, without the subfolder that the
		// document and template targets get.
		saveAs(a, 2, "asfile", folder.getPath());
		assertEquals("D1", read(new File(folder, "asfile.tex")));
	}

	@Test
	public void job16OverwriteAsksAndEmptyNameRefused() throws Exception {
		File existing = write(new File(docs, "x/x.tex"), "old");
		PluginActivity a = open(write(new File(docs, "y/y.tex"), "new"), false, false);
		saveAs(a, 1, "x", null);
		// Saving over x/x.tex leaves it untouched until the confirmation's yes button is pressed.
		assertEquals("old", read(existing));
		click(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TextView.class, a.getString(R.string.file_already_exists_yes)));
		assertEquals("new", read(existing));

		String[] before = docs.list();
		// An empty name only shows a toast and creates nothing in docs.
		saveAs(a, 1, "", null);
		assertEquals(a.getString(R.string.havent_filled_file_name), ShadowToast.getTextOfLatestToast());
		assertArrayEquals(before, docs.list());
	}

	@Test
	public void job17RecoveryCopyAndLeavePrompt() throws Exception {
		PluginActivity a = open(write(new File(docs, "r/r.tex"), "R"), false, false);
		type(a, "2");
		// One keystroke is enough to write a recovery copy holding the current text.
		File copy = recoveryCopies()[0];
		assertEquals("R2", read(new File(copy, copy.getName() + ".tex")));
		a.onBackPressed();
		Dialog prompt = ShadowDialog.getLatestDialog();
		assertTrue(prompt.isShowing());
		// Cancel closes the prompt and keeps the editor open.
		click(prompt.findViewById(R.id.button_cancel));
		assertFalse(prompt.isShowing());
		assertFalse(a.isFinishing());
		a.onBackPressed();
		// Discard finishes the activity and removes the recovery copy.
		click(ShadowDialog.getLatestDialog().findViewById(R.id.button_discard));
		assertTrue(a.isFinishing());
		assertEquals(0, recoveryCopies().length);
	}

	@Test
	public void job17PromptOnlyWhenChangedAndSaveDropsRecovery() throws Exception {
		File doc = write(new File(docs, "q/q.tex"), "Q");
		PluginActivity a = open(doc, false, false);
		Dialog last = ShadowDialog.getLatestDialog();
		// Without changes Back finishes at once; the latest dialog is still the one from before.
		a.onBackPressed();
		assertTrue(a.isFinishing());
		assertSame(last, ShadowDialog.getLatestDialog());

		a = open(doc, false, false);
		type(a, "3");
		assertEquals(1, recoveryCopies().length);
		a.onBackPressed();
		// Save in the leave prompt writes Q3 to the file, drops the recovery copy and finishes.
		click(ShadowDialog.getLatestDialog().findViewById(R.id.button_save));
		assertEquals("Q3", read(doc));
		assertEquals(0, recoveryCopies().length);
		assertTrue(a.isFinishing());
	}

	/**
	 * What CodeText's long-press timer does with the span found under the finger. Robolectric's
	 * LEGACY graphics cannot map a touch point to a text offset, so the offset is given.
	 */
	private static void longPress(CodeText text, int offset) {
		// Takes the first LongClickableSpan covering the offset and calls its long click directly.
		text.getText().getSpans(offset, offset, LongClickableSpan.class)[0].onLongClick(text);
		idle();
	}

	@Test
	public void job21LongPressOnInputOrIncludeOpensFile() throws Exception {
		File chapter = write(new File(docs, "m/chapter.tex"), "Chapter");
		File part = write(new File(docs, "m/part.tex"), "Part");
		PluginActivity a = open(write(new File(docs, "m/m.tex"), "See \\input{chapter} here\n\\include{part.tex}"), false, false);
		// Offset 12 is inside "chapter", since "See \input{" is 11 characters. The name has no
		// extension, yet it resolves to chapter.tex beside m.tex.
		longPress(editor(a), 12);
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(chapter.getAbsolutePath(), intent.getStringExtra(PluginActivity.EXTRA_FILE));
		assertEquals("Chapter", editor(start(intent)).getText().toString());
		// Offset 35 is inside "part.tex", which starts at 34, right after "See \input{chapter}
		// here\n\include{".
		longPress(editor(a), 35);
		assertEquals(part.getAbsolutePath(), shadowOf(a).getNextStartedActivity().getStringExtra(PluginActivity.EXTRA_FILE));
	}

	/** Lets the pager's page animation run: each frame draws the window, which scrolls the pager. */
	private static void animate(View root) {
		// 30 frames of 20 ms each, 600 ms of looper time in all, each followed by a draw.
		for (int i = 0; i < 30; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			root.draw(new Canvas());
		}
	}

	/** The left and right edge of the bar the slider draws, as fractions of its width. */
	private static float[] bar(View slider) {
		float[] bar = new float[2];
		// The recording Canvas keeps the edges of the last drawRect call, each divided by the
		// slider's width.
		slider.draw(new Canvas() {
			@Override
			public void drawRect(float left, float top, float right, float bottom, Paint paint) {
				bar[0] = left / slider.getWidth();
				bar[1] = right / slider.getWidth();
			}
		});
		return bar;
	}

	@Test
	public void job23HelpPages() throws Exception {
		PluginActivity a = open(null, false, false);
		menu(a, R.id.action_help);
		DialogHelpFragment help = dialog(a, DialogHelpFragment.class);
		View root = help.getDialog().getWindow().getDecorView();
		ViewPager pager = find(root, ViewPager.class, null);
		View next = root.findViewById(R.id.button_next), prev = root.findViewById(R.id.button_previous);
		View slider = root.findViewById(R.id.slider);
		String guide = a.getString(R.string.dialog_help_guide) + " - ";
		// With two help pages the bar covers half the slider: [0, 0.5] on page 0 and [0.5, 1] on
		// page 1.
		assertEquals(2, pager.getAdapter().getCount());
		// The dialog title is the guide label, then " - ", then the current page's title.
		assertEquals(guide + a.getString(R.string.latex_editor_plugin_help_inserting_files), help.getDialog().getWindow().getAttributes().getTitle());
		// Previous is hidden on the first page and Next on the last.
		assertEquals(View.INVISIBLE, prev.getVisibility());
		assertArrayEquals(new float[] { 0, 0.5f }, bar(slider), 0.01f);
		click(next);
		animate(root);
		assertEquals(1, pager.getCurrentItem());
		assertEquals(guide + a.getString(R.string.latex_editor_plugin_help_plugins), help.getDialog().getWindow().getAttributes().getTitle());
		assertEquals(View.INVISIBLE, next.getVisibility());
		assertEquals(View.VISIBLE, prev.getVisibility());
		assertArrayEquals(new float[] { 0.5f, 1 }, bar(slider), 0.01f);
		click(prev);
		animate(root);
		assertEquals(0, pager.getCurrentItem());
		assertArrayEquals(new float[] { 0, 0.5f }, bar(slider), 0.01f);
	}

	@Test
	public void job24NewDocumentChooser() throws Exception {
		PluginActivity a = open(write(new File(docs, "n/n.tex"), "N"), false, false);
		menu(a, R.id.action_new);
		AbsListView grid = find(dialog(a, DialogNewFragment.class).getDialog().getWindow().getDecorView(), AbsListView.class, null);
		// One tile per plugin, and tile 0 shows the default plugin's name.
		assertEquals(app.getPlugins().size(), grid.getAdapter().getCount());
		assertNotNull(find(grid.getChildAt(0), TextView.class, app.getDefaultPlugin().getName()));
		tap(grid, 0);
		Intent intent = shadowOf(a).getNextStartedActivity();
		// A new document starts with no file extra and an empty editor.
		assertNull(intent.getStringExtra(PluginActivity.EXTRA_FILE));
		assertEquals("", editor(start(intent)).getText().toString());
	}
}
