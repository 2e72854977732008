/*
 * Returns, for an authenticated inspector, a link for managing the appliances of one of their
 * properties. The request passes three checks, and each one that fails answers with errors and
 * returns at once: the required fields, the integration and inspector login, and whether the
 * inspector owns the property named by confirmation. If the property has no RecallChek, or its
 * RecallChek has no encrypted id, the missing piece is created and saved, so repeat calls reuse
 * that id and return the same link. The PersistenceInterface is closed in finally on every path.
 */
package net.telrenor.servlets.integration.recallchek;

import java.io.IOException;
import java.io.PrintWriter;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.telrenor.controllers.recallchek.EmailController;
import net.telrenor.data.ResidentialProperty;
import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.integration.recallchek.IntegrationError;
import net.telrenor.data.products.RecallChek;
import net.telrenor.util.DatabaseRoutines;
import net.rws.common.html.Element;
import net.rws.common.html.Input;
import net.rws.common.html.Text;
import net.rws.common.servlets.GenericForm;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.log4j.Logger;

public class ManageAppliances extends GenericForm {
	private static Logger log = Logger.getLogger(ManageAppliances.class);
	private static final long serialVersionUID = -3242304565319439793L;
	/**
	 * Shared across requests and used to generate the random encrypted ids below.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();
	
	/**
	 * Returns a link for managing the appliances of an existing property
	 * @param request - Http request
	 * @param response - Http response
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		log.info("integration/ManageAppliances Request");
		PersistenceInterface pi = null;
		PrintWriter out = response.getWriter();
		ResidentialProperty property = null;
		BillableGroup inspector = null;
		Map<String, IntegrationError> errors = new HashMap<String, IntegrationError>();
		Map<String, String> errorsMap = new HashMap<String, String>();
		Map<String, Object> values = getValuesMap(request, errorsMap);
		String confirmationNumber = null;
		String integrationUserName = null;
		String integrationPassword = null;
		String inspectorUserName = null;
		String inspectorPassword	= null;
		long propertyId = 0;
		// Only the presence of a json parameter counts, not its value; the flag goes to every
		// response call.
		boolean jsonResponse = values.containsKey("json");
		
		try {
			errorsMap.putAll(validateInput(values, null));
			
			if(errorsMap.size()>0) {
					IntegrationServletUtility.sendResponse(confirmationNumber, IntegrationServletUtility.getErrorResponse(errorsMap), jsonResponse, out);
					return;
			}
			
			integrationUserName = (String)values.get("integrationUserName");
			integrationPassword = (String)values.get("integrationPassword");
			inspectorUserName = (String)values.get("inspectorUserName");
			inspectorPassword = (String)values.get("inspectorPassword");
			
			pi = new PersistenceInterface();
			IntegrationServletUtility.validateLogin(pi, integrationUserName, integrationPassword, inspectorUserName, inspectorPassword, errors);
			
			if(errors.size()>0) {
				IntegrationServletUtility.sendResponse(confirmationNumber, errors, jsonResponse, out);
				return;
			}

			// The property id arrives in the confirmation field; a value that does not parse
			// throws, and the catch reports it as error 499.
			propertyId = Long.parseLong((String)values.get("confirmation"));

			property = DatabaseRoutines.getObjectById(pi, propertyId, ResidentialProperty.class);
			// Takes the first billable group found for the inspector; an empty result makes get(0)
			// throw, which also ends in error 499.
			inspector = pi.searchBillableGroupsByUser(inspectorUserName).get(0);
			
			// The property must exist and belong to the inspector's group; otherwise error 456 is
			// sent and nothing is created.
			if(property == null || inspector == null || property.getCompany().getId() != inspector.getId()) {
				//no appointment or property not associated to inspector
				errors.put("Appointment does not exist for propertyId submitted", new IntegrationError("Appointment does not exist for propertyId submitted", "456"));
				IntegrationServletUtility.sendResponse(confirmationNumber, errors, jsonResponse, out);
				return;
			}
			
			// A missing RecallChek is logged but does not stop the request: a new one is added to
			// the property's products and saved before the id step.
			if(property.getRecallChek() == null) {
				log.error("No RecallChek present in call to ManageAppliances for property " + propertyId + ".  Creating one");
				property.getProducts().add(new RecallChek());
				pi.save(property.getRecallChek());
			}
			
			// An id is generated only when none is stored: an alphanumeric string of
			// EmailController.ENCRYPTED_ID_LENGTH characters from the shared SecureRandom, saved
			// at once so later calls build the same link.
			if(property.getRecallChek().getEncryptedId() == null) {
				property.getRecallChek().setEncryptedId(
						RandomStringUtils.random(EmailController.ENCRYPTED_ID_LENGTH, 0, 0, true, true, null, RANDOM));
				pi.save(property.getRecallChek());
			}
			// On success the link is returned in the confirmation slot of the response, with the
			// encrypted id as a second query parameter.
			confirmationNumber = "http://portal.example/isg/recallchek/ManageAppliances?propertyId=" + propertyId + "&random=" + property.getRecallChek().getEncryptedId();
		}
		catch(Exception e) {
			log.error(e, e);
			// Every unexpected failure becomes one error keyed 499, and the link stays null.
			errors.put("499", new IntegrationError("An unexpected error has occurred", "499"));
		}
		finally {
			if(pi != null) pi.close();
		}
		
		// Reached on success or after the catch; the early returns above have already answered.
		IntegrationServletUtility.sendResponse(confirmationNumber, errors, jsonResponse, out);
	}
	
	/**
	 * Routes post requests to doGet
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doGet(request, response);
	}

	@Override
	protected Map<String, Object> getFormValues(Class clazz, Object object,
			HttpServletRequest request) {
		return null;
	}

	/**
	 * Declares the five required fields: four credential strings and the confirmation, which is
	 * validated as an integer.
	 */
	@Override
	protected List<Element> getPossibleElements(Object inputConditions) {
		List<Element> elements = new ArrayList<Element>();
		elements.add(new Text("inspectorUserName",true, Input.Validation.STRING));
		elements.add(new Text("inspectorPassword",true, Input.Validation.STRING));
		elements.add(new Text("integrationUserName",true, Input.Validation.STRING));
		elements.add(new Text("integrationPassword",true, Input.Validation.STRING));
		elements.add(new Text("confirmation",true, Input.Validation.INTEGER));
		
		return elements;
	}
}
