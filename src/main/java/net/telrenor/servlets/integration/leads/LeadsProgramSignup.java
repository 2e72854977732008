/*
 * Builds a company from the signup request, checks the integration credentials, program type and
 * company fields, and e-mails a leads-program notification for that company. Every input check
 * adds to one error map keyed by message text, so a single response can report several problems at
 * once. Only when the map is empty is a PersistenceInterface opened to verify the integration
 * login. The notification itself is built and sent by LeadsProgramEnabled.sendProgramNotification.
 * The answer is "OK" or an error list, rendered as JSON when the request has a "json" value and
 * otherwise as XML.
 */
package net.telrenor.servlets.integration.leads;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.company.CompanyPreferences;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.integration.recallchek.IntegrationAccount;
import net.telrenor.data.integration.recallchek.IntegrationError;
import net.telrenor.data.integration.recallchek.IntegrationResponse;
import net.telrenor.servlets.integration.recallchek.IntegrationServletUtility;
import net.rws.common.ValidationUtility;
import net.rws.common.html.Element;
import net.rws.common.servlets.GenericForm;

import org.apache.log4j.Logger;

/**
 *
 * This servlet sends a leads program signup notification for the company given in the request.
 * @param string integrationUserName
 * @param string integrationPassword
 * @param string companyName
 * @param string companyContact
 * @param string companyEmail
 * @param string companyPhone
 * @param string programType - one of the lead types
 */

public class LeadsProgramSignup extends GenericForm {

    private static Logger log = Logger.getLogger(LeadsProgramSignup.class);

    /**
     * Request parameter names that getCompany copies into the company object.
     */
    private static final String PROGRAM_TYPE = "programType";
    private static final String COMPANY_NAME = "companyName";
    private static final String COMPANY_CONTACT = "companyContact";
    private static final String COMPANY_EMAIL = "companyEmail";
    private static final String COMPANY_PHONE = "companyPhone";

    /**
     * The cheap input checks all run before any database work, so one call can return, for
     * example, both 421 (missing password) and 428 (bad e-mail) together.
     */
    public void doGet(HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException {

        PersistenceInterface pi = null;
        PrintWriter out = response.getWriter();
        Map<String, IntegrationError> errors = new HashMap<String, IntegrationError>();
        Map<String, Object> values = getValuesMap(request, new HashMap<String, Object>());
        String confirmationNumber = null;
        String integrationUserName = (String) values.get("integrationUserName");
        String integrationPassword = (String) values.get("integrationPassword");
        IntegrationResponse integrationReponse = null;
        String xmlResponse = null;
        String programType = (String) values.get(PROGRAM_TYPE);
        IntegrationAccount integrationAccount = null;
        // Built before validation so validateCompany can check these same fields and the
        // notification can reuse them as its body text.
        BillableGroup company = getCompany(values);
        // Any "json" key selects JSON output, whatever its value.
        boolean jsonResponse = values.containsKey("json");

        try {

            // integration account is valid
            if(!ValidationUtility.isValidString(integrationUserName) || !ValidationUtility.isValidString(integrationPassword))
                errors.put("Invalid Integration Username/Password Combination", new IntegrationError("Invalid Integration Username/Password Combination", "421"));

            // check program type
            if(!Arrays.asList(CompanyPreferences.LEAD_TYPES).contains(programType))
                errors.put("Invalid Program Type", new IntegrationError("Invalid Program Type", "457"));

            // check company information
            errors.putAll(validateCompany(company));

            // The database connection is opened only once every input check has passed.
            if(errors.size() == 0) {

                pi = new PersistenceInterface();

                // validate login
                integrationAccount = IntegrationServletUtility.validateIntegrationLogin(pi, integrationUserName, integrationPassword, errors);
                // Login failures are answered through sendResponse with a null confirmation; the
                // return skips the response code at the end, but the finally block still closes
                // pi.
                if(errors.size() > 0) {
                    IntegrationServletUtility.sendResponse(confirmationNumber, errors, jsonResponse, out);
                    return;
                }
                else {

                    // OK only once the e-mail is sent; a failed send is reported as error 499.
                    // An empty upgradeString adds nothing to the e-mail body.
                    if(LeadsProgramEnabled.sendProgramNotification(integrationAccount.getCompanyName(), programType, company, ""))
                        confirmationNumber = "OK";
                    else
                        errors.put("An unexpected error has occurred", new IntegrationError("An unexpected error has occurred", "499"));

                }
            }
        }
        catch(Exception e) {
            // Exceptions are logged and reported as error 499 in the response below.
            log.error(e, e);
            // Since errors is keyed by message, this put replaces a 499 already added for a failed
            // send, so the error appears only once.
            errors.put("An unexpected error has occurred", new IntegrationError("An unexpected error has occurred", "499"));
        }
        finally {
            // pi is still null when input validation failed, so there is nothing to close.
            if (pi != null) {
                pi.close();
            }
        }

        // send response
        integrationReponse =
                new IntegrationResponse(confirmationNumber,
                        errors.size() == 0?null:IntegrationServletUtility.getErrorListFromMap(errors));
        // On success this carries confirmation "OK" and a null error list; on failure the
        // confirmation is null and the error list is filled.
        xmlResponse = integrationReponse.getResponse(jsonResponse);
        log.info(xmlResponse);
        out.print(xmlResponse);
    }

    /**
     * POST requests are accepted but nothing is written to the response.
     */
    @Override
    public void doPost(HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException {
    }

    @Override
    protected Map<String, Object> getFormValues(Class clazz, Object object, HttpServletRequest request) {

        return null;
    }

    @Override
    protected List<Element> getPossibleElements(Object inputConditions) {

        return null;
    }

    // get company object
    private BillableGroup getCompany(Map<String, Object> values) {

        // A new, unsaved object that only carries the request's four fields through validation and
        // into the e-mail body.
        BillableGroup company = new BillableGroup();

        company.setCompanyName((String) values.get(COMPANY_NAME));
        company.setContactName((String) values.get(COMPANY_CONTACT));
        company.setEmail((String) values.get(COMPANY_EMAIL));
        company.setPhoneNumber((String) values.get(COMPANY_PHONE));

        return company;
    }

    // validate the company object
    private Map<String, IntegrationError> validateCompany(BillableGroup company) {

        // A separate map whose keys differ from the 421 and 457 keys, so errors.putAll in doGet
        // adds these without overwriting them.
        Map<String, IntegrationError> errors = new HashMap<String, IntegrationError>();

        // Each field is checked on its own, so every failing field is reported, e.g. a blank name
        // and a bad phone give both 458 and 441.
        if(!ValidationUtility.isValidString(company.getCompanyName()))
            errors.put("Invalid Company Name", new IntegrationError("Invalid Company Name", "458"));
        if(!ValidationUtility.isValidString(company.getContactName()))
            errors.put("Invalid Company Contact", new IntegrationError("Invalid Company Contact", "459"));
        if(!ValidationUtility.isValidEmail(company.getEmail()))
            errors.put("email must be in xxx@xxx.xxx format", new IntegrationError("email must be in xxx@xxx.xxx format", "428"));
        if(!ValidationUtility.isValidPhoneNumberFormatMany(company.getPhoneNumber()))
            errors.put("Invalid Phone Number: DDD-DDD-DDDD", new IntegrationError("Invalid Phone Number: DDD-DDD-DDDD", "441"));


        // An empty map means all four fields passed.
        return errors;
    }
}
