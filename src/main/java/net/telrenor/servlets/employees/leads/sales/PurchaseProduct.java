/*
 * Shows a purchase form for one product on a residential property's lead and records the sale when
 * the form is posted back. doGet loads the property and product, prefills a value map and stores
 * it with an input-conditions array {propertyId, product} on the request through the GenericForm
 * setters, then forwards to the shared form page. getPossibleElements receives that same array and
 * builds fields whose names match the value-map keys and the parameters doPost reads. doPost adds
 * a LeadProductSale to the lead unless one for the product already exists, then redirects to the
 * lead page. Each request opens its own PersistenceInterface and closes it in a finally block.
 */
package net.telrenor.servlets.employees.leads.sales;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.telrenor.data.ResidentialProperty;
import net.telrenor.data.alarmleads.LeadCallEvent;
import net.telrenor.data.alarmleads.LeadProduct;
import net.telrenor.data.alarmleads.LeadProductSale;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.products.Lead;
import net.telrenor.servlets.ISGServletConstants;
import net.telrenor.users.User;
import net.telrenor.util.DatabaseRoutines;
import net.rws.common.FormatUtility;
import net.rws.common.html.DatePicker;
import net.rws.common.html.Element;
import net.rws.common.html.Hidden;
import net.rws.common.html.Input;
import net.rws.common.html.Script;
import net.rws.common.html.Submit;
import net.rws.common.html.Table;
import net.rws.common.html.Text;
import net.rws.common.html.iFrame;
import net.rws.common.servlets.GenericForm;

import org.apache.log4j.Logger;

public class PurchaseProduct extends GenericForm {
	private static final long serialVersionUID = 2544529570670940072L;
	private static Logger log = Logger.getLogger(PurchaseProduct.class);
	/**
	 * Passed with FORM_NAME and HEADING to setRequiredAttributes.
	 */
	public static final String FORM_ACTION = "/isg/employees/leads/sales/PurchaseProduct";
	public static final String FORM_NAME = "purchaseLeadProduct";
	public static final String HEADING = "Purchase Product";
	
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// Declared outside the try so the finally block can close it, and only if construction
		// succeeded.
		PersistenceInterface pi = null;  
		
		// Parsed before any connection is opened, so a missing or non-numeric id throws
		// NumberFormatException without touching the database.
		long propertyId = Long.parseLong(request.getParameter("propertyId"));
		long productId = Long.parseLong(request.getParameter("leadProductId"));
		long userId = Long.parseLong(request.getParameter(ISGServletConstants.USER_ID));
		
		try {
			pi = new PersistenceInterface();
			ResidentialProperty property = (ResidentialProperty) DatabaseRoutines.getObjectById(pi, propertyId, ResidentialProperty.class);

			LeadProduct leadProduct = (LeadProduct) DatabaseRoutines.getObjectById(pi, productId, LeadProduct.class);
			// Keys in this map are the element names built in getPossibleElements, which is how
			// the form renders prefilled.
			Map<String, Object> values = getFormValues(property, leadProduct, userId);
			this.setValuesAttribute(request, values);
			// The same two-element array goes to getPossibleElements, which casts index 0 to Long
			// and index 1 to LeadProduct, so the order here must stay as is; propertyId is
			// autoboxed to Long.
			this.setInputsAttribute(request, new Object[] { propertyId, leadProduct });
			this.setRequiredAttributes(request, new Object[] { propertyId, leadProduct }, FORM_ACTION, FORM_NAME, HEADING);
		}
		finally {  
			if (pi != null) {
				pi.close();
			}
		}
		
		// Runs after the finally block, so the persistence interface is already closed when the
		// page renders; everything it needs was placed on the request inside the try.
		request.getRequestDispatcher("/GenericForm.fjsp").forward(request, response);
	}
	
	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// These names match the elements from getPossibleElements; the rebate and commission
		// strings are parsed with Float.parseFloat only in the purchase branch, where a missing or
		// non-numeric value throws.
		long propertyId = Long.parseLong(request.getParameter("propertyId"));
		long productId = Long.parseLong(request.getParameter("leadProductId"));
		long userId = Long.parseLong(request.getParameter(ISGServletConstants.USER_ID));
		String saleConfirmationNumber = request.getParameter("saleConfirmationNumber");
		String rebateAmount = request.getParameter("rebate");
		String rwsCommission = request.getParameter("rwsCommission");
		String inspectorCommission = request.getParameter("inspectorCommission");
		Date installationDate = FormatUtility.getDateFromField(request.getParameter("installationDate"));
		PersistenceInterface pi = null;
		try {
			pi = new PersistenceInterface();
			ResidentialProperty property = (ResidentialProperty) DatabaseRoutines.getObjectById(pi, propertyId, ResidentialProperty.class);
			
			Lead lead = property.getLead();
			
			LeadProduct product = (LeadProduct) DatabaseRoutines.getObjectById(pi, productId, LeadProduct.class);
			
			// Duplicate guard: if the lead already holds a purchased item for this product, only a
			// warning is logged, nothing changes, and the request still redirects.
			if (Lead.hasPurchasedItem(product, lead.getPurchasedItems())) {
				log.warn("Already purchased product " + product.getId());				
			}
			else {
				LeadProductSale sale = new LeadProductSale();
				
				User user = (User) DatabaseRoutines.getObjectById(pi, userId, User.class);
				
				log.info("Purchasing product " + product.getCompany() + " " + product.getProductName() + " " +
						product.getId() + " for property " + propertyId + " sold by user " +
						user.getUserName() + "-" + user.getId());
				sale.setRebate(Float.parseFloat(rebateAmount));
				// The amount comes from the stored product cost, not from the submitted cost
				// field, while the rebate and both commissions come from what the user entered.
				sale.setAmount(product.getCost());
				sale.setProductSold(product);
				sale.setSoldBy(user);
				sale.setSaleConfirmationNumber(saleConfirmationNumber);
				sale.setInstallationDate(installationDate);
				sale.setRwsCommission(Float.parseFloat(rwsCommission));
				sale.setInspectorCommission(Float.parseFloat(inspectorCommission));
				
				// Record a Sold call event by the selling user when the lead is assigned to someone
				
				if (lead.getAssignedTo() != null) {
					LeadCallEvent callEvent = new LeadCallEvent();
					callEvent.setCaller(user);
					callEvent.setDisposition(LeadCallEvent.Disposition.Sold);
					callEvent.setLead(lead);
					// The event is linked both ways, its lead set and itself added to the lead's
					// call events.
					lead.getCallEvents().add(callEvent);
				}
				
				// Only products whose type is exactly "Alarm" move the lead's disposition to Sold;
				// the constant-first comparison also tolerates a null type.
				if ("Alarm".equals(product.getProductType())) {
					lead.setDisposition(LeadCallEvent.Disposition.Sold);
				}
				// The sale is attached only through the lead's purchasedItems collection; no other
				// reference to it is kept here.
				lead.getPurchasedItems().add(sale);
			}
		}
		finally {
			if (pi != null) {
				pi.close();
			}
		}
		
		// Reached whether or not a sale was added, so a repeated post lands on the same page.
		response.sendRedirect("/isg/employees/leads/sales/ManageLead?propertyId=" + propertyId);
	}
	
	/**
	 * Example: company "A" and product name "B" give productName "A B". The rebate starts as the
	 * string "0", and the commission fields start from the product's stored commissions so the
	 * user can edit them.
	 */
	protected Map<String, Object> getFormValues(ResidentialProperty property, LeadProduct product, long userId) {
		Map<String, Object> values = new HashMap<String, Object>();
		
		values.put("propertyId", property.getId());
		values.put("leadProductId", product.getId());
		values.put(ISGServletConstants.USER_ID, userId);
		
		values.put("clientFirstName", property.getFirstName());
		values.put("clientLastName", property.getLastName());
		values.put("address", property.getStreet());
		values.put("city", property.getCity());
		values.put("state", property.getState());
		values.put("zipcode", property.getZipcode());
		values.put("clientPhoneNumber", property.getPhoneNumber());
		values.put("alternateClientPhoneNumber", property.getAlternatePhoneNumber());
		values.put("clientEmail", property.getClientEmails());
		values.put("productName", product.getCompany() + " " + product.getProductName());
		values.put("cost", product.getCost());
		values.put("rebate", "0");
		values.put("rwsCommission", product.getRwsCommission());
		values.put("inspectorCommission", product.getInspectorCommission());
		
		return values;
	}
	
	/**
	 * The form values come from the three-argument overload called in doGet, so this one returns
	 * null.
	 */
	@Override
	protected Map<String, Object> getFormValues(Class clazz, Object object, HttpServletRequest request) {
		return null;
	}
	
	@Override
	protected List<Element> getPossibleElements(Object inputConditions) {
		// Expects the Object[] {Long, LeadProduct} built in doGet; any other shape throws
		// ClassCastException.
		Object[] conditionsArray = (Object[]) inputConditions;
		long propertyId = (Long) conditionsArray[0];
		LeadProduct product = (LeadProduct) conditionsArray[1];
		List<Element> elements = new ArrayList<Element>();

		List<Element> propertyDataElements = new ArrayList<Element>();
		
		// Both script tags are added as the first elements, ahead of the link and the form fields.
		Script anyTimeImport = new Script();
		Script jqueryImport = new Script();
		jqueryImport.getAttributes().put("src", "/javascript/jQuery.js");
		jqueryImport.getAttributes().put("language", "javascript");
		jqueryImport.getAttributes().put("type", "text/javascript");
		anyTimeImport.getAttributes().put("src", "/javascript/anytimec.js?1");
		anyTimeImport.getAttributes().put("language", "javascript");
		anyTimeImport.getAttributes().put("type", "text/javascript");
		elements.add(jqueryImport);
		elements.add(anyTimeImport);
		// The return link is built from propertyId in the conditions array.
		elements.add(new Element("<a href=\"/isg/employees/leads/sales/CreateCallEvent?propertyId=" + propertyId + "\">Return to Call Event</a>", Element.Alignment.left));	
		elements.add(new Element(""));	
		// These hidden fields carry the three ids back to doPost, each with INTEGER validation.
		elements.add(new Hidden("propertyId", "", true, Input.Validation.INTEGER, "", ""));
		elements.add(new Hidden("leadProductId", "", true, Input.Validation.INTEGER, "", ""));
		elements.add(new Hidden(ISGServletConstants.USER_ID, "", true, Input.Validation.INTEGER, "", ""));
		propertyDataElements.add(new Text("clientFirstName", "First Name:", true, Input.Validation.STRING, "", "", true));
		propertyDataElements.add(new Text("address", "Address:", true, Input.Validation.STRING,	"", "", true));
		propertyDataElements.add(new Text("clientLastName", "Last Name:", true, Input.Validation.STRING, "", "", true));
		propertyDataElements.add(new Text("city", "City:", true, Input.Validation.STRING, "", "", true));
		propertyDataElements.add(new Text("clientPhoneNumber", "Phone Number:", true, Input.Validation.STRING, "", "", true));
		propertyDataElements.add(new Text("state", "State:", true, Input.Validation.STRING, "", "", true));
		propertyDataElements.add(new Text("alternateClientPhoneNumber", "Alternate Phone Number:", true, Input.Validation.STRING, "", "", true));
		propertyDataElements.add(new Text("zipcode", "Zipcode:", true, Input.Validation.STRING, "", "", true));
		propertyDataElements.add(new Text("clientEmail", "Email:", true, Input.Validation.STRING, "", "", true));
		// The nine property fields are grouped into one Table instead of being added one by one.
		elements.add(new Table(propertyDataElements, 2));
		elements.add(new Element("Is Purchasing"));	
		elements.add(new Text("productName", "Product:", true, Input.Validation.STRING, "", "", true));
		elements.add(new Text("cost", "Cost:", true, Input.Validation.CURRENCY, "", "", true));
		// These two fields and the rebate below are the values doPost parses with
		// Float.parseFloat.
		elements.add(new Text("rwsCommission", "RWS Commission:", true, Input.Validation.CURRENCY, "", ""));
		elements.add(new Text("inspectorCommission", "Inspector Commission:", true, Input.Validation.CURRENCY, "", ""));
		elements.add(new Text("saleConfirmationNumber", "Sale Confirmation Number:", false, Input.Validation.STRING, "", "", false));
		elements.add(new Text("rebate", "Rebate Amount:", true, Input.Validation.CURRENCY, "", "", false));
		elements.add(new DatePicker("installationDate", "Installation Date:", false, "", ""));
		elements.add(new Submit("submit", "Confirm Purchase"));

		// The iframe is appended last and only when the product exists and has a URL.
		if (product != null && product.getIframeUrl() != null) {
			log.info("Adding iframe");
			elements.add(new iFrame(product.getIframeUrl(), "1000px", "1500px"));
		}
		
		return elements;
	}

}
