package cz.brivimex.latexeditor.library.interfaces;

import android.support.v7.view.ActionMode;

import cz.brivimex.latexeditor.library.abstracts.AbstractPluginFragment;

/**
 * A page of a plugin fragment that shows or edits the document's content.
 */
public interface ContentSettable {
	/**
	 * Given to a page by the plugin fragment that holds it.
	 */
	public interface OnContentChangedListener {
		public Task requestPDF();

		public void onContentChanged();

		public FragmentPlugin.FragmentPluginListener getFragmentPluginListener();

		public AbstractPluginFragment getParentFragment();

		public ActionMode startActionMode(ActionMode.Callback callback);

		public void openData(EditorPlugin plugin, String data, int start, int end);

		public void openFile(String path);

		public void requestInsert();
	}

	/**
	 * @param reset true to take the returned content as the unchanged state
	 */
	public String getContent(boolean reset);

	public void setContent(String content);

	public boolean isChanged();

	public boolean isInvalidated();

	public void invalidate();

	public void addPackages(String[] packages);

	public void addNewCommands(String[] newCommands);

	public int getStartSelection();

	public int getEndSelection();

	public void replaceData(String data, int start, int end);

	public void setOnContentChangedListener(OnContentChangedListener listener);
}
