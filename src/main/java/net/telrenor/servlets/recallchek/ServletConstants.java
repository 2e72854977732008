/*
 * Gathers the fixed strings and numbers shared across the recall-check request handling: role
 * names, form-field keys, page paths, HTML head and script fragments, size limits, match-strength
 * labels, cost placeholders and agreement text. Static methods build lookup tables keyed by
 * form-field name (validation warnings and display labels) and lists of roles. The two
 * match-strength maps are built lazily on first request and then shared by every caller under the
 * class lock. The two role-list fields are filled once during class initialization by the same
 * builder methods that callers can also use to get fresh copies.
 */
package net.telrenor.servlets.recallchek;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds only static members. The role-list fields below call getEmployeeRoles and
 * getLeadSalesRoles during class initialization. This works because the role strings those methods
 * add are compile-time constants inlined at each use, so declaration order within the class cannot
 * leave them null.
 */
public class ServletConstants {

    public static final String PRODUCTION_IP = "203.0.113.10";

    public static final String ADMIN = "admin";

    public static final String CALLCENTER = "callcenter";

    /**
     * Holds the same text as CONSUMER, so a value equal to one is equal to the other; changing
     * either alone would split them.
     */
    public static final String CONSUMER_ROLE = "consumer";

    // Employee Roles
    public static final String EMPLOYEE = "employee";

    /**
     * Appears in both EMPLOYEE_ROLES and LEAD_SALES_ROLES, as do EMPLOYEE and CALLCENTER.
     */
    public static final String EMPLOYEEADMIN = "employeeadmin";

    /**
     * Included in EMPLOYEE_ROLES but left out of LEAD_SALES_ROLES.
     */
    public static final String EMPLOYEEHR = "employeehr";

    /**
     * Not added to any of the role lists built below.
     */
    public static final String FRANCHISOR = "franchisor";

    // Inspector Roles
    public static final String INSPECTORADMIN = "inspectoradmin";

    /**
     * Returned by getInspectorTechRoles together with INSPECTORADMIN, TECH and TECHADMIN.
     */
    public static final String INSPECTOR = "inspector";

    /**
     * Left out of getInspectorTechRoles, unlike the other two inspector roles.
     */
    public static final String INSPECTORSALESREP = "inspectorsalesrep";

    // Technician Roles
    public static final String TECHADMIN = "techadmin";

    public static final String TECH = "tech";

    // API User Roles
    public static final String INTEGRATION = "integration";

    // 3rd party ADT Lead Data Providers
    public static final String EXTENDED_SERVICE_ACCOUNT = "extendedServiceAccount";

    public static final String AGENT = "agent";

    public static final String CONTRACTOR_NETWORK = "contractorNetwork";

    /**
     * Added to EMPLOYEE_ROLES even though it is declared outside the employee heading, and absent
     * from LEAD_SALES_ROLES.
     */
    public static final String RECALL_ANALYST = "recallAnalyst";

    /**
     * Built once when the class loads, and this single list object is shared by every reader;
     * getEmployeeRoles itself returns a new six-entry list on each call.
     */
    public static final List<String> EMPLOYEE_ROLES = getEmployeeRoles();
    /**
     * Three entries forming a subset of EMPLOYEE_ROLES: CALLCENTER, EMPLOYEE and EMPLOYEEADMIN.
     * ADMIN, EMPLOYEEHR and RECALL_ANALYST are left out.
     */
    public static final List<String> LEAD_SALES_ROLES = getLeadSalesRoles();

    /**
     * Legacy region IDs in the US/ form, which java.util.TimeZone.getTimeZone accepts; the entries
     * run from east to west.
     */
    public static final String[] TIME_ZONES = { "US/Eastern", "US/Central", "US/Mountain",
            "US/Pacific" };

    /**
     * A complete head element carrying one root-relative stylesheet link; the other *_STYLE
     * constants have the same shape, each supplying a whole head element of its own.
     */
    public static final String INSPECTOR_PROPERTY_ENTRY_STYLE =
            "<head><link rel=\"stylesheet\" type=\"text/css\" href=\"/PropertyEntry.css\"></head>";

    public static final String INSPECTOR_EXCEL_UPLOAD_STYLE =
            "<head><link rel=\"stylesheet\" type=\"text/css\" href=\"/ExcelUpload.css\"></head>";

    public static final String EMPLOYEE_PROPERTY_ENTRY_STYLE =
            "<head><link rel=\"stylesheet\" type=\"text/css\" href=\"/EmployeePropertyEntry.css\"></head>";

    public static final String REVIEW_PROPERTIES_STYLE =
            "<head><link rel=\"stylesheet\" type=\"text/css\" href=\"/ReviewProperties.css\"></head>";

    /**
     * Root-relative script path, so the browser resolves it against the site root whatever the
     * page's own path is.
     */
    public static final String JAVA_SCRIPT =
            "<script type=\"text/javascript\" src=\"/javascript.js\"></script>";

    /**
     * Two script tags joined into one string with actb.js first; browsers run classic scripts in
     * document order, so that order holds wherever the string is emitted.
     */
    public static final String AUTO_COMPLETE_JS =
            "<script language=\"javascript\" type=\"text/javascript\" src=\"/javascript/actb.js\"></script>"
                    + "<script language=\"javascript\" type=\"text/javascript\" src=\"/javascript/common.js\"></script>";

    public static final int MAX_EMAILS = 5;

    public static final int MAX_APPLIANCES = 30;

    public static final int MAX_RESULTS = 15;

    public static final int MAX_ADDRESSES = 3000;

    /**
     * Also embedded in the dataSource warning text built by getWarningsForVariables, so that
     * message changes with this value. It is a decimal 2,000,000, not 2 x 1024 x 1024 = 2,097,152.
     */
    public static final int MAX_DATA_SOURCE = 2000000;// 2MB

    public static final String PROPERTY = "property";// For uploaded property list

    public static final String ADT_LEAD = "adtLead";// For submitting ADT Leads

    public static final String AVAILABLE_RECALLS = "availableRecalls";// For
                                                                      // uploaded
                                                                      // property
                                                                      // list

    public static final String MATCHED_RECALLS = "matchedRecalls";// For
                                                                  // uploaded
                                                                  // property
                                                                  // list

    public static final String SUBMIT_VALUES_KEY = "submitValues";

    public static final int MAX_PROPERTY_RESULTS = 100;

    public static final String PROPERTY_ID = "propertyId";

    // Keys for RecallCheck Property Entry Form
    public static final String APF_RESIDENTIAL_COMMERCIAL = "residentialOrCommercial";

    /**
     * getLabelForVariables has a label for this key, but getWarningsForVariables has no warning
     * for it.
     */
    public static final String APF_SQUARE_FOOTAGE = "squareFootage";

    public static final String APF_SUBMIT_ADT_LEAD = "submitADTLead";

    public static final String APF_TERMITE = "termite";

    public static final String APF_WARRANTY = "warranty";

    public static final String APF_DATA_SOURCE = "dataSource";

    public static final String APF_INSPECTOR_NAME = "inspectorName";

    public static final String APF_CLIENT_FIRST_NAME = "clientFirstName";

    public static final String APF_CLIENT_LAST_NAME = "clientLastName";

    /**
     * Both the warnings map and the labels map have entries under this key, though it is not among
     * the names in propertyFormVariablesArray.
     */
    public static final String APF_PHONE_NUMBER = "clientPhoneNumber";

    public static final String APF_PHONE_NUMBER_ALTERNATE = "clientPhoneNumberAlternate";

    public static final String APF_EMAIL_TYPE = "emailType";

    public static final String APF_EMAIL = "email";

    public static final String APF_ADDRESS = "address";

    public static final String APF_CITY = "city";

    public static final String APF_STATE = "state";

    public static final String APF_ZIPCODE = "zipcode";

    public static final String APF_INSPECTION_DATE = "inspectionDate";

    public static final String APF_GAS_SVC = "gasService";

    public static final String APF_PROPANE_SVC = "propaneService";

    public static final String APF_DIESEL_SVC = "dieselService";

    /**
     * whYes, whNo and whNA are three separate keys, and only whYes carries the "choose one option
     * only" warning.
     */
    public static final String APF_WH_YES = "whYes";

    public static final String APF_WH_NO = "whNo";

    public static final String APF_WH_NA = "whNA";

    /**
     * appliance, make and model are the last three names in propertyFormVariablesArray.
     */
    public static final String APF_APPLIANCE = "appliance";

    public static final String APF_MAKE = "make";

    public static final String APF_MODEL = "model";

    public static final String APF_SERIAL = "serial";

    public static final String APF_NOTES = "notes";

    /**
     * Same text as PROMO, so either constant matches the same parameter value.
     */
    public static final String APF_PROMO = "promo";

    public static final String APF_MATCH_STRENGTH = "matchStrength";

    public static final String APF_CONFIRMATION_NUMBER = "confirmationNumber";

    public static final String APF_WARRANTY_AND_RECALL = "warrantyAndRecall";

    // Keys for Employee Property Entry Form
    public static final String APF_WORK_NUMBER = "adtWorkNumber";

    /**
     * Labelled "Cell Phone Number" by getLabelForVariables; unlike APF_WORK_NUMBER it has no
     * warning entry.
     */
    public static final String APF_CELL_NUMBER = "adtCellNumber";

    public static final String APF_SUBMITTED_BY = "submittedBy";

    public static final String APF_SUBMITTED_DATE = "submittedDate";

    /**
     * Path under the employees area; PROPERTY_JSP is the counterpart outside it, with the same
     * file name.
     */
    public static final String EMPLOYEE_PROPERTY_JSP =
            "/isg/employees/recallchek/Property.fjsp";

    public static final String PROPERTY_JSP = "/isg/recallchek/Property.fjsp";

    public static final String PROPERTY_CONFIRMATION_JSP =
            "/isg/recallchek/PropertyConfirmation.fjsp";

    public static final String PROPERTY_ERROR_JSP =
            "/isg/recallchek/PropertyError.fjsp";

    /**
     * This label and the next four are the keys of getMatchStrengthMap and the values of
     * getReverseMatchStrengthMap.
     */
    public static final String MATCH = "Match";

    public static final String POTENTIAL_MATCH = "Potential Match";

    public static final String PARTIAL_MATCH = "Partial Match";

    public static final String UNLIKELY_MATCH = "Unlikely Match";

    public static final String VERY_UNLIKELY_MATCH = "Very Unlikely Match";

    /**
     * Absent from both match-strength maps, so getMatchStrengthMap().get(MATCH_ADMIN_REVIEW)
     * yields null rather than a score.
     */
    public static final String MATCH_ADMIN_REVIEW = "Admin Review";

    /**
     * Declared as boxed Float so the values go straight into the maps. The scores fall strictly
     * (0.95, 0.90, 0.85, 0.75, 0.7) with no two equal, which keeps the reverse map one-to-one:
     * each score maps back to exactly one label.
     */
    private static final Float MATCH_VALUE = 0.95f;

    private static final Float POTENTIAL_MATCH_VALUE = 0.90f;

    private static final Float PARTIAL_MATCH_VALUE = 0.85f;

    private static final Float UNLIKELY_MATCH_VALUE = 0.75f;

    /**
     * Lowest of the five scores; no map entry sits below it.
     */
    private static final Float VERY_UNLIKELY_MATCH_VALUE = 0.7f;

    public static final String PROMO = "promo";

    /**
     * Distinct from PROMO, whose text is the same as APF_PROMO's.
     */
    public static final String NON_PROMO = "nonpromo";

    public static final String CONSUMER = "consumer";

    public static final String CONSUMER_PHONE = "consumer";

    /**
     * A fixed sentence with no placeholders, used as written.
     */
    public static final String HOUSEMASTER_DISCLAIMER =
            "HomeGuard is a registered trademark of Northwind Holdings, LLC.  Each HomeGuard franchise is an independently owned and operated business.";

    /**
     * Parameter names defined by Java Servlet form-based login, which posts j_username and
     * j_password to j_security_check.
     */
    public static final String J_USER = "j_username";

    public static final String J_PASSWORD = "j_password";

    /**
     * Costs are kept as text with two decimals, so they can be spliced into the agreement text by
     * String.replace without any number formatting.
     */
    public static final String RECALLCHECK_DEFAULT_COST = "15.00";

    public static final String RECALLCHEK_ALL_INSPECTIONS_COST = "13.00";

    /**
     * The placeholder tokens begin with "$". String.replace matches its target literally, so the
     * sign needs no escaping, whereas regex-based replaceAll would read "$" as an end-of-input
     * anchor.
     */
    public static final String RECALLCHEK_DEFAULT_COST_KEY = "$RCDEFAULT";

    public static final String RECALLCHEK_ALL_INSPECTIONS_COST_KEY =
            "$RCALLINSPECTIONS";

    /**
     * The agreement body uses escaped quotes, and CRLF pairs for paragraph breaks;
     * DEFAULT_TERMS_CONDITIONS is derived from it.
     */
    public static final String TERMS_CONDITIONS =
            "This Agreement is by and between Acme Home Protection, (\"AHP\"), a Indiana Corporation with its principal offices located at 100 Example Road, Springfield, IN, and (\"Inspector\") (collectively \"the Parties\"), (individually the \"Party\"): WHEREAS, AHP and Inspector, on this day, enter into a business relationship between them whereby Inspector can purchase RecallChek reports, inspections warranties and products with a  guarantee of no price increases for 1 year. \r\n\r\nDefinitions:\r\n(1) Full Home Inspection- Any service where the Inspector advises a client (home buyer or home seller) as to the structural and mechanical condition of the home. Examples of services that do not constitute a \"Full Home Inspection\" include; Water Samples, Mold Testing, Wood Destroying Pest Inspections, Partial Inspections, \"Re-Inspections,\" and Rough-in/Foundation Inspections for newly constructed properties. \r\n\r\n(2) RecallChek- [Property of AHP] A proprietary reporting system, database, algorithm, and report generation facility where model numbers from Appurtenances can be reviewed and checked against items reported to the CPSC to be defective, causing potential harm to persons, property, or both. \r\n\r\n(3) RecallTrak- [Property of AHP] A proprietary reporting system, database, algorithm, and report generation facility where previously entered model numbers from Appurtenances delivered via a RecallChek report and reviewed against new submissions and updates to the CPSC of defective products causing potential harm to persons, property, or both. Covenant of Confidentiality and Non-Compete. Inspector will, on occasion, be given information regarding upcoming releases from AHP regarding services including RecallChek and RecallTrak. All information, documentation, details about our services, and details about this agreement, as well as any and all prior and future agreements shall be kept strictly confidential. Confidential information shall include; \r\n(a) all writings, drawings and other graphic materials, and information conveyed electronically, disclosed by one Party to the other Party, regardless of whether the information is marked \"Confidential\" at the time of its disclosure. Confidential Information may also be disclosed by an inspection of one Party's materials by the other Party. \r\n(b) information disclosed orally by AHP to the Inspector. If disclosed orally, the Confidential Information must be designated as \"Confidential\" at the time of its disclosure. Mutual Covenant of Non-Competition Inspector will not create, nor cause the creation, of any product or service offered by AHP- including RecallChek, RecallTrak, 90-Day Warranties, The Call Center, or any other product or service offerings of AHP, nor shall inspector offer a similar product to RecallChek or any other product or service offerings of AHP for a period of at least two years following the expiration of this agreement. Likewise, AHP shall not compete, directly or indirectly, with Inspector in the business of Real Estate Inspections. License and Forfeiture of License AHP licenses Inspector to utilize the RecallChek logo in the course of advertising its home inspection business. AHP will also, from time to time, submit to inspectors marketing materials for use by Inspector with the ability to add Inspector's logos, USPs, and additional service offerings. AHP may also grant license to Inspector for use of URL's that include the name RecallChek (i.e. \"brand-west.example\" or \"brand-east.example\"). AHP must be consulted prior to execution of the purchase of a URL and reserves the right to purchase any and all URL's with RecallChek, RecallTrak, or any derivation thereof within the URL name. This shall include any and all URL's and intellectual property acquired prior to the execution of this agreement. AHP shall not unreasonably withhold permission, nor shall AHP take more than 14 calendar days to respond to any request for license. All requests shall be made by email or fax to; Email: requests@vendor.example or legal@vendor.example.\r\n\r\nForfeiture of License: Inspector forfeits the right to use of all logos, intellectual property, reporting forms, and URL's, under any of the following circumstances; (a) Breach of Contract- any material breach of this agreement shall be grounds for forfeiture of license. (b) Cancellation of Contract- if for any reason Inspector cancels this agreement, including a non-renewal of this agreement for any reason, Inspector shall forfeit any and all property of AHP. In the case of reporting forms and intellectual property, Inspector shall destroy all property of AHP it holds at the time of forfeiture of license and shall deliver to AHP satisfactory evidence to that effect. In the case of URL's, all URL's containing phrases or terms outlined above shall be redirected to the URL of AHP' choosing at the time of forfeiture. Redirects must be completed with 48 hours. Any slanderous, libelous, or negative campaigning of the property, products, and services of AHP during or after the term of this agreement are not permitted, and Inspector agrees to pay AHP' legal fees in implementing any actions in response to such activities regardless of the outcome. Inspector further agrees to pay any and all of AHP' reasonable attorney's fees in recovering intellectual property and URL's. Time Period, Renewal The initial term of this agreement shall be one year, cancelable by Inspector at any time during the agreement, and cancelable by AHP should Inspector breach the agreement in any way. Thereafter, this agreement is renewable at one-year periods, upon mutual agreement that the term shall be extended. Protections for AHP Should Inspector fail to pay any bill to AHP in a timely manner, any and all billings shall revert to the retail price plus a 20% late fee for each and every inspector service. Should Inspector breach this contract in any manner, all billings shall revert to the retail price for each service. \r\n\r\nProtections for Inspector: The price of services is fixed for the initial term of this agreement. Thereafter, the price per report cannot be increased per renewal period. \r\n\r\nRecallChek: is responsible for the content of the RecallChek report, and inspector shall notify RecallChek of any claim against them regarding the RecallChek report immediately. So long as this occurs, RecallChek will take on any expense and liability related to the RecallChek report. \r\n\r\nAdditional Terms and Conditions: (1) This Agreement shall be governed by, construed, interpreted, and enforced in accordance with the laws of the State of Indiana, and the courts of the State of Indiana shall have exclusive jurisdiction over any controversy hereunder. (2) If any provision of this Agreement shall be held invalid or unenforceable by a final decree of a court of competent jurisdiction, the remaining provisions of this Agreement shall continue in full force and effect. (3) This Agreement constitutes the entire agreement between the Parties and supersedes all prior agreements or understandings therebetween. All additions or modifications to this Agreement must be in a writing signed by both Parties. (4) Inspector agrees to pay all fees associated with collection or litigation undertaken by AHP under this agreement. \r\n";

    /**
     * Replaces every "$RCDEFAULT" with "15.00" and every "$RCALLINSPECTIONS" with "13.00". The
     * targets are literals that equal the two *_KEY constants, so changing a key constant alone
     * would not change what is replaced here. The result is computed once, at class
     * initialization.
     */
    public static final String DEFAULT_TERMS_CONDITIONS = TERMS_CONDITIONS
            .replace("$RCDEFAULT", RECALLCHECK_DEFAULT_COST)
            .replace("$RCALLINSPECTIONS", RECALLCHEK_ALL_INSPECTIONS_COST);

    /**
     * Eighteen field names, each spelled the same as an APF_ key. The trailing comma after "model"
     * is legal in a Java array initializer and adds no element.
     */
    public static final String[] propertyFormVariablesArray =
            new String[] { "inspectorName", "clientFirstName",
                    "clientLastName", "email", "address", "city", "state", "zipcode",
                    "inspectionDate", "gasService", "propaneService", "dieselService",
                    "whYes", "whNo", "whNA", "appliance", "make", "model", };

    public static final String CONSUMER_PORTAL_COMPANY =
            "consumerPortalCompany";

    public static final String DEALER_SIGNUP_REFERAL_ID = "dealerSignupReferralId";

    public static final String USER_TYPE = "userType";

    public static final String INSPECTOR_USER_TYPE = "inspectors";

    public static final String AGENT_USER_TYPE = "agents";

    public static final String CONSUMER_USER_TYPE = "consumers";

    public static final String DEALER_USER_TYPE = "dealers";

    public static final String SERVICE_TECHNICIAN_USER_TYPE = "appliancerepair";

    public static final String COOKIE_DOMAIN = "portal.example";

    // Inspector Account Properties
    public static final String HANDLES_INSPECTORS = "handlesInspectors";

    public static final String HANDLES_TECHNICIANS = "handlesTechnicians";

    /**
     * Five values in fixed order: INSPECTOR_USER_TYPE, AGENT_USER_TYPE, CONSUMER_USER_TYPE,
     * DEALER_USER_TYPE, then SERVICE_TECHNICIAN_USER_TYPE.
     */
    public static final String[] USER_TYPES = { INSPECTOR_USER_TYPE, AGENT_USER_TYPE,
            CONSUMER_USER_TYPE, DEALER_USER_TYPE, SERVICE_TECHNICIAN_USER_TYPE };

    /**
     * Builds a new HashMap on every call, so a caller may add or remove entries without affecting
     * other callers. The thirteen keys are literal form-field names that equal APF_ constant
     * values, and each value is the message for that field.
     */
    public static Map<String, String> getWarningsForVariables() {
        Map<String, String> warningsByVariable = new HashMap<String, String>();
        warningsByVariable.put("clientFirstName", "* First Name Required");
        warningsByVariable.put("clientLastName", "* Last Name Required");
        warningsByVariable.put("clientPhoneNumber", "* Phone Number Required");
        warningsByVariable.put("email", "* Email required in xxx@xxx.xxx format");
        warningsByVariable.put("address", "* Client Address required");
        warningsByVariable.put("city", "* City required");
        warningsByVariable.put("state", "* State required");
        warningsByVariable.put("zipcode",
                "* Zipcode required in xxxxx or xxxxx-xxxx format");
        warningsByVariable.put("inspectionDate",
                "* Inspection Date required MM/DD/YYYY format");
        // Only whYes gets a message for the yes/no/NA group, so a lookup under whNo or whNA
        // returns null.
        warningsByVariable.put("whYes", "* Please choose one option only");
        warningsByVariable.put("appliance", "* Enter atleast one appliance");
        // MAX_DATA_SOURCE is a compile-time constant, so the compiler folds this concatenation
        // into one fixed string that contains 2000000.
        warningsByVariable.put("dataSource", "* Datasource too large. Only "
                + ServletConstants.MAX_DATA_SOURCE + "Bytes");
        // Keyed on the work-number field only; the cell-number field has no warning of its own.
        warningsByVariable.put("adtWorkNumber",
                "*1 phone number required to submit ADT Lead");
        return warningsByVariable;
    }

    /**
     * Like getWarningsForVariables, returns a fresh HashMap on each call. It holds fourteen
     * display labels, including three for the lead fields that the warnings map mostly lacks.
     */
    public static Map<String, String> getLabelForVariables() {
        Map<String, String> labelsByVariable = new HashMap<String, String>();
        labelsByVariable.put("inspectorName", "Inspector Name");
        labelsByVariable.put("clientFirstName", "Client First Name");
        labelsByVariable.put("clientLastName", "Client Last Name");
        labelsByVariable.put("clientPhoneNumber", "Phone Number");
        labelsByVariable.put("email", "Email");
        // This key's label names the inspection address, not a client mailing address.
        labelsByVariable.put("address", "Inspection Address");
        labelsByVariable.put("city", "City");
        labelsByVariable.put("state", "State");
        labelsByVariable.put("zipcode", "Zipcode");
        labelsByVariable.put("inspectionDate", "Inspection Date");
        labelsByVariable.put("dataSource", "Data Source");

        // ADT Lead Fields
        labelsByVariable.put("adtWorkNumber", "Work Phone Number");
        labelsByVariable.put("adtCellNumber", "Cell Phone Number");
        labelsByVariable.put("squareFootage", "Square Footage");

        return labelsByVariable;
    }

    /**
     * Null until the first call to getMatchStrengthMap; from then on the same map instance is
     * returned to every caller.
     */
    private static Map<String, Float> matchStrengthMap;

    /**
     * Filled separately from matchStrengthMap, so building one map never builds the other.
     */
    private static Map<Float, String> reverseMatchStrengthMap;

    /**
     * Synchronized on the class, so the null check and the five puts run under one lock and two
     * threads racing on the first call cannot each build a map. Example: get(PARTIAL_MATCH)
     * returns 0.85f, and get of any other string, such as MATCH_ADMIN_REVIEW, returns null.
     */
    public static synchronized Map<String, Float> getMatchStrengthMap() {
        if (matchStrengthMap == null) {
            matchStrengthMap = new HashMap<String, Float>();
            matchStrengthMap.put(MATCH, MATCH_VALUE);
            matchStrengthMap.put(POTENTIAL_MATCH, POTENTIAL_MATCH_VALUE);
            matchStrengthMap.put(PARTIAL_MATCH, PARTIAL_MATCH_VALUE);
            matchStrengthMap.put(UNLIKELY_MATCH, UNLIKELY_MATCH_VALUE);
            matchStrengthMap.put(VERY_UNLIKELY_MATCH, VERY_UNLIKELY_MATCH_VALUE);
        }
        return matchStrengthMap;
    }

    /**
     * The inverse of getMatchStrengthMap, rebuilt from the same five constant pairs. Float.equals
     * compares exact bit patterns, so get(0.85f) returns PARTIAL_MATCH while get(0.86f), or any
     * score not exactly equal to a stored one, returns null. It shares the class lock with the
     * forward map.
     */
    public static synchronized Map<Float, String> getReverseMatchStrengthMap() {
        if (reverseMatchStrengthMap == null) {
            reverseMatchStrengthMap = new HashMap<Float, String>();
            reverseMatchStrengthMap.put(MATCH_VALUE, MATCH);
            reverseMatchStrengthMap.put(POTENTIAL_MATCH_VALUE, POTENTIAL_MATCH);
            reverseMatchStrengthMap.put(PARTIAL_MATCH_VALUE, PARTIAL_MATCH);
            reverseMatchStrengthMap.put(UNLIKELY_MATCH_VALUE, UNLIKELY_MATCH);
            reverseMatchStrengthMap
                    .put(VERY_UNLIKELY_MATCH_VALUE, VERY_UNLIKELY_MATCH);
        }
        return reverseMatchStrengthMap;
    }

    /**
     * Returns a new list on each call with six roles in insertion order; EMPLOYEE_ROLES keeps the
     * copy built at class load.
     */
    public static List<String> getEmployeeRoles() {
        List<String> employeeRoles = new ArrayList<String>();
        employeeRoles.add(ADMIN);
        employeeRoles.add(CALLCENTER);
        employeeRoles.add(EMPLOYEE);
        employeeRoles.add(EMPLOYEEADMIN);
        employeeRoles.add(EMPLOYEEHR);
        employeeRoles.add(RECALL_ANALYST);
        return employeeRoles;
    }

    /**
     * The local list is named employeeRoles but receives only the three lead-sales roles; a new
     * list is returned on each call.
     */
    public static List<String> getLeadSalesRoles() {
        List<String> employeeRoles = new ArrayList<String>();
        employeeRoles.add(CALLCENTER);
        employeeRoles.add(EMPLOYEE);
        employeeRoles.add(EMPLOYEEADMIN);
        return employeeRoles;
    }

    /**
     * No field caches this list, so each call builds a new four-entry list of the inspector and
     * technician roles, admin and non-admin.
     */
    public static List<String> getInspectorTechRoles() {
        List<String> inspectorRoles = new ArrayList<String>();
        inspectorRoles.add(INSPECTOR);
        inspectorRoles.add(INSPECTORADMIN);
        inspectorRoles.add(TECH);
        inspectorRoles.add(TECHADMIN);
        return inspectorRoles;
    }
}
