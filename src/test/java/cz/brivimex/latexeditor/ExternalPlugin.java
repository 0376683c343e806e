/*
 * Supplies a minimal EditorPlugin that belongs to another package: a document fragment, the "ext"
 * extension, and no icons or help pages. It also provides install, which fakes installing that
 * package. install writes a zip as the package's APK and registers a ResolveInfo for the
 * EditorPlugin action in Robolectric's package manager. That ResolveInfo names the given class in
 * that package and uses the zip as its source directory. Old differs from the base class only in
 * the version it reports.
 */
package cz.brivimex.latexeditor;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.view.View;

import cz.brivimex.latexeditor.fragments.DocumentFragment;
import cz.brivimex.latexeditor.library.abstracts.AbstractPluginFragment;
import cz.brivimex.latexeditor.library.abstracts.EditorPluginDefault;
import cz.brivimex.latexeditor.library.interfaces.EditorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.RuntimeEnvironment;

/** The plugin of another app for PluginsTest and PackagesTest; its "APK" is a zip the test writes. */
public class ExternalPlugin extends EditorPluginDefault {
	@Override
	public String getName() {
		return "External";
	}

	@Override
	public String getDocumentName() {
		return "External";
	}

	@Override
	public Class<? extends AbstractPluginFragment> getFragmentClass() {
		return DocumentFragment.class;
	}

	@Override
	public String[] getExtensions() {
		return new String[] { "ext" };
	}

	@Override
	public Drawable getIcon() {
		return null;
	}

	@Override
	public Drawable getDocumentIcon() {
		return null;
	}

	@Override
	public int getHelpPagesLength() {
		return 0;
	}

	@Override
	public String getHelpTitle(int position) {
		return null;
	}

	@Override
	public View instantiateHelpPage(Context context, int position) {
		return null;
	}

	/** The same plugin built for another plugin API version. */
	public static class Old extends ExternalPlugin {
		/**
		 * Old reports version 3 and inherits everything else, so the two classes differ only in
		 * their version.
		 */
		@Override
		public int getVersion() {
			return 3;
		}
	}

	/**
	 * Writes the package's APK (a zip of the given entries) and registers the class as a receiver of
	 * the EditorPlugin action in that package.
	 */
	static File install(String packageName, Class<? extends EditorPlugin> cls, Map<String, byte[]> entries) throws IOException {
		// The zip is named after the package in the app's cache folder, so installing the same
		// package again overwrites the earlier zip.
		File apk = new File(RuntimeEnvironment.getApplication().getCacheDir(), packageName + ".apk");
		// The try-with-resources closes the stream, which finishes the zip, before its path is
		// registered as sourceDir.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
			for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
				zip.putNextEntry(new ZipEntry(entry.getKey()));
				zip.write(entry.getValue());
			}
		}
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		// getName gives the binary name, so a nested class such as Old is registered as
		// ExternalPlugin$Old.
		info.activityInfo.name = cls.getName();
		info.activityInfo.packageName = packageName;
		info.activityInfo.applicationInfo = new ApplicationInfo();
		info.activityInfo.applicationInfo.packageName = packageName;
		info.activityInfo.applicationInfo.sourceDir = apk.getPath();
		// The intent's action is EditorPlugin's canonical name, and each call adds one more
		// ResolveInfo for that same intent.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent(EditorPlugin.class.getCanonicalName()), info);
		return apk;
	}
}
