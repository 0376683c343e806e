package cz.brivimex.latexeditor.library.abstracts;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;

import cz.brivimex.latexeditor.library.interfaces.EditorPlugin;
import cz.brivimex.latexeditor.library.interfaces.PluginBlock;

import java.util.Collections;
import java.util.List;

/**
 * Base of editor plugins. It keeps the APK the plugin was loaded from and that APK's resources.
 */
public abstract class EditorPluginDefault implements EditorPlugin {
	/**
	 * The resources of the plugin's APK, set by setApkLocation.
	 */
	protected Resources resources;
	private ApplicationInfo applicationInfo;

	public EditorPluginDefault() {
	}

	@Override
	public void setApkLocation(PackageManager packageManager, ApplicationInfo applicationInfo) {
		this.applicationInfo = applicationInfo;
		try {
			resources = packageManager.getResourcesForApplication(applicationInfo);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	@Override
	public String getApkLocation(Context context) {
		return applicationInfo.sourceDir;
	}

	/**
	 * The plugin's class name: unique per plugin and the same after a restart.
	 */
	@Override
	public String getIdentifier() {
		return getClass().getName();
	}

	@Override
	public int getVersion() {
		return 4;
	}

	@Override
	public List<PluginBlock> getPluginBlocks() {
		return Collections.emptyList();
	}
}
