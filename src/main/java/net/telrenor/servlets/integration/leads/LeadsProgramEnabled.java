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

import net.telrenor.data.Inspector;
import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.company.CompanyPreferences;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.export.recallchek.SendEmail;
import net.telrenor.data.integration.recallchek.IntegrationAccount;
import net.telrenor.data.integration.recallchek.IntegrationError;
import net.telrenor.data.integration.recallchek.IntegrationResponse;
import net.telrenor.servlets.integration.recallchek.IntegrationServletUtility;
import net.telrenor.util.DatabaseRoutines;
import net.rws.common.FormatUtility;
import net.rws.common.ValidationUtility;
import net.rws.common.html.Element;
import net.rws.common.servlets.GenericForm;

import org.apache.log4j.Logger;

/**
 *
 * This servlet checks whether an inspector's company is part of the given leads program.  If it
 * is not, a notification e-mail can be sent.
 * @param string integrationUserName
 * @param string integrationPassword
 * @param string inspectorUserName
 * @param string inspectorPassword
 * @param string programType - one of the lead types
 * @param boolean sendNotification - true or false; sends out the notification e-mail
 */

public class LeadsProgramEnabled extends GenericForm {

    private static final long serialVersionUID = 4617213861699592302L;

    private static Logger log = Logger.getLogger(LeadsProgramEnabled.class);

    // form variables
    private static final String PROGRAM_TYPE = "programType";
    private static final String SEND_NOTIFICATION = "sendNotification";

    public void doGet(HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException {

        // Opened only after the three input checks pass, so bad input never touches the database;
        // the finally block closes it on every path.
        PersistenceInterface pi = null;
        PrintWriter out = response.getWriter();
        Map<String, IntegrationError> errors = new HashMap<String, IntegrationError>();
        Map<String, Object> values = getValuesMap(request, new HashMap<String, Object>());
        String confirmationNumber = null;
        String integrationUserName = (String) values.get("integrationUserName");
        String integrationPassword = (String) values.get("integrationPassword");
        String inspectorUserName = (String) values.get("inspectorUserName");
        String inspectorPassword = (String) values.get("inspectorPassword");
        IntegrationResponse integrationReponse = null;
        String xmlResponse = null;
        String programType = (String) values.get(PROGRAM_TYPE);
        // Only the exact lowercase string "true" turns notification on; "TRUE", "1" or a missing
        // parameter all leave it off.
        boolean sendNotification = "true".equals(values.get(SEND_NOTIFICATION));
        Object[] accounts = null;
        IntegrationAccount integrationAccount = null;
        BillableGroup company = null;
        Inspector inspector = null;
        // Only the presence of a "json" parameter selects JSON output; its value is ignored.
        boolean jsonResponse = values.containsKey("json");

        try {

            // integration account is valid
            if(!ValidationUtility.isValidString(integrationUserName) || !ValidationUtility.isValidString(integrationPassword))
                errors.put("Invalid Integration Username/Password Combination", new IntegrationError("Invalid Integration Username/Password Combination", "421"));

            // inspector account valid
            if(!ValidationUtility.isValidString(inspectorUserName) || !ValidationUtility.isValidString(inspectorPassword))
                errors.put("Invalid Inspector Username/Password Combination", new IntegrationError("Invalid Inspector Username/Password Combination", "420"));

            // check program type
            if(!Arrays.asList(CompanyPreferences.LEAD_TYPES).contains(programType))
                errors.put("Invalid Program Type", new IntegrationError("Invalid Program Type", "457"));

            // Every error found above is returned together without any database work.
            if(errors.size() == 0) {

                pi = new PersistenceInterface();

                // validate login
                accounts = IntegrationServletUtility.validateLogin(pi, integrationUserName, integrationPassword,
                        inspectorUserName, inspectorPassword, errors);

                // validateLogin reports failure by adding to errors, so this branch writes its own
                // response and returns before the shared response below; the finally block still
                // closes pi.
                if(errors.size() > 0) {
                    IntegrationServletUtility.sendResponse(confirmationNumber, errors, jsonResponse, out);
                    return;
                }

                else {

                    // must be valid to get here
                    integrationAccount = (IntegrationAccount) accounts[0];

                    // get inspector and company
                    company = DatabaseRoutines.getCompanyByUsername(pi, inspectorUserName);
                    inspector = DatabaseRoutines.getInspectorByUserName(pi, inspectorUserName);
                    // The inspector's own company takes precedence; the lookup by username is used
                    // only when no inspector matches.
                    company = inspector != null?inspector.getCompany():company;

                    // String equality against the stored leadType preference, so the match is
                    // case-sensitive.
                    if(programType.equals(company.getCompanyPreferences().getPreferences().get("leadType"))) {
                        confirmationNumber = "YES";
                    }
                    else {
                        // A notification goes out only for a NO answer and only when
                        // sendNotification was requested.
                        confirmationNumber = "NO";
                        if(sendNotification) {
                            String upgradeString = "";
                            sendProgramNotification(integrationAccount.getCompanyName(), programType, company, upgradeString);
                        }
                    }
                }
            }
        }
        catch(Exception e) {
            // Any exception is logged and reported as error 499; the response below still goes
            // out with whatever confirmationNumber and errors held when it was thrown.
            log.error(e, e);
            errors.put("An unexpected error has occurred", new IntegrationError("An unexpected error has occurred", "499"));
        }
        finally {
            if (pi != null) {
                pi.close();
            }
        }

        // send response
        integrationReponse =
                new IntegrationResponse(confirmationNumber,
                        errors.size() == 0?null:IntegrationServletUtility.getErrorListFromMap(errors));
        xmlResponse = integrationReponse.getResponse(jsonResponse);
        log.info(xmlResponse);
        out.print(xmlResponse);
    }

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

    /**
     * The subject is plain text and uses programType as given; body fields are HTML-escaped
     * because the body is sent as HTML. upgradeString is appended unescaped, so callers pass
     * ready-made HTML or "". A null field comes out of escapeHtml as null and concatenates as the
     * text "null". Returns whether the e-mail was sent.
     */
    public static boolean sendProgramNotification(String integrator, String programType, BillableGroup company, String upgradeString) {
        String subject = "Home Inspector Interested in Leads Program for " + programType;
        String body = "Home Inspector Interested in Leads Program for " + escapeHtml(programType) +
                " generated by " + escapeHtml(integrator) +
                "<br/><br/>Company: " + escapeHtml(company.getCompanyName()) +
                "<br/>Contact: " + escapeHtml(company.getContactName()) +
                "<br/>Phone: " + escapeHtml(FormatUtility.formatPhoneNumber(company.getPhoneNumber())) +
                "<br/>Email: " + escapeHtml(company.getEmail())+
                upgradeString;

        return SendEmail.sendMandrillHtmlEmail("info@company.example", "info@company.example",
                SendEmail.getEmailList("leads-contact@company.example"),
                SendEmail.getEmailList("leads-cc@company.example"),
                subject, body);
    }

    /**
     * Escapes the five HTML-special characters in one pass, e.g. "A&B <x>" becomes "A&amp;B
     * &lt;x&gt;". Already-escaped text is escaped again: "&amp;" becomes "&amp;amp;". Null is
     * returned unchanged.
     */
    private static String escapeHtml(String value) {
        if (value == null) {
            return null;
        }
        // Initial capacity is the input length; the builder grows when entities lengthen the
        // output.
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

}
