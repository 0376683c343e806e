/*
 * Robolectric tests drive the editor's typesetter tab end to end with pdflatex. Each test writes a
 * .tex file into the documents folder, opens it, presses the tab's buttons, and then reads the
 * state, description and log labels, the task list, the produced PDF or the started intent.
 * Compiling runs off the main thread, so waitFor polls the labels until they read Complete or
 * Error, idling the main looper so the views keep updating. open() builds MainActivity, lets it
 * start PluginActivity for the file and switches to the typesetter tab, storing the controller in
 * the static editor field; typeset() adds pressing Start and waiting. The package test also runs a
 * local HTTP server that serves one package archive.
 */
package cz.brivimex.latexeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import cz.brivimex.latexeditor.activities.MainActivity;
import cz.brivimex.latexeditor.activities.PluginActivity;
import com.sun.net.httpserver.HttpServer;

import cz.brivimex.latexeditor.controls.codetext.CodeText;
import cz.brivimex.latexeditor.fragments.DocumentTypesetterFragment;
import cz.brivimex.latexeditor.fragments.dialog.DialogInsertAsDocumentFragment;
import cz.brivimex.latexeditor.fragments.dialog.DialogInsertElementFragment;
import cz.brivimex.latexeditor.lahtex.ExtendedCompileDocument;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The typesetter tab of the editor compiles with pdflatex. */
@RunWith(RobolectricTestRunner.class)
public class TypesetTest {
	/**
	 * The preamble up to the start of the body. Tests append the body and \end{document}, and its
	 * length is the caret position just inside the body.
	 */
	private static final String HEAD = "\\documentclass{article}\\begin{document}";
	/** The editor that open() started last. */
	private static ActivityController<PluginActivity> editor;

	@Before
	public void setUp() {
		// Written with commit() before each test, so the activities built afterwards see them.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("settingsLaTeX", true).putBoolean("LaTeX", true).commit();
	}

	@Test
	public void startCompilesShowsLogAndTaskAndOpensPdf() throws Exception {
		DocumentTypesetterFragment t = open("hello", HEAD + "Hello typeset\\end{document}");
		click(t, R.id.buttonStart);
		// The editor is left and resumed while the compile runs; the log goes on filling.
		editor.pause().resume();
		waitFor(() -> done(t), 90);
		assertEquals("Complete", text(t.getView(), R.id.textState));
		assertEquals("pdflatex hello.tex", text(t.getView(), R.id.textDescription));
		assertTrue(text(t.getView(), R.id.textLog).contains("Output written on hello.pdf (1 page"));
		ListView tasks = t.getView().findViewById(R.id.taskgroups_listview);
		// One press of Start gives exactly one task row, and its status must match the label
		// above.
		assertEquals(1, tasks.getAdapter().getCount());
		assertEquals("Complete", text(tasks.getAdapter().getView(0, null, tasks), R.id.task_status));
		File pdf = new File(EditorApplication.getDocumentsFiles(), "hello/hello.pdf");
		// The PDF lands beside the source and is named after it: documents/hello/hello.pdf.
		assertTrue(pdf.length() > 0);

		click(t, R.id.buttonOpenPDF);
		// The Open PDF click must start a view intent carrying the PDF's file URI and the PDF MIME
		// type.
		Intent viewer = shadowOf(t.getActivity()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		assertEquals("application/pdf", viewer.getType());
		assertEquals(Uri.fromFile(pdf), viewer.getData());

		// A copy of the PDF that can't be written ends the task in error.
		ExtendedCompileDocument copy = new ExtendedCompileDocument("pdflatex", pdf.getPath().replace(".pdf", ".tex"));
		copy.setOutputFile(new File(pdf.getParentFile(), "missing/hello.pdf"));
		copy.syncStart();
		// The task must both finish and fail, so an unwritable output ends it rather than leaving
		// it pending.
		assertTrue(copy.isDone());
		assertFalse(copy.isSuccessful());
	}

	@Test
	public void errorInSourceAndStopOfListedAndRunningTask() throws Exception {
		DocumentTypesetterFragment t = typeset("bad", HEAD + "\\undefinedcommand\\end{document}");
		assertEquals("Error", text(t.getView(), R.id.textState));
		assertTrue(text(t.getView(), R.id.textLog).contains("Undefined control sequence"));
		ListView tasks = t.getView().findViewById(R.id.taskgroups_listview);
		assertEquals(1, tasks.getAdapter().getCount());
		// Pressing Stop on a task that has already ended removes its row from the list.
		click(t, R.id.buttonStop);
		assertEquals(0, tasks.getAdapter().getCount());

		// A long loop keeps pdflatex busy for many seconds; Stop ends it at once.
		DocumentTypesetterFragment l = open("loop", HEAD
				+ "\\count1=0 \\loop\\advance\\count1 1 \\ifnum\\count1<30000000 \\repeat x\\end{document}");
		click(l, R.id.buttonStart);
		waitFor(() -> text(l.getView(), R.id.textState).equals("Running"), 90);
		ListView running = l.getView().findViewById(R.id.taskgroups_listview);
		assertEquals(1, running.getAdapter().getCount());
		click(l, R.id.buttonStop);
		// Checked right after the click, without waiting: the row goes at once, while the engine
		// may end later.
		assertEquals(0, running.getAdapter().getCount());
		// Within 10 seconds the state must turn to Error, and no PDF may be left.
		waitFor(() -> done(l), 10);
		assertEquals("Error", text(l.getView(), R.id.textState));
		assertFalse(new File(EditorApplication.getDocumentsFiles(), "loop/loop.pdf").exists());
	}

	/** A document put in through Insert as \\include typesets with its text. */
	@Test
	public void insertedIncludeTypesets() throws Exception {
		File chapter = new File(EditorApplication.getDocumentsFiles(), "chapter/chapter.tex");
		chapter.getParentFile().mkdirs();
		// The chapter holds bare text with no preamble; it only typesets by being pulled into
		// book.tex through \include.
		Files.write(chapter.toPath(), "Included chapter".getBytes("UTF-8"));
		DocumentTypesetterFragment t = open("book", HEAD + "\\end{document}");
		PluginActivity editor = (PluginActivity) t.getActivity();
		editor.getSupportActionBar().setSelectedNavigationItem(0);
		idle();
		// Item 0 brings up the tab holding the CodeText. The caret goes to HEAD.length(), right
		// after \begin{document}, so the inserted line lands before \end{document}.
		InsertTest.find(editor.getWindow().getDecorView(), CodeText.class, null).setSelection(HEAD.length());
		// Insert menu, then the Document row, then the \include option and the chapter row of the
		// file list.
		shadowOf(editor).clickMenuItem(R.id.insert_item);
		InsertTest.clickRow(InsertTest.dialog(editor, DialogInsertElementFragment.class), "Document");
		View dialog = InsertTest.dialog(editor, DialogInsertAsDocumentFragment.class);
		InsertTest.find(dialog, RadioButton.class, "\\include").performClick();
		InsertTest.clickRow(dialog, "chapter");
		// Back to the typesetter tab before pressing Start.
		editor.getSupportActionBar().setSelectedNavigationItem(1);
		idle();
		click(t, R.id.buttonStart);
		waitFor(() -> done(t), 90);
		assertEquals("Complete", text(t.getView(), R.id.textState));
		try (PDDocument pdf = Loader.loadPDF(new File(EditorApplication.getDocumentsFiles(), "book/book.pdf"))) {
			// PDFBox extracts the typeset book's text, which must contain the chapter's sentence.
			assertTrue(new PDFTextStripper().getText(pdf).contains("Included chapter"));
		}
	}

	/**
	 * A package that pdflatex misses comes through EditorApplication.getPackage from path_to_packages
	 * (an address) when packages are not got online, and the document typesets; a package that the
	 * server lacks ends in Error with the engine's message.
	 */
	@Test
	public void missingPackageIsFetchedAndTypesetAgain() throws Exception {
		EditorApplication app = (EditorApplication) RuntimeEnvironment.getApplication();
		// The shared TeXMF singleton keeps the environment of the first test's application.
		PackagesTest.setStatic(lah.tex.Task.class, "environment", app);
		// A .tar.xz whose single entry is fetched.sty at its path inside the TeXMF tree.
		byte[] archive = PackagesTest.tarXz("tex/latex/fetched/fetched.sty", "\\newcommand\\fetched{Fetched}");
		// The handler runs on the server's threads while the test thread reads the list, hence a
		// thread-safe list.
		List<String> asked = new CopyOnWriteArrayList<String>();
		// Port 0 lets the system pick a free port, which is read back later through getAddress().
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			asked.add(exchange.getRequestURI().getPath());
			boolean found = exchange.getRequestURI().getPath().equals("/fetched.tar.xz");
			// Serves the archive only for /fetched.tar.xz; any other path gets 404, and -1 as the
			// length means no body follows.
			exchange.sendResponseHeaders(found ? 200 : 404, found ? archive.length : -1);
			if (found)
				exchange.getResponseBody().write(archive);
			exchange.close();
		});
		server.start();
		try {
			PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("get_packages_online", false)
					.putString("path_to_packages", "http://127.0.0.1:" + server.getAddress().getPort() + "/").commit();
			DocumentTypesetterFragment t = typeset("fetch", "\\documentclass{article}\\usepackage{fetched}"
					+ "\\begin{document}\\fetched\\end{document}");
			assertEquals("Complete", text(t.getView(), R.id.textState));
			assertTrue(text(t.getView(), R.id.textLog).contains("Installed package fetched"));
			// The archive's entry must now exist under the TeXMF root.
			assertTrue(new File(app.getTeXMFRootDirectory(), "tex/latex/fetched/fetched.sty").exists());

			DocumentTypesetterFragment l = typeset("lack", "\\documentclass{article}\\usepackage{lacking}"
					+ "\\begin{document}x\\end{document}");
			assertEquals("Error", text(l.getView(), R.id.textState));
			assertTrue(text(l.getView(), R.id.textLog).contains("File `lacking.sty' not found"));
			// A 404 must leave no archive file behind in the TeXMF root.
			assertFalse(new File(app.getTeXMFRootDirectory(), "lacking.tar.xz").exists());
			// Exactly one request per missing package, in this order, and no others.
			assertEquals(Arrays.asList("/fetched.tar.xz", "/lacking.tar.xz"), asked);
		} finally {
			// Stops the server even when an assertion fails, so its port and threads are released.
			server.stop(0);
		}
	}

	/** Opens the document, starts the typesetter and waits until it is done. */
	private static DocumentTypesetterFragment typeset(String name, String tex) throws Exception {
		DocumentTypesetterFragment t = open(name, tex);
		click(t, R.id.buttonStart);
		waitFor(() -> done(t), 90);
		return t;
	}

	/** Opens documents/name/name.tex from the main screen and shows the typesetter tab. */
	private static DocumentTypesetterFragment open(String name, String tex) throws Exception {
		// A fresh MainActivity on every call, used only as the context that PluginActivity.open
		// starts from.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		File file = new File(EditorApplication.getDocumentsFiles(), name + "/" + name + ".tex");
		file.getParentFile().mkdirs();
		// Creates the document's folder and overwrites the file with this test's text.
		Files.write(file.toPath(), tex.getBytes("UTF-8"));
		PluginActivity.open(main, ((EditorApplication) main.getApplication()).getDefaultPlugin(), file);
		// Builds the editor from the very intent PluginActivity.open started, and keeps the
		// controller in editor for later pause and resume.
		editor = Robolectric.buildActivity(PluginActivity.class, shadowOf(main).getNextStartedActivity()).setup();
		PluginActivity activity = editor.get();
		idle();
		// Item 1 is the typesetter tab; the idle after it lets the tab's fragments be added before
		// they are searched.
		activity.getSupportActionBar().setSelectedNavigationItem(1);
		idle();
		Fragment document = activity.getSupportFragmentManager().findFragmentById(R.id.plugin_container);
		// The typesetter is a child of the fragment in R.id.plugin_container; the first
		// DocumentTypesetterFragment found is returned.
		for (Fragment f : document.getChildFragmentManager().getFragments())
			if (f instanceof DocumentTypesetterFragment)
				return (DocumentTypesetterFragment) f;
		throw new AssertionError("no typesetter tab");
	}

	private static boolean done(DocumentTypesetterFragment t) {
		String state = text(t.getView(), R.id.textState);
		// Complete and Error are the two end states; any other text, such as Running, keeps
		// waitFor polling.
		return state.equals("Complete") || state.equals("Error");
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static void click(DocumentTypesetterFragment t, int id) {
		t.getView().findViewById(id).performClick();
		// Idling after the click applies the UI work the click posted to the main looper.
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Polls while idling the main looper; the task runs on the task manager's worker thread. */
	private static void waitFor(BooleanSupplier condition, int seconds) throws InterruptedException {
		// The multiplication is done in long, so 90 seconds gives a deadline 90000 ms ahead.
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!condition.getAsBoolean()) {
			// Checked only while the condition is false, so a condition already true returns at
			// once, and one still false past the deadline fails with "timed out".
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
			idle();
		}
	}
}
