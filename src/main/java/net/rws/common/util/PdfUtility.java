package net.rws.common.util;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.apache.log4j.Logger;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;

import com.lowagie.text.pdf.Barcode128;

/**
 * Images made from PDFs and barcodes.
 */
public class PdfUtility {

	private static final Logger log = Logger.getLogger(PdfUtility.class);
	private static final float DPI = 150;

	/** The first page of the PDF as an image in the format ("jpg", "png"); null when the PDF cannot be read. */
	public static byte[] pdfToImage(byte[] pdf, String format) {
		try (PDDocument document = PDDocument.load(pdf)) {
			BufferedImage page = new PDFRenderer(document).renderImageWithDPI(0, DPI, ImageType.RGB);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			if (!ImageIO.write(page, format, out)) {
				log.error("No image writer for " + format);
				return null;
			}
			return out.toByteArray();
		} catch (IOException | RuntimeException e) {
			log.error("Cannot render the PDF: " + e, e);
			return null;
		}
	}

	/**
	 * A Code 128 barcode of the text as a PNG: bars barWidth pixels per module and height pixels
	 * high, the text written under them in the font. Null when it cannot be drawn.
	 */
	public static byte[] getBarcode(String text, int barWidth, int height, Font font) {
		try {
			Barcode128 barcode = new Barcode128();
			barcode.setCode(text);
			Image bars = barcode.createAwtImage(Color.BLACK, Color.WHITE);
			BufferedImage measure = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
			Graphics2D mg = measure.createGraphics();
			FontMetrics metrics = mg.getFontMetrics(font);
			mg.dispose();
			int margin = 10 * barWidth;
			int width = bars.getWidth(null) * barWidth + 2 * margin;
			int textHeight = metrics.getHeight();
			BufferedImage image = new BufferedImage(width, height + textHeight + 4, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = image.createGraphics();
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, image.getWidth(), image.getHeight());
			g.drawImage(bars, margin, 0, bars.getWidth(null) * barWidth, height, null);
			g.setColor(Color.BLACK);
			g.setFont(font);
			g.drawString(text, (width - metrics.stringWidth(text)) / 2, height + 2 + metrics.getAscent());
			g.dispose();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(image, "png", out);
			return out.toByteArray();
		} catch (IOException | RuntimeException e) {
			log.error("Cannot draw the barcode of " + text + ": " + e, e);
			return null;
		}
	}
}
