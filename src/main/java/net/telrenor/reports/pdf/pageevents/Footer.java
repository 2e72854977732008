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
 * Page footer of the RecallChek report: the inspected address on the left and the page number on
 * the right, under the bottom margin of every page.
 */
public class Footer extends PdfPageEventHelper {

	private final String address;

	public Footer(ResidentialProperty property) {
		this.address = getAddress(property);
	}

	@Override
	public void onEndPage(PdfWriter writer, Document document) {
		Font font = FontFactory.getFont("ARIAL", 8, Font.NORMAL);
		float y = document.bottom() - 20;
		ColumnText.showTextAligned(writer.getDirectContent(), Element.ALIGN_LEFT, new Phrase(address, font), document.left(), y, 0);
		ColumnText.showTextAligned(writer.getDirectContent(), Element.ALIGN_RIGHT, new Phrase("Page " + writer.getPageNumber(), font), document.right(), y, 0);
	}

	/**
	 * "street, city, state zip"; parts that are missing are left out.
	 */
	static String getAddress(ResidentialProperty property) {
		StringBuilder address = new StringBuilder();
		append(address, property.getStreet(), "");
		append(address, property.getCity(), ", ");
		append(address, property.getState(), ", ");
		append(address, property.getZipcode(), " ");
		return address.toString();
	}

	private static void append(StringBuilder address, String part, String separator) {
		if (part != null && part.trim().length() > 0) {
			address.append(address.length() > 0 ? separator : "").append(part.trim());
		}
	}
}
