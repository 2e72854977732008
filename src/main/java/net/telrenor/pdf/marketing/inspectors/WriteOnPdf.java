/*
 * Builds a flyer PDF in memory from a template PDF on the classpath, using a NewFlyerInfo supplied
 * at construction. createFlyer draws page 1 of the template as an image, places each logo scaled
 * to fit its box and centred in it, writes each text block line by line, then appends the
 * template's remaining pages unchanged. Logo sizes come from getImageHeight and getImageWidth,
 * which keep the aspect ratio while fitting inside a maximum width and height. The constructor
 * registers font files with FontFactory so that text font names can be resolved when the flyer is
 * drawn.
 */
package net.telrenor.pdf.marketing.inspectors;

import com.lowagie.text.BadElementException;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Image;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfImportedPage;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import net.telrenor.data.pdf.Logo;
import net.telrenor.data.pdf.NewFlyerInfo;
import net.telrenor.data.pdf.Text;
import net.telrenor.util.LeadUtility;

import org.apache.log4j.Logger;

public class WriteOnPdf {

	private static Logger log = Logger.getLogger(WriteOnPdf.class);

	private NewFlyerInfo flyerInfo;

	/**
	 * Registration goes to FontFactory's static registry, so it repeats each time an instance is
	 * created.
	 */
	public WriteOnPdf(NewFlyerInfo flyerInfo) {
		FontFactory.register("ARIAL.TTF");
		FontFactory.register("ARIALBD.TTF");
		FontFactory.register("TIMESBD.TTF");
		FontFactory.register("FF_DIN_Condensed_Light.otf");
		FontFactory.register("FF_DIN_Light.otf");

		this.flyerInfo = flyerInfo;
	}

	protected NewFlyerInfo getFlyerInfo() {
		return flyerInfo;
	}

	/**
	 * Returns the PDF bytes. On DocumentException or IOException the error is only logged, and the
	 * result is null.
	 */
	public ByteArrayOutputStream createFlyer(String filename) {
		PdfReader reader = null;
		Document document = null;
		PdfWriter writer = null;
		ByteArrayOutputStream baos = null;

		log.info("Creating pdf for file " + filename);

		try {
			// The template is located through the context class loader, and page 1's size with
			// rotation sets the size of the output document.
			reader = new PdfReader(Thread.currentThread().getContextClassLoader().getResource(filename));
			document = new Document(reader.getPageSizeWithRotation(1));
			baos = new ByteArrayOutputStream();
			writer = PdfWriter.getInstance(document, baos);

			document.open();
			PdfContentByte content = writer.getDirectContent();

			// Draw the first page as an image placed at its media box origin, undoing its rotation.
			Rectangle margins = reader.getBoxSize(1, "media");
			Rectangle sizes = reader.getPageSizeWithRotation(1);
			Image page = Image.getInstance(writer.getImportedPage(reader, 1));
			page.setAbsolutePosition(margins.getLeft(), margins.getBottom());
			page.setRotationDegrees(-sizes.getRotation());
			content.addImage(page);

			// Logos with no bytes or a maxHeight of zero are skipped. Example: a 200x100 image in
			// a 100x100 box gives width 100 and height 50, so it is raised by (100 - 50) / 2 = 25
			// and gets no horizontal shift.
			for (Logo logoConfig : flyerInfo.getLogos()) {
				byte[] logo = logoConfig.getLogo();

				if (logo != null && logoConfig.getMaxHeight() != 0) {
					Image inspectorImage = Image.getInstance(logo);

					float imageHeight = getImageHeight(inspectorImage.getWidth(), inspectorImage.getHeight(), logoConfig.getMaxWidth(), logoConfig.getMaxHeight());
					float imageWidth = getImageWidth(inspectorImage.getWidth(), inspectorImage.getHeight(), logoConfig.getMaxWidth(), logoConfig.getMaxHeight());

					float verticalOffset = logoConfig.getVerticalOffset() + ((logoConfig.getMaxHeight() - imageHeight) / 2);
					float adjustedOffset = logoConfig.getMaxWidth() - imageWidth;
					// Half of the unused box width moves the logo right so that it is centred
					// horizontally.
					adjustedOffset = (adjustedOffset == 0 ? 0 : adjustedOffset / 2);

					// The matrix scales the image to imageWidth x imageHeight and places its
					// lower-left corner at the centred offsets.
					content.addImage(inspectorImage, imageWidth, 0, 0, imageHeight, logoConfig.getHorizontalOffset() + adjustedOffset, verticalOffset);
				}
			}

			// Helvetica with the Cp1252 encoding is the base font for texts that name no font.
			BaseFont bf_helv = BaseFont.createFont("Helvetica", "Cp1252", true);

			for (Text text : flyerInfo.getTexts()) {
				if (text.getFont() != null) {
					// Style 0 requests the normal style, and getCalculatedBaseFont(false) returns
					// the BaseFont behind the resolved Font.
					Font font = FontFactory.getFont(text.getFont(), text.getFontSize(), 0);
					bf_helv = font.getCalculatedBaseFont(false);
				}

				content.beginText();
				content.setFontAndSize(bf_helv, text.getFontSize());

				// The fill colour is set only for the two known constants, so any other value
				// leaves the current fill colour in place.
				if (text.getColor().equals(Text.BLACK)) {
					content.setColorFill(Color.BLACK);
				}
				else if (text.getColor().equals(Text.WHITE)) {
					content.setColorFill(Color.WHITE);
				}

				// Each separated line is drawn one font size below the previous one. Example:
				// fontSize 12 and verticalOffset 500 put the lines at 500, 488 and 476.
				int i = 0;
				// A new empty map is passed to LeadUtility.setWildCards for each text.
				Map<String, String> wildCards = new HashMap<String, String>();
				for (String theContent : text.getSeparatedContent()) {
					String filteredContent = LeadUtility.setWildCards(theContent, wildCards);

					content.showTextAlignedKerned(text.getAlignment(), filteredContent, text.getHorizontalOffset(), text.getVerticalOffset() - (text.getFontSize() * i), 0);
					i++;
				}

				content.endText();
			}

			// Pages 2 to n are each copied onto a new page. A one-page template skips this loop.
			for (int i = 2; i <= reader.getNumberOfPages(); i++) {
				document.newPage();
				// import the page from source pdf
				PdfImportedPage nextPage = writer.getImportedPage(reader, i);
				// add the page to the destination pdf
				content.addTemplate(nextPage, 0, 0);
			}
		}
		catch (DocumentException e) {
			// After a failure the finally block still closes the document and the writer.
			log.error(e, e);
			baos = null;
		}
		catch (IOException e) {
			log.error(e, e);
			baos = null;
		}
		finally {
			// Closing the document finishes writing the PDF into baos, so this must happen before
			// the bytes are returned.
			if (null != document) {
				document.close();
			}

			if (null != writer) {
				writer.close();
			}
		}

		return baos;
	}

	/**
	 * Loads an image from a classpath resource. A BadElementException or URISyntaxException is
	 * logged and null is returned, while an IOException goes to the caller.
	 */
	public static Image getImageFromFile(String fileName) throws IOException {
		Image image = null;

		try {
			image = Image.getInstance(Thread.currentThread().getContextClassLoader().getResource(fileName).toURI().toURL());
		}
		catch (BadElementException e) {
			log.error(e);
		}
		catch (URISyntaxException e) {
			log.error(e);
		}

		return image;
	}

	/**
	 * aspectRatio is height / width, and width is the width the image would have at the full
	 * maxHeight. Example: a 50x100 image in a 100x100 box gives a ratio of 2 and a width of 50,
	 * which is not above 100, so 50 is returned.
	 */
	public static float getImageWidth(float imageWidth, float imageHeight, float maxWidth, float maxHeight) {
		double aspectRatio = imageHeight / imageWidth;

		double width = maxHeight / aspectRatio;

		if (width > maxWidth) {
			log.info("Scaling Image By Width: " + maxWidth);
			return maxWidth;
		}
		else {
			log.info("Scaling Image By Height: " + maxHeight);

			return (float) width;
		}
	}
	
	/**
	 * Makes the same width-or-height choice as getImageWidth, so the two results always describe
	 * the same fit. Example: a 200x100 image in a 100x100 box gives a ratio of 0.5 and a width of
	 * 200, which is above 100, so the height is 100 * 0.5 = 50.
	 */
	public static float getImageHeight(float imageWidth, float imageHeight, float maxWidth, float maxHeight) {
		double aspectRatio = imageHeight / imageWidth;

		double width = maxHeight / aspectRatio;

		if (width > maxWidth) {
			log.info("Scaling Image By Width: " + maxWidth);
			
			return (float) (maxWidth * aspectRatio);
		}
		else {
			log.info("Scaling Image By Height: " + maxHeight);

			return maxHeight;
		}
	}
	
	/**
	 * Makes the same choice as getImageWidth, but scales the given Image object itself and returns
	 * that same object.
	 */
	public static Image scaleImage(Image image, float maxWidth, float maxHeight) {
		double aspectRatio = image.getHeight() / image.getWidth();

		double width = maxHeight / aspectRatio;

		if (width > maxWidth) {
			log.info("Scaling Image By Width: " + maxWidth);

			return scaleImageByWidth(image, maxWidth);
		}
		else {
			log.info("Scaling Image By Height: " + maxHeight);

			return scaleImageByHeight(image, maxHeight);
		}
	}

	public static Image scaleImageByWidth(Image image, float width) {
		double aspectRatio = image.getHeight() / image.getWidth();

		// The height comes from the aspect ratio so that the scaleToFit box matches the image's
		// proportions.
		float height = (float) (width * aspectRatio);

		image.scaleToFit(width, height);

		return image;
	}

	public static Image scaleImageByHeight(Image image, float height) {
		double aspectRatio = image.getHeight() / image.getWidth();

		// The width is derived from the aspect ratio, giving a box with the image's own
		// proportions.
		image.scaleToFit((float) (height / aspectRatio), height);

		return image;
	}
}
