/*
 * Shows and processes the property-address form. A GET works out the referring company from a
 * request parameter or a long-lived cookie, stores it in the session, and can prefill the form
 * from a property already held in the session. A POST builds a HomeVerifiedProperty from the
 * submitted values and validates it. On success it attaches the company and forwards to
 * ValidatePropertyInfo. On failure it forwards back to the form with an error map. getProperty and
 * getFormValues convert in opposite directions between the property and a values map keyed by the
 * field constants.
 */
package net.telrenor.servlets.homeverified;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.homeverified.HomeVerifiedProperty;
import net.telrenor.servlets.cookies.LongLivedCookie;
import net.telrenor.servlets.recallchek.ServletUtility;
import net.rws.common.ValidationUtility;
import net.rws.common.html.Element;
import net.rws.common.servlets.GenericForm;

import org.apache.log4j.Logger;

public class GetPropertyInfo extends GenericForm {

	private static final long serialVersionUID = -4828592995001383611L;
	private static Logger log = Logger.getLogger(GetPropertyInfo.class);
	
	/**
	 * Every return to the form forwards here: the first display, a prefilled edit, and a redisplay
	 * after validation errors.
	 */
	public static final String JSP = "/homeverified/GetPropertyInfo.fjsp?alternateFrame=/homeverified/FrameTemplate.jsp";
	public static final String FORM_ACTION = "/homeverified/GetPropertyInfo";

	/**
	 * The values map, the error map and the drop-down script all use these keys. getProperty and
	 * getFormValues both map them to property fields, so a renamed key must change in both
	 * methods.
	 */
	private static final String EMAIL = "email";
	private static final String ADDRESS_STREET_NUMBER = "streetNumber";
	private static final String ADDRESS_NUMBER_SUFFIX = "streetNumberSuffix";
	private static final String ADDRESS_UNIT_NUMBER = "unitNumber";
	private static final String ADDRESS_STREET_NAME = "streetName";
	private static final String ADDRESS_STREET_TYPE = "streetType";
	private static final String ADDRESS_STREET_DIRECTION = "streetDirection";
	private static final String ADDRESS_RURAL_QUALIFIER_CODE = "ruralQualifierCode";
	private static final String ADDRESS_RURAL_IDENTIFIER = "ruralIdentifier";
	private static final String ADDRESS_CITY = "city";
	private static final String ADDRESS_PROVINCE_CODE = "province";
	private static final String ADDRESS_POSTAL_CODE = "zipcode";
	
	/**
	 * These limits are checked only when a value is present; for example, a street number of
	 * "1234567" (7 characters) exceeds 6 and gets a length error instead of a required error.
	 */
	private static final int MAX_STREET_NAME_LENGTH = 25;
	private static final int MAX_CITY_LENGTH = 25;
	private static final int MAX_STREET_NUMBER_LENGTH = 6;
	private static final int MAX_UNIT_NUMBER_LENGTH = 6;
	private static final int MAX_RURAL_IDENTIFIER_LENGTH = 10;
	
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		Cookie[] cookies = request.getCookies();
		// Pull out the referring company id if it exists
		String companyIdCookieString = ServletUtility.getCookieValue(cookies, HomeVerifiedConstants.HOMEVERIFIED_REFERRING_COMPANY_COOKIE, null);
		// A company id in the request parameter takes precedence over the one remembered in the
		// cookie.
		String companyIdString = request.getParameter(HomeVerifiedConstants.COMPANY_ID);
		long companyId = 0;
		// Only the parameter's presence matters; its value is never read.
		boolean editProperty = request.getParameter(HomeVerifiedConstants.EDIT_PROPERTY) != null;
		HttpSession session = request.getSession();
		HomeVerifiedProperty property = session.getAttribute(HomeVerifiedConstants.PROPERTY) != null ? (HomeVerifiedProperty) session.getAttribute(HomeVerifiedConstants.PROPERTY) : null;
		
		// Remember the company id from the request in a long lived cookie
		if (companyIdString != null) {
			try {
				companyId = Long.parseLong(companyIdString);
				LongLivedCookie cookie = new LongLivedCookie(HomeVerifiedConstants.HOMEVERIFIED_REFERRING_COMPANY_COOKIE, companyIdString);
				response.addCookie(cookie);
			} catch (NumberFormatException e) {
				log.warn(e,e);
			}
		} 
		
		// Falls back to the cookie only when no usable id came from the request.
		if (companyId == 0 && companyIdCookieString != null) {
			companyId = Long.parseLong(companyIdCookieString);
		}
		
		// Prefilling needs both the edit flag and a property in the session; ValidatePropertyInfo
		// stores that property once a report is found.
		if (editProperty && property != null) {
			Map<String, Object> values = getFormValues(HomeVerifiedProperty.class, property, request);
			request.setAttribute("onLoad", getOnLoad(values));
			setValuesAttribute(request, values);
		}
		
		// The id is stored even when it is 0; doPost reads it from here, so a POST without a prior
		// GET in the same session gets company id 0.
		session.setAttribute(HomeVerifiedConstants.COMPANY_ID, companyId);
		request.getRequestDispatcher(JSP).forward(request, response);
	}

	@Override
	public void doPost(HttpServletRequest request,HttpServletResponse response) throws ServletException, IOException {
		Map<String, String> errors = new HashMap<String, String>();
		// The errors map is passed in so getValuesMap can record problems with the raw input. The
		// validation errors merged below replace any entry with the same key.
		Map<String, Object> values = getValuesMap(request, errors);
		HomeVerifiedProperty property = getProperty(values);
		HttpSession session = request.getSession();
		// A missing session attribute gives 0 rather than an exception.
		long companyId = session.getAttribute(HomeVerifiedConstants.COMPANY_ID) != null ? (Long) session.getAttribute(HomeVerifiedConstants.COMPANY_ID) : 0;
		
		errors.putAll(validateProperty(property));
		
		// Forwarding keeps the request method, so ValidatePropertyInfo receives this POST in its
		// doPost, which delegates to doGet and reads the property from the request attribute set
		// here.
		if (errors.size() == 0) {
			BillableGroup company = new BillableGroup();
			company.setId(companyId);
			property.setCompany(company);
			request.setAttribute(HomeVerifiedConstants.PROPERTY, property);
			setValuesAttribute(request, values);
			request.getRequestDispatcher(ValidatePropertyInfo.FORM_ACTION).forward(request, response);
		} else {
			// On errors, the script and the submitted values are both sent back so the redisplayed
			// form keeps what the user entered.
			request.setAttribute("onLoad", getOnLoad(values));
			request.setAttribute("error", errors);
			setValuesAttribute(request, values);
			request.getRequestDispatcher(JSP).forward(request, response);
		}
	}
	
	// Builds the script that preselects the drop-down fields on page load
	private String getOnLoad(Map<String,Object> values) {
		String onload = "";
		HomeVerifiedProperty property = getProperty(values);
		
		if (property.getStreetNumberSuffix() != null) {
			onload += "$('#streetNumberSuffix').val('" + escapeJs(property.getStreetNumberSuffix()) + "');"; 
		}
		
		if (property.getStreetType() != null) {
			onload += "$('#streetType').val('" + escapeJs(property.getStreetType()) + "');"; 
		}
		
		if (property.getStreetDirection() != null) {
			onload += "$('#streetDirection').val('" + escapeJs(property.getStreetDirection()) + "');"; 
		}
		
		if (property.getRuralIdentifier() != null) {
			onload += "$('#ruralIdentifier').val('" + escapeJs(property.getRuralIdentifier()) + "');"; 
		}
		
		if (property.getProvince() != null) {
			onload += "$('#province').val('" + escapeJs(property.getProvince()) + "');"; 
		}
		
		return onload;
	}
	
	// Escapes a value for use inside a single quoted script string
	private static String escapeJs(String value) {
		StringBuilder escaped = new StringBuilder();
		for (char c : value.toCharArray()) {
			if (Character.isLetterOrDigit(c) || c == ' ' || c == '-') {
				escaped.append(c);
			} else {
				escaped.append(String.format("\\u%04x", (int) c));
			}
		}
		return escaped.toString();
	}
	
	/**
	 * Returns one message per failing field, keyed by the field constant; an empty map means the
	 * property passed. For city, street number and street name, a missing value reports only the
	 * required error, and the length check runs only when a value is present.
	 */
	private Map<String, String> validateProperty(HomeVerifiedProperty property) {
		Map<String, String> errors = new HashMap<String, String>();
		
		if (!ValidationUtility.isValidString(property.getCity())) {
			errors.put(ADDRESS_CITY,"*City Required");
		} else if (property.getCity().length() > MAX_CITY_LENGTH) {
			errors.put(ADDRESS_CITY,"*City May Not Exceed " + MAX_CITY_LENGTH + " Characters");
		}
		
		if (!ValidationUtility.isValidString(property.getStreetNumber())) {
			errors.put(ADDRESS_STREET_NUMBER,"*Street Number Required");
		} else if (property.getStreetNumber().length() > MAX_STREET_NUMBER_LENGTH) {
			errors.put(ADDRESS_STREET_NUMBER,"*Street Number May Not Exceed " + MAX_STREET_NUMBER_LENGTH + " Characters");
		}
		
		// Unit number and rural identifier are optional and are checked only for length.
		if (ValidationUtility.isValidString(property.getUnitNumber()) && property.getUnitNumber().length() > MAX_UNIT_NUMBER_LENGTH) {
			errors.put(ADDRESS_UNIT_NUMBER,"*Unit Number May Not Exceed " + MAX_UNIT_NUMBER_LENGTH + " Characters");
		}
		
		if (!ValidationUtility.isValidString(property.getStreetName())) {
			errors.put(ADDRESS_STREET_NAME,"*Street Name Required");
		} else if (property.getStreetName().length() > MAX_STREET_NAME_LENGTH) {
			errors.put(ADDRESS_STREET_NAME,"*Street Name May Not Exceed " + MAX_STREET_NAME_LENGTH + " Characters");
		}
		
		if (!ValidationUtility.isValidString(property.getStreetType())) {
			errors.put(ADDRESS_STREET_TYPE,"*Street Type Required");
		}
		
		if (ValidationUtility.isValidString(property.getRuralIdentifier()) && property.getRuralIdentifier().length() > MAX_RURAL_IDENTIFIER_LENGTH) {
			errors.put(ADDRESS_RURAL_IDENTIFIER,"*Rural Identifier May Not Exceed " + MAX_RURAL_IDENTIFIER_LENGTH + " Characters");
		}
		
		// The email must be present and also pass the email format check; both failures give the
		// same message.
		if (!ValidationUtility.isValidString(property.getEmail()) || !ValidationUtility.isValidEmail(property.getEmail())) {
			errors.put(EMAIL, "*Valid Email Required");
		}
		
		if (!ValidationUtility.isValidString(property.getProvince())) {
			errors.put(ADDRESS_PROVINCE_CODE,"*Province Required");
		}
		
		// The postal code is tested for the Canadian format only after it is found to be present.
		if (!ValidationUtility.isValidString(property.getZipcode())) {
			errors.put(ADDRESS_POSTAL_CODE,"*Postal Code Required");
		} else if (!ValidationUtility.isValidZipcodeCanadian(property.getZipcode())) {
			errors.put(ADDRESS_POSTAL_CODE,"*Postal Code Required in ADADAD Format");
		}
		
		return errors;
	}
	
	/**
	 * Copies each values entry into a new property; a missing key leaves that field null.
	 */
	private HomeVerifiedProperty getProperty(Map<String,Object> values) {
		HomeVerifiedProperty property = new HomeVerifiedProperty();
		
		String email = (String) values.get(EMAIL);
		
		String streetNumber = (String) values.get(ADDRESS_STREET_NUMBER);
		String streetNumberSuffix = (String) values.get(ADDRESS_NUMBER_SUFFIX);
		String unitNumber = (String) values.get(ADDRESS_UNIT_NUMBER);
		String streetName = (String) values.get(ADDRESS_STREET_NAME);
		String streetType = (String) values.get(ADDRESS_STREET_TYPE);
		String streetDirection = (String) values.get(ADDRESS_STREET_DIRECTION);
		String ruralQualifierCode = (String) values.get(ADDRESS_RURAL_QUALIFIER_CODE);
		String ruralIdentifier = (String) values.get(ADDRESS_RURAL_IDENTIFIER);
		String city = (String) values.get(ADDRESS_CITY);
		String province = (String) values.get(ADDRESS_PROVINCE_CODE);
		String postalCode = (String) values.get(ADDRESS_POSTAL_CODE);
		
		property.setEmail(email);
		property.setStreetNumber(streetNumber);
		property.setStreetNumberSuffix(streetNumberSuffix);
		property.setUnitNumber(unitNumber);
		property.setStreetName(streetName);
		property.setStreetType(streetType);
		property.setStreetDirection(streetDirection);
		property.setRuralIdentifier(ruralIdentifier);
		property.setRuralQualifierCode(ruralQualifierCode);
		property.setCity(city);
		property.setProvince(province);
		property.setZipcode(postalCode);
		
		return property;
	}

	@Override
	protected Map<String, Object> getFormValues(Class clazz, Object object,HttpServletRequest request) {
		Map<String, Object> values = new HashMap<String, Object>();
		HomeVerifiedProperty property = (HomeVerifiedProperty) object;
		
		values.put(EMAIL, property.getEmail());
		values.put(ADDRESS_STREET_NUMBER, property.getStreetNumber());
		values.put(ADDRESS_NUMBER_SUFFIX, property.getStreetNumberSuffix());
		values.put(ADDRESS_UNIT_NUMBER, property.getUnitNumber());
		values.put(ADDRESS_STREET_NAME, property.getStreetName());
		values.put(ADDRESS_STREET_TYPE, property.getStreetType());
		values.put(ADDRESS_STREET_DIRECTION, property.getStreetDirection());
		values.put(ADDRESS_RURAL_QUALIFIER_CODE, property.getRuralQualifierCode());
		values.put(ADDRESS_RURAL_IDENTIFIER, property.getRuralIdentifier());
		values.put(ADDRESS_CITY, property.getCity());
		values.put(ADDRESS_PROVINCE_CODE, property.getProvince());
		values.put(ADDRESS_POSTAL_CODE, property.getZipcode());
		
		return values;
	}

	@Override
	protected List<Element> getPossibleElements(Object inputConditions) {
		return null;
	}

}
