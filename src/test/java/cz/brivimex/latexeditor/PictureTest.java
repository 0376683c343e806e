package cz.brivimex.latexeditor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.Menu;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.PopupMenu;

import cz.brivimex.latexeditor.activities.MainActivity;
import cz.brivimex.latexeditor.activities.PluginActivity;
import cz.brivimex.latexeditor.fragments.dialog.DialogChoosePageFragment;
import cz.brivimex.latexeditor.fragments.dialog.DialogOpenAsPictureFragment;
import cz.brivimex.latexeditor.fragments.dialog.DialogProgressFragment;
import cz.brivimex.latexeditor.fragments.dialog.DialogSaveAsPictureFragment;
import cz.brivimex.latexeditor.fragments.dialog.DialogShareAsPictureFragment;
import cz.brivimex.latexeditor.lahtex.ExtendedMuPDF;
import cz.brivimex.latexeditor.library.content.ImageResize;
import cz.brivimex.latexeditor.library.content.ImageType;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** A page of the typeset PDF as a picture, from the editor's menu. */
@RunWith(RobolectricTestRunner.class)
public class PictureTest {
	/** Two A5 pages: a word, then a black rule over much of the page. */
	private static final String TWO_PAGES = "\\documentclass[a5paper]{article}\\pdfpagewidth=\\paperwidth"
			+ "\\pdfpageheight=\\paperheight\\pagestyle{empty}\\begin{document}one\\newpage"
			+ "\\noindent\\rule{\\textwidth}{0.8\\textheight}\\end{document}";

	private ActivityController<PluginActivity> controller;
	private PluginActivity activity;
	private File out;

	@Before
	public void setUp() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("settingsLaTeX", true).putBoolean("LaTeX", true).commit();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		File tex = new File(EditorApplication.getDocumentsFiles(), "pic/pic.tex");
		tex.getParentFile().mkdirs();
		Files.write(tex.toPath(), TWO_PAGES.getBytes("UTF-8"));
		PluginActivity.open(main, ((EditorApplication) main.getApplication()).getDefaultPlugin(), tex);
		controller = Robolectric.buildActivity(PluginActivity.class, shadowOf(main).getNextStartedActivity()).setup();
		activity = controller.get();
		idle();
		out = new File(EditorApplication.getDocumentsFiles(), "out");
		out.mkdirs();
	}

	@Test
	public void pageSavedSharedAndOpened() throws Exception {
		// The first request typesets the document; two pages bring the page chooser.
		NumberPicker pages = choosePage(R.id.action_save_picture, R.id.picture_png);
		assertEquals(2, pages.getMaxValue());
		pages.setValue(2);
		click(dialog(DialogChoosePageFragment.class), R.id.button_ok);
		Dialog save = dialog(DialogSaveAsPictureFragment.class);
		((CheckBox) save.findViewById(R.id.checkBoxRatio)).setChecked(false);
		((NumberPicker) save.findViewById(R.id.numberPickerWidth)).setValue(120);
		((NumberPicker) save.findViewById(R.id.numberPickerHeight)).setValue(200);
		File png = save(save, "page2");
		Bitmap bitmap = BitmapFactory.decodeFile(png.getPath());
		assertEquals(120, bitmap.getWidth());
		assertEquals(200, bitmap.getHeight());
		int dark = 0;
		for (int x = 0; x < 120; x++)
			for (int y = 0; y < 200; y++)
				if (Color.alpha(bitmap.getPixel(x, y)) > 128 && Color.red(bitmap.getPixel(x, y)) < 128)
					dark++;
		assertTrue("page 2's rule is drawn: " + dark, dark > 120 * 200 / 5);

		File pdf = new File(EditorApplication.getDocumentsFiles(), "pic/pic.pdf");
		choosePage(R.id.action_share_picture, R.id.picture_png);
		click(dialog(DialogChoosePageFragment.class), R.id.button_ok);
		// A recreated share dialog keeps the page's ratio.
		recreate();
		Dialog share = dialog(DialogShareAsPictureFragment.class);
		((NumberPicker) share.findViewById(R.id.numberPickerWidth)).setValue(210);
		assertEquals(298, ((NumberPicker) share.findViewById(R.id.numberPickerHeight)).getValue());
		click(share, R.id.buttonCreateFile);
		Intent send = waitForIntent();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/png", send.getType());
		Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertTrue(BitmapFactory.decodeFile(image.getPath()).getWidth() > 0);

		choosePage(R.id.action_open_picture, R.id.picture_jpg);
		click(dialog(DialogChoosePageFragment.class), R.id.button_ok);
		click(dialog(DialogOpenAsPictureFragment.class), R.id.buttonCreateFile);
		Intent view = waitForIntent();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("image/jpeg", view.getType());
		assertEquals(Uri.fromFile(new File(pdf.getPath() + ".jpg")), view.getData());
		assertTrue(new File(view.getData().getPath()).length() > 0);

		// PDF is the typeset PDF itself, so no page is asked.
		File copy = save(request(R.id.action_save_picture, R.id.picture_pdf, DialogSaveAsPictureFragment.class), "copy");
		assertNull(activity.getSupportFragmentManager().findFragmentByTag(DialogChoosePageFragment.class.getName()));
		assertEquals("copy.pdf", copy.getName());
		assertArrayEquals(Files.readAllBytes(pdf.toPath()), Files.readAllBytes(copy.toPath()));
	}

	@Test
	public void ratioBackgroundAndPdfInfo() throws Exception {
		choosePage(R.id.action_save_picture, R.id.picture_png);
		click(dialog(DialogChoosePageFragment.class), R.id.button_ok);
		Dialog save = dialog(DialogSaveAsPictureFragment.class);
		NumberPicker width = save.findViewById(R.id.numberPickerWidth);
		NumberPicker height = save.findViewById(R.id.numberPickerHeight);
		// The pickers start at the page size in points (A5: 419.5 x 595.3); the ratio box is on.
		assertEquals(419, width.getValue());
		assertEquals(595, height.getValue());
		width.setValue(210);
		assertEquals(298, height.getValue());
		// ... also in a recreated dialog.
		recreate();
		save = dialog(DialogSaveAsPictureFragment.class);
		width = save.findViewById(R.id.numberPickerWidth);
		height = save.findViewById(R.id.numberPickerHeight);
		height.setValue(100);
		assertEquals(70, width.getValue());
		((CheckBox) save.findViewById(R.id.checkBoxRatio)).setChecked(false);
		width.setValue(50);
		assertEquals(100, height.getValue());
		// Transparent background (the default) leaves the margin's pixels transparent ...
		assertEquals(0, Color.alpha(BitmapFactory.decodeFile(save(save, "clear").getPath()).getPixel(1, 1)));
		// ... and without it the page is on white.
		choosePage(R.id.action_save_picture, R.id.picture_png);
		click(dialog(DialogChoosePageFragment.class), R.id.button_ok);
		save = dialog(DialogSaveAsPictureFragment.class);
		((CheckBox) save.findViewById(R.id.checkBoxBackground)).setChecked(false);
		assertEquals(Color.WHITE, BitmapFactory.decodeFile(save(save, "white").getPath()).getPixel(1, 1));

		// A folder that is not there: SVG and PDF fail, and no file is reported.
		File missing = new File(out, "missing");
		choosePage(R.id.action_save_picture, R.id.picture_svg);
		click(dialog(DialogChoosePageFragment.class), R.id.button_ok);
		failToSave(dialog(DialogSaveAsPictureFragment.class), missing);
		failToSave(request(R.id.action_save_picture, R.id.picture_pdf, DialogSaveAsPictureFragment.class), missing);

		// PDF_INFO reads the page count and the size of the chosen page; a file that is no PDF fails.
		File pdf = new File(EditorApplication.getDocumentsFiles(), "pic/pic.pdf");
		ExtendedMuPDF info = new ExtendedMuPDF(pdf.getPath(), ImageType.PDF_INFO, 0, 0, null, 1, false);
		info.syncStart();
		assertTrue(info.isSuccessful());
		assertEquals(2, info.getObject().getPageCount());
		PointF size = info.getObject().getDimensionsOfCurrentPage();
		assertEquals(419.53, size.x, 0.1);
		assertEquals(595.28, size.y, 0.1);
		ExtendedMuPDF bad = new ExtendedMuPDF(pdf.getPath().replace(".pdf", ".tex"), ImageType.PDF_INFO, 0, 0,
				null, 0, false);
		bad.syncStart();
		assertFalse(bad.isSuccessful());
		assertEquals(0, bad.getObject().getPageCount());
		assertNull(bad.getObject().getDimensionsOfCurrentPage());
		// A negative page renders the first page.
		ExtendedMuPDF first = new ExtendedMuPDF(pdf.getPath(), ImageType.PNG, 40, 40, ImageResize.STRETCH, -1, false);
		first.setOutputFile(new File(out, "first.png"));
		first.syncStart();
		assertTrue(first.isSuccessful());
	}

	/** Confirms the save dialog with a path in the folder and waits for the work to end, with no toast. */
	private void failToSave(Dialog save, File folder) throws Exception {
		((EditText) save.findViewById(R.id.formName)).setText("lost");
		((EditText) save.findViewById(R.id.formPath)).setText(folder.getPath());
		int toasts = ShadowToast.shownToastCount();
		click(save, R.id.buttonCreateFile);
		waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(DialogProgressFragment.class.getName()) == null);
		assertEquals(toasts, ShadowToast.shownToastCount());
		assertFalse(folder.exists());
	}

	/** Recreates the editor, as a turn of the screen does. */
	private void recreate() {
		controller.recreate();
		activity = controller.get();
		idle();
	}

	/** Picks the item of a picture submenu of the editor's menu and waits for the page chooser. */
	private NumberPicker choosePage(int submenu, int item) throws Exception {
		return request(submenu, item, DialogChoosePageFragment.class).findViewById(R.id.page);
	}

	/** Picks the item of a picture submenu of the editor's menu and waits for the dialog. */
	private Dialog request(int submenu, int item, Class<? extends DialogFragment> next) throws Exception {
		Menu menu = new PopupMenu(activity, activity.getWindow().getDecorView()).getMenu();
		activity.onCreateOptionsMenu(menu);
		activity.onOptionsItemSelected(menu.findItem(submenu).getSubMenu().findItem(item));
		waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(next.getName()) != null);
		return dialog(next);
	}

	/** Fills in the save dialog, confirms and waits for the toast with the written file. */
	private File save(Dialog save, String name) throws Exception {
		((EditText) save.findViewById(R.id.formName)).setText(name);
		((EditText) save.findViewById(R.id.formPath)).setText(out.getPath());
		int toasts = ShadowToast.shownToastCount();
		click(save, R.id.buttonCreateFile);
		waitFor(() -> ShadowToast.shownToastCount() > toasts);
		File file = new File(ShadowToast.getTextOfLatestToast());
		assertEquals(out, file.getParentFile());
		assertTrue(file.length() > 0);
		return file;
	}

	private Dialog dialog(Class<? extends DialogFragment> cls) {
		DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager()
				.findFragmentByTag(cls.getName());
		assertNotNull(cls.getSimpleName(), fragment);
		return fragment.getDialog();
	}

	private Intent waitForIntent() throws Exception {
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		return shadowOf(activity).getNextStartedActivity();
	}

	private static void click(Dialog dialog, int id) {
		dialog.findViewById(id).performClick();
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Polls while idling the main looper; tasks run on the task manager's worker thread. */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 90000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
			idle();
		}
	}
}
