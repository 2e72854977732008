/*
 * Fills a two-page leave-behind card template for one company and one color scheme. The template
 * is taken from the database by a name built from a fixed prefix plus the color. PdfStamper writes
 * over the existing template pages instead of rebuilding them. Page one gets the logo centered in
 * a fixed box, a sales paragraph naming the company, the phone number and website in the scheme's
 * accent color, and the enabled services in white. Page two gets the company name. getFontColors
 * maps each color name to its accent color, and getColors lists those names.
 */
package net.telrenor.pdf.marketing.inspectors;

import com.lowagie.text.Chunk;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.pdf.NewFlyerInfo;
import net.telrenor.util.DatabaseRoutines;
import net.rws.common.FormatUtility;

public class LeaveBehindCards {
    
    private BillableGroup company;
    /**
     * One of the color-name constants below; it picks both the template and the accent color from
     * getFontColors.
     */
    private String color;
    
    /**
     * Both values are the same string: one is the prefix that the color is appended to, the other
     * the franchise constraint of the template lookup.
     */
    public static final String FLIER_NAME = "LeaveBehind";
    public static final String FLIER_FRANCHISE = "LeaveBehind";
    public static final String BLUE = "Blue";
    public static final String BROWN = "Brown";
    public static final String DARK_BLUE = "DarkBlue";
    public static final String GRAY = "Gray";
    public static final String GREEN = "Green";
    public static final String LIME_GREEN = "LimeGreen";
    public static final String ORANGE = "Orange";
    public static final String PURPLE = "Purple";
    public static final String RED = "Red";
    public static final String SEA_GREEN = "SeaGreen";
    public static final String YELLOW = "Yellow";
    private static final String TREBUCET = "trebuc.ttf";
    /**
     * The logo box is 150 by 75 points with its lower-left corner at x 267, y 195 on page one.
     */
    private static final float LOGO_MAX_WIDTH = 150;
    private static final float LOGO_MAX_HEIGHT = 75;
    private static final float LOGO_VERT_OFFSET = 195f;
    private static final float LOGO_HORIZONTAL_OFFSET = 267f;

    public LeaveBehindCards(String color, BillableGroup company) {
        setCompany(company);
        setColor(color);
    }

    /**
     * The template is found by the name "LeaveBehind" plus the colour, e.g. "LeaveBehindBlue".
     * Errors are rethrown as an IllegalStateException, so no empty or partial stream is returned.
     */
    public ByteArrayOutputStream
    generateLeaveBehindCard(PersistenceInterface pi) {

      ByteArrayOutputStream baos = null;

      String companyName = company.getCompanyName();
      String companyPhone = company.getPhoneNumber();
      String website = company.getWebsite() != null
          ? company.getWebsite().replace("http://", "") : "";

      try
      {
        baos = new ByteArrayOutputStream();

        // Only the first matching template is used. An empty result makes get(0) throw
        // IndexOutOfBoundsException, which is not caught here.
        NewFlyerInfo nfl =
            (NewFlyerInfo) pi.searchClassByCriteria(NewFlyerInfo.class,
                DatabaseRoutines.getFlierByNameConstraints(FLIER_NAME
                    + getColor(), FLIER_FRANCHISE)).get(0);

        // Trebuchet is embedded (true), so the card renders the same where that font is not
        // installed.
        BaseFont trebucetBase = BaseFont.createFont(TREBUCET, BaseFont.CP1252,
            true);

        PdfReader pageReader = new PdfReader(nfl.getPdf().getFileBytes());

        // The stamper copies the template into baos, and content drawn on an over-content layer
        // lands on top of the template's own page content.
        PdfStamper pdfStamper = new PdfStamper(pageReader, baos);

        // Writes the main page
        PdfContentByte content = pdfStamper.getOverContent(1);

        byte[] logo = getCompanyLogo(getCompany());
        if (logo != null)
        {
          addLogo(content, logo);
        }
        addMainPageMessage(content, trebucetBase, companyName);
        addPhoneNumber(content, trebucetBase, companyPhone);
        addWebsite(content, trebucetBase, website);
        addServices(content, trebucetBase, getServices(company));

        // write the back page
        content = pdfStamper.getOverContent(2);
        addCompanyNameBack(content, trebucetBase, companyName);
        // Closing the stamper is what writes the finished PDF into baos, so it must happen before
        // the stream is returned.
        pdfStamper.close();
      }
      catch (IOException e)
      {
        // Each checked failure is wrapped in an unchecked exception, so callers never receive a
        // partial stream.
        throw new IllegalStateException("Leave-behind card could not be generated", e);
      }
      catch (SQLException e)
      {
        throw new IllegalStateException("Leave-behind card could not be generated", e);
      }
      catch (DocumentException e)
      {
        throw new IllegalStateException("Leave-behind card could not be generated", e);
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
     * The agent-flyer logo is preferred over the default logo, and null means the company has
     * neither.
     */
    private byte[] getCompanyLogo(BillableGroup company) throws SQLException {
      byte[] logoBytes = null;
      if (company.getLogos().getAgentFlyerLogo() != null) {
        logoBytes = company.getLogos().getAgentFlyerLogo().getFileBytes();
      }
      else if (company.getLogos().getDefaultLogo() != null) {
        logoBytes = company.getLogos().getDefaultLogo().getFileBytes();
      }
      return logoBytes;
    }

    private void addLogo(PdfContentByte content, byte[] logo)
        throws MalformedURLException, IOException, DocumentException {
      Image image = Image.getInstance(logo);
      float imageHeight = NewWriteOnPdf.getImageHeight(image.getWidth(),
          image.getHeight(), LOGO_MAX_WIDTH, LOGO_MAX_HEIGHT);
      float imageWidth = NewWriteOnPdf.getImageWidth(image.getWidth(),
          image.getHeight(), LOGO_MAX_WIDTH, LOGO_MAX_HEIGHT);
      // Centers the fitted logo inside the 150x75 box. A logo fitted to 150x50 gets y = 195 + (75
      // - 50) / 2 = 207.5 and x = 267 + 0.
      float verticalOffset = LOGO_VERT_OFFSET
          + ((LOGO_MAX_HEIGHT - imageHeight) / 2);
      float maxWidth = LOGO_MAX_WIDTH;
      float adjustedOffset = maxWidth - imageWidth;
      adjustedOffset =
          adjustedOffset == 0 ? 0 : adjustedOffset / 2;
      content.addImage(image, imageWidth, 0, 0, imageHeight,
          LOGO_HORIZONTAL_OFFSET + adjustedOffset, verticalOffset);
    }

    private void addMainPageMessage(PdfContentByte content, BaseFont baseFont,
        String companyName)
        throws DocumentException {
      ColumnText ct = new ColumnText(content);
      Font trebucet = new Font(baseFont, 10, Font.NORMAL, Color.BLACK);
      // iText takes the column's lower and upper edges in either order, so this column spans x 20
      // to 412 and y 30 to 116. The text is set justified in 10 point on 12-point leading.
      ct.setSimpleColumn(20, 116, 412, 30);
      Phrase phrase =
          new Phrase(
              "Buying or selling a home is an exciting & often busy time...let "
                  + "the professionals at "
                  + companyName
                  + " take the stress out of this experience by performing "
                  + "an objective evaluation of the home.\n\n"
                  + companyName
                  + " offers satisfaction & confidence when buying or selling a "
                  + "home backing up every home inspection with a...", trebucet);
      ct.setLeading(12);
      ct.setAlignment(Element.ALIGN_JUSTIFIED);
      ct.setText(phrase);
      ct.go();
    }

    private void addPhoneNumber(PdfContentByte content, BaseFont baseFont,
        String phoneNumber)
        throws DocumentException {
      ColumnText ct = new ColumnText(content);
      // The phone number is centered in x 290 to 390 and y 150 to 175, in 14 point in the scheme's
      // accent color.
      ct.setSimpleColumn(290, 175, 390, 150);
      Font trebucet =
          new Font(baseFont, 14, Font.NORMAL, getFontColors()
              .get(getColor()));
      Phrase phrase =
          new Phrase(FormatUtility.formatPhoneNumber(phoneNumber), trebucet);
      ct.setAlignment(Element.ALIGN_CENTER);
      ct.setText(phrase);
      ct.go();
    }

    private void addWebsite(PdfContentByte content, BaseFont baseFont,
        String website)
        throws DocumentException {
      ColumnText ct = new ColumnText(content);
      // The website is centered in x 270 to 412 and y 115 to 140; 9 point leaves room for long
      // addresses.
      ct.setSimpleColumn(270, 140, 412, 115);
      Font trebucet =
          new Font(baseFont, 9, Font.NORMAL, getFontColors()
              .get(getColor()));
      Phrase phrase = new Phrase(website, trebucet);
      ct.setAlignment(Element.ALIGN_CENTER);
      ct.setText(phrase);
      ct.go();
    }

    private void addServices(PdfContentByte content, BaseFont baseFont,
        List<String> services)
        throws DocumentException {
      ColumnText ct = new ColumnText(content);
      Font trebucet = new Font(baseFont, 14, Font.NORMAL, Color.WHITE);
      Phrase phrase = new Phrase();
      // A 25-point strip at the bottom of page one, x 20 to 412 and y 5 to 30.
      ct.setSimpleColumn(20, 30, 412, 5);

      for (int i = 0; i < services.size(); i++)
      {
        String serviceString = " " + services.get(i) + " ";
        // A bullet is placed after every entry except the last, so ["A", "B", "C"] renders as " A
        // • B • C ". An empty list draws nothing.
        if (i + 1 != services.size())
        {
          serviceString = serviceString + "\u2022";
        }
        phrase.add(new Chunk(serviceString, trebucet));
      }
      ct.setAlignment(Element.ALIGN_CENTER);
      ct.setText(phrase);
      ct.go();
    }

    /**
     * Services are listed in a fixed order, warranty first, and only the enabled ones are
     * included. A warranty duration of 90 gives "90 Day Warranty".
     */
    private List<String> getServices(BillableGroup company) {
      List<String> services = new ArrayList<String>();

      if (company.getEnabledServices().contains("limitedWarranty")) {
        services.add(company.getBillingSettings().getWarrantyDuration()
            + " Day Warranty");
      }
      if (company.getEnabledServices().contains("recallchek")) {
        services.add("RecallChek\u00ae");
      }
      if (company.getEnabledServices().contains("sewerGuard")) {
        services.add("SewerGard\u00ae");
      }
      return services;
    }

    private void addCompanyNameBack(PdfContentByte content, BaseFont baseFont,
        String companyName)
        throws DocumentException {
      ColumnText ct = new ColumnText(content);
      // The company name is left-aligned in x 18 to 180 and y 20 to 73 on page two.
      ct.setSimpleColumn(18, 73, 180, 20);
      Font trebucet = new Font(baseFont, 14, Font.NORMAL, Color.BLACK);
      Phrase phrase = new Phrase(companyName, trebucet);
      ct.setText(phrase);
      ct.go();
    }

    /**
     * A new map is built on each call, with one entry for each of the eleven color constants. A
     * color missing from the map makes get return null.
     */
    public static Map<String, Color> getFontColors()
    {
      Map<String, Color> colors = new HashMap<String, Color>();
      colors.put(BLUE, new Color(77, 177, 228));
      colors.put(BROWN, new Color(180, 139, 99));
      colors.put(DARK_BLUE, new Color(62, 99, 159));
      colors.put(GRAY, new Color(147, 149, 152));
      colors.put(GREEN, new Color(54, 156, 81));
      colors.put(LIME_GREEN, new Color(149, 202, 74));
      colors.put(ORANGE, new Color(248, 155, 45));
      colors.put(PURPLE, new Color( 127, 85, 163));
      colors.put(RED, new Color(218, 30, 38));
      colors.put(SEA_GREEN, new Color(80, 180, 173));
      colors.put(YELLOW, new Color(0, 0, 0));
      return colors;
    }

    /**
     * The names come from a HashMap, so their order in the list is unspecified.
     */
    public static List<String> getColors()
    {
      List<String> colors = new ArrayList<String>();

      for(Map.Entry<String, Color> entry : getFontColors().entrySet()){
          colors.add(entry.getKey());
      }
      return colors;
    }
}
