/*
 * Builds a company flyer from the first page of a classpath PDF template, adding the company logo
 * and contact block at positions taken from the flyer info. When a logo is available, it is drawn
 * at full fitted size in the logo area and again at 55 percent beside the footer. addHeader writes
 * the contact lines once at the header position and once at the footer, pushed right past the
 * small logo. Errors are logged and make the result null.
 */
package net.telrenor.pdf.marketing.inspectors;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Image;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import net.telrenor.data.FlyerInfo;
import net.telrenor.data.company.BillableGroup;
import net.telrenor.util.RecallUtility;
import net.rws.common.data.ImageWrapper;

import org.apache.log4j.Logger;

public class RTFlyer extends CompanyFlyer {
  /**
   * The footer logo is scaled to 55 percent of the header logo, so an 80 by 40 logo becomes 44 by
   * 22.
   */
  private static final float FOOTER_SCALE = 0.55f;
  private static Logger log = Logger.getLogger(RTFlyer.class);

  public RTFlyer(BillableGroup company, FlyerInfo flyerInfo) {
    super(company, flyerInfo);
  }

  @Override
  public ByteArrayOutputStream createFlyer(String filename) {
    PdfReader reader = null;
    Document document = null;
    PdfWriter writer = null;
    ByteArrayOutputStream baos = null;

    try {
      reader = new PdfReader(Thread.currentThread().getContextClassLoader().getResource(filename));
      document = new Document(reader.getPageSizeWithRotation(1));
      baos = new ByteArrayOutputStream();
      writer = PdfWriter.getInstance(document, baos);
      document.open();

      PdfContentByte content = writer.getDirectContent();

      Rectangle margins = reader.getBoxSize(1, "media");
      Rectangle sizes = reader.getPageSizeWithRotation(1);

      BaseFont.createFont(BaseFont.HELVETICA, BaseFont.CP1252, BaseFont.NOT_EMBEDDED);

      Image page = Image.getInstance(writer.getImportedPage(reader, 1));

      page.setAbsolutePosition(margins.getLeft(), margins.getBottom());
      page.setRotationDegrees(-sizes.getRotation());

      content.addImage(page);

      log.info("Creating RTFlyer");

      // An offset of -1 skips the logo and both text blocks, leaving only the copied template
      // page.
      if (getFlyerInfo().getLogoHorizontalOffset() != -1) {
        // Use the agent flyer logo, falling back to the default logo.
        ImageWrapper logo = getCompany().getLogos().getAgentFlyerLogo();
        if (logo == null) {
          logo = getCompany().getLogos().getDefaultLogo();
        }

        float footerHorizontalOffsetByLogo = 0.0f;
        // If not going to draw logo, anchor footer to the left side of
        // footer anchor point.
        if (logo != null) {
          Image inspectorImage = Image.getInstance(logo.getFileBytes());
          // The logo is fitted inside the maximum logo box, keeping its aspect ratio.
          float imageHeight = NewWriteOnPdf.getImageHeight(inspectorImage.getWidth(), inspectorImage.getHeight(),
              getFlyerInfo().getMaxLogoWidth(),
              getFlyerInfo().getMaxLogoHeight());
          float imageWidth = NewWriteOnPdf.getImageWidth(inspectorImage.getWidth(), inspectorImage.getHeight(),
              getFlyerInfo().getMaxLogoWidth(),
              getFlyerInfo().getMaxLogoHeight());

          // This is the offset plus the full maximum height minus half the image height: offset
          // 500, maximum height 40 and image height 30 give 525.
          float verticalOffset = getFlyerInfo().getLogoVerticalOffset() + getFlyerInfo().getMaxLogoHeight()
              - imageHeight / 2;

          content.addImage(inspectorImage, imageWidth, 0, 0, imageHeight, getFlyerInfo().getLogoHorizontalOffset(),
              verticalOffset);

          //Draw the logo on the footer, make the logo smaller
          verticalOffset = getFlyerInfo().getFooterVerticalOffset() - imageHeight * FOOTER_SCALE / 2;

          // The line above puts the small logo's vertical middle on the footer offset, and it is
          // drawn at the footer horizontal offset.
          content.addImage(inspectorImage, imageWidth * FOOTER_SCALE, 0, 0, imageHeight * FOOTER_SCALE,
              getFlyerInfo().getFooterHorizontalOffset(), verticalOffset);
          //Shift the footer text right past the footer logo plus a gap of 3.
          footerHorizontalOffsetByLogo = imageWidth * FOOTER_SCALE + 3.0f;
        }

        // Header text uses size 6 and footer text size 5; with an 80-wide logo, the footer text
        // starts 80 * 0.55 + 3 = 47 to the right of the footer offset.
        addHeader(content, getFlyerInfo().getHeaderHorizontalOffset(), getFlyerInfo().getHeaderVerticalOffset(), 6);
        addHeader(content, getFlyerInfo().getFooterHorizontalOffset() + footerHorizontalOffsetByLogo,
            getFlyerInfo().getFooterVerticalOffset(), 5);
      }
    } catch (DocumentException e) {
      log.error(e, e);
      baos = null;
    } catch (IOException e) {
      log.error(e, e);
      baos = null;
    } finally {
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
   * Lines step down one font size each: at size 6 from 700 with a license they sit at 700, 694,
   * 688 and 682; without one, the phone is at 694 and the website at 688.
   */
  protected void addHeader(PdfContentByte content, float horizontalOffset, float verticalOffset, int fontSize)
      throws DocumentException, IOException {
    BaseFont bf_helv = BaseFont.createFont(BaseFont.HELVETICA, BaseFont.CP1252, BaseFont.NOT_EMBEDDED);
    // A null, empty or whitespace-only website is skipped.
    boolean hasWebsite = getCompany().getWebsite() != null && getCompany().getWebsite().trim().length() != 0;
    String text;

    // Counts the lines placed below the name, so the phone and website land under whatever came
    // before.
    int offsetFactor = 1;

    //Company name, license number, phone number and website, one line each.
    content.beginText();
    content.setFontAndSize(bf_helv, fontSize);
    text = getCompany().getCompanyName();
    content.showTextAligned(PdfContentByte.ALIGN_LEFT, text, horizontalOffset, verticalOffset, 0);

    // Only null is skipped here; an empty license number still takes a line.
    if (getCompany().getLicenseNumber() != null) {
      text = getCompany().getLicenseNumber();
      content.showTextAligned(PdfContentByte.ALIGN_LEFT, text, horizontalOffset, verticalOffset - fontSize, 0);
      offsetFactor++;
    }
    text = RecallUtility.formatPhoneNumber(getCompany().getPhoneNumber());
    content.showTextAligned(PdfContentByte.ALIGN_LEFT, text, horizontalOffset, verticalOffset - (fontSize
        * offsetFactor), 0);
    offsetFactor++;

    if (hasWebsite) {
      text = getCompany().getWebsite();
      content.showTextAligned(PdfContentByte.ALIGN_LEFT, text, horizontalOffset, verticalOffset - (fontSize
          * offsetFactor), 0);
    }
    content.endText();
  }
}
