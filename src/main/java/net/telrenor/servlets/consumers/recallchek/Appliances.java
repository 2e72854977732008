/*
 * Lets a signed-in consumer view and edit the appliances tied to the RecallChek record whose id is
 * kept in the session, and renders HTML recall reports for appliances. doGet loads the record,
 * builds autocomplete strings of distinct appliance names and brands from the recalls, and
 * forwards to the JSP. doPost turns numbered form rows into unsaved Appliance objects, merges them
 * into the saved list by id, and flushes. If the flush fails it falls back to doGet. Any change to
 * an appliance's data, or any added row, puts the record back to RT_REVIEW.
 */
package net.telrenor.servlets.consumers.recallchek;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.telrenor.data.ResidentialProperty;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.products.RecallChek;
import net.telrenor.data.recallchek.Appliance;
import net.telrenor.data.recallchek.IdentifiedRecall;
import net.telrenor.servlets.recallchek.ServletUtility;
import net.telrenor.util.DatabaseRoutines;
import net.telrenor.util.RecallUtility;
import net.rws.common.html.Element;
import net.rws.common.servlets.GenericForm;

import org.apache.log4j.Logger;

public class Appliances extends GenericForm {

	private static final long serialVersionUID = -5835546050930571734L;
	private static Logger log = Logger.getLogger(Appliances.class);

	/**
	 * Holds the row count. getAppliancesFromForm parses it with Integer.parseInt, so it must be
	 * present and numeric.
	 */
	private static final String TOTAL_APPLIANCES = "totalAppliances";
	/**
	 * These are prefixes for per-row fields: the row index is appended, so row 2's brand is read
	 * from "brand2".
	 */
	private static final String APPLIANCE = "appliance";
	private static final String BRAND = "brand";
	private static final String MODEL_NUMBER = "modelnumber";
	private static final String SERIAL_NUMBER = "serialnumber";
	private static final String APPLIANCE_ID = "applianceid";
	
	private static final String JSP = "/isg/consumers/recallchek/Appliances.fjsp";

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		HttpSession session = request.getSession(true);
		PersistenceInterface pi = null;
		
		try {
			pi = new PersistenceInterface();
			// pi already exists here, so the finally block still closes it on this 401 return.
			if (session.getAttribute("recallchek") == null) {
				response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
				return;
			}
			long recallchekId = ((Long)session.getAttribute("recallchek")).longValue();
			RecallChek recallchek = DatabaseRoutines.getObjectById(pi, recallchekId, RecallChek.class);
			ResidentialProperty property = recallchek.getProperty();
			// Distinct appliance names and brands across pi.getRecalls() are turned into
			// JavaScript autocomplete strings for the form.
			List<String> availableProducts = RecallUtility.getUniqueAppliances(pi, pi.getRecalls());
			List<String> availableBrands = RecallUtility.getUniqueBrands(pi, pi.getRecalls());
			request.setAttribute("uniqueProducts", RecallUtility.getJSAutoCompleteString(availableProducts));
			request.setAttribute("uniqueBrands", RecallUtility.getJSAutoCompleteString(availableBrands));
			request.setAttribute("property", property);
			
			RequestDispatcher dispatcher = request.getRequestDispatcher(JSP);	
			dispatcher.forward(request, response);
		} finally {
			if(pi != null) 
				pi.close();
		}
	}
	
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		HttpSession session = request.getSession(true);
		PersistenceInterface pi = null;
		
		// The map passed here is not read again by this method.
		Map<String, Object> values = getValuesMap(request, new HashMap<String, String>());
		try {
			pi = new PersistenceInterface();
			if (session.getAttribute("recallchek") == null) {
				response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
				return;
			}
			long recallchekId = ((Long)session.getAttribute("recallchek")).longValue();
			RecallChek recallchek = DatabaseRoutines.getObjectById(pi, recallchekId, RecallChek.class);
			ResidentialProperty property = recallchek.getProperty();			
			// Form rows become unsaved Appliance objects, and only their ids link them to saved
			// appliances in mergeLists.
			List<Appliance> appliancesFromForm = getAppliancesFromForm(values, recallchek);
			mergeLists(property.getRecallChek().getAppliances1(), appliancesFromForm, property, pi);
			
			// A false flush is treated as failure. doGet then reloads the page from stored data
			// with its own PersistenceInterface, so the edited values are not shown.
			if(!pi.flush()) {//Error
				//Get the data again and set the form values.
				log.error("Failed to update appliances for property " + recallchekId);
				doGet(request, response);
				return;
			}
			
			// On success the forward carries the same property object whose appliance list
			// mergeLists just changed.
			request.setAttribute("property", property);
			
			RequestDispatcher dispatcher = request.getRequestDispatcher(JSP);	
			dispatcher.forward(request, response);
		} finally {
			if(pi != null) 
				pi.close();
		}	
	}

	/**
	 * Reconciles saved appliances with form rows by id, changing both lists in place. Each matched
	 * row is removed from newAppliances, so the rows left at the end are appended as new. Example:
	 * saved ids 5 and 7, plus rows for id 5 (edited) and one id matching neither. Then 5 is
	 * overwritten, 7 is deleted, the other row is added and the status becomes RT_REVIEW.
	 */
	private List<Appliance> mergeLists(List<Appliance> savedAppliances, List<Appliance> newAppliances, ResidentialProperty property, PersistenceInterface pi)
	{
		for(int i = 0; i < savedAppliances.size(); i++) {
			Appliance savedAppliance = savedAppliances.get(i);
			
			boolean foundAppliance = false;
			for(int j = 0; j < newAppliances.size(); j++) {
				Appliance newAppliance = newAppliances.get(j);
				// Matching is by id only, and the break below stops at the first matching row.
				if (newAppliance.getId() !=  savedAppliance.getId()) continue;
				
				foundAppliance = true;
				
				if(!ServletUtility.isValidString(newAppliance.getNameOfProduct())
					&& !ServletUtility.isValidString(newAppliance.getBrand())
					&& !ServletUtility.isValidString(newAppliance.getModelNumber())) {
					//if nothing was entered on this line, remove both the appliance, and the new empty one
					newAppliances.remove(j);
					pi.delete(savedAppliances.remove(i));
					// Stepping i back makes the outer loop re-check slot i, which now holds the
					// element that shifted down after the removal.
					i--;
				} else { //Update the saved appliance
					// isDataChanged includes the serial number, so even a serial-only edit resets
					// the release status and drops the identified recalls.
					if(isDataChanged(savedAppliance, newAppliance)) {
						//If product name, brand, model or serial number changes, release status needs to be set to RT_REVIEW and need to delete IdentifiedRecall allocations
						property.getRecallChek().setReleaseStatus(RecallChek.ReleaseStatus.RT_REVIEW);
						
						//Need to remove allocated recalls because of changes to the appliance
						while(savedAppliance.getIdentifiedRecalls().size() > 0) {
							// Removing index 0 until the list is empty detaches each identified
							// recall from the appliance before handing it to pi.delete.
							pi.delete(savedAppliance.getIdentifiedRecalls().remove(0));
						}
					}
					
					// Every field is copied from the form, including nulls, whether or not
					// isDataChanged found a difference.
					savedAppliance.setNameOfProduct(newAppliance.getNameOfProduct());
					savedAppliance.setBrand(newAppliance.getBrand());
					savedAppliance.setModelNumber(newAppliance.getModelNumber());
					savedAppliance.setSerialNumber(newAppliance.getSerialNumber());				
					
					//Remove as updated
					newAppliances.remove(j);
				}
				
				//Found it.  
				break;
			}
			
			//If the number of appliances is reduced, need to remove old one
			if(!foundAppliance) {
				// No form row carried this saved appliance's id, so it leaves the list and goes to
				// pi.delete.
				pi.delete(savedAppliances.remove(i));
				i --;
			}
		}
		
		//Appliances on form were added, add to saved appliances
		if(newAppliances.size() > 0) {
			// Any leftover row, even one, moves the record to RT_REVIEW.
			savedAppliances.addAll(newAppliances);
			property.getRecallChek().setReleaseStatus(RecallChek.ReleaseStatus.RT_REVIEW);
		}
		
		return savedAppliances;
	}
	
	/**
	 * Returns true when name, brand, model or serial differ, treating null as a distinct value.
	 * Old null with new non-null counts as changed. Old non-null with new null fails equals and
	 * also counts. Null on both sides is unchanged. Example: old model "A1" and new model null
	 * gives true.
	 */
	private boolean isDataChanged(Appliance oldAppliance, Appliance newAppliance)
	{
		boolean isDataChanged = false;
		
		isDataChanged = isDataChanged || (oldAppliance.getNameOfProduct() == null && newAppliance.getNameOfProduct() != null) 
						|| (oldAppliance.getNameOfProduct() != null && !oldAppliance.getNameOfProduct().equals(newAppliance.getNameOfProduct()));
		
		isDataChanged = isDataChanged || (oldAppliance.getBrand() == null && newAppliance.getBrand() != null)
						|| (oldAppliance.getBrand() != null && !oldAppliance.getBrand().equals(newAppliance.getBrand())); 
		
		isDataChanged = isDataChanged || (oldAppliance.getModelNumber() == null && newAppliance.getModelNumber() != null)
						|| (oldAppliance.getModelNumber() != null && !oldAppliance.getModelNumber().equals(newAppliance.getModelNumber()));
		
		isDataChanged = isDataChanged || (oldAppliance.getSerialNumber() == null && newAppliance.getSerialNumber() != null)
						|| (oldAppliance.getSerialNumber() != null && !oldAppliance.getSerialNumber().equals(newAppliance.getSerialNumber()));
		
		return isDataChanged;
	}
	
	/**
	 * Builds one Appliance per row 0 to totalAppliances-1 whose product name, model number or
	 * brand has non-whitespace text. A row with only a serial number is dropped. Values are stored
	 * untrimmed.
	 */
	private List<Appliance> getAppliancesFromForm(Map<String, Object> values, RecallChek recallChek)
	{
		List<Appliance> appliances = new ArrayList<Appliance>();
		
		int totalAppliances = Integer.parseInt((String)values.get(TOTAL_APPLIANCES));
		for (int i = 0; i < totalAppliances; i++) {
			String appliance = (String) values.get(APPLIANCE + i);			
			String modelNumber = (String) values.get(MODEL_NUMBER + i);
			String serialNumber = (String) values.get(SERIAL_NUMBER + i);			
			String make = (String) values.get(BRAND + i);
			String id = (String) values.get(APPLIANCE_ID + i);
			
			
			if ((appliance != null && appliance.trim().length() != 0)
				|| (modelNumber != null && modelNumber.trim().length() != 0)
				|| (make != null && make.trim().length() != 0)) {
				
				Appliance newAppliance = new Appliance(recallChek);
				newAppliance.setNameOfProduct(appliance);
				newAppliance.setModelNumber(modelNumber);
				newAppliance.setBrand(make);
				newAppliance.setSerialNumber(serialNumber);
				
				// A row without an id field stays new. A non-numeric id makes Long.parseLong
				// throw.
				if(id != null) {
					newAppliance.setId(Long.parseLong(id));
				}
				
				appliances.add(newAppliance);
			}
		}
		
		return appliances;
	}

	/**
	 * Writes a heading with the count, then one report block per identified recall of each
	 * appliance, in list order. totalRecalls only chooses the heading and gates output: with zero
	 * or less the result is an empty string. Example: 3 gives "3 Potential Recalls Found", and 1
	 * gives the singular heading.
	 */
	public static String getRecallTables(List<Appliance> appliances, int totalRecalls) {
		StringBuilder stringBuilder = new StringBuilder();
		if (totalRecalls > 0) {
			
			if(totalRecalls > 1)
				stringBuilder.append("<h3 style=\"color:#9acc51\">" + totalRecalls + " Potential Recalls Found</h3>");
			else 
				stringBuilder.append("<h3 style=\"color:#9acc51\">1 Potential Recall Found</h3>");

			for (Appliance appliance : appliances) {
				for (IdentifiedRecall recall : appliance.getIdentifiedRecalls(false))
					addRecallTable(appliance, recall, stringBuilder);
			}
		} 
		return stringBuilder.toString();
	}

	/***
	 * Appends a recall table for one identified recall of an appliance
	 */
	private static void addRecallTable(Appliance appliance, IdentifiedRecall recall,
			StringBuilder stringBuilder) {
		// The heading joins brand, product name and model with spaces, escaping each through
		// Element.escape and skipping nulls. With a null brand the text starts with a space.
		String applianceDescription = (appliance.getBrand() != null ? Element.escape(appliance.getBrand()) : "");
		applianceDescription += (appliance.getNameOfProduct() != null ? " " + Element.escape(appliance.getNameOfProduct()) : "");
		applianceDescription += (appliance.getModelNumber() != null ? " " + Element.escape(appliance.getModelNumber()): "");
		stringBuilder.append("<div style=\"border: 1px coral solid; border-color:#9acc51\"></div>");
		stringBuilder.append("<h3>*Potential Recall Issue for " + applianceDescription + "*</h3>");
		stringBuilder.append("<table>");
		// The joined release number always contains the hyphen, so getRecallRow never drops this
		// row.
		stringBuilder.append(getRecallRow("Release Number", recall.getRecall().getReleaseNumber1() 
						+ "-" + recall.getRecall().getReleaseNumber2()));
		stringBuilder.append(getRecallRow("Original Date", recall.getRecall().getOriginalDate()));
		stringBuilder.append(getRecallRow("Revised Date", recall.getRecall().getRevisedDate()));
		stringBuilder.append("</table>");

		stringBuilder
				.append("<h4>*The Original and Revised Date above are when the recall report was released by the manufacturer.  When referring to this recall with a manufacturer or with the CPSC, use whichever date is later.</h4>");

		stringBuilder.append("<table>");
		// getRecallRow drops fields that are null or blank, so each table lists only the filled-in
		// values.
		stringBuilder.append(getRecallRow("Manufacturer", recall.getRecall().getManufacturer()));
		stringBuilder.append(getRecallRow("Brand", recall.getRecall().getBrand()));
		stringBuilder.append(getRecallRow("Model Number", recall.getRecall().getModelNumber()));
		stringBuilder.append(getRecallRow("Date Code", recall.getRecall().getDateCode()));
		stringBuilder.append(getRecallRow("Mfg Number", recall.getRecall().getMfgNumber()));
		stringBuilder.append(getRecallRow("Name of Product",recall.getRecall().getNameOfProduct()));
		stringBuilder.append(getRecallRow("Units Sold",recall.getRecall().getUnitsSold()));
		stringBuilder.append(getRecallRow("Made In",recall.getRecall().getMadeIn()));
		stringBuilder.append("</table>");
		
		stringBuilder
				.append("<h4>*The manufacturer and brand name listed above are the most common names for this product.  When verifying if your appliance is part of a Recall, it is best to rely on the Model numbers first, then Serial Numbers or Date Codes/Manufacturing Numbers.</h4>");

		stringBuilder.append("<h3 style=\"horizontal-align:center\">Contact Numbers Regarding This Recall Report</h3>");
		stringBuilder.append("<table>");
		stringBuilder.append(getRecallRow("Contact Type 1", recall.getRecall().getContactType1()));
		stringBuilder.append(getRecallRow("Contact Number 1", recall.getRecall().getContactNumber1()));
		stringBuilder.append(getRecallRow("Contact Type 2", recall.getRecall().getContactType2()));
		stringBuilder.append(getRecallRow("Contact Number 2", recall.getRecall().getContactNumber2()));
		stringBuilder.append(getRecallRow("Contact Type 3", recall.getRecall().getContactType3()));
		stringBuilder.append(getRecallRow("Contact Number 3", recall.getRecall().getContactNumber3()));
		stringBuilder.append(getRecallRow("Contact Type 4", recall.getRecall().getContactType4()));
		stringBuilder.append(getRecallRow("Contact Number 4", recall.getRecall().getContactNumber4()));
		stringBuilder.append(getRecallRow("Contact Type 5", recall.getRecall().getContactType5()));
		stringBuilder.append(getRecallRow("Contact Number 5", recall.getRecall().getContactNumber5()));				
		stringBuilder.append("</table>");
		
		stringBuilder.append("<br/><br/>");
		
		stringBuilder.append("<table>");
		stringBuilder.append(getRecallRowVertical("Description of the Potential Hazard Posed", recall.getRecall().getHazard()));
		stringBuilder.append(getRecallRowVertical("Incidents Reported if Any", recall.getRecall().getIncidents()));
		stringBuilder.append(getRecallRowVertical("This Product was Sold Thru the Following", recall.getRecall().getSoldAt()));	    
		stringBuilder.append(getRecallRowVertical("Recall Description as Reported by the Manufacturer", recall.getRecall().getDescription()));
		stringBuilder.append(getRecallRowVertical("Resolution for the Potential Recall", recall.getRecall().getRemedy()));
		stringBuilder.append("</table><br/>");
	}

	/**
	 * Returns a left-aligned label row, a value row and an empty spacer row. Returns an empty
	 * string when the value is null or whitespace only.
	 */
	private static String getRecallRowVertical(String fieldName, String value) {
		StringBuilder string = new StringBuilder();
		if (value != null && value.trim().length() > 0)
			string.append("<tr><th style=\"text-align:left\">" + fieldName
					+ "</th></tr><tr><td>" + value + "</td></tr><tr><td></td></tr>");
		return string.toString();
	}
	
	/**
	 * Returns one row with a right-aligned label beside the value. Returns an empty string when
	 * the value is null or whitespace only.
	 */
	private static String getRecallRow(String fieldName, String value) {
		StringBuilder string = new StringBuilder();
		if (value != null && value.trim().length() > 0)
			string.append("<tr><th style=\"text-align:right\">" + fieldName
					+ "</th><td>" + value + "</td></tr>");
		return string.toString();
	}

	@Override
	protected Map<String, Object> getFormValues(Class clazz, Object object,
			HttpServletRequest request) {
		return null;
	}

	@Override
	protected List<Element> getPossibleElements(Object inputConditions) {
		return null;
	}
}
