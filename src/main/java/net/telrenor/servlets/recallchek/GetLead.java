/*
 * Serves a lead-request form for a fixed set of offers and sends each submitted lead as an HTML
 * email. A GET looks up the offer named by the leadType parameter and loads the residential
 * property given by propertyId to prefill name, address and phone. It then forwards to the JSP
 * with the offer's inputs, content and heading. A POST builds the offer table again, validates the
 * posted values against that offer's inputs, and on success copies them into a Lead. The Lead is
 * rendered with HTML escaping and mailed to a fixed recipient. Every forwarded page gets the same
 * inputs, content and heading attributes.
 */
package net.telrenor.servlets.recallchek;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.telrenor.data.ResidentialProperty;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.export.recallchek.SendEmail;
import net.telrenor.data.recallchek.Lead;
import net.telrenor.data.recallchek.Offer;
import net.telrenor.util.DatabaseRoutines;
import net.rws.common.html.Element;
import net.rws.common.html.Hidden;
import net.rws.common.html.Input;
import net.rws.common.html.Select;
import net.rws.common.html.Submit;
import net.rws.common.html.Text;

import org.apache.log4j.Logger;

/**
 * Leans on the inherited helpers setValuesAttribute, setInputsAttribute, setRequiredAttributes,
 * getValuesMap and validateInput, whose behaviour lives in the parent form servlet.
 */
public class GetLead extends net.rws.common.servlets.GenericForm
{
	private static final long serialVersionUID = 3855614066071483841L;
	
	private static Logger log = Logger.getLogger(GetLead.class);
	
	/**
	 * LEAD_TYPE is also the name of the hidden input that each offer carries, which is how a POST
	 * finds its offer again.
	 */
	public static final String LEAD_TYPE = "leadType";
	public static final String CONTENT = "content";
	
	private static final String RECIPIENT = "leads@company.example";
	
	/**
	 * The same strings key the values map, name the offer inputs and are read back in getLead, so
	 * renaming one means renaming every use.
	 */
	private static final String FIRST_NAME = "firstName";
	private static final String LAST_NAME = "lastName";
	private static final String PROPERTY_ADDRESS = "propertyAddress";
	private static final String CITY = "city";
	private static final String STATE = "state";
	private static final String ZIPCODE = "zipcode";
	private static final String PHONE_NUMBER = "phoneNumber";
	private static final String BEST_TIME = "bestTime";
	private static final String EMAIL = "email";
	private static final String SQUARE_FEET = "squareFeet";
	private static final String PROPERTY_TYPE = "propertyType";
	
	/**
	 * Built once at class load and keyed by lead type; doGet reads this map, while doPost builds a
	 * fresh copy through getLeads().
	 */
	private static final Map<String, Offer> leads = getLeads();
	
	private static final String  JSP = "/isg/recallchek/GetLead.jsp";
	private static final String FORM_ACTION = "/GetLead";
	private static final String FORM_NAME = "getLead";

	
	/**
	 * Shows the form only when the lead type is known and propertyId parses to a nonzero number. A
	 * known type without a usable id gets an empty flushed response, and an unknown type gets no
	 * output at all.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		String leadType = request.getParameter(LEAD_TYPE);
		String email = request.getParameter(EMAIL);
		String propertyIdString = request.getParameter("propertyId");
		
		if (leads.containsKey(leadType))
		{
			log.info("Got lead request for " + leadType);
			PersistenceInterface pi = null;
			long propertyId = 0;
			Offer lead = leads.get(leadType);
		
			try
			{
				// A missing or non-numeric propertyId leaves propertyId at 0, because
				// Long.parseLong throws NumberFormatException, also on null; the next check treats
				// 0 as no property.
				propertyId = Long.parseLong(propertyIdString);
			}
			catch(NumberFormatException e)
			{
				log.warn(e, e);
			}
			
			if (propertyId == 0)
			{
				response.flushBuffer();
			}
			else
			{
				try
				{
					// The persistence handle is opened only for the property lookup and is closed
					// in finally even if the lookup throws.
					pi = new PersistenceInterface();
		
					ResidentialProperty property = DatabaseRoutines.getObjectById(pi, propertyId, ResidentialProperty.class);
					
					// Prefill the form from the property record
					if (property != null)
					{
						log.info("Found Property associated with lead");
						Map<String, Object> values = new HashMap<String, Object>();
						values.put(FIRST_NAME, property.getFirstName());
						values.put(LAST_NAME, property.getLastName());
						values.put(PROPERTY_ADDRESS, property.getStreet());
						values.put(CITY, property.getCity());
						values.put(STATE, property.getState());
						values.put(ZIPCODE, property.getZipcode());
						values.put(PHONE_NUMBER, property.getPhoneNumber());
						// Email and lead type come from the request, not the property record;
						// putting leadType into the values lets the hidden field carry it into the
						// POST.
						values.put(EMAIL, email);
						values.put(LEAD_TYPE, leadType);
		
						setValuesAttribute(request, values);
					}
				}
				finally
				{
					if (pi != null)
						pi.close();
				}
				
				// These run whether or not a property was found, so an id with no matching record
				// still shows the form, only without prefilled values.
				request.setAttribute(CONTENT, lead.getContent());
				setInputsAttribute(request, lead.getInputs());
				setRequiredAttributes(request, lead.getInputs(), FORM_ACTION, FORM_NAME, lead.getHeading());
				request.getRequestDispatcher(JSP).forward(request, response);
			}
		}	
	}
	
	/**
	 * An unknown or missing lead type ends here with an empty flushed response and no form.
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		String leadType = request.getParameter(LEAD_TYPE);
		Offer offer = getLeads().get(leadType);
		if (offer == null)
		{
			response.flushBuffer();
			return;
		}

		Map<String, String> errors = new HashMap<String, String>();
		// The same errors map is passed to getValuesMap, and validateInput's result is then merged
		// with putAll. For a field present in both, the later validateInput message wins.
		Map<String, Object> values = getValuesMap(request, errors);
		errors.putAll(validateInput(values, offer.getInputs()));

		if (errors.size() == 0)
		{
			Lead lead = getLead(values);
			lead.setOffer(offer);
			// The lead leaves this servlet only as an email and is not stored here. On a failed
			// send the full lead goes to the log, and the entered values are kept so the user can
			// retry.
			if (SendEmail.sendHtmlEmail(RECIPIENT, offer.getHeading(), getLeadString(lead)))
			{
				request.setAttribute("message", "Your lead has been submitted.  You will be contacted shortly");
			}
			else
			{
				log.error("Error sending lead: " + getLeadString(lead));
				request.setAttribute("message", "Your lead could not be submitted.  Please try again later");
				setValuesAttribute(request, values);
			}
		}
		else
		{	
			request.setAttribute("error", errors);
			setValuesAttribute(request, values);
		}
		// Each path past the offer check re-renders the same form, carrying a message, the error
		// map, the entered values, or a mix of these.
		setInputsAttribute(request, offer.getInputs());
		request.setAttribute(CONTENT, offer.getContent());
		setRequiredAttributes(request, offer.getInputs(), FORM_ACTION, FORM_NAME, offer.getHeading());
		request.getRequestDispatcher(JSP).forward(request, response);
	}
		
	/**
	 * Builds the email body as HTML lines in a fixed order and escapes every value first; a null
	 * field shows as the text null because escapeHtml uses String.valueOf.
	 */
	private String getLeadString(Lead lead)
	{
		StringBuilder string = new StringBuilder();
		string.append("<h3>" + escapeHtml(lead.getOffer().getHeading()) + "</h3><br/><br/>");
		string.append("First Name: " + escapeHtml(lead.getFirstName()) + "<br/>");
		string.append("Last Name: " + escapeHtml(lead.getLastName()) + "<br/>");
		string.append("Address: " + escapeHtml(lead.getAddress()) + "<br/>");
		string.append("City: " + escapeHtml(lead.getCity()) + "<br/>");
		string.append("State: " + escapeHtml(lead.getState()) + "<br/>");
		string.append("Zipcode: " + escapeHtml(lead.getZipcode()) + "<br/>");
		string.append("Phone Number: " + escapeHtml(lead.getPhonenumber()) + "<br/>");
		string.append("Best Time to Reach: " + escapeHtml(lead.getBestTime()) + "<br/>");
		string.append("Email: " + escapeHtml(lead.getEmail()) + "<br/>");
		string.append("Property Type: " + escapeHtml(lead.getPropertyType()) + "<br/>");
		string.append("Square Footage: " + escapeHtml(lead.getSquareFootage()) + "<br/>");
		return string.toString();
	}
	
	/**
	 * Replaces the five HTML-special characters with entities one character at a time. For
	 * example, Tom & <Jo> becomes Tom &amp; &lt;Jo&gt;, and a null value becomes the four letters
	 * null.
	 */
	private static String escapeHtml(Object value)
	{
		String text = String.valueOf(value);
		StringBuilder escaped = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			switch (c)
			{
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
	
	/**
	 * Runs only when validation found no errors. Each value is cast to String, so the values map
	 * must hold strings under these keys.
	 */
	private Lead getLead(Map<String, Object> values)
	{
		Lead lead = new Lead();
		
		lead.setAddress((String) values.get(PROPERTY_ADDRESS));
		lead.setBestTime((String) values.get(BEST_TIME));
		lead.setCity((String) values.get(CITY));
		lead.setEmail((String) values.get(EMAIL));
		lead.setFirstName((String) values.get(FIRST_NAME));
		lead.setLastName((String) values.get(LAST_NAME));
		lead.setPhonenumber((String) values.get(PHONE_NUMBER));
		lead.setState((String) values.get(STATE));
		lead.setZipcode((String) values.get(ZIPCODE));
		// Not every offer asks for the square footage
		String squareFeet = (String) values.get(SQUARE_FEET);
		// Only the insurance offer has this field, where it carries INTEGER validation. An absent
		// or empty value leaves the Lead's square footage unset, while text such as 1,200 would
		// make parseInt throw NumberFormatException.
		if (squareFeet != null && !squareFeet.isEmpty())
		{
			lead.setSquareFootage(Integer.parseInt(squareFeet));
		}
		lead.setPropertyType((String) values.get(PROPERTY_TYPE));
		
		return lead;
	}

	/**
	 * Always returns null; both doGet and doPost hand their values to setValuesAttribute instead.
	 */
	protected Map<String, Object> getFormValues(Class clazz, Object object, HttpServletRequest request)
	{
		return null;
	}

	/**
	 * Hands back the argument itself as the element list. The cast checks only that it is a List,
	 * so element types are not verified here.
	 */
	protected List<Element> getPossibleElements(Object inputConditions)
	{
		return (List<Element>) inputConditions;
	}
	
	/**
	 * Builds the two offers, each an input list that opens with the hidden lead type and ends with
	 * the submit button, plus a content paragraph. The map key is the lead type value that the
	 * hidden field and the request must carry. The insurance offer adds square-footage and
	 * property-type inputs between phone number and best time.
	 */
	private static Map<String, Offer> getLeads()
	{
		Map<String, Offer> leads = new HashMap<String, Offer>();
		
		Offer lead = null;
		
		lead = new Offer("ADT Quote Request", "");
		lead.getInputs().add(new Hidden(LEAD_TYPE, "", true, Input.Validation.STRING, "", ""));
		lead.getInputs().add(new Text(FIRST_NAME, "First Name:", true, Input.Validation.STRING, "*First name required", "*First name required"));
		lead.getInputs().add(new Text(LAST_NAME, "Last Name:", true, Input.Validation.STRING, "*Last name required", "*Last name required"));
		lead.getInputs().add(new Text(PROPERTY_ADDRESS, "Address:", true, Input.Validation.STRING, "*Address required", "*Address required"));
		lead.getInputs().add(new Text(CITY, "City:", true, Input.Validation.STRING, "*City required", "*City required"));
		lead.getInputs().add(new Text(STATE, "State:", true, Input.Validation.STRING, "*State required", "*State required"));
		lead.getInputs().add(new Text(ZIPCODE, "Zipcode", true, Input.Validation.STRING, "*Zipcode required", "*Zipcode required"));
		lead.getInputs().add(new Text(PHONE_NUMBER, "Phone Number:", true, Input.Validation.PHONE, "*Phone number required", "*Phone number required in DDD-DDD-DDDD format"));
		lead.getInputs().add(new Text(BEST_TIME, "Best Time to Call:", true, Input.Validation.STRING, "*Best time to call required", "*Best time to call required"));
		lead.getInputs().add(new Text(EMAIL, "Email:", true, Input.Validation.EMAIL, "*Email required", "*Email required in XXX@XXX.XXX format"));
		lead.getInputs().add(new Submit("submitButton", "Submit Lead"));
		lead.setContent("Press Submit Lead if you are interested in hearing more about ADT security systems.  A representative will be contacting you.");
		leads.put("ADT", lead);
		
		lead = new Offer("Insurance Quote Request", "");
		lead.getInputs().add(new Hidden(LEAD_TYPE, "", true, Input.Validation.STRING, "", ""));
		lead.getInputs().add(new Text(FIRST_NAME, "First Name:", true, Input.Validation.STRING, "*First name required", "*First name required"));
		lead.getInputs().add(new Text(LAST_NAME, "Last Name:", true, Input.Validation.STRING, "*Last name required", "*Last name required"));
		lead.getInputs().add(new Text(PROPERTY_ADDRESS, "Address:", true, Input.Validation.STRING, "*Address required", "*Address required"));
		lead.getInputs().add(new Text(CITY, "City:", true, Input.Validation.STRING, "*City required", "*City required"));
		lead.getInputs().add(new Text(STATE, "State:", true, Input.Validation.STRING, "*State required", "*State required"));
		lead.getInputs().add(new Text(ZIPCODE, "Zipcode", true, Input.Validation.STRING, "*Zipcode required", "*Zipcode required"));
		lead.getInputs().add(new Text(PHONE_NUMBER, "Phone Number:", true, Input.Validation.PHONE, "*Phone number required", "*Phone number required in DDD-DDD-DDDD format"));
		lead.getInputs().add(new Text(SQUARE_FEET, "Approximate Sq Feet:", true, Input.Validation.INTEGER, "*Approximate Square Feet required", "*Square Feet must be a number"));
		lead.getInputs().add(getPropertyTypeSelect());
		lead.getInputs().add(new Text(BEST_TIME, "Best Time to Call:", true, Input.Validation.STRING, "*Best time to call required", "*Best time to call required"));
		lead.getInputs().add(new Text(EMAIL, "Email:", true, Input.Validation.EMAIL, "*Email required", "*Email required in XXX@XXX.XXX format"));
		lead.getInputs().add(new Submit("submitButton", "Submit Lead"));
		lead.setContent("Press Submit Lead if you would like to know more about your insurance options.  An insurance specialist will be contacting you shortly.");
		leads.put("INSURANCE", lead);

		return leads;
	}
	
	/**
	 * The drop-down offers three property types whose key and value are the same string, so
	 * getLead stores that same text as the property type.
	 */
	private static Select getPropertyTypeSelect()
	{
		Select select = new Select(PROPERTY_TYPE, "Property Type", true);
		select.getPossibleValues().put("Single Family Home", "Single Family Home");
		select.getPossibleValues().put("Condo", "Condo");
		select.getPossibleValues().put("Multi Family Home", "Multi Family Home");		
		return select;
	}
}
