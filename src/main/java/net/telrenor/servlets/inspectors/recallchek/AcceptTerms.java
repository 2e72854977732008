/*
 * Shows and processes the RecallChek terms agreement for the company whose id is stored in the
 * session. doGet loads that company as a BillableGroup and redirects to AddProperty if its terms
 * are already accepted. Otherwise it fills the inherited GenericForm fields from the hook methods
 * below and from the request. If that leaves no field warnings, it sends the terms email and
 * forwards to the JSP with a success or failure message; if warnings remain, it adds the company's
 * name, email and phone to the values and forwards with the warnings. A persistence interface is
 * opened for each request and closed in a finally block.
 */
package net.telrenor.servlets.inspectors.recallchek;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.export.recallchek.SendEmail;
import net.telrenor.servlets.recallchek.GenericForm;
import net.telrenor.util.DatabaseRoutines;

import org.apache.log4j.Logger;

public class AcceptTerms extends GenericForm {

    private static final long serialVersionUID = 91587525815164504L;
    private static Logger log = Logger.getLogger(AcceptTerms.class);

    private static String FIRST_NAME = "firstName";
    private static String LAST_NAME = "lastName";
    private static String COMPANY_NAME = "companyName";
    private static String PHONE_NUMBER = "phonenumber";
    private static String EMAIL = "email";

    public static String COMPANY_ID = "companyId";

    private static final String VALUES = "values";
    private static final String ERRORS = "errors";
    /**
     * Request-attribute keys; doGet sets SUCCESS or FAILED, each paired with its message constant
     * below.
     */
    public static final String SUCCESS = "success";
    public static final String FAILED = "failed";
    public static final String DECLINED = "declined";

    public static final String SUCCESS_MESSAGE = "<h2>Your Terms Agreement has been accepted.  Thank you for choosing RecallChek!  Please call 1-800-555-0100 if you have any questions.</h2>";
    public static final String FAILED_MESSAGE = "We had problems capturing the signature of your Terms Agreement.  Please try again or call us direct at 1-800-555-0100.";
    public static final String DECLINED_MESSAGE = "Your Terms Agreement has been declined.  This will be noted on your account.  You must accept the Terms and Conditions before using RecallChek.  Please call 1-800-555-0100 if you have any questions.";

    /**
     * Every outcome except the redirect forwards here.
     */
    private String JSP = "/isg/inspectors/recallchek/AcceptTerms.fjsp";

    /**
     * The form fields filled below are instance state inherited from GenericForm, and one servlet
     * instance serves concurrent requests, so synchronized stops two requests from overwriting
     * each other's values and warnings.
     */
    @Override
    public synchronized void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        PersistenceInterface pi = null;

        HttpSession session = request.getSession();

        try {
            // get the session values
            long companyId = (Long) session.getAttribute("companyId");

            BillableGroup company = null;

            // All four inherited fields are assigned before getCurrentFormFieldWarnings is called;
            // that method takes no arguments, so anything it checks comes from instance state.
            possibleFormFieldWarnings = getPossibleFormFieldWarnings();
            formFieldLabels = getFormFieldLabels();
            formFieldRequired = getFieldRequired();
            formFieldValues = getFormFieldValues(request);

            currentFormFieldWarnings = getCurrentFormFieldWarnings();

            // set up persistence
            pi = new PersistenceInterface();

            company = DatabaseRoutines.getObjectById(pi, companyId,
                BillableGroup.class);

            // if the company has already accepted terms then redirect to the add property page
            if (BillableGroup.TermsStatus.ACCEPTED.equals(company.getTermsState())) {
                response.sendRedirect("/isg/inspectors/AddProperty");
                return;
            }

            // only send email if the form is all populated.
            if (currentFormFieldWarnings.size() == 0) {
                // A request from the loopback address keeps the default recipient; any other
                // remote host switches to the second one.
                String recipient = "terms-test@mail.example";

                if (!request.getRemoteHost().equals("127.0.0.1")) {
                    recipient = "terms@company.example";
                }

                // The same GET both displays the form and accepts it: once both names are present,
                // the email carries the two names and the caller's remote host.
                if (!SendEmail.sendTermsAndConditionsMessage(company, formFieldValues
                    .get(FIRST_NAME), formFieldValues.get(LAST_NAME), request.getRemoteHost(),
                    recipient)) {

                    log.error("Error sending email for accepted terms");
                    // On failure the terms state is set to PENDING and the form is shown again
                    // with FAILED_MESSAGE.
                    company.setTermsState(BillableGroup.TermsStatus.PENDING);

                    // set the failed message on the request so we can display an error on
                    // the page
                    request.setAttribute(FAILED, FAILED_MESSAGE);

                    RequestDispatcher dispatcher = request.getRequestDispatcher(JSP);
                    dispatcher.forward(request, response);
                }
                else {
                    request.setAttribute(SUCCESS, SUCCESS_MESSAGE);
                    // On success the termsNotAccepted session flag is removed and the state is set
                    // to ACCEPTED before the success message is shown.
                    session.removeAttribute("termsNotAccepted");
                    company.setTermsState(BillableGroup.TermsStatus.ACCEPTED);

                    RequestDispatcher dispatcher = request.getRequestDispatcher(JSP);
                    dispatcher.forward(request, response);
                }
            }
            else {
                // These three values come from the company record, not from the request, so the
                // page can show them next to the entered names.
                formFieldValues.put(COMPANY_NAME, company.getCompanyName());
                formFieldValues.put(EMAIL, company.getEmail());
                formFieldValues.put(PHONE_NUMBER, company.getPhoneNumber());

                request.setAttribute(ERRORS, currentFormFieldWarnings);
                request.setAttribute(VALUES, formFieldValues);

                RequestDispatcher dispatcher = request.getRequestDispatcher(JSP);
                dispatcher.forward(request, response);
            }
        }
        finally {
            if (pi != null) {
                pi.close();
            }
        }
    }

    @Override
    protected Map<String, Boolean> getFieldRequired() {
        // Only the first and last names are required; the company details added in doGet are not
        // form inputs.
        Map<String, Boolean> map = new HashMap<String, Boolean>();
        map.put(FIRST_NAME, true);
        map.put(LAST_NAME, true);

        return map;
    }

    @Override
    protected Map<String, String> getFormFieldLabels() {
        return null;
    }

    @Override
    protected String[] getFormFields() {
        // Only these two names are form inputs; getFormFieldValues reads them from the request.
        return new String[] { FIRST_NAME, LAST_NAME };
    }

    @Override
    protected Map<String, String> getPossibleFormFieldWarnings() {
        // One warning message for each required field, keyed by the same field name.
        Map<String, String> map = new HashMap<String, String>();
        map.put(FIRST_NAME, "* Please fill in your first name");
        map.put(LAST_NAME, "* Please fill in your last name");

        return map;
    }
}
