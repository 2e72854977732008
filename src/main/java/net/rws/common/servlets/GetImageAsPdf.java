/*
 * Looks up a stored file by the request's id, closes the persistence interface, then sends the
 * bytes as a PDF. Bytes that already start with the PDF header go out unchanged; anything else is
 * read as an image and drawn on a letter-size page. An invalid or unknown id gives 404, and bytes
 * that are neither a PDF nor an image give 415.
 */
package net.rws.common.servlets;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.rws.common.ValidationUtility;
import net.rws.common.data.LOBWrapper;
import net.rws.common.data.PersistenceInterface;
import net.rws.common.util.DatabaseRoutines;

import org.apache.log4j.Logger;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.pdf.PdfWriter;

/**
 * Serves the file of getWrapper(pi, id) (?id=) as a PDF: a stored PDF as it is, an image placed on
 * a PDF page.
 */
public abstract class GetImageAsPdf extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private static Logger log = Logger.getLogger(GetImageAsPdf.class);

	protected abstract PersistenceInterface getPersistenceInterface();

	/** The stored file with that id; null when there is none. */
	protected LOBWrapper getWrapper(PersistenceInterface pi, long id) {
		return DatabaseRoutines.getObjectById(pi, id, LOBWrapper.class);
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String id = request.getParameter("id");
		byte[] bytes = null;
		PersistenceInterface pi = null;
		try {
			pi = getPersistenceInterface();
			// An id that fails isValidLong gets no lookup and ends in a 404, like a missing
			// record.
			LOBWrapper wrapper = ValidationUtility.isValidLong(id) ? getWrapper(pi, Long.parseLong(id.trim())) : null;
			bytes = wrapper == null ? null : wrapper.getFileBytes();
		} finally {
			if (pi != null) {
				pi.close();
			}
		}
		// Checked only after the interface is closed, so conversion uses just the bytes fetched
		// inside the try.
		if (bytes == null) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		byte[] pdf;
		try {
			pdf = toPdf(bytes);
		} catch (Exception e) {
			log.error("File " + id + " is neither a PDF nor an image", e);
			response.sendError(HttpServletResponse.SC_UNSUPPORTED_MEDIA_TYPE);
			return;
		}
		response.setContentType("application/pdf");
		response.setContentLength(pdf.length);
		response.getOutputStream().write(pdf);
	}

	private static byte[] toPdf(byte[] bytes) throws IOException, DocumentException {
		// "%PDF" is the start of a PDF file, and such bytes are returned as stored.
		if (bytes.length > 4 && bytes[0] == '%' && bytes[1] == 'P' && bytes[2] == 'D' && bytes[3] == 'F') {
			return bytes;
		}
		Image image = Image.getInstance(bytes);
		Document document = new Document(PageSize.LETTER);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PdfWriter.getInstance(document, out);
		document.open();
		// Scales the image to fit within the page margins, keeping its proportions.
		image.scaleToFit(document.right() - document.left(), document.top() - document.bottom());
		document.add(image);
		document.close();
		return out.toByteArray();
	}
}
