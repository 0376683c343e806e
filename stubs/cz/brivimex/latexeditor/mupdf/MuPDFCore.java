// Stands in for the MuPDF renderer binding: reads and renders PDF pages with Apache PDFBox.
package cz.brivimex.latexeditor.mupdf;

import android.graphics.Bitmap;
import android.graphics.PointF;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;

/**
 * Pages are 0-based. Sizes are in PDF points, as PDFBox renders them (the crop box, turned by the
 * page's rotation).
 */
public class MuPDFCore {
	private final PDDocument document;
	private final int page;

	/** PDFBox needs no renderer binary, so there is nothing to set up. */
	public static void init(String binaryPath) {
	}

	/** Throws an IOException when the file is not a PDF. */
	public MuPDFCore(String pdfPath, int page) throws IOException {
		document = Loader.loadPDF(new File(pdfPath));
		this.page = page;
	}

	public int getPageCount() {
		return document.getNumberOfPages();
	}

	public PointF getDimensionsOfCurrentPage() {
		return getDimensions(page);
	}

	private PointF getDimensions(int index) {
		PDPage pdPage = document.getPage(index);
		PDRectangle box = pdPage.getCropBox();
		if (pdPage.getRotation() % 180 != 0) {
			return new PointF(box.getHeight(), box.getWidth());
		}
		return new PointF(box.getWidth(), box.getHeight());
	}

	/** The page stretched to w × h, on white when background is true, else on transparent. */
	public Bitmap getBitmap(int page, int w, int h, boolean background) throws IOException {
		BufferedImage image = render(page, w, h, background);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(image.getRGB(0, 0, w, h, null, 0, w), 0, w, 0, 0, w, h);
		return bitmap;
	}

	/** An SVG document of size w × h holding the rendered page as an embedded PNG. */
	public String getSVG(int page, int w, int h, boolean background) throws IOException {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(render(page, w, h, background), "png", png);
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<svg xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\""
				+ " width=\"" + w + "\" height=\"" + h + "\" viewBox=\"0 0 " + w + " " + h + "\">\n"
				+ "<image x=\"0\" y=\"0\" width=\"" + w + "\" height=\"" + h + "\" xlink:href=\"data:image/png;base64,"
				+ Base64.getEncoder().encodeToString(png.toByteArray()) + "\"/>\n"
				+ "</svg>\n";
	}

	private BufferedImage render(int page, int w, int h, boolean background) throws IOException {
		PointF size = getDimensions(page);
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D graphics = image.createGraphics();
		// PDFBox clears the page area with this colour too before drawing.
		graphics.setBackground(background ? Color.WHITE : new Color(0, 0, 0, 0));
		graphics.clearRect(0, 0, w, h);
		new PDFRenderer(document).renderPageToGraphics(page, graphics, w / size.x, h / size.y);
		graphics.dispose();
		return image;
	}

	public void close() throws IOException {
		document.close();
	}
}
