/*
 * Serves the admin form for creating or editing one lead recipient campaign. doGet either loads
 * the campaign named by the id parameter or builds a new one seeded from the lead recipient's
 * settings, turns it into form values with getFormValues and forwards to the generic form page.
 * doPost collects and validates the submitted values, copies them onto a campaign with getCampaign
 * and, for a new campaign, attaches the recipient and saves it. An uploaded spreadsheet can
 * replace the campaign's zipcode availability area. On success it redirects to the recipient's
 * page; otherwise the form is shown again with the errors and the submitted values.
 */
package net.telrenor.servlets.admin.leads.recipients;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jxl.read.biff.BiffException;

import net.telrenor.data.alarmleads.LeadProduct;
import net.telrenor.data.alarmleads.LeadRecipient;
import net.telrenor.data.alarmleads.LeadRecipientCampaign;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.util.DatabaseRoutines;
import net.rws.common.FormatUtility;
import net.rws.common.data.HibernateString;
import net.rws.common.html.CheckBox;
import net.rws.common.html.DatePicker;
import net.rws.common.html.Element;
import net.rws.common.html.File;
import net.rws.common.html.Hidden;
import net.rws.common.html.Input;
import net.rws.common.html.Script;
import net.rws.common.html.Select;
import net.rws.common.html.Submit;
import net.rws.common.html.Text;
import net.rws.common.html.TextArea;
import net.rws.common.html.TimePicker;
import net.rws.common.servlets.GenericForm;
import net.rws.common.util.GenericExcelReader;

import org.apache.log4j.Logger;

public class ManageLeadRecipientCampaign extends GenericForm {
	private static final long serialVersionUID = -1919703256193137035L;
	private static Logger log = Logger.getLogger(ManageLeadRecipientCampaign.class);
	private String HEADER = "Manage Lead Recipient Campaign";
	public static String FORM_ACTION = "/isg/admin/leads/ManageLeadRecipientCampaign";
	private static String FORM_NAME = "ManageLeadRecipientCampaign";
	private static String ZIPCODE = "ZIPCODE"; 

	/**
	 * Request parameter and hidden form field that carries the campaign id; its value is "id"
	 * followed by FORM_NAME.
	 */
	public static final String OBJECT_ID = "id" + FORM_NAME; 
	/**
	 * Carries the owning recipient's id. It is read as a request parameter when a campaign is
	 * added, and it travels as a hidden field so doPost can attach the recipient and build the
	 * redirect.
	 */
	public static final String LEADRECIPIENT_ID = "leadRecipientId";
	/**
	 * Upload limit handed to GenericForm through getMaxFileSize.
	 */
	protected static final int MAX_FILE_SIZE = 10000000;

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// With this parameter an existing campaign is edited. Without it a new one is offered, and
		// leadRecipientId must then be present and numeric, since Long.parseLong throws
		// NumberFormatException on null or on non-digit text.
		String campaignIdString = request.getParameter(OBJECT_ID);
		Map<String,Object> values = null;
		LeadRecipientCampaign campaign = null;
		PersistenceInterface pi = null;
		try{
			pi = new PersistenceInterface();
			if(campaignIdString != null){
				long campaignId = Long.parseLong(campaignIdString);
				log.info("Get - Manage Lead Recipient Campaign " + campaignId);
				campaign = DatabaseRoutines.getObjectById(pi,campaignId, LeadRecipientCampaign.class);
				setInputsAttribute(request, null);
				setRequiredAttributes(request,null, FORM_ACTION, FORM_NAME, HEADER);
				values = getFormValues(null, campaign, request);
			}
			else{
				long leadRecipientId = Long.parseLong(request.getParameter(LEADRECIPIENT_ID));
				LeadRecipient leadRecipient = DatabaseRoutines.getObjectById(pi,leadRecipientId,LeadRecipient.class);
				log.info("Get - Adding Lead Recipient Campaign for " + leadRecipientId);
				// The default campaign is not saved here; it only seeds the form and is stored
				// once the form is posted.
				campaign = getDefaultCampaign(leadRecipient);
				setInputsAttribute(request, null);
				setRequiredAttributes(request,null, FORM_ACTION, FORM_NAME, HEADER);
				values = getFormValues(null, campaign, request);
			}
		} finally{
			if(pi != null){
				pi.close();
			}
		}
		setValuesAttribute(request, values);
		request.getRequestDispatcher("/GenericForm.fjsp").forward(request,response);
	}
		
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		PersistenceInterface pi = null;
		Map<String,String> errors = new HashMap<String,String>();
		// getValuesMap may already put entries into errors. The element validations are then
		// merged into the same map, so one check of its size covers both.
		Map<String,Object> values = getValuesMap(request, errors);
		errors.putAll(validateInput(values,null));
		// getCampaign and every database step are reached only when no errors were found so far.
		if(errors.size() == 0){
			try{
				pi = new PersistenceInterface();
				// This first build on a fresh object yields the submitted id; 0 marks a new
				// campaign. An availability file that can't be read is put in errors, and then
				// nothing is stored.
				LeadRecipientCampaign campaign = getCampaign(values, new LeadRecipientCampaign(),pi,errors);
				if(campaign.getId() == 0){
					// A new campaign takes its owner from the hidden leadRecipientId field. The
					// recipient is loaded through the same pi before the save.
					long leadRecipientId = Long.parseLong((String)values.get(LEADRECIPIENT_ID));
					LeadRecipient leadRecipient = DatabaseRoutines.getObjectById(pi,leadRecipientId,LeadRecipient.class);
					campaign.setLeadRecipient(leadRecipient);
					if(errors.size() == 0 && !pi.save(campaign)){
						if(!pi.close()){
							errors.put("error","*Unexpected error occurred while saving Lead Recipient Campaign");
						}
					}
				}
				else if(errors.size() == 0){
					// The first pass on the fresh object served only to read the id. Its result is
					// dropped, and the values are copied a second time onto the loaded campaign,
					// so an upload's zipcode deletions and additions act on the stored list.
					LeadRecipientCampaign existingCampaign = DatabaseRoutines.getObjectById(pi,campaign.getId(),LeadRecipientCampaign.class);
					campaign = getCampaign(values,existingCampaign, pi, errors);
				}
			}
			finally{
				if(pi != null){
					pi.close();
				}
			}
		}
		if(errors.size() == 0){
			// The id comes from the submitted leadRecipientId field. For example, leadRecipientId
			// 42 sends the browser to ManageLeadRecipient's form action with its id parameter set
			// to 42.
			response.sendRedirect(ManageLeadRecipient.FORM_ACTION +"?" + ManageLeadRecipient.OBJECT_ID + "=" + values.get("leadRecipientId"));
		}
		else{
			// On any error the submitted values, not the stored campaign, refill the form, so the
			// user's input is kept.
			request.setAttribute("error",errors);
			setValuesAttribute(request, values);
			setInputsAttribute(request, null);
			setRequiredAttributes(request,null, FORM_ACTION, FORM_NAME,HEADER);
			request.getRequestDispatcher("/GenericForm.fjsp").forward(request,response);
		}
	}
	/**
	 * Seeds a new, active campaign with the recipient's delivery, cost, scheduling, area, email
	 * and CRM settings. Fields not copied here keep the new object's defaults: name, code, sale
	 * commission, contact email, dates, services, inspectors, lead type, country flags and the two
	 * references.
	 */
	private LeadRecipientCampaign getDefaultCampaign(LeadRecipient leadRecipient) {
		LeadRecipientCampaign campaign = new LeadRecipientCampaign();
		campaign.setLeadRecipient(leadRecipient);
		campaign.setActive(true);
		campaign.setSaturdayDelivery(leadRecipient.isSaturdayDelivery());
		campaign.setLeadRecipients(leadRecipient.getLeadRecipients());
		campaign.setCostToCompany(leadRecipient.getCostToCompany());
		campaign.setEmailDaysPrior(leadRecipient.getEmailDaysPrior());
		campaign.setWhenToCall(leadRecipient.getWhenToCall());
		campaign.setLeadsPerDay(leadRecipient.getLeadsPerDay());
		campaign.setPriority(leadRecipient.getPriority());
		campaign.setAreaDescription(leadRecipient.getAreaDescription());
		campaign.setCallWindow(leadRecipient.getCallWindow());
		campaign.setDeliveryTime(leadRecipient.getDeliveryTime());
		campaign.setRequiresEmail(leadRecipient.isRequiresEmail());
		campaign.setCrmProgram(leadRecipient.getCrmProgram());
		return campaign;
	}

	/**
	 * Copies the submitted values onto the given campaign and returns it. Checkboxes count as true
	 * when their key holds a non-null value or, for usa and canada, when the key is present at
	 * all. Numbers are parsed directly, so a missing or malformed value throws instead of being
	 * reported; only spreadsheet read failures go into errors.
	 */
	private LeadRecipientCampaign getCampaign(Map<String, Object> values,LeadRecipientCampaign campaign,PersistenceInterface pi,Map<String,String> errors) {
		campaign.setId(Long.parseLong((String)values.get(OBJECT_ID)));
		campaign.setCampaignName((String)values.get("campaignName"));
		campaign.setActive((values.get("active") != null));
		campaign.setSaturdayDelivery((values.get("saturdayDelivery") != null));
		campaign.setCampaignCode((String)values.get("campaignCode"));
		campaign.setLeadRecipients((String)values.get("leadRecipients"));
		campaign.setCostToCompany(Float.parseFloat((String)values.get("costToCompany")));
		campaign.setSaleCommission(Float.parseFloat((String)values.get("saleCommission")));
		campaign.setEmailDaysPrior(Integer.parseInt((String)values.get("emailDaysPrior")));
		campaign.setInitialContactEmail((String)values.get("initialContactEmail"));
		campaign.setWhenToCall(Integer.parseInt((String)values.get("whenToCall")));
		campaign.setLeadsPerDay(Integer.parseInt((String)values.get("leadsPerDay")));
		campaign.setPriority(Integer.parseInt((String)values.get("priority")));
		campaign.setAreaDescription((String)values.get("areaDescription"));
		campaign.setCallWindow(Integer.parseInt((String)values.get("callWindow")));
		campaign.setDeliveryTime(FormatUtility.getTimeFromString((String)values.get("deliveryTime")));
		campaign.setRequiresEmail((values.get("requiresEmail") != null));
		campaign.setStartDate(FormatUtility.getDateFromField((String)values.get("startDate")));
		campaign.setStopDate(FormatUtility.getDateFromField((String)values.get("stopDate")));
		campaign.setExcludedServices((String)values.get("excludedServices"));
		campaign.setExclusiveInspectors((String)values.get("exclusiveInspectors"));
		campaign.setLeadType((String)values.get("leadType"));
		campaign.setSpecialService((String)values.get("specialService"));
		campaign.setUsa(values.containsKey("usa"));
		campaign.setCanada(values.containsKey("canada"));
		// Without a crmProgram entry the program is set to 0.
		campaign.setCrmProgram(values.containsKey("crmProgram") ? Long.parseLong((String)values.get("crmProgram")) : 0);
		// An uploaded file replaces the whole availability area: existing zipcodes are deleted
		// from the session, then the sheet's ZIPCODE column is loaded. A file that can't be read
		// is put in errors under availabilityArea. Without an upload the current area is kept.
		if(values.get("availabilityAreafileName") != null){
			byte[] zipcodeFile =  (byte[]) values.get("availabilityAreafileBytes");
			GenericExcelReader reader= new GenericExcelReader();
			// i stays at 0, so every existing zipcode is removed from the front
			for(int i =0;i<campaign.getAvailabilityArea().size();i--,i++){
				HibernateString zipcode = campaign.getAvailabilityArea().remove(i);
				pi.getSession().delete(zipcode);
			}
			try {
				// Each row must hold a ZIPCODE value, since its length is read without a null
				// check.
				List<Map<String,String>> rows = reader.getRowMaps(zipcodeFile);
				for(Map<String,String> row: rows){
					String zipcode = row.get(ZIPCODE);
					// A four-character code gets a leading zero, e.g. 2134 becomes 02134; codes of
					// any other length pass unchanged.
					zipcode = (zipcode.length() == 4) ? "0" + zipcode : zipcode;
					HibernateString zipcodeToInsert = new HibernateString(zipcode);
					// A zipcode repeated in the sheet is added once, as judged by the list's
					// contains check.
					if(!campaign.getAvailabilityArea().contains(zipcodeToInsert)){
						campaign.getAvailabilityArea().add(zipcodeToInsert);
					}
				} 
			} catch (BiffException e) {
				log.error(e,e);
				errors.put("availabilityArea","*The file could not be read as a spreadsheet");
			} catch (IOException e) {
				log.error(e,e);
				errors.put("availabilityArea","*The file could not be read as a spreadsheet");
			}
		}
		// The transfer product and the linked campaign are referenced by new objects that carry
		// only the submitted id, so nothing is loaded to check the id. When a field is absent, the
		// campaign's current reference is left unchanged.
		if(values.containsKey("transferService")){
			long productId = Long.parseLong((String)values.get("transferService"));
			LeadProduct product = new LeadProduct();
			product.setId(productId);
			campaign.setTransferService(product);
		}
		
		if(values.containsKey("linkedCampaign")){
			long campaignId= Long.parseLong((String)values.get("linkedCampaign"));
			LeadRecipientCampaign linkedCampaign = new LeadRecipientCampaign();
			linkedCampaign.setId(campaignId);
			campaign.setLinkedCampaign(linkedCampaign);
		}
		
		return campaign;
	}

	
	/**
	 * Turns a campaign into the map the form renders. The two ids go in as strings, matching the
	 * hidden fields that doPost parses. Booleans and numbers go in as objects, and dates and
	 * delivery time are formatted to strings by FormatUtility. The campaign must have a lead
	 * recipient, because its id is read without a null check.
	 */
	protected Map<String, Object> getFormValues(Class clazz, Object object, HttpServletRequest request) {
		LeadRecipientCampaign campaign = (LeadRecipientCampaign) object;
		Map<String,Object> values = new HashMap<String,Object>();
		values.put(OBJECT_ID,""+campaign.getId());
		values.put(LEADRECIPIENT_ID,""+campaign.getLeadRecipient().getId());
		values.put("campaignName",campaign.getCampaignName());
		values.put("active",campaign.isActive());
		values.put("saturdayDelivery",campaign.isSaturdayDelivery());
		values.put("campaignCode",campaign.getCampaignCode());
		values.put("leadRecipients",campaign.getLeadRecipients());
		values.put("costToCompany", campaign.getCostToCompany());
		values.put("saleCommission", campaign.getSaleCommission());
		values.put("whenToCall", campaign.getWhenToCall());
		values.put("priority", campaign.getPriority());
		values.put("initialContactEmail", campaign.getInitialContactEmail());
		values.put("emailDaysPrior", campaign.getEmailDaysPrior());
		values.put("leadsPerDay",campaign.getLeadsPerDay());
		values.put("areaDescription",campaign.getAreaDescription());
		values.put("callWindow",campaign.getCallWindow());
		values.put("deliveryTime",FormatUtility.getTimeString(campaign.getDeliveryTime()));
		values.put("requiresEmail",campaign.isRequiresEmail());
		values.put("startDate",FormatUtility.getDateString(campaign.getStartDate()));
		values.put("stopDate",FormatUtility.getDateString(campaign.getStopDate()));
		values.put("excludedServices",campaign.getExcludedServices());
		values.put("exclusiveInspectors",campaign.getExclusiveInspectors());
		values.put("leadType",campaign.getLeadType());
		values.put("specialService",campaign.getSpecialService());
		values.put("usa",campaign.isUsa());
		values.put("canada",campaign.isCanada());
		// A missing transfer product or linked campaign maps to null rather than to an id.
		values.put("transferService", (campaign.getTransferService() != null) ? (Long)campaign.getTransferService().getId() : null);
		values.put("crmProgram",campaign.getCrmProgram());
		values.put("linkedCampaign", (campaign.getLinkedCampaign() != null) ? (Long)campaign.getLinkedCampaign().getId() : null);
		return values;
	}

	/**
	 * Builds the form's element list. inputConditions is not read, so the same inputs serve both
	 * adding and editing.
	 */
	protected List<Element> getPossibleElements(Object inputConditions) {
		List<Element> elements=  new ArrayList<Element>();
		Script anyTimeImport = new Script();
		Select specialServiceSelect = new Select("specialService","Special Service",false);
		Select leadType = new Select("leadType","Lead Type",true);
		
		anyTimeImport.getAttributes().put("src","/javascript/anytimec.js?1");
		anyTimeImport.getAttributes().put("language","javascript");
		anyTimeImport.getAttributes().put("type","text/javascript");
		// Special service options come from LeadRecipientCampaign.specialServices, and each value
		// is used as both key and label.
		for(String specialService: LeadRecipientCampaign.specialServices){
			specialServiceSelect.getPossibleValues().put(specialService,specialService);
		}
		leadType.getPossibleValues().put("","");
		leadType.getPossibleValues().put("Alarm","Alarm");
		leadType.getPossibleValues().put("Concierge","Concierge");
		leadType.getPossibleValues().put("Porch","Porch");
		((List) elements).add(anyTimeImport);
		// Hidden id fields carry the campaign and recipient ids through the round trip to doPost.
		elements.add(new Hidden(OBJECT_ID,"",true,"",""));
		elements.add(new Hidden(LEADRECIPIENT_ID,"",true,"",""));
		elements.add(new Text("campaignName","Campaign Name",true,Input.Validation.STRING,"*Please specify a company name",""));
		elements.add(new Text("leadRecipients","Lead Recipients",true,Input.Validation.STRING,"*Please specify lead recipients",""));
		elements.add(new CheckBox("active","Active"));
		((List) elements).add(leadType);
		((List) elements).add(specialServiceSelect);
		elements.add(new Text("transferService","Transfer Service",false,Input.Validation.INTEGER));
		elements.add(new Text("linkedCampaign","Linked Campaign",false,Input.Validation.INTEGER));
		elements.add(new CheckBox("saturdayDelivery","Saturday Delivery"));
		elements.add(new Text("campaignCode","Campaign Code",false,Input.Validation.STRING,"",""));
		elements.add(new Text("crmProgram","CRM Program",false,Input.Validation.INTEGER,"",""));	
		elements.add(new Text("exclusiveInspectors","Exclusive Inspectors",false,Input.Validation.STRING,"",""));
		elements.add(new Text("excludedServices","Excluded Services",false,Input.Validation.STRING,"",""));
		elements.add(new Text("leadsPerDay","Leads Sent Per Day",true,Input.Validation.INTEGER,"*required","*required"));	
		elements.add(new Text("costToCompany","Lead Cost",true,Input.Validation.CURRENCY,"*Please specify the company's cost","*Speciy cost in valid format"));
		elements.add(new Text("saleCommission","Sale Commission",true,Input.Validation.CURRENCY,"*","*"));
		elements.add(new TextArea("areaDescription","Area Description",true,"*Required","",200,50));
		// The field name availabilityArea is also the key under which getCampaign reports an
		// unreadable file.
		elements.add(new File("availabilityArea","Availability Area File",false,"",""));
		elements.add(new CheckBox("usa","USA"));
		elements.add(new CheckBox("canada","Canada"));
		elements.add(new Text("whenToCall","Call Days from Inspection",true,Input.Validation.INTEGER,"*required","*required"));
		elements.add(new Text("priority","Priority",true,Input.Validation.INTEGER,"*required","*required"));
		elements.add(new Text("callWindow","Call Window",true,Input.Validation.INTEGER,"*required","*required"));
		elements.add(new CheckBox("requiresEmail","Requires Email"));
		elements.add(new Text("emailDaysPrior","Email Days Prior to First Call",true,Input.Validation.INTEGER,"*required","*required"));
		elements.add(new TextArea("initialContactEmail","Initial Contact Email",false,"*Required","",600,200));
		elements.add(new TimePicker("deliveryTime","Delivery Time",true,"*Specify delivery time",""));
		elements.add(new DatePicker("startDate","Start Date",false,"",""));
		elements.add(new DatePicker("stopDate","Stop Date",false,"",""));
		elements.add(new Submit("submitLeadRecipientCampaign", "Submit"));
		return elements;
	}
	@Override
	protected int getMaxFileSize() {
		return MAX_FILE_SIZE;
	}
}
