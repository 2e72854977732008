/*
 * Produces a one-page certificate PDF in memory. getCertificate fetches a template PDF from the
 * database and draws its first page as an image on a new page of the same size. It then writes the
 * agent name and the formatted completion date, each centered in its own fixed box, in 16-point
 * Arial. The single instance and the font are created on first use and kept in static fields for
 * every later call.
 */
package net.telrenor.pdf;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Image;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.ColumnText;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;

import net.telrenor.data.pdf.NewFlyerInfo;
import net.rws.common.FormatUtility;
import net.rws.common.data.PersistenceInterface;
import net.rws.common.util.DatabaseRoutines;

import org.apache.log4j.Logger;

public class CPECertificate {

    private static Logger log = Logger.getLogger(CPECertificate.class);

    private static CPECertificate instance;
    /**
     * Shared by all certificates; it stays null until BaseFont.createFont first succeeds.
     */
    private static BaseFont baseFont;

    private static final String BASE_FONT_FILE = "ARIAL.TTF";

    private CPECertificate(){}

    public static CPECertificate getInstance()
    {
        if(instance == null){
            instance = new CPECertificate();
        }
        return instance;
    }

    public byte[] getCertificate(String agentName, Date completionDate)
    throws IOException, DocumentException
    {
        PdfWriter writer = null;
        Document document = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        PdfContentByte content = null;
        // The template is read from the database on every call, before any output is written.
        PdfReader reader = new PdfReader(getTemplate());

        Image page = null;
        // The media box supplies the lower-left corner where the imported page is placed. The
        // rotated page size sets the size of the new page and the rotation to undo.
        Rectangle margins = reader.getBoxSize(1,"media");
        Rectangle sizes = reader.getPageSizeWithRotation(1);

        document = new Document(reader.getPageSizeWithRotation(1));
        writer = PdfWriter.getInstance(document, baos);
        document.open();
        content = writer.getDirectContent();
        page = Image.getInstance( writer.getImportedPage(reader, 1) );
        page.setAbsolutePosition( margins.getLeft(), margins.getBottom() );
        // Rotating by the negated page rotation draws the template upright on the new page; a
        // template page rotated 90 degrees is drawn at -90.
        page.setRotationDegrees(-sizes.getRotation());
        content.addImage(page);
        addName(content, agentName);
        addDate(content, completionDate);
        // Closing the document finishes the page, and the bytes are read only after this, so the
        // returned array holds the complete PDF.
        document.close();
        writer.close();

        return baos.toByteArray();
    }

    private void addName(PdfContentByte content, String name)
    throws DocumentException
    {
        ColumnText ct = new ColumnText(content);
        int fontSize = 16;
        Font baseFont = new Font(getBaseFont(),fontSize, Font.NORMAL,
                Color.BLACK);
        // The column spans x 205 to 405 and y 425 to 445, a 200 by 20 point strip in which the
        // name is centered.
        ct.setSimpleColumn(205,425,405, 445);
        Phrase phrase = new Phrase(name, baseFont);
        ct.setLeading(12);
        ct.setAlignment(Element.ALIGN_CENTER);
        ct.setText(phrase);
        ct.go();
    }

    private void addDate(PdfContentByte content, Date completionDate)
    throws DocumentException
    {
        ColumnText ct = new ColumnText(content);
        int fontSize = 16;
        Font baseFont = new Font(getBaseFont(),fontSize, Font.NORMAL,
                Color.BLACK);
        // Same 200-point-wide strip as the name, placed 155 points lower (y 270 to 290).
        ct.setSimpleColumn(205,270,405, 290);
        Phrase phrase = new Phrase(FormatUtility.getDateString(
                completionDate), baseFont);
        ct.setLeading(12);
        ct.setAlignment(Element.ALIGN_CENTER);
        ct.setText(phrase);
        ct.go();
    }

    private BaseFont getBaseFont()
    {
        if(baseFont == null){
            try {
                // Uses CP1252 encoding and embeds the font. On failure the error is logged and the
                // field stays null, so the next call tries again.
                baseFont = BaseFont.createFont(BASE_FONT_FILE,
                        BaseFont.CP1252, BaseFont.EMBEDDED);
            } catch (DocumentException e) {
                log.error(e,e);
            } catch (IOException e) {
                log.error(e,e);
            }
        }
        return baseFont;
    }

    private byte[] getTemplate()
    {
        PersistenceInterface pi = null;
        byte[] template = null;
        try {
            pi = new PersistenceInterface("recalls");
            // The template is the record with this fixed id in the "recalls" store; the finally
            // block closes the connection even when the read throws.
            NewFlyerInfo flyerInfo = DatabaseRoutines.getObjectById(pi,
                    319714646L, NewFlyerInfo.class);
            template = flyerInfo.getPdf().getFileBytes();
        } finally {
            if(pi != null){
                pi.close();
            }
        }
        return template;
    }
}
