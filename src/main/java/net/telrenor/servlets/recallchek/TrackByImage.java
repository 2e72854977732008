/*
 * Serves an image resource from the classpath and marks an email event as opened. doGet checks
 * that the path's MIME type is an image and loads it through the context class loader. It then
 * records the event through PersistenceInterface and writes the buffered bytes with no-cache
 * headers. Paths that are missing, unknown or not images end the request without writing anything,
 * and doPost delegates to doGet.
 */
package net.telrenor.servlets.recallchek;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.telrenor.data.EmailEvent;
import net.telrenor.data.export.PersistenceInterface;

import org.apache.log4j.Logger;

/**
 * Servlet implementation class TrackByImage
 */
public class TrackByImage extends HttpServlet {
	private static Logger log =  Logger.getLogger(TrackByImage.class);
	private static final long serialVersionUID = -3242304565319439793L;

	/**
	 * Request parameters: imagePath is a classpath resource path, and eventId is the numeric
	 * EmailEvent id.
	 */
	public static final String IMAGE_PATH = "imagePath";
	public static final String EVENT_ID = "eventId";

	/**
	 * @see HttpServlet#HttpServlet()
	 */
	public TrackByImage() {
		super();
	}

	/**
	 * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse response)
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException {
		PersistenceInterface pi = null;
		InputStream file = null;

		try {
			String id = request.getParameter(EVENT_ID);
			String imagePath = request.getParameter(IMAGE_PATH);

			if(imagePath == null)
				return;
			String mimeType = getServletContext().getMimeType(imagePath);
			// Only paths whose servlet-context MIME type starts with image/ are served; an
			// unrecognized extension gives null and ends the request.
			if (mimeType == null || !mimeType.startsWith("image/"))
				return;
			log.info("Getting image " + imagePath);
			file = Thread.currentThread().getContextClassLoader().getResourceAsStream(imagePath);

			// A missing resource returns before any persistence session is opened.
			if (file == null)
				return;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			pi = new PersistenceInterface();
			
			// setEvent runs before the copy; a missing or non-numeric eventId is only logged, and
			// the image is still served.
			setEvent(id, pi);
			
			int singleByte = 0;
			// Buffering the whole image lets the exact Content-Length be set before the body is
			// written.
			while ((singleByte = file.read()) != -1)
				baos.write(singleByte);

			response.setContentType(mimeType);
			// set mime-type and header
			response.setHeader("Expires", "0");
			response.setHeader("Cache-Control",
					"must-revalidate, post-check=0, pre-check=0");
			response.setHeader("Pragma", "public");

			response.setContentLength(baos.size());
			baos.writeTo(response.getOutputStream());
			baos.flush();
			file.close();

		} finally {
			// Closing here releases the session and the stream after early returns and exceptions
			// as well.
			if(pi != null)
				pi.close();
			if(file != null)
				file.close();
		}

	}

	/** @see HttpServlet#doPost(HttpServletRequest, HttpServletResponse) */
	public void doPost(HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException {
		doGet(request, response);
	}

	/** Mark event as opened */
	private void setEvent(String eventId, PersistenceInterface pi)
	{
		try {
			long eventIdLong = Long.parseLong(eventId);
			EmailEvent event = (EmailEvent)pi.getSession().get(EmailEvent.class, eventIdLong);
			// Only the first open sets the date, so later loads keep the original timestamp.
			if(event != null && event.getOpened() == null)
				event.setOpened(new Date());
		} catch (NumberFormatException e) {
			log.warn(e,e);
		}	
	}
}
