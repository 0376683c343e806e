/*
 * Click targets: browse into a directory, or open a file with an optional plugin.
 */
package cz.brivimex.latexeditor.content;

import cz.brivimex.latexeditor.library.interfaces.EditorPlugin;

public interface OpenableDetails {
	public void setValues(final DirectoryItem dir);
	public void openDetails(FileItem file,EditorPlugin plugin);
}
