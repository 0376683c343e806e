package cz.brivimex.latexeditor.library.interfaces;

import android.graphics.Bitmap;
import android.graphics.PointF;

/**
 * What a rendering task learnt about a PDF: the size of the current page, the page count and the
 * rendered page.
 */
public interface PdfInfo {
	public PointF getDimensionsOfCurrentPage();

	public int getPageCount();

	public Bitmap getBitmapOfCurrentPage();
}
