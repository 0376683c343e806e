package cz.brivimex.latexeditor.library.content;

/**
 * How a page is fitted into the requested width and height.
 */
public enum ImageResize {
	/**
	 * Fit inside, keeping the aspect ratio.
	 */
	IN,
	/**
	 * Fill the requested size exactly, ignoring the aspect ratio.
	 */
	STRETCH
}
