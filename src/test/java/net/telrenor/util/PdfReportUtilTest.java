/*
 * Builds a two-page PDF with PdfReportUtil.createCell cells and checks that getNumPages counts two
 * pages, while bytes that are not a PDF count zero pages.
 */
package net.telrenor.util;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

import com.lowagie.text.Document;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

public class PdfReportUtilTest {

	@Test
	public void tableOfCellsGivesPdfThatOpensWithItsPageCount() throws Exception {
		ByteArrayOutputStream pdf = new ByteArrayOutputStream();
		Document document = new Document();
		PdfWriter.getInstance(document, pdf);
		document.open();
		PdfPTable table = new PdfPTable(2);
		PdfReportUtil.createCell(table, "Brand", false, 10);
		// The second cell has null text, and the document must still be written.
		PdfReportUtil.createCell(table, null, true, 12);
		document.add(table);
		// newPage() between the two adds puts each table copy on its own page, which gives the
		// expected count of 2.
		document.newPage();
		document.add(table);
		document.close();

		assertEquals(2, PdfReportUtil.getNumPages(pdf.toByteArray()));
	}

	@Test
	public void bytesThatAreNoPdfHaveNoPages() {
		assertEquals(0, PdfReportUtil.getNumPages("not a pdf".getBytes()));
	}
}
