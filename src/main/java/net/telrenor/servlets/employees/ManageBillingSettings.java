/*
 * Provides the employee page for viewing and editing one company's billing settings. doGet loads
 * the company whose id is in the session, turns its BillingSettings into a map of form values
 * keyed by the parameter-name constants, and passes that map and the input conditions to the
 * GenericForm helpers before forwarding to the shared form JSP. doPost rebuilds the same
 * conditions and validates the submitted values. If validation passes, setBillingSettings copies
 * each request parameter onto the company's BillingSettings object and the page shows the stored
 * values again; otherwise it shows the errors next to the submitted values. Both handlers build
 * the same Object array, and getPossibleElements reads it by index to build the field list.
 */
package net.telrenor.servlets.employees;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.telrenor.data.billing.BillingSettings;
import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.integration.recallchek.IntegrationAccount;
import net.telrenor.util.DatabaseRoutines;
import net.rws.common.FormatUtility;
import net.rws.common.html.CheckBox;
import net.rws.common.html.Element;
import net.rws.common.html.Input;
import net.rws.common.html.Select;
import net.rws.common.html.Submit;
import net.rws.common.html.Text;
import net.rws.common.servlets.GenericForm;

import org.apache.log4j.Logger;

/**
 * Fills in GenericForm's hooks: getPossibleElements supplies the field list and getFormValues
 * supplies the values shown in those fields, while the base class helpers turn them into request
 * attributes for the JSP.
 */
public class ManageBillingSettings extends GenericForm {
	
	
	private static final long serialVersionUID = 2412126343024892545L;
	
	private static Logger log = Logger.getLogger(ManageBillingSettings.class);
	
	/**
	 * Request parameter names. The same constant is used as the input element's name in
	 * getPossibleElements, as the key in getFormValues, and as the parameter read in
	 * setBillingSettings, so renaming one changes all three together.
	 */
	public static final String RC_ALL_INSPECTIONS = "rcAllInspections",
								CURRENCY = "currency",
								PAYS_BY_CHECK = "paysByCheck",
								MERGE_COMMISSION_INVOICES = "mergeCommissionInvoices",
								ADD_CREDITS_ON_COMMISSION_INVOICES = "addCreditsOnCommissionInvoices",
								RC_PRICE = "rcPrice",
								WARRANTY_PRICE = "warrantyPrice",
								TERMITE_PRICE = "termitePrice",
								SEWER_GUARD_PRICE = "sewerGuardPrice",
								RADON_PRICE = "radonPrice",
								MOLDSAFE_PRICE = "moldSafePrice",
								ROOF_PROTECTION_PLAN_PRICe = "roofProtectionPlanPrice",
								BUY_BACK_GUARANTEE_PRICE = "buyBackGuaranteePrice",
								NXT_3_STRUCTURAL_WARRANTY_PRICE = "nxt3StructuralWarrantyPrice",
								EXTENDED_TERMITE_PRICE = "extendedTermitePrice",
								TOP_MARKETING_PRICE_PER_MONTH = "topMarketingPricePerMonth",
								FACEBOOK_POSTING_PRICE_PER_MONTH = "facebookPostingPricePerMonth",
								WEBHOSTING_PRICE_PER_MONTH = "webhostingPricePerMonth",
								MS_DURATION = "msDuration",
								SG_DURATION = "sgDuration",
								TPP_DURATION = "tppDuration",
								WARRANTY_DURATION = "warrantyDuration",
								WARRANTY_EXTRA_COST = "warrantyExtraCost",
								REFERRED_BY = "referredBy",
								ENABLE_PREPAID_CONSUMER_PORTAL = "enablePrepaidConsumerPortal",
								PREPAID_RC = "prePaidRcs",
								PREPAID_WARRANTY = "prePaidWarranties",
								PREPAID_TERMITE = "prePaidTermites",
								PREPAID_SEWER_GUARD = "prePaidSewerGuards",
								PREPAID_RADON = "prePaidRadons",
								PREPAID_MOLDSAFE = "prePaidMoldSafes",
								PREPAID_ROOF_PROTECTION_PLAN = "prePaidRoofProtectionPlan",
								PREPAID_NXT_STRUCTURAL = "prePaidNXTStructural",
								MANAGED_WARRANTY = "managedWarranty",
								BILLED_BY = "billedBy",
								DISTRIBUTOR_COMMISSION = "distributorCommission",
								TPP_SIGNUP_COMMISSION = "tppSignupCommission",
								THIRD_PARTY_SUBMISSION_COMMISSION = "thirdPartySubmissionCommission";
 
	
	/**
	 * Passed to setRequiredAttributes on both GET and POST, so the form always posts back to this
	 * servlet under the same name and heading.
	 */
	private static final String HEADING = "Manage Billing Settings",
								FORM_ACTION = "/isg/employees/ManageBillingSettings",
								FORM_NAME = "manageBillingSettings";
								
								
								
	
	/**
	 * More parameter and value-map keys. PORCH_BUNDLE_DISCOUNT is also used directly as the key in
	 * the settings' default pricing map, so it is a stored key as well as a form name.
	 */
	public static final String VALUES = "values",
								ESCROW = "escrow",
								INVOICE_CREDIT = "invoiceCredit",
								TOP_INVOICE_CREDIT = "topInvoiceCredit",
								CALLCENTER_MONTHLY = "callcenterMonthly",
								CALLCENTER_PER_INSPECTION = "callcenterPerInspection",
								CALLCENTER_MIN_INSPECTIONS = "callcenterMinInspections",
								CALLCENTER_PHONE_TREE_REMOVAL = "callCenterPhoneTreeRemoval",
								CALLCENTER_MONTHLY_OUTBOUND_SERVICE_FEE = "monthlyOutboundServiceFee",
								CALLCENTER_INSPECTIONS_INCLUDED = "callcenterInspectionsIncluded",
								PORCH_BUNDLE_DISCOUNT = "porchBundleDiscount"; 
											
	
	/**
	 * Shows the current settings. If the company lookup returns null, only an error is logged and
	 * the JSP is still forwarded, with no values or inputs attributes set.
	 */
	@SuppressWarnings("unchecked")
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		// getSession(true) creates a session if there is none, so the lookup below never sees a
		// null session; a new session has no companyId, so the id falls back to 0.
		HttpSession session = request.getSession(true); 
		// The attribute must be stored as a Long; any other type fails this cast with a
		// ClassCastException before the try block starts.
		long companyId = (session.getAttribute("companyId") != null) ? 
				(Long)session.getAttribute("companyId") :
				0;
		
		// Declared outside the try so the finally block can close it even when construction or a
		// lookup throws.
		net.telrenor.data.export.PersistenceInterface pi = null; 			
    	String jsp = "/GenericForm.fjsp";
    	// Either role counts as admin. The same test is repeated in doPost and setBillingSettings,
    	// so all three must change together.
    	boolean isAdmin = (request.isUserInRole("admin") || request.isUserInRole("employeeadmin"));
    	try
		{
    		pi = new net.telrenor.data.export.PersistenceInterface();
    		BillableGroup company = DatabaseRoutines.getCompanyById(pi, companyId);
    		Map<String, String> possibleIntegrators = getPossibleIntegrators(pi);
    		// Slot layout read by getPossibleElements: 0 is the integrator name-to-id map, 1 is
    		// the admin flag, 3 is true when the company has a new-leads program. doPost builds an
    		// identical array.
    		Object[] inputConditions = new Object[]
    		   {
    				possibleIntegrators,
    				isAdmin,
    				false,
    				company != null && company.getNewLeadsProgram() != null
    	   	   };    	
    		
    		if(company != null)
	    	{
	    		// Values come from the stored BillingSettings through the private getFormValues
	    		// overload, so the form opens with the company's current settings.
	    		setValuesAttribute(request, getFormValues(company.getBillingSettings()));
	    		setInputsAttribute(request, inputConditions);
	    		setRequiredAttributes(request,
	    									inputConditions, 
		    									FORM_ACTION,
		    									FORM_NAME,
		    									HEADING);
	    	}
	    	else
	    	{
	    		log.error("No company association could be made");
	    	}
    	}
    	finally
    	{    		
    		// pi stays null if the PersistenceInterface constructor throws, and this check keeps
    		// close from being called on null.
    		if(pi != null)
				pi.close();
    	}
    	// The forward runs after the finally block, so the persistence interface is already closed
    	// when the JSP renders.
    	RequestDispatcher dispatcher = request.getRequestDispatcher(jsp);    	
		dispatcher.forward(request, response);
	}
		
	/**
	 * Handles a form submission. The BillingSettings object is changed only when validation
	 * returns no errors; in both outcomes the same inputs and heading are set again so the form
	 * redisplays.
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		HttpSession session = request.getSession(true); 
		long companyId = (session.getAttribute("companyId") != null) ? 
				(Long)session.getAttribute("companyId") :
				0; 		
		net.telrenor.data.export.PersistenceInterface pi = null;
		String jsp = "/GenericForm.fjsp";
		boolean isAdmin = (request.isUserInRole("admin") || request.isUserInRole("employeeadmin"));
		try
		{
			pi = new net.telrenor.data.export.PersistenceInterface();
			Map<String, String> possibleIntegrators = getPossibleIntegrators(pi);
			BillableGroup company = DatabaseRoutines.getCompanyById(pi, companyId);
			Object[] inputConditions = new Object[]
    	   		{
				 possibleIntegrators,
				 isAdmin,
				 false,
				 company != null && company.getNewLeadsProgram() != null
    	   		};			
			// Collects validation messages keyed by field. It is filled only through
			// validateInput's result, and a non-empty map blocks the update.
			Map<String, String> errors = new HashMap<String, String>();			
			if(company != null)
	    	{	    	
				// setBillingSettings runs only when this map is empty, because it parses each
				// numeric parameter with Integer.parseInt, Long.parseLong or Float.parseFloat and
				// would throw NumberFormatException on a blank or non-numeric value.
				errors.putAll(validateInput(getValuesMap(request, errors), inputConditions));
				if(errors.size() == 0)
				{
					// Changes the BillingSettings instance that the loaded company holds; the
					// returned reference is the same object and is ignored here.
					setBillingSettings(company.getBillingSettings(), request);
					request.setAttribute("message", "Billing Settings Updated");
					// Values are read back from the updated object rather than the request, so
					// each field shows what was actually stored, for example a price parsed as a
					// float.
					setValuesAttribute(request, getFormValues(company.getBillingSettings()));
				}
				else
				{					
					// On failure the BillingSettings object is left untouched and the form is
					// refilled from the submitted request values, so the user sees what they typed
					// next to the error messages.
					request.setAttribute("error", errors);			
					setValuesAttribute(request, getValuesMap(request, errors));
				}
				setInputsAttribute(request, inputConditions);
				setRequiredAttributes(request,
						inputConditions, 
    									FORM_ACTION,
    									FORM_NAME,
    									HEADING);
	    	}
	    	else
	    	{
	    		log.error("No company association could be made");
	    	}
    	}
    	finally
    	{
    		if(pi != null)
				pi.close();
    	}
    	RequestDispatcher dispatcher = request.getRequestDispatcher(jsp);
    	dispatcher.forward(request, response);
	}
	
	/**
	 * Builds the option map for the Billed By select, with company name as the label and the
	 * account id as the submitted value, in the order the search returns the accounts.
	 */
	private Map<String, String> getPossibleIntegrators(net.telrenor.data.export.PersistenceInterface pi)
	{
		// Searches IntegrationAccount with an empty criteria list; the loop below adds one map
		// entry per returned account.
		List<IntegrationAccount> integrators = pi.searchClassByCriteria(IntegrationAccount.class, new ArrayList());
		Map<String, String> integratorsMap = new LinkedHashMap<String, String>();
		for(IntegrationAccount account : integrators)
		{
			// Keys are company names, so two accounts with the same name collapse to one entry and
			// the later account's id wins.
			integratorsMap.put(account.getCompanyName(), Long.toString(account.getId()));
		}
		return integratorsMap;		
	}
	
	/**
	 * Copies every form field onto billingSettings in place and returns the same instance. Every
	 * numeric field is parsed without its own check, so it depends on validation having passed
	 * first.
	 */
	private BillingSettings setBillingSettings(BillingSettings billingSettings, HttpServletRequest request)
	{
		// Worked out again from the request instead of being passed in; it must match the caller's
		// check, or admin-only fields could be shown but not saved, or the other way round.
		boolean isAdmin = (request.isUserInRole("admin") || request.isUserInRole("employeeadmin"));
		// Checkbox fields are stored as true when the parameter is present at all. An unchecked
		// box sends no parameter, so the value becomes false.
		billingSettings.setManaged90Day(request.getParameter(MANAGED_WARRANTY) != null);
		// For non-admins the prepaid counts are not read, so their stored values stay as they were
		// whatever the request holds.
		if(isAdmin)
		{
			billingSettings.setPrepaid90DayWarranties(Integer.parseInt(request.getParameter(PREPAID_WARRANTY)));
			billingSettings.setPrepaidRecallCheks(Integer.parseInt(request.getParameter(PREPAID_RC)));
			billingSettings.setPrepaidTermiteWarranties(Integer.parseInt(request.getParameter(PREPAID_TERMITE)));
			billingSettings.setPrepaidSewerGuards(Integer.parseInt(request.getParameter(PREPAID_SEWER_GUARD)));
			billingSettings.setPrepaidRadons(Integer.parseInt(request.getParameter(PREPAID_RADON)));
			billingSettings.setPrepaidMoldSafes(Integer.parseInt(request.getParameter(PREPAID_MOLDSAFE)));		
			billingSettings.setPrepaidRoofProtectionPlans(Integer.parseInt(request.getParameter(PREPAID_ROOF_PROTECTION_PLAN)));
		}
		billingSettings.setPrice90Day(Float.parseFloat(request.getParameter(WARRANTY_PRICE)));
		billingSettings.setRecallChekAllInspections(request.getParameter(RC_ALL_INSPECTIONS) != null);
		billingSettings.setPaysByCheck(request.getParameter(PAYS_BY_CHECK) != null);
		billingSettings.setRecallchekPrice(Float.parseFloat(request.getParameter(RC_PRICE)));
		billingSettings.setPriceSewerGuard(Float.parseFloat(request.getParameter(SEWER_GUARD_PRICE)));
		billingSettings.setPriceRadon(Float.parseFloat(request.getParameter(RADON_PRICE)));
		billingSettings.setPriceMoldSafe(Float.parseFloat(request.getParameter(MOLDSAFE_PRICE)));
		billingSettings.setPriceRoofProtectionPlan(Float.parseFloat(request.getParameter(ROOF_PROTECTION_PLAN_PRICe)));
		billingSettings.setPriceTermiteWarranties(Float.parseFloat(request.getParameter(TERMITE_PRICE)));
		billingSettings.setPriceBuyBackGuarantee(Float.parseFloat(request.getParameter(BUY_BACK_GUARANTEE_PRICE)));
		billingSettings.setPriceExtendedTermiteWarranties(Float.parseFloat(request.getParameter(EXTENDED_TERMITE_PRICE)));
		billingSettings.setPricePerMonthTOPMarketing(Float.parseFloat(request.getParameter(TOP_MARKETING_PRICE_PER_MONTH)));
		billingSettings.setPriceFacebookPosting(Float.parseFloat(request.getParameter(FACEBOOK_POSTING_PRICE_PER_MONTH)));
		billingSettings.setPriceWebHosting(Float.parseFloat(request.getParameter(WEBHOSTING_PRICE_PER_MONTH)));
		billingSettings.setPriceNXT3StructuralWarranty(Float.parseFloat(request.getParameter(NXT_3_STRUCTURAL_WARRANTY_PRICE)));
		// Stored as the raw parameter string, which is null if the parameter is absent.
		billingSettings.setReferredBy(request.getParameter(REFERRED_BY));
		// The blank Billed By option submits "0", so choosing no integrator stores 0 here.
		billingSettings.setBilledBy(Long.parseLong(request.getParameter(BILLED_BY)));
		billingSettings.setDistributorCommission(Float.parseFloat(request.getParameter(DISTRIBUTOR_COMMISSION)));
		billingSettings.setTppSignupCommission(Float.parseFloat(request.getParameter(TPP_SIGNUP_COMMISSION)));
		billingSettings.setEnablePrepaidConsumerPortal(request.getParameter(ENABLE_PREPAID_CONSUMER_PORTAL) != null);
		billingSettings.setThirdPartySubmissionCommissionEligible(request.getParameter(THIRD_PARTY_SUBMISSION_COMMISSION) != null);
		billingSettings.setCurrency(request.getParameter(CURRENCY));
		//Warranty Durations
		billingSettings.setMoldSafeDuration(Integer.parseInt(request.getParameter(MS_DURATION)));
		billingSettings.setSewerGardDuration(Integer.parseInt(request.getParameter(SG_DURATION)));
		billingSettings.setTppDuration(Integer.parseInt(request.getParameter(TPP_DURATION)));
		billingSettings.setWarrantyDuration(Integer.parseInt(request.getParameter(WARRANTY_DURATION)));
		billingSettings.setWarrantyExtraCost(Float.parseFloat(request.getParameter(WARRANTY_EXTRA_COST)));
		// Escrow is the only optional field (required is false in getPossibleElements), so
		// FormatUtility handles conversion from the MM/DD/YYYY text, including an empty value.
		billingSettings.setEscrow(FormatUtility.getDateFromField(request.getParameter(ESCROW)));		
		// Invoice credits, like prepaid counts, are written only for admins.
		if(isAdmin)
		{
			billingSettings.setInvoiceCredit(Float.parseFloat(request.getParameter(INVOICE_CREDIT)));
			billingSettings.setTopInvoiceCredit(Float.parseFloat(request.getParameter(TOP_INVOICE_CREDIT)));
		}
		billingSettings.setMergeCommissionInvoices(request.getParameter(MERGE_COMMISSION_INVOICES) != null);
		billingSettings.setAddCreditsOnCommissionInvoices(request.getParameter(ADD_CREDITS_ON_COMMISSION_INVOICES) != null);
		//Call Center billing fields
		billingSettings.setCallCenterMonthly(Float.parseFloat(request.getParameter(CALLCENTER_MONTHLY)));
		billingSettings.setCallCenterPerInspection(Float.parseFloat(request.getParameter(CALLCENTER_PER_INSPECTION)));
		billingSettings.setCallCenterMinimumInspections(Integer.parseInt(request.getParameter(CALLCENTER_MIN_INSPECTIONS)));
		billingSettings.setCallCenterPhoneTreeRemoval(Float.parseFloat(request.getParameter(CALLCENTER_PHONE_TREE_REMOVAL)));
		billingSettings.setCallCenterMonthlyOutboundServiceFee(Float.parseFloat(request.getParameter(CALLCENTER_MONTHLY_OUTBOUND_SERVICE_FEE)));
		// After the call center fields, the porch discount is stored as a float in the default
		// pricing map under PORCH_BUNDLE_DISCOUNT; choosing the "15" option submits "0.15", which
		// is stored as 0.15f.
		billingSettings.setCallCenterInspectionsIncluded(Integer.parseInt(request.getParameter(CALLCENTER_INSPECTIONS_INCLUDED)));
		
		//Other Pricing
		billingSettings.getDefaultPricingMap().put(PORCH_BUNDLE_DISCOUNT, Float.parseFloat(request.getParameter(PORCH_BUNDLE_DISCOUNT)));
		
		//Other prepaid items
		if(isAdmin)
		{
			// Stored under the literal key "nxtStructuralWarranty", which must match the key
			// getFormValues passes to addPrepaidItemValue or the saved count would not show on the
			// form.
			billingSettings.getPrepaidItems().put("nxtStructuralWarranty", Integer.parseInt(request.getParameter(PREPAID_NXT_STRUCTURAL)));
		}
		
		return billingSettings;
	}
	
	/**
	 * Flattens a BillingSettings into the value map the form displays, using the same keys as the
	 * input names. Values keep their getter types, such as Boolean for checkboxes and Float for
	 * prices, except escrow, which becomes a date string.
	 */
	private Map<String, Object> getFormValues(BillingSettings billingSettings)
	{
		Map<String, Object> formValues = new HashMap<String, Object>();
		formValues.put(RC_ALL_INSPECTIONS, billingSettings.isRecallChekAllInspections());
		formValues.put(PAYS_BY_CHECK, billingSettings.isPaysByCheck());
		formValues.put(MERGE_COMMISSION_INVOICES, billingSettings.isMergeCommissionInvoices());
		formValues.put(ADD_CREDITS_ON_COMMISSION_INVOICES, billingSettings.isAddCreditsOnCommissionInvoices());
		formValues.put(RC_PRICE, billingSettings.getRecallchekPrice());
		formValues.put(WARRANTY_PRICE, billingSettings.getPrice90Day());
		formValues.put(TERMITE_PRICE, billingSettings.getPriceTermiteWarranties());
		formValues.put(SEWER_GUARD_PRICE, billingSettings.getPriceSewerGuard());
		formValues.put(RADON_PRICE, billingSettings.getPriceRadon());
		formValues.put(MOLDSAFE_PRICE, billingSettings.getPriceMoldSafe());
		formValues.put(ROOF_PROTECTION_PLAN_PRICe, billingSettings.getPriceRoofProtectionPlan());
		formValues.put(BUY_BACK_GUARANTEE_PRICE, billingSettings.getPriceBuyBackGuarantee());
		formValues.put(NXT_3_STRUCTURAL_WARRANTY_PRICE, billingSettings.getPriceNXT3StructuralWarranty());
		formValues.put(EXTENDED_TERMITE_PRICE, billingSettings.getPriceExtendedTermiteWarranties());
		formValues.put(TOP_MARKETING_PRICE_PER_MONTH, billingSettings.getPricePerMonthTOPMarketing());
		formValues.put(FACEBOOK_POSTING_PRICE_PER_MONTH, billingSettings.getPriceFacebookPosting());
		formValues.put(WEBHOSTING_PRICE_PER_MONTH, billingSettings.getPriceWebHosting());
		formValues.put(REFERRED_BY, billingSettings.getReferredBy());
		formValues.put(PREPAID_RC, billingSettings.getPrepaidRecallCheks());
		formValues.put(PREPAID_WARRANTY, billingSettings.getPrepaid90DayWarranties());
		formValues.put(PREPAID_TERMITE, billingSettings.getPrepaidTermiteWarranties());
		formValues.put(PREPAID_SEWER_GUARD, billingSettings.getPrepaidSewerGuards());
		formValues.put(PREPAID_RADON, billingSettings.getPrepaidRadons());
		formValues.put(PREPAID_MOLDSAFE, billingSettings.getPrepaidMoldSafes());
		formValues.put(PREPAID_ROOF_PROTECTION_PLAN, billingSettings.getPrepaidRoofProtectionPlans());
		formValues.put(MANAGED_WARRANTY, billingSettings.isManaged90Day());
		formValues.put(BILLED_BY, billingSettings.getBilledBy());
		formValues.put(DISTRIBUTOR_COMMISSION, billingSettings.getDistributorCommission());
		formValues.put(TPP_SIGNUP_COMMISSION, billingSettings.getTppSignupCommission());
		formValues.put(ENABLE_PREPAID_CONSUMER_PORTAL, billingSettings.isEnablePrepaidConsumerPortal());
		formValues.put(THIRD_PARTY_SUBMISSION_COMMISSION, billingSettings.isThirdPartySubmissionCommissionEligible());
		formValues.put(CURRENCY, billingSettings.getCurrency());
		//Warranty Durations
		formValues.put(MS_DURATION, billingSettings.getMoldSafeDuration());
		formValues.put(SG_DURATION, billingSettings.getSewerGardDuration());
		formValues.put(TPP_DURATION, billingSettings.getTppDuration());
		formValues.put(WARRANTY_DURATION, billingSettings.getWarrantyDuration());
		formValues.put(WARRANTY_EXTRA_COST, billingSettings.getWarrantyExtraCost());
		// The inverse of getDateFromField in setBillingSettings, so the saved escrow date shows in
		// the same text form the field accepts.
		formValues.put(ESCROW, FormatUtility.getDateString(billingSettings.getEscrow()));
		// Credits and prepaid counts are shown to every user, even though only admins can change
		// them.
		formValues.put(INVOICE_CREDIT, billingSettings.getInvoiceCredit());
		formValues.put(TOP_INVOICE_CREDIT, billingSettings.getTopInvoiceCredit());
		//Call Center billing fields		
		formValues.put(CALLCENTER_MONTHLY, billingSettings.getCallCenterMonthly());
		formValues.put(CALLCENTER_PER_INSPECTION, billingSettings.getCallCenterPerInspection());
		formValues.put(CALLCENTER_MIN_INSPECTIONS, billingSettings.getCallCenterMinimumInspections());
		formValues.put(CALLCENTER_PHONE_TREE_REMOVAL, billingSettings.getCallCenterPhoneTreeRemoval());
		formValues.put(CALLCENTER_MONTHLY_OUTBOUND_SERVICE_FEE, billingSettings.getCallCenterMonthlyOutboundServiceFee());
		formValues.put(CALLCENTER_INSPECTIONS_INCLUDED, billingSettings.getCallCenterInspectionsIncluded());
		
		// If the pricing map has no porch discount entry, no value is added for that field.
		addDefaultPricingMapValue(formValues, billingSettings.getDefaultPricingMap(), PORCH_BUNDLE_DISCOUNT);
		
		// Prepaid NXT Structural falls back to "0" when the prepaid items map has no entry.
		addPrepaidItemValue(formValues, billingSettings.getPrepaidItems(), "nxtStructuralWarranty", PREPAID_NXT_STRUCTURAL);
		
		return formValues;
	}
	
	/**
	 * Copies one entry from the prepaid items map into the form values under a different key. A
	 * missing entry becomes the string "0" rather than an Integer, so the field still shows a
	 * number.
	 */
	private void addPrepaidItemValue(Map<String, Object> formValues, Map<String, Integer> prepaidItems, String mapKey, String formKey){
		if(prepaidItems.containsKey(mapKey))
		{
			formValues.put(formKey, prepaidItems.get(mapKey));
		}
		else
		{
			formValues.put(formKey, "0");
		}
	}
	
	/**
	 * Copies a default-pricing entry only when present; unlike addPrepaidItemValue it adds no
	 * fallback for a missing key.
	 */
	private void addDefaultPricingMapValue(Map<String, Object> formValues, Map<String, Float> defaultPricingMap, String pricingKey)
	{
		if(defaultPricingMap.containsKey(pricingKey))
		{
			formValues.put(pricingKey, defaultPricingMap.get(pricingKey)); 
		}
	}
	
	
	/**
	 * Builds the ordered list of form elements; list order is the order on the page. The argument
	 * must be the Object array built in doGet and doPost, since slots are cast by position.
	 */
	@SuppressWarnings({ "unchecked" })
	@Override
	protected List<Element> getPossibleElements(Object inputConditions)
	{
		// Slot 0 is cast to a String map, and slots 1 and 3 are unboxed to boolean, so a null or
		// wrongly typed slot fails here.
		Object[] inputConditionsArray = (Object[])inputConditions;
		Map<String, String> integratorsMap = (Map<String, String>)inputConditionsArray[0];
		boolean isAdmin = (Boolean)inputConditionsArray[1];
		boolean isLeads = (Boolean)inputConditionsArray[3];
		
		List<Element> inputs = new ArrayList<Element>();
		// Required select whose labels and submitted values are both the entries of
		// BillingSettings.CURRENCIES.
		Input input = new Select(CURRENCY, "Currency", true);
		for(String currency : BillingSettings.CURRENCIES)
		{
			((Select)input).getPossibleValues().put(currency, currency);
		}
		inputs.add(input);		
		// CheckBoxes take no validation; setBillingSettings reads them only by whether their
		// parameter is present.
		input = new CheckBox(RC_ALL_INSPECTIONS, "Offers RecallChek All Inspections", "", "");
		inputs.add(input);
		input = new CheckBox(PAYS_BY_CHECK, "Pays By Check", "", "");
		inputs.add(input);		
		input = new CheckBox(MERGE_COMMISSION_INVOICES, "Merge Commission Invoices", "", "");
		inputs.add(input);
		input = new CheckBox(ADD_CREDITS_ON_COMMISSION_INVOICES, "Add Credits On Commission Invoices", "", "");
		inputs.add(input);	
		inputs.add(getPorchBundleSelect());
		// Required text fields pair a validation type with two messages: the first for a missing
		// value, the second for a value that fails CURRENCY or INTEGER validation.
		input = new Text(RC_PRICE, 	"Price per RecallChek", true, Input.Validation.CURRENCY, "*Price per report is required", "*Price must be in decimal format");
		inputs.add(input);
		input = new Text(WARRANTY_PRICE, "Price per Warranty", true, Input.Validation.CURRENCY, "*Price per warranty is required", "*Price must be in decimal format");
		inputs.add(input);
		input = new Text(WARRANTY_EXTRA_COST, "Extra Cost per Warranty", true, Input.Validation.CURRENCY, "*Extra Cost per warranty is required", "*Price must be in decimal format");
		inputs.add(input);
		input = new Text(WARRANTY_DURATION, "Warranty Duration", true, Input.Validation.INTEGER, "*Warranty duration is required", "*Warranty duration must be a number");
		inputs.add(input);
		input = new Text(NXT_3_STRUCTURAL_WARRANTY_PRICE, "Price per NXT 3 Structural Warranty ($100k)", true, Input.Validation.CURRENCY, "*Price is required", "*Price must be in decimal format");
		inputs.add(input);
		input = new Text(SEWER_GUARD_PRICE, "Price per SewerGard", true, Input.Validation.CURRENCY, "*Price is required", "*Price must be in decimal format");
		inputs.add(input);
		input = new Text(SG_DURATION, "SG Duration", true, Input.Validation.INTEGER, "*SG duration is required", "*SG duration must be a number");
		inputs.add(input);
		input = new Text(RADON_PRICE, "Price per Radon Protection Plan", true, Input.Validation.CURRENCY, "*Price is required", "*Price must be in decimal format");
		inputs.add(input);
		input = new Text(MOLDSAFE_PRICE, "Price per MoldSafe", true, Input.Validation.CURRENCY, "*Price is required", "*Price must be in decimal format");
		inputs.add(input);
		input = new Text(MS_DURATION, "MS Duration", true, Input.Validation.INTEGER, "*MS duration is required", "*MS duration must be a number");
		inputs.add(input);
		input = new Text(ROOF_PROTECTION_PLAN_PRICe, "Price per Roof Protection Plan", true, Input.Validation.CURRENCY, "*Price is required", "*Price must be in decimal format");
		inputs.add(input);
		input = new Text(BUY_BACK_GUARANTEE_PRICE, "Price per Buy Back Guarantee", true, Input.Validation.CURRENCY, "*Price is required", "*Price must be in decimal format");
		inputs.add(input);	
		input = new Text(TERMITE_PRICE, "Price per Termite Warranty", true, Input.Validation.CURRENCY, "*Price per termite warranty is required", "*Price must be in decimal format");
		inputs.add(input);
		input = new Text(TPP_DURATION, "TPP Duration", true, Input.Validation.INTEGER, "*TPP duration is required", "*TPP duration must be a number");
		inputs.add(input);
		input = new Text(EXTENDED_TERMITE_PRICE, "Price per Extended Termite Warranty", true, Input.Validation.CURRENCY, "*Price per extended termite warranty is required", "*Price must be in decimal format");
		inputs.add(input);
		input = new Text(TOP_MARKETING_PRICE_PER_MONTH, "Price per Month TOP Marketing", true, Input.Validation.CURRENCY, "*Price per extended termite warranty is required", "*Price must be in decimal format");
		inputs.add(input);
		input = new Text(FACEBOOK_POSTING_PRICE_PER_MONTH, "Price per Month Facebook Posting", true, Input.Validation.CURRENCY, "*Price for Facebook Posting required", "*Price must be in decimal format");
		inputs.add(input);
		input = new Text(WEBHOSTING_PRICE_PER_MONTH, "Price per Month Web Hosting", true, Input.Validation.CURRENCY, "*Price for Web Hosting is required", "*Price must be in decimal format");
		inputs.add(input);
		// Elements built from a raw string add a line break or section label to the list without
		// adding a request parameter.
		inputs.add(new Element("<br/>"));
		inputs.add(new Element("Call Center Options"));
		input = new Text(CALLCENTER_MONTHLY, "Call Center Service Fee", true, Input.Validation.CURRENCY, "*Price required", "*Price must be in decimal format");
		inputs.add(input);
		input = new Text(CALLCENTER_PER_INSPECTION, "Call Center Inspection Fee", true, Input.Validation.CURRENCY, "*Price required", "*Price must be in decimal format");
		inputs.add(input);
		input = new Text(CALLCENTER_PHONE_TREE_REMOVAL, "Call Center Phone Tree Removal Fee", true, Input.Validation.CURRENCY, "*Price required", "*Price must be in decimal format");
		inputs.add(input);
		input = new Text(CALLCENTER_MIN_INSPECTIONS, "Call Center Minimum Inspections", true, Input.Validation.INTEGER, "*", "*Must be a number");
		inputs.add(input);
		input = new Text(CALLCENTER_MONTHLY_OUTBOUND_SERVICE_FEE, "Call Center Monthly Outbound Service Fee", true, Input.Validation.CURRENCY, "*Price required", "*Price must be in decimal format");
		inputs.add(input);
		input = new Text(CALLCENTER_INSPECTIONS_INCLUDED, "Call Center Inspections Included", true, Input.Validation.INTEGER, "*", "*Must be a number");
		inputs.add(input);
		inputs.add(new Element("<br/>"));
		input = new CheckBox(ENABLE_PREPAID_CONSUMER_PORTAL, "Enable Pre-Paid RecallCheks for Consumer Portal", "", "");
		inputs.add(input);
		// The prepaid fields take !isAdmin as an extra argument, matching the isAdmin guard that
		// stops setBillingSettings from saving these values for non-admins.
		input = new Text(PREPAID_RC, "Pre-Paid RecallCheks", true, Input.Validation.INTEGER, "*Pre-Paid RecallCheks required", "*Must be an integer", !isAdmin);
		inputs.add(input);
		input = new Text(PREPAID_WARRANTY, "Pre-Paid Warranties", true, Input.Validation.INTEGER, "*Value required", "*Must be an integer", !isAdmin);
		inputs.add(input);
		input = new Text(PREPAID_SEWER_GUARD, "Pre-Paid SewerGards", true, Input.Validation.INTEGER, "*Value required", "*Must be an integer", !isAdmin);
		inputs.add(input);
		input = new Text(PREPAID_RADON, "Pre-Paid Radons", true, Input.Validation.INTEGER, "*Value required", "*Must be an integer", !isAdmin);
		inputs.add(input);
		input = new Text(PREPAID_MOLDSAFE, "Pre-Paid MoldSafes", true, Input.Validation.INTEGER, "*Value required", "*Must be an integer", !isAdmin);
		inputs.add(input);
		input = new Text(PREPAID_NXT_STRUCTURAL, "Pre-Paid NXT Structural", true, Input.Validation.INTEGER, "*Value required", "*Must be an integer", !isAdmin);
		inputs.add(input);
		input = new Text(PREPAID_ROOF_PROTECTION_PLAN, "Pre-Paid Roof Protection Plans", true, Input.Validation.INTEGER, "*Value required", "*Must be an integer", !isAdmin);
		inputs.add(input);
		input = new Text(PREPAID_TERMITE, "Pre-Paid Termite Warranties", true, Input.Validation.INTEGER, "*Value required", "*Must be an integer", !isAdmin);
		inputs.add(input);
		// Invoice credits use CURRENCY validation, so decimal amounts are accepted; the "*Must be
		// an integer" message does not match the validation type used.
		input = new Text(INVOICE_CREDIT, "Invoice Credit", true, Input.Validation.CURRENCY, "*Value required", "*Must be an integer", !isAdmin);
		inputs.add(input);
		input = new Text(TOP_INVOICE_CREDIT, "TOP Invoice Credit", true, Input.Validation.CURRENCY, "*Value required", "*Must be an integer", !isAdmin);
		inputs.add(input);
		input = new CheckBox(MANAGED_WARRANTY, "Manage Warranties", "", "");
		inputs.add(input);
		input = new Text(DISTRIBUTOR_COMMISSION, "Distributor Commission", true, Input.Validation.CURRENCY, "*Distributor Commission Required", "*Commission must be in decimal format");
		inputs.add(input);	
		input = new Text(TPP_SIGNUP_COMMISSION, "Extended TPP Monthly Commission", true, Input.Validation.CURRENCY, "*TPP Commission Required", "*Commission must be in decimal format");
		inputs.add(input);
		// Not required, so a blank escrow passes validation; a non-blank value must pass DATE
		// validation.
		input = new Text(ESCROW, "Escrow", false, Input.Validation.DATE, "", "*Must be in MM/DD/YYYY format");
		inputs.add(input);
		input = new CheckBox(THIRD_PARTY_SUBMISSION_COMMISSION, "3rd Party Submission Commission", "", "");
		inputs.add(input);
		// Optional select whose blank option submits "0", followed by each integrator's name
		// mapped to its id; INTEGER validation makes sure Long.parseLong in setBillingSettings
		// gets digits.
		input = new Select(BILLED_BY, "Billed By", false, Input.Validation.INTEGER, "*Invalid Billed By Account", "*Invalid Billed by Account");
		((Select)input).getPossibleValues().put("", "0");
		((Select)input).getPossibleValues().putAll(integratorsMap);
		inputs.add(input);
		// The ALP Settings link appears only when the company has a new-leads program and the user
		// is an admin; otherwise the submit button follows Billed By directly.
		if(isLeads && isAdmin){
			inputs.add(new Element("<br/>"));
			inputs.add(new Element("<a href=\"/isg/inspectors/recallchek/ManageLeadsProgramPricing.xhtml\">ALP Settings</a>"));
		}		
		input = new Submit("submit", "Update Settings");
		inputs.add(input);
		
		return inputs;
	}
	
	/**
	 * Labels are whole percentages and submitted values are fractions: picking "20" submits "0.2",
	 * which setBillingSettings stores as 0.2f and getFormValues later returns as a Float.
	 */
	private Select getPorchBundleSelect()
	{
		Select select = new Select(PORCH_BUNDLE_DISCOUNT, "Porch Bundle Discount %", true);
		select.getPossibleValues().put("0", "0");
		select.getPossibleValues().put("5", "0.05");
		select.getPossibleValues().put("10", "0.1");
		select.getPossibleValues().put("15", "0.15");
		select.getPossibleValues().put("20", "0.2");
		return select;
	}

	/**
	 * GenericForm hook: returns the value map for a BillingSettings object and null for any other
	 * object; the class argument and request are not read.
	 */
	@Override
	protected Map<String, Object> getFormValues(Class clazz, Object object, HttpServletRequest request) {
		return (object instanceof BillingSettings) ? getFormValues((BillingSettings)object) : null; 
	}

}
