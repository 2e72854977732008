/*
 * Serves a pre-paid purchase request form for the company held in the session and emails the
 * submitted request. Both GET and POST load the company and derive one latest price per enabled
 * service from its past pre-paid orders. They pack the hasValidPricing flag and that price map
 * into a two-element array, which the GenericForm helpers hand back to getPossibleElements to
 * build the form. A valid POST is rendered by getHtml into an HTML message sent to two recipients.
 * An invalid one redisplays the form with its errors and entered values.
 */
package net.telrenor.servlets.inspectors;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.telrenor.data.billing.PrePaidOrder;
import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.export.recallchek.SendEmail;
import net.telrenor.data.products.Product;
import net.telrenor.util.DatabaseRoutines;
import net.rws.common.FormatUtility;
import net.rws.common.html.CheckBox;
import net.rws.common.html.Element;
import net.rws.common.html.Input;
import net.rws.common.html.Submit;
import net.rws.common.html.Table;
import net.rws.common.html.Text;
import net.rws.common.html.TextArea;
import net.rws.common.servlets.GenericForm;

public class RequestPrePaidPurchase extends GenericForm {

	private static final long serialVersionUID = -3854771659793615372L;

	/**
	 * Suffix of each per-service quantity field, whose name is the service id, a dash and this
	 * value; getHtml rebuilds the same name from the price map key to read the quantity back, so
	 * the two must match.
	 */
	private static final String QUANTITY = "quantity";
	private static final String REQUEST_CONTACT = "requestContact";
	private static final String COMMENTS = "comments";
	
	private static final String HEADER = "Pre-Paid Purchase Request Form";
	private static final String FORM_ACTION = "/isg/inspectors/RequestPrePaidPurchase";
	private static final String FORM_NAME = "requestPrePaidPurchase";

	public RequestPrePaidPurchase() {
		super();
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response)
	throws ServletException, IOException {
		HttpSession session = request.getSession();					// the current session
	    // The session must already hold companyId; a missing attribute makes the unboxing cast
	    // throw a NullPointerException.
	    long companyId = (Long) session.getAttribute("companyId");	// get the company id
	    
	    PersistenceInterface pi = null;
	    
	    // The persistence handle stays open until after forward returns and is closed in finally
	    // even when loading or rendering throws.
	    try {
	    	pi 			 = new PersistenceInterface();
	    	
	    	BillableGroup company    = (BillableGroup) DatabaseRoutines.getObjectById(pi, companyId, BillableGroup.class);
	    	Map<String, Float> pastPricing = getPastPrepaidCosts(pi, company);
	    	boolean hasValidPricing  = hasValidPricing(company, pastPricing);
		
		    // Index 0 holds the Boolean flag and index 1 the price map; getPossibleElements casts
		    // them back in exactly this order.
		    Object[] inputConditions = new Object[]{hasValidPricing, pastPricing};
	    	
	    	setRequiredAttributes(request, inputConditions, FORM_ACTION, FORM_NAME, HEADER);
			setInputsAttribute(request, inputConditions);
			
			// forward to the view page
			request.getRequestDispatcher("/GenericForm.fjsp").forward(request, response);
		}
		finally {
			if(pi != null) {pi.close();}	
		}
		
	}
	
	public void doPost(HttpServletRequest request, HttpServletResponse response) 
		throws ServletException, IOException {
		
		HttpSession session = request.getSession();					// the current session
	    long companyId = (Long) session.getAttribute("companyId");	// get the company id
	    
	    PersistenceInterface pi = null;
	    
	    try {
	    	pi 			 				= new PersistenceInterface();
	    	
	    	BillableGroup company    	= (BillableGroup) DatabaseRoutines.getObjectById(pi, companyId, BillableGroup.class);
	    	Map<String, Float> pastPricing 	= getPastPrepaidCosts(pi, company);
	    	final boolean hasValidPricing 		= hasValidPricing(company, pastPricing);
	    	
	    	final Object[] inputConditions = new Object[]{hasValidPricing, pastPricing};	// the conditions for the input that can not be on the enum
	    	
	    	// get the map of names to the values
			Map<String, String> errors = new HashMap<String, String>();
			// getValuesMap reads the submitted fields and may add its own errors; validateInput
			// then checks them against the same elements the GET rendered, built from the same
			// inputConditions.
			Map<String, Object> values = getValuesMap(request, errors);
			errors.putAll(validateInput(values, inputConditions));
			
			// On success no form attributes are set, only a message or an error string, before the
			// shared forward below.
			if(errors.size() == 0) {
				String html = getHtml(company, hasValidPricing, pastPricing, values);
				String subject = "Request for Pre-Paid Order by " + company.getCompanyName() + " on " + FormatUtility.getDateString(new Date());
				
				// The second send is attempted only if the first returns true, because &&
				// short-circuits; the confirmation appears only when both report success.
				if(SendEmail.sendHtmlEmail("orders@vendor.example", subject, 
						html) && SendEmail.sendHtmlEmail("billing@vendor.example", subject, html)) {
					request.setAttribute("message", "Your request has been received and will be processed in the next 24 hours.  ");
				}else {
					request.setAttribute("error", "An error occurred processing your request.");
				}
			}else {
				// On validation failure the error map, the form definition and the entered values
				// are all set so the view can redisplay the form with the inputs kept.
				request.setAttribute("error", errors);
				setInputsAttribute(request, inputConditions);
				setRequiredAttributes(request, inputConditions, FORM_ACTION, FORM_NAME, HEADER);
				setValuesAttribute(request, values);
			}
			
			request.getRequestDispatcher("/GenericForm.fjsp").forward(request, response);
		}
		finally {
			if(pi != null) {pi.close();}	
		}
	}
	
	//methods required by super class 
	protected Map<String, Object> getFormValues(Class clazz, Object object, HttpServletRequest request) {
		return null;
	}
	
	/**
	 * Unpacks the array built in doGet and doPost and lays out one four-column row per priced
	 * service: label, quantity box, then either " X " and the price, or two empty cells when the
	 * price is 0. For example, a cost of 12.5 gives a row ending in " X " and the cost formatted
	 * to two decimals. The contact checkbox appears only when at least one service has a nonzero
	 * price, while the button label follows the hasValidPricing flag.
	 */
	@SuppressWarnings("unchecked")
	protected List<Element> getPossibleElements(Object inputConditions) {
		Object[] array 						= (Object[]) inputConditions;
		Map<String, Float> pricing 			= (Map<String, Float>) array[1];
		boolean hasValidPricing				= (Boolean) array[0];
		boolean hasAValidPrice				= false;
				
		List<Element> elements 			= new ArrayList<Element>();
		List<Element> tableElements 	= new ArrayList<Element>();
		
		for(Map.Entry<String, Float> entry : pricing.entrySet()) {
			Product product = Product.getProductFromServiceId(entry.getKey());
			String serviceName 	= product.getServiceName();
			float cost			= entry.getValue();
			
			tableElements.add(new Element(serviceName + " Quantity:", Element.Alignment.right));
			tableElements.add(new Text(product.getServiceId() + "-" + QUANTITY, "", false, Input.Validation.INTEGER, "*Please specify a quantity", "*Quantity must be a number"));
			
			if(cost != 0) {
				hasAValidPrice = true;
				
				tableElements.add(new Element(" X "));
				tableElements.add(new Element("$" + FormatUtility.formatPrice(cost, 2)));
			}else {
				tableElements.add(new Element(""));
				tableElements.add(new Element(""));
			}
		}
		
		Table table = new Table(tableElements, 4);	
		((List) elements).add(table);
		
		if(hasAValidPrice) {
			// ask them if they want us to contact them
			tableElements = new ArrayList<Element>();
			tableElements.add(new CheckBox(REQUEST_CONTACT, "Click here to be contacted about this order prior to placement", "", ""));
			table = new Table(tableElements, 1);
			
			((List) elements).add(table);
		}
			
		elements.add(new TextArea(COMMENTS, "Comments", false, "", "", 300, 100));
			
		if(hasValidPricing) {
			elements.add(new Submit("", "Send Purchase Request"));
		}else {
			elements.add(new Submit("", "Contact Me about pre-paid bundles"));
		}
		
		return elements;
	}
	
	/**
	 * Returns the check for the last enabled service in the order tested below, since each
	 * matching block overwrites the previous result; for example, with the first two services
	 * enabled and priced 5 and 0, the result is false. pastPricing must hold an entry for every
	 * enabled service, because both operands of & are evaluated and a missing key would fail when
	 * its null is unboxed.
	 */
	public static boolean hasValidPricing(BillableGroup company, Map<String, Float> pastPricing) {
		boolean hasValidPricing = false;
		
		if(company.getEnabledServices().contains("recallchek")) {
			hasValidPricing 	= pastPricing.containsKey("recallchek") & pastPricing.get("recallchek") != 0;
		}
		
		if(company.getEnabledServices().contains("termiteProtection")) {
			hasValidPricing 	= pastPricing.containsKey("termiteProtection") & pastPricing.get("termiteProtection") != 0;
		}
		
		if(company.getEnabledServices().contains("limitedWarranty")) {
			hasValidPricing 	= pastPricing.containsKey("limitedWarranty") & pastPricing.get("limitedWarranty") != 0;
		}
		
		return hasValidPricing;
	}
	
	/**
	 * Builds one price per enabled service in a LinkedHashMap, so the form rows and the email list
	 * services in this insertion order. A service with no priced past order maps to 0, which the
	 * rest of the class treats as having no known price.
	 */
	private Map<String, Float> getPastPrepaidCosts(PersistenceInterface pi, net.telrenor.data.company.BillableGroup company) {
		List<PrePaidOrder> prepaidOrders 	= DatabaseRoutines.getPrePaidOrder(pi, company.getId());
		Map<String, Float> servicePrices	= new LinkedHashMap<String, Float>();
		
		if(company.getEnabledServices().contains("recallchek")) {
			servicePrices.put("recallchek", getRecallChekPrice(prepaidOrders));
		}
		if(company.getEnabledServices().contains("limitedWarranty")) {
			servicePrices.put("limitedWarranty", getWarrantyPrice(prepaidOrders));
		}
		if(company.getEnabledServices().contains("termiteProtection")) {
			servicePrices.put("termiteProtection", getTermitePrice(prepaidOrders));
		}
		
		return servicePrices;
	}
	
	/**
	 * Takes the first nonzero cost in the order DatabaseRoutines returns the orders, skipping
	 * orders where this service cost 0, and returns 0 for an empty list; the two methods below
	 * apply the same rule to their own cost field.
	 */
	private float getRecallChekPrice(List<PrePaidOrder> prepaidOrders) {
		float recallChekPrice 	= 0;
		
		for(PrePaidOrder prePaidOrder : prepaidOrders) {
			if(prePaidOrder.getCostRecallChek() != 0) {
				recallChekPrice = prePaidOrder.getCostRecallChek();
				break;
			}
		}
		
		return recallChekPrice;
	}
	
	private float getWarrantyPrice(List<PrePaidOrder> prepaidOrders) {
		float warrantyPrice 	= 0;
		
		for(PrePaidOrder prePaidOrder : prepaidOrders) {
			if(prePaidOrder.getCostWarranty() != 0) {
				warrantyPrice = prePaidOrder.getCostWarranty();
				break;
			}
		}
		
		return warrantyPrice;
	}
	
	private float getTermitePrice(List<PrePaidOrder> prepaidOrders) {
		float termitePrice 	= 0;
		
		for(PrePaidOrder prePaidOrder : prepaidOrders) {
			if(prePaidOrder.getCostTermiteWarranty() != 0) {
				termitePrice = prePaidOrder.getCostTermiteWarranty();
				break;
			}
		}
		
		return termitePrice;
	}
	
	/**
	 * Writes the email body: company details, one line per service in price-map order, an optional
	 * contact notice and any comment. Company fields and the comment go through escapeHtml, while
	 * service keys and numbers are written as they are.
	 */
	private String getHtml(BillableGroup company, boolean isValidPricing, Map<String, Float> pastPricing, Map<String, Object> values) {
		StringBuilder stringBuilder = new StringBuilder();
		boolean callMe 				= false;
		
		// add the basic information
		stringBuilder.append("Request for Pre-Paid Order: " + escapeHtml(company.getCompanyName()) + " - " + 
							escapeHtml(company.getPhoneNumber()) + " - " + escapeHtml(company.getContactName()) + "<br/><br/>");
		
		// add the pricing table
		stringBuilder.append("<b>Latest Pricing</b><br/><br/>");
					
		for(Map.Entry<String, Float> pastPrice : pastPricing.entrySet()) {
		
			String service = pastPrice.getKey();
			float cost     = pastPrice.getValue();
			// A missing quantity counts as 0; a present one is parsed with Integer.parseInt,
			// relying on the INTEGER validation of the quantity inputs. For example, quantity 10
			// at cost 12.5 writes the key, then 10, then the cost formatted to two decimals.
			int quantity   = values.get(service + "-" + QUANTITY) != null ? Integer.parseInt((String) values.get(service + "-" + QUANTITY)) : 0;
			
			stringBuilder.append(service + " - " + quantity + " / $" + FormatUtility.formatPrice(cost, 2) + "<br/>");
		
			// Ordering units of a service with no known price forces the contact notice; for
			// example, quantity 3 at cost 0 sets callMe.
			if(quantity != 0 && cost == 0) {
				callMe = true;
			}
		}
		
		// Any non-null value for the checkbox turns the notice on, whatever its content, and it
		// cannot clear a callMe already set by the loop.
		callMe = values.get(REQUEST_CONTACT) != null || callMe;
		
		if(callMe) {
			stringBuilder.append("<br/>Contact this customer before processing request<br/>");
		}
		
		String comment = (String) values.get(COMMENTS);
		
		// Null, empty or whitespace-only comments are left out.
		if(comment != null && comment.trim().length() > 0) {
			stringBuilder.append("<br/>Comments:<br/>" + escapeHtml(comment) + "<br/>");
		}
		
		return stringBuilder.toString();
	}
	
	/**
	 * Replaces the five HTML-special characters with entities so the text shows literally rather
	 * than as markup; for example, Tom & "Jo" becomes Tom &amp; &quot;Jo&quot;. A null input
	 * returns null, which string concatenation in getHtml writes as the text null.
	 */
	private static String escapeHtml(String text) {
		if(text == null) {
			return null;
		}
		
		StringBuilder escaped = new StringBuilder(text.length());
		
		for(int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch(c) {
				case '&': escaped.append("&amp;"); break;
				case '<': escaped.append("&lt;"); break;
				case '>': escaped.append("&gt;"); break;
				case '"': escaped.append("&quot;"); break;
				case '\'': escaped.append("&#39;"); break;
				default: escaped.append(c);
			}
		}
		
		return escaped.toString();
	}
}
