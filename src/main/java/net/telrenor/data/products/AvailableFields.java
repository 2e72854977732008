/*
 * Gathers the string keys, option lists and product catalogues shared by the property, lead and
 * claim screens, and offers three static helpers over them. The Product arrays are built once,
 * when the class is first initialized. Each array creates its own instances, so a product type
 * listed in two arrays is two separate objects. getProducts and getProduct read only the products
 * array; the narrower arrays are public fields that callers iterate directly. getPriorities
 * returns a fixed, ordered list of form keys and never reads its argument.
 */
package net.telrenor.data.products;

import java.util.ArrayList;
import java.util.List;

import net.telrenor.servlets.employees.PropertyInputConditions;

public class AvailableFields {
	
	// Service IDs
	public static final String LIMITED_WARRANTY_SERVICE_ID = "limitedWarranty";
	/**
	 * getProduct matches a product's service id against a caller's string using exact equality, so
	 * the numeric suffixes on these limited-warranty ids are part of the text that must match.
	 */
	public static final String LIMITED_WARRANTY_90_SERVICE_ID = "limitedWarranty90";
	public static final String LIMITED_WARRANTY_100_SERVICE_ID = "limitedWarranty100";
	public static final String LIMITED_WARRANTY_125_SERVICE_ID = "limitedWarranty125";
	public static final String TPP_SERVICE_ID = "termiteProtection";
	public static final String SEWER_GUARD_SERVICE_ID = "sewerGuard";
	public static final String RECALLCHEK_SERVICE_ID = "recallchek";
	public static final String RADON_SERVICE_ID = "radonProtection";
	public static final String MOLDSAFE_SERVICE_ID = "moldSafe";
	public static final String NXT_STRUCTURAL_WARRANTY_SERVICE_ID = "nxtStructuralWarranty";
	public static final String LEAD_SERVICE_ID = "inspectionLead";
	public static final String CASH_SERVICE_ID = "leadCash";
	public static final String SALE_PAYOUT_SERVICE_ID = "salePayout";
	public static final String AGENT_MARKETING_SERVICE_ID = "agentMarketing";
	public static final String HOR_SERVICE_ID = "homeOwnersResource";
	public static final String ROOF_PROTECTION_PLAN_SERVICE_ID = "roofProtectionPlan";
	public static final String BUY_BACK_GUARANTEE_SERVICE_ID = "buyBackGuarantee";
	public static final String SMART_SERVICE_ID = "smart";
	
	// Product availability
	public static final Product[] products = new Product[]{new RecallChek(), new LimitedWarranty(), new SewerGuard(), new MoldSafe(), new NXTStructuralWarranty(), new TermiteProtectionPlan(),new RadonProtectionPlan(),new RoofProtectionPlan(), new Lead(),new HomeOwnersResource(),new BuyBackGuarantee(),new SMART()};
	/**
	 * Compared with products, this list adds LeadCash and SalePayout and leaves out Lead,
	 * HomeOwnersResource and SMART. Because getProduct scans only products, the LeadCash and
	 * SalePayout instances here are never returned by it.
	 */
	public static final Product[] leadsProgramProducts = new Product[]{new RecallChek(), new LimitedWarranty(), new TermiteProtectionPlan(),new RadonProtectionPlan(), new SewerGuard(), new MoldSafe(),new RoofProtectionPlan(), new LeadCash(),new SalePayout(), new BuyBackGuarantee(), new NXTStructuralWarranty()};
	/**
	 * These eight entries are products without RecallChek, Lead, HomeOwnersResource and
	 * BuyBackGuarantee. They are new objects, not the ones held in products.
	 */
	public static final Product[] policyProducts = new Product[]{new LimitedWarranty(), new TermiteProtectionPlan(),new RadonProtectionPlan(), new SewerGuard(), new MoldSafe(), new NXTStructuralWarranty(), new RoofProtectionPlan(), new SMART()};
	/**
	 * Each of these seven product types also appears in products. Being separate instances, they
	 * are not the objects getProduct returns.
	 */
	public static final Product[] fullPackageProducts = new Product[]{new RecallChek(), new LimitedWarranty(), new SewerGuard(), new MoldSafe(), new TermiteProtectionPlan(), new RadonProtectionPlan(), new Lead()};
	
	// Property identification fields
	public static final String PROPERTY_ID = "propertyId";
	public static final String EXISTING_PROPERTIES = "existingProperties";
	public static final String AUTO_COMPLETE_ARRAYS = "autoCompleteArrays";
	
	// Property fields
	public static final String RESIDENTIAL_COMMERCIAL = "residentialOrCommercial";
	public static final String NEW_HOME_CONSTRUCTION = "newHomeConstruction";
	public static final String SQUARE_FOOTAGE = "squareFootage";
	public static final String INSPECTOR_NAME = "inspectorName";
	public static final String CLIENT_FIRST_NAME = "clientFirstName";
	public static final String CLIENT_LAST_NAME = "clientLastName";
	public static final String PHONE_NUMBER = "clientPhoneNumber";
	public static final String CLIENT_EMAIL = "clientEmail";
	public static final String ADDRESS = "address";
	public static final String CITY = "city";
	public static final String STATE = "state";
	public static final String ZIPCODE = "zipcode";
	public static final String COUNTRY = "country";
	public static final String INSPECTION_DATE = "inspectionDate";
	public static final String INSPECTION_START_TIME = "inspectionStartTime";
	public static final String CLOSING_DATE = "closingDate";
	public static final String LIMITED_WARRANTY_EXPIRATION_DATE = "limitedWarrantyExpirationDate";
	public static final String SEWERGARD_EXPIRATION_DATE = "sewerGardExpirationDate";
	public static final String TPP_EXPIRATION_DATE = "tppExpirationDate";
	/**
	 * Several constant names differ from their text: this key is "moldExpirationDate". Code must
	 * use the constant, not a name derived from it.
	 */
	public static final String MOLDSAFE_EXPIRATION_DATE = "moldExpirationDate";
	public static final String NXT_STRUCTURAL_WARRANTY_EXPIRATION_DATE = "nxtStructuralWarrantyExpirationDate";
	public static final String NXT_STRUCTURAL_WARRANTY_TIER = "nxtStructuralWarrantyTier";
	/**
	 * RPP_EXPIRATION_DATE and ROOF_PROTECTION_PLAN_EXPIRATION_DATE are two distinct keys, and
	 * getPriorities lists both.
	 */
	public static final String RPP_EXPIRATION_DATE = "rppExpirationDate";
	public static final String ROOF_PROTECTION_PLAN_EXPIRATION_DATE = "roofProtectionPlanExpirationDate";
	public static final String HOME_PHOTO = "homePhoto";
	public static final String SERVICE_FOR = "serviceFor";
	public static final String SERVICE_LABEL = "serviceLabel";
	public static final String SERVICE_MODIFIER = "serviceModifier";
	/**
	 * Buyer and Seller are values stored under SERVICE_FOR, not keys. Unlike the keys around them,
	 * they start with a capital letter.
	 */
	public static final String SERVICE_FOR_BUYER = "Buyer";
	public static final String SERVICE_FOR_SELLER = "Seller";
	public static final String VALIDATED = "validated";
	public static final String SEWER_SCOPE = "sewerScope";
	public static final String SELLERS_FIRST_NAME = "sellersFirstName";
	public static final String SELLERS_LAST_NAME = "sellersLastName";
	public static final String SELLERS_EMAIL = "sellersEmail";
	public static final String SELLERS_PHONE_NUMBER = "sellersPhoneNumber";
	public static final String NXT_SELLERS_REGISTRATION_DATE = "nxtSellersRegistrationDate";
	public static final String BUYERS_AGENT_EMAIL = "buyersAgentEmail";
	public static final String SELLERS_AGENT_EMAIL = "sellersAgentEmail";
	public static final String BUYERS_ATTORNEY_EMAIL = "buyersAttorneyEmail";
	public static final String SELLERS_ATTORNEY_EMAIL = "sellersAttorneyEmail";
	public static final String OTHER_EMAIL = "otherEmail";
	
	// Appliance fields
	public static final String NUM_APPLIANCE = "numAppliance";
	public static final String APPLIANCE = "appliance";
	public static final String MAKE = "make";
	public static final String MODEL = "model";
	public static final String SERIAL = "serial";
	public static final String NOTES = "notes";
	public static final String PROPERTY_NOTES = "propertyNotes";
	public static final String APPLIANCE_PHOTO = "appliancePhoto";
	public static final String SELECT_RESULT = "selectResult";
	public static final String MATCH_STRENGTH = "matchStrength";
	
	// Campaign fields
	public static final String PROMO = "promo";
	
	// Inspector Fields
	public static final String ALTERNATE_PHONE_NUMBER = "alternateClientPhoneNumber";
	
	// Inspection Lead fields
	public static final String LEAD_NOTES = "leadNotes";
	/**
	 * This key is separate from NOTES_TABLE, so lead notes and property notes do not share an
	 * entry.
	 */
	public static final String LEAD_NOTES_TABLE = "leadNotesTable";
	public static final String LEAD_CALL_EVENTS = "leadCallEvents";
	public static final String AVAILABLE_PRODUCTS = "availableProducts";
	public static final String PURCHASED_PRODUCTS = "purchasedProducts";
	public static final String ASSIGNED_TO = "assignedTo";
	public static final String ASSIGNED_ON = "assignedOn";
	public static final String LEAD_RECIPIENT = "leadRecipient";
	public static final String DISPOSITION = "disposition";
	public static final String CALLBACK_DATE = "callBackDate";
	public static final String LEAD_PAID = "leadPaid";
	public static final String LEAD_PAYOUT = "leadPayout";
	public static final String INSPECTION_SURVEY = "inspectionSurvey";
	public static final String INSPECTION_NOTES = "inspectionNotes";
	
	public static final String ALARM_EQUIPMENT = "alarmEquipment";
	
	public static final String MORE_APPLIANCES = "moreAppliances";
	public static final String CLEAR_APPLIANCES = "clearAppliances";
	
	public static final String SHOW_HIDE_SN = "showHideSN";
	public static final String SHOW_HIDE_NOTES = "showHideNotes";
	public static final String SHOW_HIDE_IMAGES = "showHideImages";
	public static final String NOTES_TABLE = "notesTable";
	public static final String TIMESTAMP = "timestamp";
	
	public static final String SEARCH_RECALLS = "searchRecalls";
	public static final String UPDATE_AND_SEND = "updateAndSendProperty";
	public static final String SAVE_UPDATE = "saveUpdateProperty";
	
	// HOR Fields
	
	public static final String CLAIM_ID = "claimId";
	public static final String CLAIM_NUMBER = "claimNumber";
	public static final String POLICY_START_DATE = "policyStartDate";
	public static final String POLICY_END_DATE = "policyEndDate";
	public static final String CLAIM_DATE = "claimDate";
	public static final String CLAIM_STATUS = "claimStatus";
	public static final String EXISTED_CLAIM_STATUS = "existedClaimStatus";
	public static final String RECEIPT_METHOD = "receiptMethod";
	public static final String CREATED_ON = "createdOn";
	/**
	 * The text is "closedDate", so a lookup using "closedOn" finds nothing.
	 */
	public static final String CLOSED_ON = "closedDate";
	public static final String CREATED_BY = "createdBy";
	public static final String CHANGED_BY = "changedBy";
	public static final String MAILING_ADDRESS = "mailingAddress";
	public static final String MAILING_CITY = "mailingCity";
	public static final String MAILING_STATE = "mailingState";
	public static final String MAILING_ZIPCODE = "mailingZipCode";
	public static final String SAME_AS_CLAIM = "sameAsClaim";
	public static final String FIRST_NOTICED = "firstNoticed";
	public static final String FINAL_WALKTHROUGH = "finalWalkthrough";
	public static final String APPARENT_AT_WALKTHROUGH = "apparentAtWalkThrough";
	public static final String HOME_WARRANTY = "homeWarranty";
	public static final String HOME_WARRANTY_COMPANY = "homeWarrantyCompany";
	public static final String HOME_WARRANTY_DEDUCTIBLE = "homeWarrantyDeductible";
	public static final String OCCUPIED = "occupied";
	public static final String BANK_OWNED = "bankOwned";
	public static final String SOLD_AS_IS = "soldAsIs";
	public static final String INSPECTION_REPORT = "inspectionReport";
	public static final String SELLERS_DISCLOSURE = "sellersDisclosure";
	public static final String SELLERS_DISCLOSURE_FILE = "sellersDisclosureFile";
	public static final String WRITTEN_NOTICE = "writtenNotice";
	public static final String WRITTEN_NOTICE_FILE = "writtenNoticeFile";
	public static final String ESTIMATE = "estimate";
	public static final String ESTIMATE_FILE = "estimateFile";
	public static final String ESTIMATE_CONTRACTOR = "estimateContractor";
	public static final String ESTIMATE_GROSS_TOTAL = "estimateGrossTotal";
	public static final String ESTIMATE_DIAGNOSIS = "estimateDiagnosis";
	public static final String ESTIMATE_WORK_PERFORMED = "estimateWorkPerformed";
	public static final String ESTIMATE_CONTRACTOR_EXISTING = "estimateContractorExisting";
	public static final String SUPPORTING_FILE = "supportingFile";

	public static final int MAX_ESTIMATES = 4;
	
	public static final String COMPLAINT_FILE = "complaintFile";
	
	public static final String CLAIM_SYSTEM = "claimSystem";
	public static final String CLAIM_SYSTEM_GROUP = "systemGroup";
	public static final String DIAGNOSIS = "diagnosis";
	public static final String MFG_DATE = "mfgDate";
	public static final String APPLIANCE_AGE = "applianceAge";
	public static final String RESPONSE_TO_CLIENT = "responseToClient";
	public static final String NOTES_AND_RESPONSE = "notesAndResponses";
	public static final String AMOUNT_REQUESTED = "amountRequested";
	public static final String AMOUNT_APPROVED = "amountApproved";
	public static final String APPROVED_DATE = "approvedDate";
	public static final String APPROVED_BY = "approvedBy";
	public static final String FINAL_APPROVAL_DATE = "finalApprovalDate";
	public static final String PAY_TO = "payTo";
	public static final String CHECK_NUMBER = "checkNumber";
	public static final String CHECK_DATE = "checkDate";
	public static final String CHECK_SENT = "checkSent";
	public static final String PROCESSED_DATE = "processedDate";
	
	public static final String OUTCOME_RESPONSE_SELECT = "outcomeResponseSelect";
	public static final String OUTCOME_RESPONSE = "outcomeResponse";
	
	/**
	 * Capitalized answer values, in the same style as SERVICE_FOR_BUYER, rather than keys.
	 */
	public static final String YES = "Yes";
	public static final String NO = "No";
	
	public static final String RWS_INSURANCE_CLAIM = "rwsInsuranceClaim";
	
	/**
	 * The leading $ sets these four apart from every key above, none of which starts with $, so
	 * none can equal a field key.
	 */
	public static final String APPLIANCE_AGE_KEY = "$APPLIANCE_AGE";
	public static final String AMOUNT_APPROVED_KEY = "$AMOUNT_APPROVED";
	public static final String AMOUNT_REQUESTED_KEY = "$AMOUNT_REQUESTED";
	public static final String POLICY_EXPIRATION_KEY = "$POLICY_EXPIRATION";
	
	public static final String DROP_OFF = "Drop-Off";
	public static final String EMAIL = "Email";
	public static final String FAX = "Fax";
	public static final String ONLINE_FORM = "Online Form";
	public static final String MAIL = "Mail";
	public static final String PHONE = "Phone";
	
	/**
	 * Holds an empty entry first, then six receipt methods in alphabetical order of their text,
	 * for a total of seven.
	 */
	public static final String[] receiptMethods = {
		"", DROP_OFF, EMAIL, FAX, MAIL, ONLINE_FORM, PHONE
	};
	
	public static final String APPROVED_PENDING_PAYMENT = "Approved Pending Payment";
	public static final String REVIEWED_PENDING_APPROVAL = "Reviewed - Pending Approval";
	public static final String CANCELLED = "Cancelled";
	public static final String CLOSED = "Closed";
	public static final String DENIED = "Denied";
	public static final String INCOMPLETE_SUBMISSION = "Incomplete Submission";
	public static final String ONLINE_SUBMISSION = "Online Submission";
	public static final String PENDING_ENTRY = "Pending Entry";
	public static final String PENDING_REVIEW = "Pending Review";
	public static final String PRELIMINARY_INFO_COLLECTION = "Preliminary Info Collection";
	public static final String LEGAL_CASE = "Legal Case";
	public static final String SPECIAL_ESCALATION = "Special Escalation";
	public static final String SUPERVISOR_EXPEDITE = "Supervisor/Expedite";
	public static final String DUPLICATE = "Duplicate";
	public static final String NON_RESPONSIVE = "Non-Responsive";
	
	/**
	 * These two labels are not statuses. Neither appears in claimsStatus, openClaimStatuses or
	 * closedClaimStatuses.
	 */
	public static final String CLAIM_STATUS_OPTIONS_OPEN = "(Open Claim Statuses)";
	public static final String CLAIM_STATUS_OPTIONS_CLOSED = "(Closed Claim Statuses)";
	
	/**
	 * Lists all fifteen statuses, sorted alphabetically by their text.
	 */
	public static final String[] claimsStatus = {
		APPROVED_PENDING_PAYMENT, CANCELLED, CLOSED, DENIED, DUPLICATE, INCOMPLETE_SUBMISSION, LEGAL_CASE, NON_RESPONSIVE, ONLINE_SUBMISSION, PENDING_ENTRY, PENDING_REVIEW, PRELIMINARY_INFO_COLLECTION, REVIEWED_PENDING_APPROVAL, SPECIAL_ESCALATION, SUPERVISOR_EXPEDITE
	};
	
	/**
	 * The ten open statuses here and the five closed ones below split claimsStatus exactly, with
	 * no overlap and nothing left out. To keep that split, a new status added to claimsStatus goes
	 * into exactly one of these two arrays.
	 */
	public static final String[] openClaimStatuses = {
		APPROVED_PENDING_PAYMENT, REVIEWED_PENDING_APPROVAL, INCOMPLETE_SUBMISSION, ONLINE_SUBMISSION, PENDING_ENTRY, PENDING_REVIEW, PRELIMINARY_INFO_COLLECTION, LEGAL_CASE, SPECIAL_ESCALATION, SUPERVISOR_EXPEDITE
	};
	
	/**
	 * A status counts as closed only by appearing here. For example, DUPLICATE is closed while
	 * LEGAL_CASE is open.
	 */
	public static final String[] closedClaimStatuses = {
		CANCELLED, CLOSED, DENIED, DUPLICATE, NON_RESPONSIVE
	};
	
	/**
	 * Holds a single option, so any choice built from it has one entry.
	 */
	public static final String[] claimSystemGroupOptions = {"HVAC"};
	
	
	
	/**
	 * PROPERTY_TYPE is the key; the two constants after it are the values it can take.
	 */
	public static final String PROPERTY_TYPE = "propertyType";
	public static final String SINGLE_FAMILY_DETACHED = "Single-Family Detached";
	public static final String CONDOMINIUM = "Condominium";
	
	/* INSPECTOR INTERFACE */
	public static List<String> getPriorities(PropertyInputConditions propertyInputConditions){
		// Setting up the defaults
		List<String> priorities = new ArrayList<String>();
		// Builds a new list on each call, so a caller can reorder or trim it without affecting the
		// next caller. The argument is never read, so every call yields the same order.
		priorities.add("confirmationNumber");
		// Except "confirmationNumber", which has no constant in this class, each entry is a
		// literal equal to a constant above; for example, "zipcode" is ZIPCODE. If a constant's
		// text changes, the matching literal here must change too.
		priorities.add("propertyId");
		priorities.add("numAppliance");
		priorities.add("clientFirstName");
		priorities.add("clientLastName");
		priorities.add("address");
		priorities.add("zipcode");
		priorities.add("city");
		priorities.add("state");
		priorities.add("clientPhoneNumber");
		priorities.add("alternateClientPhoneNumber");
		priorities.add("clientEmail");
		priorities.add("buyersAgentEmail");
		priorities.add("sellersAgentEmail");
		priorities.add("buyersAttorneyEmail");
		priorities.add("sellersAttorneyEmail");
		priorities.add("otherEmail");
		priorities.add("inspectorName");
		priorities.add("inspectionDate");
		priorities.add("inspectionStartTime");
		priorities.add("closingDate");
		priorities.add("limitedWarrantyExpirationDate");
		priorities.add("sewerGardExpirationDate");
		priorities.add("moldExpirationDate");
		priorities.add("nxtStructuralWarrantyExpirationDate");
		priorities.add("sellersFirstName");
		priorities.add("sellersLastName");
		priorities.add("sellersEmail");
		priorities.add("sellersPhoneNumber");
		priorities.add("nxtSellersRegistrationDate");
		priorities.add("roofProtectionPlanExpirationDate");
		// Both roof-plan expiration keys are listed, in this order:
		// roofProtectionPlanExpirationDate first, then rppExpirationDate.
		priorities.add("rppExpirationDate");
		priorities.add("tppExpirationDate");
		priorities.add("squareFootage");
		priorities.add("nxtStructuralWarrantyTier");
		priorities.add("alarmEquipment");
		priorities.add("serviceFor");
		priorities.add("validated");
		priorities.add("rwsInsuranceClaim");
		priorities.add("homePhoto");
		priorities.add("leadRecipient");
		priorities.add("assignedTo");
		priorities.add("disposition");
		priorities.add("callBackDate");
		priorities.add("leadPaid");
		priorities.add("leadPayout");
		priorities.add("inspectionSurvey");
		priorities.add("inspectionNotes");
		priorities.add("leadCallEvents");
		priorities.add("availableProducts");
		priorities.add("purchasedProducts");
		priorities.add("leadNotesTable");
		priorities.add("leadNotes");
		priorities.add("propertyNotes");
		// The appliance key is added last, so it always sits at the end of the 55 entries.
		priorities.add("appliance");
		return priorities;
	}
	
	public static List<Product> getProducts(){
		// Copies references from products into a new ArrayList. The list can be resized or
		// reordered without touching the array, but its elements are the same shared Product
		// objects.
		List<Product> productsList = new ArrayList<Product>();
		for(Product product : products){
			productsList.add(product);	
		}
		return productsList;
	}
	
	public static Product getProduct(String serviceId){
		Product product = null;
		// Scans the array in order and stops at the first match. If two products reported the same
		// id, the earlier one in products would win.
		for(Product availableProduct : products){
			// Only products is scanned. AgentMarketing is not among its instances, and neither are
			// the LeadCash and SalePayout instances, so they are never the result.
			if(availableProduct.getServiceId().equals(serviceId)){
				product = availableProduct;
				break;
			}
		}
		// Returns null when no id matched, so callers must check the result before using it. A
		// match is the shared instance from the array, not a copy.
		return product;
	}
}
