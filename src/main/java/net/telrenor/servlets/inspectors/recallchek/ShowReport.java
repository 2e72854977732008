/*
 * Streams a RecallChek PDF report for one property, identified by the id request parameter, to the
 * logged-in company. It loads the session's company and the property, and writes the report only
 * when the property belongs to that company. Report creation runs under a static lock shared by
 * every request to this servlet class, so concurrent requests wait their turn.
 */
package net.telrenor.servlets.inspectors.recallchek;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.telrenor.data.ResidentialProperty;
import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.reports.RecallChekReport;
import net.telrenor.util.DatabaseRoutines;
import net.telrenor.util.RecallUtility;

import org.apache.log4j.Logger;

public class ShowReport extends HttpServlet {

	private static Logger log = Logger.getLogger(ShowReport.class);

	private static final long serialVersionUID = -3242304565319439793L;
	private static Object pdfGenerationLock=new Object();

	public void doGet(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {

		PersistenceInterface pi = new PersistenceInterface();
		try{
			HttpSession session = request.getSession(true);
			long companyId = (Long)session.getAttribute("companyId");
			BillableGroup company = DatabaseRoutines.getCompanyById(pi, companyId);


			response.setContentType("application/pdf");
			response.setHeader("Expires", "0");
			response.setHeader("Cache-Control",
					"must-revalidate, post-check=0, pre-check=0");
			response.setHeader("Pragma", "public");

			String propertyId = request.getParameter("id");
			// Long.parseLong throws NumberFormatException when id is missing or not a number.
			ResidentialProperty property = pi.getPropertyById(Long.parseLong(propertyId));
			// When the property belongs to another company, nothing is written, leaving an empty
			// body under the PDF headers already set.
			if(property.getCompany().getId() == company.getId()){
				ByteArrayOutputStream baos = null;
				RecallChekReport report = RecallUtility.getRecallChekReport(property);
				log.info("Pdf generation waiting");
				// Only one report is generated at a time
				synchronized(pdfGenerationLock) {
					log.info("Pdf generation started");
					baos =	report.createReport(false);
					log.info("Pdf generatoin complete");
				}

				// Buffering the whole PDF first lets the content length be set before the body is
				// written.
				response.setContentLength(baos.size());
				baos.writeTo(response.getOutputStream());
				response.getOutputStream().flush();
			}
		}finally{
			if(pi!=null) pi.close();
		}


	}





	public void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {

		this.doGet(request, response);

	}
}
