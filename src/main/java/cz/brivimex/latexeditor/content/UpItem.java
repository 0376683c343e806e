/*
 * File item for going up, given the directory currently shown.
 */
package cz.brivimex.latexeditor.content;

public interface UpItem extends FileItem {
	void setParent(DirectoryItem parent);
}
