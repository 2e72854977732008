/*
 * Handles an admin form that uploads up to two Excel workbooks, one of lead status reports and one
 * of product sales, and applies each row to stored residential properties and their leads. GET
 * shows the generic form; POST validates it, opens one persistence session, processes the
 * invalid-leads workbook before the sales workbook, and closes the session. Each row produces one
 * numbered HTML line, written and flushed to the response as it is handled, so progress streams to
 * the browser. The static product map and getProductKey turn a sale row's opportunity and provider
 * into a product id. locateProperty finds the sale's property, and the commission rules are then
 * applied before the sale is added to the lead.
 */
package net.telrenor.servlets.admin.leads;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jxl.read.biff.BiffException;

import net.telrenor.data.ResidentialProperty;
import net.telrenor.data.alarmleads.LeadCallEvent;
import net.telrenor.data.alarmleads.LeadProduct;
import net.telrenor.data.alarmleads.LeadProductSale;
import net.telrenor.data.products.Lead;
import net.telrenor.users.User;
import net.rws.common.FormatUtility;
import net.rws.common.ValidationUtility;
import net.rws.common.data.PersistenceInterface;
import net.rws.common.html.DatePicker;
import net.rws.common.html.Element;
import net.rws.common.html.File;
import net.rws.common.html.Input;
import net.rws.common.html.Submit;
import net.rws.common.servlets.GenericForm;
import net.rws.common.util.DatabaseRoutines;
import net.rws.common.util.GenericExcelReader;
import net.rws.common.util.SearchCriteria;

import org.apache.log4j.Logger;

public class UploadLeadStatusReports extends GenericForm{
	private static Logger log = Logger.getLogger(UploadLeadStatusReports.class);
	private static final String FORM_ACTION = "/isg/admin/leads/UploadLeadStatusReports";
	private static final String FORM_NAME = "UploadLeadStatusReports";
	private static final String HEADER = "Upload Lead Status Reports";
	private static final String INVALIDS = "invalids";
	private static final String SALES = "sales";
	private static final String SALES_DATE = "saleDate";
	private static final String WRONG_NUMBER = "Wrong Number";
	private static final String BAD_CONTACT_INFO = "Bad Contact Info";
	private static final String DISCONNECTED = "Disconnected";
	private static final String AGENTS_NUMBER = "Agent's Number";
	private static final String NO_PHONE_NUMBER = "No Phone Number Available";
	public static final String GENERIC_INTERNET = "Internet";
	public static final String GENERIC_CABLE = "Cable";
	private static final String GENERIC_PHONE = "Phone";
	private static final String GENERIC_ALARM = "Alarm";
	public static final String DIRECT_TV = "TV - DIRECTV";
	/**
	 * Built once when the class loads; the key constants it uses are compile-time constants, so
	 * they already hold their values here. Keys must match what getProductKey returns.
	 */
	private static Map<String,Long> productMapping = getProductMapping();
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// With no values or input conditions, the form renders empty.
		setRequiredAttributes(request, null, FORM_ACTION, FORM_NAME, HEADER);
		setInputsAttribute(request, null);
		request.getRequestDispatcher("/GenericForm.fjsp").forward(request, response);
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		Map<String, String> errors = new HashMap<String,String>();
		Map<String, Object> values = getValuesMap(request, errors);
		PersistenceInterface pi = null;
		byte[] invalidLeads = null;
		byte[] salesLeads = null;
		String description = "";
		Date salesDate = null;
		
		// Rule checks on the posted values are merged into any errors getValuesMap already
		// recorded; only an empty map leads to processing.
		errors.putAll(validateInput(values, null));
		
		if(errors.size() == 0){
			// Set before the first getWriter call, because the charset only applies to a writer
			// obtained afterwards.
			response.setContentType("text/html;charset=UTF-8");
			try{
				pi = new PersistenceInterface("recalls");

				// File inputs arrive under the element name plus "fileBytes"; if the key is
				// absent, that workbook is skipped.
				invalidLeads = (values.containsKey(INVALIDS + "fileBytes") ? (byte[])values.get(INVALIDS + "fileBytes") : null);
				salesLeads = (values.containsKey(SALES + "fileBytes") ? (byte[])values.get(SALES + "fileBytes") : null);
				// Parsed even when no sales file is sent, because the date picker is part of every
				// submission.
				salesDate = FormatUtility.getDateFromField((String)values.get(SALES_DATE));
				// Invalid leads run first. Both calls share one try block, so a BiffException from
				// the first workbook means the sales workbook is never read. Rows already streamed
				// stay on the page.
				if(invalidLeads != null){
					handleInvalidLeads(response.getWriter(), pi, invalidLeads);
				}
				
				if(salesLeads != null){
					handleSalesLeads(response.getWriter(), pi, salesLeads, salesDate);
				}
			}catch(BiffException e){
				log.error(e,e);
				errors.put("error", e.getMessage());
				response.getWriter().write("<span style=\"color:red\">Could not read the uploaded file as an Excel workbook: " + escapeHtml(e.getMessage()) + "</span><br/>");
			}finally{
				if(pi != null){
					pi.close();
				}
			}
			
			
			// Written after any streamed rows or the read error, then the writer is closed, so
			// nothing more can be sent.
			response.getWriter().write("Finished! = <a href=\"" + FORM_ACTION + "\">Upload FC Reports</a>");
			response.getWriter().flush();
			response.getWriter().close();
		}else{
			request.setAttribute("error", errors);
			setValuesAttribute(request, values);
			setRequiredAttributes(request, null, FORM_ACTION, FORM_NAME, HEADER);
			setInputsAttribute(request, null);
			request.getRequestDispatcher("/GenericForm.fjsp").forward(request, response);
		}
	}
	
	/**
	 * Only "TV" is remapped: "TV" with provider "DTV" gives DIRECT_TV, and "TV" with any other or
	 * null provider gives "Cable". Any other name passes through unchanged, for example "Internet"
	 * stays "Internet". A null name returns null, which the product map does not contain.
	 */
	private String getProductKey(String opportunityName, String provider){
		String productKey = opportunityName;
		if("TV".equals(opportunityName)){
			if("DTV".equals(provider)){
				productKey = DIRECT_TV;
			}else{
				productKey = GENERIC_CABLE;
			}
		}
		
		return productKey;
	}
	
	/**
	 * Reads rows keyed by header text and handles each row through one if/else chain. The chain
	 * order matters: mapping, property, lead, duplicate in this upload, sale already on the lead,
	 * then add.
	 */
	private void handleSalesLeads(PrintWriter writer, PersistenceInterface pi, byte[] salesLeads, Date salesDate) throws BiffException, IOException{
		GenericExcelReader reader = new GenericExcelReader();
		List<Map<String,String>> rows = reader.getRowMaps(salesLeads);
		String leadId, phoneNumber, email, productKey, opportunityName, provider, output, propertyProductString;
		List<String> addedProducts = new ArrayList<String>();
		long productId;
		int total = rows.size();
		int i = 1;
		
		for(Map<String,String> row : rows){
			output = "";
			leadId = row.get("LEAD ID");
			phoneNumber = row.get("PHONE");
			email = row.get("EMAIL");
			opportunityName = row.get("OPPORTUNITY NAME");
			provider = row.get("PROVIDER");
			productKey = getProductKey(opportunityName, provider);
			ResidentialProperty property = locateProperty(pi,leadId,email,phoneNumber);
			
			// 0 marks a missing mapping, so an unknown product is reported before any property
			// lookup result is considered.
			productId = productMapping.containsKey(productKey) ? productMapping.get(productKey) : 0;
			// Uses the sheet's lead id for the same-upload duplicate check against addedProducts.
			propertyProductString = leadId + " - " + productId;
			if(productId == 0){
				log.warn("No product mapping for " + productKey + " sold on property " + leadId);
				output = "<span style=\"color:red\">No product mapping for product sale " + escapeHtml(productKey) + " on property " + escapeHtml(leadId) + "</span><br/>";
			}else if(property == null){
				log.warn("No property found for product sale " + productKey + " on property " + leadId + " - " + email + " - " + phoneNumber);
				output = "<span style=\"color:red\">No property found for product sale " + escapeHtml(productKey) + " on property " + escapeHtml(leadId) + " - " + escapeHtml(email) + " - " + escapeHtml(phoneNumber) + "</span><br/>";
			}else if(property.getLead() == null){
				log.warn("No lead found for product sale " + productKey + " on property " + leadId);
				output = "<span style=\"color:red\">No lead found for product sale " + escapeHtml(productKey) + " on property " + escapeHtml(leadId) + "</span><br/>";
			}else if(addedProducts.contains(propertyProductString)){
				log.info("Product sale " + productKey + " on property " + leadId + " has already been logged");
				output = "<span style=\"color:red\">Product sale " + escapeHtml(productKey) + " on property " + escapeHtml(leadId) + " has already been logged</span><br>";
			}else if(doesLeadHaveProductSale(property.getLead(), productId)){
				log.info("Product sale " + productKey + " on property " + leadId + " has already been logged");
				output = "<span style=\"color:red\">Product sale " + escapeHtml(productKey) + " on property " + escapeHtml(leadId) + " has already been logged</span><br>";
			}else{
				log.info("Adding product sale " + productKey + " to property " + leadId);
				LeadProductSale sale = new LeadProductSale();
				LeadProduct product = DatabaseRoutines.getObjectById(pi, productId, LeadProduct.class);
				User user = new User();
				boolean isConcierge = "Concierge".equals(property.getCompany().getCompanyPreferences().getPreferences().get("leadType"));
				// Every sale is attributed to this fixed user id; the User object carries only
				// that id.
				user.setId(1161L);
				
				sale.setCloseDate(salesDate);
				sale.setSoldBy(user);
				
				sale.setProductSold(product);
				// Starts from the product's inspector commission, then the first matching rule
				// below overrides it. A non-Concierge lead type gives 0. For Concierge: company
				// 1665 selling DIRECT_TV gives 150, company 97854259 selling DIRECT_TV gives 0,
				// and that new-leads program or a Canadian zipcode gives 0. Otherwise the
				// product's value stays, for example a Concierge Internet sale in a US zipcode.
				sale.setInspectorCommission(product.getInspectorCommission());
				sale.setRwsCommission(product.getRwsCommission());
				if(!isConcierge){
					sale.setInspectorCommission(0.0F);
				}else if(property.getCompany().getId() == 1665L && DIRECT_TV.equals(productKey)){
					sale.setInspectorCommission(150.0F);
				}else if(97854259L == property.getCompany().getId() && DIRECT_TV.equals(productKey)){
					sale.setInspectorCommission(0.0F);
				}else if(128302708L == property.getNewLeadsProgram().getId() || ValidationUtility.isValidZipcodeCanadian(property.getZipcode())){
					sale.setInspectorCommission(0.0F);
				}
				
				// Only products whose type is "Alarm" mark the lead as Sold; other product sales
				// leave the disposition unchanged.
				if("Alarm".equals(product.getProductType())){
					property.getLead().setDisposition(LeadCallEvent.Disposition.Sold);
				}
				// Rebuilt with the stored property id, which can differ from the sheet's lead id
				// when the property was found by email or phone.
				propertyProductString = property.getId() + " - " + productId;
				property.getLead().getPurchasedItems().add(sale);
				addedProducts.add(propertyProductString);
				output = "Adding product sale " + propertyProductString + " with inspector commission " + sale.getInspectorCommission() + "<br/>";
			}
			
			// Prefixes the row's position, for example "3/10: ", before streaming the line.
			output = i + "/" + total + ": " + output;
			writer.write(output);
			writer.flush();
			i++;
		}
	}
	
	/**
	 * A null value becomes the text "null" through String.valueOf. Example: a<b&c becomes
	 * a&lt;b&amp;c.
	 */
	private static String escapeHtml(String value){
		// The builder starts at the input length and grows as entities lengthen the output.
		String text = String.valueOf(value);
		StringBuilder sb = new StringBuilder(text.length());
		for(int c = 0; c < text.length(); c++){
			char ch = text.charAt(c);
			switch(ch){
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(ch);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Stops at the first purchased item whose product id matches; an empty list returns false.
	 */
	private boolean doesLeadHaveProductSale(Lead lead, long productId){
		boolean hasProductSale = false;
		
		for(LeadProductSale sale : lead.getPurchasedItems()){
			hasProductSale = sale.getProductSold().getId() == productId;
			if(hasProductSale){
				break;
			}
		}
		
		return hasProductSale;
	}
	
	/**
	 * Finds properties only by a numeric lead id, with no email or phone fallback. A non-numeric
	 * id counts as not found.
	 */
	private void handleInvalidLeads(PrintWriter writer, PersistenceInterface pi, byte[] invalidLeads) throws BiffException, IOException{
		GenericExcelReader reader = new GenericExcelReader();
		List<Map<String,String>> rows = reader.getRowMaps(invalidLeads);
		String leadId, disposition, output;
		ResidentialProperty property;
		int total = rows.size();
		int i = 1;
		
		for(Map<String,String> row : rows){
			output = "";
			leadId = row.get("LEAD ID");
			disposition = row.get("LEAD STATUS");
			property = ValidationUtility.isValidLong(leadId) ? DatabaseRoutines.getObjectById(pi, Long.parseLong(leadId), ResidentialProperty.class) : null;
			
			if(property == null){
				log.warn("No property found for id " + leadId);
				output += "<span style=\"color: red\">No Property found for Id " + leadId + "</span><br/>";
			}else if(property.getLead() == null){
				log.warn("No lead found for property " + leadId + "");
				output += "<span style=\"color: red\">No Lead found for Property " + leadId + "</span><br/>";
			}else if(property.getLead().getDisposition() != null && (property.getLead().getDisposition().isInvalid() || LeadCallEvent.Disposition.Email_Opt_Out.equals(property.getLead().getDisposition()))){
				log.info("Lead for property " + leadId + " is already set to an invalid disposition: " + property.getLead().getDisposition());
				output = "Lead for property " + leadId + " is already set to an invalid disposition: " + property.getLead().getDisposition() + "<br>";
			}else if(WRONG_NUMBER.equals(disposition)){
				property.getLead().setDisposition(LeadCallEvent.Disposition.Wrong_Number);
				output = "Setting lead " + leadId + " to " + WRONG_NUMBER + "<br/>";
			}else if(DISCONNECTED.equals(disposition)){
				property.getLead().setDisposition(LeadCallEvent.Disposition.Disconnected);
				output = "Setting lead " + leadId + " to " + DISCONNECTED + "<br/>";
			}else if(AGENTS_NUMBER.equals(disposition)){
				property.getLead().setDisposition(LeadCallEvent.Disposition.Agent_Phone_Number);
				output = "Setting lead " + leadId + " to Agent Phone Number<br/>";
			}else if(BAD_CONTACT_INFO.equals(disposition)){
				// "Bad Contact Info" is stored and reported the same way as "Wrong Number".
				property.getLead().setDisposition(LeadCallEvent.Disposition.Wrong_Number);
				output = "Setting lead " + leadId + " to " + WRONG_NUMBER + "<br/>";
			}else if(NO_PHONE_NUMBER.equals(disposition)){
				// Keeps the disposition and marks the lead not valid instead.
				property.getLead().setValid(false);
				output = "Setting lead " + leadId + " to not valid: No Phone Number<br/>";
			}else{
				log.error("Could not match disposition " + disposition + " for Lead for Property " + leadId);
				output = "<span style=\"color: red\">Could not match disposition " + escapeHtml(disposition) + " for Property " + escapeHtml(leadId) + "</span><br/>";
			}
			
			// The counter is bumped after the prefix is built, so numbering matches the sales
			// loop.
			output = i + "/" + total + ": " + output;
			i++;
			writer.write(output);
			writer.flush();
		}
	}

	/**
	 * Always returns null; the form has no stored object to fill values from.
	 */
	@Override
	protected Map<String, Object> getFormValues(Class clazz, Object object,
			HttpServletRequest request) {
		return null;
	}

	/**
	 * The element names are the keys doPost reads back: INVALIDS and SALES with the "fileBytes"
	 * suffix, and SALES_DATE.
	 */
	@Override
	protected List<Element> getPossibleElements(Object inputConditions) {
		List<Element> elements = new ArrayList<Element>();
		
		elements.add(new File(INVALIDS,"Invalid Leads",false,Input.Validation.EXCEL_FILE,"*","*"));
		elements.add(new DatePicker(SALES_DATE, "Sales Date",true,"*","*"));
		elements.add(new File(SALES,"Sales",false,Input.Validation.EXCEL_FILE,"*","*"));

		elements.add(new Submit("Upload Reports", "Upload Reports"));
		
		return elements;
	}
	
	/**
	 * Returns a new map on each call, so callers can change their copy without touching the static
	 * field.
	 */
	public static Map<String,Long> getProductMapping(){
		Map<String,Long> productMapping = new HashMap<String,Long>();
		
		productMapping.put(DIRECT_TV, 122700301L);
		productMapping.put(GENERIC_INTERNET, 152264814L);
		productMapping.put(GENERIC_CABLE, 152264929L);
		productMapping.put(GENERIC_PHONE, 152264958L);
		productMapping.put(GENERIC_ALARM, 128901100L);
		
		return productMapping;
	}
	
	/**
	 * Lookup the property based off of ID, email address or phone number
	 */
	private ResidentialProperty locateProperty(PersistenceInterface pi, String propertyId, String email, String phoneNumber){
		List<ResidentialProperty> properties = null;
		ResidentialProperty property = null;
		List<SearchCriteria> constraints = null;
		
		// Each lookup runs only if the ones before it found nothing: id first, then email, then
		// phone.
		if(ValidationUtility.isValidLong(propertyId)){
			property = DatabaseRoutines.getObjectById(pi, Long.parseLong(propertyId), ResidentialProperty.class);
		}
		
		// Matches the email against clientEmails and keeps the first result of an id-descending
		// order. Example: a non-numeric lead id and an email matching properties 10 and 25 returns
		// 25.
		if(property == null && ValidationUtility.isValidEmail(email)){
			constraints = new ArrayList<SearchCriteria>();
			constraints.add(new SearchCriteria("clientEmails", email, SearchCriteria.searchTypes.LIKE));
			constraints.add(new SearchCriteria("id","DESC",SearchCriteria.searchTypes.ORDER_BY));
			properties = (List<ResidentialProperty>)pi.searchClassByCriteria(ResidentialProperty.class, constraints);
			property = properties.size() > 0 ? properties.get(0) : null;//take the highest id
		}
		
		
		// Runs only when the phone text passes the format check. An empty result leaves the
		// property null, which the sales loop reports.
		if(property == null && ValidationUtility.isValidPhoneNumberFormatMany(phoneNumber)){
			//match on the phone number with its formatting stripped
			constraints = new ArrayList<SearchCriteria>();
			constraints.add(new SearchCriteria("phoneNumber", FormatUtility.stripPhoneNumber(phoneNumber), SearchCriteria.searchTypes.EQUALITY));
			constraints.add(new SearchCriteria("id","DESC",SearchCriteria.searchTypes.ORDER_BY));
			properties = (List<ResidentialProperty>)pi.searchClassByCriteria(ResidentialProperty.class, constraints);
			property = properties.size() > 0 ? properties.get(0) : null;//take the highest id of the lead
		}
		
		return property;
	}
}
