/*
 * Builds a multi-page PDF recall report for one residential property with iText and returns it as
 * bytes. createReport opens a Letter document and fills it in a fixed order: a title page, an
 * introduction and terms page, an optional general safety notices page, a summary table of
 * appliances, and then detail pages for each identified recall. Each section method writes into
 * the shared Document and is followed by a page break. The appliance summary and the recall detail
 * pages use the same ordering helpers, so appliances and their recalls appear in the same order in
 * both. For screen viewing the finished PDF is read back and a background image is stamped under
 * every page.
 */
package net.telrenor.reports;

import com.lowagie.text.Anchor;
import com.lowagie.text.BadElementException;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;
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
import net.telrenor.reports.pdf.pageevents.Footer;
import net.telrenor.servlets.recallchek.ServletUtility;
import net.telrenor.util.RecallUtility;
import net.rws.common.data.ImageWrapper;

import org.apache.log4j.Logger;

/**
 * Standard 2013 RecallChek PDF report.
 */
public class Standard2013RecallChekReport extends RecallChekReport
{
	private static Logger log = Logger.getLogger(Standard2013RecallChekReport.class);
	
	/**
	 * Heights in PDF points (1/72 inch) that the fixed header logos are scaled to:
	 * TITLE_LOGO_HEIGHT on the cover page, HEADER_LOGO_HEIGHT at the top of every later section.
	 */
	private final float TITLE_LOGO_HEIGHT = 50f;
	private final float HEADER_LOGO_HEIGHT = 50f;

	/**
	 * The box a company logo must fit inside on the cover page; scaleImage keeps the logo's aspect
	 * ratio and shrinks it to whichever limit it reaches first.
	 */
	private final float MAX_LOGO_WIDTH = 300f;
	private final float MAX_LOGO_HEIGHT = 75f;
	
	/**
	 * Built by field initializers before the constructor body runs, so every instance has its own
	 * maps. All three are keyed by the notice keys that createSummary2 looks up; only keys present
	 * in noticeLinksMap get a link appended.
	 */
	private Map<String, String> noticesMap = getNoticesMap();
	private Map<String, String> noticeHeadersMap = getNoticeHeadersMap();
	private Map<String, String> noticeLinksMap = getNoticeLinksMap();
	/**
	 * Set once in the constructor. Every section method reads the property and its company, so
	 * createReport must be called only after construction with a property whose company is
	 * present.
	 */
	private ResidentialProperty property;
	private BillableGroup company;
	
	/**
	 * The company is read from the property here, so a property with no company fails later, when
	 * createReport reads company preferences.
	 */
	public Standard2013RecallChekReport(ResidentialProperty property)
	{
		this.property = property;
		company = property.getCompany();
	}

	/* (non-Javadoc)
	 * @see net.telrenor.reports.RecallChekReport#createReport(boolean)
	 */
	@Override
	public ByteArrayOutputStream createReport(boolean forPrint)
	{
		// Letter page with 54-point (three-quarter inch) margins on every side. All later layout
		// widths are percentages of the space inside these margins.
		Document document = new Document(PageSize.LETTER, 54, 54, 54,54);
		
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// The writer sends PDF bytes straight into baos as content is added; the page-event
			// footer must be registered before open() to apply from the first page.
			PdfWriter writer = PdfWriter.getInstance(document, baos);
			// Footer is drawn by a page event listener
			writer.setPageEvent(new Footer(property));
			
			document.addTitle("Recall Report");
			document.addAuthor("RecallChek");
			document.open();
			
			// Sections run in this order and each ends with newPage(). The page-count checks in
			// createTitlePage and createSummary1 rely on it: the title page must be page 1 and the
			// introduction page 2.
			createTitlePage(document);
			document.newPage();
			
			createSummary1(document);
			document.newPage();
			
			// When this preference is off the safety notices page is skipped, and
			// createAppliancesPage prints the notes/exceptions text itself instead.
			if (company.getCompanyPreferences().isShowGeneralSafetyNotices())
			{
				createSummary2(document);
				document.newPage();
			}
			
			createAppliancesPage(document);
			document.newPage();

			createRecallReports(document);

			// The document has to be closed first, because the background step re-reads the
			// finished PDF bytes.
			document.close();

			// Add the background image if not for print viewing
			if (!forPrint)
			{
				// Stamping produces a new byte stream, so baos is replaced by the stamped copy.
				// For print output the plain PDF is returned unchanged.
				baos = setBackgroundImages(baos, writer.getPageSize().getWidth(),
					writer.getPageSize().getHeight(), property);
			}
			
			return baos;

		} catch (DocumentException e) {
			log.error(e, e);
		}
		// Reached only when a DocumentException escapes the section methods; callers then get null
		// rather than a stream.
		return null;
	}

	/**
	 * Copies a finished PDF through a PdfStamper and draws one background image beneath the
	 * existing content of every page. Because the image goes into the under-content layer, the
	 * report text stays on top of it.
	 */
	private static ByteArrayOutputStream setBackgroundImages(ByteArrayOutputStream baos, 
			float pageWidth, float pageHeight, ResidentialProperty property)
	{
		ByteArrayOutputStream baosFinal = new ByteArrayOutputStream();

		PdfReader reader = null;
		PdfStamper stamp = null;
		try
		{
			// PdfReader needs the complete PDF, which is why createReport calls this only after
			// document.close().
			reader = new PdfReader(baos.toByteArray());
			stamp = new PdfStamper(reader, baosFinal);

			com.lowagie.text.Image img = getImageFromFile("rcreport/rcreportbackground.png");
			img.setAbsolutePosition(0, 0);

			// PdfReader numbers pages from 1, so the loop runs from 1 to getNumberOfPages()
			// inclusive.
			for (int i = 1; i <= reader.getNumberOfPages(); i++)
			{
				PdfContentByte under = stamp.getUnderContent(i);
				// The transform matrix (pageWidth, 0, 0, pageHeight, 0, 0) stretches the image
				// across the whole page from the bottom-left corner, whatever its native size. The
				// final true embeds it inline in each page's content.
				under.addImage(img, pageWidth, 0f, 0f, pageHeight, 0f, 0f, true);
			}
			stamp.close();
		}
		catch (IOException e)
		{
			log.error(e, e);
		}
		catch (DocumentException e)
		{
			log.error(e, e);
		}

		// Returned even when an IOException or DocumentException was logged, in which case it
		// holds whatever the stamper had written before the failure.
		return baosFinal;
	}
	
	/**
	 * Loads an image from the classpath through the thread's context class loader, so fileName is
	 * a resource path such as "rcreport/0graph.png", not a file-system path. A missing resource
	 * makes getResource return null, and the chained call then throws NullPointerException.
	 * Bad-image and URI errors are logged and give a null result; IOException goes to the caller.
	 */
	public static com.lowagie.text.Image getImageFromFile(String fileName) throws IOException
	{
		com.lowagie.text.Image image = null;
		try
		{
			// The resource URL is turned into a URI and back into a URL before iText opens it.
			image = com.lowagie.text.Image.getInstance(Thread.currentThread()
				.getContextClassLoader().getResource(fileName).toURI().toURL());
		} 
		catch (BadElementException e)
		{
			log.error(e, e);			
		}
		catch (URISyntaxException e)
		{
			log.error(e, e);
		}

		return image;
	}

	/**
	 * Scales the image to fit within the given maximum width and height, keeping its aspect
	 * ratio.
	 * 
	 * @param image
	 * @param maxWidth
	 * @param maxHeight
	 * @return the scaled image
	 */
	public static com.lowagie.text.Image scaleImage(com.lowagie.text.Image image, float maxWidth, float maxHeight)
	{
		// Ratio is height over width. maxHeight divided by it is the width the image would have at
		// full height. Example: a 600x100 logo in a 300x75 box has ratio 1/6, so at height 75 it
		// would be 450 wide; that is over 300, so it is scaled to width 300 and ends up 50 high.
		double aspectRatio = image.getHeight()/image.getWidth();
		double width = maxHeight/aspectRatio;
		if(width > maxWidth)
		{
			log.debug("Scaling Image By Width");
			return scaleImageByWidth(image, maxWidth);
		}
		else
		{	
			log.debug("Scaling Image By Height: " + image.getWidth() + " - " + image.getHeight());
			return scaleImageByHeight(image, maxHeight);
		}
	}
	
	/**
	 * Scales the image to the given width, keeping its aspect ratio.
	 * 
	 * @param image
	 * @param width
	 * @return the scaled image
	 */
	public static com.lowagie.text.Image scaleImageByWidth(com.lowagie.text.Image image, float width)
	{
		// scaleToFit gets a box whose proportions match the image exactly, so the result is
		// exactly width wide. Example: a 200x100 image at width 50 is fitted to 50x25.
		double aspectRatio = image.getHeight()/image.getWidth();
		image.scaleToFit(width, (float)(width*aspectRatio));
		return image;
	}

	/**
	 * Scales the image to the given height, keeping its aspect ratio.
	 * 
	 * @param image
	 * @param height
	 * @return the scaled image
	 */
	public static com.lowagie.text.Image scaleImageByHeight(com.lowagie.text.Image image, float height)
	{
		double aspectRatio = image.getHeight()/image.getWidth();
		// The width passed is the one that matches the image's proportions at the requested
		// height, so height becomes the limiting side. Example: a 200x100 image at height 50 is
		// fitted to 100x50.
		image.scaleToFit((float)(height/aspectRatio), height);
		return image;
	}
	

	/**
	 * Distorts the string at a given index, only the string after the the index passed in is
	 * distorted
	 * 
	 * @param toDistort
	 * @param startIndex
	 * @param distortionValue
	 * @return
	 */
	private String distortString(String toDistort, int startIndex, char distortionValue)
	{
		// Keeps the first startIndex characters, replaces each later character with
		// distortionValue and upper-cases the result. Example: "ab12345" with startIndex 3 and 'X'
		// becomes "AB1XXXX". Null gives an empty string, and a startIndex at or past the end gives
		// the whole string upper-cased.
		StringBuilder distortedString = new StringBuilder();

		if (toDistort == null)
		{
			return distortedString.toString();
		}
		else if (startIndex > toDistort.length())
		{
			distortedString.append(toDistort);
		}
		else
		{
			distortedString.append(toDistort.substring(0, startIndex));
			for (int i = startIndex; i < toDistort.length(); i++)
			{
				distortedString.append(distortionValue);
			}
		}
		return distortedString.toString().toUpperCase();
	}

	/**
	 * Relative column widths for the cover table: text column first, home photo second, always
	 * summing to 20. aspectRatio is photo height over width. Below 1.28 the photo column is fixed
	 * at 7 of 20 (35%).
	 */
	private float[] getWidths(float aspectRatio)
	{
		if (aspectRatio < 1.28)
		{
			return new float[] { 13, 7 };
		}
		else
		{
			// For taller photos the photo column narrows as the ratio grows. Example: ratio 1.6
			// gives 8/1.6 = 5 for the photo and 15 for the text, so the photo gets 25% of the
			// width.
			float cell2Width = 8/aspectRatio;
			float cell1Width = 20-cell2Width;
			return new float[] { cell1Width, cell2Width };
		}
	}
	
	/**
	 * Fills page 1: the fixed cover logo, a block naming the client, the property address and the
	 * inspection date (beside the home photo when there is one), the provider's logo and contact
	 * lines, and a pointer to the next page. Exceptions are logged and the page is left as far as
	 * it got.
	 */
	private void createTitlePage(Document document)
	{
		try
		{
			// Top spacing
			Paragraph whiteSpace = new Paragraph("\n\n\n", FontFactory.getFont("ARIAL", 13,
				Font.NORMAL));

			document.add(whiteSpace);

			// The image comes from a fixed classpath resource, so a missing resource stops the
			// whole title page through the NullPointerException described in getImageFromFile.
			Image headerImage = getImageFromFile("rcreport/rclogofrontcover.jpg");
			headerImage = scaleImageByHeight(headerImage, TITLE_LOGO_HEIGHT);
			headerImage.setAlignment(Image.ALIGN_LEFT);
			document.add(headerImage);

			whiteSpace = new Paragraph("\n\n\n", FontFactory.getFont("ARIAL", 13, Font.NORMAL));
			document.add(whiteSpace);
			
			
			// City and state are printed only together. Example: with city C, state S and zip Z
			// the line reads "C, S Z"; with no city or state it is " Z" with a leading space; with
			// nothing it is empty.
			boolean hasCityState = property.getCity() != null && property.getState() != null; 
			boolean hasZip = property.getZipcode() != null;
			
			//Build the City, State, Zip
			String cityInfo = (hasCityState? property.getCity() + ", " 
					+ property.getState() : "") 
					+ (hasZip?" " + property.getZipcode():"");
			
			PdfPTable table = null;
			Image homeImage = null;
			// A home photo turns the cover into a two-column table whose column split depends on
			// the photo's proportions; without one the table has a single column.
			if (property.getHomePhoto() != null)
			{
				homeImage = Image.getInstance(property.getHomePhoto().getFileBytes());
				
				table = new PdfPTable(2);
				// Height over width, the same ratio getWidths expects.
				float aspectRatio = homeImage.getHeight()/homeImage.getWidth();

				float[] widths = getWidths(aspectRatio);
				
				table.setWidths(widths);
				table.setWidthPercentage(100);
			}
			else
			{
				table = new PdfPTable(1);
				// A single relative width; the value only matters relative to itself, so the
				// column takes all of the table's width.
				int[] widths = { 1000 };
				table.setWidths(widths);
			}

			table.setHorizontalAlignment(Element.ALIGN_LEFT);

			PdfPCell cell = new PdfPCell();
			cell.setBorder(0);
			cell.setVerticalAlignment(Element.ALIGN_TOP);

			Paragraph preparedFor = new Paragraph("Report Prepared Exclusively for:",
				FontFactory.getFont(FontFactory.HELVETICA, 12, Font.NORMAL));
			preparedFor.setAlignment(Element.ALIGN_LEFT);
			cell.addElement(preparedFor);

			preparedFor = new Paragraph(property.getFirstName() + " " + property.getLastName(),
				FontFactory.getFont(FontFactory.HELVETICA, 14, Font.BOLD));
			preparedFor.setAlignment(Element.ALIGN_LEFT);
			cell.addElement(preparedFor);

			preparedFor = new Paragraph("\nFor the Property Located at:",
				FontFactory.getFont(FontFactory.HELVETICA, 12, Font.NORMAL));
			preparedFor.setAlignment(Element.ALIGN_LEFT);
			cell.addElement(preparedFor);

			preparedFor = new Paragraph(property.getStreet(), FontFactory.getFont(FontFactory.HELVETICA, 14, Font.BOLD));
			preparedFor.setAlignment(Element.ALIGN_LEFT);
			cell.addElement(preparedFor);
			
			preparedFor = new Paragraph(cityInfo, FontFactory.getFont(FontFactory.HELVETICA, 14,
				Font.BOLD));
			preparedFor.setAlignment(Element.ALIGN_LEFT);
			cell.addElement(preparedFor);

			preparedFor = new Paragraph("\nOn:", FontFactory.getFont(FontFactory.HELVETICA, 12,
				Font.NORMAL));
			preparedFor.setAlignment(Element.ALIGN_LEFT);
			cell.addElement(preparedFor);

			preparedFor = new Paragraph(ServletUtility.getDateString(property.getInspectionDate()) + "\n\n",
				FontFactory.getFont(FontFactory.HELVETICA, 14, Font.BOLD));
			preparedFor.setAlignment(Element.ALIGN_LEFT);
			cell.addElement(preparedFor);

			// The text cell is always the first column; with a photo a second cell follows to
			// complete the two-column row.
			table.addCell(cell);

			// The photo gets a 4-point box border and sits below a small blank line, so its top
			// lines up with the text column's first line.
			if (property.getHomePhoto() != null)
			{
				homeImage.setBorder(Image.BOX);
				homeImage.setBorderWidth(4);

				cell = new PdfPCell();
				cell.setBorder(0);
				cell.setHorizontalAlignment(Element.ALIGN_LEFT);
				cell.setVerticalAlignment(Element.ALIGN_TOP);

				preparedFor = new Paragraph("\n", FontFactory.getFont(FontFactory.HELVETICA, 8,
						Font.BOLD));
				preparedFor.setAlignment(Element.ALIGN_LEFT);
				cell.addElement(preparedFor);

				cell.addElement(homeImage);
				table.addCell(cell);
			}

			document.add(table);

			Paragraph collectedBy = new Paragraph("\nReport Provided By:\n\n",
				FontFactory.getFont(FontFactory.HELVETICA, 12, Font.NORMAL));
			collectedBy.setAlignment(Element.ALIGN_LEFT);
				
			// The company's default logo goes on the cover only when one exists and the cover-logo
			// preference is set. It is added inside the "Report Provided By" paragraph, so it
			// appears under that heading.
			if (property.getCompany().getLogos().getDefaultLogo() != null && property.getCompany().getCompanyPreferences().isShowLogoCover())
			{
				Image inspectorImage = Image.getInstance(property.getCompany()
					.getLogos().getDefaultLogo().getFileBytes());
				inspectorImage.setAlignment(Image.ALIGN_LEFT);
				inspectorImage = scaleImage(inspectorImage, MAX_LOGO_WIDTH, MAX_LOGO_HEIGHT);

				collectedBy.add(inspectorImage);
			}
			
			document.add(collectedBy);
			
			// The inspector's name is printed only when the preference allows it and the name is
			// non-blank; otherwise it is an empty string, which leaves an empty first line above
			// the company name.
			String name = (company.getCompanyPreferences().isShowInspectorsNameReport() 
					&& property.getInspectorName() != null 
					&& property.getInspectorName().trim().length() != 0 ? property.getInspectorName() : "");

			document.add(new Paragraph("\n"));

		
			// isCMI is inherited and decides between two layouts of the same three-line contact
			// text: a table with an extra logo on the left, or a plain left-aligned paragraph.
			if (isCMI(company.isCmi(), property.getInspectorName(), company.getInspectors()))
			{ 
				PdfPTable cmitable = new PdfPTable(2);
				
				// Relative widths 160:800 give the logo about a sixth of the row, and the fixed
				// 70-point cell height caps how tall it can render.
				cmitable.setWidths(new int[] { 160, 800 });
				cmitable.setHorizontalAlignment(Element.ALIGN_LEFT);
				Image cmiLogo = getImageFromFile("rcreport/CMILogo.png");
				Paragraph inspectorInfo = new Paragraph(name + "\n" + company.getCompanyName() + "\n"
						+ RecallUtility.formatPhoneNumber(company.getPhoneNumber()),
						FontFactory.getFont(FontFactory.HELVETICA, 14, Font.BOLD));
				
				cell = new PdfPCell();
				cell.setBorder(0);
				cell.addElement(cmiLogo);
				cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
				cell.setFixedHeight(70);
				cmitable.addCell(cell);
				cell = new PdfPCell(inspectorInfo);
				cell.setBorder(0);
				cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
				cmitable.addCell(cell);
				
				document.add(cmitable);
			}
			else
			{ 
					Paragraph inspectorInfo = new Paragraph(name + "\n" + company.getCompanyName() + "\n"
							+ RecallUtility.formatPhoneNumber(company.getPhoneNumber()),
							FontFactory.getFont(FontFactory.HELVETICA, 14, Font.BOLD));
					inspectorInfo.setAlignment(Element.ALIGN_LEFT);
					document.add(inspectorInfo);
			}
			
			Paragraph nextPage = new Paragraph(
				"\n\nSee Next Page for Report Summary",
				FontFactory.getFont(FontFactory.HELVETICA, 12, Font.NORMAL));
			nextPage.setAlignment(Element.ALIGN_LEFT);
			document.add(nextPage);

			// Log an error if the title page overflowed onto a second page
			if (document.getPageNumber() > 1)
			{
				log.error("Title Page is more than 1 page!");
			}
		} 
		catch (BadElementException e)
		{
			log.error(e, e);
		}
		catch (MalformedURLException e)
		{
			log.error(e, e);
		}
		catch (IOException e)
		{
			log.error(e, e);
		}
		catch (DocumentException e)
		{
			log.error(e, e);
		}
		


	}

	/**
	 * Fills page 2: the header logo, the usage notice, the terms text beside a fixed safety image,
	 * and a "Brought to You By" block with the company's contact details. Exceptions are logged
	 * and the page stops where the failure happened.
	 */
	private void createSummary1(Document document)
	{
		try
		{
			
			Paragraph title = new Paragraph("\n\n\n", FontFactory.getFont("ARIAL BOLD", 10,
				Font.NORMAL));
			title.setAlignment(Element.ALIGN_CENTER);
			document.add(title);

			Image headerImage = getImageFromFile("recallcheklogo12.jpg");
			headerImage = scaleImageByHeight(headerImage, HEADER_LOGO_HEIGHT);
			headerImage.setAlignment(Image.ALIGN_CENTER);
			document.add(headerImage);

			title = new Paragraph("Introduction\n\n", FontFactory.getFont(FontFactory.HELVETICA, 18, Font.BOLD));
			title.setAlignment(Element.ALIGN_CENTER);
			document.add(title);

			Paragraph importantHeader = new Paragraph("Important\n",
				FontFactory.getFont(FontFactory.HELVETICA, 14, Font.BOLD));
			importantHeader.setAlignment(Element.ALIGN_CENTER);
			document.add(importantHeader);

			Paragraph important = new Paragraph(
				"\nThis report is intended for the use of the listed client and only for the address listed, " +
				"for the appliances reported on the date indicated. The format of this report,  and  its content, " +
				"is the property of BPR, and shall not be duplicated or distributed without the express written " +
				"consent of  BPR.  Acceptance of this report indicates the acceptance of these terms.\n\n",
				FontFactory.getFont(FontFactory.HELVETICA, 12, Font.NORMAL));
			important.setLeading(13);
			important.setAlignment(Element.ALIGN_JUSTIFIED);
			document.add(important);

			Paragraph tcHeader = new Paragraph("Terms and Conditions:\n",
				FontFactory.getFont(FontFactory.HELVETICA, 14, Font.BOLD));
			tcHeader.setAlignment(Element.ALIGN_CENTER);
			document.add(tcHeader);

			tcHeader = new Paragraph("\n", FontFactory.getFont(FontFactory.HELVETICA, 7,
				Font.BOLD));
			tcHeader.setAlignment(Element.ALIGN_CENTER);
			document.add(tcHeader);

			PdfPTable table = new PdfPTable(2);
			PdfPCell cell = new PdfPCell();

			// The terms text takes 70% of the width and the safety image 30%.
			int[] widths = { 7, 3 };
			table.setWidthPercentage(100);
			table.setWidths(widths);

			cell.setBorder(0);
			cell.setVerticalAlignment(Element.ALIGN_TOP);
			cell.setHorizontalAlignment(Element.ALIGN_JUSTIFIED);

			// Inspector accounts get terms worded around a field inspector and the inspection;
			// every other account type gets the same terms worded around a report provider and
			// data collection.
			if (BillableGroup.AccountType.INSPECTOR.equals(company.getAccountType()))
			{
				Paragraph termsAndConditions = new Paragraph(
					"Brightline Product Research Company (BPR) will research  and  report to  the  end " +
					"client directly,  any and all potential manufacturer  recall issues that have been reported to the " +
					"U.S. Federal Government including to the CPSC, as well as the Canadian  Federal  Government  " +
					"including Health  Canada, inclusive of all reports  as  of  the  day of the inspection back to " +
					"January  1st,  1974.  BPR  is  not  responsible for  inaccurately reported   data,   either  from  " +
					"the  field   inspector  or  from  the manufacturer,  and furthermore shall only be held liable " +
					"for any claims made by any party up to the cost of the report. This limit\nof liability shall " +
					"extend to the field inspector as well.  All reports will  be  submitted  to  the  client  " +
					"within  two business  days  of receipt of the appliance list. \n\nThese terms were agreed to " +
					"at time of inspection.\n\n", FontFactory.getFont(FontFactory.HELVETICA, 12, Font.NORMAL));
				termsAndConditions.setLeading(13.2f);
				cell.addElement(termsAndConditions);
			}
			else
			{
					Paragraph termsAndConditions = new Paragraph(
						"Brightline Product Research Company (BPR) will research and report to the " +
						"end client directly, any and all potential manufacturer recall issues that have been " +
						"reported to the U.S. Federal Government including to the CPSC, as well as the Canadian " +
						"Federal Government including Health Canada, inclusive of all reports as of the day of the " +
						"inspection back to January 1st, 1974. BPR is not responsible for inaccurately reported data, " +
						"either from the report provider or from the manufacturer, and furthermore shall only be held " +
						"liable for any claims made by any party up to the cost of the report. This limit of liability " +
						"shall extend to the report provider as well. All reports will be submitted to the client " +
						"within two business days of receipt of the appliance list. \n\nThese terms were agreed to " +
						"at time of data collection.\n\n",	FontFactory.getFont(FontFactory.HELVETICA, 12, Font.NORMAL));
					termsAndConditions.setAlignment(Element.ALIGN_LEFT);
					termsAndConditions.setLeading(13.2f);
					cell.addElement(termsAndConditions);
			}

			// The terms cell is the first of the two columns; the image cell built next completes
			// the row.
			table.addCell(cell);
			
			cell = new PdfPCell();
			cell.setBorder(0);
			cell.setHorizontalAlignment(Element.ALIGN_LEFT);
			cell.setVerticalAlignment(Element.ALIGN_TOP);
			Image safetyImage = getImageFromFile("safeHouse.gif");
			// Scaled to a fixed 100x100 box, ignoring the image's own proportions.
			safetyImage.scaleAbsolute(100, 100);

			cell.addElement(new Phrase(
				"\n",
				FontFactory.getFont(FontFactory.HELVETICA, 4, Font.NORMAL)));
			cell.addElement(safetyImage);

			table.addCell(cell);

			document.add(table);

			Paragraph broughtToYouBy = new Paragraph("\nBrought to You By:\n\n",
				FontFactory.getFont(FontFactory.HELVETICA, 10, Font.BOLD));
			broughtToYouBy.setAlignment(Element.ALIGN_CENTER);
			document.add(broughtToYouBy);

			ImageWrapper companyLogo = null;
			// With the second-page preference on, the second report logo is preferred and the
			// default logo is the fallback. With the preference off, or with neither logo present,
			// the text-only layout is used.
			boolean showLogoSecondPage = company.getCompanyPreferences().isShowLogoSecondPage();
			
			if (showLogoSecondPage && company.getLogos().getReportLogo2() != null)
			{
				companyLogo = company.getLogos().getReportLogo2();
			}
			else if (showLogoSecondPage && company.getLogos().getDefaultLogo() != null)
			{
				companyLogo = company.getLogos().getDefaultLogo();
			}

			if (companyLogo != null)
			{
				// Two equal columns: the logo right-aligned in the left one and the contact text
				// left-aligned in the right one, so both meet at the page centre with 5 points of
				// padding on each side.
				table = new PdfPTable(2);
				widths = new int[] { 1, 1 };
				table.setWidths(widths);
				table.setWidthPercentage(100);

				Image inspectorImage = Image.getInstance(companyLogo.getFileBytes());
				// Company logos here are fitted inside a 200x80 box instead of the cover's
				// MAX_LOGO_WIDTH by MAX_LOGO_HEIGHT.
				inspectorImage = scaleImage(inspectorImage, 200, 80);

				cell = new PdfPCell(inspectorImage);
				cell.setPaddingRight(5);
				cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
				cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
				cell.setBorder(0);
				table.addCell(cell);

				Paragraph paragraph = new Paragraph(property.getCompany()
					.getCompanyName() + "\n\n" + RecallUtility.formatPhoneNumber(property.getCompany().getPhoneNumber())
					+ (property.getCompany().getWebsite() != null ? "\n\n" + property.getCompany().getWebsite() : ""),
					FontFactory.getFont(FontFactory.HELVETICA, 11, Font.NORMAL));

				cell = new PdfPCell(paragraph);
				cell.setBorder(0);
				cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
				cell.setPaddingLeft(5);
				cell.setHorizontalAlignment(Element.ALIGN_LEFT);
				table.addCell(cell);

				document.add(table);
			}
			else
			{
				// Without a logo the same company name, phone and optional website are centered,
				// separated by single rather than double line breaks.
				Paragraph paragraph = new Paragraph(property.getCompany()
						.getCompanyName()
						+ "\n"
						+ RecallUtility.formatPhoneNumber(property.getCompany().getPhoneNumber())
						+ (property.getCompany().getWebsite() != null ? "\n" + property.getCompany()
							.getWebsite() : ""), FontFactory.getFont(FontFactory.HELVETICA, 11,
						Font.NORMAL));
				paragraph.setAlignment(Element.ALIGN_CENTER);
				document.add(paragraph);
			}

			// Log an error if the disclaimer page overflowed onto another page
			if (document.getPageNumber() > 2)
			{
				log.error("Disclaimer Page is more than 1 page!");
			}
		} catch (BadElementException e)
		{
			log.error(e, e);
		}
		catch (MalformedURLException e)
		{
			log.error(e, e);
		}
		catch (IOException e)
		{
			log.error(e, e);
		}
		catch (DocumentException e)
		{
			log.error(e, e);
		}
	}
	
	/**
	 * Fills the optional safety notices page: a numbered list of notices chosen for this property,
	 * followed by a notes/exceptions block below a green rule. Only createReport calls it, and
	 * only when the company shows general safety notices.
	 */
	private void createSummary2(Document document)
	{
		try
		{
			int noticeFontSize = 11;
			int footerFontSize = 10;
			
			Paragraph title = new Paragraph("\n\n\n", FontFactory.getFont("ARIAL BOLD", 10,
				Font.NORMAL));
			title.setAlignment(Element.ALIGN_CENTER);
			document.add(title);

			Image headerImage = getImageFromFile("recallcheklogo12.jpg");
			headerImage = scaleImageByHeight(headerImage, HEADER_LOGO_HEIGHT);
			headerImage.setAlignment(Image.ALIGN_CENTER);
			document.add(headerImage);

			document.add(new Chunk("\n", FontFactory.getFont(FontFactory.HELVETICA, 8, Font.BOLD)));

			title = new Paragraph("General Safety Notices\n", FontFactory.getFont(FontFactory.HELVETICA, 18, Font.BOLD));
			title.setAlignment(Element.ALIGN_CENTER);
			title.setLeading(18);
			document.add(title);

			Paragraph intro = new Paragraph("\n\n*Based on the age of your home and the utilities delivered to it.\n\n", 
					FontFactory.getFont(FontFactory.HELVETICA, 10, Font.NORMAL));
			intro.setAlignment(Element.ALIGN_LEFT);
			intro.setLeading(14);
			document.add(intro);
			
			// Each returned key selects a header from noticeHeadersMap, a body from noticesMap
			// and, optionally, a link from noticeLinksMap. A key missing from the headers map
			// prints as the text "null" because it is joined into a string.
			List<String> notices = RecallUtility.getNotices(property);

			Paragraph header;
			Paragraph notice = null;
			
			// Four or more notices switch to smaller fonts (9-point notices, 7-point footer) so
			// the page has more room for them; below four, the initial 11 and 10 stay.
			if (notices.size() < 4)
			{
				noticeFontSize = 11;
				footerFontSize = 10;
			}
			else
			{
				noticeFontSize = 9;
				footerFontSize = 7;
			}
			
			for (int i = 0; i < notices.size(); i++)
			{
				String noticeKey = notices.get(i);
				
				// Numbering starts at 1 from the loop index, so the notices print as "1. ...", "2.
				// ..." in the order getNotices returned them.
				header = new Paragraph((i+1) + ". " + noticeHeadersMap.get(noticeKey) + "\n\n", FontFactory.getFont(FontFactory.HELVETICA, noticeFontSize, Font.BOLD));
				header.setAlignment(Element.ALIGN_LEFT);
				document.add(header);
				
				// For linked notices the body text is followed by a bold "CLICK HERE" anchor
				// pointing at the mapped URL, and the blank line goes after the anchor rather than
				// inside the body string.
				if(noticeLinksMap.containsKey(noticeKey))
				{
					notice = new Paragraph(noticesMap.get(noticeKey), FontFactory.getFont(FontFactory.HELVETICA, noticeFontSize, Font.NORMAL));
					Anchor anchor = new Anchor("CLICK HERE", FontFactory.getFont(FontFactory.HELVETICA, noticeFontSize, Font.BOLD));
					
					anchor.setReference(noticeLinksMap.get(noticeKey));
					notice.add(anchor);
					notice.add(new Chunk("\n\n"));
				}
				else
				{
					notice = new Paragraph(noticesMap.get(noticeKey) + "\n\n", FontFactory.getFont(FontFactory.HELVETICA, noticeFontSize, Font.NORMAL));
				}
				
				// Leading is fixed at 12 whatever the notice font size, and the 13-point indent
				// places the bodies under the numbered headers.
				notice.setLeading(12);
				notice.setAlignment(Element.ALIGN_JUSTIFIED);
				notice.setIndentationLeft(13);
				document.add(notice);
			}
			
			// A one-column, full-width table whose single cell has only a green top border; it
			// serves as a rule above the notes text.
			PdfPTable table = new PdfPTable(1);
			PdfPCell cell = new PdfPCell();

			table.setWidthPercentage(100);
			cell.setBorder(Rectangle.TOP);
			cell.setBorderColor(getGreenBorderColor());
			cell.setBorderWidth(1);

			Paragraph notesHeader = new Paragraph("\nNotes/Exceptions:\n",
				FontFactory.getFont(FontFactory.HELVETICA, footerFontSize, Font.BOLD));
			cell.addElement(notesHeader);

			Chunk chunk1 = new Chunk("Please note- ", 
					FontFactory.getFont(FontFactory.HELVETICA, footerFontSize, Font.BOLD));
			Chunk chunk2 = new Chunk("Model numbers were provided for most of your "
					+ "appliances. Other than those exclusions noted, BPR guarantees it "
					+ "will find any recalls reported by the manufacturer to the federal "
					+ "government on or prior to the date the check was ordered. If we fail "
					+ "to find a recalled item for which we were given the correct model "
					+ "number, we will refund any fees charged for this report and pay you "
					+ "$50 as a reward for finding the deficiency. "
					+ "(Limit one per household).\n", 
					FontFactory.getFont(FontFactory.HELVETICA, footerFontSize, Font.NORMAL));
			Chunk chunk3 = null;
			Paragraph paragraph = new Paragraph();
			paragraph.add(chunk1);
			paragraph.add(chunk2);
			paragraph.setAlignment(Paragraph.ALIGN_JUSTIFIED);
			
			cell.addElement(paragraph);
			
			chunk1 = new Chunk("Please note- ", 
					FontFactory.getFont(FontFactory.HELVETICA, footerFontSize, Font.BOLD));
			chunk2 = new Chunk("this report only covers items which can be classified "
				+ "as real property ", FontFactory.getFont(FontFactory.HELVETICA, footerFontSize, Font.NORMAL));
			chunk3 = new Chunk("(only appliances that are attached to the home are "
				+ "classified as real property).\n", 
				FontFactory.getFont(FontFactory.HELVETICA, footerFontSize, Font.BOLD));
			
			paragraph = new Paragraph();
			paragraph.add(chunk1);
			paragraph.add(chunk2);
			paragraph.add(chunk3);
			
			cell.addElement(paragraph);
			
			chunk1 = new Chunk("Please note- ", 
					FontFactory.getFont(FontFactory.HELVETICA, footerFontSize, Font.BOLD));
			chunk2 = new Chunk("any duplicate items will only be reported once.",
				FontFactory.getFont(FontFactory.HELVETICA, footerFontSize, Font.NORMAL));
			
			paragraph = new Paragraph();
			paragraph.add(chunk1);
			paragraph.add(chunk2);
			
			cell.addElement(paragraph);

			table.addCell(cell);

			document.add(table);
		
		} 
		catch (BadElementException e)
		{
			log.error(e, e);
		}
		catch (MalformedURLException e)
		{
			log.error(e, e);
		}
		catch (IOException e)
		{
			log.error(e, e);
		}
		catch (DocumentException e)
		{
			log.error(e, e);
		}
	}
	
	/**
	 * Creates a new Color on each call; every green border and heading background in the report
	 * uses this value.
	 */
	private Color getGreenBorderColor()
	{
		return new Color(157, 205, 90);
	}
	
	/**
	 * Adds the three white-on-green header cells (appliance info, recalls, status) that start the
	 * summary table. They must be added before any rows so they fill the first row of a
	 * three-column table.
	 */
	private void addApplianceSummaryTableHeading(PdfPTable table)
	{
		PdfPCell cell = new PdfPCell(new Phrase("Appliance Info", FontFactory.getFont(FontFactory.HELVETICA,  
				11, Font.BOLD, Color.WHITE)));
		
		cell.setBorderColor(getGreenBorderColor());
		cell.setBackgroundColor(getGreenBorderColor());
		cell.setHorizontalAlignment(Element.ALIGN_CENTER);
		cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
		
		table.addCell(cell);
		
		cell = new PdfPCell(new Phrase("Recalls", FontFactory.getFont(FontFactory.HELVETICA, 
				11, Font.BOLD, Color.WHITE)));
		
		cell.setBorderColor(getGreenBorderColor());
		cell.setBackgroundColor(getGreenBorderColor());
		cell.setHorizontalAlignment(Element.ALIGN_CENTER);
		cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
		cell.setFixedHeight(20f);
		
		table.addCell(cell);

		cell = new PdfPCell(new Phrase("Status", FontFactory.getFont(FontFactory.HELVETICA, 
				 11, Font.BOLD, Color.WHITE)));
		
		cell.setBorderColor(getGreenBorderColor());
		cell.setBackgroundColor(getGreenBorderColor());
		cell.setHorizontalAlignment(Element.ALIGN_CENTER);
		cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
		
		table.addCell(cell);
	}
	
	/**
	 * Fills the summary page: the header logo and title, the notes text when the safety notices
	 * page is skipped, the total number of identified recalls, and a table with one entry per
	 * appliance in the order chosen by orderAppliancesByRecallStatus.
	 */
	private void createAppliancesPage(Document document)
	{
		// Uses the same ordering as createRecallReports, so the detail pages follow the order of
		// the appliances in this summary.
		List<Appliance> orderedAppliance = orderAppliancesByRecallStatus(property.getRecallChek()
			.getAppliances1());
		
		try
		{
			Paragraph title = new Paragraph("\n\n\n", FontFactory.getFont(FontFactory.HELVETICA, 10,
				Font.NORMAL));
			title.setAlignment(Element.ALIGN_CENTER);
			document.add(title);

			Image headerImage = getImageFromFile("recallcheklogo12.jpg");
			headerImage = scaleImageByHeight(headerImage, HEADER_LOGO_HEIGHT);
			headerImage.setAlignment(Image.ALIGN_CENTER);
			document.add(headerImage);

			title = new Paragraph("Summary of Findings\n", FontFactory.getFont(FontFactory.HELVETICA, 18,
				Font.BOLD));
			title.setAlignment(Element.ALIGN_CENTER);
			title.setLeading(18);
			document.add(title);
			
			// The notes/exceptions text otherwise printed in the safety notices footer is repeated
			// here when that page is off, so it appears in the report either way.
			if (!company.getCompanyPreferences().isShowGeneralSafetyNotices())
			{
				Paragraph notesHeader = new Paragraph("\nNotes/Exceptions:\n",
						FontFactory.getFont(FontFactory.HELVETICA, 12, Font.BOLD));
					notesHeader.setAlignment(Element.ALIGN_CENTER);
					document.add(notesHeader);
					
					String notes = 
						"Please note- Model numbers were provided for most of your appliances. "
						+ "Other than those exclusions noted, BPR guarantees it will find any recalls "
						+ "reported by the manufacturer to the federal government on or prior to the date the "
						+ "check was ordered. If we fail to find a recalled item for which we were given the "
						+ "correct model number, we will refund any fees charged for this report and pay you "
						+ "$50 as a reward for finding the deficiency. (Limit one per household).\n"
						+ "Please note- this report only covers items which can be classified "
						+ "as real property.\n"
						+ "Please note- any duplicate items will only be reported once.\n\n";
					
					Paragraph notesSummary = new Paragraph(notes, FontFactory.getFont(FontFactory.HELVETICA, 10, Font.NORMAL));
					notesSummary.setAlignment(Element.ALIGN_LEFT);
					document.add(notesSummary);
				

			}

			// The total counts all identified recalls on the report, while each appliance row in
			// the table shows only its highest-scoring recall.
			title = new Paragraph("\n\nTotal Potential Recalls:\n" + property.getRecallChek().getIdentifiedRecalls().size() + "\n\n",
				FontFactory.getFont(FontFactory.HELVETICA, 14, Font.BOLD));
			title.setAlignment(Element.ALIGN_CENTER);
			document.add(title);
			
			boolean showSerial = property.getCompany().getCompanyPreferences().isShowSerialNumber();
			boolean showNotes = property.getCompany().getCompanyPreferences().isShowNotes();

			PdfPTable table = new PdfPTable(3);

			// Relative widths 8:5:3 for info, recall status and match chart. A recommendation cell
			// with colspan 3 spans all of them.
			int[] widths = { 8, 5, 3 };
			table.setWidthPercentage(100);
			table.setWidths(widths);
			table.setSpacingAfter(25f);

			addApplianceSummaryTableHeading(table);

			for (int i = 0; i < orderedAppliance.size(); i++)
			{
				Appliance appliance = orderedAppliance.get(i);

				// Every appliance gets the same preference flags; rows for appliances with neither
				// a brand nor a product name are skipped inside addApplianceSummaryRows.
				addApplianceSummaryRows(table, appliance, showSerial, showNotes, 
						property.getCompany().getCompanyPreferences().isAnonymizeModelNumbers());
			}

			document.add(table);
		} catch (BadElementException e)
		{
			log.error(e, e);
		}
		catch (MalformedURLException e)
		{
			log.error(e, e);
		}
		catch (IOException e)
		{
			log.error(e, e);
		}
		catch (DocumentException e)
		{
			log.error(e, e);
		}
	}

	/**
	 * Returns the largest minimum-similarity score among the appliance's identified recalls. It
	 * starts from 0, so an appliance with no recalls, or only non-positive scores, gets 0.
	 */
	private float getHighestMinSim(Appliance appliance)
	{
		float minSim = 0f;
		
		for(IdentifiedRecall recall : appliance.getIdentifiedRecalls(false))
		{
			if(minSim < recall.getMinimumSimilarity())
			{
				minSim = recall.getMinimumSimilarity();
			}
		}
		
		return minSim;
	}
	
	/**
	 * Insertion sort that puts appliances with higher best scores first. An appliance with a model
	 * number goes before the first entry with a lower best score. An appliance without a model
	 * number goes before the first matchable entry whose best score is 0. Anything else is
	 * appended, so ties keep input order. Example: A(0.95), B(no model), C(0), D(0.80) gives A, D,
	 * B, C.
	 */
	private List<Appliance> orderAppliancesByRecallStatus(List<Appliance> appliances)
	{
		List<Appliance> orderedAppliances = new ArrayList<Appliance>();
		
		for(Appliance appliance : appliances)
		{
			boolean applianceAdded = false; 
			
			int i = 0;
			for(Appliance orderedAppliance : orderedAppliances)
			{
				// Both scores are recomputed on each comparison, by a full scan of each
				// appliance's recalls.
				float orderedApplianceMinSim = getHighestMinSim(orderedAppliance);
				float applianceMinSim = getHighestMinSim(appliance);
				
				// A strict comparison, so an appliance with the same best score as an existing
				// entry is placed after it.
				if ((!isApplianceUnmatchable(appliance) && orderedApplianceMinSim < applianceMinSim))
				{
					orderedAppliances.add(i, appliance);
					applianceAdded = true; 
					break;
				}
				else if(isApplianceUnmatchable(appliance) && !isApplianceUnmatchable(orderedAppliance) 
						&& orderedApplianceMinSim == 0)
				{
					// An unmatchable appliance goes ahead of matchable appliances whose score is
					// 0, but after all scored appliances, because those have a non-zero best score
					// and fail this test.
					orderedAppliances.add(i, appliance);
					applianceAdded = true; 
					break;
				}
				
				i++;
			}
			
			// Reached when no earlier slot qualified, including for the first appliance, since the
			// inner loop over an empty list does not run.
			if(!applianceAdded)
			{
				orderedAppliances.add(appliance);
			}
		}
		
		return orderedAppliances; 
	}
	
	/**
	 * Insertion sort of recalls by descending minimum similarity. Equal scores keep their input
	 * order because the comparison is strict. Example: scores 0.80, 0.95, 0.80 come out as 0.95,
	 * first 0.80, second 0.80.
	 */
	private List<IdentifiedRecall> orderRecallsByMinSim(List<IdentifiedRecall> recalls)
	{
		List<IdentifiedRecall> orderedRecalls = new ArrayList<IdentifiedRecall>();
		
		for(IdentifiedRecall recall : recalls)
		{
			boolean recallAdded = false; 
			
			int i = 0;
			for(IdentifiedRecall orderedRecall : orderedRecalls)
			{
				if (orderedRecall.getMinimumSimilarity() < recall.getMinimumSimilarity())
				{
					orderedRecalls.add(i, recall);
					recallAdded = true; 
					break;
				}
				
				i++;
			}
			
			if(!recallAdded)
			{
				orderedRecalls.add(recall);
			}
		}
		
		return orderedRecalls; 
	}

	/**
	 * Blank or null model numbers become the "Not Visible/ Inaccessible" placeholder. Otherwise
	 * the company's anonymize preference, read here from the property's company, decides whether
	 * everything after the first three characters is replaced with X by distortString.
	 */
	private String formatModelNumber(String modelNumber, boolean anonymizeNumbers)
	{
		String formattedModelNumber = modelNumber;

		if (modelNumber == null || modelNumber.trim().length() == 0)
		{
			formattedModelNumber = "Not Visible/ Inaccessible";
		}
		else if (property.getCompany().getCompanyPreferences().isAnonymizeModelNumbers())
		{
			formattedModelNumber = distortString(modelNumber, 3, 'X');
		}

		return formattedModelNumber;
	}
	
	/**
	 * A 10-point centered cell with green borders on top and sides only, so it joins with the
	 * bottom-bordered recommendation cell added below it.
	 */
	private PdfPCell getApplianceTableCell(String content, long recallId)
	{
		Chunk chunk = new Chunk(content, FontFactory.getFont(FontFactory.HELVETICA, 10, Font.NORMAL));

		PdfPCell cell = new PdfPCell(new Paragraph(chunk));
		cell.setBorderColor(getGreenBorderColor());
		cell.setBorder(Rectangle.TOP + Rectangle.RIGHT + Rectangle.LEFT);
		cell.setBackgroundColor(Color.WHITE);
		cell.setHorizontalAlignment(Element.ALIGN_CENTER);
		cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
		return cell;
	}
	
	/**
	 * An 11-point cell for the recall detail tables: padding 6 on top and 8 elsewhere, the cell's
	 * default border in green, and the alignment the caller chooses.
	 */
	private PdfPCell getRecallTableCell(String content, int horizontalAlignment)
	{
		PdfPCell cell = new PdfPCell(new Phrase(content, FontFactory.getFont(FontFactory.HELVETICA, 
				 11, Font.NORMAL)));
		
		cell.setBorderColor(getGreenBorderColor());
		cell.setPaddingTop(6);
		cell.setPaddingBottom(8);
		cell.setPaddingLeft(8);
		cell.setPaddingRight(8);
		cell.setHorizontalAlignment(horizontalAlignment);
		
		return cell;
	}
	
	/**
	 * Wraps notes by turning a space into a line break followed by eighteen spaces of indent. A
	 * break happens at the first space once the row counter passes 30. The counter also counts the
	 * replaced space, so after a break the next row starts at 1. Example: with spaces at positions
	 * 10, 20 and 35, only the space at 35 breaks. notes must be non-null.
	 */
	private String breakNotes(String notes)
	{
		int charactersPerLine = 30;
		int rowCharacterCount = 0; 
		String brokenNotes = "";
		
		for(int i = 0; i < notes.length(); i++)
		{
			if(rowCharacterCount > charactersPerLine && notes.charAt(i) == ' ')
			{
				brokenNotes += "\n                  "; 
				rowCharacterCount = 0;
			}
			else
			{
				brokenNotes += notes.charAt(i);
			}
			
			rowCharacterCount++;
		}
		
		return brokenNotes;
	}
	
	/**
	 * Builds the left cell of an appliance row: labelled lines for appliance, brand and model,
	 * then serial and notes only when the flags allow. Blank brand and serial values show the "Not
	 * Visible/ Inaccessible" placeholder, and the model goes through formatModelNumber.
	 */
	private PdfPCell getApplianceInfoCell(Appliance appliance, boolean showSerial, boolean showNotes, boolean anonymizeModelNumbers)
	{
		String brand = (appliance.getBrand() == null 
				|| appliance.getBrand().trim().length() == 0? 
						"Not Visible/ Inaccessible" : appliance.getBrand());
		String modelNumber = formatModelNumber(appliance.getModelNumber(), anonymizeModelNumbers);
		String serialNumber = (appliance.getSerialNumber() == null 
				|| appliance.getSerialNumber().trim().length() == 0? 
						"Not Visible/ Inaccessible" : appliance.getSerialNumber());
		// Notes are wrapped before use. They stay null when absent, which the later showNotes
		// check relies on to leave out the notes line.
		String notes = (appliance.getNotes() != null ? breakNotes(appliance.getNotes()): null);
	
		Paragraph applianceInfo = new Paragraph();
		
		Chunk applianceLabelChunk = new Chunk("Appliance: ", FontFactory.getFont(FontFactory.HELVETICA, 10, Font.NORMAL));
		Chunk applianceChunk = new Chunk(appliance.getNameOfProduct() + "\n\n", FontFactory.getFont(FontFactory.HELVETICA, 10, Font.NORMAL));
		
		Chunk brandLabelChunk = new Chunk("Brand:       ", FontFactory.getFont(FontFactory.HELVETICA, 10, Font.NORMAL));
		Chunk brandChunk = new Chunk(brand + "\n\n", FontFactory.getFont(FontFactory.HELVETICA, 10, Font.NORMAL));
		
		Chunk modelLabelChunk = new Chunk("Model:       ", FontFactory.getFont(FontFactory.HELVETICA, 10, Font.NORMAL));
		Chunk modelChunk = new Chunk(modelNumber + "\n\n", FontFactory.getFont(FontFactory.HELVETICA, 10, Font.NORMAL));
		
		Chunk serialLabelChunk = new Chunk("Serial:       ", FontFactory.getFont(FontFactory.HELVETICA, 10, Font.NORMAL));
		Chunk serialChunk = new Chunk(serialNumber + "\n\n", FontFactory.getFont(FontFactory.HELVETICA, 10, Font.NORMAL));
		
		Chunk notesLabelChunk = new Chunk("Notes:       ", FontFactory.getFont(FontFactory.HELVETICA, 10, Font.NORMAL));
		Chunk notesChunk = new Chunk(notes + "\n\n", FontFactory.getFont(FontFactory.HELVETICA, 10, Font.NORMAL));
		
		applianceInfo.add(applianceLabelChunk);
		applianceInfo.add(applianceChunk);
		
		applianceInfo.add(brandLabelChunk);
		applianceInfo.add(brandChunk);
		
		applianceInfo.add(modelLabelChunk);
		applianceInfo.add(modelChunk);
		
		// The serial line depends only on the flag, so a blank serial still shows the placeholder
		// when serials are shown.
		if(showSerial)
		{
			applianceInfo.add(serialLabelChunk);
			applianceInfo.add(serialChunk);
		}
		
		if(showNotes && notes != null)
		{
			applianceInfo.add(notesLabelChunk);
			applianceInfo.add(notesChunk);
		}
		
		applianceInfo.setLeading(15);
		
		PdfPCell cell = new PdfPCell(applianceInfo);
		cell.setBackgroundColor(Color.WHITE);
		cell.setPaddingLeft(8);
		cell.setBorderColor(getGreenBorderColor());
		cell.setBorder(Rectangle.TOP + Rectangle.RIGHT + Rectangle.LEFT);
		cell.setHorizontalAlignment(Element.ALIGN_LEFT);
		cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
		
		return cell;
	}
	
	/**
	 * An appliance counts as unmatchable when its model number is null or only whitespace; the
	 * ordering and the summary rows both use this test.
	 */
	private boolean isApplianceUnmatchable(Appliance appliance)
	{
		return (appliance.getModelNumber() == null 
				|| appliance.getModelNumber().trim().length() == 0
			? true : false);
	}
	
	/**
	 * Adds one appliance's rows to the three-column summary table. With no recalls it adds either
	 * an "Unmatchable" entry (three cells plus a full-width explanation row) or a "No Recalls" 0%
	 * entry (three boxed cells). With recalls it adds the info cell and, through
	 * setRecomendationRow, a status cell, a chart cell and a full-width recommendation for the
	 * top-scoring recall.
	 */
	private void addApplianceSummaryRows(PdfPTable table, Appliance appliance, boolean showSerial, boolean showNotes, boolean anonymizeModelNumbers) 
			throws IOException
	{
		// Appliances with neither a brand nor a product name add nothing, so they are left out of
		// the table entirely.
		if(appliance.getBrand() == null && appliance.getNameOfProduct() == null)
		{
			return;
		}

		if (appliance.getIdentifiedRecalls(false).size() == 0)
		{
			// The unmatchable case uses open-bottom cells followed by a closing colspan-3 row, the
			// same shape as a recall entry. The matchable no-recall case instead closes each cell
			// with a full box and adds no second row.
			if (isApplianceUnmatchable(appliance))
			{
				PdfPCell cell = getApplianceInfoCell(appliance, showSerial, showNotes, anonymizeModelNumbers);

				table.addCell(cell);

				cell = getApplianceTableCell("No Recalls", 0);
				table.addCell(cell);

				Paragraph content = new Paragraph("Unmatchable", 
						FontFactory.getFont(FontFactory.HELVETICA, 10, Font.NORMAL));

				com.lowagie.text.Image image = getImageFromFile("rcreport/redgraph.png");
				image = scaleImage(image, 20f, 20f);

				cell = new PdfPCell();
				cell.addElement(image);
				cell.addElement(content);
				cell.setPadding(8);
				cell.setBorderColor(getGreenBorderColor());
				cell.setBorder(Rectangle.TOP + Rectangle.RIGHT + Rectangle.LEFT);
				cell.setBackgroundColor(Color.WHITE);
				cell.setHorizontalAlignment(Element.ALIGN_CENTER);
				cell.setVerticalAlignment(Element.ALIGN_MIDDLE);

				table.addCell(cell);

				Paragraph action = new Paragraph("*The appliance listed did not have a "
						+ "corresponding make and/or model number.  Please note that "
						+ "no recall search can be performed on appliances where the "
						+ "model number is inaccessible, not visible, or otherwise not "
						+ "determined through normal inspection means.", FontFactory.getFont(FontFactory.HELVETICA,
						10, Font.NORMAL));

				cell = new PdfPCell(action);
				cell.setPadding(8);
				cell.setBorderColor(getGreenBorderColor());
				cell.setBackgroundColor(new Color(229, 241, 213));
				cell.setBorder(Rectangle.BOTTOM + Rectangle.RIGHT + Rectangle.LEFT);
				cell.setHorizontalAlignment(Element.ALIGN_LEFT);
				cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
				// The colspan makes this single cell fill the whole next row of the three-column
				// table.
				cell.setColspan(3);
				cell.addElement(action);

				table.addCell(cell);
			}
			else
			{
				PdfPCell cell = getApplianceInfoCell(appliance, showSerial, showNotes, anonymizeModelNumbers);
				cell.setBorder(Rectangle.BOX);

				table.addCell(cell);

				cell = getApplianceTableCell("No Recalls", 0);
				cell.setBorder(Rectangle.BOX);
				table.addCell(cell);

				Paragraph content = new Paragraph("*0% Match", FontFactory.getFont("ARIAL",
						10, Font.NORMAL));

				com.lowagie.text.Image image = getImageFromFile("rcreport/0graph.png");

				cell = new PdfPCell();
				cell.addElement(image);
				cell.addElement(content);
				cell.setPadding(8);
				cell.setBorderColor(getGreenBorderColor());
				cell.setBackgroundColor(Color.WHITE);
				cell.setHorizontalAlignment(Element.ALIGN_CENTER);
				cell.setVerticalAlignment(Element.ALIGN_MIDDLE);

				table.addCell(cell);
			}
		}
		else
		{
			// Appliances with several identified recalls get one summary row, for the
			// highest-scoring recall after ordering; all of them still get detail pages in
			// createRecallReports.
			boolean showReleaseNumberReferences = (appliance.getIdentifiedRecalls(false).size() > 1);
			
			List<IdentifiedRecall> orderedRecalls = orderRecallsByMinSim(appliance.getIdentifiedRecalls(false));
			
			// Switches the recommendation wording to mention the serial number only when serials
			// are shown and this appliance has a non-blank serial.
			boolean applianceHasSerial = (showSerial && appliance.getSerialNumber() != null 
					&& appliance.getSerialNumber().trim().length() > 0 ? true: false);

			// The body runs once, with j = 0, which is the highest-scoring recall because
			// orderedRecalls is sorted in descending order.
			for (int j = 0; j < 1; j++)
			{
				IdentifiedRecall recall = orderedRecalls.get(j);
				PdfPCell cell = getApplianceInfoCell(appliance, showSerial, showNotes, anonymizeModelNumbers);

				table.addCell(cell);

				String action;
				
				// Score bands, checked from the top down: at least 0.94 gives chart 95, at least
				// 0.89 gives 90, at least 0.79 gives 75, at least 0.74 gives 50, and anything
				// lower gives 25. Example: 0.91 gives "Potential Match" with the 90 chart image
				// and "*90% Match".
				if (recall.getMinimumSimilarity() >= .94)
				{
					action = "*Recommendation:  The data provided strongly indicates that there is a recall " +
							"on this appliance.  It is  recommended that a phone call to the manufacturer be made " +
							"to determine whether there is a recall on this appliance outstanding.  The phone " +
							"number for the manufacturer can be found in the next section of this report.";
						
					setRecomendationRow(table, recall.getRecall().getId(), 
							   "Very Likely Recalled Appliance", action, "95");
				}
				else if (recall.getMinimumSimilarity() >= .89)
				{
					action = "*Recommendation:  The data provided was a close enough match to indicate " +
							"a potential recall for this appliance.  More information may be needed to " +
							"determine a recall on this appliance.  Refer to the Description of the recall " +
							"found in the next section for additional requirements.";
							
					setRecomendationRow(table, recall.getRecall().getId(), 
							   "Potential Match", action, "90");
				}
				else if (recall.getMinimumSimilarity() >= .84)
				{
					// The 0.84 and 0.79 bands produce the same status, text and chart value.
					String modelSerialReference = (applianceHasSerial 
							?"model number and serial number provided are" : "model number provided is");
					
					action = "*Recommendation:  The data provided did not match any CPSC recalled appliance. " +
							" Confirm the " + modelSerialReference + " the same as inscribed on the appliance's " +
							"information plate.";
					
					setRecomendationRow(table, recall.getRecall().getId(), 
							   "Partial Match", action, "75");
				}
				else if (recall.getMinimumSimilarity() >= .79)
				{
					String modelSerialReference = (applianceHasSerial ?
							"model number and serial number provided are" : "model number provided is");
					
					action = "*Recommendation:  The data provided did not match any CPSC recalled appliance. " + 
							" Confirm the " + modelSerialReference + " the same as inscribed on the appliance's " +
							"information plate.";
					
					setRecomendationRow(table, recall.getRecall().getId(), 
							   "Partial Match", action, "75");
				}
				else if (recall.getMinimumSimilarity() >= .74)
				{
					String modelSerialReference = (applianceHasSerial ? 
							"model number and serial number provided are" : "model number provide is");
					
					action = "*Recommendation:  The data provided did not match any CPSC recalled appliance. " +
							" Confirm the " + modelSerialReference + " the same " +
							" as inscribed on the appliance's information plate.";
					
					setRecomendationRow(table, recall.getRecall().getId(), 
							   "Unlikely Match", action, "50");
				}
				else
				{
					String modelSerialReference = (applianceHasSerial ? 
							"model number and/or serial number" : "model number");
					
					action = "*Recommendation:  No action recommended at this time.  The data provided " +
						"differed from those items listed by the CPSC at the time of this report " +
						"in at least (2) digits of the " + modelSerialReference + ".";
					
					setRecomendationRow(table, recall.getRecall().getId(), 
							   "Very Unlikely Match", action, "25");
				}
			}
		}
	}

	/**
	 * Adds the status cell and the chart cell, completing the row begun by the caller's info cell,
	 * and then a full-width recommendation row. The order of these three addCell calls matters
	 * because the table fills cells row by row.
	 */
	private void setRecomendationRow(
			PdfPTable table, long 
			recallId, 
			String recallStatus, 
			String action, 
			String chartValue) throws IOException
	{
		PdfPCell cell = getApplianceTableCell(recallStatus, recallId);
		table.addCell(cell);
		
		// chartValue picks both the graph resource name and the percentage label in
		// createChartCell, so every value passed needs a matching image on the classpath.
		table.addCell(createChartCell(chartValue));

		cell = createRecomendationCell(action);
		table.addCell(cell);
	}
	
	/**
	 * The green-tinted, colspan-3 cell with open top that closes an appliance entry below its
	 * three open-bottom cells.
	 */
	private PdfPCell createRecomendationCell(String action)
	{
		Paragraph actionParagraph = new Paragraph(action, FontFactory.getFont(FontFactory.HELVETICA,
				10, Font.NORMAL));
		
		PdfPCell cell = new PdfPCell(actionParagraph);
		
		cell.setPadding(8);
		cell.setBorderColor(getGreenBorderColor());
		cell.setBorder(Rectangle.BOTTOM + Rectangle.RIGHT + Rectangle.LEFT);
		cell.setBackgroundColor(new Color(229, 241, 213));
		cell.setHorizontalAlignment(Element.ALIGN_JUSTIFIED);
		cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
		cell.setColspan(3);
		
		return cell;
	}
	
	/**
	 * Combines a graph image named after matchRate with its percentage caption. Example: "50"
	 * loads rcreport/50graph.png, fitted within 20x20, captioned "*50% Match".
	 */
	private PdfPCell createChartCell(String matchRate) throws IOException
	{
		PdfPCell cell = new PdfPCell();
		Paragraph content = new Paragraph("*" + matchRate + "% Match", FontFactory.getFont(
				"ARIAL", 10,
				Font.NORMAL));
		com.lowagie.text.Image image = getImageFromFile("rcreport/" + matchRate + "graph.png");
		image = scaleImage(image, 20f, 20f);
		cell.setPadding(10);
		cell.setHorizontalAlignment(Element.ALIGN_CENTER);
		cell.addElement(image);
		cell.addElement(content);
		cell.setBorder(Rectangle.TOP + Rectangle.RIGHT + Rectangle.LEFT);
		cell.setBorderColor(getGreenBorderColor());
		cell.setBackgroundColor(Color.WHITE);
		return cell;
	}
	
	/**
	 * Only the notices listed here get a "CLICK HERE" anchor in createSummary2.
	 */
	private Map<String, String> getNoticeLinksMap()
	{	
		Map<String, String> noticeLinks = new HashMap<String, String>(); 
		noticeLinks.put("smokeDetectorTN", "https://www.tn.gov/commerce/fire/prevention-education-and-outreach/request-a-free-smoke-alarm.html");
		
		return noticeLinks; 
	}
	
	/**
	 * Body text for each notice key. The linked notice's text ends with a lead-in sentence that
	 * the anchor completes.
	 */
	private Map<String, String> getNoticesMap()
	{
		Map<String, String> noticesMap = new HashMap<String, String>();
		
		noticesMap.put("blinds", "Window blinds with pull cords and inner cords forming a "
				+ "loop can become wrapped around a persons neck and cause serious harm. About "
				+ "85 million units sold each year. Over 160 incidents reported since 1991. \n\n"
				+ "Remedy: Call Window Covering Safety Council for free repair kit: "
				+ "800-506-4636 or visit www.windowcoverings.org.");
		
		noticesMap.put("co", "Natural gas in homes has an incredible safety record. It is "
				+ "lighter than air, meaning that leaks and accidental discharges of gas dissipate "
				+ "very quickly and are rarely combustible. Most all gas appliances have multiple "
				+ "safety switches to prevent fires and carbon monoxide poisoning. That being said, "
				+ "there is a risk of Carbon Monoxide poisoning whenever combustible gases are involved.");
		
		noticesMap.put("smokeDetectorTN", "Under the \"Get Alarmed, TN!\" program you may be " +
				"eligible for free smoke alarms including installation if you do not have smoke " +
				"alarms installed in your home or your smoke alarms are more than 10 years old.\n\n" +
				"Follow this link to find out more: ");
		
		noticesMap.put("water heater", "Units manufactured on or after July 1st, 2003, are " +
				"highly recommended as a replacement for any gas water heaters manufactured prior " +
				"to that date that are still in operation. These units cause around 800 residential " + 
				"fires resulting in an average of 5 deaths and 130 injuries annually. Newer units " +
				"prevent flammable vapor ignition in the area of the water heater thru the implementation " +
				"of what is referred to as a \"flame arrestor\", whereby flashback fires are prevented by " +
				"burning the gas vapors inside of the heater while greatly reducing the risk of " +
				"igniting flammable gases nearby.");
			
		return noticesMap;
	}
	
	/**
	 * Headings for the same keys as getNoticesMap, printed after the notice number in
	 * createSummary2.
	 */
	private Map<String, String> getNoticeHeadersMap()
	{
		Map<String, String> noticesMap = new HashMap<String, String>();
		
		noticesMap.put("smokeDetectorTN", "Free Smoke Alarm including installation for Tennessee residents.");
		noticesMap.put("blinds", "Window Blinds/Curtains with \"loop\" style Cords.");
		noticesMap.put("co", "Consider Installing Carbon Monoxide Detectors if your Home " +
				"uses Natural Gas.");
		noticesMap.put("water heater", "Water Heater Safety Issues in Units Manufactured " +
				"prior to July 1st, 2003.");
		
		return noticesMap;
	}
	
	/**
	 * Prints detail pages for every identified recall of every appliance, not just the one shown
	 * in the summary. The appliance order matches the summary, and recalls go by descending score.
	 * A recall already printed for an earlier appliance is skipped, using the list's equals-based
	 * contains check.
	 */
	private void createRecallReports(Document document)
	{
		List<IdentifiedRecall> printedRecalls = new ArrayList<IdentifiedRecall>();
		List<Appliance> orderedAppliances = orderAppliancesByRecallStatus(property.getRecallChek().getAppliances1());
		
		int i = 0;
		for(Appliance appliance : orderedAppliances)
		{
			List<IdentifiedRecall> recalls = orderRecallsByMinSim(appliance.getIdentifiedRecalls(false)); 
			
			for(IdentifiedRecall recall : recalls)
			{
				if(printedRecalls.contains(recall))
				{
					continue;
				}			
				
				printedRecalls.add(recall);

				// i counts recalls actually printed, so only the first detail section (index 0)
				// gets the introductory disclaimer.
				createRecallReport(document, recall, i);
				document.newPage();
				i++;
			}
		}
	}
	
	/**
	 * Each recall fills at least two pages: identification data on the first, and contacts and
	 * descriptions from the next page on.
	 */
	private void createRecallReport(Document document, IdentifiedRecall recall, int index)
	{			
		createFirstPageRecallReport(document, recall, index);
		document.newPage();
		createOtherPagesRecallReport(document, recall);
	}
	
	/**
	 * Writes the first page of one recall's details: header logo and title, the disclaimer for the
	 * first recall only, a release-number and dates table, and a product data table. Release
	 * numbers, original date, manufacturer, brand and product name are trimmed without a null
	 * check, so those recall fields must be present.
	 */
	private void createFirstPageRecallReport(Document document, IdentifiedRecall recall, int index)
	{
		try
		{
			document.add(new Chunk("\n", FontFactory.getFont(FontFactory.HELVETICA, 11, 
					Font.NORMAL)));
			Image headerImage = getImageFromFile("recallcheklogo12.jpg");
			headerImage = scaleImageByHeight(headerImage, HEADER_LOGO_HEIGHT);
			headerImage.setAlignment(Image.ALIGN_CENTER);
			document.add(headerImage);
			
			Paragraph paragraph = new Paragraph(new Chunk("Potential Recall Issue", FontFactory.getFont(FontFactory.HELVETICA, 
					18, Font.BOLD)));
			paragraph.setAlignment(Paragraph.ALIGN_CENTER);
			document.add(paragraph);
			
			document.add(new Phrase("\n\n\n\n", FontFactory.getFont(FontFactory.HELVETICA, 
					11, Font.NORMAL)));
			
			if(index == 0)
			{
				Paragraph disclaimer = new Paragraph("The following pages of this report contain the details "
					+ "for each potential recall noted in the summary.  These details include the requirements "
					+ "for each recall, and who to contact to remedy the problem.  The information found "
					+ "here is not necessarily specific to any of the appliances found on the property.\n\n\n", 
					FontFactory.getFont(FontFactory.HELVETICA, 11, Font.NORMAL));
				disclaimer.setAlignment(Paragraph.ALIGN_JUSTIFIED);
				disclaimer.setLeading(14f);
				document.add(disclaimer);
			}

			// A small left-aligned table at 40% width; labels take 5 parts and values 4.
			PdfPTable releaseNumberTable = new PdfPTable(2); 
			PdfPCell cell;
			
			releaseNumberTable.setWidthPercentage(40);
			releaseNumberTable.setWidths(new float[]{5f, 4f});
			releaseNumberTable.setHorizontalAlignment(Element.ALIGN_LEFT);
			
			cell = getRecallTableCell("Release Number", Element.ALIGN_LEFT);
			releaseNumberTable.addCell(cell);
			
			// Both release numbers are trimmed and joined with " - " into one value cell.
			cell = getRecallTableCell(recall.getRecall().getReleaseNumber1().trim() + 
					" - " + recall.getRecall().getReleaseNumber2().trim(), Element.ALIGN_CENTER);
			releaseNumberTable.addCell(cell);
			
			releaseNumberTable.addCell(getRecallTableCell("Original Date", Element.ALIGN_LEFT));

			cell = new PdfPCell(new Paragraph(recall.getRecall().getOriginalDate().trim()));

			releaseNumberTable.addCell(getRecallTableCell(recall.getRecall().getOriginalDate().trim(), Element.ALIGN_CENTER));
			
			releaseNumberTable.addCell(getRecallTableCell("Revised Date", Element.ALIGN_LEFT));
			// A missing revised date still produces a cell, an empty one, so the two-column table
			// stays aligned.
			releaseNumberTable.addCell(getRecallTableCell(recall.getRecall().getRevisedDate() != null ? 
					recall.getRecall().getRevisedDate().trim() : "", Element.ALIGN_CENTER));
			
			document.add(releaseNumberTable);
			
			Paragraph dateInfo = new Paragraph("\nThe Original and Revised Date above are when "
					+ "the recall report was released by the manufacturer. When referring to "
					+ "this recall with a manufacturer or with the CPSC, use whichever date "
					+ "is later.\n\n\n", FontFactory.getFont(FontFactory.HELVETICA, 11, Font.NORMAL));
			dateInfo.setAlignment(Paragraph.ALIGN_JUSTIFIED);
			document.add(dateInfo);
			
			PdfPTable data1 = new PdfPTable(2); 
			data1.setWidthPercentage(85);
			data1.setWidths(new float[]{1f, 2f});
			data1.setHorizontalAlignment(Element.ALIGN_LEFT);
			
			data1.addCell(getRecallTableCell("Manufacturer", Element.ALIGN_LEFT));
			data1.addCell(getRecallTableCell(recall.getRecall().getManufacturer().trim(), Element.ALIGN_LEFT));
			
			data1.addCell(getRecallTableCell("Brand", Element.ALIGN_LEFT));
			data1.addCell(getRecallTableCell(recall.getRecall().getBrand().trim(), Element.ALIGN_LEFT));
			
			// Model number, date code, mfg number, units sold and made-in add a label and value
			// row only when non-blank; labels and values are always added in pairs to keep the two
			// columns aligned.
			if(recall.getRecall().getModelNumber() != null && 
					recall.getRecall().getModelNumber().trim().length() > 0)
			{
				data1.addCell(getRecallTableCell("Model Number", Element.ALIGN_LEFT));
				data1.addCell(getRecallTableCell(recall.getRecall().getModelNumber().trim(), Element.ALIGN_LEFT));
			}
			
			if(recall.getRecall().getDateCode() != null &&
					recall.getRecall().getDateCode().trim().length() > 0)
			{
				data1.addCell(getRecallTableCell("Date Code", Element.ALIGN_LEFT));
				data1.addCell(getRecallTableCell(recall.getRecall().getDateCode().trim(), Element.ALIGN_LEFT));
			}
			
			if(recall.getRecall().getMfgNumber() != null &&
					recall.getRecall().getMfgNumber().trim().length() > 0)
			{
				data1.addCell(getRecallTableCell("Mfg Number", Element.ALIGN_LEFT));
				data1.addCell(getRecallTableCell(recall.getRecall().getMfgNumber().trim(), Element.ALIGN_LEFT));
			}
			
			data1.addCell(getRecallTableCell("Name of Product", Element.ALIGN_LEFT));
			data1.addCell(getRecallTableCell(recall.getRecall().getNameOfProduct().trim(), Element.ALIGN_LEFT));
			
			if(recall.getRecall().getUnitsSold() != null &&
					recall.getRecall().getUnitsSold().trim().length() > 0)
			{
				data1.addCell(getRecallTableCell("Units Sold", Element.ALIGN_LEFT));
				data1.addCell(getRecallTableCell(recall.getRecall().getUnitsSold().trim(), Element.ALIGN_LEFT));
			}
			
			if(recall.getRecall().getMadeIn() != null &&
					recall.getRecall().getMadeIn().trim().length() > 0)
			{
				data1.addCell(getRecallTableCell("Made In", Element.ALIGN_LEFT));
				data1.addCell(getRecallTableCell(recall.getRecall().getMadeIn().trim(), Element.ALIGN_LEFT));
			}
			
			document.add(data1);
			
			Paragraph dataFooter1 = new Paragraph("\nThe manufacturer and brand name listed "
					+ "above are the most common names for this product. When verifying if "
					+ "your appliance is part of a Recall, it is best to rely on the Model "
					+ "numbers first, then Serial Numbers or Date Codes/Manufacturing Numbers.", 
					FontFactory.getFont(FontFactory.HELVETICA, 11, Font.NORMAL));
			dataFooter1.setAlignment(Paragraph.ALIGN_JUSTIFIED);
			document.add(dataFooter1);
		}
		catch(DocumentException e)
		{
			log.error(e, e);
		}
		catch (IOException e)
		{
			log.error(e, e);
		}
	}
	
	/**
	 * Writes the second part of a recall's details: a contact table and indented sections for
	 * hazard, incidents, where it was sold, description, remedy and manufacturer contact
	 * instructions. Contact 1, hazard, incidents, description, remedy and consumer contact notes
	 * are trimmed without a null check.
	 */
	private void createOtherPagesRecallReport(Document document, IdentifiedRecall recall)
	{
		try
		{
			document.add(new Phrase("\n", FontFactory.getFont(FontFactory.HELVETICA, 11, 
					Font.NORMAL)));
			
			Image headerImage = getImageFromFile("recallcheklogo12.jpg");
			headerImage = scaleImageByHeight(headerImage, HEADER_LOGO_HEIGHT);
			headerImage.setAlignment(Image.ALIGN_CENTER);
			document.add(headerImage);
			
			Paragraph title = new Paragraph("Contact Numbers Regarding This Recall Report\n\n\n", 
					FontFactory.getFont(FontFactory.HELVETICA, 16, Font.BOLD)); 
			title.setAlignment(Paragraph.ALIGN_CENTER);
			document.add(title);
			
			PdfPTable contactData = new PdfPTable(2); 
			contactData.setWidthPercentage(90);
			contactData.setWidths(new float[]{1f, 2f});
			contactData.setHorizontalAlignment(Element.ALIGN_CENTER);
			
			contactData.addCell(getRecallTableCell("Contact Type 1\nContact Number 1", 
					Element.ALIGN_LEFT));
			// The first contact row is always printed. Rows 2 to 5 appear only when their contact
			// type is non-blank, and their contact numbers are then trimmed too, so they must be
			// present.
			contactData.addCell(getRecallTableCell(recall.getRecall().getContactType1().trim() 
					+ "\n" + recall.getRecall().getContactNumber1().trim(), Element.ALIGN_LEFT));
			
			if(recall.getRecall().getContactType2() != null 
					&& recall.getRecall().getContactType2().trim().length() > 0)
			{
				contactData.addCell(getRecallTableCell("Contact Type 2\nContact Number 2", 
						Element.ALIGN_LEFT));
				contactData.addCell(getRecallTableCell(recall.getRecall().getContactType2().trim()
						+ "\n" + recall.getRecall().getContactNumber2().trim(), Element.ALIGN_LEFT));
			}
			
			if(recall.getRecall().getContactType3() != null 
					&& recall.getRecall().getContactType3().trim().length() > 0)
			{
				contactData.addCell(getRecallTableCell("Contact Type 3\nContact Number 3", 
						Element.ALIGN_LEFT));
				contactData.addCell(getRecallTableCell(recall.getRecall().getContactType3().trim()
						+ "\n" + recall.getRecall().getContactNumber3().trim(), Element.ALIGN_LEFT));
			}
			
			if(recall.getRecall().getContactType4() != null 
					&& recall.getRecall().getContactType4().trim().length() > 0)
			{
				contactData.addCell(getRecallTableCell("Contact Type 4\nContact Number 4", 
						Element.ALIGN_LEFT));
				contactData.addCell(getRecallTableCell(recall.getRecall().getContactType4().trim()
						+ "\n" + recall.getRecall().getContactNumber4().trim(), Element.ALIGN_LEFT));
			}
			
			if(recall.getRecall().getContactType5() != null 
					&& recall.getRecall().getContactType5().trim().length() > 0)
			{
				contactData.addCell(getRecallTableCell("Contact Type 5\nContact Number 5", 
						Element.ALIGN_LEFT));
				contactData.addCell(getRecallTableCell(recall.getRecall().getContactType5().trim()
						+ "\n" + recall.getRecall().getContactNumber5().trim(), Element.ALIGN_LEFT));
			}
			
			document.add(contactData);
			
			document.add(new Phrase("\n\n", FontFactory.getFont(FontFactory.HELVETICA, 8, 
					Font.NORMAL)));
			
			Paragraph paragraph = new Paragraph();
			
			paragraph.setIndentationLeft(25);
			paragraph.setIndentationRight(25);
			paragraph.setAlignment(Paragraph.ALIGN_JUSTIFIED);
			// Keep-together moves a short section whole onto the next page instead of splitting
			// it. The description paragraph does not set it, so a long description can run across
			// pages.
			paragraph.setKeepTogether(true);
			
			paragraph.add(new Phrase("Potential Hazard Posed by the Appliance:\n", 
					FontFactory.getFont(FontFactory.HELVETICA, 11, Font.BOLD)));
			paragraph.add(new Phrase(recall.getRecall().getHazard().trim() + "\n\n", 
					FontFactory.getFont(FontFactory.HELVETICA, 11, Font.NORMAL)));
			
			document.add(paragraph);
			
			paragraph = new Paragraph();
			
			paragraph.setIndentationLeft(25);
			paragraph.setIndentationRight(25);
			paragraph.setAlignment(Paragraph.ALIGN_JUSTIFIED);
			paragraph.setKeepTogether(true);
			
			paragraph.add(new Phrase("Incidents Reported, if any:\n", 
					FontFactory.getFont(FontFactory.HELVETICA, 11, Font.BOLD)));
			paragraph.add(new Phrase(recall.getRecall().getIncidents().trim() + "\n\n", 
					FontFactory.getFont(FontFactory.HELVETICA, 11, Font.NORMAL)));
			
			document.add(paragraph);
			
			paragraph = new Paragraph();
			
			paragraph.setIndentationLeft(25);
			paragraph.setIndentationRight(25);
			paragraph.setAlignment(Paragraph.ALIGN_JUSTIFIED);
			paragraph.setKeepTogether(true);
			
			// A null sold-at value still adds this paragraph, but with no content.
			if(recall.getRecall().getSoldAt() != null)
			{
				paragraph.add(new Phrase("This Product was Sold thru the following:\n", 
						FontFactory.getFont(FontFactory.HELVETICA, 11, Font.BOLD)));
				paragraph.add(new Phrase(recall.getRecall().getSoldAt().trim() + "\n\n", 
						FontFactory.getFont(FontFactory.HELVETICA, 11, Font.NORMAL)));
			}
			
			document.add(paragraph);
			
			paragraph = new Paragraph();
			
			paragraph.setIndentationLeft(25);
			paragraph.setIndentationRight(25);
			paragraph.setAlignment(Paragraph.ALIGN_JUSTIFIED);
			
			paragraph.add(new Phrase("Recall Description as Reported by the Manufacturer:\n",
					FontFactory.getFont(FontFactory.HELVETICA, 11, Font.BOLD)));
			paragraph.add(new Phrase(recall.getRecall().getDescription().trim() + "\n\n", 
					FontFactory.getFont(FontFactory.HELVETICA, 11, Font.NORMAL)));
			
			document.add(paragraph);
			
			paragraph = new Paragraph();
			
			paragraph.setIndentationLeft(25);
			paragraph.setIndentationRight(25);
			paragraph.setAlignment(Paragraph.ALIGN_JUSTIFIED);
			paragraph.setKeepTogether(true);
			
			paragraph.add(new Phrase("Resolution for the Potential Recall:\n",
					FontFactory.getFont(FontFactory.HELVETICA, 11, Font.BOLD)));
			paragraph.add(new Phrase(recall.getRecall().getRemedy().trim() + "\n\n", 
					FontFactory.getFont(FontFactory.HELVETICA, 11, Font.NORMAL)));
			
			document.add(paragraph);
			
			paragraph = new Paragraph();
			
			paragraph.setIndentationLeft(25);
			paragraph.setIndentationRight(25);
			paragraph.setAlignment(Paragraph.ALIGN_JUSTIFIED);
			paragraph.setKeepTogether(true);
			
			paragraph.add(new Phrase("Instructions to Contact the Manufacturer in Regards to this " +
					"Appliance:\n", FontFactory.getFont(FontFactory.HELVETICA, 11, Font.BOLD)));
			paragraph.add(new Phrase(recall.getRecall().getConsumerContactNotes().trim(), 
					FontFactory.getFont(FontFactory.HELVETICA, 11, Font.NORMAL)));
			
			document.add(paragraph);
			
		}
		catch(DocumentException e)
		{
			log.error(e, e);
		}
		catch (IOException e)
		{
			log.error(e, e);
		}
	}

	/**
	 * Creates a bulk data cell based on the given parameters.
	 * 
	 * @param text
	 * @param border
	 * @param fontSize
	 * @param bold
	 * @return
	 */
	public static PdfPCell createBulkDataCell(String text, boolean border, int fontSize, boolean bold)
	{
		// A cell with Helvetica text in the requested size, bold or normal, justified. With border
		// false all borders are turned off; otherwise the cell keeps its default borders.
		int fontFace = bold ? Font.BOLD : Font.NORMAL;
		PdfPCell cell = new PdfPCell(new Paragraph(text, 
				FontFactory.getFont(FontFactory.HELVETICA, fontSize, fontFace)));
		
		if (!border)
		{
			cell.setBorder(Rectangle.NO_BORDER);
		}
		cell.setHorizontalAlignment(Element.ALIGN_JUSTIFIED);
		
		return cell;
	}
	
	/**
	 * Writes the print version, without the background, of one stored property's report to
	 * report.pdf in the working directory. The stream is closed in finally even when the write
	 * fails.
	 */
	public static void main(String... args)
	{
		PersistenceInterface pi = new PersistenceInterface();
		try
		{
			FileOutputStream out = new FileOutputStream("report.pdf");
			try
			{
				out.write(new Standard2013RecallChekReport(pi.getPropertyById(106792L)).createReport(true).toByteArray());
			}
			finally
			{
				out.close();
			}
		}
		catch(FileNotFoundException fnfe)
		{
			fnfe.printStackTrace();
		}
		catch(IOException ioe)
		{
			ioe.printStackTrace();
		}
	}
}
