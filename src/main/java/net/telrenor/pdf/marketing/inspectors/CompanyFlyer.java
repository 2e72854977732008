/*
 * Builds a marketing flyer for an inspection company from a one-page template PDF on the
 * classpath. createFlyer imports the template page as an image into a new document of the same
 * size. It then layers on the company logo, fitted into the box described by FlyerInfo, followed
 * by the header from addHeader and a single footer line. For companies of one named franchisor it
 * also adds two small disclaimer lines. The static helpers compute a size that fits the logo box
 * while keeping the aspect ratio, which lets callers scale images either as sizes or in place.
 */
package net.telrenor.pdf.marketing.inspectors;

import com.lowagie.text.BadElementException;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Image;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URISyntaxException;

import net.telrenor.data.FlyerInfo;
import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.util.DatabaseRoutines;
import net.telrenor.util.RecallUtility;
import net.rws.common.data.ImageWrapper;

import org.apache.log4j.Logger;

public class CompanyFlyer {

    private static Logger log = Logger.getLogger(CompanyFlyer.class);

    /**
     * Source of the logos, website, phone number, license number and franchisor that are printed.
     */
    private BillableGroup company;
    /**
     * Supplies every position, size, color and font size used for the logo, header and footer.
     */
    private FlyerInfo flyerInfo;

    /**
     * Font files are registered with FontFactory each time a flyer object is built; the drawing
     * below uses the built-in Helvetica fonts.
     */
    public CompanyFlyer(BillableGroup company, FlyerInfo flyerInfo) {
        this.company = company;
        FontFactory.register("ARIAL.TTF");
        FontFactory.register("ARIALBD.TTF");
        FontFactory.register("TIMESBD.TTF");
        this.flyerInfo = flyerInfo;
    }

    protected BillableGroup getCompany() {
        return company;
    }

    protected FlyerInfo getFlyerInfo() {
        return flyerInfo;
    }

    /**
     * Create the company flyer pdf from the given template resource
     * @param filename classpath name of the template pdf
     * @return company flyer pdf
     */
    public ByteArrayOutputStream createFlyer(String filename) {
        PdfReader reader = null;
        Document document = null;
        PdfWriter writer = null;

        // If the template cannot be read, null is returned. Any later failure is logged, and null
        // is returned as well.
        ByteArrayOutputStream baos = null;

        try {
            // The template name is resolved through the context class loader, so it must be a
            // classpath resource name, not a file path.
            reader = new PdfReader(Thread.currentThread()
                    .getContextClassLoader().getResource(filename));
            document = new Document(reader.getPageSizeWithRotation(1));

            baos = new ByteArrayOutputStream();
            writer = PdfWriter.getInstance(document, baos);
            document.open();
            PdfContentByte content = writer.getDirectContent();
            Rectangle margins = reader.getBoxSize(1, "media");
            Rectangle sizes = reader.getPageSizeWithRotation(1);
            // Helvetica is one of the standard PDF fonts, so it is referenced rather than embedded
            // (the false flag).
            BaseFont helvetica = BaseFont.createFont(BaseFont.HELVETICA,
                    BaseFont.CP1252, false);
            Image page = null;
            page = Image.getInstance(writer.getImportedPage(reader, 1));
            page.setAbsolutePosition(margins.getLeft(), margins.getBottom());
            page.setRotationDegrees(-sizes.getRotation());
            content.addImage(page);
            // The agent-flyer logo is preferred, and the default logo is used only when the
            // company has none.
            ImageWrapper logo = company.getLogos().getAgentFlyerLogo();
            if (logo == null) {
                logo = company.getLogos().getDefaultLogo();
            }

            // A maximum logo height of zero means this layout has no logo, so the logo is skipped
            // even when the company has one.
            if (logo != null && flyerInfo.getMaxLogoHeight() != 0) {
                Image inspectorImage = Image.getInstance(logo.getFileBytes());
                // Fits the logo inside maxWidth by maxHeight and keeps its shape. With a 600x100
                // logo and a 150x75 box, the width is clamped to 150 and the height becomes 25.
                float imageHeight = getImageHeight(inspectorImage
                        .getWidth(), inspectorImage.getHeight(), flyerInfo
                        .getMaxLogoWidth(), flyerInfo.getMaxLogoHeight());
                float imageWidth = getImageWidth(inspectorImage
                        .getWidth(), inspectorImage.getHeight(), flyerInfo
                        .getMaxLogoWidth(), flyerInfo.getMaxLogoHeight());
                // PDF y grows upward, so adding the unused height aligns the logo's top edge with
                // the top of the box. With maxHeight 75 and a height of 25, the logo is raised by
                // 50.
                float verticalOffset = flyerInfo.getLogoVerticalOffset()
                        + flyerInfo.getMaxLogoHeight() - imageHeight;
                // The matrix (width, 0, 0, height, x, y) stretches the unit image to the computed
                // size and places its lower-left corner at x, y.
                content.addImage(inspectorImage, imageWidth, 0, 0, imageHeight,
                        flyerInfo.getLogoHorizontalOffset(), verticalOffset);
            }

            addHeader(content);

            content.beginText();
            content.setFontAndSize(helvetica, 11);
            content.setColorFill(flyerInfo.getFooterColor());
            // The separators appear only next to non-blank parts. With website "example.com", a
            // phone and license "L-1", the footer reads "example.com | <phone> | L-1"; with a
            // blank website it reads "<phone> | L-1". The blank test trims the value, but the
            // printed value is left untrimmed.
            String text = ((company.getWebsite() != null) && (company
                    .getWebsite().trim().length() > 0) ? company.getWebsite()
                    + " | " : "")
                    + RecallUtility.formatPhoneNumber(company.getPhoneNumber())
                    +
                    (((company.getLicenseNumber() != null) && (company.
                            getLicenseNumber().trim().length() > 0)) ?
                        " | " + company.getLicenseNumber() : "");
            content.showTextAligned(Element.ALIGN_LEFT, text, flyerInfo
                    .getFooterHorizontalOffset(), flyerInfo
                    .getFooterVerticalOffset(), 0);
            content.endText();

            // The disclaimer is added only when the template name lacks "HM_AGENT" and the
            // franchisor's name equals this literal exactly, case included. The two 6-point lines
            // sit at fixed positions, 6 points apart.
            if (!filename.contains("HM_AGENT") &&
                    (company.getFranchisor() != null) &&
                    "HouseMaster".equals(company.getFranchisor().getName())) {
                content.beginText();
                content.setFontAndSize(helvetica, 6);
                content.setColorFill(flyerInfo.getFooterColor());
                text = "HouseMaster is a registered trademark of DBR " +
                    "Franchising, LLC.  Each HouseMaster franchise is an " +
                    "independently owned and operated business.";
                content.showTextAligned(Element.ALIGN_LEFT, text, 40, 44, 0);
                content.endText();
                content.beginText();
                content.setFontAndSize(helvetica, 6);
                content.setColorFill(flyerInfo.getFooterColor());
                text = "The RecalChek Service is provided by an independent " +
                    "business that is not affiliated with the HouseMaster " +
                    "Franchise System.";
                content.showTextAligned(Element.ALIGN_LEFT, text, 40, 38, 0);
                content.endText();
            }
        } catch (DocumentException e) {
            log.error(e, e);
            // On either exception the partly written stream is dropped, and the caller receives
            // null instead of an incomplete PDF.
            baos = null;
        }
        catch (IOException e) {
            log.error(e, e);
            baos = null;
        } finally {
            // The document is closed first so that its page is finished. The writer is then closed
            // as well, and both closes run even after an error.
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
     * Writes a block of two or three left-aligned lines, starting at the header offset and
     * stepping down 13 points per line. The first line is bold at the header font size, and the
     * rest are regular at 3 points smaller, so a size of 14 gives 11-point follow-up lines. Both
     * fonts are created again on each call.
     */
    protected void addHeader(PdfContentByte content) throws DocumentException,
            IOException {
        BaseFont helveticaBold = BaseFont.createFont(BaseFont.HELVETICA_BOLD,
                BaseFont.CP1252, false);
        BaseFont helvetica = BaseFont.createFont(BaseFont.HELVETICA,
                BaseFont.CP1252, false);
        // A website that is empty or only whitespace counts as absent, which selects the two-line
        // "call us" layout.
        boolean hasWebsite = ((company.getWebsite() != null)
            && (company.getWebsite().trim().length() != 0));

        content.beginText();
        content.setFontAndSize(helveticaBold, flyerInfo.getHeaderFontSize());
        content.setColorFill(flyerInfo.getHeaderColor());
        // With a website, the lines are the prompt, the website at -13 and the "Or call:" phone at
        // -26.
        if (hasWebsite) {
            String text = "To book your next home inspection, visit us at:";
            content.showTextAligned(Element.ALIGN_LEFT, text, flyerInfo
                .getHeaderHorizontalOffset(), flyerInfo
                .getHeaderVerticalOffset(), 0);
            content.setFontAndSize(helvetica, flyerInfo.getHeaderFontSize() - 3);
            text = company.getWebsite();
            content.showTextAligned(Element.ALIGN_LEFT, text, flyerInfo
                    .getHeaderHorizontalOffset(), flyerInfo
                    .getHeaderVerticalOffset() - 13, 0);
            text = "Or call: " +
                    RecallUtility.formatPhoneNumber(company.getPhoneNumber());
            content.showTextAligned(Element.ALIGN_LEFT, text, flyerInfo
                    .getHeaderHorizontalOffset(), flyerInfo
                    .getHeaderVerticalOffset() - 26, 0);
        } else {
            // Without a website, the phone number itself moves up into the second line at -13.
            String text = "To book your next home inspection, call us at:";
            content.showTextAligned(Element.ALIGN_LEFT, text, flyerInfo
                    .getHeaderHorizontalOffset(), flyerInfo
                    .getHeaderVerticalOffset(), 0);
            content.setFontAndSize(helvetica, flyerInfo.getHeaderFontSize() - 3);
            text = RecallUtility.formatPhoneNumber(company.getPhoneNumber());
            content.showTextAligned(Element.ALIGN_LEFT, text, flyerInfo
                    .getHeaderHorizontalOffset(), flyerInfo
                    .getHeaderVerticalOffset() - 13, 0);
        }
        content.endText();
    }

    /**
     * Loads an image from a classpath resource by converting its URL to a URI and back. A
     * BadElementException or URISyntaxException is logged and null is returned; an IOException
     * propagates to the caller.
     */
    public static Image getImageFromFile(String fileName) throws IOException {
        Image image = null;

        try {
            image = Image.getInstance(Thread.currentThread()
                    .getContextClassLoader().getResource(fileName).toURI()
                    .toURL());
        } catch (BadElementException e) {
            log.error(e);
        } catch (URISyntaxException e) {
            log.error(e);
        }
        return image;
    }

    /**
     * Returns the width of the largest box of the image's shape that fits in maxWidth by
     * maxHeight. It first tries the full height; if the matching width is too wide, the width is
     * clamped instead. A 300x300 image in a 150x75 box gives width 75.
     */
    public static float getImageWidth(float imageWidth, float imageHeight,
            float maxWidth, float maxHeight) {
        // The ratio is height over width, so dividing maxHeight by it gives the width that the
        // full height would need.
        double aspectRatio = imageHeight / imageWidth;
        double width = maxHeight / aspectRatio;

        if (width > maxWidth) {
            log.info("Scaling Image By Width: " + maxWidth);
            return maxWidth;
        } else {
            log.info("Scaling Image By Height: " + maxHeight);
            return (float) width;
        }
    }

    /**
     * Makes the same decision as getImageWidth and returns the matching height. A 600x100 image in
     * a 150x75 box is width-limited, giving 150 * (100/600) = 25; a 300x300 image keeps the full
     * 75.
     */
    public static float getImageHeight(float imageWidth, float imageHeight,
            float maxWidth, float maxHeight) {
        double aspectRatio = imageHeight / imageWidth;
        double width = maxHeight / aspectRatio;

        if (width > maxWidth) {
            log.info("Scaling Image By Width: " + maxWidth);
            return (float) (maxWidth * aspectRatio);
        } else {
            log.info("Scaling Image By Height: " + maxHeight);
            return maxHeight;
        }
    }

    /**
     * Makes the same width-or-height choice as the two methods above, but resizes the given Image
     * itself through scaleToFit and returns that same object.
     */
    public static Image scaleImage(Image image, float maxWidth, float maxHeight) {
        double aspectRatio = image.getHeight() / image.getWidth();
        double width = maxHeight / aspectRatio;

        if (width > maxWidth) {
            log.info("Scaling Image By Width: " + maxWidth);
            return scaleImageByWidth(image, maxWidth);
        } else {
            log.info("Scaling Image By Height: " + maxHeight);
            return scaleImageByHeight(image, maxHeight);
        }
    }

    public static Image scaleImageByWidth(Image image, float width) {
        double aspectRatio = image.getHeight() / image.getWidth();
        // scaleToFit keeps proportions, and the box passed in already has the image's shape, so
        // the image fills it exactly.
        float height = (float) (width * aspectRatio);
        image.scaleToFit(width, height);
        return image;
    }

    public static Image scaleImageByHeight(Image image, float height) {
        double aspectRatio = image.getHeight() / image.getWidth();
        // The width is derived from the ratio, so a 200x100 image fitted to height 50 gets a 100
        // by 50 box.
        image.scaleToFit((float) (height / aspectRatio), height);
        return image;
    }

    /**
     * Renders one flyer for a company loaded by id, using a built-in sample layout and template,
     * and writes the result to out.pdf in the working directory.
     */
    public static void main(String... args) {
        PersistenceInterface pi = new PersistenceInterface();
        FileOutputStream out = null;
        try {
            out = new FileOutputStream("out.pdf");
            out.write(new CompanyFlyer(
                    DatabaseRoutines.getObjectById(pi, 1181L,
                            BillableGroup.class),
                    new FlyerInfo(
                            "RecallChek/Warranty Agent Flyer1(Do-It-Yourself Printer)",
                            40, 630, 300, 700, Color.BLACK, 50, 65,
                            Color.WHITE, 250, 110)).createFlyer(
                    "RC_WTY_AGENT7.pdf").toByteArray());
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
