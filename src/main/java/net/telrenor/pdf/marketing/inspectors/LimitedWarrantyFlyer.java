package net.telrenor.pdf.marketing.inspectors;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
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

/**
 * Redraws page 1 of a classpath PDF as an image and centers the company logo on it.
 */
public class LimitedWarrantyFlyer extends CompanyFlyer {

    /**
     * Factor to scale the footer with.
     */
    private static final float FOOTER_SCALE = 0.55f;
    
    private static Logger log = Logger.getLogger(LimitedWarrantyFlyer.class);

    /**
     * @param company
     * @param flyerInfo 
     */
    public LimitedWarrantyFlyer(BillableGroup company, FlyerInfo flyerInfo) {
        super(company, flyerInfo);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * net.telrenor.pdf.marketing.inspectors.CompanyFlyer#createFlyer(java.lang.String
     * )
     */
    @Override
    public ByteArrayOutputStream createFlyer(String filename) {

        // The file name is resolved through the context class loader, so it must be a classpath
        // resource. On a document or IO error the error is logged and null is returned.
        PdfReader reader = null;
        Document document = null;
        PdfWriter writer = null;
        ByteArrayOutputStream baos = null;

        try {

            // Load the pdf
            reader = new PdfReader(Thread.currentThread().getContextClassLoader().getResource(filename));

            // Set up the document
            document = new Document(reader.getPageSizeWithRotation(1));

            // Create the output stream to use
            baos = new ByteArrayOutputStream();
            writer = PdfWriter.getInstance(document, baos);
            document.open();

            // Get the content
            PdfContentByte content = writer.getDirectContent();

            // Get the box size
            Rectangle margins = reader.getBoxSize(1, "media");

            // Get the page size with rotation
            Rectangle sizes = reader.getPageSizeWithRotation(1);

            BaseFont bf_helv = BaseFont.createFont(BaseFont.HELVETICA, BaseFont.CP1252, false);
            
            // Add the original page (ensuring correct orientation)
            Image page = Image.getInstance(writer.getImportedPage(reader, 1));
            // The page is placed at the media box origin. The negative rotation turns it back
            // upright within the rotated page size.
            page.setAbsolutePosition(margins.getLeft(), margins.getBottom());
            page.setRotationDegrees(-sizes.getRotation());
            content.addImage(page);
            
            log.info("Creating 90 Day Warranty Flyer");
            
            // Add the logo
            if (getFlyerInfo().getLogoHorizontalOffset() != -1) {
                ImageWrapper logo = getCompany().getLogos().getAgentFlyerLogo();
                if (logo == null) {
                    logo = getCompany().getLogos().getDefaultLogo();
                }
                if (logo != null) {
                	Image inspectorImage = Image.getInstance(logo.getFileBytes());
                    
                    float imageHeight = getImageHeight(inspectorImage.getWidth(), inspectorImage.getHeight(), getFlyerInfo().getMaxLogoWidth(), getFlyerInfo().getMaxLogoHeight());
                    float imageWidth = getImageWidth(inspectorImage.getWidth(), inspectorImage.getHeight(), getFlyerInfo().getMaxLogoWidth(), getFlyerInfo().getMaxLogoHeight());
        
                    // center the logo on the page, shifted by the configured vertical offset
                    float verticalOffset = (sizes.getHeight() / 2.0f) - (imageHeight / 2.0f) + getFlyerInfo().getLogoVerticalOffset();
                    float horizontalOffset = (sizes.getWidth() / 2.0f) - (imageWidth / 2.0f);           
                    
                    // Example: page 612 x 792, scaled logo 200 x 100, vertical offset 50 gives x =
                    // 206, y = 396.
                    content.addImage(inspectorImage, imageWidth, 0, 0, imageHeight, horizontalOffset, verticalOffset);
                }
            }

        } catch (DocumentException de) {
            log.error(de, de);
            baos = null;
        } catch (IOException ioe) {
            log.error(ioe, ioe);
            baos = null;
        } finally {
            // The document is closed before the writer, and this runs in finally, so the document
            // is completed in baos before it is returned.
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
     * Writes the name and phone, plus the website when it is not blank, each line fontSize points
     * lower than the one before. Example: marginTop 700 and size 10 give lines at 700, 690 and
     * 680.
     */
    protected void addHeader(PdfContentByte content, final float horizontalOffset, float marginTop, final int fontSize)
    throws DocumentException, IOException {

        BaseFont bf_helv = BaseFont.createFont(BaseFont.HELVETICA, BaseFont.CP1252, false);
        // Trimming makes a website of only whitespace count as no website.
        boolean hasWebsite = getCompany().getWebsite() != null && getCompany().getWebsite().trim().length() != 0;

        // beginText and endText must stay paired around every showTextAligned call.
        content.beginText();
        content.setFontAndSize(bf_helv, fontSize);



        if (hasWebsite){
            // Add text
            String text = getCompany().getCompanyName();
            content.showTextAligned(Element.ALIGN_LEFT, text, horizontalOffset, marginTop, 0);
            text = RecallUtility.formatPhoneNumber(getCompany().getPhoneNumber());
            content.showTextAligned(Element.ALIGN_LEFT, text, horizontalOffset, marginTop - fontSize, 0);
            text = getCompany().getWebsite();
            content.showTextAligned(Element.ALIGN_LEFT, text, horizontalOffset, marginTop - (2 * fontSize), 0);
        } 
        else {
            // Add text
            String text = getCompany().getCompanyName();
            content.showTextAligned(Element.ALIGN_LEFT, text, horizontalOffset, marginTop, 0);
            text = RecallUtility.formatPhoneNumber(getCompany().getPhoneNumber());
            content.showTextAligned(Element.ALIGN_LEFT, text, horizontalOffset, marginTop - fontSize, 0);
        }

        content.endText();
    }

}
