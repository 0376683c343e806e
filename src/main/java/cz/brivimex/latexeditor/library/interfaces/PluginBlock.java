package cz.brivimex.latexeditor.library.interfaces;

/**
 * A block a plugin edits inside a document: an environment (\begin{name} .. \end{name}) or text
 * between a start and an end element.
 */
public interface PluginBlock {
	public boolean isBeginEndBlock();

	/**
	 * The environment name of a begin/end block.
	 */
	public String getName();

	public boolean isStartEndDifferent();

	public String getStartElement();

	public String getEndElement();

	/**
	 * The element that both starts and ends the block.
	 */
	public String getStartEndElement();

	public int getBgColor();

	public int getTouchedBgColor();

	public EditorPlugin getPlugin();
}
