/*
 * Streams the RecallChek report for one residential property as a PDF attachment. doGet finds the
 * property in one of two ways: by a numeric id with a matching random encrypted id
 * (getPropertyRandom), or by searching RecallChek records on their encrypted id. It then builds
 * the report through RecallUtility and renders it under a static lock shared by every request. The
 * persistence session is opened per request and closed before the PDF bytes are written, and a
 * request that finds no property is forwarded to the error page.
 */
package net.telrenor.servlets.recallchek;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.telrenor.data.ResidentialProperty;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.products.RecallChek;
import net.telrenor.reports.RecallChekReport;
import net.telrenor.util.RecallUtility;
import net.rws.common.util.SearchCriteria;

import org.apache.log4j.Logger;

/**
 * Servlet implementation class ShowReportNew
 */
public class ShowReportNew extends HttpServlet {
    private static Logger log =  Logger.getLogger(ShowReportNew.class);
	private static final long serialVersionUID = -3242304565319439793L;

	/**
	 * Request parameter names: the presence of forPrint, with any value, selects print styling;
	 * random switches id from an encrypted id to a numeric property id.
	 */
	public static final String FOR_PRINT = "forPrint";
	public static final String PROPERTY_ID = "id";
	public static final String RANDOM = "random";

	/**
	 * @see HttpServlet#HttpServlet()
	 */
	public ShowReportNew() {
		super();
	}

	/**
	 * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse response)
	 */
   public void doGet(HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException {
		PersistenceInterface pi = null;
		ByteArrayOutputStream baos = null;

		// With random present, id must be the numeric property id; without it, id is treated as
		// the RecallChek encrypted id.
		String encryptedPropertyId = request.getParameter(PROPERTY_ID);
		String randomId = request.getParameter(RANDOM);
		ResidentialProperty property = null;
		try {
			pi = new PersistenceInterface();

			// The random branch wins whenever that parameter exists, even if it is empty, and the
			// id is then never searched as an encrypted id.
			if(randomId != null) {
			    property = getPropertyRandom(pi, encryptedPropertyId, randomId);
			    
			} else if(encryptedPropertyId != null && encryptedPropertyId.trim().length() > 0) {
			    // Matches the RecallChek whose encryptedId equals the parameter, with its property
			    // association aliased for the search.
			    List<SearchCriteria> searchConstraints = new ArrayList<SearchCriteria>();
			    searchConstraints.add(new SearchCriteria("encryptedId", encryptedPropertyId, SearchCriteria.searchTypes.EQUALITY));
			    searchConstraints.add(new SearchCriteria("property", "property", SearchCriteria.searchTypes.ALIAS));
			    List<RecallChek> recallcheks = (List<RecallChek>) pi.searchClassByCriteria(RecallChek.class, searchConstraints, 1, 0);
			    // Only a result list holding exactly one RecallChek yields a property; an empty
			    // list leaves property null, which ends at the error page.
			    property = recallcheks.size() == 1 ? recallcheks.get(0).getProperty() : null;
			}			
			
			if (property != null) {
			    
			    // flag for styles
			    boolean forPrint = request.getParameter(FOR_PRINT) != null;

			    // set mime-type and header
			    if (forPrint) {
			        response.setHeader(
			                "Content-Disposition",
			                "filename=\"(For Print)recallchekreport-"
			                        + property.getStreet() + ".pdf\"");
			    } else {
			        response.setHeader("Content-Disposition",
			                "filename=\"recallchekreport-"
			                        + property.getStreet() + ".pdf\"");
			    }

			    response.setContentType("application/pdf");
			    // Expires 0 and these cache headers ask clients and proxies not to reuse a stored
			    // copy of the report.
			    response.setHeader("Expires", "0");
			    response.setHeader("Cache-Control",
			            "must-revalidate, post-check=0, pre-check=0");
			    response.setHeader("Pragma", "public");
			    // setHeader replaces the Content-Disposition set above, so the header actually
			    // sent is this one; a street of "12 Oak St" gives the name RecallChek_12 Oak
			    // St.pdf.
			    response.setHeader("Content-Disposition",
			            "attachment;filename=\"RecallChek_"
			                    + property.getStreet() + ".pdf\"");

			    // get the report
			    RecallChekReport report = RecallUtility.getRecallChekReport(property);

			    // The lock is a single static object, so rendering is serialized across every
			    // request to this class; waiting and starting are logged separately to show the
			    // time spent queued.
			    log.info("Pdf generation waiting");
			    // Only one report is generated at a time
			    synchronized (ShowReportNew.pdfGenerationLock) {
			        log.info("Pdf generation started");
			        baos = report.createReport(forPrint);
			        log.info("Pdf generatoin complete");
			    }
			}

		} finally {
			// Closing in finally releases the session even when lookup or rendering throws; the
			// report is already buffered in memory, so writing it below needs no session.
			if(pi != null)
				pi.close();
		}

		
		// baos stays null when no property was found. Otherwise the length comes from the buffered
		// size, so a 48000-byte report is sent with Content-Length 48000.
		if (baos != null) {
			response.setContentLength(baos.size());
			baos.writeTo(response.getOutputStream());
			baos.flush();
			baos.close();
			response.getOutputStream().flush();
			response.getOutputStream().close();			
		} else {
			log.warn("Invalid propertyid " + encryptedPropertyId);
			request.getRequestDispatcher("/error.fhtml").forward(request,response);
		}
	}

	/** @see HttpServlet#doPost(HttpServletRequest, HttpServletResponse) */
	public void doPost(HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException {
		doGet(request, response);
	}

	/** Get a property using a random encrypted id */
	private ResidentialProperty getPropertyRandom(PersistenceInterface pi, String propertyId, String randomId)
	{
		// A non-numeric id is logged and leaves the id at 0, which is still looked up.
		long propertyIdLong = 0;
		ResidentialProperty property = null;
		try {
			propertyIdLong = Long.parseLong(propertyId);
		} catch (NumberFormatException e) {
			log.warn(e,e);
		}
		property = pi.getPropertyById(propertyIdLong);
		// The property is returned only when it has a RecallChek whose encrypted id equals
		// randomId exactly; a missing RecallChek or any mismatch yields null.
		if (property != null
				&& (property.getRecallChek() == null || !randomId
						.equals(property.getRecallChek().getEncryptedId())))
			property = null;

		return property;
	}
	
	/** Lock for pdf generation thread synchronization */
	private static Object pdfGenerationLock = new Object();   
}
