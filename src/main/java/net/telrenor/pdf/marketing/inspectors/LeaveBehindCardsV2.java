/*
 * Fills a color-specific leave-behind card PDF template with a company's logo, a sales message
 * listing its enabled services, its phone number and its website, and returns the stamped PDF as
 * bytes. The constructor stores the company and color. generateLeaveBehindCard looks up the
 * template named FLIER_NAME plus the color and stamps a small logo on page 1. On page 2 it stamps
 * a large logo and the text blocks, then closes the stamper so the output stream holds the
 * finished file. getFontColors and getColors list the seven defined color names in a fixed order.
 */
package net.telrenor.pdf.marketing.inspectors;

import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Image;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.ColumnText;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.pdf.NewFlyerInfo;
import net.telrenor.util.DatabaseRoutines;
import net.rws.common.FormatUtility;

public class LeaveBehindCardsV2 {

    private BillableGroup company;
    /**
     * Appended to FLIER_NAME to pick the template, so "Blue" looks up "LeaveBehindV2Blue" under
     * the FLIER_FRANCHISE constraint.
     */
    private String color;

    public static final String FLIER_NAME = "LeaveBehindV2";
    public static final String FLIER_FRANCHISE = "LeaveBehind";
    public static final String BLACK = "Black";
    public static final String BLUE = "Blue";
    public static final String GRAY = "Gray";
    public static final String GREEN = "Green";
    public static final String ORANGE = "Orange";
    public static final String PURPLE = "Purple";
    public static final String RED = "Red";

    /**
     * Font file name handed to BaseFont.createFont, which loads it embedded with CP1252 encoding
     * for all text on the card.
     */
    private final static String TREBUCET = "trebuc.ttf";

    /**
     * Logo box for page 2 in PDF points: the offsets give the box's lower-left corner, and the
     * logo is scaled and centered inside it. Page 1 uses literal values instead.
     */
    private static final float LOGO_MAX_WIDTH = 150.0f;
    private static final float LOGO_MAX_HEIGHT = 100.0f;
    private static final float LOGO_VERT_OFFSET = 135.0f;
    private static final float LOGO_HORIZONTAL_OFFSET = 65.0f;

    public LeaveBehindCardsV2(String color, BillableGroup company){
        this.setCompany(company);
        this.setColor(color);
    }

    /**
     * If no template matches, get(0) throws IndexOutOfBoundsException, which is not caught. IO,
     * SQL and document errors are rethrown as RuntimeException, so no partial stream is returned.
     */
    public ByteArrayOutputStream generateLeaveBehindCard(PersistenceInterface pi){
        ByteArrayOutputStream baos = null;

        String companyName = company.getCompanyName();
        String companyPhone = company.getPhoneNumber();
        String website = (company.getWebsite()!=null ? company.getWebsite().replace("http://", "") : "");

        try {
            baos = new ByteArrayOutputStream();

            //load the pdf template for the selected color
            NewFlyerInfo nfl = (NewFlyerInfo) pi.searchClassByCriteria(NewFlyerInfo.class, DatabaseRoutines.getFlierByNameConstraints(FLIER_NAME+getColor(), FLIER_FRANCHISE)).get(0);
            BaseFont trebucetBase = BaseFont.createFont(TREBUCET, BaseFont.CP1252, BaseFont.EMBEDDED);
            PdfReader pageReader = new PdfReader(nfl.getPdf().getFileBytes());
            // The stamper writes into baos, but the bytes are not a complete PDF until
            // pdfStamper.close() runs.
            PdfStamper pdfStamper = new PdfStamper(pageReader, baos);
            // Over-content draws on top of the template's own page content, so stamped items are
            // not hidden by template artwork.
            PdfContentByte content = pdfStamper.getOverContent(1);           
            byte[] logo = getCompanyLogo(getCompany());

            //add logo
            if (logo != null){
                // Page 1 gets a 115 by 37 point box with its lower-left corner at (200, 273).
                addLogo(content, logo, 200.0f, 273.0f, 115.0f, 37.0f);  //content, horizontalOffset, verticalOffset, logoWidth, logoHeight)
            }
            
            //add logo  largest size
            content = pdfStamper.getOverContent(2);
            if (logo != null){
                addLogo(content, logo, LOGO_HORIZONTAL_OFFSET, LOGO_VERT_OFFSET, LOGO_MAX_WIDTH, LOGO_MAX_HEIGHT);   //content, horizontalOffset, verticalOffset, logoWidth, logoHeight)
            }         

            //add company's message to buy
            addMessage(content, trebucetBase, companyName, getServices(company));

            //add company's phone number
            addPhoneNumber(content, trebucetBase, companyPhone);

            //add company's website
            if (website != null && website.length() > 0){
                addWebsite(content, trebucetBase, website);
            }
            // Closing writes the final PDF into baos. If an exception is thrown earlier, close is
            // skipped and only the wrapping RuntimeException leaves the method.
            pdfStamper.close();
        } catch (IOException e) {
            throw new RuntimeException("Could not generate leave behind card", e);
        } catch (SQLException e) {
            throw new RuntimeException("Could not generate leave behind card", e);
        } catch (DocumentException e) {
            throw new RuntimeException("Could not generate leave behind card", e);
        }

        return baos;
    }

    public BillableGroup getCompany() {
        return company;
    }

    public void setCompany(BillableGroup company) {
        this.company = company;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    /**
     * get company logo bytes
     * @throws SQLException 
     */
    private byte[] getCompanyLogo(BillableGroup company) throws SQLException{
        byte[] logoBytes = null;

        // The agent flyer logo takes precedence over the default logo. If neither exists, null is
        // returned and both addLogo calls are skipped.
        if (company.getLogos().getAgentFlyerLogo() != null){
            logoBytes = company.getLogos().getAgentFlyerLogo().getFileBytes();
        } else if (company.getLogos().getDefaultLogo() != null){
            logoBytes = company.getLogos().getDefaultLogo().getFileBytes();
        }
        return logoBytes;
    }

    /***
     * adds company Logo to document with specified size
     * @param content
     * @param logo
     * @param horizontalOffset
     * @param verticalOffset
     * @param logoWidth
     * @param logoHeight
     * @throws MalformedURLException
     * @throws IOException
     * @throws DocumentException
     */
    private void addLogo(PdfContentByte content, byte[] logo, float horizontalOffset, float verticalOffset, float logoWidth, float logoHeight) throws MalformedURLException, IOException, DocumentException {
        Image image = Image.getInstance(logo);
        // NewWriteOnPdf computes the drawn size from the image's natural width and height and the
        // box limits. The differences from the box are then halved to center it.
        float imageHeight = NewWriteOnPdf.getImageHeight(image.getWidth(), image.getHeight(), logoWidth, logoHeight);
        float imageWidth = NewWriteOnPdf.getImageWidth(image.getWidth(),image.getHeight(), logoWidth, logoHeight);

        // center the scaled logo within the given box
        float adjustedVerticalOffset = verticalOffset + ((logoHeight - imageHeight)/2);

        float maxWidth = logoWidth;
        float adjustedHorizontalOffset = maxWidth - imageWidth;
        // Halving the leftover width centers the image horizontally. A zero difference stays 0, so
        // a logo that fills the box width starts exactly at horizontalOffset.
        adjustedHorizontalOffset = (adjustedHorizontalOffset == 0)?0:(adjustedHorizontalOffset/2);
        // The matrix (imageWidth, 0, 0, imageHeight, x, y) draws the image stretched to exactly
        // those dimensions with its lower-left corner at (x, y).
        content.addImage(image, imageWidth, 0, 0, imageHeight, horizontalOffset + adjustedHorizontalOffset, adjustedVerticalOffset);
    }

    /**
     * Joins items with ", " and uses ", and " after the second to last one, then cuts the trailing
     * ", ". For example, ["A","B","C"] builds "A, B, and C, " and returns "A, B, and C", while
     * ["A"] returns "A".
     */
    private String getServicesString(List<String> services){
        String servicesString = "";

        for (int i=0; i<services.size(); i++){
            String service = services.get(i);
            if (services.size() > 1 && i == services.size()-2){
                servicesString += service + ", and ";
            } else {
                servicesString += service + ", ";
            }
        }
        // An empty list leaves an empty string, which is returned as is because cutting two
        // characters would fail.
        if (servicesString.length() < 2){
            return servicesString;
        }
        return servicesString.substring(0, servicesString.length()-2);
    }

    /**
     * adds company's message to buy to document with always the same size
     * @param content
     * @param baseFont
     * @param companyName
     * @param services
     * @throws DocumentException
     */
    private void addMessage(PdfContentByte content, BaseFont baseFont, String companyName, List<String> services) throws DocumentException{
        ColumnText ct = new ColumnText(content);

        // The message is 8 point black text in the embedded Trebuchet base font.
        Font trebucet = new Font(baseFont, 8, Font.NORMAL, Color.BLACK);

        Phrase phrase = new Phrase("Buying or selling a home is an exciting & often busy " +
                "time... let the professionals at " + companyName + " take the stress out of this experience " +
                "by performing an objective evaluation of the home.\n" +
                "\n" + companyName + " offers satisfaction & confi- dence when buying or " +
                "selling a home backing up every home inspection with a "
                + getServicesString(services)+".", trebucet);

        // The column spans x 252 to 460 and y 65 to 235. go() lays out as much of the justified
        // phrase as fits there with 11 point line spacing.
        ct.setSimpleColumn(252, 65, 460, 235);
        ct.setLeading(11);
        ct.setAlignment(Element.ALIGN_JUSTIFIED); //align justified
        ct.setText(phrase);
        ct.go();		

    }

    /**
     * adds company's phone to document
     * @param content
     * @param baseFont
     * @param phoneNumber
     * @throws DocumentException
     */
    private void addPhoneNumber(PdfContentByte content, BaseFont baseFont, String phoneNumber) throws DocumentException{
        ColumnText ct = new ColumnText(content);

        // The phone line is 15 point white text, right aligned within x 222 to 460 and y 82 to
        // 102.
        Font trebucet = new Font(baseFont, 15, Font.NORMAL, Color.WHITE);

        Phrase phrase = new Phrase("Contact Us Today! " + FormatUtility.formatPhoneNumber(phoneNumber), trebucet);

        ct.setSimpleColumn(222, 82, 460, 102);
        ct.setLeading(12);
        ct.setAlignment(Element.ALIGN_RIGHT); //align right
        ct.setText(phrase);
        ct.go();
    }

    /**
     * Get best font fitting criteria
     * @param website
     * @return
     */
    private int getWebsiteFontSize(String website){
        // Longer addresses get smaller text so the line fits the fixed box. For example, a 30
        // character website gets 10 point, and anything over 55 characters falls through to 4
        // point.
        int fontSize=4;

        if (website.length() <=25){
            fontSize = 12;
        } else if (website.length() <=35){
            fontSize = 10;
        } else if (website.length() <=45){
            fontSize = 8;
        } else if (website.length() <=55){
            fontSize = 6;
        }

        return fontSize;
    }

    /**
     * adds website
     * @param content
     * @param baseFont
     * @param website
     * @throws DocumentException
     */
    private void addWebsite(PdfContentByte content, BaseFont baseFont, String website) throws DocumentException{
        ColumnText ct = new ColumnText(content);

        Font trebucet = new Font(baseFont, getWebsiteFontSize(website), Font.NORMAL, Color.WHITE);

        Phrase phrase = new Phrase("Or Visit Our Website at: "+ website, trebucet);

        // The box sits just below the phone line and is right aligned to the same 460 edge.
        ct.setSimpleColumn(157, 65, 460, 85);
        ct.setLeading(12);
        ct.setAlignment(Element.ALIGN_RIGHT); //align right
        ct.setText(phrase);
        ct.go();
    }

    /**
     * The order of the checks fixes the order of the phrases in the message. Each enabled-service
     * key adds one label, and the warranty label uses the billing duration, so 90 becomes "90 Day
     * Warranty".
     */
    private List<String> getServices(BillableGroup company){
        List<String> services = new ArrayList<String>();

        // add warranty
        if (company.getEnabledServices().contains("limitedWarranty")) {
            services.add(company.getBillingSettings().getWarrantyDuration() + " Day Warranty");
        }

        // add recallchek
        if (company.getEnabledServices().contains("recallchek")) {
            services.add("RecallChek\u00ae");
        }

        // add sewerGuard
        if (company.getEnabledServices().contains("sewerGuard")) {
            services.add("SewerGard\u00ae");
        }

        // add moldSafe
        if (company.getEnabledServices().contains("moldSafe")) {
            services.add("MoldSafe\u00ae");
        }

        // add roofProtectionPlan
        if (company.getEnabledServices().contains("roofProtectionPlan")) {
            services.add("Roof Protection Plan\u00ae");
        }
        
        //add termiteProtection
        if (company.getEnabledServices().contains("termiteProtection")) {
    		services.add("Termite Protection Plan\u00ae");
    	}

        return services;
    }

    /**
     * A new LinkedHashMap is built on each call, so insertion order is kept and callers get an
     * independent map. The BLACK key maps to RGB 255,255,255.
     */
    public static Map<String, Color> getFontColors(){
        Map<String, Color> colors = new LinkedHashMap<String, Color>();

        colors.put(BLACK, new Color(255,255,255));
        colors.put(BLUE, new Color(77,177,228));
        colors.put(GRAY, new Color(147,149,152));
        colors.put(GREEN, new Color(54,156,81));
        colors.put(ORANGE, new Color(248,155,45));
        colors.put(PURPLE, new Color(127,85,163));
        colors.put(RED, new Color(218,30,38));

        return colors;
    }

    /**
     * Keys come back in insertion order: Black, Blue, Gray, Green, Orange, Purple, Red.
     */
    public static List<String> getColors(){
        List<String> colors = new ArrayList<String>();

        for (Map.Entry<String, Color> entry: getFontColors().entrySet()){
            colors.add(entry.getKey());
        }

        return colors;
    }
}
