package cz.brivimex.latexeditor;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import cz.brivimex.latexeditor.activities.MainActivity;
import cz.brivimex.latexeditor.activities.PluginActivity;
import cz.brivimex.latexeditor.controls.codetext.CodeText;
import cz.brivimex.latexeditor.controls.codetext.LaTeXSpannableStringBuilder;
import cz.brivimex.latexeditor.fragments.dialog.DialogChooseAndInsertBlockFragment;
import cz.brivimex.latexeditor.fragments.dialog.DialogInsertAsDocumentFragment;
import cz.brivimex.latexeditor.fragments.dialog.DialogInsertAsFileFragment;
import cz.brivimex.latexeditor.fragments.dialog.DialogInsertElementFragment;
import cz.brivimex.latexeditor.fragments.dialog.DialogOpenPluginFragment;

import java.io.File;
import java.io.FileWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Insert and a long press on a plugin block in the editor, with BlockPlugin as the
 * plugin from another APK.
 */
@RunWith(RobolectricTestRunner.class)
public class InsertTest {
	private MainActivity main;
	private EditorApplication app;

	@Before
	public void setUp() throws Exception {
		app = (EditorApplication) RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean(EditorApplication.PREF_LATEX_SETTINGS, true)
				.putBoolean(EditorApplication.PREF_LATEX_PACKAGES, true).commit();
		BlockPlugin.withBlocks = true;
		BlockPlugin.install(app);
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@Test
	public void insert() throws Exception {
		String chapter = write(new File(EditorApplication.getDocumentsFiles(), "chapter.tex"), "c");
		write(new File(EditorApplication.getDocumentsFiles(), "picture.tikz"), "p");
		String notes = write(new File(Environment.getExternalStoragePublicDirectory(""), "notes.tex"), "n");
		PluginActivity editor = open(write(new File(EditorApplication.getDocumentsFiles(), "main.tex"), "AB"));
		CodeText code = find(editor.getWindow().getDecorView(), CodeText.class, null);
		assertEquals("AB", code.getText().toString());

		// An existing document as its text, \input or \include, at the cursor.
		String[][] forms = { { "Plain text", "c" }, { "\\input", "\\input{%s}" }, { "\\include", "\\include{%s}" } };
		for (String[] form : forms) {
			View dialog = choose(editor, code, "Document", DialogInsertAsDocumentFragment.class);
			find(dialog, RadioButton.class, form[0]).performClick();
			clickRow(dialog, "chapter.tex");
			assertEquals("A" + String.format(form[1], chapter) + "B", code.getText().toString());
		}
		// A file from the device.
		View dialog = choose(editor, code, "File", DialogInsertAsFileFragment.class);
		find(dialog, RadioButton.class, "\\input").performClick();
		clickRow(dialog, "notes.tex");
		assertEquals("A\\input{" + notes + "}B", code.getText().toString());

		// A new document of a plugin without blocks: opened for a result that lands at the cursor.
		BlockPlugin.withBlocks = false;
		choose(editor, code, "New picture document", null);
		IntentForResult started = shadowOf(editor).getNextStartedActivityForResult();
		assertEquals(BlockPlugin.class.getName(), started.intent.getStringExtra(PluginActivity.EXTRA_PLUGIN));
		assertEquals("", result(editor, started, "pic"));
		assertEquals("ApicB", code.getText().toString());

		// With blocks, the chosen block goes in and the new document's result inside it.
		BlockPlugin.withBlocks = true;
		clickRow(choose(editor, code, "New picture document", DialogChooseAndInsertBlockFragment.class), "\\begin{tikzpicture} \\end{tikzpicture}");
		assertEquals("A\\begin{tikzpicture}\n\\end{tikzpicture}B", code.getText().toString());
		assertEquals("", result(editor, shadowOf(editor).getNextStartedActivityForResult(), "\\draw;\n"));
		assertEquals("A\\begin{tikzpicture}\n\\draw;\n\\end{tikzpicture}B", code.getText().toString());
		clickRow(choose(editor, code, "New picture document", DialogChooseAndInsertBlockFragment.class), "<< >>");
		assertEquals("A<<>>B", code.getText().toString());
		// A document of a plugin with blocks goes inside the chosen block.
		dialog = choose(editor, code, "Document", DialogInsertAsDocumentFragment.class);
		find(dialog, RadioButton.class, "Plain text").performClick();
		clickRow(dialog, "picture.tikz");
		clickRow(dialog(editor, DialogChooseAndInsertBlockFragment.class), "@@ @@");
		assertEquals("A@@p@@B", code.getText().toString());
	}

	@Test
	public void longPressOnBlock() throws Exception {
		PluginActivity editor = open(write(new File(EditorApplication.getDocumentsFiles(), "main.tex"),
				"x\n\\begin{tikzpicture}\n\\draw;\n\\end{tikzpicture}\ny <<one>> z @@two@@ w"));
		CodeText code = find(editor.getWindow().getDecorView(), CodeText.class, null);
		// Inside a begin/end block, a start/end block and a block between equal elements: the
		// plugin opens with the block's inside, and its result replaces that inside.
		String[][] cases = { { "draw", "\n\\draw;\n", "\n\\fill;\n" }, { "one", "one", "1" }, { "two", "two", "2" } };
		for (String[] c : cases) {
			longPress(code, code.getText().toString().indexOf(c[0]) + 1);
			View dialog = dialog(editor, DialogOpenPluginFragment.class);
			assertNotNull(find(dialog, TextView.class, "Open this block in Pictures?"));
			find(dialog, TextView.class, "Open").performClick();
			IntentForResult started = shadowOf(editor).getNextStartedActivityForResult();
			assertEquals(BlockPlugin.class.getName(), started.intent.getStringExtra(PluginActivity.EXTRA_PLUGIN));
			assertEquals(c[1], result(editor, started, c[2]));
		}
		assertEquals("x\n\\begin{tikzpicture}\n\\fill;\n\\end{tikzpicture}\ny <<1>> z @@2@@ w", code.getText().toString());
	}

	/**
	 * What CodeText's long-press timer does with the span under the finger. Robolectric's LEGACY
	 * graphics cannot map touch coordinates to a text offset, so the offset is given.
	 */
	private static void longPress(CodeText code, int offset) {
		code.getText().getSpans(offset, offset, LaTeXSpannableStringBuilder.LongClickableSpan.class)[0].onLongClick(code);
		idle();
	}

	/**
	 * Runs the editor started for a result, replaces its text, leaves it and hands its result
	 * back. Returns the text it showed.
	 */
	private static String result(PluginActivity editor, IntentForResult started, String text) {
		PluginActivity other = start(started.intent);
		CodeText code = find(other.getWindow().getDecorView(), CodeText.class, null);
		String shown = code.getText().toString();
		code.setContent(text);
		idle();
		other.onBackPressed();
		shadowOf(editor).receiveResult(started.intent, shadowOf(other).getResultCode(), shadowOf(other).getResultIntent());
		idle();
		return shown;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String write(File file, String text) throws Exception {
		try (FileWriter writer = new FileWriter(file)) {
			writer.write(text);
		}
		return file.getAbsolutePath();
	}

	private PluginActivity open(String path) {
		PluginActivity.open(main, app.getDefaultPlugin(), new File(path));
		return start(shadowOf(main).getNextStartedActivity());
	}

	private static PluginActivity start(Intent intent) {
		PluginActivity activity = Robolectric.buildActivity(PluginActivity.class, intent).setup().get();
		idle();
		return activity;
	}

	/** Resets the editor to "AB" with the cursor between, then Insert and the given entry. */
	private static View choose(PluginActivity editor, CodeText code, String entry, Class<?> next) {
		code.setContent("AB");
		code.setSelection(1);
		idle();
		shadowOf(editor).clickMenuItem(R.id.insert_item);
		clickRow(dialog(editor, DialogInsertElementFragment.class), entry);
		return next == null ? null : dialog(editor, next);
	}

	/** The shown dialog of the DialogFragment of that class. */
	static View dialog(PluginActivity editor, Class<?> cls) {
		idle();
		DialogFragment fragment = (DialogFragment) editor.getSupportFragmentManager().findFragmentByTag(cls.getName());
		return fragment.getDialog().getWindow().getDecorView();
	}

	/** Clicks the row of the dialog's list that shows the text. */
	static void clickRow(View dialog, String text) {
		ListView list = find(dialog, ListView.class, null);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (find(row, TextView.class, text) != null) {
				list.performItemClick(row, i, i);
				idle();
				return;
			}
		}
		throw new AssertionError("no row " + text);
	}

	/** The first view of the class (a TextView showing exactly the text, if given), depth first. */
	static <T extends View> T find(View view, Class<T> cls, String text) {
		if (cls.isInstance(view) && (text == null || ((TextView) view).getText().toString().equals(text)))
			return cls.cast(view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), cls, text);
				if (found != null)
					return found;
			}
		return null;
	}
}
