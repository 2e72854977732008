/*
 * Answers report queries for one property named by confirmation. It checks the parameters, the
 * numeric id and the login in that order, and each failure returns errors at once. For a property
 * that the inspector owns and whose RecallChek is released or pending release, the answer is
 * chosen by the dateStamp and action parameters: the submission date, the appliance list, a report
 * link, or by default the PDF report itself. Ownership and release problems go into the errors
 * map, which decides at the end between an XML or JSON answer and the PDF stream. The
 * PersistenceInterface is closed in finally.
 */
package net.telrenor.servlets.integration.recallchek;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.telrenor.controllers.recallchek.EmailController;
import net.telrenor.data.ResidentialProperty;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.integration.recallchek.IntegrationAccount;
import net.telrenor.data.integration.recallchek.IntegrationError;
import net.telrenor.data.integration.recallchek.IntegrationResponse;
import net.telrenor.data.products.RecallChek;
import net.telrenor.reports.RecallChekReport;
import net.telrenor.util.RecallUtility;
import net.rws.common.FormatUtility;

import org.apache.log4j.Logger;

public class ReportLookup extends HttpServlet {
	private static Logger log = Logger.getLogger(ReportLookup.class);
	private static final long serialVersionUID = -3242304565319439793L;
	/**
	 * Values of the action parameter; any value not matched below, or no value, produces the PDF
	 * report.
	 */
	private static final String ACTION = "action";
	private static final String ACTION_REPORT = "report";
	private static final String ACTION_APPLIANCES = "appliances";
	private static final String ACTION_REPORT_AS_LINK = "reportAsLink";
	
	/**
	 * Handles getting existing appliance report info
	 * @param request - Http request
	 * @param response - Http response
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		PersistenceInterface pi = null;
		PrintWriter out = null;
		IntegrationResponse integrationResponse =  null;
		
		try {
			Map<String, IntegrationError> errors = new HashMap<String, IntegrationError>();
			String integrationUserName = request.getParameter("integrationUserName");
			String integrationPassword = request.getParameter("integrationPassword");
			String inspectorUserName = request.getParameter("inspectorUserName");
			String inspectorPassword	= request.getParameter("inspectorPassword");
			String confirmationNumber = request.getParameter("confirmation");
			String dateStamp = request.getParameter("dateStamp");
			String confirmation = null;
			String action = request.getParameter(ACTION);
			IntegrationServletUtility.validateCredentialsPresent(integrationUserName, integrationPassword, inspectorUserName, inspectorPassword, errors);
			boolean jsonResponse = request.getParameter("json") != null;
			// Set before any output is written; the PDF branch replaces it later.
			response.setContentType(IntegrationServletUtility.getContentType(jsonResponse));
			if(errors.size()>0) {
				log.warn("Invalid inspector/integration information " + integrationUserName + " " + inspectorUserName);
				out = response.getWriter();
				IntegrationServletUtility.sendResponse(confirmationNumber, errors, jsonResponse, out);
				return;
			}
			
			long propertyId = 0;
			try {
				// A missing confirmation also fails here, because parseLong rejects null with
				// NumberFormatException; errors are keyed by their message, so repeated errors
				// share one entry.
				propertyId = Long.parseLong(confirmationNumber);
			} catch (NumberFormatException e) {
				IntegrationError error = new IntegrationError("Invalid confirmation","433");
				errors.put("Invalid confirmation",error);
			}
			
			if(errors.size()>0) {
				// propertyId is still 0 at this point, so the logged value is not the one
				// submitted.
				log.warn("Invalid propertyId - " + propertyId);
				out = response.getWriter();
				IntegrationServletUtility.sendResponse(confirmationNumber, errors, jsonResponse, out);
				return;
			}
			
			ResidentialProperty property = null;
			RecallChekReport report = null;
			
			pi = new PersistenceInterface();
			Object[] loginValidationResponse = IntegrationServletUtility.validateLogin(pi, integrationUserName, integrationPassword, inspectorUserName, inspectorPassword, errors);
			// The first element of the login result is read as the IntegrationAccount; its
			// provideRecallData flag later shapes the appliance list.
			IntegrationAccount integrationAccount = (IntegrationAccount) loginValidationResponse[0];
			
			if(errors.size()>0) {
				log.warn("Invalid inspector/integration information " + integrationUserName + " " + inspectorUserName);
				out = response.getWriter();
				IntegrationServletUtility.sendResponse(confirmationNumber, errors, jsonResponse, out);
				return;
			}
			
			property = pi.getPropertyById(propertyId);

			if(property != null && property.getRecallChek() != null) {
				// Ownership is checked by comparing the user name of the property's company with
				// the submitted inspector user name; a mismatch gives the same 433 error as an
				// unknown id.
				if(!property.getCompany().getUser().getUserName().equals(inspectorUserName)) {
					IntegrationError error = new IntegrationError("Invalid confirmation","433");
					errors.put("Invalid confirmation",error);
				} else if(!RecallChek.ReleaseStatus.RELEASED.equals(property.getRecallChek().getReleaseStatus()) &&
						!RecallChek.ReleaseStatus.PENDING_RELEASE.equals(property.getRecallChek().getReleaseStatus())) {
					IntegrationError error = new IntegrationError("The Report you are trying to view has not been released yet.","434");
					errors.put("The Report you are trying to view has not been released yet.",error);
				}
				else if("true".equals(dateStamp)){
					confirmation = FormatUtility.getDateTimeSQLString(property.getRecallChek().getDateSubmitted());
					integrationResponse = new IntegrationResponse(confirmation,null);
				} else if(ACTION_APPLIANCES.equals(action)){
					// confirmation is still null here, so this answer carries only the appliances.
					integrationResponse = new IntegrationResponse(confirmation,null);
					integrationResponse.setAppliances(IntegrationServletUtility.getIntegrationAppliances(property.getRecallChek().getAppliances1(), integrationAccount.isProvideRecallData()));
				} else if(ACTION_REPORT_AS_LINK.equals(action)){
						// The link is built from the RecallChek's stored encrypted id and the
						// property id.
						confirmation = EmailController.getReportURL(property.getRecallChek().getEncryptedId(),propertyId,true);
						integrationResponse = new IntegrationResponse(confirmation,null);
				} else
					report = RecallUtility.getRecallChekReport(property);
			}
			else {
				// An unknown property, or one without a RecallChek, gives error 433.
				IntegrationError error = new IntegrationError("Invalid confirmation","433");
				errors.put("Invalid confirmation",error);
			}

			// integrationResponse is null only on the PDF path, which is also taken when the
			// action is unknown or missing.
			if(errors.size()==0) {
				if(integrationResponse != null) {
					String xmlResponse = integrationResponse.getResponse(jsonResponse);
					out = response.getWriter();
					out.print(xmlResponse);
				}
				else {
					// The whole report is built in memory so that its byte count can be set as the
					// content length before writing.
					byte[] reportBytes = report.createReport(false).toByteArray();
					
					response.setContentType( "application/pdf" );
					// The download file name is the property's street followed by .pdf.
					response.setHeader( "Content-Disposition", "filename=\"" + property.getStreet() + ".pdf\"" );
					// Expires 0 marks the copy as stale at once, and must-revalidate makes clients
					// check again before reusing it.
					response.setHeader( "Expires", "0" );
					response.setHeader( "Cache-Control", "must-revalidate, post-check=0, pre-check=0" );
					response.setHeader( "Pragma", "public" );

					response.setContentLength( reportBytes.length );
					response.getOutputStream().write( reportBytes );
					response.flushBuffer();
				}
			}
			else {
				// The errors map is turned into a list for the response, and no confirmation is
				// sent with it.
				integrationResponse = new IntegrationResponse(null,IntegrationServletUtility.getErrorListFromMap(errors));
	
				String xmlResponse = integrationResponse.getResponse(request.getParameter("json") != null);
						
				out = response.getWriter();
				out.print(xmlResponse);
			}
		}
		finally {
			if(pi != null) pi.close();
		}
	}
	
	/**
	 * Routes post requests to doGet
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doGet(request, response);
	}
}
