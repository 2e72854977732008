/*
 * Draws one centred line at the end of each page: the client's name and the property address, then
 * the page number. The text is built once in the constructor and reused on every page, so only the
 * page number changes from page to page.
 */
package net.telrenor.reports.pdf.pageevents;

import net.telrenor.data.ResidentialProperty;

import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.ColumnText;
import com.lowagie.text.pdf.PdfPageEventHelper;
import com.lowagie.text.pdf.PdfWriter;

/**
 * Page footer of the classic RecallChek report: the client's name and address and the page
 * number, centred under the bottom margin of every page.
 */
public class ClassicFooter extends PdfPageEventHelper {

	private final String text;

	public ClassicFooter(ResidentialProperty property) {
		String name = ((property.getFirstName() != null ? property.getFirstName() : "") + " "
				+ (property.getLastName() != null ? property.getLastName() : "")).trim();
		String address = Footer.getAddress(property);
		// When both names are missing, the trimmed name is empty and the text is the bare address
		// with no leading dash. For example, first name "Ann" with no last name gives "Ann "
		// trimmed to "Ann", and so "Ann - 12 Oak St, Reno, NV 89501".
		this.text = name.length() > 0 ? name + " - " + address : address;
	}

	@Override
	public void onEndPage(PdfWriter writer, Document document) {
		Font font = FontFactory.getFont("ARIAL", 8, Font.NORMAL);
		// The midpoint between the left and right margins. With the y of 20 points below the
		// bottom margin, the line sits in the page's bottom margin.
		float x = (document.left() + document.right()) / 2;
		ColumnText.showTextAligned(writer.getDirectContent(), Element.ALIGN_CENTER,
				new Phrase(text + "    Page " + writer.getPageNumber(), font), x, document.bottom() - 20, 0);
	}
}
