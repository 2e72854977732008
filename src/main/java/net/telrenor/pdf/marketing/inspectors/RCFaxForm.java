/*
 * Builds a fax form from the first page of a classpath PDF template. That page is copied into a
 * new in-memory PDF, and the company's name and phone number are written over it at fixed points
 * in size 6 Helvetica. Any DocumentException or IOException is logged and makes the result null.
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

import org.apache.log4j.Logger;

public class RCFaxForm extends CompanyFlyer {

  private static Logger log = Logger.getLogger(RCFaxForm.class);

  public RCFaxForm(BillableGroup company, FlyerInfo flyerInfo) {
    super(company, flyerInfo);
  }

  @Override
  public ByteArrayOutputStream createFlyer(String filename) {
    PdfReader reader = null;
    Document document = null;
    PdfWriter writer = null;
    ByteArrayOutputStream baos = null;

    try {
      // The template is found through the context class loader, so filename is a classpath
      // resource path, not a file system path.
      reader = new PdfReader(Thread.currentThread().getContextClassLoader().getResource(filename));
      document = new Document(reader.getPageSizeWithRotation(1));
      baos = new ByteArrayOutputStream();
      writer = PdfWriter.getInstance(document, baos);
      document.open();

      PdfContentByte content = writer.getDirectContent();

      Rectangle margins = reader.getBoxSize(1, "media");
      Rectangle sizes = reader.getPageSizeWithRotation(1);

      Image page = Image.getInstance(writer.getImportedPage(reader, 1));

      page.setAbsolutePosition(margins.getLeft(), margins.getBottom());
      page.setRotationDegrees(-sizes.getRotation());

      content.addImage(page);

      log.info("Creating RC Fax Form");

      // Draw the company name and phone number at fixed positions on the form.
      addText(content, 120f, 700f, 6, getCompany().getCompanyName());
      addText(content, 425f, 700f, 6, getCompany().getPhoneNumber());
    } catch (DocumentException e) {
      log.error(e, e);
      // Returning null tells the caller no form was produced, and the partial output is dropped.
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
   * Draws one left-aligned, unrotated line at the given point in PDF user space, using
   * non-embedded Helvetica with Cp1252 encoding; a new BaseFont is created on every call.
   */
  protected void addText(PdfContentByte content, float horizontalOffset, float verticalOffset,
      int fontSize, String text) throws DocumentException, IOException {
    BaseFont bf_helv = BaseFont.createFont(BaseFont.HELVETICA, BaseFont.CP1252, false);

    content.beginText();
    content.setFontAndSize(bf_helv, fontSize);
    content.showTextAligned(PdfContentByte.ALIGN_LEFT, text, horizontalOffset, verticalOffset, 0);
    content.endText();

  }
}
