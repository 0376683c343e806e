package cz.brivimex.latexeditor;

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
import cz.brivimex.latexeditor.library.interfaces.PluginBlock;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * A plugin "from another APK" for the tests: a zip written by install() stands for its APK, and
 * the class itself is loaded through the zip's PathClassLoader (parent first). Its blocks: the
 * environment tikzpicture, the pair << .. >> and the element @@ that starts and ends a block.
 */
public class BlockPlugin extends EditorPluginDefault {
	/** When false the plugin has no blocks. */
	static boolean withBlocks = true;

	private final List<PluginBlock> blocks = Arrays.asList(
			block("tikzpicture", null, null), block(null, "<<", ">>"), block(null, "@@", "@@"));

	/** Writes the "APK" and registers the plugin as a receiver of the EditorPlugin action. */
	static void install(Context context) throws Exception {
		File apk = new File(context.getCacheDir(), "blocks.apk");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
			zip.putNextEntry(new ZipEntry("assets/readme.txt"));
		}
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.name = BlockPlugin.class.getName();
		info.activityInfo.packageName = "test.blocks";
		info.activityInfo.applicationInfo = new ApplicationInfo();
		info.activityInfo.applicationInfo.packageName = "test.blocks";
		info.activityInfo.applicationInfo.sourceDir = apk.getAbsolutePath();
		shadowOf(context.getPackageManager()).addResolveInfoForIntent(
				new Intent(EditorPlugin.class.getCanonicalName()), info);
	}

	/** A name makes a begin/end block; otherwise start and end elements, equal or not. */
	private PluginBlock block(final String name, final String start, final String end) {
		return new PluginBlock() {
			public boolean isBeginEndBlock() { return name != null; }
			public String getName() { return name; }
			public boolean isStartEndDifferent() { return name == null && !start.equals(end); }
			public String getStartElement() { return isStartEndDifferent() ? start : null; }
			public String getEndElement() { return isStartEndDifferent() ? end : null; }
			public String getStartEndElement() { return name == null && start.equals(end) ? start : null; }
			public int getBgColor() { return 0x220000ff; }
			public int getTouchedBgColor() { return 0x440000ff; }
			public EditorPlugin getPlugin() { return BlockPlugin.this; }
		};
	}

	@Override
	public List<PluginBlock> getPluginBlocks() {
		return withBlocks ? blocks : Collections.<PluginBlock>emptyList();
	}

	public String getName() { return "Pictures"; }
	public String getDocumentName() { return "Picture"; }
	public Class<? extends AbstractPluginFragment> getFragmentClass() { return DocumentFragment.class; }
	public String[] getExtensions() { return new String[] { "tikz" }; }
	public Drawable getIcon() { return null; }
	public Drawable getDocumentIcon() { return null; }
	public int getHelpPagesLength() { return 0; }
	public String getHelpTitle(int position) { return null; }
	public View instantiateHelpPage(Context context, int position) { return null; }
}
