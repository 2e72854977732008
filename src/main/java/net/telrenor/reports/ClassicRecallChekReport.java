/*
 * Builds a letter-size PDF recall report for one residential property and returns it as an
 * in-memory byte stream. createReport fixes the page order: a title page, then a terms page, then
 * an optional general safety notices page, then an appliance summary table, and finally two
 * sections for each distinct identified recall. The property and its company are captured in the
 * constructor and are the shared state that every page builder reads. Company preferences decide
 * which pages, table columns and logos appear, and whether model numbers are masked. When the
 * output is not meant for print, the finished PDF is read back and stamped with full-page images
 * beneath each page. Each page builder logs and swallows its own exceptions, so generation carries
 * on with the next page after a failure.
 */
package net.telrenor.reports;

import com.lowagie.text.BadElementException;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfWriter;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.telrenor.data.ResidentialProperty;
import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.recallchek.Appliance;
import net.telrenor.data.recallchek.IdentifiedRecall;
import net.telrenor.reports.pdf.pageevents.ClassicFooter;
import net.telrenor.servlets.recallchek.ServletUtility;
import net.telrenor.util.PdfReportUtil;
import net.telrenor.util.RecallUtility;

import org.apache.log4j.Logger;

/**
 * Supplies createReport for RecallChekReport. An instance is bound to the single property passed
 * to its constructor, so each report needs its own instance.
 */
public class ClassicRecallChekReport extends RecallChekReport {

	/**
	 * Static because the static image helpers log through it as well as the instance page
	 * builders.
	 */
	private static Logger log = Logger.getLogger(ClassicRecallChekReport.class);

	/**
	 * Sizes are in PDF user units (points). The title-page logo is scaled to 100 high and the
	 * logos in later page headers to 75 high. The MAX_LOGO pair is the bounding box that
	 * scaleImage fits company logos into, 300 wide by 75 high.
	 */
	private final float TITLE_LOGO_HEIGHT = 100f;
	private final float HEADER_LOGO_HEIGHT = 75f;
	private final float MAX_LOGO_WIDTH = 300f;
	private final float MAX_LOGO_HEIGHT = 75f;

	/**
	 * Both maps are filled during field initialization, before the constructor body runs. They
	 * share the keys "blinds", "co" and "water heater", and createSummary2 looks each notice key
	 * up in both maps: one gives the heading, the other the body text.
	 */
	private Map<String, String> noticesMap = getNoticesMap();
	private Map<String, String> noticeHeadersMap = getNoticeHeadersMap();

	private ResidentialProperty property;
	private BillableGroup company;

	/**
	 * property must be non-null, because its company is read at once. The builders reach that
	 * company both through this field and through property.getCompany(). FontFactory.register is a
	 * static, library-wide registration that makes the three font files available to the later
	 * FontFactory.getFont calls, so it runs again for every new instance.
	 */
	public ClassicRecallChekReport(ResidentialProperty property) {
		this.property = property;
		this.company = property.getCompany();
		FontFactory.register("ARIAL.TTF");
		FontFactory.register("ARIALBD.TTF");
		FontFactory.register("TIMESBD.TTF");
	}

	/**
	 * Produces the whole PDF in one pass. The page event is set before document.open() so the
	 * footer is drawn on every page, including the first. Each section builder is followed by
	 * newPage() so the next section starts on a fresh page. forPrint=true returns the plain PDF;
	 * false returns a stamped copy with background images. If building the document throws a
	 * DocumentException, the caller gets null instead of a stream.
	 */
	@Override
	public ByteArrayOutputStream createReport(boolean forPrint) {
		Document document = new Document(PageSize.LETTER);
		try
		{
			// setup new ByteArrayOutputStream
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			PdfWriter writer = PdfWriter.getInstance(document, baos);

			// Open the document
			writer.setPageEvent(new ClassicFooter(property));
			document.addTitle("Recall Report");
			document.addAuthor("RecallChek");
			document.open();

			// create pages
			createTitlePage(document);
			document.newPage();
			createSummary1(document);
			document.newPage();
			// The same preference is checked in createAppliancesPage. When this page is skipped,
			// the notes block is printed there instead, so the notes appear on exactly one of the
			// two pages.
			if (company.getCompanyPreferences().isShowGeneralSafetyNotices())
			{
				createSummary2(document);
				document.newPage();
			}
			createAppliancesPage(document);
			document.newPage();
			createRecallReports(document);

			// close document
			document.close();

			// if this is for print make a different version than for a web preview
			if (!forPrint)
			{
				// Stamping has to wait until document.close(), because PdfReader needs the
				// complete PDF bytes. The writer's page size is LETTER, 612 by 792 points, and it
				// sets how far each background image is stretched.
				baos = setBackgroundImages(baos, writer.getPageSize().getWidth(), writer.getPageSize().getHeight(),
						property);
			}
			return baos;
		}
		catch (DocumentException de)
		{
			log.error(de);
			return null;
		}
	}

	/**
	 * Reads the finished PDF from baos and uses PdfStamper to write a copy with an image under
	 * every page into a new stream. If an IOException or DocumentException occurs, it is logged
	 * and the new stream is still returned, holding whatever the stamper managed to write.
	 */
	private static ByteArrayOutputStream setBackgroundImages(ByteArrayOutputStream baos, float pageWidth,
			float pageHeight, ResidentialProperty property)
	{
		ByteArrayOutputStream baosFinal = new ByteArrayOutputStream();
		try
		{
			// setup reader and stamper
			PdfReader reader = new PdfReader(baos.toByteArray());
			PdfStamper stamp = new PdfStamper(reader, baosFinal);

			// load specific images
			Image img = getImageFromFile("recall-bluegreen-background.jpg");
			Image imgCover;
			// The cover image depends only on whether the company's phone number string equals
			// this literal exactly. equals is called on the phone number, so it must be non-null
			// here.
			if (property.getCompany().getPhoneNumber().equals("5555550100"))
				imgCover = getImageFromFile("recall-brochure-no-rws-logo.jpg");
			else
				imgCover = getImageFromFile("recall-brochure.jpg");

			// stamp image in to every page
			img.setAbsolutePosition(0, 0);
			imgCover.setAbsolutePosition(0, 0);
			PdfContentByte under;
			// PdfReader numbers pages from 1. Page 1 gets the cover image and every later page
			// gets the shared background. getUnderContent draws beneath the existing page content,
			// so the report text stays on top of the image.
			for (int i = 1; i <= reader.getNumberOfPages(); i++)
			{
				if (i == 1)
				{
					under = stamp.getUnderContent(i);
					// The transformation matrix (a=pageWidth, b=0, c=0, d=pageHeight, e=0, f=0)
					// stretches the image to exactly the page box from the lower-left corner,
					// whatever its native size. For letter paper that is 612 by 792. The final
					// true adds it as an inline image.
					under.addImage(imgCover, pageWidth, 0, 0, pageHeight, 0, 0, true);
				}
				else
				{
					under = stamp.getUnderContent(i);
					under.addImage(img, pageWidth, 0, 0, pageHeight, 0, 0, true);
				}
			}

			// close document
			stamp.close();
		}
		catch (IOException ioe)
		{
			log.error(ioe);
		}
		catch (DocumentException de)
		{
			log.error(de);
		}
		return baosFinal;
	}

	/**
	 * Looks fileName up as a resource on the current thread's context class loader, converts it
	 * URL to URI and back, and loads it with Image.getInstance. BadElementException and
	 * URISyntaxException are logged and give a null result. IOException is passed on, which is why
	 * the page builders catch it.
	 */
	public static Image getImageFromFile(String fileName) throws IOException
	{
		Image image = null;
		try
		{
			image = Image.getInstance(Thread.currentThread().getContextClassLoader().getResource(fileName).toURI()
					.toURL());
		}
		catch (BadElementException ex)
		{
			log.error(ex);
		}
		catch (URISyntaxException ex)
		{
			log.error(ex);
		}
		return image;
	}

	/**
	 * Fits the image inside a maxWidth x maxHeight box while keeping its proportions. It works out
	 * the width the image would have at full maxHeight and, if that is too wide, limits by width
	 * instead. Example: 600x300, ratio 0.5, box 300x75 gives width 75/0.5=150, which is ≤300, so
	 * it scales to height 75 (150x75). Example: 1200x200, ratio 1/6, gives width 450, which is
	 * >300, so it scales to width 300 (300x50).
	 */
	public static Image scaleImage(Image image, float maxWidth, float maxHeight)
	{
		// getHeight and getWidth return floats, so the division is done in float before widening
		// to double and keeps its fraction. A zero-width image would give an infinite or NaN
		// ratio.
		double aspectRatio = image.getHeight() / image.getWidth();
		double width = maxHeight / aspectRatio;
		if (width > maxWidth)
		{
			log.debug("Scaling Image By Width");
			return scaleImageByWidth(image, maxWidth);
		}
		else
		{
			log.debug("Scaling Image By Height");
			return scaleImageByHeight(image, maxHeight);
		}
	}

	/**
	 * Asks scaleToFit for a box with the image's own proportions, so the result comes out at
	 * exactly the given width. Example: a 400x100 image with width 200 gets box 200x50. The image
	 * is changed in place, and the same object is returned.
	 */
	public static Image scaleImageByWidth(Image image, float width)
	{
		double aspectRatio = image.getHeight() / image.getWidth();
		image.scaleToFit(width, (float) (width * aspectRatio));
		return image;
	}

	/**
	 * Mirror of scaleImageByWidth: the box width is height divided by the aspect ratio, so the
	 * result is exactly the given height. Example: a 400x200 image with height 75 gets box 150x75.
	 * Every header logo in the report is sized through this method.
	 */
	public static Image scaleImageByHeight(Image image, float height)
	{
		double aspectRatio = image.getHeight() / image.getWidth();
		image.scaleToFit((float) (height / aspectRatio), height);
		return image;
	}

	/**
	 * Keeps the first startIndex characters, replaces each remaining character with
	 * distortionValue, and upper-cases the result. Example: ("ab12345", 3, 'X') gives "ab1" plus
	 * four X, then "AB1XXXX". A string no longer than startIndex stays unmasked: ("ab", 3) gives
	 * "AB". null gives an empty string.
	 */
	private String distortString(String toDistort, int startIndex, char distortionValue)
	{
		StringBuilder distortedString = new StringBuilder();
		if (toDistort == null)
			return distortedString.toString();
		// The strictly-greater test matters: when startIndex equals the length, substring returns
		// the whole string and the loop runs zero times, so the result is the same as this branch.
		if (startIndex > toDistort.length())
			distortedString.append(toDistort);
		else
		{
			distortedString.append(toDistort.substring(0, startIndex));
			for (int i = startIndex; i < toDistort.length(); i++)
				distortedString.append(distortionValue);
		}
		return distortedString.toString().toUpperCase();
	}

	/**
	 * Lays out page 1: a spacer, the logo, client name, address and inspection date (with an
	 * optional home photo beside them), an optional company logo, and the inspector and company
	 * lines. All content has to fit on one page, because createReport adds a page break right
	 * after this method.
	 */
	private void createTitlePage(Document document)
	{
		try
		{
			// spacer
			Paragraph whiteSpace = new Paragraph("", FontFactory.getFont("ARIAL", 14, Font.NORMAL));
			document.add(whiteSpace);

			// create header image
			Image headerImage = getImageFromFile("recallcheklogo12.jpg");
			headerImage = scaleImageByHeight(headerImage, TITLE_LOGO_HEIGHT);
			headerImage.setAlignment(Image.ALIGN_LEFT);
			document.add(headerImage);

			// append base address info together for easier writing
			boolean hasCityState = property.getCity() != null && property.getState() != null;
			boolean hasZip = property.getZipcode() != null;
			String cityInfo = (hasCityState ? property.getCity() + ", " + property.getState() : "")
					+ (hasZip ? " " + property.getZipcode() : "");

			// create front page
			Paragraph preparedFor = new Paragraph("\n\nReport Prepared\n     Exclusively for:", FontFactory.getFont(
					"ARIAL", 14, Font.NORMAL));
			preparedFor.setAlignment(Paragraph.ALIGN_LEFT);
			document.add(preparedFor);

			preparedFor = new Paragraph("     " + property.getFirstName() + " " + property.getLastName(), FontFactory
					.getFont("ARIAL BOLD", 14, Font.NORMAL));
			preparedFor.setAlignment(Paragraph.ALIGN_LEFT);
			document.add(preparedFor);

			//Table

			PdfPTable table;
			// The column count follows whether a home photo exists, so the text cell sits alone in
			// a one-column table or shares a two-column table half-and-half with the photo. The
			// number of cells added below must match this count for the row to be complete.
			if (property.getHomePhoto() != null)
			{
				table = new PdfPTable(2);
				int[] widths =
					{ 1000, 1000 };
				table.setWidths(widths);
			}
			else
			{
				table = new PdfPTable(1);
				int[] widths =
					{ 1000 };
				table.setWidths(widths);
			}
			table.setHorizontalAlignment(Element.ALIGN_LEFT);
			PdfPCell cell = new PdfPCell();

			cell.setBorder(PdfPCell.NO_BORDER);
			preparedFor = new Paragraph("\nFor the Property Located\n     at:", FontFactory.getFont("ARIAL", 14,
					Font.NORMAL));
			preparedFor.setAlignment(Paragraph.ALIGN_LEFT);
			cell.addElement(preparedFor);

			preparedFor = new Paragraph("        " + property.getStreet() + "\n         " + cityInfo + "\n", FontFactory
					.getFont("ARIAL BOLD", 14, Font.NORMAL));
			preparedFor.setAlignment(Paragraph.ALIGN_LEFT);
			cell.addElement(preparedFor);

			preparedFor = new Paragraph("On:", FontFactory.getFont("ARIAL", 14, Font.NORMAL));
			preparedFor.setAlignment(Paragraph.ALIGN_LEFT);
			cell.addElement(preparedFor);

			preparedFor = new Paragraph("      " + ServletUtility.getDateString(property.getInspectionDate()) + "\n\n",
					FontFactory.getFont("ARIAL BOLD", 14, Font.NORMAL));
			preparedFor.setAlignment(Paragraph.ALIGN_LEFT);
			cell.addElement(preparedFor);
			table.addCell(cell);

			// Same condition as the column choice, so the second cell is added only when a second
			// column exists. The photo comes from the stored file bytes and is fitted inside a
			// 300x300 box.
			if (property.getHomePhoto() != null)
			{
				Image homeImage = Image.getInstance(property.getHomePhoto().getFileBytes());
				homeImage = scaleImage(homeImage, 300, 300);
				cell = new PdfPCell();
				cell.addElement(homeImage);
				cell.setBorder(PdfPCell.NO_BORDER);
				cell.setHorizontalAlignment(Element.ALIGN_CENTER);
				table.addCell(cell);
			}
			document.add(table);

			Paragraph collectedBy = new Paragraph("\nReport Provided By:\n\n", FontFactory.getFont("ARIAL", 14,
					Font.NORMAL));
			collectedBy.setAlignment(Paragraph.ALIGN_LEFT);
			// The logo is added inside the collectedBy paragraph, so it prints directly under the
			// "Report Provided By" label. It appears only when a default logo exists and the
			// company enables it for the cover.
			if (property.getCompany().getLogos().getDefaultLogo() != null
					&& property.getCompany().getCompanyPreferences().isShowLogoCover())
			{
				Image inspectorImage = Image.getInstance(property.getCompany().getLogos().getDefaultLogo()
						.getFileBytes());
				inspectorImage.setAlignment(Paragraph.ALIGN_LEFT);
				inspectorImage = scaleImage(inspectorImage, MAX_LOGO_WIDTH, MAX_LOGO_HEIGHT);
				collectedBy.add(inspectorImage);
			}
			document.add(collectedBy);

			// The inspector name appears only when the company preference is on and the name is
			// non-blank. Otherwise name is "", and inspectorName then starts with a newline before
			// the company name and formatted phone number.
			String name = company.getCompanyPreferences().isShowInspectorsNameReport()
					&& property.getInspectorName() != null && property.getInspectorName().trim().length() != 0 ? property
					.getInspectorName() : "";
			String inspectorName = name + "\n" + company.getCompanyName() + "\n"
					+ RecallUtility.formatPhoneNumber(company.getPhoneNumber());

			document.add(new Paragraph("\n"));
			// When the inherited isCMI check passes, the inspector lines go into the right cell of
			// a two-column table (relative widths 160:800), with a bundled image in a 70-high left
			// cell. Otherwise they print as plain text. Both paths end with the "See Next Page"
			// line.
			if (this.isCMI(company.isCmi(), property.getInspectorName(), company.getInspectors()))
			{
				//CMI Logo and table to display the Inspector

				PdfPTable cmitable = new PdfPTable(2);

				cmitable.setWidths(new int[]
				{ 160, 800 });
				cmitable.setHorizontalAlignment(Paragraph.ALIGN_LEFT);
				Paragraph inspectorInfo;
				inspectorInfo = new Paragraph(inspectorName, FontFactory.getFont("ARIAL", 14, Font.NORMAL));

				Image cmiLogo = getImageFromFile("rcreport/CMILogo.png");
				cell = new PdfPCell();
				cell.setBorder(PdfPCell.NO_BORDER);
				cell.addElement(cmiLogo);
				cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
				cell.setFixedHeight(70);
				cmitable.addCell(cell);

				cell = new PdfPCell(inspectorInfo);
				cell.setBorder(PdfPCell.NO_BORDER);
				cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
				cmitable.addCell(cell);
				document.add(cmitable);

				inspectorInfo = new Paragraph("\n\nSee Next Page for Report Summary\n", FontFactory.getFont("ARIAL",
						14, Font.NORMAL));
				inspectorInfo.setAlignment(Paragraph.ALIGN_LEFT);
				document.add(inspectorInfo);
			}
			else
			{
				Paragraph inspectorInfo = new Paragraph(inspectorName + "\n\nSee Next Page for Report Summary\n",
						FontFactory.getFont("ARIAL", 14, Font.NORMAL));
				inspectorInfo.setAlignment(Paragraph.ALIGN_LEFT);
				document.add(inspectorInfo);
			}

			// check to make sure that we did not overrun and that there are no more elements
			if (document.getPageNumber() > 1)
				log.error("Title Page is more than 1 page!");
		}
		catch (BadElementException bee)
		{
			log.error(bee);
		}
		catch (MalformedURLException mue)
		{
			log.error(mue);
		}
		catch (IOException ioe)
		{
			log.error(ioe);
		}
		catch (DocumentException de)
		{
			log.error(de);
		}
	}

	/**
	 * Lays out the terms page: header logo, title, notice block, terms text with a right-floated
	 * image, an optional company logo, and the company contact block. It is expected to end on
	 * page 2, which is checked at the end.
	 */
	private void createSummary1(Document document)
	{
		try
		{
			// create header image
			Image headerImage = getImageFromFile("recallcheklogo12.jpg");
			headerImage = scaleImageByHeight(headerImage, HEADER_LOGO_HEIGHT);
			headerImage.setAlignment(Image.ALIGN_CENTER);
			document.add(headerImage);

			Paragraph title = new Paragraph("Summary of Findings\n\n", FontFactory.getFont("ARIAL BOLD", 18,
					Font.NORMAL));
			title.setAlignment(Paragraph.ALIGN_CENTER);
			document.add(title);

			Paragraph importantHeader = new Paragraph("Important\n\n", FontFactory
					.getFont("Times New Roman Bold", 14, Font.NORMAL));
			importantHeader.setAlignment(Paragraph.ALIGN_CENTER);
			document.add(importantHeader);

			Paragraph important = new Paragraph(
					"This report is intended for the use of the listed client and only for the address listed, for the appliances reported on the date indicated. The format of this report, and its content, is the property of EHA, and shall not be duplicated or distributed without the express written consent of EHA. Acceptance of this report indicates the acceptance of these terms.\n\n",
					FontFactory.getFont("Times New Roman Bold", 14, Font.NORMAL));

			important.setAlignment(Paragraph.ALIGN_LEFT);
			document.add(important);

			Paragraph tcHeader = new Paragraph("Terms and Conditions:\n\n", FontFactory.getFont("Times New Roman Bold",
					12, Font.NORMAL));
			tcHeader.setAlignment(Paragraph.ALIGN_LEFT);
			document.add(tcHeader);

			Image safetyImage = getImageFromFile("safeHouse.gif");
			safetyImage = scaleImageByHeight(safetyImage, 170.0f);
			// ALIGN_RIGHT | TEXTWRAP floats the image at the right margin so the terms paragraphs
			// that follow wrap around it, instead of starting below it.
			safetyImage.setAlignment(Image.ALIGN_RIGHT | Image.TEXTWRAP);
			document.add(safetyImage);

			// The two terms texts differ only in naming the party who supplied the data and the
			// occasion the terms were agreed. The inspector wording is used only for the INSPECTOR
			// account type; every other account type gets the general wording.
			if (BillableGroup.AccountType.INSPECTOR.equals(company.getAccountType()))
			{
				Paragraph termsAndConditions = new Paragraph(
						"Example Home Audits Co. (EHA) will research and report to the end client directly, any and all potential manufacturer recall issues that have been reported to the U.S. Federal Government including to the CPSC, as well as the Canadian Federal Government including Health Canada, inclusive of all reports as of the day of the inspection back to January 1st, 1974. EHA is not responsible for inaccurately reported data, either from the field inspector or from the manufacturer, and furthermore shall only be held liable for any claims made by any party up to the cost of the report. This limit of liability shall extend to the field inspector as well. All reports will be submitted to the client within two business days of receipt of the appliance list. \n\nThese terms were agreed to at time of inspection.\n\n",
						FontFactory.getFont("Times New Roman Bold", 12, Font.NORMAL));
				termsAndConditions.setAlignment(Paragraph.ALIGN_LEFT);
				document.add(termsAndConditions);
			}
			else
			{
				Paragraph termsAndConditions = new Paragraph(
						"Example Home Audits Co. (EHA) will research and report to the end client directly, any and all potential manufacturer recall issues that have been reported to the U.S. Federal Government including to the CPSC, as well as the Canadian Federal Government including Health Canada, inclusive of all reports as of the day of the inspection back to January 1st, 1974. EHA is not responsible for inaccurately reported data, either from the report provider or from the manufacturer, and furthermore shall only be held liable for any claims made by any party up to the cost of the report. This limit of liability shall extend to the report provider as well. All reports will be submitted to the client within two business days of receipt of the appliance list. \n\nThese terms were agreed to at time of data collection.\n\n",
						FontFactory.getFont("Times New Roman Bold", 12, Font.NORMAL));
				termsAndConditions.setAlignment(Paragraph.ALIGN_LEFT);
				document.add(termsAndConditions);
			}

			// Custom Logo from Property
			if (property.getCompany().getLogos().getReportLogo2() != null
					&& property.getCompany().getCompanyPreferences().isShowLogoSecondPage())
			{
				Image inspectorImage = Image.getInstance(property.getCompany().getLogos().getReportLogo2()
						.getFileBytes());
				inspectorImage.setAlignment(Image.TEXTWRAP);
				inspectorImage = scaleImage(inspectorImage, MAX_LOGO_WIDTH, MAX_LOGO_HEIGHT);
				document.add(inspectorImage);
			}
			// If there is no second logo show first logo
			else if (property.getCompany().getLogos().getDefaultLogo() != null
					&& property.getCompany().getCompanyPreferences().isShowLogoSecondPage())
			{
				Image inspectorImage = Image.getInstance(property.getCompany().getLogos().getDefaultLogo()
						.getFileBytes());
				inspectorImage.setAlignment(Image.TEXTWRAP);
				inspectorImage = scaleImage(inspectorImage, MAX_LOGO_WIDTH, MAX_LOGO_HEIGHT);
				document.add(inspectorImage);
			}

			// The website line is added only when the website is non-null; an empty string would
			// still add a blank line. The phone number goes through
			// RecallUtility.formatPhoneNumber so it matches the title page.
			Paragraph collectedBy = new Paragraph("\nBrought to You By:\n"
					+ property.getCompany().getCompanyName()
					+ "\n"
					+ RecallUtility.formatPhoneNumber(property.getCompany().getPhoneNumber())
					+ (property.getCompany().getWebsite() != null ? "\n" + property.getCompany().getWebsite() : ""),
					FontFactory.getFont("ARIAL", 14, Font.NORMAL));
			collectedBy.setAlignment(Paragraph.ALIGN_CENTER);
			document.add(collectedBy);

			// check to make sure that we did not overrun and that there are no more elements
			if (document.getPageNumber() > 2)
				log.error("Disclaimer Page is more than 1 page!");
		}
		catch (BadElementException bee)
		{
			log.error(bee);
		}
		catch (MalformedURLException mue)
		{
			log.error(mue);
		}
		catch (IOException ioe)
		{
			log.error(ioe);
		}
		catch (DocumentException de)
		{
			log.error(de);
		}
	}

	/**
	 * Prints the general safety notices page. RecallUtility.getNotices supplies the notice keys
	 * for the property, and each key becomes a numbered heading plus body text taken from the two
	 * maps. The page ends with the notes block, which createAppliancesPage leaves out when this
	 * page is shown.
	 */
	private void createSummary2(Document document)
	{
		try
		{
			// create header image
			Image headerImage = getImageFromFile("recallcheklogo12.jpg");
			headerImage = scaleImageByHeight(headerImage, HEADER_LOGO_HEIGHT);
			headerImage.setAlignment(Image.ALIGN_CENTER);
			document.add(headerImage);

			Paragraph title = new Paragraph("General Safety Notices\n", FontFactory
					.getFont("ARIAL BOLD", 14, Font.NORMAL));
			title.setAlignment(Paragraph.ALIGN_CENTER);
			document.add(title);

			Paragraph intro = new Paragraph(
					"\n*Based on the age of your home and the utilities delivered to it.\n\n", FontFactory.getFont(
							"Times New Roman Bold", 12, Font.NORMAL));
			intro.setAlignment(Paragraph.ALIGN_LEFT);
			document.add(intro);

			List<String> notices = RecallUtility.getNotices(property);
			for (int i = 0; i < notices.size(); i++)
			{
				String noticeKey = notices.get(i);
				// Numbering starts at 1 from the list position, so the keys [co, blinds] print as
				// "1." and "2.". A key missing from the maps gets null from get, and string
				// concatenation prints it as "null".
				Paragraph header = new Paragraph((i + 1) + ". " + noticeHeadersMap.get(noticeKey) + "\n", FontFactory
						.getFont("ARIAL BOLD", 14, Font.NORMAL));
				header.setAlignment(Paragraph.ALIGN_LEFT);
				document.add(header);

				Paragraph notice = new Paragraph(noticesMap.get(noticeKey) + "\n\n", FontFactory.getFont("ARIAL", 12,
						Font.NORMAL));
				notice.setAlignment(Paragraph.ALIGN_LEFT);
				document.add(notice);
			}
			Paragraph notesHeader = new Paragraph("Notes/Exceptions:\n", FontFactory.getFont("ARIAL BOLD", 12,
					Font.NORMAL));
			notesHeader.setAlignment(Paragraph.ALIGN_CENTER);
			document.add(notesHeader);

			String notes = "Please note- Model numbers were provided for most of your appliances. Other than those exclusions noted, EHA guarantees it will find any recalls reported by the manufacturer to the federal government on or prior to the date the check was ordered. If we fail to find a recalled item for which we were given the correct model number, we will refund any fees charged for this report and pay you $50 as a reward for finding the deficiency. (Limit one per household).\nPlease note- this report only covers items which can be classified as real property.\nPlease note- any duplicate items will only be reported once.";

			Paragraph notesSummary = new Paragraph(notes, FontFactory.getFont("ARIAL", 10, Font.NORMAL));
			notesSummary.setAlignment(Paragraph.ALIGN_LEFT);
			document.add(notesSummary);
		}
		catch (BadElementException bee)
		{
			log.error(bee);
		}
		catch (MalformedURLException mue)
		{
			log.error(mue);
		}
		catch (IOException ioe)
		{
			log.error(ioe);
		}
		catch (DocumentException de)
		{
			log.error(de);
		}
	}

	/**
	 * Builds the appliance summary. Each appliance row is added to a table, and rows that need a
	 * recommendation are followed by an indented footnote. Because a footnote paragraph can't sit
	 * inside a table, the current table is added to the document before each footnote and replaced
	 * with a fresh one afterwards. The last table is added once the loop ends.
	 */
	private void createAppliancesPage(Document document)
	{
		try
		{
			// create header image
			Image headerImage = getImageFromFile("recallcheklogo12.jpg");
			headerImage = scaleImageByHeight(headerImage, HEADER_LOGO_HEIGHT);
			headerImage.setAlignment(Image.ALIGN_CENTER);
			document.add(headerImage);

			Paragraph title = new Paragraph("Summary of Findings Continued...\n", FontFactory.getFont("ARIAL BOLD", 18,
					Font.NORMAL));
			title.setAlignment(Paragraph.ALIGN_CENTER);
			document.add(title);

			// This notes block is printed here only when the general safety notices page, which
			// carries the same text, was skipped.
			if (!company.getCompanyPreferences().isShowGeneralSafetyNotices())
			{
				Paragraph notesHeader = new Paragraph("\nNotes/Exceptions:\n", FontFactory.getFont("ARIAL BOLD", 12,
						Font.NORMAL));
				notesHeader.setAlignment(Paragraph.ALIGN_CENTER);
				document.add(notesHeader);

				String notes = "Please note- Model numbers were provided for most of your appliances. Other than those exclusions noted, EHA guarantees it will find any recalls reported by the manufacturer to the federal government on or prior to the date the check was ordered. If we fail to find a recalled item for which we were given the correct model number, we will refund any fees charged for this report and pay you $50 as a reward for finding the deficiency. (Limit one per household).\nPlease note- this report only covers items which can be classified as real property.\nPlease note- any duplicate items will only be reported once.\n\n";

				Paragraph notesSummary = new Paragraph(notes, FontFactory.getFont("ARIAL", 10, Font.NORMAL));
				notesSummary.setAlignment(Paragraph.ALIGN_LEFT);
				document.add(notesSummary);
			}

			// sum up the total number of recalls
			title = new Paragraph("Total Potential Recalls:\n" + property.getRecallChek().getIdentifiedRecalls().size()
					+ "\n\n", FontFactory.getFont("ARIAL BOLD", 14, Font.NORMAL));
			title.setAlignment(Paragraph.ALIGN_CENTER);
			document.add(title);

			// create table
			PdfPTable table;
			// Relative column widths are used. With the serial column the six widths total 1055,
			// so Appliance gets about 17%. Without it the five widths total 980, so Appliance gets
			// about 20%. Each replacement table later in the method repeats this exact layout so
			// the rows line up from one table to the next.
			boolean showSerial = property.getCompany().getCompanyPreferences().isShowSerialNumber();
			if (showSerial)
			{
				table = new PdfPTable(6);
				table.setTotalWidth(2000f);
				int[] widths =
					{ 175, 180, 180, 180, 140, 200 };
				table.setWidths(widths);
			}
			else
			{
				table = new PdfPTable(5);
				int[] widths =
					{ 200, 220, 220, 140, 200 };
				table.setWidths(widths);
			}

			// create table headers
			PdfReportUtil.createCell(table, "Appliance", false, 12);
			PdfReportUtil.createCell(table, "Brand", false, 12);
			PdfReportUtil.createCell(table, "Model", false, 12);
			if (showSerial)
				PdfReportUtil.createCell(table, "Serial", false, 12);
			PdfReportUtil.createCell(table, "Recalls", false, 12);
			PdfReportUtil.createCell(table, "Status", false, 12);

			// getAppliances1 is read afresh on every pass and the appliances are visited in list
			// order. Every row must add exactly as many cells as the table has columns, or later
			// cells shift into the wrong columns.
			for (int i = 0; i < property.getRecallChek().getAppliances1().size(); i++)
			{
				Appliance appliance = property.getRecallChek().getAppliances1().get(i);
				// An appliance with neither a brand nor a product name gets no row at all. One
				// with only one of the two still gets a row, with the missing brand shown as not
				// visible.
				if (appliance.getBrand() == null && appliance.getNameOfProduct() == null)
					continue;
				// No identified recalls: one row with "No Recalls" and a status cell.
				// getIdentifiedRecalls(false) is called again wherever it is needed, so the size
				// check and the later loop rely on it giving the same list each time.
				if (appliance.getIdentifiedRecalls(false).size() == 0)
				{
					PdfReportUtil.createCell(table, appliance.getNameOfProduct(), false, 10);
					if (appliance.getBrand() == null || appliance.getBrand().trim().length() == 0)
						PdfReportUtil.createCell(table, "Not Visible/ Inaccessible", false, 10);
					else
						PdfReportUtil.createCell(table, appliance.getBrand(), false, 10);

					if (appliance.getModelNumber() == null || appliance.getModelNumber().trim().length() == 0)
						PdfReportUtil.createCell(table, "Not Visible/ Inaccessible", false, 10);
					else
					{
						// With masking on, the first three characters stay and the rest become X,
						// upper-cased. For example "wx12345" becomes "WX1XXXX". A model number of
						// three characters or fewer is shown in full.
						if (property.getCompany().getCompanyPreferences().isAnonymizeModelNumbers())
							PdfReportUtil
									.createCell(table, distortString(appliance.getModelNumber(), 3, 'X'), false, 10);
						else
							PdfReportUtil.createCell(table, appliance.getModelNumber(), false, 10);
					}
					if (showSerial)
						if (appliance.getSerialNumber() == null || appliance.getSerialNumber().trim().length() <= 0)
							PdfReportUtil.createCell(table, "Not Visible/ Inaccessible", false, 10);
						else
							PdfReportUtil.createCell(table, appliance.getSerialNumber(), false, 10);

					PdfReportUtil.createCell(table, "No Recalls", false, 10);
					// A usable model number gives a "0% Match" status cell, and the row stays in
					// the current table without a footnote. Consecutive appliances like this build
					// up into one table until a footnote forces a flush.
					if (appliance.getModelNumber() != null && appliance.getModelNumber().trim().length() != 0)
					{

						Paragraph content = new Paragraph("0% Match", FontFactory.getFont("ARIAL", 10, Font.NORMAL));
						PdfPCell cell = new PdfPCell();
						Image image = getImageFromFile("0graph.png");
						content.setAlignment(Element.ALIGN_CENTER);
						cell.addElement(image);
						cell.addElement(content);
						cell.setBorder(PdfPCell.NO_BORDER);
						table.addCell(cell);
					}
					else
					{
						// A missing model number gives an "Unmatchable" status. The table is
						// flushed so the explanatory footnote prints directly under this row.
						Paragraph content = new Paragraph("Unmatchable", FontFactory.getFont("ARIAL", 10, Font.NORMAL));
						PdfPCell cell = new PdfPCell();
						Image image = getImageFromFile("redgraph.png");
						content.setAlignment(Element.ALIGN_CENTER);
						cell.addElement(image);
						cell.addElement(content);
						cell.setBorder(PdfPCell.NO_BORDER);
						table.addCell(cell);
						document.add(table);

						Paragraph action = new Paragraph(
								"*The appliance listed did not have a corresponding make and/or model number.  Please note that no recall search can be performed on appliances where the model number is inaccessible, not visible, or otherwise not determined through normal inspection means.\n\n",
								FontFactory.getFont("ARIAL", 10, Font.NORMAL));
						action.setAlignment(Paragraph.ALIGN_LEFT);
						action.setIndentationLeft(100);
						document.add(action);

						// A new table replaces the one just added to the document. Adding the same
						// object again would reprint the rows it already holds.
						if (showSerial)
						{
							table = new PdfPTable(6);
							table.setTotalWidth(2000f);
							int[] widths =
								{ 175, 180, 180, 180, 140, 200 };
							table.setWidths(widths);
						}
						else
						{
							table = new PdfPTable(5);
							int[] widths =
								{ 200, 220, 220, 140, 200 };
							table.setWidths(widths);
						}
					}
				}
				else
				{
					// Each recall for the appliance gets its own row and its own footnote.
					for (int j = 0; j < appliance.getIdentifiedRecalls(false).size(); j++)
					{
						IdentifiedRecall recall = appliance.getIdentifiedRecalls(false).get(j);
						// Only the first recall row repeats the appliance's name, brand, model and
						// serial. Later rows leave those cells blank so they read as further
						// matches for the same appliance.
						if (j == 0)
						{
							PdfReportUtil.createCell(table, appliance.getNameOfProduct(), false, 10);

							if (appliance.getBrand() == null || appliance.getBrand().trim().length() == 0)
								PdfReportUtil.createCell(table, "Not Visible/ Inaccessible", false, 10);
							else
								PdfReportUtil.createCell(table, appliance.getBrand(), false, 10);

							if (appliance.getModelNumber() == null || appliance.getModelNumber().trim().length() == 0)
								PdfReportUtil.createCell(table, "Not Visible/ Inaccessible", false, 10);
							else
							{
								if (property.getCompany().getCompanyPreferences().isAnonymizeModelNumbers())
									PdfReportUtil.createCell(table, distortString(appliance.getModelNumber(), 3, 'X'),
											false, 10);
								else
									PdfReportUtil.createCell(table, appliance.getModelNumber(), false, 10);
							}

							if (showSerial)
								if (appliance.getSerialNumber() == null || appliance.getSerialNumber().trim().length() <= 0)
									PdfReportUtil.createCell(table, "Not Visible/ Inaccessible", false, 10);
								else
									PdfReportUtil.createCell(table, appliance.getSerialNumber(), false, 10);
						}
						else
						{
							// The blank cells keep the column count: three or four empty cells,
							// then the two status cells added below. Together they fill one row of
							// five or six.
							PdfReportUtil.createCell(table, "", false, 10);
							PdfReportUtil.createCell(table, "", false, 10);
							PdfReportUtil.createCell(table, "", false, 10);
							if (showSerial)
								PdfReportUtil.createCell(table, "", false, 10);
						}

						// The first threshold that the recall's minimum similarity meets picks the
						// label, the chart and the footnote. Example: 0.91 fails ≥.94 but passes
						// ≥.89, so it prints "Potential Match" with chart "90". Example: 0.76
						// passes ≥.74 and prints "UnLikely Match" with chart "60". Anything below
						// 0.59 gets chart "0".
						if (recall.getMinimumSimilarity() >= .94)
						{
							PdfReportUtil.createCell(table, "Very Likely Recalled Appliance", false, 10);
							table.addCell(createChartCell("95"));
							document.add(table);

							Paragraph action = new Paragraph(
									"*Recommendation:  Even though the Serial Number on the appliance may not match the description provided, it is strongly recommended that a phone call to the number on the last page of this appliance recall report be called to determine whether there is a recalled component on this appliance outstanding.\n\n",
									FontFactory.getFont("ARIAL", 10, Font.NORMAL));
							action.setAlignment(Paragraph.ALIGN_LEFT);
							action.setIndentationLeft(100);
							document.add(action);
						}
						else if (recall.getMinimumSimilarity() >= .89)
						{
							PdfReportUtil.createCell(table, "Potential Match", false, 10);
							table.addCell(createChartCell("90"));
							document.add(table);

							Paragraph action = new Paragraph(
									"*Recommendation:  The Model Numbers provided were a close enough match to indicate a potential recall for this appliance.  Confirm the model number provided is the same inscribed on the appliance's information plate.\n\n",
									FontFactory.getFont("ARIAL", 10, Font.NORMAL));
							action.setAlignment(Paragraph.ALIGN_LEFT);
							action.setIndentationLeft(100);
							document.add(action);
						}
						else if (recall.getMinimumSimilarity() >= .84)
						{
							PdfReportUtil.createCell(table, "Partial Match", false, 10);
							table.addCell(createChartCell("80"));
							document.add(table);

							Paragraph action = new Paragraph(
									"*Recommendation:  The Model Number provided did not match any CPSC recalled appliance.  Confirm the model number provided is the same inscribed on  the manufacturer's tag. \n\n",
									FontFactory.getFont("ARIAL", 10, Font.NORMAL));
							action.setAlignment(Paragraph.ALIGN_LEFT);
							action.setIndentationLeft(100);
							document.add(action);

						}
						else if (recall.getMinimumSimilarity() >= .79)
						{
							PdfReportUtil.createCell(table, "Partial Match", false, 10);
							table.addCell(createChartCell("70"));
							document.add(table);

							Paragraph action = new Paragraph(
									"*Recommendation:  No action recommended at this time.  The data provided differed from those items listed by the CPSC at the time of this report in at least (2) digits of the model number.\n\n",
									FontFactory.getFont("ARIAL", 10, Font.NORMAL));
							action.setAlignment(Paragraph.ALIGN_LEFT);
							action.setIndentationLeft(100);
							document.add(action);

						}
						else if (recall.getMinimumSimilarity() >= .74)
						{
							PdfReportUtil.createCell(table, "UnLikely Match", false, 10);
							table.addCell(createChartCell("60"));
							document.add(table);

							Paragraph action = new Paragraph(
									"*Recommendation:  No action recommended at this time.  The data provided differed from those items listed by the CPSC at the time of this report in at least (2) digits of the model number.\n\n",
									FontFactory.getFont("ARIAL", 10, Font.NORMAL));
							action.setAlignment(Paragraph.ALIGN_LEFT);
							action.setIndentationLeft(100);
							document.add(action);

						}
						else if (recall.getMinimumSimilarity() >= .69)
						{
							PdfReportUtil.createCell(table, "Very UnLikely Match", false, 10);
							table.addCell(createChartCell("40"));
							document.add(table);

							Paragraph action = new Paragraph(
									"*Recommendation:  No action recommended at this time.  The data provided differed from those items listed by the CPSC at the time of this report in at least (3) digits of the model number.\n\n",
									FontFactory.getFont("ARIAL", 10, Font.NORMAL));
							action.setAlignment(Paragraph.ALIGN_LEFT);
							action.setIndentationLeft(100);
							document.add(action);

						}
						else if (recall.getMinimumSimilarity() >= .64)
						{
							PdfReportUtil.createCell(table, "Very UnLikely Match", false, 10);
							table.addCell(createChartCell("30"));
							document.add(table);

							Paragraph action = new Paragraph(
									"*Recommendation:  No action recommended at this time.  The data provided differed from those items listed by the CPSC at the time of this report in at least (4) digits of the model number.\n\n",
									FontFactory.getFont("ARIAL", 10, Font.NORMAL));
							action.setAlignment(Paragraph.ALIGN_LEFT);
							action.setIndentationLeft(100);
							document.add(action);

						}
						else if (recall.getMinimumSimilarity() >= .59)
						{
							PdfReportUtil.createCell(table, "Very UnLikely Match", false, 10);
							table.addCell(createChartCell("20"));
							document.add(table);

							Paragraph action = new Paragraph(
									"*Recommendation:  No action recommended at this time.  The data provided differed from those items listed by the CPSC at the time of this report in at least (5) digits of the model number.\n\n",
									FontFactory.getFont("ARIAL", 10, Font.NORMAL));
							action.setAlignment(Paragraph.ALIGN_LEFT);
							action.setIndentationLeft(100);
							document.add(action);

						}
						else
						{
							PdfReportUtil.createCell(table, "Very UnLikely Match", false, 10);
							table.addCell(createChartCell("0"));
							document.add(table);

							Paragraph action = new Paragraph(
									"*No action recommended at this time.\n\n",
									FontFactory.getFont("ARIAL", 10, Font.NORMAL));
							action.setAlignment(Paragraph.ALIGN_LEFT);
							action.setIndentationLeft(100);
							document.add(action);

						}
						// After every recall row and its footnote a fresh table is started, using
						// the same column layout as the first table.
						if (showSerial)
						{
							table = new PdfPTable(6);
							table.setTotalWidth(2000f);
							int[] widths =
								{ 175, 180, 180, 180, 140, 200 };
							table.setWidths(widths);
						}
						else
						{
							table = new PdfPTable(5);
							int[] widths =
								{ 200, 220, 220, 140, 200 };
							table.setWidths(widths);
						}
					}
				}
			}

			// Adds the table holding any rows that were not flushed, typically the no-recall
			// appliances with model numbers listed after the last footnote.
			document.add(table);
		}
		catch (BadElementException bee)
		{
			log.error(bee);
		}
		catch (MalformedURLException mue)
		{
			log.error(mue);
		}
		catch (IOException ioe)
		{
			log.error(ioe);
		}
		catch (DocumentException de)
		{
			log.error(de);
		}
	}

	/**
	 * matchRate is used for the printed label and the image resource name, so "90" gives "90%
	 * Match" and loads "90graph.png". Every rate passed in needs a matching bundled image. A
	 * missing image fails inside getImageFromFile, and the IOException reaches
	 * createAppliancesPage's catch.
	 */
	private PdfPCell createChartCell(String matchRate) throws IOException
	{
		PdfPCell cell = new PdfPCell();
		Paragraph content = new Paragraph(matchRate + "% Match\nSee Attached", FontFactory.getFont("ARIAL", 10,
				Font.NORMAL));
		Image image = getImageFromFile(matchRate + "graph.png");

		content.setAlignment(Element.ALIGN_CENTER);
		cell.addElement(image);
		cell.addElement(content);
		cell.setBorder(PdfPCell.NO_BORDER);
		return cell;
	}

	/**
	 * Body text for each general safety notice, keyed the same way as getNoticeHeadersMap. A new
	 * notice needs an entry in both maps under the same key that RecallUtility.getNotices returns.
	 */
	private Map<String, String> getNoticesMap()
	{
		Map<String, String> noticesMap = new HashMap<String, String>();
		noticesMap
				.put("blinds",
						"\tWindow blinds with pull cords and inner cords forming a loop can become wrapped around a persons neck and cause serious harm. About 85 million units sold each year. Over 160 incidents reported since 1991. \nRemedy: Call Window Covering Safety Council for free repair kit: 800-506-4636 or visit www.windowcoverings.org.");
		noticesMap
				.put("co",
						"\tNatural gas in homes has an incredible safety record. It is lighter than air, meaning that leaks and accidental discharges of gas dissipate very quickly and are rarely combustible. Most all gas appliances have multiple safety switches to prevent fires and carbon monoxide poisoning. That being said, there is a risk of Carbon Monoxide poisoning whenever combustible gases are involved.");
		noticesMap
				.put("water heater",
						"\tUnits manufactured on or after July 1st, 2003, are highly recommended as a replacement for any gas water heaters manufactured prior to that date that are still in operation. These units cause around 800 residential fires resulting in an average of 5 deaths and 130 injuries annually. Newer units prevent flammable vapor ignition in the area of the water heater thru the implementation of what is referred to as a \"flame arrestor\", whereby flashback fires are prevented by burning the gas vapors inside of the heater while greatly reducing the risk of igniting flammable gases nearby.");

		return noticesMap;
	}

	/**
	 * Heading for each general safety notice. The keys must match getNoticesMap exactly, since
	 * createSummary2 looks both maps up with the same string.
	 */
	private Map<String, String> getNoticeHeadersMap()
	{
		Map<String, String> noticesMap = new HashMap<String, String>();
		noticesMap.put("blinds", "Window Blinds/Curtains with \"loop\" style Cords.");
		noticesMap.put("co", "Consider Installing Carbon Monoxide Detectors if your Home uses Natural Gas.");
		noticesMap.put("water heater", "Water Heater Safety Issues in Units Manufactured prior to July 1st, 2003.");

		return noticesMap;
	}

	/*******************   RECALL REPORT   *******************/
	private void createRecallReports(Document document)
	{
		// printedRecalls stops a recall that appears more than once in the list from getting a
		// second section. List.contains compares with IdentifiedRecall.equals, so that method
		// decides what counts as a duplicate. A linear contains check makes the loop quadratic in
		// the number of recalls.
		List<IdentifiedRecall> printedRecalls = new ArrayList<IdentifiedRecall>();
		for (int i = 0; i < property.getRecallChek().getIdentifiedRecalls().size(); i++)
		{
			IdentifiedRecall recall = property.getRecallChek().getIdentifiedRecalls().get(i);
			if (!printedRecalls.contains(recall))
			{
				printedRecalls.add(recall);
				// i is the position in the full list, not among printed recalls. The first entry
				// is never a duplicate, so index 0, which triggers the disclaimer, is passed
				// exactly once.
				createRecallReport(document, recall, i);
				document.newPage();
			}
		}
	}

	/**
	 * Each recall section takes at least two pages: identification details, a page break, then
	 * contacts and descriptive text. The caller adds the page break that ends the section.
	 */
	private void createRecallReport(Document document, IdentifiedRecall recall, int index)
	{
		createFirstPageRecallReport(document, recall, index);
		document.newPage();
		createOtherPagesRecallReport(document, recall);
	}

	/**
	 * Lays out the identification page for one recall: header logo, an explanatory disclaimer only
	 * on the first section, release number and date tables, then a two-column data table. Required
	 * recall fields are trimmed directly and must be non-null. The optional ones are shown only
	 * when non-blank.
	 */
	private void createFirstPageRecallReport(Document document, IdentifiedRecall recall, int index)
	{
		try
		{
			// create header image
			Image headerImage = getImageFromFile("recallcheklogo12.jpg");
			headerImage = scaleImageByHeight(headerImage, HEADER_LOGO_HEIGHT);
			headerImage.setAlignment(Image.ALIGN_CENTER);
			document.add(headerImage);

			Paragraph disclaimer = new Paragraph(
					"*The following pages of this report contain the details for each potential recall noted in the summary.  These details include the requirements for each recall, and who to contact to remedy the problem.  The information found here is not necessarily specific to any of the appliances found on the property.*\n\n\n",
					FontFactory.getFont("ARIAL BOLD", 10, Font.NORMAL));
			disclaimer.setAlignment(Paragraph.ALIGN_CENTER);

			if (index == 0)
				document.add(disclaimer);

			Paragraph title = new Paragraph("*Potential Recall Issue*\n\n\n", FontFactory
					.getFont("ARIAL BOLD", 14, Font.NORMAL));
			title.setAlignment(Paragraph.ALIGN_CENTER);
			document.add(title);

			// Four columns at relative widths 10:5:0.5:5 inside 40% of the page width: label,
			// first part, a narrow dash cell, second part. The two value cells keep their default
			// borders, which makes them look like boxes.
			PdfPTable releaseNumberTable = new PdfPTable(4);
			releaseNumberTable.setWidthPercentage(40f);
			releaseNumberTable.setWidths(new float[]
			{ 10f, 5f, .5f, 5f });
			releaseNumberTable.setHorizontalAlignment(Element.ALIGN_LEFT);
			Paragraph paragraph;
			PdfPCell cell;

			paragraph = new Paragraph("Release Number");
			paragraph.setAlignment(Paragraph.ALIGN_LEFT);
			cell = new PdfPCell(paragraph);
			cell.setBorder(Rectangle.NO_BORDER);
			releaseNumberTable.addCell(cell);

			// getReleaseNumber1, getReleaseNumber2, getOriginalDate, getManufacturer, getBrand and
			// getNameOfProduct are trimmed without a null check, so these recall fields must
			// always be filled.
			cell = new PdfPCell(new Paragraph(recall.getRecall().getReleaseNumber1().trim()));
			releaseNumberTable.addCell(cell);

			paragraph = new Paragraph("-");
			paragraph.setAlignment(Paragraph.ALIGN_CENTER);
			cell = new PdfPCell(paragraph);
			cell.setBorder(Rectangle.NO_BORDER);
			releaseNumberTable.addCell(cell);

			cell = new PdfPCell(new Paragraph(recall.getRecall().getReleaseNumber2().trim()));
			releaseNumberTable.addCell(cell);

			// completeRow fills any cells still missing in the current row. Here the row already
			// has all four cells, so it only closes the row.
			releaseNumberTable.completeRow();
			document.add(releaseNumberTable);

			PdfPTable dateTable = new PdfPTable(2);
			dateTable.setWidthPercentage(40f);
			dateTable.setWidths(new float[]
			{ 10f, 10.5f });
			dateTable.setHorizontalAlignment(Element.ALIGN_LEFT);
			cell = new PdfPCell(new Paragraph("Original Date"));
			cell.setBorder(Rectangle.NO_BORDER);
			dateTable.addCell(cell);

			cell = new PdfPCell(new Paragraph(recall.getRecall().getOriginalDate().trim()));
			dateTable.addCell(cell);

			dateTable.completeRow();

			cell = new PdfPCell(new Paragraph("Revised Date"));
			cell.setBorder(Rectangle.NO_BORDER);
			dateTable.addCell(cell);

			// The revised date is optional: null shows an empty bordered cell, so the date table
			// always has two complete rows.
			cell = new PdfPCell(new Paragraph(recall.getRecall().getRevisedDate() != null ? recall.getRecall()
					.getRevisedDate().trim() : ""));
			dateTable.addCell(cell);

			dateTable.completeRow();

			document.add(dateTable);

			Paragraph dateInfo = new Paragraph(
					"\n*The Original and Revised Date above are when the recall report was released by the manufacturer. When referring to this recall with a manufacturer or with the CPSC, use whichever date is later.\n\n\n",
					FontFactory.getFont("ARIAL BOLD", 10, Font.NORMAL));
			dateInfo.setAlignment(Paragraph.ALIGN_LEFT);
			document.add(dateInfo);

			PdfPTable data1 = new PdfPTable(2);
			data1.setWidthPercentage(85f);
			data1.setWidths(new float[]
			{ 1f, 2f });
			data1.setHorizontalAlignment(Element.ALIGN_LEFT);

			PdfReportUtil.createCell(data1, "Manufactuer", false, 10);
			PdfReportUtil.createCell(data1, recall.getRecall().getManufacturer().trim(), true, 12);
			data1.completeRow();

			// Rows holding a single space act as vertical spacers between groups. A space is used
			// rather than empty text, which may give the row its text height.
			PdfReportUtil.createCell(data1, " ", false, 10);
			PdfReportUtil.createCell(data1, " ", false, 12);
			data1.completeRow();

			PdfReportUtil.createCell(data1, "Brand", false, 10);
			PdfReportUtil.createCell(data1, recall.getRecall().getBrand().trim(), true, 12);
			data1.completeRow();

			PdfReportUtil.createCell(data1, " ", false, 10);
			PdfReportUtil.createCell(data1, " ", false, 12);
			data1.completeRow();

			if (recall.getRecall().getModelNumber() != null && recall.getRecall().getModelNumber().trim().length() > 0)
			{
				PdfReportUtil.createCell(data1, "Model Number", false, 10);
				PdfReportUtil.createCell(data1, recall.getRecall().getModelNumber().trim(), true, 12);
				data1.completeRow();
			}

			if (recall.getRecall().getDateCode() != null && recall.getRecall().getDateCode().trim().length() > 0)
			{
				PdfReportUtil.createCell(data1, "Date Code", false, 10);
				PdfReportUtil.createCell(data1, recall.getRecall().getDateCode().trim(), true, 12);
				data1.completeRow();
			}

			PdfReportUtil.createCell(data1, " ", false, 10);
			PdfReportUtil.createCell(data1, " ", false, 12);
			data1.completeRow();

			// The manufacturing number group carries its own trailing spacer row, so when the
			// number is blank neither the row nor the extra gap appears.
			if (recall.getRecall().getMfgNumber() != null && recall.getRecall().getMfgNumber().trim().length() > 0)
			{
				PdfReportUtil.createCell(data1, "Mfg Number", false, 10);
				PdfReportUtil.createCell(data1, recall.getRecall().getMfgNumber().trim(), true, 12);
				data1.completeRow();

				PdfReportUtil.createCell(data1, " ", false, 12);
				PdfReportUtil.createCell(data1, " ", false, 12);
				data1.completeRow();
			}

			PdfReportUtil.createCell(data1, "Name of Product", false, 10);
			PdfReportUtil.createCell(data1, recall.getRecall().getNameOfProduct().trim(), true, 12);
			data1.completeRow();

			if (recall.getRecall().getUnitsSold() != null && recall.getRecall().getUnitsSold().trim().length() > 0)
			{
				PdfReportUtil.createCell(data1, "Units Sold", false, 10);
				PdfReportUtil.createCell(data1, recall.getRecall().getUnitsSold().trim(), true, 12);
				data1.completeRow();
			}

			PdfReportUtil.createCell(data1, " ", false, 12);
			PdfReportUtil.createCell(data1, " ", false, 12);
			data1.completeRow();

			if (recall.getRecall().getMadeIn() != null && recall.getRecall().getMadeIn().trim().length() > 0)
			{
				PdfReportUtil.createCell(data1, "Country Where Manufactured", false, 10);
				PdfReportUtil.createCell(data1, recall.getRecall().getMadeIn().trim(), true, 12);
				data1.completeRow();
			}

			document.add(data1);

			Paragraph dataFooter1 = new Paragraph(
					"\n*The manufacturer and brand name listed above are the most common names for this product. When verifying if your appliance is part of a Recall, it is best to rely on the Model numbers first, then Serial Numbers or Date Codes/Manufacturing Numbers.",
					FontFactory.getFont("ARIAL BOLD", 10, Font.NORMAL));
			dataFooter1.setAlignment(Paragraph.ALIGN_LEFT);
			document.add(dataFooter1);

		}
		catch (DocumentException de)
		{
			log.error(de);
		}
		catch (IOException ioe)
		{
			log.error(ioe);
		}
	}

	/**
	 * Lays out the contact and description pages for one recall. Contact 1 is always printed.
	 * Contacts 2 to 5 appear only when their type is non-blank. Then come six one-column blocks of
	 * label plus text, each kept whole on one page where it fits.
	 */
	private void createOtherPagesRecallReport(Document document, IdentifiedRecall recall)
	{
		try
		{
			Image headerImage = getImageFromFile("recallcheklogo12.jpg");
			headerImage = scaleImageByHeight(headerImage, HEADER_LOGO_HEIGHT);
			headerImage.setAlignment(Image.ALIGN_CENTER);
			document.add(headerImage);

			Paragraph title = new Paragraph("Contact Numbers Regarding This Recall Report\n\n\n", FontFactory.getFont(
					"ARIAL BOLD", 14, Font.NORMAL));
			title.setAlignment(Paragraph.ALIGN_CENTER);
			document.add(title);

			PdfPTable contactData = new PdfPTable(2);
			contactData.setWidthPercentage(85f);
			contactData.setWidths(new float[]
			{ 1f, 2f });
			contactData.setHorizontalAlignment(Element.ALIGN_LEFT);

			// Contact type 1 and contact number 1 are trimmed without a null check, so every
			// recall must carry them. For contacts 2 to 5 only the type is checked, so a non-blank
			// type needs a non-null number.
			PdfReportUtil.createCell(contactData, "Contact Type 1", false, 10);
			PdfReportUtil.createCell(contactData, recall.getRecall().getContactType1().trim(), true, 12);
			contactData.completeRow();

			PdfReportUtil.createCell(contactData, "Contact Number 1", false, 10);
			PdfReportUtil.createCell(contactData, recall.getRecall().getContactNumber1().trim(), true, 12);
			contactData.completeRow();

			PdfReportUtil.createCell(contactData, " ", false, 10);
			PdfReportUtil.createCell(contactData, " ", false, 12);
			contactData.completeRow();

			if (recall.getRecall().getContactType2() != null
					&& recall.getRecall().getContactType2().trim().length() > 0)
			{
				PdfReportUtil.createCell(contactData, "Contact Type 2", false, 10);
				PdfReportUtil.createCell(contactData, recall.getRecall().getContactType2().trim(), true, 12);
				contactData.completeRow();

				PdfReportUtil.createCell(contactData, "Contact Number 2", false, 10);
				PdfReportUtil.createCell(contactData, recall.getRecall().getContactNumber2().trim(), true, 12);
				contactData.completeRow();

				PdfReportUtil.createCell(contactData, " ", false, 10);
				PdfReportUtil.createCell(contactData, " ", false, 12);
				contactData.completeRow();
			}

			if (recall.getRecall().getContactType3() != null
					&& recall.getRecall().getContactType3().trim().length() > 0)
			{
				PdfReportUtil.createCell(contactData, "Contact Type 3", false, 10);
				PdfReportUtil.createCell(contactData, recall.getRecall().getContactType3().trim(), true, 12);
				contactData.completeRow();

				PdfReportUtil.createCell(contactData, "Contact Number 3", false, 10);
				PdfReportUtil.createCell(contactData, recall.getRecall().getContactNumber3().trim(), true, 12);
				contactData.completeRow();

				PdfReportUtil.createCell(contactData, " ", false, 10);
				PdfReportUtil.createCell(contactData, " ", false, 12);
				contactData.completeRow();
			}

			if (recall.getRecall().getContactType4() != null
					&& recall.getRecall().getContactType4().trim().length() > 0)
			{
				PdfReportUtil.createCell(contactData, "Contact Type 4", false, 10);
				PdfReportUtil.createCell(contactData, recall.getRecall().getContactType4().trim(), true, 12);
				contactData.completeRow();

				PdfReportUtil.createCell(contactData, "Contact Number 4", false, 10);
				PdfReportUtil.createCell(contactData, recall.getRecall().getContactNumber4().trim(), true, 12);
				contactData.completeRow();

				PdfReportUtil.createCell(contactData, " ", false, 10);
				PdfReportUtil.createCell(contactData, " ", false, 12);
				contactData.completeRow();
			}

			if (recall.getRecall().getContactType5() != null
					&& recall.getRecall().getContactType5().trim().length() > 0)
			{
				PdfReportUtil.createCell(contactData, "Contact Type 5", false, 10);
				PdfReportUtil.createCell(contactData, recall.getRecall().getContactType5().trim(), true, 12);
				contactData.completeRow();

				PdfReportUtil.createCell(contactData, "Contact Number 5", false, 10);
				PdfReportUtil.createCell(contactData, recall.getRecall().getContactNumber5().trim(), true, 12);
				contactData.completeRow();

				PdfReportUtil.createCell(contactData, " ", false, 10);
				PdfReportUtil.createCell(contactData, " ", false, 12);
				contactData.completeRow();
			}

			document.add(contactData);
			// setKeepTogether moves the whole block to the next page instead of splitting it, so a
			// label never ends up on a different page from its text. Hazard, incidents, sold-at,
			// description, remedy and consumer contact notes are all trimmed without a null check.
			PdfPTable bulkData = new PdfPTable(1);
			bulkData.setWidthPercentage(100f);
			bulkData.setKeepTogether(true);
			PdfReportUtil.createCell(bulkData, " ", false, 12);
			PdfReportUtil.createCell(bulkData, "Description of the potential hazard posed:", false, 10);
			PdfReportUtil.createCell(bulkData, recall.getRecall().getHazard().trim(), true, 12);

			document.add(bulkData);

			bulkData = new PdfPTable(1);
			bulkData.setWidthPercentage(100f);
			bulkData.setKeepTogether(true);
			PdfReportUtil.createCell(bulkData, " ", false, 12);
			PdfReportUtil.createCell(bulkData, "Incidents Reported if any:", false, 10);
			PdfReportUtil.createCell(bulkData, recall.getRecall().getIncidents().trim(), true, 12);

			document.add(bulkData);

			bulkData = new PdfPTable(1);
			bulkData.setWidthPercentage(100f);
			bulkData.setKeepTogether(true);
			PdfReportUtil.createCell(bulkData, " ", false, 12);
			PdfReportUtil.createCell(bulkData, "This product was sold thru the following:", false, 10);
			PdfReportUtil.createCell(bulkData, recall.getRecall().getSoldAt().trim(), true, 12);

			document.add(bulkData);

			bulkData = new PdfPTable(1);
			bulkData.setWidthPercentage(100f);
			bulkData.setKeepTogether(true);
			PdfReportUtil.createCell(bulkData, " ", false, 12);
			PdfReportUtil.createCell(bulkData, "Recall Description as Reported by the Manufacturer:", false, 10);
			PdfReportUtil.createCell(bulkData, recall.getRecall().getDescription().trim(), true, 12);

			document.add(bulkData);

			bulkData = new PdfPTable(1);
			bulkData.setWidthPercentage(100f);
			bulkData.setKeepTogether(true);
			PdfReportUtil.createCell(bulkData, " ", false, 12);
			PdfReportUtil.createCell(bulkData, "Resolution for the Potential Recall:", false, 10);
			PdfReportUtil.createCell(bulkData, recall.getRecall().getRemedy().trim(), true, 12);

			document.add(bulkData);

			bulkData = new PdfPTable(1);
			bulkData.setWidthPercentage(100f);
			bulkData.setKeepTogether(true);
			PdfReportUtil.createCell(bulkData, " ", false, 12);
			PdfReportUtil.createCell(bulkData, "To contact the manufacturer in regards to your appliance, follow the instructions here:", false, 10);
			PdfReportUtil.createCell(bulkData, recall.getRecall().getConsumerContactNotes().trim(), true, 12);

			document.add(bulkData);
		}
		catch (DocumentException de)
		{
			log.error(de);
		}
		catch (IOException ioe)
		{
			log.error(ioe);
		}
	}

	/**
	 * Builds the print version of the report for one property loaded by a fixed id through
	 * PersistenceInterface and writes it to report.pdf in the working directory. The finally block
	 * closes the file even when building or writing fails, and file errors are printed to standard
	 * error.
	 */
	public static void main(String... args)
	{
		PersistenceInterface pi = new PersistenceInterface();
		try
		{
			FileOutputStream out = new FileOutputStream("report.pdf");
			try
			{
				out.write(new ClassicRecallChekReport(pi.getPropertyById(106792L)).createReport(true).toByteArray());
			}
			finally
			{
				out.close();
			}
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
}
