/*
 * Runs the appliance step of the consumer portal: doGet shows the appliance form with the list of
 * known recalls, and doPost reads up to 100 appliance rows, validates them and, when they are
 * valid, finishes the order. The posted rows are built into a throwaway ResidentialProperty and
 * then merged into the property the session already holds. That property is completed from the
 * stored TempConsumerData and saved, and the temporary record is deleted. The session attributes
 * TEMP_DATA and PROPERTY must have been set by earlier steps before a valid POST. A validation or
 * save failure re-shows the same form with an error map and the posted appliances.
 */
package net.telrenor.servlets.recallchek.consumers;

import org.apache.log4j.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.authorize.aim.AIMTransactionResponse;
import net.telrenor.data.ResidentialProperty;
import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.products.RecallChek;
import net.telrenor.data.recallchek.Appliance;
import net.telrenor.data.recallchek.consumers.TempConsumerData;
import net.telrenor.servlets.recallchek.ServletUtility;
import net.telrenor.util.DatabaseRoutines;
import net.telrenor.util.RecallUtility;

/**
 * Collects the consumer's appliances, merges them into the property held in the session
 * and saves that property
 *
 */
public class ApplianceInfo extends HttpServlet{

	private static final long serialVersionUID = 4444342889250493811L;
	private static final Logger log = Logger.getLogger(ApplianceInfo.class);
	private static final String JSP = "/isg/recallchek/consumers/appliancedata.fjsp?alternateFrame=/isg/recallchek/consumers/FrameTemplate.jsp";
	public static final String MORE_APPLIANCES = "moreAppliances";
	
	public void doGet(HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException {
		
		PersistenceInterface pi = null;

		try {
			pi = new PersistenceInterface();
			// Recalls are loaded and the interface closed before forwarding, so the page works
			// only from what was placed on the request.
			request.setAttribute("availableRecalls", pi.getRecalls());
		}
		finally {
			if(pi != null)
				pi.close();
		}
		
		// On a first visit the page gets a blank property and an empty error map.
		request.setAttribute("property", new ResidentialProperty());
		request.setAttribute("error", new HashMap<String,String>());
			
		request.getRequestDispatcher(JSP).forward(request, response);
	}
	
	public void doPost(HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException {

		ResidentialProperty property = getPropertyFromForm(request, new ResidentialProperty());
		// The form copy is built before validation so that, on error, the page can be re-shown
		// with the rows the user typed.
		Map<String,String> errors = validateFormData(property, request.getParameter(MORE_APPLIANCES) != null);
		PersistenceInterface pi = null;
		
	    if(errors.size() == 0) {
	    	try {
	    		pi = new PersistenceInterface();
				HttpSession session = request.getSession();
				// Both session attributes are required here; tempData.getId() is dereferenced, so
				// a missing TEMP_DATA ends the request with an exception.
				TempConsumerData tempData = (TempConsumerData)session.getAttribute(ConsumerPortalConstants.TEMP_DATA);
				ResidentialProperty fromSession = (ResidentialProperty)session.getAttribute(ConsumerPortalConstants.PROPERTY);
				mergeApplianceData(fromSession, property);
				// The session copy of TempConsumerData is replaced by the stored record with the
				// same id, so company, price, promo code, integrator and payment response come
				// from the database.
				tempData = DatabaseRoutines.getObjectById(pi, tempData.getId(), TempConsumerData.class);
				BillableGroup company = DatabaseRoutines.getObjectById(pi, tempData.getCompanyId(), BillableGroup.class);
				fromSession.setCompany(company);
				fromSession.setSubmittedBy("Consumer");
				fromSession.setLastEdited("Consumer");
				fromSession.getRecallChek().setPrice(tempData.getPrice());
				fromSession.getRecallChek().setPromoCode(tempData.getPromoCode());
				fromSession.setDateSubmitted(new Date());
				fromSession.setInspectionDate(new Date());
				fromSession.setIntegratorId(tempData.getIntegratorId());
				// A transaction response is attached only when a payment response was stored.
				if(tempData.getPaymentResponse() !=null)
					fromSession.getRecallChek().setTransactionResponse(new AIMTransactionResponse(tempData.getPaymentResponse()));
				RecallUtility.updatePropertyZipcode(pi, fromSession);
				pi.save(fromSession);
				
				pi.delete(tempData);
				// Success is decided by the return value of close. Only then are the session
				// entries cleared and the confirmation page shown with the saved property's id;
				// otherwise a fresh interface reloads recalls for the error page.
				if(pi.close()) {
					session.removeAttribute(ConsumerPortalConstants.PROPERTY);
					session.removeAttribute(ConsumerPortalConstants.TEMP_DATA);
					request.setAttribute(ConsumerPortalConstants.CONFIRMATION, fromSession.getId());
					request.getRequestDispatcher(ConsumerPortalConstants.CONFIRMATION_JSP).forward(request, response);

				}
				else {
					pi = new PersistenceInterface();
					request.setAttribute("availableRecalls", pi.getRecalls());	
					
					errors.put("error", "*An unexpected error occurred saving your property.");
					request.setAttribute("error", errors);
					
					request.setAttribute("property", property);
					request.getRequestDispatcher(JSP).forward(request, response);
				}
	    	}
	    	finally {
	    		// Closing here covers exceptions thrown before the close above, as well as the
	    		// interface reopened on the failure branch.
	    		if(pi != null)
	    			pi.close();
	    	}
		}
	    else {
	    	try {
	    		pi = new PersistenceInterface();
	    		request.setAttribute("availableRecalls", pi.getRecalls());	    		
	    	}
	    	finally {
	    		if(pi != null)
	    			pi.close();
	    	}
	    	
			request.setAttribute("error", errors);
			request.setAttribute("property", property);
			request.getRequestDispatcher(JSP).forward(request, response);
		}

	}
	
	/**
	 * This method takes the first ResidentialProperty object and adds the appliance list to that ResidentialProperty object
	 */
	private void mergeApplianceData(ResidentialProperty existingProperty, ResidentialProperty applianceProperty) {

		// When the session property has no RecallChek yet, one is created and added to its
		// products so the loop below can reach it through getRecallChek.
		if(existingProperty.getRecallChek() == null) {
			RecallChek recallchek = new RecallChek();
			recallchek.setProperty(existingProperty);
			existingProperty.getProducts().add(recallchek);
		}
		// Each appliance is re-pointed at the session property's RecallChek before being added, so
		// none keeps its link to the throwaway form property.
		for(Appliance appliance:applianceProperty.getRecallChek().getAppliances1()) {
			appliance.setRecallChek(existingProperty.getRecallChek());
			existingProperty.getRecallChek().getAppliances1().add(appliance);
		}
	}

	/**
	 * Gets and returns the Appliance form info from a POST request
	 */
	public static ResidentialProperty getPropertyFromForm(HttpServletRequest request, ResidentialProperty property) {
		// A new RecallChek is added to the given property's products on every call, so the caller
		// passes a fresh property, as doPost does.
		RecallChek recallchek = new RecallChek();
		recallchek.setProperty(property);
		property.getProducts().add(recallchek);
		property.getRecallChek().setAppliances1(getAppliancesFromForm(request, recallchek));
		
		// These user fields stay on the form copy; the property that is saved gets Consumer for
		// both instead.
		property.setLastEdited(request.getRemoteUser());
		property.setSubmittedBy(request.getRemoteUser() + ", " + ServletUtility.getUserRole(request));
		return property;
		
	}
	
	/**
	 * Gets and returns a list of Appliances from the request
	 */
	private static List<Appliance> getAppliancesFromForm(HttpServletRequest request, RecallChek recallChek) {
		
		List<Appliance> appliances = new ArrayList<Appliance>();
		// not using this here
		Map<String,Boolean> map = new HashMap<String,Boolean>();
		
		// get the appliances from the form - SOME MAY BE EMPTY/BLANK
		// checks up to 100 appliance rows
		for(int i=0; i<100; i++) {
			// Field names are the constant prefix plus the row index, for example appliance0,
			// model0, make0, notes0 and serial0 for the first row, up to appliance99 for the last.
			String appliance = ServletUtility.getFormValues(request, map, ConsumerPortalConstants.APPLIANCE + i);
			String modelNumber = ServletUtility.getFormValues(request, map, ConsumerPortalConstants.MODEL + i);
			String make = ServletUtility.getFormValues(request, map, ConsumerPortalConstants.MAKE + i);
			String notes = ServletUtility.getFormValues(request, map, ConsumerPortalConstants.NOTES + i);
			String serialNumber = ServletUtility.getFormValues(request, map, ConsumerPortalConstants.SERIAL + i);
			// if the fields are blank, ignore them and move on to the next appliance
			if((appliance == null || appliance.trim().length() == 0) && (modelNumber == null || modelNumber.trim().length() == 0) 
					&& (make == null || make.trim().length() == 0))
				continue;
			
			// A row is kept if any of appliance, model or make has text; a row with only notes or
			// a serial, such as serial3 alone, is dropped.
			Appliance newAppliance = new Appliance(recallChek);
			newAppliance.setNameOfProduct(appliance);
			newAppliance.setModelNumber(modelNumber);
			newAppliance.setBrand(make);
			newAppliance.setNotes(notes);
			newAppliance.setSerialNumber(serialNumber);
			
			appliances.add(newAppliance);
		}
		return appliances;
	}
	
	/**
	 * Validates the form data and returns a map containing the errors, keyed by "appliance"
	 * @param moreAppliances - if the consumer asked to enter more appliances (show error regardless)
	 */
	public static Map<String,String> validateFormData(ResidentialProperty property, boolean moreAppliances) {

		Map<String,String> invalidMap = new HashMap<String,String>();

		// An empty list always produces the at-least-one message. With one or more rows and
		// moreAppliances set, a message is still returned, so doPost re-shows the form with those
		// rows instead of saving.
		if(property.getRecallChek().getAppliances1().size() == 0) {
		   	invalidMap.put("appliance", "*Please enter at least one appliance");
	    }
	    else if(moreAppliances) {
	    	invalidMap.put("appliance", "*Please enter your additional appliances");
	    }

		return invalidMap;
	}
}
