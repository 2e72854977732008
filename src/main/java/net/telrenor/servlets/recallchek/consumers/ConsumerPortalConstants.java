/*
 * Holds the shared string keys, paths and settings that the consumer portal servlets use for
 * request parameters, request and session attributes, servlet paths and page forwards. The values
 * must match the names the pages and the other servlets read and write, so changing a value
 * changes those contracts. ApplianceInfo adds a row index to the appliance field prefixes, while
 * FindARecall uses them without one.
 */
package net.telrenor.servlets.recallchek.consumers;

import net.telrenor.data.company.CompanyPreferences;

/**
 * Values for the Portal interface
 *
 */
public class ConsumerPortalConstants 
{
	public static final String REQUEST_COMPANY_ID = "companyId";
	public static final String SESSION_COMPANY_ID = "portalCompanyId";
	public static final String HAS_PROMOS = "hasPromos";
	public static final String HAS_LOGO = "hasLogo";
	public static final String HAS_PORTAL_LOGO = "hasPortalLogo";
	public static final String COST = "cost";
	public static final String COMPANY_NAME = "companyName";
	public static final String PROMO_CODE = "promoCode";
	public static final String BILLING_INFO = "billingInfo";
	/**
	 * TEMP_DATA and PROPERTY are the session keys ApplianceInfo reads for the pending order and
	 * removes after a successful save; PROPERTY is also the request attribute name for the form's
	 * property.
	 */
	public static final String TEMP_DATA = "tempData";
	public static final String PROPERTY = "property";
	public static final String CONFIRMATION = "confirmation";
	/**
	 * This is the same value as the literal request attribute that ApplianceInfo and FindARecall
	 * set for their pages.
	 */
	public static final String AVAILABLE_RECALLS = "availableRecalls";
	public static final String UNAVAILABLE_EMAILS = "unavailableEmails";
	public static final String FIRST_NAME = "firstName";
	public static final String LAST_NAME = "lastName";
	public static final String ADDRESS = "address";
	public static final String CITY = "city";
	public static final String STATE = "state";
	public static final String ZIPCODE = "zipcode";
	public static final String EMAIL = "email";
	public static final String EMAIL_TYPE = "emailType";
	public static final String GAS_SVC = "gasService";
	public static final String PROPANE_SVC = "propaneService";
	public static final String DIESEL_SVC = "dieselService";
	public static final String WH_YES = "whYes";
	public static final String WH_NO = "whNo";
	/**
	 * In ApplianceInfo each of these five prefixes is followed by a row number from 0 to 99, so
	 * the form must name its inputs appliance0, make0 and so on.
	 */
	public static final String APPLIANCE = "appliance";
	public static final String MAKE = "make";
	public static final String MODEL = "model";
	public static final String SERIAL = "serial";
	public static final String NOTES = "notes";
	public static final String PROPERTY_FIRST_NAME = "propertyFirstName";
	public static final String PROPERTY_LAST_NAME = "propertyLastName";
	public static final String PROPERTY_ADDRESS = "propertyAddress";
	public static final String PROPERTY_CITY = "propertyCity";
	public static final String PROPERTY_STATE = "propertyState";
	public static final String PROPERTY_ZIPCODE = "propertyZipcode";
	public static final String REDIRECT_AS_GET = "redirectAsGet";
	/**
	 * These are application-relative paths for the portal servlets, one per step.
	 */
	public static final String WELCOME_SERVLET = "/recallchek/consumers/welcome";
	public static final String PAYMENT_SERVLET = "/recallchek/consumers/payment";
	public static final String PROMO_SERVLET = "/recallchek/consumers/promo";
	public static final String PROPERTY_INFO_SERVLET = "/recallchek/consumers/propertyinfo";
	public static final String APPLIANCE_SERVLET = "/recallchek/consumers/applianceinfo";
	public static final String GET_RECALLCHEK_SERVLET = "/recallchek/consumers/GetRecallChek";
	
	/**
	 * Each of these four page paths carries an alternateFrame parameter naming the same template
	 * as CONSUMER_FRAME, so a move of that template has to be made in all five values.
	 */
	public static final String PAYMENT_CONFIRMATION_JSP = "/isg/recallchek/consumers/paymentconfirmation.fjsp?alternateFrame=/isg/recallchek/consumers/FrameTemplate.jsp";
	/**
	 * ApplianceInfo forwards here after a successful save, with the property id under
	 * CONFIRMATION.
	 */
	public static final String CONFIRMATION_JSP = "/isg/recallchek/consumers/confirmation.fjsp?alternateFrame=/isg/recallchek/consumers/FrameTemplate.jsp";
	public static final String FORWARD_JSP = "/isg/recallchek/consumers/forward.fjsp?alternateFrame=/isg/recallchek/consumers/FrameTemplate.jsp";
	public static final String RECALLCHEK_CONFIRMATION_JSP = "/isg/recallchek/consumers/RecallChekConfirmation.fjsp?alternateFrame=/isg/recallchek/consumers/FrameTemplate.jsp";
	public static final String CONSUMER_FRAME = "/isg/recallchek/consumers/FrameTemplate.jsp";
	public static final int EMPTY_EMAILS = 3;
	public static final String REVISIT_ID = "revisitId";
	public static final String REVISIT_KEY = "revisitKey";
	public static final String SHOW_HEADER = "showHeader";
	public static final String VIDEO_EMBED = "videoEmbed";
	public static final String WELCOME_CONTENT = "welcomeContent";
	/**
	 * This takes the first entry of CompanyPreferences.CURRENCIES when the class is initialised,
	 * so reordering that array changes this value.
	 */
	public static final String MERCHANT_CURRENCY = CompanyPreferences.CURRENCIES[0];
}
