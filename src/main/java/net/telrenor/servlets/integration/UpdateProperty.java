/*
 * Updates a stored property from an integration request and answers in XML or JSON with either the
 * property id as confirmation number or a list of coded errors. doGet rejects the request if
 * reading the form reported errors, then checks that the credentials are present and valid. It
 * builds a ResidentialProperty from the request values with getPropertyFromForm, validates it with
 * validateFormData and loads the stored property by the submitted id. Only when the stored
 * property belongs to the inspector's group does mergeProperties overwrite its fields. Any
 * exception is logged and reported as code 499.
 */
package net.telrenor.servlets.integration;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.telrenor.data.ResidentialProperty;
import net.telrenor.data.ResidentialProperty.EmailType;
import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.integration.recallchek.IntegrationAccount;
import net.telrenor.data.integration.recallchek.IntegrationError;
import net.telrenor.data.integration.recallchek.IntegrationResponse;
import net.telrenor.servlets.integration.recallchek.IntegrationServletUtility;
import net.telrenor.servlets.integration.recallchek.SubmitProperty;
import net.telrenor.servlets.recallchek.ServletUtility;
import net.telrenor.util.DatabaseRoutines;
import net.rws.common.AddressUtility;
import net.rws.common.FormatUtility;
import net.rws.common.ValidationUtility;
import net.rws.common.html.Element;
import net.rws.common.servlets.GenericForm;

import org.apache.log4j.Logger;

public class UpdateProperty extends GenericForm {
  private static Logger log = Logger.getLogger(UpdateProperty.class);

  private static final long serialVersionUID = -3242304565319439793L;
  protected static final int MAX_FILE_SIZE = 20000000;

  /**
   * Early returns for read errors and credential failures send their response directly; every
   * other path falls through to the single response at the end. In both cases finally closes the
   * PersistenceInterface once it exists.
   */
  @SuppressWarnings("unchecked")
  public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    PersistenceInterface pi = null;
    PrintWriter out = response.getWriter();
    Map<String, IntegrationError> errors = new HashMap<String, IntegrationError>();
    Map<String, String> errorsMap = new HashMap<String, String>();
    // errorsMap collects problems found while reading the request; any entry is reported as
    // network error 451 without checking anything else.
    Map<String, Object> values = getValuesMap(request, errorsMap);
    String confirmationNumber = null;
    boolean jsonResponse = values.containsKey("json");
    try {
      String integrationUserName = (String) values.get("integrationUserName");
      String integrationPassword = (String) values.get("integrationPassword");
      String inspectorUserName = (String) values.get("inspectorUserName");
      String inspectorPassword = (String) values.get("inspectorPassword");
      
      if (errorsMap.size() > 0) {
        errors.put("451", new IntegrationError("*A network error occurred during transmission.  Please try submitting again", "451"));
        IntegrationServletUtility.sendResponse(confirmationNumber, errors, jsonResponse, out);
        return;
      }
      
      // Checks only that the four values are present; validateLogin below, which needs the
      // database, checks whether they are right.
      IntegrationServletUtility.validateCredentialsPresent(integrationUserName, integrationPassword, inspectorUserName, inspectorPassword, errors);
      if (errors.size() > 0) {
        IntegrationServletUtility.sendResponse(confirmationNumber, errors, jsonResponse, out);
        return;
      }
      pi = new PersistenceInterface();
      IntegrationServletUtility.validateLogin(pi, integrationUserName, integrationPassword, inspectorUserName, inspectorPassword, errors);
      if (errors.size() > 0) {
        IntegrationServletUtility.sendResponse(confirmationNumber, errors, jsonResponse, out);
        return;
      }
      // The first match for each user name is taken; an empty list throws here and the catch below
      // reports it as 499.
      BillableGroup inspector = pi.searchBillableGroupsByUser(inspectorUserName).get(0);
      IntegrationAccount integrationAccount = pi.getIntegrationAccountByUserName(integrationUserName).get(0);
      
      // The company preferences are passed so getServiceFor can fall back on them when the request
      // does not say who the service is for.
      ResidentialProperty formProperty = getPropertyFromForm(values, new ResidentialProperty(), integrationAccount.getId(), inspector.getCompanyPreferences().getPreferences());
      // An id of 0 means no usable propertyId was sent; no lookup is made and validateFormData
      // reports 442.
      ResidentialProperty existingProperty = formProperty.getId() != 0L ? DatabaseRoutines.getObjectById(pi, formProperty.getId(), ResidentialProperty.class) : null;
      errors.putAll(validateFormData(formProperty));
      // Existence and ownership are checked only when the form data itself is valid.
      if (errors.size() <= 0) {

        if (existingProperty == null) {
          errors.put("Existing property does not exist for propertyId submitted", new IntegrationError("Existing property does not exist for propertyId submitted", "442"));
        } else {
          // A property of another company gets the same 442 message and code as a missing one, so
          // the response is identical in both cases.
          if (existingProperty.getCompany().getId() != inspector.getId()) {
            errors.put("Existing property does not exist for propertyId submitted", new IntegrationError("Existing property does not exist for propertyId submitted", "442"));
          } else {
            log.info("Updating property " + existingProperty.getId());
            mergeProperties(existingProperty, formProperty);
            // The confirmation number is the property id as text.
            confirmationNumber = existingProperty.getId() + "";
          }
        }
      }
    } catch (Exception e) {
      log.error(e, e);
      errors.put("499", new IntegrationError("An unexpected error has occurred", "499"));
    } finally {
      if (pi != null) pi.close();
    }
    // Built after finally, so it covers success, validation errors and the 499 case alike; the
    // error list is null when the map is empty.
    IntegrationResponse integrationReponse = new IntegrationResponse(confirmationNumber, errors.size() == 0 ? null : IntegrationServletUtility.getErrorListFromMap(errors));
    String xmlResponse = integrationReponse.getResponse(jsonResponse);
    out.print(xmlResponse);
  }

  public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    doGet(request, response);
  }

  /**
   * Copies request values into the given property and returns it. Invalid input leaves a field
   * unset rather than raising an error; validateFormData later decides what is missing.
   */
  protected ResidentialProperty getPropertyFromForm(Map<String, Object> values, ResidentialProperty property, long integrationId, Map<String, String> preferences) throws IOException {

    property.setInspectorName((String) values.get("inspectorName"));
    property.setFirstName((String) values.get("firstName"));
    property.setLastName((String) values.get("lastName"));

    String phoneNumber = (String) values.get("phoneNumber");
    String cellPhoneNumber = (String) values.get("cellPhoneNumber");
    String workPhoneNumber = (String) values.get("workPhoneNumber");
    // Phones fill the primary slot first, then the alternate. E.g. with an invalid phoneNumber and
    // a valid cell and work number, the cell becomes primary and the work number alternate; a
    // third valid number is dropped when both slots are full.
    if (ValidationUtility.isValidPhoneNumber(phoneNumber)) {
      property.setPhoneNumber(phoneNumber);
    }
    if (ValidationUtility.isValidPhoneNumber(cellPhoneNumber)) {
      if (!ValidationUtility.isValidPhoneNumber(property.getPhoneNumber())) {
        property.setPhoneNumber(cellPhoneNumber);
      } else {
        property.setAlternatePhoneNumber(cellPhoneNumber);
      }
    }
    if (ValidationUtility.isValidPhoneNumber(workPhoneNumber)) {
      if (!ValidationUtility.isValidPhoneNumber(property.getPhoneNumber())) {
        property.setPhoneNumber(workPhoneNumber);
      } else if (!ValidationUtility.isValidPhoneNumber(property.getAlternatePhoneNumber())) {
        property.setAlternatePhoneNumber(workPhoneNumber);
      }
    }
    
    String numEmails = (String) values.get("numEmails");
    // numEmails sets how many indexed pairs emailType0/email0, emailType1/email1 and so on are
    // read; a missing or non-integer count reads none.
    int maxEmails = ValidationUtility.isValidInteger(numEmails) ? Integer.parseInt(numEmails) : 0;

    for (int i = 0; i < maxEmails; i++) {
      String emailType = (String) values.get("emailType" + i);
      String email = (String) values.get("email" + i);
      // A pair with either part rejected by isValidString is skipped without an error.
      if ((!ServletUtility.isValidString(emailType)) || (!ServletUtility.isValidString(email))) {
        continue;
      }
      EmailType emailTypeEnum = null;
      try {
        // An unrecognised email type is stored as OTHER instead of failing the request.
        emailTypeEnum = EmailType.valueOf(EmailType.webStringToEnumString(emailType));
      } catch (IllegalArgumentException e) {
        log.warn(e, e);
        log.info("Setting Email Type to Other.  Got " + emailType);
        emailTypeEnum = EmailType.OTHER;
      }
      String fieldValue = email;
      if (property.getEmails().containsKey(emailTypeEnum)) {
        fieldValue = property.getEmails().get(emailTypeEnum) + ";" + email;
      }
      // Sellers' and listing agents share one field; any type without its own branch is appended
      // to the other emails.
      if (ResidentialProperty.EmailType.CLIENT.equals(emailTypeEnum))
        property.setClientEmails(fieldValue);
      else if (ResidentialProperty.EmailType.BUYERS_AGENT.equals(emailTypeEnum))
        property.setBuyersAgentEmails(fieldValue);
      else if ((ResidentialProperty.EmailType.SELLERS_AGENT.equals(emailTypeEnum)) || (ResidentialProperty.EmailType.LISTING_AGENT.equals(emailTypeEnum)))
        property.setSellersAgentEmails(fieldValue);
      else if (ResidentialProperty.EmailType.OTHER.equals(emailTypeEnum))
        property.setOtherEmails(fieldValue);
      else {
        if (property.getEmails().containsKey(ResidentialProperty.EmailType.OTHER)) {
          fieldValue = property.getEmails().get(ResidentialProperty.EmailType.OTHER) + ";" + email;
        }
        property.setOtherEmails(fieldValue);
      }
    }

    // True only for the exact string true; an absent or different value gives false.
    property.setNewHomeConstruction((values.containsKey("newHomeConstruction")) && (values.get("newHomeConstruction").equals("true")));

    property.setStreet((String) values.get("address"));
    property.setCity((String) values.get("city"));
    property.setState((String) values.get("state"));
    // The state is upper-cased for the lookup; when it is a key of the abbreviation map it is
    // replaced by the mapped value, otherwise it is kept as sent.
    if ((property.getState() != null) && (AddressUtility.getStateAbbreviations().containsKey(property.getState().toUpperCase()))) {
      property.setState(AddressUtility.getStateAbbreviations().get(property.getState().toUpperCase()));
    }
    property.setZipcode((String) values.get("zipcode"));
    property.setCountry((String) values.get("country"));
    
    property.setInspectionDate(FormatUtility.getDateFromField((String) values.get("inspectionDate")));
    // Both audit fields name the integration user; submittedBy adds the suffix ", integration".
    property.setLastEdited((String) values.get("integrationUserName"));
    property.setSubmittedBy((String) values.get("integrationUserName") + ", integration");

    String propertyIdString = (String) values.get("propertyId");
    // An invalid or missing propertyId leaves the id as constructed, and validateFormData reports
    // an id of 0 as 442.
    if (ValidationUtility.isValidLong(propertyIdString)) {
      property.setId(Long.parseLong(propertyIdString));
    }
    String squareFootageString = (String) values.get("squareFootage");
    // Invalid square footage becomes 0 rather than an error.
    int squareFootage = ValidationUtility.isValidInteger(squareFootageString) ? Integer.parseInt(squareFootageString) : 0;
    property.setSquareFootage(squareFootage);
    // Residential unless the value is exactly false, so a missing value means residential.
    property.setResidential(!"false".equals((String) values.get("residentialOrCommercial")));
    property.setForBuyer(getServiceFor((String) values.get("forBuyer"), preferences));
    property.setClosingDate(FormatUtility.getDateFromField((String) values.get("closingDate")));
    // Options are read from the request values by SubmitProperty.getOptions, keyed to the
    // integration account id.
    property.setOptions(SubmitProperty.getOptions(integrationId, values));

    return property;
  }
  
  /**
   * An explicit true or false in the request wins. Otherwise the company's serviceFor preference
   * decides, and a missing or unrecognised preference gives true. E.g. no request value with
   * preference false gives false; with preference yes it gives true. companyPreferences must not
   * be null.
   */
  private boolean getServiceFor(String requestValue, Map<String, String> companyPreferences) {
    boolean serviceFor = true;
    if (Boolean.TRUE.toString().equals(requestValue)) {
      serviceFor = true;
    } else if (Boolean.FALSE.toString().equals(requestValue)) {
      serviceFor = false;
    } else  {
      if (!companyPreferences.containsKey("serviceFor")) {
        serviceFor = true;
      } else if (Boolean.TRUE.toString().equals(companyPreferences.get("serviceFor"))) {
        serviceFor = true;
      } else if (Boolean.FALSE.toString().equals(companyPreferences.get("serviceFor"))) {
        serviceFor = false;
      }
    }
    return serviceFor;
  }

  /**
   * Returns every problem found, keyed by message so a repeated problem appears once; an empty map
   * means the form passed.
   */
  private Map<String, IntegrationError> validateFormData(ResidentialProperty property) {

    Map<String, IntegrationError> invalidMap = new HashMap<String, IntegrationError>();
    // A zero id means no usable propertyId was sent.
    if (property.getId() == 0L) {
      invalidMap.put("Existing property does not exist for propertyId submitted", new IntegrationError("Existing property does not exist for propertyId submitted", "442"));
    }
    if (!ServletUtility.isValidString(property.getFirstName())) {
      invalidMap.put("Provide firstName", new IntegrationError("Provide firstName", "426"));
    }

    if (!ServletUtility.isValidString(property.getLastName())) {
      invalidMap.put("Provide lastName", new IntegrationError("Provide lastName", "427"));
    }
    // Each email type's stored string is validated as a whole; the message spells the type in
    // lower case with spaces, e.g. BUYERS_AGENT becomes buyers agent.
    if (property.getEmails().size() > 0) {
      for (EmailType emailType : ResidentialProperty.EmailType.values()) {
        String emailString = property.getEmails().get(emailType);
        if ((emailString != null) && (!ValidationUtility.isValidEmail(emailString))) {
          String invalidString = emailString + " is invalid, " + emailType.toString().replace("_", " ").toLowerCase() + " email must be in xxx@xxx.xxx format";
          invalidMap.put(invalidString, new IntegrationError(invalidString, "428"));
        }
      }
    }
    if (!ServletUtility.isValidString(property.getStreet())) {
      invalidMap.put("Provide address", new IntegrationError("Provide address", "Provide address"));
    }

    // A valid zipcode excuses a missing city or state.
    if ((!ServletUtility.isValidString(property.getCity())) && (!ValidationUtility.isValidZipcode(property.getZipcode()))) {
      invalidMap.put("Provide city", new IntegrationError("Provide city", "Provide city"));
    }

    if ((!ServletUtility.isValidString(property.getState())) && (!ValidationUtility.isValidZipcode(property.getZipcode()))) {
      invalidMap.put("Provide state", new IntegrationError("Provide state", "Provide state"));
    }
    if (property.getInspectionDate() == null) {
      invalidMap.put("Provide inspectionDate", new IntegrationError("Provide inspectionDate", "Provide inspectionDate"));
    }

    // A non-blank invalid zipcode always fails. Otherwise the zipcode error is raised only when
    // isValidZipcode rejects it and city or state is missing, so a request with no zipcode but
    // both city and state passes this check.
    if ((property.getZipcode() != null) && (property.getZipcode().trim().length() != 0) && (!ValidationUtility.isValidZipcode(property.getZipcode()))) {

      invalidMap.put("Provide zipcode in XXXXX, XXXXX-XXXX, or 1A1 A1A format", new IntegrationError("Provide zipcode in XXXXX, XXXXX-XXXX, or 1A1 A1A format", "422"));
    } else if ((!ValidationUtility.isValidZipcode(property.getZipcode())) && (
    (!ServletUtility.isValidString(property.getState())) || (!ServletUtility.isValidString(property.getCity())))) {

      invalidMap.put("Provide zipcode in XXXXX, XXXXX-XXXX, or 1A1 A1A format", new IntegrationError("Provide zipcode in XXXXX, XXXXX-XXXX, or 1A1 A1A format", "422"));
    }

    return invalidMap;
  }

  /**
   * Overwrites the stored property's fields with the form's values, null or zero ones included, so
   * a field left out of the request replaces the stored value. Options are merged instead: form
   * keys replace matching stored keys and the other stored options stay.
   */
  public static void mergeProperties(ResidentialProperty existingProperty, ResidentialProperty formProperty) {
    existingProperty.setCity(formProperty.getCity());
    existingProperty.setClientEmails(formProperty.getClientEmails());
    existingProperty.setFirstName(formProperty.getFirstName());
    existingProperty.setInspectionDate(formProperty.getInspectionDate());
    existingProperty.setInspectorName(formProperty.getInspectorName());
    existingProperty.setLastName(formProperty.getLastName());
    existingProperty.setPhoneNumber(formProperty.getPhoneNumber());
    existingProperty.setResidential(formProperty.isResidential());
    existingProperty.setState(formProperty.getState());
    existingProperty.setStreet(formProperty.getStreet());
    existingProperty.setZipcode(formProperty.getZipcode());
    existingProperty.setCountry(formProperty.getCountry());
    existingProperty.setNewHomeConstruction(formProperty.isNewHomeConstruction());
    existingProperty.setResidential(formProperty.isResidential());
    existingProperty.setSquareFootage(formProperty.getSquareFootage());
    existingProperty.setClosingDate(formProperty.getClosingDate());
    existingProperty.setForBuyer(formProperty.isForBuyer());
    existingProperty.setBuyersAgentEmails(formProperty.getBuyersAgentEmails());
    existingProperty.setOtherEmails(formProperty.getOtherEmails());
    existingProperty.setSellersAgentEmails(formProperty.getSellersAgentEmails());
    existingProperty.getOptions().putAll(formProperty.getOptions());
    
  }

  /**
   * Returns null; doGet reads values through getValuesMap and does not use this.
   */
  @Override
  protected Map<String, Object> getFormValues(Class clazz, Object object, HttpServletRequest request) {
    return null;
  }

  @Override
  protected List<Element> getPossibleElements(Object inputConditions) {
    return null;
  }

}
