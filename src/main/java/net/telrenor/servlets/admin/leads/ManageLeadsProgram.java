/*
 * Edits one leads program, or creates a new one, through the shared generic form page. GET loads
 * the program, or a blank one when no id is given. It loads the lead recipients, turns the
 * program's tiers into numbered tier, product and amount rows, and forwards to the form page. POST
 * validates the posted values and rebuilds a program from them. It then saves that program as new
 * when the id is 0, or applies the values to the stored program, and redirects; on errors it shows
 * the form again. The inputConditions array holds the product row count at index 0 and the
 * recipient list at index 1, and it drives which form elements are built.
 */
package net.telrenor.servlets.admin.leads;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jxl.read.biff.BiffException;

import net.telrenor.data.alarmleads.LeadRecipient;
import net.telrenor.data.alarmleads.LeadsProgram;
import net.telrenor.data.alarmleads.Tier;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.products.AvailableFields;
import net.telrenor.data.products.Product;
import net.telrenor.servlets.ISGServletConstants;
import net.telrenor.util.DatabaseRoutines;
import net.rws.common.data.HibernateString;
import net.rws.common.html.CheckBox;
import net.rws.common.html.Element;
import net.rws.common.html.File;
import net.rws.common.html.Hidden;
import net.rws.common.html.Input.Validation;
import net.rws.common.html.Select;
import net.rws.common.html.Submit;
import net.rws.common.html.Table;
import net.rws.common.html.Text;
import net.rws.common.html.TextArea;
import net.rws.common.servlets.GenericForm;
import net.rws.common.util.GenericExcelReader;

import org.apache.log4j.Logger;

public class ManageLeadsProgram extends GenericForm {

	private static final long serialVersionUID = -1919703256193137035L;
	private static Logger log = Logger.getLogger(ManageLeadsProgram.class);
	
	private String HEADER = "Manage Leads Program";
	public static String FORM_ACTION = "/isg/admin/leads/ManageLeadsProgram";
	private static String FORM_NAME = "ManageLeadsProgram";
	public static final String LEADS_PROGRAM_ID = "leadsProgramId";
	private static final String DISPLAY_NAME = "displayName";
	private static final String PROGRAM_NAME = "programName";
	private static final String ACTIVE = "active";
	public static final String REQUIRES_PHONE = "requiresPhone";
	private static final String INTERNAL_SALES = "internalSales";
	private static final String CUSTOM_DELIVERY = "customDelivery";
	private static final String DESCRIPTION = "description";
	private static final String LEADS_RECIPIENTS = "leadsRecipients";
	private static final String TIER = "tier";
	private static final String PRODUCT_ID = "productId";
	private static final String AMOUNT = "amount";
	private static final String TIERS_SHOWN = "tiersShown";
	private static final String COST_TO_COMPANY = "costToCompany";
	private static final String MAIN_COMPANY = "mainCompany";
	
	/**
	 * Blank tier rows added after the rows filled from stored products, so a program with 3
	 * products renders 13 rows.
	 */
	private static final int TIERS_TO_SHOW = 10;
	/**
	 * Highest tier number offered; getPossibleTiers lists 0 through this value inclusive.
	 */
	private static final int MAX_TIERS = 10;
	/**
	 * Column header read from each spreadsheet row when loading the availability area file.
	 */
	private static String ZIPCODE = "ZIPCODE";
	
	/**
	 * Returned by getMaxFileSize: 5,000,000 bytes.
	 */
	protected static final int MAX_FILE_SIZE = 5000000;
		
	/**
	 * Shows the form for a stored program when the id parameter is present, otherwise for a blank
	 * LeadsProgram whose id is 0. A non-numeric id makes Long.parseLong throw
	 * NumberFormatException.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String leadsProgramIdString = request.getParameter(ISGServletConstants.LEADS_PROGRAM_ID);
		
		Map<String, Object> values = null;
		LeadsProgram leadsProgram = null;
		// Index 0 gets the product row count and index 1 the lead recipient list;
		// getPossibleElements casts both back.
		Object[] inputConditions = new Object[2];
		PersistenceInterface pi = null;
		try {
			pi = new PersistenceInterface();
			
			// Recipients are needed in both branches to fill the bill recipient select.
			inputConditions[1] = DatabaseRoutines.getLeadRecipients(pi);
			
			if(leadsProgramIdString != null) {
				long leadsProgramId = Long.parseLong(leadsProgramIdString);
				log.info("Get - Mangaing Leads Program " + leadsProgramId);				
				leadsProgram = DatabaseRoutines.getObjectById(pi, leadsProgramId, LeadsProgram.class);
				
				// Counts products across all tiers rather than tiers, since each product takes one
				// form row.
				inputConditions[0] = leadsProgram.getNumberOfProductsInTiers();				
				setInputsAttribute(request, inputConditions);				
				setRequiredAttributes(request, inputConditions, FORM_ACTION, FORM_NAME, HEADER);
	
				values = getFormValues(null, leadsProgram, request);			
			} else {
				log.info("Get - Adding Leads Program ");				
				leadsProgram = new LeadsProgram();
				
				inputConditions[0] = leadsProgram.getNumberOfProductsInTiers();				
				setInputsAttribute(request, inputConditions);				
				setRequiredAttributes(request, inputConditions, FORM_ACTION, FORM_NAME, HEADER);
	
				values = getFormValues(null, leadsProgram, request);					
			}
		} finally {
			// Closing in finally releases the session even if loading fails.
			if( pi != null ) {
				pi.getSession().close();
			}
		}
		// The map is used after the session closes; getFormValues already read every field and
		// tier while it was open.
		setValuesAttribute(request, values);
		request.getRequestDispatcher("/GenericForm.fjsp").forward(request, response);
	}

	/**
	 * Validates the posted form. On success it creates or updates the program and redirects;
	 * otherwise it shows the form again with the errors and the posted values.
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		PersistenceInterface pi = null;
		Map<String, String> errors = new HashMap<String, String>();
		
		// Errors is handed to getValuesMap first, and validateInput's results are merged in with
		// putAll, so entries from both end up in one map.
		Map<String, Object> values = getValuesMap(request, errors);	
		// The hidden tiersShown field gives the number of tier rows the form carried; a missing or
		// non-numeric value throws NumberFormatException here.
		int tiersShown = Integer.parseInt((String) values.get(TIERS_SHOWN));
		// The empty recipient list only fills index 1 until the database is opened, so validation
		// can run before any session exists.
		Object[] inputConditions = {tiersShown, new ArrayList<LeadRecipient>()};
		
		errors.putAll(validateInput(values, inputConditions));
		
		try{			
			pi = new PersistenceInterface();
			
			// Recipients are loaded even when validation failed, because showing the form again
			// needs them for the bill recipient select.
			inputConditions[1] = DatabaseRoutines.getLeadRecipients(pi);
			
			if(errors.size() == 0){
				// A fresh object is built first, so its posted id decides between insert and
				// update.
				LeadsProgram leadsProgram = getLeadsProgram(values, tiersShown, new LeadsProgram());
				
				// An id of 0 comes from a form opened without an id, so the program is new and is
				// saved.
				if(leadsProgram.getId() == 0) {
					if(!pi.save(leadsProgram)){
						errors.put("error", "*Unexpected error occurred while saving LeadsProgram");
					}
				} else {
					// For a nonzero id the stored program is loaded, and the same values, tiers
					// and any uploaded file are applied to it again; this branch makes no save
					// call.
					LeadsProgram existingLeadsProgram = DatabaseRoutines.getObjectById(pi, leadsProgram.getId(), LeadsProgram.class);
					getLeadsProgram(values, tiersShown, existingLeadsProgram);
				}
			}		
		} finally {
			if(pi != null) {
				pi.close();
			}
		}
		
		// On success the browser is redirected, not forwarded, to FORM_ACTION with an "s"
		// appended.
		if(errors.size() == 0) {
			response.sendRedirect(FORM_ACTION + "s");
		}
		else{
			// The form is rebuilt from the posted values and the recipients loaded above, with
			// errors keyed by field name.
			request.setAttribute("error", errors);
			setValuesAttribute(request, values);
			setInputsAttribute(request, inputConditions);
			setRequiredAttributes(request, inputConditions, FORM_ACTION, FORM_NAME, HEADER);
			request.getRequestDispatcher("/GenericForm.fjsp").forward(request, response);
		}		
	}
	
	/**
	 * Copies every posted value onto the given program and returns it. Numeric fields are parsed
	 * directly, so a blank or malformed one throws NumberFormatException; this relies on
	 * validation having passed. A checkbox counts as set whenever its key is present, whatever its
	 * value.
	 */
	private LeadsProgram getLeadsProgram(Map<String, Object> values, int itemsShown, LeadsProgram leadsProgram) {
		leadsProgram.setId(Long.parseLong((String) values.get(LEADS_PROGRAM_ID)));
		
		leadsProgram.setMainCompany((String) values.get(MAIN_COMPANY));
		leadsProgram.setActive(values.get(ACTIVE) != null);
		leadsProgram.setRequiresPhoneNumber(values.get(REQUIRES_PHONE) != null);
		leadsProgram.setInternalAlarmSales(values.get(INTERNAL_SALES) != null);
		leadsProgram.setCustomDelivery(values.get(CUSTOM_DELIVERY) != null);
		leadsProgram.setDescription((String) values.get(DESCRIPTION));		
		leadsProgram.setDisplayName((String) values.get(DISPLAY_NAME));
		leadsProgram.setProgramName((String) values.get(PROGRAM_NAME));
		leadsProgram.setLeadRecipients((String) values.get(LEADS_RECIPIENTS));
		leadsProgram.setCostToCompany(Float.parseFloat((String) values.get(COST_TO_COMPANY)));
		
		leadsProgram.setEmailDaysPrior(Integer.parseInt((String) values.get("emailDaysPrior")));
		leadsProgram.setSubject((String) values.get("initialContactEmailSubject"));
		leadsProgram.setInitialContactEmail((String) values.get("initialContactEmail"));
		leadsProgram.setWhenToCall(Integer.parseInt((String) values.get("whenToCall")));
		
		leadsProgram.setExternalAlarmSales(values.get("externalAlarmSales") != null);			
		leadsProgram.setDeductionPerLead(Float.parseFloat((String)values.get("deductionPerLead")));			
		leadsProgram.setMinimumSubmissions(Integer.parseInt((String)values.get("minimumSubmissions")));
		leadsProgram.setMaximumMonthlyCost(Float.parseFloat((String)values.get("maximumMonthlyCost")));
		leadsProgram.setMinimumMonthlyCost(Float.parseFloat((String)values.get("minimumMonthlyCost")));
		leadsProgram.setThirdPartyMonthlyFee(Float.parseFloat((String)values.get("thirdPartyFee")));	
		leadsProgram.setThirdPartyId(Long.parseLong((String)values.get("thirdPartyId")));
		leadsProgram.setBillLeadRecipientId(Long.parseLong((String)values.get("billLeadRecipient")));
		leadsProgram.setInspectionFee(Float.parseFloat((String)values.get("inspectionFee")));		
		leadsProgram.setSpecialInstructions((String) values.get("specialInstructions"));
		
		// Tiers are rebuilt from scratch, so rows cleared on the form disappear from the program.
		leadsProgram.clearTiers();
		
		for(int i=0; i < itemsShown; i++) {
			// Rows with no tier chosen are skipped. Rows sharing a tier number merge into one Tier
			// keyed by product, so a product repeated in a tier keeps the later row's amount.
			// Example: rows (1, A, 5), (1, B, 3), (2, A, 7) give tier 1 {A=5, B=3} and tier 2
			// {A=7}.
			if(values.containsKey(TIER + i)) {
				int tierCount = Integer.parseInt((String) values.get(TIER + i));
				String product = (String) values.get(PRODUCT_ID + i);				
				float amount = Float.parseFloat((String) values.get(AMOUNT + i));			
				if(leadsProgram.getTiers().containsKey(tierCount)) {
					Tier tier = leadsProgram.getTiers().get(tierCount);
					tier.getProducts().put(product, amount);
				} else {
					Tier tier = new Tier();
					
					tier.getProducts().put(product, amount);
					leadsProgram.getTiers().put(tierCount, tier);
				}
			}
		}
		
		// The availability area is replaced only when a file was uploaded; otherwise the stored
		// zip codes stay. It is cleared only after the file parses, so an unreadable file keeps the
		// stored zip codes, and that is only logged, not reported as a form error.
		if(values.get("availabilityAreafileName") != null) {
			byte[] zipcodeFile = (byte[]) values.get("availabilityAreafileBytes");
			GenericExcelReader reader = new GenericExcelReader();		
			
			try {
				// Each row maps column header to cell text; a row without a ZIPCODE column adds a
				// HibernateString built from null.
				List<Map<String, String>> rows = reader.getRowMaps(zipcodeFile);
				leadsProgram.getAvailabilityArea().clear();
	
				for(Map<String , String> row : rows) {
					leadsProgram.getAvailabilityArea().add(new HibernateString(row.get(ZIPCODE)));				
				}				
			} catch (BiffException e) {
				log.error(e,e);
			} catch (IOException e) {
				log.error(e,e);
			}
		}
		
		return leadsProgram;
	}

	/**
	 * Runs the base validation first, and only if it finds nothing checks the tier rows. Any row
	 * with a tier needs both a product and an amount, and at least one row must have a tier,
	 * otherwise the error goes on tier0. The rows checked number inputConditions[0] plus
	 * TIERS_TO_SHOW.
	 */
	@Override
	protected Map<String, String> validateInput(Map<String, Object> values, Object inputConditions) {
		Map<String, String> errors = super.validateInput(values, inputConditions);
		
		Object[] inputConditionsArray = (Object[]) inputConditions;
		
		int tiersShown = ((Integer)inputConditionsArray[0]).intValue() + TIERS_TO_SHOW;
		
		if(errors.size() == 0) {
			boolean hasTier = false;
			
			for(int i=0; i< tiersShown; i++) {
				String tier = (String) values.get(TIER + i);
				String product = (String) values.get(PRODUCT_ID + i);
				String amount = (String) values.get(AMOUNT + i);
				
				if(tier != null) {
					hasTier = true;
					
					if(product == null){
						errors.put(PRODUCT_ID + i, "*Specify Product");
					}
					if(amount == null) {
						errors.put(AMOUNT + i, "*Specify Cost");
					}
				}
			}
			
			if(!hasTier) {
				errors.put(TIER + 0, "*Specify 1 Tier");
			}
		}
				
		return errors;
	}

	/**
	 * Builds the form's value map from a program; clazz and request are not read. The id is stored
	 * as a string, while numbers and booleans keep their own types.
	 */
	protected Map<String, Object> getFormValues(Class clazz, Object object, HttpServletRequest request) {
		LeadsProgram leadsProgram = (LeadsProgram) object;
		
		Map<String, Object> values = new HashMap<String,Object>();
		values.put(LEADS_PROGRAM_ID, "" + leadsProgram.getId());
		values.put(MAIN_COMPANY, leadsProgram.getMainCompany());
		// This counts product rows, matching the rows rendered. For 2 product rows it gives "12",
		// and doPost parses that back as the row count that getLeadsProgram reads.
		values.put(TIERS_SHOWN, "" + (leadsProgram.getNumberOfProductsInTiers() + TIERS_TO_SHOW));
		values.put(DISPLAY_NAME, leadsProgram.getDisplayName());
		values.put(PROGRAM_NAME, leadsProgram.getProgramName());
		values.put(ACTIVE, leadsProgram.isActive());
		values.put(REQUIRES_PHONE, leadsProgram.isRequiresPhoneNumber());
		values.put(INTERNAL_SALES, leadsProgram.isInternalAlarmSales());
		values.put(CUSTOM_DELIVERY, leadsProgram.isCustomDelivery());	
		values.put(DESCRIPTION, leadsProgram.getDescription());
		values.put(LEADS_RECIPIENTS, leadsProgram.getLeadRecipients());
		values.put(COST_TO_COMPANY, leadsProgram.getCostToCompany());
		values.put("whenToCall", leadsProgram.getWhenToCall());
		values.put("initialContactEmailSubject", leadsProgram.getSubject());
		values.put("initialContactEmail", leadsProgram.getInitialContactEmail());
		values.put("emailDaysPrior", leadsProgram.getEmailDaysPrior());			
		values.put("externalAlarmSales", leadsProgram.isExternalAlarmSales());
		values.put("deductionPerLead", leadsProgram.getDeductionPerLead());
		values.put("minimumSubmissions", leadsProgram.getMinimumSubmissions());
		values.put("maximumMonthlyCost", leadsProgram.getMaximumMonthlyCost());
		values.put("minimumMonthlyCost", leadsProgram.getMinimumMonthlyCost());
		values.put("thirdPartyFee", leadsProgram.getThirdPartyMonthlyFee());
		values.put("thirdPartyId", leadsProgram.getThirdPartyId());
		values.put("billLeadRecipient", leadsProgram.getBillLeadRecipientId());
		values.put("inspectionFee", leadsProgram.getInspectionFee());
		values.put("specialInstructions", leadsProgram.getSpecialInstructions());

		// Turns tiers into numbered rows, one per product, in the maps' iteration order. Example:
		// tier 1 {A, B} and tier 3 {C} give rows 0 and 1 with tier 1 and row 2 with tier 3.
		int i=0;
		for(Map.Entry<Integer, Tier> entry : leadsProgram.getTiers().entrySet()) {
			int tierCount = entry.getKey();
			Tier tier = entry.getValue();
	
			for(Map.Entry<String, Float> productEntry : tier.getProducts().entrySet()) {
				values.put(TIER + i, tierCount);
				values.put(PRODUCT_ID + i, productEntry.getKey());
				values.put(AMOUNT + i, productEntry.getValue());
				
				i++;
			}			
		}
		
		return values;
	}

	/**
	 * Builds the form fields in display order. inputConditions must be an Object[] holding the
	 * product row count as an Integer at 0 and a List of LeadRecipient at 1.
	 */
	protected List<Element> getPossibleElements(Object inputConditions) {
		Object[] inputConditionsArray = (Object[]) inputConditions;
		
		int numberOfTiers = (Integer)inputConditionsArray[0];
		List<LeadRecipient> leadRecipients = (List<LeadRecipient>) inputConditionsArray[1];
		
		List<Element> elements = new ArrayList<Element>();
		
		Element hidden = new Hidden(LEADS_PROGRAM_ID, "", true, "", "");
		elements.add(hidden);
		
		Element tiersShown = new Hidden(TIERS_SHOWN, "", true, "", "");
		elements.add(tiersShown);
		
		Element text = new Text(DISPLAY_NAME, "Display Name", true, Validation.STRING, "*Please specify a display name", "");
		elements.add(text);
		
		text = new Text(PROGRAM_NAME, "Program Name", true, Validation.STRING, "*Please specify a program name", "");
		elements.add(text);
		
		text = new Text(MAIN_COMPANY, "Company Name", true, Validation.STRING, "*Please specify a company name", "");
		elements.add(text);
		
		text = new Text(LEADS_RECIPIENTS, "Lead Recipients", true, Validation.STRING, "*Please specify lead recipients", "");
		elements.add(text);
		
		Element cb = new CheckBox(ACTIVE, "Active");
		elements.add(cb);
		
		cb = new CheckBox(REQUIRES_PHONE, "Requires Phone Number");
		elements.add(cb);
		
		cb = new CheckBox(INTERNAL_SALES, "Internal Alarm Sales");
		elements.add(cb);
		
		cb = new CheckBox("externalAlarmSales", "External Alarm Sales");
		elements.add(cb);
		
		cb = new CheckBox(CUSTOM_DELIVERY, "Custom Delivery to Alarm Provider");
		elements.add(cb);
		
		text = new Text(COST_TO_COMPANY, "Company's Cost", true, Validation.CURRENCY, "*Please specify the company's cost", "*Speciy cost in valid format");
		elements.add(text);
		
		Element multiLineText = new TextArea(DESCRIPTION, "Description", true, "*Description Required", "", 600, 100);
		elements.add(multiLineText);
		
		multiLineText = new TextArea("specialInstructions", "Special Instructions", false, "", "", 600, 100);
		elements.add(multiLineText);
		
		Element fileUpload = new File("availabilityArea", "Availability Area File", false, "", ""); 
		elements.add(fileUpload);
		
		text = new Text("whenToCall", "Call Days from Inspection", true, Validation.INTEGER, "*required", "*required");
		elements.add(text);
		
		text = new Text("emailDaysPrior", "Email Days Prior to First Call", true, Validation.INTEGER, "*required", "*required");
		elements.add(text);
		
		text = new Text("initialContactEmailSubject", "Initial Contact Email Subject", false, Validation.STRING, "*required", "*required");
		elements.add(text);
		
		multiLineText = new TextArea("initialContactEmail", "Initial Contact Email", false, "*Required", "", 600, 200);
		elements.add(multiLineText);
		
		text = new Text("thirdPartyId", "Third ID", true, Validation.INTEGER, "*Required", "*Specify as a number");
		elements.add(text);
		
		text = new Text("thirdPartyFee", "Third Party Fee", true, Validation.CURRENCY, "*Required", "*Specify cost in decimal format");
		elements.add(text);
		
		text = new Text("maximumMonthlyCost", "Maximum Monthly Cost to Enrollee", true, Validation.CURRENCY, "*Required", "*Specify cost in decimal format");
		elements.add(text);
		
		text = new Text("minimumMonthlyCost", "Minimum Monthly Cost to Enrollee", true, Validation.CURRENCY, "*Required", "*Specify cost in decimal format");
		elements.add(text);
		
		text = new Text("minimumSubmissions", "Minimum Monthly Submissions", true, Validation.INTEGER, "*Required", "*Must be a number");
		elements.add(text);
		
		text = new Text("deductionPerLead", "Deduction/Lead from Monthly Cost", true, Validation.CURRENCY, "*Required", "*Specify cost in decimal format");
		elements.add(text);
		
		text = new Text("inspectionFee", "Inspection Fee", true, Validation.CURRENCY, "*Required", "*Specify fee in decimal format");
		elements.add(text);
		
		Select leadGeneratorSelect = new Select("billLeadRecipient", "Bill Lead Recipient", true);
		// Possible values map a label to the submitted value, and the blank choice submits 0.
		// Recipients are keyed by company name, so two recipients from the same company leave only
		// the later one's id.
		leadGeneratorSelect.getPossibleValues().put("", "0");
		
		for(LeadRecipient lr : leadRecipients) {
			leadGeneratorSelect.getPossibleValues().put(lr.getCompany(), "" + lr.getId());
		}
		
		elements.add(leadGeneratorSelect);
		
		Map<String, String> possibleTiers = getPossibleTiers(); 
		Map<String, String> possibleProducts = getPossibleProducts();
		
		// The first three elements are the column headings of the three-column table built below.
		List<Element> tierElements = new ArrayList<Element>();
		tierElements.add(new Element("Tier"));
		tierElements.add(new Element("Product"));
		tierElements.add(new Element("Amount"));
		
		// One row per existing product plus TIERS_TO_SHOW blank rows; the index suffix on each
		// field name matches the keys used by getFormValues and getLeadsProgram.
		for(int i=0; i< numberOfTiers + TIERS_TO_SHOW; i++) {
			Select tiers = new Select(TIER + i, "", false, "", "");
			Select products = new Select(PRODUCT_ID+i,"", false, "", "");
			Text amount = new Text(AMOUNT+i, "", false, Validation.CURRENCY, "", "*Must be a valid integer");
			
			tiers.getPossibleValues().putAll(possibleTiers);
			products.getPossibleValues().putAll(possibleProducts);
			
			tierElements.add(tiers);
			tierElements.add(products);
			tierElements.add(amount);
		}
		
		Element tierTable = new Table(tierElements, 3);
		elements.add(tierTable);
		
		elements.add(new Submit("submitLeadsProgam", "Submit"));
		
		return elements;
	}

	/**
	 * Offers a blank choice first, then each leads program product's service id as both label and
	 * value; the LinkedHashMap keeps that order.
	 */
	private Map<String, String> getPossibleProducts() {
		Map<String, String> possibleProducts = new LinkedHashMap<String, String>();
		possibleProducts.put("","");

		for(Product product : AvailableFields.leadsProgramProducts) {
			possibleProducts.put(product.getServiceId(), product.getServiceId());			
		}
		
		return possibleProducts;
	}

	/**
	 * Offers a blank choice, then 0 through MAX_TIERS inclusive, 12 entries in all.
	 */
	private Map<String, String> getPossibleTiers() {
		Map<String, String> possibleTiers = new LinkedHashMap<String, String>();
		possibleTiers.put("", "");
		
		for(int i=0; i<= MAX_TIERS; i++) {
			possibleTiers.put("" + i, "" + i);
		}
		
		return possibleTiers;
	}

	/**
	 * Gives this form a file size limit of 5,000,000 bytes.
	 */
	protected int getMaxFileSize() {
		return MAX_FILE_SIZE ;
	}	
}
