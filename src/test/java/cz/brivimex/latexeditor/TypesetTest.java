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
import android.widget.TextView;

import cz.brivimex.latexeditor.activities.MainActivity;
import cz.brivimex.latexeditor.activities.PluginActivity;
import cz.brivimex.latexeditor.fragments.DocumentTypesetterFragment;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 18: the typesetter tab of the editor compiles with pdflatex. */
@RunWith(RobolectricTestRunner.class)
public class TypesetTest {
	private static final String HEAD = "\\documentclass{article}\\begin{document}";

	@Before
	public void setUp() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("settingsLaTeX", true).putBoolean("LaTeX", true).commit();
	}

	@Test
	public void startCompilesShowsLogAndTaskAndOpensPdf() throws Exception {
		DocumentTypesetterFragment t = open("hello", HEAD + "Hello typeset\\end{document}");
		click(t, R.id.buttonStart);
		waitFor(() -> done(t), 90);
		assertEquals("Complete", text(t.getView(), R.id.textState));
		assertEquals("pdflatex hello.tex", text(t.getView(), R.id.textDescription));
		assertTrue(text(t.getView(), R.id.textLog).contains("Output written on hello.pdf (1 page"));
		ListView tasks = t.getView().findViewById(R.id.taskgroups_listview);
		assertEquals(1, tasks.getAdapter().getCount());
		assertEquals("Complete", text(tasks.getAdapter().getView(0, null, tasks), R.id.task_status));
		File pdf = new File(EditorApplication.getDocumentsFiles(), "hello/hello.pdf");
		assertTrue(pdf.length() > 0);

		click(t, R.id.buttonOpenPDF);
		Intent viewer = shadowOf(t.getActivity()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		assertEquals("application/pdf", viewer.getType());
		assertEquals(Uri.fromFile(pdf), viewer.getData());
	}

	@Test
	public void errorInSourceAndStopOfListedAndRunningTask() throws Exception {
		DocumentTypesetterFragment t = open("bad", HEAD + "\\undefinedcommand\\end{document}");
		click(t, R.id.buttonStart);
		waitFor(() -> done(t), 90);
		assertEquals("Error", text(t.getView(), R.id.textState));
		assertTrue(text(t.getView(), R.id.textLog).contains("Undefined control sequence"));
		ListView tasks = t.getView().findViewById(R.id.taskgroups_listview);
		assertEquals(1, tasks.getAdapter().getCount());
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
		assertEquals(0, running.getAdapter().getCount());
		waitFor(() -> done(l), 10);
		assertEquals("Error", text(l.getView(), R.id.textState));
		assertFalse(new File(EditorApplication.getDocumentsFiles(), "loop/loop.pdf").exists());
	}

	/** Opens documents/name/name.tex from the main screen and shows the typesetter tab. */
	private static DocumentTypesetterFragment open(String name, String tex) throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		File file = new File(EditorApplication.getDocumentsFiles(), name + "/" + name + ".tex");
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), tex.getBytes("UTF-8"));
		PluginActivity.open(main, ((EditorApplication) main.getApplication()).getDefaultPlugin(), file);
		PluginActivity activity = Robolectric
				.buildActivity(PluginActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		idle();
		activity.getSupportActionBar().setSelectedNavigationItem(1);
		idle();
		Fragment document = activity.getSupportFragmentManager().findFragmentById(R.id.plugin_container);
		for (Fragment f : document.getChildFragmentManager().getFragments())
			if (f instanceof DocumentTypesetterFragment)
				return (DocumentTypesetterFragment) f;
		throw new AssertionError("no typesetter tab");
	}

	private static boolean done(DocumentTypesetterFragment t) {
		String state = text(t.getView(), R.id.textState);
		return state.equals("Complete") || state.equals("Error");
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static void click(DocumentTypesetterFragment t, int id) {
		t.getView().findViewById(id).performClick();
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Polls while idling the main looper; the task runs on the task manager's worker thread. */
	private static void waitFor(BooleanSupplier condition, int seconds) throws InterruptedException {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
			idle();
		}
	}
}
