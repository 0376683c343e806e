package cz.brivimex.latexeditor.library.interfaces;

/**
 * Receives the changes of a code editor's text and the links tapped in it.
 */
public interface OnTextChangedListener {
	public void onTextChanged();

	/**
	 * The sectioning commands changed.
	 */
	public void onControlChanged();

	public void openFile(String path);

	public void openData(EditorPlugin plugin, String data, int start, int end);
}
