package net.telrenor.util;

import java.io.IOException;

import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfReader;

/**
 * Helpers for the PDF reports.
 */
public class PdfReportUtil {

	/**
	 * Adds one cell holding the text to the table, in Arial (bold when asked) of the given size.
	 * Null text gives an empty cell.
	 */
	public static void createCell(PdfPTable table, String text, boolean bold, int fontSize) {
		Font font = FontFactory.getFont(bold ? "ARIAL BOLD" : "ARIAL", fontSize, bold ? Font.BOLD : Font.NORMAL);
		PdfPCell cell = new PdfPCell(new Phrase(text != null ? text : "", font));
		cell.setPadding(3);
		table.addCell(cell);
	}

	/**
	 * The number of pages of a PDF document, or 0 when the bytes are not a readable PDF.
	 */
	public static int getNumPages(byte[] pdf) {
		try {
			PdfReader reader = new PdfReader(pdf);
			int pages = reader.getNumberOfPages();
			reader.close();
			return pages;
		} catch (IOException e) {
			return 0;
		}
	}
}
