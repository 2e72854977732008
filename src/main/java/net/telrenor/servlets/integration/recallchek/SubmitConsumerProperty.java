/*
 * Consumer variant of property submission that overrides SubmitProperty hooks, storing each
 * submission with the inspector as company and the integrator's id. saveNewProperty saves the
 * whole property when appliances were entered and otherwise saves only a TempConsumerData record
 * with a random key. Either way it sends the consumer a confirmation email. validateFormDataLocal
 * returns messages for invalid name, email, address and zipcode fields, and
 * addDefaultProductsLocal adds nothing.
 */
package net.telrenor.servlets.integration.recallchek;

import com.Ostermiller.util.RandPass;

import java.util.HashMap;
import java.util.Map;

import net.telrenor.data.ResidentialProperty;
import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.export.recallchek.SendConsumerEmail;
import net.telrenor.data.export.recallchek.SendEmail;
import net.telrenor.data.integration.recallchek.IntegrationAccount;
import net.telrenor.data.integration.recallchek.IntegrationError;
import net.telrenor.data.recallchek.consumers.TempConsumerData;
import net.telrenor.servlets.recallchek.ServletUtility;
import net.telrenor.util.RecallUtility;
import net.rws.common.ValidationUtility;

import org.apache.log4j.Logger;

public class SubmitConsumerProperty extends SubmitProperty {
    private static final long serialVersionUID = -6142966396329997940L;

    private static Logger log = Logger.getLogger(SubmitConsumerProperty.class);

    protected String saveNewProperty(PersistenceInterface pi, String originatingIp, ResidentialProperty property, BillableGroup inspector, IntegrationAccount integrationAccount, Map<String, IntegrationError> errors) {
       log.info("Saving a temp consumer property through integration/SubmitProperty Request");
       String confirmationNumber = null;
       TempConsumerData tempData = null;

       property.setCompany(inspector);
       property.setIntegratorId(integrationAccount.getId());

       //If they entered appliances data then create the property and go to pending_image_entry instead of just recording their email
        if (property.getRecallChek().getAppliances1().size() > 0) {
            RecallUtility.updatePropertyZipcode(pi, property);

            // close runs only if save returned true, and a confirmation number is issued only when
            // both succeed; the id is read after the save.
            if (pi.save(property) && pi.close()) {
                tempData = new TempConsumerData(property);
                // The confirmation number is the property id here and the TempConsumerData id in
                // the other branch.
                confirmationNumber = Long.toString(property.getId());
                log.info("Saving consumer property with id " + confirmationNumber);
                // Called with true here and with false in the email-only branch.
                SendConsumerEmail.sendConsumerConfirmation(tempData, inspector, true);
            }
            else {
                IntegrationError error = new IntegrationError("An error occurred while trying to save the property.  Property not submitted", "432");
                // The error is keyed by its message text rather than its code. A failure in either
                // branch gives code 432 and a null confirmation number.
                errors.put("An error occurred while trying to save the property.  Property not submitted", error);
            }
        }
        //Otherwise just record their email information
        else {
            tempData = new TempConsumerData(property);
            // A 10-character random key from RandPass is attached to the temporary record before
            // it is saved.
            tempData.setKey(new RandPass().getPass(10));
            if (pi.save(tempData) && pi.close()) {
                confirmationNumber = Long.toString(tempData.getId());
                log.info("Temporary consumer data saved with confirmation id " + tempData.getId());
                SendConsumerEmail.sendConsumerConfirmation(tempData, inspector, false);
            }
            else {
                IntegrationError error = new IntegrationError("An error occurred while trying to save the property.  Property not submitted", "432");
                errors.put("An error occurred while trying to save the property.  Property not submitted", error);
            }
        }

        return confirmationNumber;
    }

    /**
     * No default products are added for consumer submissions.
     */
    protected void addDefaultProductsLocal(Map<String, Boolean> specifiedServices, BillableGroup inspector, ResidentialProperty property) {
    }


    public Map<String, Boolean> validateFormDataLocal(ResidentialProperty property) {
        Map<String, Boolean> invalidMap = new HashMap<String, Boolean>();

        // Each failure adds its message as a key mapped to true, so an empty map means the data is
        // valid.
        if (!ServletUtility.isValidString(property.getFirstName()))
            invalidMap.put("Provide firstName", true);
        if (!ServletUtility.isValidString(property.getLastName()))
            invalidMap.put("Provide lastName", true);
        // Each email type present is split into single addresses and each address is checked. One
        // bad address, or no emails at all, adds the email entry.
        if (property.getEmails().size() > 0) {
            int i = 0;
            for (ResidentialProperty.EmailType emailType : ResidentialProperty.EmailType.values()) {
               if (property.getEmails().containsKey(emailType)) {
                   String emailString = property.getEmails().get(emailType);
                   for (String email : SendEmail.getEmailList(emailString)) {
                       if (!ValidationUtility.isValidEmail(email))
                           invalidMap.put("email", true);
                       ++i;
                   }
               }

            }
        }
        else
            invalidMap.put("email", true);

        if (!ServletUtility.isValidString(property.getStreet()))
            invalidMap.put("Provide address", true);
        // City and state are only required when the zipcode is not valid, so a valid zipcode on
        // its own satisfies both checks.
        if (!ServletUtility.isValidString(property.getCity()) && !ValidationUtility.isValidZipcode(property.getZipcode()))
            invalidMap.put("Provide city", true);
        if (!ServletUtility.isValidString(property.getState()) && !ValidationUtility.isValidZipcode(property.getZipcode()))
            invalidMap.put("Provide state", true);

        // A non-blank zipcode must match one of the listed formats. A blank zipcode is accepted
        // only when both city and state are valid; otherwise the same message is added.
        if (property.getZipcode() != null && property.getZipcode().trim().length() != 0 &&
            !ValidationUtility.isValidZipcode(property.getZipcode())) {
            invalidMap.put("Provide zipcode in XXXXX, XXXXX-XXXX, or 1A1 A1A format", true);
        }
        //Validate zipcode with that they entered for state/city
        else if (!ValidationUtility.isValidZipcode(property.getZipcode()) &&
            (!ServletUtility.isValidString(property.getState()) || !ServletUtility.isValidString(property.getCity()))) {
            invalidMap.put("Provide zipcode in XXXXX, XXXXX-XXXX, or 1A1 A1A format", true);
        }

        return invalidMap;
    }
}
