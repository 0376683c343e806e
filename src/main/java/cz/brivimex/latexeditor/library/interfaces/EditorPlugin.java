package cz.brivimex.latexeditor.library.interfaces;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.view.View;

import cz.brivimex.latexeditor.library.abstracts.AbstractPluginFragment;

import java.util.List;

/**
 * A document type the editor can create and edit. Plugins in other APKs register a receiver for
 * the action named after this interface's canonical name.
 */
public interface EditorPlugin {
	public String getName();

	/**
	 * Unique per plugin and stable across restarts; it keys the plugin map and saved state.
	 */
	public String getIdentifier();

	public int getVersion();

	public void setApkLocation(PackageManager packageManager, ApplicationInfo applicationInfo);

	/**
	 * The path of the APK the plugin comes from.
	 */
	public String getApkLocation(Context context);

	public String getDocumentName();

	public Class<? extends AbstractPluginFragment> getFragmentClass();

	/**
	 * File extensions of the documents; the first one is used for new files.
	 */
	public String[] getExtensions();

	public Drawable getIcon();

	public Drawable getDocumentIcon();

	public int getHelpPagesLength();

	/**
	 * The title of a help page, or null for none.
	 */
	public String getHelpTitle(int position);

	public View instantiateHelpPage(Context context, int position);

	public List<PluginBlock> getPluginBlocks();
}
