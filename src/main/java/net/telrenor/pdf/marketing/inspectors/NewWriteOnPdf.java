/*
 * Stamps per-page logos and texts onto pages of a template PDF held in the flyer info and joins
 * the results into one document. createFlyer picks out the logos and texts for each page.
 * createPage renders that template page with its overlays into a separate single-page PDF in
 * memory. createFlyer then places each of those onto successive pages of one merged document,
 * keeping each page's size and rotation. The pdfx1a flag applies PDF/X-1a:2001 conformance to
 * every writer involved.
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
import com.lowagie.text.pdf.CMYKColor;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import net.telrenor.data.pdf.Logo;
import net.telrenor.data.pdf.NewFlyerInfo;
import net.telrenor.data.pdf.Text;

import org.apache.log4j.Logger;

public class NewWriteOnPdf {
  private static Logger log = Logger.getLogger(NewWriteOnPdf.class);
  private NewFlyerInfo flyerInfo;
  private boolean pdfx1a = false;

  /**
   * FontFactory is shared static state, so each construction registers the same five font files
   * again, and createPage looks them up there by name.
   */
  public NewWriteOnPdf(NewFlyerInfo flyerInfo) {
    // Registers the font files used by the flyer texts with the FontFactory.
    FontFactory.register("ARIAL.TTF");
    FontFactory.register("ARIALBD.TTF");
    FontFactory.register("TIMESBD.TTF");
    FontFactory.register("FF_DIN_Condensed_Light.otf");
    FontFactory.register("FF_DIN_Light.otf");
    this.flyerInfo = flyerInfo;
  }

  public NewWriteOnPdf(NewFlyerInfo flyerInfo, boolean pdfx1a) {
    this(flyerInfo);
    this.pdfx1a = pdfx1a;
  }

  public boolean isPdfx1a() {
    return pdfx1a;
  }

  public void setPdfx1a(boolean pdfx1a) {
    this.pdfx1a = pdfx1a;
  }

  protected NewFlyerInfo getFlyerInfo() {
    return flyerInfo;
  }

  /**
   * Returns a new list of the logos whose page index equals page, keeping input order; it is empty
   * when none match.
   */
  private List<Logo> getLogosByPage(List<Logo> logos, int page) {
    List<Logo> pageLogos = new ArrayList<Logo>();

    for (Logo logo : logos) {
      if (logo.getPage() == page) {
        pageLogos.add(logo);
      }
    }
    return pageLogos;
  }

  private List<Text> getTextsByPage(List<Text> texts, int page) {
    List<Text> pageTexts = new ArrayList<Text>();

    for (Text text : texts) {
      if (text.getPage() == page) {
        pageTexts.add(text);
      }
    }

    return pageTexts;
  }

  /**
   * Errors are logged, not thrown. The result is null on an error or when no page was merged,
   * including when getNumPages() is below 1.
   */
  public ByteArrayOutputStream createFlyer() {
    // These stay null until the first rendered page is read, so with no pages nothing is closed
    // and null is returned.
    Document document = null;
    PdfWriter writer = null;
    ByteArrayOutputStream baos = null;

    try {
      // Get each page in its own byte array outputstream
      List<ByteArrayOutputStream> pages = new ArrayList<ByteArrayOutputStream>();

      // Template pages count from 1 but overlay page indexes from 0: with three pages, pages 1, 2
      // and 3 take indexes 0, 1 and 2.
      for (int i = 1; i <= getFlyerInfo().getNumPages(); ++i) {
        List<Logo> logos = getLogosByPage(getFlyerInfo().getLogos(), i - 1);
        List<Text> texts = getTextsByPage(getFlyerInfo().getTexts(), i - 1);
        pages.add(createPage(logos, texts, i));
      }

      PdfContentByte content = null;

      // Then merge them together.
      for (int i = 0; i < pages.size(); ++i) {
        ByteArrayOutputStream page = pages.get(i);
        PdfReader pageReader = new PdfReader(page.toByteArray());

        // The merged writer is made on the first page so that page's size and the PDF/X setting
        // are in place before open().
        if (writer == null) {
          // The main document hasn't been initiated yet. Instance some objects
          // required to create the document
          document = new Document();
          baos = new ByteArrayOutputStream();
          writer = PdfWriter.getInstance(document, baos);
          if (isPdfx1a()) {
            writer.setPDFXConformance(PdfWriter.PDFX1A2001);
          }
          document.setPageSize(pageReader.getPageSizeWithRotation(1));
          document.open();
          content = writer.getDirectContent();
        } else {
          // The size is set before newPage() because it applies to the page being started.
          document.setPageSize(pageReader.getPageSizeWithRotation(1));
          document.newPage();
        }

        // Each rendered page is drawn at its media box's lower-left corner and turned back by its
        // rotation; a page rotated 90 is drawn at -90.
        Image imagePage = Image.getInstance(writer.getImportedPage(pageReader, 1));
        Rectangle margins = pageReader.getBoxSize(1, "media");
        Rectangle sizes = pageReader.getPageSizeWithRotation(1);
        imagePage.setAbsolutePosition(margins.getLeft(), margins.getBottom());
        imagePage.setRotationDegrees(-sizes.getRotation());
        content.addImage(imagePage);
        pageReader.close();
        page.close();
      }
    } catch (DocumentException e) {
      log.error(e, e);
      // The caller receives null rather than a partly written PDF.
      baos = null;
    } catch (IOException e) {
      log.error(e, e);
      baos = null;
    } catch (SQLException e) {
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

  private ByteArrayOutputStream createPage(List<Logo> logos, List<Text> texts, int pageNumber)
      throws DocumentException, MalformedURLException, IOException, SQLException {
    PdfWriter writer = null;
    Document document = null;
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    PdfContentByte content = null;

    // Each page reparses the template, and for pageNumber 3 selectPages("3") leaves only that
    // page, as page 1 of the reader, which is why the later calls use page 1.
    PdfReader reader = new PdfReader(getFlyerInfo().getPdf().getFileBytes());
    reader.selectPages("" + pageNumber);

    // Initiate objects and Add page to document
    document = new Document(reader.getPageSizeWithRotation(1));
    baos = new ByteArrayOutputStream();
    writer = PdfWriter.getInstance(document, baos);
    if (isPdfx1a()) {
      writer.setPDFXConformance(PdfWriter.PDFX1A2001);
    }

    document.open();

    content = writer.getDirectContent();

    Image page = Image.getInstance(writer.getImportedPage(reader, 1));
    Rectangle margins = reader.getBoxSize(1, "media");
    Rectangle sizes = reader.getPageSizeWithRotation(1);
    page.setAbsolutePosition(margins.getLeft(), margins.getBottom());
    page.setRotationDegrees(-sizes.getRotation());

    content.addImage(page);

    // Draw all the logos on the page.
    for (Logo logoConfig : logos) {
      byte[] logo = logoConfig.getLogo();
      // Without image bytes, or with zero maximum height, nothing is drawn except for FILL, which
      // fills the logo box with the colour from a comma-separated code such as "255,0,0".
      if (logo == null || logoConfig.getMaxHeight() == 0) {
        if (Logo.FILL.equals(logoConfig.getLogoType())) {
          String[] rgb = logoConfig.getColorCode().split(",");
          content.rectangle(logoConfig.getHorizontalOffset(), logoConfig.getVerticalOffset(),
              logoConfig.getMaxWidth(), logoConfig.getMaxHeight());
          content.setColorFill(new java.awt.Color(Integer.parseInt(rgb[0]), Integer
              .parseInt(rgb[1]), Integer.parseInt(rgb[2])));
          content.fill();
        }
      } else {
        Image inspectorImage = Image.getInstance(logo);

        float imageHeight = NewWriteOnPdf.getImageHeight(inspectorImage.getWidth(), inspectorImage
            .getHeight(), logoConfig.getMaxWidth(), logoConfig.getMaxHeight());
        float imageWidth = NewWriteOnPdf.getImageWidth(inspectorImage.getWidth(), inspectorImage
            .getHeight(), logoConfig.getMaxWidth(), logoConfig.getMaxHeight());

        // Centres the image in its box: maxHeight 100 and imageHeight 60 raise it by 20.
        float verticalOffset = logoConfig.getVerticalOffset()
            + (logoConfig.getMaxHeight() - imageHeight) / 2;

        float maxWidth = logoConfig.getMaxWidth();
        float adjustedOffset = 0;
        // Centre adds half the spare width, right adds all of it, and any other value keeps the
        // left edge; for widths 150 and 100 that is 25 or 50.
        if (logoConfig.getAlignment() == PdfContentByte.ALIGN_CENTER) {
          adjustedOffset = (maxWidth - imageWidth) / 2;
        } else if (logoConfig.getAlignment() == PdfContentByte.ALIGN_RIGHT) {
          adjustedOffset = maxWidth - imageWidth;
        }

        content.addImage(inspectorImage, imageWidth, 0, 0, imageHeight,
            logoConfig.getHorizontalOffset() + adjustedOffset, verticalOffset);
      }
    }

    // Once a text names a font it stays in bf_helv, so later texts on the page that name none
    // reuse it instead of Helvetica.
    BaseFont bf_helv = BaseFont.createFont(BaseFont.HELVETICA, BaseFont.CP1252, BaseFont.EMBEDDED);
    Font font = null;

    for (Text text : texts) {
      if (text.getFont() != null) {
        font = FontFactory.getFont(text.getFont(), "Cp1252", BaseFont.EMBEDDED, text.getFontSize(),
            0);
        bf_helv = font.getCalculatedBaseFont(false);
      }
      content.beginText();
      content.setFontAndSize(bf_helv, text.getFontSize());
      // Other colour values keep the fill colour last set on this content.
      if (text.getColor().equals(Text.BLACK)) { // black
        content.setColorFill(new CMYKColor(0f, 0f, 0f, 255f));
      } else if (text.getColor().equals(Text.WHITE)) { // white
        content.setColorFill(new CMYKColor(0, 0, 0, 0));
      }

      // Each line drops by one font size: at size 10 starting from 500, the lines sit at 500, 490
      // and 480.
      int i = 0;
      for (String theContent : text.getSeparatedContent()) {
        content.showTextAlignedKerned(text.getAlignment(), theContent,
            text.getHorizontalOffset(), text.getVerticalOffset() - text.getFontSize() * i, 0);
        i++;

      }
      content.endText();
    }

    document.close();
    writer.close();
    return baos;
  }

  /**
   * Loads an image from a classpath resource via the context class loader; BadElementException and
   * URISyntaxException are logged and give null, while IOException propagates.
   */
  public static Image getImageFromFile(String fileName) throws IOException {
    Image image = null;
    try {
      image = Image.getInstance(Thread.currentThread().getContextClassLoader().getResource(
          fileName).toURI().toURL());
    } catch (BadElementException e) {
      log.error(e);
    } catch (URISyntaxException e) {
      log.error(e);
    }
    return image;
  }

  /**
   * The width for the full maxHeight is tried first and capped at maxWidth if too wide: a 200 by
   * 100 image gets 150 in a 150 by 100 box and 200 in a 300 by 100 box.
   */
  public static float getImageWidth(float imageWidth, float imageHeight, float maxWidth,
      float maxHeight) {
    double aspectRatio = imageHeight / imageWidth;

    double width = maxHeight / aspectRatio;

    if (width > maxWidth) {
      return maxWidth;
    } else {
      return (float) width;
    }

  }

  /**
   * Uses the same test as getImageWidth, so those two cases give heights of 150 * 0.5 = 75 and the
   * full 100.
   */
  public static float getImageHeight(float imageWidth, float imageHeight, float maxWidth,
      float maxHeight) {
    double aspectRatio = imageHeight / imageWidth;

    double width = maxHeight / aspectRatio;

    if (width > maxWidth) {
      return (float) (maxWidth * aspectRatio);
    } else {
      return maxHeight;
    }
  }

  public static Image scaleImage(Image image, float maxWidth, float maxHeight) {
    double aspectRatio = image.getHeight() / image.getWidth();

    double width = maxHeight / aspectRatio;

    if (width > maxWidth) {
      return scaleImageByWidth(image, maxWidth);
    } else {
      return scaleImageByHeight(image, maxHeight);
    }
  }

  /**
   * Scales an image by a given width, calculating the height based on the aspect ratio.
   */
  public static Image scaleImageByWidth(Image image, float width) {
    double aspectRatio = image.getHeight() / image.getWidth();

    float height = (float) (width * aspectRatio);

    image.scaleToFit(width, height);
    return image;
  }

  /**
   * Scales an image by a given height, calculating the width based on the aspect ratio.
   */
  public static Image scaleImageByHeight(Image image, float height) {
    double aspectRatio = image.getHeight() / image.getWidth();

    // For a 200 by 100 image and height 50 this asks for 100 by 50.
    image.scaleToFit((float) (height / aspectRatio), height);
    return image;
  }
}
