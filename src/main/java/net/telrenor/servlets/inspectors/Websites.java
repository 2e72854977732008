/*
 * Shows and edits six website links kept in a company's preferences map, using the inherited
 * generic form page. Both handlers load the company by the session's companyId, defaulting to 0
 * when it is absent. Each also decides from the session role whether the user is an inspector
 * rather than an employee. doGet fills the form from stored preferences; doPost validates the
 * posted values and writes all six back only when there are no errors. The six keys must match
 * across getPossibleElements, getFormValues and doPost, or a field will not round-trip.
 */
package net.telrenor.servlets.inspectors;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.company.CompanyPreferences;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.servlets.recallchek.ServletConstants;
import net.telrenor.util.DatabaseRoutines;
import net.rws.common.html.Element;
import net.rws.common.html.Input;
import net.rws.common.html.Submit;
import net.rws.common.html.Text;
import net.rws.common.servlets.GenericForm;

import org.apache.log4j.Logger;

/**
 * Servlet to update or show the company websites for inspectors
 * 
 *
 */
public class Websites extends GenericForm {
	private static final long serialVersionUID = 2412126343024892546L;
	
	private static Logger log = Logger.getLogger(Websites.class);

	/**
	 * The form posts back to this same servlet, so doPost handles its submission.
	 */
	private static final String FORM_ACTION_UPDATE = "/isg/inspectors/Websites";
	private static final String FORM_NAME = "websitesForm";

	private static final String UPDATE_HEADING = "Websites";
	
	@SuppressWarnings("rawtypes")
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		HttpSession session = request.getSession(true);
		PersistenceInterface pi = null;
		// A missing companyId becomes 0 instead of failing the unboxing, and the lookup is then
		// done with id 0.
		long companyId = session.getAttribute("companyId") != null ? (Long)session.getAttribute("companyId") : 0;
		BillableGroup company = null;
		
		// A user counts as an inspector whenever their session role is not one of the employee
		// roles.
		boolean isInspector = !ServletConstants.EMPLOYEE_ROLES
				.contains((String) request.getSession().getAttribute("userRole"));

		try {
			pi = new PersistenceInterface();
			
			company = DatabaseRoutines.getObjectById(pi, companyId, BillableGroup.class);

			// Initial values come from the stored preferences, not from the request.
			setValuesAttribute(request, getFormValues(null, company.getCompanyPreferences(), request));
		} finally {
			if (pi != null) {
				pi.close();
			}
		}
		// Set after the persistence interface is closed; these use only the role flag and
		// constants.
		setRequiredAttributes(request, isInspector, FORM_ACTION_UPDATE, FORM_NAME, UPDATE_HEADING);
		setInputsAttribute(request, isInspector);
		request.getRequestDispatcher("/GenericForm.fjsp").forward(request, response);
	}

	/**
	 * Validates the six posted links and stores them in the company preferences only if every
	 * check passes; the form is always redisplayed with the posted values and any errors, never
	 * redirected.
	 */
	@SuppressWarnings("rawtypes")
	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		HttpSession session = request.getSession(true);
		
		PersistenceInterface pi = null;
		
		long companyId = session.getAttribute("companyId") != null ? (Long)session.getAttribute("companyId") : 0;
		
		Map<String, String> errors = new HashMap<String, String>();
		// errors is filled by value parsing here and then extended by validateInput, so problems
		// of either kind block the save.
		Map<String, Object> values = getValuesMap(request, errors);
		BillableGroup company = null;
		
		boolean isInspector = !ServletConstants.EMPLOYEE_ROLES
				.contains((String) request.getSession().getAttribute("userRole"));
		
		try {
			pi = new PersistenceInterface();
			
			company = DatabaseRoutines.getObjectById(pi, companyId,BillableGroup.class);
			
			errors.putAll(validateInput(values, isInspector));
			
			if (errors.size() == 0) {
				// All six keys are overwritten together, so a blank field replaces the stored link
				// with whatever value parsing produced for it.
				company.getCompanyPreferences().getPreferences().put("conciergeWebsite", (String)values.get("conciergeWebsite"));
				company.getCompanyPreferences().getPreferences().put("100PageDIYWebsite", (String)values.get("100PageDIYWebsite"));
				company.getCompanyPreferences().getPreferences().put("buyersAndSellersGuideWebsite", (String)values.get("buyersAndSellersGuideWebsite"));
				company.getCompanyPreferences().getPreferences().put("clientProtectionExpertWebsite", (String)values.get("clientProtectionExpertWebsite"));
				company.getCompanyPreferences().getPreferences().put("SMARTWebsite", (String)values.get("SMARTWebsite"));
				company.getCompanyPreferences().getPreferences().put("ScheduleInspectionWebsite", (String)values.get("ScheduleInspectionWebsite"));
				
				// The confirmation message is set only when the save path ran.
				request.setAttribute("message", "Websites Updated");
			}
		} finally {
			if (pi != null) {
				pi.close();
			}
		}
		// Redisplays what was submitted, so on error the user's input is kept rather than reloaded
		// from storage.
		setValuesAttribute(request, values);
		setRequiredAttributes(request, isInspector, FORM_ACTION_UPDATE, FORM_NAME, UPDATE_HEADING);
		setInputsAttribute(request, isInspector);
		request.setAttribute("error", errors);
		request.getRequestDispatcher("/GenericForm.fjsp").forward(request, response);
	}

	@Override
	protected List<Element> getPossibleElements(Object inputConditions) {
		List<Element> inputs = new ArrayList<Element>();
		Input input;

		// inputConditions must be a Boolean carrying the inspector flag; the same flag is passed
		// to every text field.
		boolean isInspector = (Boolean) inputConditions;
		
		input = new Text( "conciergeWebsite", "Concierge Website", false, Input.Validation.STRING, "*", "*", isInspector, 40);
		inputs.add(input);
		input = new Text( "100PageDIYWebsite", "100 Page DIY Website", false, Input.Validation.STRING, "*", "*", isInspector, 40);
		inputs.add(input);
		input = new Text( "buyersAndSellersGuideWebsite", "Buyers and Sellers Guide Website", false, Input.Validation.STRING, "*", "*", isInspector, 40);
		inputs.add(input);
		input = new Text( "clientProtectionExpertWebsite", "Client Protection Expert (CPE) Website", false, Input.Validation.STRING, "*", "*", isInspector, 40);
		inputs.add(input);
		input = new Text( "SMARTWebsite", "SMART Website", false, Input.Validation.STRING, "*", "*", isInspector, 40);
		inputs.add(input);
		input = new Text( "ScheduleInspectionWebsite", "Schedule Inspection Website", false, Input.Validation.STRING, "*", "*", isInspector, 40);
		inputs.add(input);
		
		// Only non-inspectors get a submit button, so inspectors see the links without a way to
		// post changes.
		if (!isInspector) {
			input = new Submit( "submitButton", "Update Websites");
			inputs.add(input);
		}

		return inputs;
		
	}
	
	/**
	 * Maps each of the six website keys to its stored preference value; a key absent from the
	 * preferences gives a null value. The object argument must be a CompanyPreferences.
	 */
	@SuppressWarnings("rawtypes")
	protected Map<String, Object> getFormValues(Class clazz, Object object, HttpServletRequest request) {
		CompanyPreferences companyPreferences = (CompanyPreferences) object;
		
		Map<String, Object> values = new HashMap<String, Object>();
	
		values.put("conciergeWebsite", companyPreferences.getPreferences().get( "conciergeWebsite"));
		values.put("100PageDIYWebsite", companyPreferences.getPreferences().get( "100PageDIYWebsite"));
		values.put("buyersAndSellersGuideWebsite", companyPreferences.getPreferences().get( "buyersAndSellersGuideWebsite"));
		values.put("clientProtectionExpertWebsite", companyPreferences.getPreferences().get( "clientProtectionExpertWebsite"));
		values.put("SMARTWebsite", companyPreferences.getPreferences().get( "SMARTWebsite"));
		values.put("ScheduleInspectionWebsite", companyPreferences.getPreferences().get( "ScheduleInspectionWebsite"));
		return values;
	}
	
}
