/*
 * File-backed row that handles clicks, finds its parent through a factory and carries an
 * invalidated mark; FileFactory wraps each File.
 */
package cz.brivimex.latexeditor.content;

import java.io.File;

public interface FileItem extends Row {

	public void onClick(OpenableDetails openable);

	public DirectoryItem getParent(FileFactory factory);

	public boolean isDocument();

	public void invalidate();

	public void validate();

	public interface  FileFactory<T extends FileItem,U extends UpItem> {
		public T fileFactory(File file);
		public U getUp();
	}
}
