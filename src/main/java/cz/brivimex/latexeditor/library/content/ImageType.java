package cz.brivimex.latexeditor.library.content;

/**
 * Output formats of a PDF page. The lower-cased name is the file extension. PDF_INFO writes no
 * file and only reads the page size and count. The ordinal is kept in saved state, so the order
 * must stay.
 */
public enum ImageType {
	PNG(true), WEBP(true), JPG(false), SVG(true), PDF(false), PDF_INFO(false);

	private final boolean transparent;

	private ImageType(boolean transparent) {
		this.transparent = transparent;
	}

	/**
	 * Whether the format keeps transparency.
	 */
	public boolean isTransparent() {
		return transparent;
	}
}
