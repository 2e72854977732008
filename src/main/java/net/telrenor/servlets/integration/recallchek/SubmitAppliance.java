/*
 * Handles an integration request that adds one appliance to, or replaces one appliance on, the
 * RecallChek of an existing property, and answers in XML or JSON. doGet checks input in stages:
 * upload errors, credential presence, property id, login, the appliance index fields and
 * ownership, and then appliance content. It stops at the first stage that records errors and sends
 * their codes through sendResponse. A valid appliance from getAppliance is then appended to, or
 * merged into, the list chosen by getAppliances. The RecallChek release status then moves on
 * through setPendingDataStatus or is set to PENDING_IMAGE_ENTRY, and on success the property id is
 * returned as the confirmation number.
 */
package net.telrenor.servlets.integration.recallchek;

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

import net.telrenor.data.ResidentialProperty;
import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.integration.recallchek.IntegrationAccount;
import net.telrenor.data.integration.recallchek.IntegrationError;
import net.telrenor.data.integration.recallchek.IntegrationResponse;
import net.telrenor.data.products.RecallChek;
import net.telrenor.data.recallchek.Appliance;
import net.telrenor.users.User;
import net.telrenor.util.DatabaseRoutines;
import net.rws.common.data.LOBWrapper;
import net.rws.common.html.Element;
import net.rws.common.servlets.GenericForm;
import net.rws.common.util.ImageUtility;

import org.apache.log4j.Logger;

/**
 *
 * SubmitAppliance - adds or updates a single appliance on an existing property.
 *
 * <br/><br/>
 * Response Codes:
 * <li>431 - No appliance data for submission
 * <li>433 - Invalid property id
 * <li>451 - Network error during transmission
 * <li>452 - Property does not belong to the inspector's account
 * <li>453 - Invalid appliance num submitted
 * <li>454 - Invalid total appliances
 * <li>455 - Invalid appliance num for value specified for total appliances
 * <li>499 - Unexpected error
 */
public class SubmitAppliance extends GenericForm {

    private static Logger log = Logger.getLogger(SubmitAppliance.class);

    private static final long serialVersionUID = -3242304565319439793L;
    /**
     * Upload limit in bytes (40,000,000), returned by getMaxFileSize.
     */
    protected static final int MAX_FILE_SIZE = 40000000;

    public void doGet(HttpServletRequest request, HttpServletResponse response)
                throws ServletException, java.io.IOException {
        // These are declared before the try so the finally block can close the persistence session
        // and the last sendResponse can use the confirmation number. confirmationNumber stays null
        // unless every step succeeds.
        PersistenceInterface pi = null;
        PrintWriter out = response.getWriter();
        Map<String, IntegrationError> errors = new HashMap<String, IntegrationError>();
        Map<String, String> errorsMap = new HashMap<String, String>();
        String confirmationNumber = null;
        Object[] accounts = null;
        IntegrationAccount integrationAccount = null;
        User inspectorAccount = null;


        boolean jsonResponse = false;
        try {
            // getValuesMap records upload or parsing problems in errorsMap, which is checked below
            // before any value is used.
            Map<String, Object> values = getValuesMap(request, errorsMap);
            String integrationUserName = (String)values.get("integrationUserName");
            String integrationPassword = (String)values.get("integrationPassword");
            String inspectorUserName = (String)values.get("inspectorUserName");
            String inspectorPassword = (String)values.get("inspectorPassword");
            // getLong turns a missing or unparseable id into 0, which is rejected as 433 below.
            long propertyId = getLong(values, "propertyId");
            // Only the exact string "true" enables multi-inspector mode; any other value, or no
            // field at all, means a normal submission.
            boolean multiInspectorSubmit = "true".equals((String)values.get("multiInspectorSubmit"));
            // Finalizing needs multi-inspector mode and a pending value of exactly "false". If
            // pending is absent, a multi-inspector submission is treated as still in progress.
            boolean multiInspectorSubmitFinalize = multiInspectorSubmit && "false".equals((String)values.get("pending"));

            // Only the presence of the json key matters, not its value. It selects JSON over XML
            // for every response from this request, including the error responses below.
            jsonResponse = values.containsKey("json");

            // Any entry from getValuesMap is reported to the client as a single 451 error asking
            // it to resend.
            if (errorsMap.size() > 0) {
                errors.put("451", new IntegrationError("*A network error occurred during transmission.  Please try submitting again", "451"));
                sendResponse(confirmationNumber, errors, jsonResponse, out);
                return;
            }

            // Credentials are only checked for presence here, before a persistence session is
            // opened; the login itself is validated further down.
            IntegrationServletUtility.validateCredentialsPresent(integrationUserName, integrationPassword, inspectorUserName, inspectorPassword, errors);

            if (errors.size() > 0) {
                sendResponse(confirmationNumber, errors, jsonResponse, out);
                return;
            }

            if (propertyId == 0) {
                errors.put("433", new IntegrationError("Invalid confirmation", "433"));
                sendResponse(confirmationNumber, errors, jsonResponse, out);
                return;
            }

            BillableGroup inspector = null;

            log.info("Got valid login information for integration/SubmitAppliance Request - " + inspectorUserName);
            pi = new PersistenceInterface();
            // On success the returned array holds the IntegrationAccount at index 0 and the
            // inspector User at index 1, which the casts below rely on.
            accounts = IntegrationServletUtility.validateLogin(pi, integrationUserName, integrationPassword, inspectorUserName, inspectorPassword, errors);

            if (errors.size() > 0) {
                sendResponse(confirmationNumber, errors, jsonResponse, out);
                return;
            }


            ResidentialProperty existingProperty = DatabaseRoutines.getObjectById(pi, propertyId, ResidentialProperty.class);
            integrationAccount = (IntegrationAccount)accounts[0];
            inspectorAccount = (User)accounts[1];

            if (existingProperty == null) {
                errors.put("433", new IntegrationError("Invalid confirmation", "433"));
                sendResponse(confirmationNumber, errors, jsonResponse, out);
                return;
            }

            // The appliance is built before the index checks, but it is only added to
            // getAppliances1() in the add branch below.
            Appliance appliance = getAppliance(values, existingProperty.getRecallChek(), integrationAccount, inspectorAccount);
            String applianceNumString = (String)values.get("applianceNum");
            String totalAppliancesString = (String)values.get("numAppliances");

            // A non-numeric value becomes 0 here while its string is still non-null. For example,
            // applianceNum "x" passes the 453 check and is treated as index 0.
            long applianceNum = getLong(values, "applianceNum");
            long totalAppliances = getLong(values, "numAppliances");

            if (applianceNumString == null) {
                errors.put("453", new IntegrationError("Invalid value for applianceNum field", "453"));
            }

            // A missing value and a value of 0, including an unparseable one, both give 454.
            if (totalAppliancesString == null || totalAppliances == 0) {
                errors.put("454", new IntegrationError("Invalid value for numAppliances field", "454"));
            }

            // applianceNum is a zero-based index. With numAppliances 3, applianceNum 2 passes (3 <
            // 3 is false), while applianceNum 3 gives 455 (3 < 4).
            if (totalAppliances < applianceNum + 1) {
                errors.put("455", new IntegrationError("The value specified for applianceNum exceeds numAppliances", "455"));
            }

            // Takes the first billable group found for the inspector user name and requires its id
            // to match the company of the property.
            inspector = pi.searchBillableGroupsByUser(inspectorUserName).get(0);
            if (inspector.getId() != existingProperty.getCompany().getId()) {
                errors.put("452", new IntegrationError("The propety id submitted does not belong to the inspectors account", "452"));
            }


            // Codes 452 to 455 are collected together, so one response can report several of them.
            if (errors.size() > 0) {
                sendResponse(confirmationNumber, errors, jsonResponse, out);
                return;
            }

            // validateAppliance adds to and returns the same errors map, so a non-empty result
            // means 431 was recorded.
            if (validateAppliance(appliance, errors).size() != 0) {
                sendResponse(confirmationNumber, errors, jsonResponse, out);
                return;
            }

            // In multi-inspector mode this is a filtered copy holding only this integrator's and
            // this inspector's appliances. Otherwise it is the RecallChek's own list, so
            // applianceNum indexes whichever list applies.
            List<Appliance> appliances = getAppliances(existingProperty.getRecallChek().getAppliances1(), multiInspectorSubmit,
                                                                          integrationAccount, inspectorAccount);

            int existingAppliances = appliances.size();
            // An index at or past the end appends, however large it is. With 2 existing
            // appliances, applianceNum 2 or 5 both add a third, while applianceNum 1 replaces the
            // second.
            if (existingAppliances <= applianceNum) {
                log.info("Adding appliance with brand " + appliance.getBrand() + " w/ current appliances " + existingProperty.getRecallChek().getAppliances1().size());
                // The new appliance goes onto the RecallChek's list. In normal mode that same list
                // is the appliances variable, so it is not added a second time.
                existingProperty.getRecallChek().getAppliances1().add(appliance);

                // Keeps the filtered copy in step, so its size counts the new appliance when
                // setPendingDataStatus compares it with totalAppliances.
                if (multiInspectorSubmit) {
                    appliances.add(appliance);
                }
            }
            else {
                // applianceNum is below the list size here, so the int cast keeps its value.
                Appliance existingAppliance = appliances.get((int)applianceNum);
                log.info("Updating appiance " + existingAppliance.getId());
                // Overwrites the stored appliance in place, keeping its id, instead of adding a
                // second entry.
                mergeAppliances(existingAppliance, appliance);
            }

            // A RecallChek still waiting for appliance data may be finalized. One already past
            // that state only moves to image entry when the new appliance brought a photo.
            if (RecallChek.ReleaseStatus.PENDING_DATA.equals(existingProperty.getRecallChek().getReleaseStatus())) {
                //If we have been submitting multi inspectors and the multiInspectorFinalize parameter indicates we are not yet done then
                //do not move the recallchek into PENDING status
                setPendingDataStatus(existingProperty.getRecallChek(), appliances, totalAppliances, multiInspectorSubmit, multiInspectorSubmitFinalize);
            }
            else if (appliance.getAppliancePhoto() != null) {
                existingProperty.getRecallChek().setReleaseStatus(RecallChek.ReleaseStatus.PENDING_IMAGE_ENTRY);
            }

            pi.close();

            // Set only after all steps above finish without an exception, so a 499 response
            // carries no confirmation number.
            confirmationNumber = "" + propertyId;
        }
        catch (Exception e) {
            // Any exception ends as a generic 499 error, including a failed cast or an empty
            // billable group list at get(0). The details go only to the log.
            log.error(e, e);
            errors.put("499", new IntegrationError("An unexpected error has occurred", "499"));
        }
        finally {
            // Also runs after the early returns, so every path that opened a session closes it.
            if (pi != null) {
                pi.close();
            }
        }

        sendResponse(confirmationNumber, errors, jsonResponse, out);
    }

    /**
     * Based on the multiInspectorSubmit indicator the appropriate appliance list to be add the received appliance will be returned.  If
     * multiInspectorSubmit is enabled then only the appliances for the given integrator account AND inspector account will be returned
     */
    private List<Appliance> getAppliances(List<Appliance> currentAppliances, boolean multiInspectorSubmit, IntegrationAccount integrator, User submittedBy) {
        List<Appliance> appliances = null;

        if (multiInspectorSubmit) {
            appliances = new ArrayList<Appliance>();
            for (Appliance appliance : currentAppliances) {
                // Both the submitter and the integrator must match by equals; equals is called on
                // the arguments, so an appliance with a null submitter or integrator does not
                // match.
                if (submittedBy.equals(appliance.getSubmittedBy()) && integrator.equals(appliance.getIntegrator())) {
                    appliances.add(appliance);
                }
            }
        }
        else {
            // This is the live list, not a copy, so adding to the result changes the RecallChek.
            appliances =  currentAppliances;
        }

        return appliances;
    }

    /**
     * We are submitting against a property that currently doesn't have data for all of the appliances
     */
    private void setPendingDataStatus(RecallChek recallChek, List<Appliance> appliances, long totalAppliances, boolean multiInspectorSubmit, boolean multiInspectorFinalize) {
        // This reduces to "not multi-inspector, or finalizing". A normal submission is always
        // ready; a multi-inspector one is ready only when pending was "false".
        boolean readyToFinalize = (multiInspectorSubmit && multiInspectorFinalize) || !multiInspectorSubmit;

        // With numAppliances 3, adding the third appliance makes the size 3, so the submission
        // date is stamped. With 2 of 3, nothing changes and the status stays PENDING_DATA. In
        // multi-inspector mode the count covers only this inspector's appliances.
        if (readyToFinalize && appliances.size() == totalAppliances) {
            recallChek.setDateSubmitted(new Date());
            // This checks every appliance on the RecallChek, not only the filtered list, so a
            // photo from any submitter sends the RecallChek to image entry.
            if (hasImages(recallChek.getAppliances1())) {
                recallChek.setReleaseStatus(RecallChek.ReleaseStatus.PENDING_IMAGE_ENTRY);
            }
            else {
                recallChek.setReleaseStatus(RecallChek.ReleaseStatus.UNRELEASED);
            }
        }
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response)
                throws ServletException, java.io.IOException {
        doGet(request, response);
    }

    /**
     * Returns true at the first appliance with a photo; an empty list gives false.
     */
    public static boolean hasImages(List<Appliance> appliances) {
        boolean hasImages = false;
        for (Appliance appliance : appliances) {
            if (appliance.getAppliancePhoto() != null) {
                hasImages = true;
                break;
            }
        }

        return hasImages;
    }

    private void mergeAppliances(Appliance existingAppliance, Appliance newAppliance) {
        // Every field is copied even when the new value is null, so a resubmission without a photo
        // or notes clears the stored ones. The integrator and submitter stay as stored.
        existingAppliance.setAppliancePhoto(newAppliance.getAppliancePhoto());
        existingAppliance.setBrand(newAppliance.getBrand());
        existingAppliance.setModelNumber(newAppliance.getModelNumber());
        existingAppliance.setNameOfProduct(newAppliance.getNameOfProduct());
        existingAppliance.setNotes(newAppliance.getNotes());
        existingAppliance.setSerialNumber(newAppliance.getSerialNumber());


        //Set to null so its processed for the new image / data
        existingAppliance.setDateReviewed(null);
        existingAppliance.setImageEntryBy(0);
        existingAppliance.setImageReviewState(null);
    }

    private void sendResponse(String confirmationNumber, Map<String, IntegrationError> errors, boolean jsonResponse, PrintWriter out) {
         // The error list is passed as null when there are no errors, which marks the response as
         // a success; the confirmation number may also be null.
         IntegrationResponse integrationReponse = new IntegrationResponse(confirmationNumber, errors.size() == 0 ? null : IntegrationServletUtility.getErrorListFromMap(errors));
         // Despite the variable name, the body is JSON when jsonResponse is true.
         String xmlResponse = integrationReponse.getResponse(jsonResponse);
         out.print(xmlResponse);
         log.info("Sent Response " + xmlResponse);
    }

     /**
      * Missing keys give 0, and values that fail Long.parseLong give 0 with a warning. Callers
      * treat 0 as invalid for propertyId and numAppliances, and the boxed return value is never
      * null.
      */
     protected Long getLong(Map<String, Object> values, String key) {
         String propertyIdString = (String)values.get(key);

         long propertyId = 0;
         if (propertyIdString != null) {
             try {
                 propertyId = Long.parseLong(propertyIdString);
             }
             catch(NumberFormatException e) {
                 log.warn(e,e);
             }
         }

         return propertyId;
     }

     protected Appliance getAppliance(Map<String, Object> values, RecallChek recallChek, IntegrationAccount integrator, User inspectorAccount) {
         Appliance appliance = new Appliance(recallChek);

         // Request fields map to appliance properties as follows: appliance to product name, make
         // to brand and model to model number.
         String nameOfProduct = (String)values.get("appliance");
         String modelNumber = (String)values.get("model");
         String make = (String)values.get("make");
         String serialNumber = (String)values.get("serialNumber");
         String notes = (String)values.get("notes");
         // The photo arrives as raw bytes under appliancePhotofileBytes; a missing key leaves the
         // appliance without a photo.
         byte [] image = values.containsKey("appliancePhotofileBytes") ? (byte [])values.get("appliancePhotofileBytes") : null;

         // A zero-length upload is logged, but the appliance is still built, just without a photo.
         if (image != null && image.length == 0) {
             log.error("Received a 0 byte image submitted by " + inspectorAccount + "/" + integrator);
         }


         appliance.setBrand(make);
         appliance.setModelNumber(modelNumber);
         appliance.setNameOfProduct(nameOfProduct);
         appliance.setNotes(notes);
         appliance.setSerialNumber(serialNumber);
         // The integrator and submitter are recorded so that getAppliances can later find this
         // inspector's appliances in multi-inspector mode.
         appliance.setIntegrator(integrator);
         appliance.setSubmittedBy(inspectorAccount);

         // Only non-empty images are resized, with 1500 by 1500 passed as the bounds. A
         // zero-length resize result is logged and no photo is set.
         if (image != null && image.length != 0) {
             //Sizes the images to be more managable
             byte [] resizedImage = ImageUtility.sizeImage(image, 1500, 1500);
             if (resizedImage != null && resizedImage.length == 0) {
                 log.error("A resized image submitted by " + inspectorAccount + "/" + integrator + " has a 0 byte size.");
             }
             else {
                 // Stored under the name image.jpg whatever format was uploaded.
                 appliance.setAppliancePhoto(new LOBWrapper(resizedImage, true, "image.jpg"));
             }

         }

         return appliance;
     }


    private Map<String, IntegrationError> validateAppliance(Appliance appliance, Map<String, IntegrationError> errors) {
        // The appliance counts as empty only if photo, brand, model number and product name are
        // all null. Notes or a serial number on their own still give 431.
        if (appliance.getAppliancePhoto() == null &&
            appliance.getBrand() == null &&
            appliance.getModelNumber() == null &&
            appliance.getNameOfProduct() == null) {
             errors.put("431", new IntegrationError("Provide appliance", "431"));
         }

         return errors;
    }


    /**
     * doGet reads its input through getValuesMap, so this hook supplies no form values.
     */
    protected Map<String, Object> getFormValues(Class clazz, Object object, HttpServletRequest request) {
        return null;
    }

    protected List<Element> getPossibleElements(Object inputConditions) {
        return null;
    }

    /**
    * Max size in bytes of uploaded files
    *
    * @return an <code>int</code> value
    */
   protected int getMaxFileSize() {
      return MAX_FILE_SIZE;
   }
}
