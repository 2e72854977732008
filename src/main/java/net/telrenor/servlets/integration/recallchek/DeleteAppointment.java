/*
 * Handles an integration request that deletes a property's appointment for an inspector, answering
 * in XML or JSON through IntegrationServletUtility.sendResponse. Checks run in a fixed order and
 * each failure sends its errors and returns at once: credentials present and a numeric property
 * id, then a login check against the database, then that the property exists, belongs to the
 * inspector's company and is still pending data. Only after every check passes is the appointment
 * deleted and the property id returned as the confirmation number. The PersistenceInterface is
 * opened only after the first checks and is closed in finally.
 */
package net.telrenor.servlets.integration.recallchek;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.telrenor.data.ResidentialProperty;
import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.integration.recallchek.IntegrationError;
import net.telrenor.data.products.RecallChek;
import net.telrenor.servlets.admin.DeleteProperty;
import net.rws.common.html.Element;
import net.rws.common.servlets.GenericForm;
import net.rws.common.util.DatabaseRoutines;

import org.apache.log4j.Logger;

/**
 * Deletes an appointment whose RecallChek release status
 * is still PENDING_DATA (or that has no RecallChek).
 */
public class DeleteAppointment extends GenericForm
{
	private static final long serialVersionUID = 4279008488474423362L;
	
	private static Logger log = Logger.getLogger(DeleteAppointment.class);
	
	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
	
	}
	
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		PersistenceInterface pi = null;
		PrintWriter out = response.getWriter();
		Map<String, IntegrationError> errors = new HashMap<String, IntegrationError>();
		Map<String, String> errorsMap = new HashMap<String, String>();
		String confirmationNumber = null;
		BillableGroup company = null;
		
		try {
			Map<String, Object> values = getValuesMap(request, errorsMap);
			String integrationUserName = (String)values.get("integrationUserName");
			String integrationPassword = (String)values.get("integrationPassword");
			String inspectorUserName = (String)values.get("inspectorUserName");
			String inspectorPassword = (String)values.get("inspectorPassword");
			long propertyId = 0;
			
			// JSON is chosen by the presence of a json key in the values map, whatever its value.
			boolean jsonResponse = values.containsKey("json");
			
			IntegrationServletUtility.validateCredentialsPresent(integrationUserName, integrationPassword, inspectorUserName, inspectorPassword, errors);
			try {
				// Long.parseLong throws NumberFormatException on null as well, so a missing
				// propertyId gets the same code 442 as a non-numeric one; it is collected together
				// with any credential errors before the first response.
				propertyId = Long.parseLong((String)values.get("propertyId"));
			} catch (NumberFormatException e) {
				log.warn(e, e);
				errors.put("442", new IntegrationError("Existing property does not exist for propertyId submitted", "442"));
			}
			if(errors.size() > 0) {
				IntegrationServletUtility.sendResponse(confirmationNumber, errors, jsonResponse, out);
				return;
			}
				
			pi = new PersistenceInterface();
			// Login errors are returned before the property is loaded, so property lookups happen
			// only for a validated login.
			IntegrationServletUtility.validateLogin(pi, integrationUserName, integrationPassword, inspectorUserName, inspectorPassword, errors);
			if(errors.size() > 0) {
				IntegrationServletUtility.sendResponse(confirmationNumber, errors, jsonResponse, out);
				return;
			}
			
			ResidentialProperty property = DatabaseRoutines.getObjectById(pi, propertyId, ResidentialProperty.class);
			if(property == null) {
				errors.put("442", new IntegrationError("Existing property does not exist for propertyId submitted", "442"));
				IntegrationServletUtility.sendResponse(confirmationNumber, errors, jsonResponse, out);
				return;
			}			
			
			// Uses the first billable group found for the inspector user name; an empty result
			// throws IndexOutOfBoundsException, which is not caught here and leaves doGet after
			// finally closes pi.
			company = pi.searchBillableGroupsByUser(inspectorUserName).get(0);
			//only the inspector's own company may delete the appointment
			if(company.getId() != property.getCompany().getId()) { 
				errors.put("452", new IntegrationError("The propety id submitted does not belong to the inspectors account", "452"));
				IntegrationServletUtility.sendResponse(confirmationNumber, errors, jsonResponse, out);
				return;
			}
			
			//Only allowed to delete appointments that are pending data
			if(property.getRecallChek() != null && !property.getRecallChek().getReleaseStatus().equals(RecallChek.ReleaseStatus.PENDING_DATA)) {
				errors.put("456", new IntegrationError("Appointment does not exist for propertyId submitted", "456"));
				IntegrationServletUtility.sendResponse(confirmationNumber, errors, jsonResponse, out);
				return;
			}
			
			log.info("Deleting property " + propertyId + " by " + inspectorUserName);
			DeleteProperty.deleteAppointment(pi, property);
			
			// The confirmation number is set only after deleteAppointment returns; errors is empty
			// at this point, so the response carries just the property id.
			confirmationNumber = "" + propertyId;
			IntegrationServletUtility.sendResponse(confirmationNumber, errors, jsonResponse, out);
		} finally {
			if(pi != null)
				pi.close();
		}
	}
	
	@Override
	protected Map<String, Object> getFormValues(Class clazz, Object object, HttpServletRequest request) {
		return null;
	}

	@Override
	protected List<Element> getPossibleElements(Object inputConditions) {
		return null;
	}
}
