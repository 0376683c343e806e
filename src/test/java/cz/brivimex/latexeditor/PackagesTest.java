package cz.brivimex.latexeditor;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import cz.brivimex.latexeditor.activities.MainActivity;
import cz.brivimex.latexeditor.fragments.dialog.DialogInstallPackagesFragment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.xz.XZCompressorOutputStream;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Packages installed into the TeXMF root from a plugin APK (a package server: TypesetTest). */
@RunWith(RobolectricTestRunner.class)
public class PackagesTest {
	private static final String STY = "tex/latex/demo/demo.sty";
	private EditorApplication app;
	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		app = (EditorApplication) RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		RecoveryListDialog.closed = false;
		DialogInstallPackagesFragment.opened = false;
		// Statics that an earlier test in this JVM may have left: the install run of the dialog, and
		// the environment of the shared TeXMF singleton (made with the first test's application).
		setStatic(DialogInstallPackagesFragment.class, "task", null);
		setStatic(DialogInstallPackagesFragment.class, "installStarted", false);
		setStatic(lah.tex.Task.class, "environment", app);
	}

	static void setStatic(Class<?> cls, String name, Object value) throws Exception {
		java.lang.reflect.Field field = cls.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	static byte[] tarXz(String name, String text) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new XZCompressorOutputStream(bytes))) {
			byte[] data = text.getBytes(UTF_8);
			TarArchiveEntry entry = new TarArchiveEntry(name);
			entry.setSize(data.length);
			tar.putArchiveEntry(entry);
			tar.write(data);
			tar.closeArchiveEntry();
		}
		return bytes.toByteArray();
	}

	/** Idles the main looper until done, at most 60 s. */
	private static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(done.getAsBoolean());
	}

	private static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), UTF_8);
	}

	/**
	 * A plugin APK's assets/packages/demo.tar.xz is unpacked into the TeXMF root by the install
	 * dialog, which shows the task's state; on success the sources are remembered and init runs
	 * (the APK's template is copied only then).
	 */
	@Test
	public void bundledPackageOfPluginIsInstalledAtStart() throws Exception {
		prefs.edit().putBoolean("settingsLaTeX", true).putBoolean("LaTeX", false).commit();
		Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();
		entries.put("assets/packages/demo.tar.xz", tarXz(STY, "\\ProvidesPackage{demo}\n"));
		entries.put("assets/templates/t.tex", "t".getBytes(UTF_8));
		ExternalPlugin.install("ext.plugin", ExternalPlugin.class, entries);
		File template = new File(EditorApplication.getDocumentsTemplateFiles(), "t.tex");

		// A task that holds the TeXMF worker, so the install waits until it is released.
		final CountDownLatch hold = new CountDownLatch(1);
		app.getTeXMF().add(new lah.tex.Task() {
			@Override
			public String getDescription() {
				return "hold";
			}

			@Override
			public void run() {
				try {
					hold.await();
				} catch (InterruptedException e) {
				}
			}
		}, null);
		MainActivity activity;
		try {
			activity = Robolectric.buildActivity(MainActivity.class).setup().get();
			Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag(DialogInstallPackagesFragment.class.getName());
			final TextView state = (TextView) dialog.getView().findViewById(R.id.textState);
			TextView description = (TextView) dialog.getView().findViewById(R.id.textDescription);
			await(() -> state.getText().length() > 0);
			assertEquals("Waiting", state.getText().toString());
			assertFalse(prefs.getBoolean("LaTeX", false));
			assertFalse(template.exists());

			hold.countDown();
			await(() -> prefs.getBoolean("LaTeX", false));
			assertEquals("Complete", state.getText().toString());
			assertEquals("Installing demo (1/1)", description.getText().toString());
		} finally {
			hold.countDown();
		}
		assertEquals("\\ProvidesPackage{demo}\n", read(new File(app.getTeXMFRootDirectory(), STY)));
		assertTrue(prefs.getBoolean("ext.plugin", false));
		assertEquals(null, activity.getSupportFragmentManager().findFragmentByTag(DialogInstallPackagesFragment.class.getName()));
		assertTrue(template.exists());
	}

	/**
	 * The screen is left after the last archive is copied but before the install starts: the
	 * install starts all the same, and the resumed dialog follows it to the end.
	 */
	@Test
	public void installStartsWhenLeftAfterTheLastCopy() throws Exception {
		prefs.edit().putBoolean("settingsLaTeX", true).putBoolean("LaTeX", false).commit();
		ExternalPlugin.install("ext.plugin", ExternalPlugin.class,
				Collections.singletonMap("assets/packages/demo.tar.xz", tarXz(STY, "\\ProvidesPackage{demo}\n")));
		List<Runnable> copies = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(copies::add);
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals(1, copies.size());
		copies.get(0).run();
		main.pause().resume();
		await(() -> prefs.getBoolean("LaTeX", false));
		assertEquals("\\ProvidesPackage{demo}\n", read(new File(app.getTeXMFRootDirectory(), STY)));
	}
}
