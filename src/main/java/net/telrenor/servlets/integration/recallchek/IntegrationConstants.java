/*
 * Defines the string vocabulary of the integration package: a request path, field-name keys such
 * as "firstName" and "zipcode", and paired error messages with codes held as strings. Each error
 * has a message constant and a matching *_CODE constant. The two static methods build lookup maps
 * keyed by the message text: getErrorCodeMap turns a known message into its code, and getErrorsMap
 * tells whether a message is in a smaller set. Both methods build a fresh HashMap on each call, so
 * callers share no state through them.
 */
package net.telrenor.servlets.integration.recallchek;

import java.util.HashMap;
import java.util.Map;

/**
 * Has no instance state; every member is static.
 */
public class IntegrationConstants {
	
	/**
	 * A path beginning with a slash, unlike the bare field-name keys that follow.
	 */
	public static final String AUTHORIZE_NET_REQUEST = "/integration/AuthorizeNetRequest";
	public static final String JSON_RESPONSE = "json";
	
	//common property constants
	public static final String INSPECTOR_NAME = "inspectorName";
	public static final String FIRST_NAME = "firstName";
	public static final String LAST_NAME = "lastName";
	public static final String PHONE_NUMBER = "phoneNumber";
	public static final String CELL_PHONE_NUMBER = "cellPhoneNumber";
	public static final String WORK_PHONE_NUMBER = "workPhoneNumber";
	public static final String EMAIL = "email";
	public static final String EMAIL_TYPE = "emailType";
	public static final String NUM_EMAILS = "numEmails";
	public static final String ADDRESS = "address";
	public static final String CITY = "city";
	public static final String STATE = "state";
	public static final String ZIPCODE = "zipcode";
	public static final String COUNTRY = "country";
	public static final String INSPECTION_DATE = "inspectionDate";
	public static final String APPLIANCE = "appliance";
	public static final String APPLIANCE_NUM = "applianceNum";
	public static final String MAKE = "make";
	public static final String MODEL = "model";
	public static final String SERIAL_NUMBER = "serialNumber";
	public static final String NOTES = "notes";
	public static final String HOME_PHOTO = "homePhoto";
	public static final String APPLIANCE_PHOTO = "appliancePhoto";
	public static final String NUM_APPLIANCES = "numAppliances";
	public static final String OPTION = "option";
	/**
	 * The constant name and its value differ: EXISTING_PROPERTY_ID holds "propertyId", so a lookup
	 * by "existingPropertyId" matches nothing.
	 */
	public static final String EXISTING_PROPERTY_ID = "propertyId";
	public static final String PENDING = "pending";
	public static final String NEW_HOME_CONSTRUCTION = "newHomeConstruction";
	public static final String SQUARE_FOOTAGE = "squareFootage";
	public static final String FOR_BUYER = "forBuyer";
	public static final String OPTION_NAME = "optionName";
	public static final String OPTION_VALUE = "optionValue";
	public static final String MULTI_INSPECTOR_SUBMIT = "multiInspectorSubmit";
	/**
	 * These two values use underscores and NXTPACKAGE's value starts with capitals, unlike the
	 * camelCase keys around them; keys are case sensitive, so match them exactly.
	 */
	public static final String APPOINTMENT_KEY = "appointment_key";
	public static final String COMPANY_KEY = "company_key";
	public static final String NXTPACKAGE = "NXTPackage";

	/**
	 * Numbered variants give two separate keys per contact kind, phone and email, rather than one
	 * indexed list.
	 */
	public static final String CELL_PHONE1 = "cellPhone1";
	public static final String CELL_PHONE2 = "cellPhone2";
	public static final String HOME_PHONE1 = "homePhone1";
	public static final String HOME_PHONE2 = "homePhone2";
	public static final String EMAIL1 = "email1";
	public static final String EMAIL2 = "email2";
	/**
	 * Two credential pairs, one for the inspector and one for the integration account; a failed
	 * login on each has its own code below, 420 and 421.
	 */
	public static final String INSPECTOR_USER_NAME = "inspectorUserName";
	public static final String INSPECTOR_PASSWORD = "inspectorPassword";
	public static final String INTEGRATION_USER_NAME = "integrationUserName";
	public static final String INTEGRATION_PASS_WORD = "integrationPassword";

	public static final String PROPERTY_CONFIRMATION_ID = "confirmation";
	public static final String DATE_STAMP = "dateStamp";

	//errors
	public static final String INVALID_INSPECTOR_LOGIN="Invalid Inspector Username/Password Combination";
	/**
	 * Codes are strings, not ints, and each one in this class lies between "420" and "499";
	 * compare them with equals, and parse them first if a numeric value is needed.
	 */
	public static final String INVALID_INSPECTOR_LOGIN_CODE="420";

	public static final String INVALID_INTEGRATION_LOGIN="Invalid Integration Username/Password Combination";
	public static final String INVALID_INTEGRATION_LOGIN_CODE="421";

    /**
     * The text names three accepted shapes, five digits, five plus four, and alternating letters
     * and digits, but it is only a message; nothing in this class checks a zip code.
     */
    public static final String INVALID_ZIPCODE="Provide zipcode in XXXXX, XXXXX-XXXX, or 1A1 A1A format";
	public static final String INVALID_ZIPCODE_CODE="422";

	public static final String INVALID_CITY="Provide city";
	public static final String INVALID_CITY_CODE="423";

	public static final String INVALID_STATE="Provide state";
	public static final String INVALID_STATE_CODE="424";

	public static final String INVALID_ADDRESS="Provide address";
	public static final String INVALID_ADDRESS_CODE="425";

	public static final String INVALID_FIRST_NAME="Provide firstName";
	public static final String INVALID_FIRST_NAME_CODE="426";

	public static final String INVALID_LAST_NAME="Provide lastName";
	public static final String INVALID_LAST_NAME_CODE="427";

	public static final String INVALID_EMAIL="email must be in xxx@xxx.xxx format";
	public static final String INVALID_EMAIL_CODE="428";

	/**
	 * The code is declared before the message here, the reverse of the other pairs; neither map
	 * built below includes this pair.
	 */
	public static final String INVALID_NUM_EMAIL_CODE = "435";
	public static final String INVALID_NUM_EMAIL = "Provide numEmails";

	public static final String INVALID_INSPECTION_DATE="Provide inspectionDate";
	public static final String INVALID_INSPECTION_DATE_CODE="429";

	public static final String INVALID_APPLIANCE="Provide appliance";
	public static final String INVALID_APPLIANCE_CODE="431";
	
	public static final String INVALID_OPTION="Invalid option sent";
	public static final String INVALID_OPTION_CODE="436";

	public static final String INVALID_PHONE="Invalid Phone Number: DDD-DDD-DDDD";
	public static final String INVALID_PHONE_CODE="441";
	
	public static final String ZIPCODE_NOT_IN_AREA="The zipcode submitted was not in an ADT area";
	public static final String ZIPCODE_NOT_IN_AREA_CODE="440";
	
	public static final String ERROR_SAVING="An error occurred while trying to save the property.  Property not submitted";
	public static final String ERROR_SAVING_CODE="432";

	public static final String NO_SERVICES="No services were able to be associated with this property";
	public static final String NO_SERVICES_CODE="443";
	
	public static final String INVALID_CONFIRMATION="Invalid confirmation";
	public static final String INVALID_CONFIRMATION_CODE="433";
	
	public static final String REPORT_UNRELEASED="The Report you are trying to view has not been released yet.";
	public static final String REPORT_UNRELEASED_CODE="434";
	
	public static final String INVALID_INSPECTOR_CONFIRMATION_COMBINATION="The propety id submitted does not belong to the inspectors account";
	public static final String INVALID_INSPECTOR_CONFIRMATION_COMBINATION_CODE="452";
	
	public static final String NO_CONFIRMATION="No confirmationNumber sent";
	public static final String NO_CONFIRMATION_CODE="437";
	
	public static final String INVALID_CONFIRMATION_FORMAT="The confirmationNumber was not a valid integer";
	public static final String INVALID_CONFIRMATION_FORMAT_CODE="438";
	
	public static final String NO_PROPERTY="There is no property associated with this confirmationNumber";
	public static final String NO_PROPERTY_CODE="439";
	
	public static final String NO_EXISTING_PROPERTY="Existing property does not exist for propertyId submitted";
	public static final String NO_EXISTING_PROPERTY_CODE="442";
	
	public static final String NO_AGENT_EMAIL="No agent email address submitted";
	public static final String NO_AGENT_EMAIL_CODE="444";
	
	public static final String INVALID_AGENT_EMAIL="Agent email submitted is in an invalid format";
	public static final String INVALID_AGENT_EMAIL_CODE="445";
	
	public static final String NO_COMPANYID="No company id submitted";
	public static final String NO_COMPANY_ID_CODE="446";
	
	public static final String INVALID_COMPANY_ID="Inspector phone number must be a number";
	public static final String INVALID_COMPANY_ID_CODE="447";
	
	public static final String NO_MATCH_INSPECTOR_PHONE="No company found with submitted phone number";
	public static final String NO_MATCH_INSPECTOR_PHONE_CODE="448";
	
	public static final String AGENT_NO_INSPECTOR="The agent was located, but the inspector does not have permission to view their information";
	public static final String AGENT_NO_INSPECTOR_CODE="449";
	
	public static final String AGENT_NOT_FOUND="An agent could not be located for the passed parameters";
	public static final String AGENT_NOT_FOUND_CODE="450";
	
	public static final String NO_AGENT_ID="No agent id or primary email submitted";
	public static final String NO_AGENT_ID_CODE="451";
	
	public static final String INVALID_AGENT_ID="Agent id submitted is in an invalid format";
	public static final String INVALID_AGENT_ID_CODE="452";
	
	public static final String IMAGE_UPLOAD="*A network error occurred during transmission.  Please try submitting again";
	public static final String IMAGE_UPLOAD_CODE="451";

	public static final String UNEXPECTED_ERROR="An unexpected error has occurred";
	public static final String UNEXPECTED_ERROR_CODE="499";

	public static final String INVALID_APPLIANCE_NUM = "Invalid value for applianceNum field";
	public static final String INVALID_APPLIANCE_NUM_CODE = "453";

	public static final String INVALID_NUM_APPLIANCES = "Invalid value for numAppliances field";
	public static final String INVALID_NUM_APPLIANCES_CODE = "454";

	public static final String NUM_APPLIANCES_EXCEEDS_TOTAL = "The value specified for applianceNum exceeds numAppliances";
	public static final String NUM_APPLIANCES_EXCEEDS_TOTAL_CODE = "455";

	public static final String NO_EXISTING_APPOINTMENT = "Appointment does not exist for propertyId submitted";
	public static final String NO_EXISTING_APPOINTMENT_CODE = "456";

	public static final String INVALID_PROGRAM_TYPE = "Invalid Program Type";
	public static final String INVALID_PROGRAM_TYPE_CODE = "457";

	public static final String INVALID_COMPANY_NAME = "Invalid Company Name";
	public static final String INVALID_COMPANY_NAME_CODE = "458";

	public static final String INVALID_COMPANY_CONTACT = "Invalid Company Contact";
	public static final String INVALID_COMPANY_CONTACT_CODE = "459";

	public static final String INVALID_SEARCH_CONSTRAINTS = "Specify at least 1 search constraint";
	public static final String INVALID_SEARCH_CONSTRAINTS_CODE = "460";

	public static final String EXISTING_PROPERTY_STATUS_INVALID = "This submission is no longer eligible for modification";
	public static final String EXISTING_PROPERTY_STATUS_INVALID_CODE = "461";

	/**
	 * Maps 13 error messages to their code strings, keyed by the full message text, so a lookup
	 * must pass the exact constant: getErrorCodeMap().get(INVALID_CITY) returns "423", while
	 * get(INVALID_PHONE) returns null because that pair is never added. A new map is built on each
	 * call, so a caller may change the result without affecting later calls.
	 */
	public static Map<String, String> getErrorCodeMap() {
		Map<String, String> errorCodes = new HashMap<String,String>();

		// The messages put here are all distinct strings, so no put overwrites another and all 13
		// entries remain.
		errorCodes.put(INVALID_ZIPCODE, INVALID_ZIPCODE_CODE);
		errorCodes.put(INVALID_CITY, INVALID_CITY_CODE);
		errorCodes.put(INVALID_STATE, INVALID_STATE_CODE);
		errorCodes.put(INVALID_ADDRESS, INVALID_ADDRESS_CODE);
		errorCodes.put(INVALID_FIRST_NAME, INVALID_FIRST_NAME_CODE);
		errorCodes.put(INVALID_LAST_NAME, INVALID_LAST_NAME_CODE);
		errorCodes.put(INVALID_EMAIL, INVALID_EMAIL_CODE);
		errorCodes.put(INVALID_INSPECTION_DATE, INVALID_INSPECTION_DATE_CODE);
		errorCodes.put(INVALID_APPLIANCE, INVALID_APPLIANCE_CODE);
		errorCodes.put(ERROR_SAVING, ERROR_SAVING_CODE);
		errorCodes.put(INVALID_OPTION, INVALID_OPTION_CODE);
		errorCodes.put(NO_EXISTING_PROPERTY, NO_EXISTING_PROPERTY_CODE);
		errorCodes.put(NO_SERVICES, NO_SERVICES_CODE);

		return errorCodes;
	}

	/**
	 * Maps 10 messages to themselves, so get returns the same text for a listed message and null
	 * for any other, acting as a membership set. The set is smaller than getErrorCodeMap's and
	 * lacks ERROR_SAVING, INVALID_OPTION and NO_SERVICES: getErrorCodeMap().get(NO_SERVICES) gives
	 * "443", while getErrorsMap().get(NO_SERVICES) gives null.
	 */
	public static Map<String, String> getErrorsMap() {
		Map<String, String> errorCodes = new HashMap<String,String>();

		errorCodes.put(INVALID_ZIPCODE, INVALID_ZIPCODE);
		errorCodes.put(INVALID_CITY, INVALID_CITY);
		errorCodes.put(INVALID_STATE, INVALID_STATE);
		errorCodes.put(INVALID_ADDRESS, INVALID_ADDRESS);
		errorCodes.put(INVALID_FIRST_NAME, INVALID_FIRST_NAME);
		errorCodes.put(INVALID_LAST_NAME, INVALID_LAST_NAME);
		errorCodes.put(INVALID_EMAIL, INVALID_EMAIL);
		errorCodes.put(INVALID_INSPECTION_DATE, INVALID_INSPECTION_DATE);
		errorCodes.put(INVALID_APPLIANCE, INVALID_APPLIANCE);
		errorCodes.put(NO_EXISTING_PROPERTY, NO_EXISTING_PROPERTY);

		return errorCodes;
	}
}
