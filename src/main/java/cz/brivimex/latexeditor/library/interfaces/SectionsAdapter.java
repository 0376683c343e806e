package cz.brivimex.latexeditor.library.interfaces;

/**
 * Gives the sections of a document, e.g. for a table of contents.
 */
public interface SectionsAdapter {
	public interface Section {
		public int getBeginPosition();

		public String getContent();

		public int getLevel();
	}

	public int getSectionCount();

	public Section getSectionAt(int position);

	public void gotoPosition(int position);
}
