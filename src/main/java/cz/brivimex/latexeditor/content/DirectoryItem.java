/*
 * A file row that can list its children through a factory.
 */
package cz.brivimex.latexeditor.content;

import java.util.List;

public interface DirectoryItem extends Row, FileItem {
	public List<FileItem> getChildren(FileFactory fileFactory);
}
