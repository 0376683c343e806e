/*
 * Acts as the built-in plugin for .tex documents, giving the editor its name, icons, document
 * fragment and two help pages. Its strings and drawables come from the inherited resources field.
 */
package cz.brivimex.latexeditor;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.view.View;

import cz.brivimex.latexeditor.fragments.DocumentFragment;
import cz.brivimex.latexeditor.library.abstracts.AbstractPluginFragment;
import cz.brivimex.latexeditor.library.abstracts.EditorPluginDefault;

import org.holoeverywhere.LayoutInflater;

public class LaTeXEditorPlugin extends EditorPluginDefault {
	private static final int[] helpPages = {
			R.layout.fragment_help0_insert_files,
			R.layout.fragment_help1_plugins };
	/**
	 * Static and filled only in setApkLocation, so getHelpTitle works only after that call; index
	 * i names the same page as helpPages[i].
	 */
	private static String[] helpTitles;

	@Override
	public String getName() {
		return resources.getString(R.string.latex_editor_plugin_name);
	}

	@Override
	public void setApkLocation(PackageManager packageManager,
			ApplicationInfo applicationInfo) {
		super.setApkLocation(packageManager, applicationInfo);
		helpTitles = new String[] {
				resources
						.getString(R.string.latex_editor_plugin_help_inserting_files),
				resources.getString(R.string.latex_editor_plugin_help_plugins) };

	}

	@Override
	public String getDocumentName() {
		return "LaTeX";
	}

	@Override
	public Class<? extends AbstractPluginFragment> getFragmentClass() {
		return DocumentFragment.class;
	}

	@Override
	public String[] getExtensions() {
		return new String[] { "tex" };
	}

	@Override
	public Drawable getIcon() {
		return resources.getDrawable(R.drawable.ic_latexicon);
	}

	@Override
	public Drawable getDocumentIcon() {
		return resources.getDrawable(R.drawable.ic_latexicon_document);
	}

	@Override
	public int getHelpPagesLength() {
		return helpPages.length;
	}

	@Override
	public String getHelpTitle(int position) {
		return helpTitles[position];
	}

	@Override
	public View instantiateHelpPage(Context context, int position) {
		// The position must lie between 0 and getHelpPagesLength() - 1.
		return LayoutInflater.from(context).inflate(helpPages[position], null);
	}
}
