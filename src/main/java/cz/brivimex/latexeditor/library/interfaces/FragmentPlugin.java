package cz.brivimex.latexeditor.library.interfaces;

import android.content.Context;

import cz.brivimex.latexeditor.library.abstracts.AbstractPluginFragment;

import java.util.List;

/**
 * The fragment in which a plugin edits its document.
 */
public interface FragmentPlugin {
	/**
	 * How inserted data is put into the document. The ordinal is kept in saved state, so the order
	 * must stay.
	 */
	public enum InsertType {
		Plain, Include, Input
	}

	/**
	 * Implemented by the activity that hosts a plugin fragment.
	 */
	public interface FragmentPluginListener {
		public Task createTexTask(AbstractPluginFragment fragment, String engine);

		public void onContentChanged(AbstractPluginFragment fragment);

		public void openData(EditorPlugin plugin, String data);

		public void openDocument(String path);

		public void requestInsert();

		public ICodeText getScrollCodeText(Context context, String content, List<PluginBlock> pluginBlocks);

		public Task getCurrentTexTask();
	}

	public void setFragmentPluginListener(FragmentPluginListener pluginListener);

	public String getContent();

	public void setContent(String content);

	public boolean isContentAsLaTeX();

	public String getLaTeXContent();

	public String[] getRequiredPackages();

	public String[] getRequiredNewCommands();

	public void addRequiredPackages(String[] packages);

	public void addRequiredNewCommands(String[] commands);

	public void insertData(String data, InsertType type);

	public void insertDataAtSelection(String data, InsertType type);

	public void replaceLastData(String data);

	public void insertBlock(PluginBlock block);
}
