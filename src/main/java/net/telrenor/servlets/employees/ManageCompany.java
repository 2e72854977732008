/*
 * Runs the employee form that creates or edits a company account (a BillableGroup) and its login
 * user. doGet reads companyId from the session. For a stored company it fills the form from that
 * record; when the id is 0 it shows a blank add form with a generated password; for any other id
 * it only logs. doPost parses and validates the request, then either copies the submitted company
 * onto the stored record or saves a new priced, geocoded company and sends a welcome email. Each
 * request opens one PersistenceInterface, closes it in a finally block, and then forwards to the
 * same JSP.
 */
package net.telrenor.servlets.employees;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.telrenor.data.Notes;
import net.telrenor.data.alarmleads.LeadsProgram;
import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.company.CompanyPreferences;
import net.telrenor.data.company.Franchisor;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.export.recallchek.SendEmail;
import net.telrenor.servlets.ISGServletConstants;
import net.telrenor.users.User;
import net.telrenor.util.CompanyUtility;
import net.telrenor.util.DatabaseRoutines;
import net.telrenor.util.EmailUtility;
import net.telrenor.util.billing.ISGPackagePricingUtility;
import net.rws.common.FormatUtility;
import net.rws.common.ValidationUtility;
import net.rws.common.data.infusionsoft.ContactAction;
import net.rws.common.html.CheckBox;
import net.rws.common.html.DateTimePicker;
import net.rws.common.html.Element;
import net.rws.common.html.Input;
import net.rws.common.html.MultiElement;
import net.rws.common.html.Password;
import net.rws.common.html.Script;
import net.rws.common.html.Select;
import net.rws.common.html.Submit;
import net.rws.common.html.Table;
import net.rws.common.html.Text;
import net.rws.common.html.TextArea;
import net.rws.common.html.Zipcode;
import net.rws.common.servlets.GenericForm;
import net.rws.common.util.FieldChangeEventUtility;
import net.rws.common.util.HttpUtil;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.log4j.Logger;
import org.hibernate.Hibernate;

/**
 * Form data moves as a Map keyed by the string constants below. The same keys name the inputs
 * built in getPossibleElements, are read back in setCompany and are written in getFormValues, so
 * renaming a key means changing all three places.
 */
public class ManageCompany extends GenericForm
{
    private static final long serialVersionUID = 2412126343024892545L;
    private static Logger log = Logger.getLogger(ManageCompany.class);

    /**
     * The constant values are request parameter names and form-value keys. REFERRED_BY and
     * ACCOUNT_STATUS are also passed as field names when change events are recorded.
     */
    public static final String COMPANY = "company";
    public static final String ACCOUNT_TYPE = "accountType";
    public static final String ISG_SALES_REP = "isgSalesRep";
    public static final String PHONE_NUMBER = "phonenumber";
    public static final String CELL_PHONE_NUMBER = "cellPhoneNumber";
    public static final String COMPANY_NAME = "companyName";
    public static final String CONTACT_NAME = "contactName";
    public static final String EMAIL = "email";
    public static final String EMAIL1 = "email1";
    public static final String BILLING_EMAIL = "billingEmail";
    public static final String SUMMIT_EMAIL = "summitEmail";
    public static final String ADDRESS = "address";
    public static final String CITY = "city";
    public static final String STATE = "state";
    public static final String ZIPCODE = "zipcode";
    public static final String WEBSITE = "website";
    public static final String FB_PAGE = "fbPage";
    public static final String LICENSE_NUMBER = "licenseNumber";
    public static final String ACCOUNT_STATUS = "accountStatus";
    public static final String TERMSSTATUS = "termsstate";
    public static final String REFERRED_BY = "referredById";
    public static final String DISTRIBUTOR = "distributor";
    public static final String RECALLCHEK_ENABLED = "recallchekEnabled";
    public static final String WARRANTY_ENABLED = "warrantyEnabled";
    public static final String TERMITE_ENABLED = "termiteWarrantyEnabled";
    public static final String SEWER_GUARD_ENABLED = "sewerGuardEnabled";
    public static final String RADON_ENABLED = "radonEnabled";
    public static final String MOLDSAFE_ENABLED = "moldSafeEnabled";
    public static final String NXT_STRUCTURAL_WARRANTY_ENABLED = "nxtStructuralWarrantyEnabled";
    public static final String ROOF_PROTECTION_PLAN_ENABLED = "roofProtectionPlanEnabled";
    public static final String BUY_BACK_GUARANTEE_ENABLED = "buyBackGuaranteeEnabled";
    public static final String HOR_ENABLED = "horEnabled";
    public static final String SUMMIT_PROGRAM = "summitProgram";
    public static final String SERVICE_PACKAGE = "servicePackage";
    public static final String INSPECTION_VOLUME = "inspectionVolume";
    public static final String FACEBOOK_POSTING = "facebookPosting";
    public static final String WEB_HOSTING = "webHosting";
    public static final String CALL_CENTER = "callCenter";
    public static final String LEADS_PROGRAM = "leadsProgram";
    public static final String TIER = "tier";
    public static final String FRANCHISE = "franchisor";
    public static final String FRANCHISE_NUMBER = "franchiseNumber";
    public static final String USER = "user";
    public static final String PASSWORD = "password";
    public static final String CONFIRM_PASSWORD = "confirmPassword";
    public static final String SIGNUP_DATE = "signupDate";
    public static final String NOTES = "notes";
    public static final String LEADS_AGREEMENT_DATE = "leadsAgreementDate";
    public static final String ALARM_INSPECTION_CERTIFICATION = "alarmInspectionCertification";
    public static final String ONE_ON_ONE = "oneOnOne";
    public static final String ONE_ON_ONE_COMPLETE = "oneOnOneComplete";
    public static final String ASHI = "ashi";
    public static final String INTERNACHI = "internachi";
    public static final String RECALLTRAK_ADDS_ENABLED = "recallTrakAddsEnabled";
    public static final String RADIUS = "radius";
    public static final String RADIUS_UNIT = "radiusUnit";
    public static final String SCHEDULING_SOFTWARE = "schedulingSoftware";
    public static final String REPORT_WRITING_SOFTWARE = "reportWritingSoftware";
    public static final String RWS_INSURANCE = "rwsInsurance";

    public static final String UPDATE = "Update Company Account";
    public static final String ADD = "Add Company Account";
    /**
     * Name given to the single submit button built by getSubmitInputs.
     */
    public static final String SUBMIT = "submitButton";
    public static final String DASHBOARD = "dashboard";

    /**
     * Only the add URL is private. doPost picks between the add and update URLs by whether
     * companyId is still 0 at the end of the request.
     */
    private static final String FORM_ACTION_ADD = "/isg/employees/AddCompany";
    public static final String FORM_ACTION_UPDATE = "/isg/employees/ManageCompany";
    public static final String FORM_NAME = "manageCompanyForm";

    private static final String UPDATE_HEADING = "Manage Company";
    private static final String ADD_HEADING = "Add Company";

    /**
     * Both doGet and doPost forward here. The jsp variable in each method is never reassigned, so
     * this is the only view.
     */
    private static final String DEFAULT_JSP = "/isg/employees/ManageCompany.fjsp";

    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        // Passing true creates a session when there is none, so the getAttribute calls below run
        // against a real session object.
        HttpSession session = request.getSession(true);
        // A missing companyId attribute is read as 0. Zero is the value that selects the
        // add-company branch when no record is found.
        long companyId = session.getAttribute("companyId") != null ? (Long) session.getAttribute("companyId") : 0;
        net.telrenor.data.export.PersistenceInterface pi = null;
        String jsp = DEFAULT_JSP;
        try
        {
            // The finally block closes this object. If anything in the try block throws, the
            // exception propagates and the forward after the finally does not run.
            pi = new PersistenceInterface();
            // A null result falls through to the id check. A non-zero id that finds no record ends
            // in the logging branch with no form data set.
            BillableGroup company = DatabaseRoutines.getCompanyById(pi, companyId);
            if (company != null)
            {
                // Loader-image placeholder that the onLoad script fills with the dashboard HTML,
                // after which it clears the background image. The same markup is built again in
                // doPost.
                String dashboard = "<div style=\"background-position: center; background-repeat: no-repeat; min-width: 150px; min-height: 100px; background-image: url('/images/loader.gif')\" id=\"dashboard\"></div>";
                Response formattedResponse = new Response();
                // the form shows no password: left blank, the stored one stays
                String password = "";
                // Positional array that getPossibleElements casts back: [0] existing-record flag,
                // [1] admin role, [2] the company, [3] the open PersistenceInterface, [4]
                // dashboard HTML. The order and types must match those casts.
                Object[] inputConditions = { true, request.isUserInRole("admin"), company, pi, dashboard };
                formattedResponse.setCompany(company);
                formattedResponse.setPassword(password);
                formattedResponse.setConfirmPassword(password);
                // Page-load script: it fetches the dashboard for this company into the placeholder
                // div, then calls loadCompanyNotes with the company id.
                request.setAttribute("onLoad", "getData({},'" + getDashboardUrl(companyId)
                        + "', function(){ var element = document.getElementById('dashboard'); element.innerHTML=this.responseText; element.style.backgroundImage=''; });"
                        + "loadCompanyNotes(" + company.getId() + ");");
                // Uses the update action and heading. The three set* calls give the JSP the form
                // frame, the input elements and the current values, in that order.
                setRequiredAttributes(request, inputConditions, FORM_ACTION_UPDATE, FORM_NAME, UPDATE_HEADING);
                setInputsAttribute(request, inputConditions);
                // getFormValues reads every field from the stored company. The password pair
                // carries the blank strings set above.
                setValuesAttribute(request, getFormValues(formattedResponse));
            }
            else if (companyId == 0)
            {
                // Add branch. It requires USER_ID in the session, because unboxing a missing
                // attribute throws NullPointerException.
                long userId = (Long) session.getAttribute(ISGServletConstants.USER_ID);
                // There is no record and no dashboard, so getPossibleElements builds the
                // one-column add layout with required password fields.
                Object[] inputConditions = { false, request.isUserInRole("admin"), company, pi, null };
                Response formattedResponse = new Response(userId);
                Map<String, Object> values = this.getFormValues(formattedResponse);
                // Eight random ASCII letters and digits drawn with a SecureRandom. A start and end
                // of 0 let RandomStringUtils pick its default character range, which is then
                // filtered to letters and digits.
                String password = RandomStringUtils.random(8, 0, 0, true, true, null, new SecureRandom());
                // Both fields get the same value, so the match check in validateInput passes if
                // the employee keeps the generated password.
                values.put(PASSWORD, password);
                values.put(CONFIRM_PASSWORD, password);
                // Without a preset value, the Account Type select shows its blank first option and
                // the employee has to pick a type.
                values.remove(ACCOUNT_TYPE);
                setValuesAttribute(request, values);
                setRequiredAttributes(request, inputConditions, FORM_ACTION_ADD, FORM_NAME, ADD_HEADING);
                setInputsAttribute(request, inputConditions);
            }
            else
            {
                // Nothing is put on the request here, so the JSP receives no inputs or values for
                // this request.
                log.error("No company association made " + companyId);
            }

        }
        finally
        {
            if (pi != null) pi.close();
        }
        RequestDispatcher dispatcher = request.getRequestDispatcher(jsp);
        dispatcher.forward(request, response);
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        HttpSession session = request.getSession(true);
        net.telrenor.data.export.PersistenceInterface pi = null;
        long companyId = session.getAttribute("companyId") != null ? (Long) session.getAttribute("companyId") : 0;
        // Unboxed without a null check, so both the add and update paths require USER_ID in the
        // session.
        long userId = (Long) session.getAttribute(ISGServletConstants.USER_ID);
        String jsp = DEFAULT_JSP;
        // Holds a franchisor id only when a franchisor is newly assigned. After the persistence
        // interface is closed, it triggers the remote settings request near the end.
        String franchisorUpdate = null;

        try
        {
            pi = new PersistenceInterface();

            BillableGroup existingCompany = DatabaseRoutines.getCompanyById(pi, companyId);
            // This flag controls required passwords and layout through inputConditions. The save
            // logic below branches on companyId instead.
            boolean isExistingCompany = (existingCompany != null) ? true : false;
            Map<String, String> errors = new HashMap<String, String>();
            // The errors map is passed in so that parsing can record problems. Every later check
            // adds to the same map, and only an empty map allows a save.
            Map<String, Object> values = this.getValuesMap(request, errors);
            String dashboard = "<div style=\"background-position: center; background-repeat: no-repeat; min-width: 150px; min-height: 100px; background-image: url('/images/loader.gif')\" id=\"dashboard\"></div>";
            Object[] inputConditions = { isExistingCompany, request.isUserInRole("admin"), existingCompany, pi, dashboard };
            // putAll lets messages from validateInput replace any message already stored under the
            // same key.
            errors.putAll(validateInput(values, inputConditions, pi));
            // Both checks run after validateInput and skip a field that already has an error, so a
            // malformed username or phone number is not also looked up.
            validateUserInfo(existingCompany, values, errors, pi);
            validatePhone(existingCompany, values, errors, pi);

            if (errors.size() == 0 && companyId != 0)
            {
                // Builds a new, unsaved BillableGroup from the submitted values. The comparisons
                // below read it next to the stored record.
                Response formattedResponse = getResponse(values, userId);
                // Evaluated before copyCompany overwrites the stored flag. It is true only when
                // the flag goes from unset to set, so resubmitting a company that is already
                // complete sends no email.
                boolean sendOneOnOneCompleteEmail = !existingCompany.isOneOnOneComplete() && formattedResponse.getCompany().isOneOnOneComplete();
                // This must also be evaluated before the copy; afterwards both objects would hold
                // the same package fields.
                boolean didPackageSelectionChange = didPackageSelectionChange(existingCompany, formattedResponse.getCompany());

                // Runs before copyCompany because it compares the stored address with the
                // submitted one. After the copy they would always be equal.
                updateGeoCode(pi, existingCompany, formattedResponse.getCompany());
                // Counts as a change only when the form names a franchisor and the record had none
                // or a different id. Clearing the franchisor does not trigger the remote update.
                if (formattedResponse.getCompany().getFranchisor() != null && (existingCompany.getFranchisor() == null || existingCompany.getFranchisor().getId() != formattedResponse.getCompany().getFranchisor().getId()))
                    franchisorUpdate = "" + formattedResponse.getCompany().getFranchisor().getId();
                // Must run before copyCompany so that the old referrer and billing status are
                // still on existingCompany.
                addFieldChangeEvents(pi, existingCompany, formattedResponse.getCompany(), userId);
                // copyCompany replaces the stored password only when the submitted password is
                // non-null.
                copyCompany(existingCompany, formattedResponse.getCompany(), pi, formattedResponse.getPassword());
                // Runs after the copy, so pricing is recomputed from the new program, package and
                // volume stored on the record.
                if (didPackageSelectionChange) ISGPackagePricingUtility.getInstance().updateCompanyPricing(existingCompany, existingCompany.getTopProgram(), existingCompany.getServicePackage(), existingCompany.getInspectionVolume());
                
                //send one on one complete email
                if (sendOneOnOneCompleteEmail)
                {
                    // Uses the company's own sales rep, reloaded by id, or else the logged-in
                    // employee when the company has no rep.
                    User salesRep = existingCompany.getSalesRep()!=null?DatabaseRoutines.getObjectById(pi, existingCompany.getSalesRep().getId(), User.class): DatabaseRoutines.getObjectById(pi, (Long) session.getAttribute(ISGServletConstants.USER_ID), User.class);
                    handleOneOnOneCompleteEmail(existingCompany, salesRep);
                }
                
                // Echoes the submitted values rather than reloading the record. setCompany has
                // already removed NOTES from this map, so the notes box comes back empty.
                setValuesAttribute(request, values);
                request.setAttribute("message", "Company Account Updated");
            }
            else if (errors.size() == 0)
            {
                Response formattedResponse = getResponse(values, userId);
                BillableGroup newCompany = formattedResponse.getCompany();
                User user = newCompany.getUser();
                // The user object comes from setCompany with only a username. The password and
                // role are added here before the save.
                user.setPassword(formattedResponse.getPassword());
                // The role follows the account type: SERVICE_TECHNICIAN gives "techadmin", and any
                // other type gives "inspectoradmin".
                user.setRole(getUserRole(newCompany.getAccountType()));
                // The geocode lookup uses only the street address and zip code, joined by a space.
                CompanyUtility.setGeoCodeForCompany(pi, newCompany, newCompany.getAddress() + " " + newCompany.getZipcode());
                if(formattedResponse.getCompany().getFranchisor()!=null)
                    franchisorUpdate = "" + formattedResponse.getCompany().getFranchisor().getId();
                // Pricing is set before the save, so the first stored version of the company
                // already carries it.
                ISGPackagePricingUtility.getInstance().updateCompanyPricing(newCompany, newCompany.getTopProgram(), newCompany.getServicePackage(), newCompany.getInspectionVolume());

                // Both calls must return true. If either fails, the submitted values are shown
                // again with a general error.
                if (pi.save(newCompany) && pi.flush())
                {
                    //added company to db, send welcome email
                    if (!SendEmail.sendCompanyWelcome(newCompany, user.getPassword()))
                    {
                        log.error("Error sending welcome email");
                        errors.put("error", "*Company record was added, but welcome email was not sent");
                        // After a save the form resets to an empty company even when the email
                        // failed. The error tells the employee that the record exists.
                        formattedResponse.setCompany(new BillableGroup());
                        request.setAttribute("error", errors);
                        setValuesAttribute(request, this.getFormValues(formattedResponse));
                    }
                    else
                    {
                        // The success path also resets to an empty company so that another account
                        // can be added from the same page.
                        formattedResponse.setCompany(new BillableGroup());
                        request.setAttribute("message", "Company Account Added");
                        setValuesAttribute(request, this.getFormValues(formattedResponse));
                    }
                }
                else
                {
                    log.error("Error saving company to db");
                    errors.put("error", "*An unexpected error occurred saving the company record");
                    request.setAttribute("error", errors);
                    setValuesAttribute(request, values);
                }

                // Only this local variable changes; the session's companyId stays 0. A non-zero id
                // here makes the code below add the dashboard script, choose the update action and
                // heading, and allow the franchisor request.
                companyId = newCompany.getId();
            }
            else
            {
                // Validation failed. Nothing is saved, and the submitted values go back with the
                // error map.
                log.info("Invalid data submitted when adding/updating company " + companyId);
                request.setAttribute("error", errors);
                setValuesAttribute(request, values);
            }
            if (companyId != 0)
            {
                //reload dashboard
                request.setAttribute("onLoad", "getData({},'" + getDashboardUrl(companyId)
                        + "', function(){ var element = document.getElementById('dashboard'); element.innerHTML=this.responseText; element.style.backgroundImage=''; });"
                        + "loadCompanyNotes(" + companyId + ");");
            }
            // Chooses the action and heading by companyId after the add path may have set it.
            // After a successful add the page uses the update action even though its values
            // describe an empty company.
            setRequiredAttributes(request, inputConditions, (companyId == 0) ? FORM_ACTION_ADD : FORM_ACTION_UPDATE, FORM_NAME, (companyId == 0) ? ADD_HEADING : UPDATE_HEADING);
            setInputsAttribute(request, inputConditions);
        }
        catch (IllegalArgumentException e)
        {
            log.error(e, e);
        }
        finally
        {
            if (pi != null) pi.close();
        }
        // Runs after the persistence interface is closed and only when a company id is known,
        // including the id of a company just added.
        if (franchisorUpdate != null && companyId !=0)
        {
            // The base URL comes from the app.url system property, with a fixed default. The query
            // carries the company id and the franchisor id.
            String updateUrl = System.getProperty("app.url", "http://franchise-settings.example") + "/franchise/SetFranchiseDefaultSettings?companyId=" + companyId + "&id=" + franchisorUpdate;
            log.info("Calling Franchisor Update URL: "+updateUrl);
            // The return value is discarded, so a failed request leaves only the log line above as
            // a trace.
            HttpUtil.getWebPage(updateUrl + "&key=" + "YOUR_FRANCHISE_API_KEY");
        }
        RequestDispatcher dispatcher = request.getRequestDispatcher(jsp);
        dispatcher.forward(request, response);
    }

    /**
     * Null-tolerant comparison of top program, service package and inspection volume. Each pair is
     * checked in both directions, so null against a value counts as a change and null against null
     * does not. Example: stored package "A La Carte" and form package null make the third test
     * true.
     */
    private boolean didPackageSelectionChange(BillableGroup existingCompany, BillableGroup newCompany) {
        boolean didChange = false;
        
        if ((existingCompany.getTopProgram() != null && !existingCompany.getTopProgram().equals(newCompany.getTopProgram()))) {
            didChange = true;
        } else if ((newCompany.getTopProgram() != null && !newCompany.getTopProgram().equals(existingCompany.getTopProgram()))) {
            didChange = true;
        } else if ((existingCompany.getServicePackage() != null && !existingCompany.getServicePackage().equals(newCompany.getServicePackage()))) {
            didChange = true;
        } else if ((newCompany.getServicePackage() != null && !newCompany.getServicePackage().equals(existingCompany.getServicePackage()))) {
            didChange = true;
        } else if ((existingCompany.getInspectionVolume() != null && !existingCompany.getInspectionVolume().equals(newCompany.getInspectionVolume()))) {
            didChange = true;
        } else if ((newCompany.getInspectionVolume() != null && !newCompany.getInspectionVolume().equals(existingCompany.getInspectionVolume()))) {
            didChange = true;
        }
        
        return didChange;
    }

    /**
     * Relative URL loaded by the onLoad script in both doGet and doPost.
     */
    private String getDashboardUrl(long companyId)
    {
        return "/isg/inspectors/Dashboard?companyId=" + companyId;
    }

    /**
     * Passes the stored value as old and the form value as new for the referrer and billing-status
     * fields. The company id is used for both id arguments, and the acting user is recorded.
     */
    private void addFieldChangeEvents(PersistenceInterface pi, BillableGroup existingCompany, BillableGroup formCompany, long userId)
    {
        long companyId = existingCompany.getId();
        FieldChangeEventUtility.saveFieldChangeEvent(pi, existingCompany.getReferredById(), formCompany.getReferredById(), BillableGroup.class, REFERRED_BY, companyId, companyId, userId);
        FieldChangeEventUtility.saveFieldChangeEvent(pi, existingCompany.getAccountStatus(), formCompany.getAccountStatus(), BillableGroup.class, ACCOUNT_STATUS, companyId, companyId, userId);
    }

    /**
     * Fills the company of a new Response from values. The password pair is copied as given, so an
     * absent key becomes null. setCompany also removes NOTES from values.
     */
    private Response getResponse(Map<String, Object> values, long currentUserId)
    {
        Response response = new Response();
        setCompany(values, response.getCompany(), currentUserId);
        response.setPassword((String) values.get(PASSWORD));
        response.setConfirmPassword((String) values.get(CONFIRM_PASSWORD));
        return response;
    }

    /**
     * Compares address, city, state and zip code. Any difference geocodes the stored company using
     * the form's street address and zip only. The form values receive the equals calls, so each
     * must be non-null.
     */
    public static void updateGeoCode(PersistenceInterface pi, BillableGroup existingCompany, BillableGroup companyFromForm)
    {
        boolean addressChanged = !companyFromForm.getAddress().equals(existingCompany.getAddress());
        addressChanged = addressChanged || !companyFromForm.getCity().equals(existingCompany.getCity());
        addressChanged = addressChanged || !companyFromForm.getState().equals(existingCompany.getState());
        addressChanged = addressChanged || !companyFromForm.getZipcode().equals(existingCompany.getZipcode());
        if (addressChanged)
        {
            CompanyUtility.setGeoCodeForCompany(pi, existingCompany, companyFromForm.getAddress() + " " + companyFromForm.getZipcode());
        }
    }
    
    /**
     * Adds the service id when enabled and removes it otherwise, so calling this for every
     * checkbox makes the set match the form.
     */
    private void setEnabledService(BillableGroup company, String serviceId, boolean enabled)
    {
        if (enabled) company.setEnabledService(serviceId);
        else company.removeEnabledService(serviceId);
    }

    /**
     * Writes each form value onto the given company and returns the same object. Checkboxes count
     * as checked when their key is present. Non-numeric text in REFERRED_BY, RADIUS or TIER, or an
     * unknown ACCOUNT_TYPE, ACCOUNT_STATUS or TERMSSTATUS name, throws IllegalArgumentException,
     * which doPost catches. Non-numeric text in the sales rep, franchisor or leads program ids
     * does the same.
     */
    private BillableGroup setCompany(Map<String, Object> values, BillableGroup company, long currentUserId)
    {
        company.setAddress((String) values.get(ADDRESS));
        company.setCellPhoneNumber((String) values.get(CELL_PHONE_NUMBER));
        company.setCity((String) values.get(CITY));
        company.setCompanyName((String) values.get(COMPANY_NAME));
        company.setContactName((String) values.get(CONTACT_NAME));
        company.setEmail((String) values.get(EMAIL));
        company.setEmail1((String) values.get(EMAIL1));
        company.setBillingEmail((String) values.get(BILLING_EMAIL));
        company.setSummitEmail((String) values.get(SUMMIT_EMAIL));
        // A User stub that carries only the id chosen in the select. An empty select leaves the
        // key absent and clears the rep.
        company.setSalesRep(values.containsKey(ISG_SALES_REP) ? new User(Long.parseLong((String) values.get(ISG_SALES_REP))) : null);
        company.setPhoneNumber((String) values.get(PHONE_NUMBER));
        company.setState((String) values.get(STATE));
        // A blank or missing terms status becomes null instead of being passed to valueOf.
        company.setTermsState(ValidationUtility.isValidString((String) values.get(TERMSSTATUS)) ?
                BillableGroup.TermsStatus.valueOf((String) values.get(TERMSSTATUS)) : null);
        company.getUser().setUserName((String) values.get(USER));
        company.setWebsite((String) values.get(WEBSITE));
        company.setFacebookPage((String) values.get(FB_PAGE));
        company.setLicenseNumber((String) values.get(LICENSE_NUMBER));
        company.setZipcode((String) values.get(ZIPCODE));
        // These service id strings must match the ones getFormValues and getServices test for.
        setEnabledService(company, "recallchek", values.containsKey(RECALLCHEK_ENABLED));
        setEnabledService(company, "limitedWarranty", values.containsKey(WARRANTY_ENABLED));
        setEnabledService(company, "termiteProtection", values.containsKey(TERMITE_ENABLED));
        setEnabledService(company, "sewerGuard", values.containsKey(SEWER_GUARD_ENABLED));
        setEnabledService(company, "radonProtection", values.containsKey(RADON_ENABLED));
        setEnabledService(company, "moldSafe", values.containsKey(MOLDSAFE_ENABLED));
        setEnabledService(company, "nxtStructuralWarranty", values.containsKey(NXT_STRUCTURAL_WARRANTY_ENABLED));
        setEnabledService(company, "roofProtectionPlan", values.containsKey(ROOF_PROTECTION_PLAN_ENABLED));
        setEnabledService(company, "homeOwnersResource", values.containsKey(HOR_ENABLED));
        setEnabledService(company, "buyBackGuarantee", values.containsKey(BUY_BACK_GUARANTEE_ENABLED));
        company.setCallCenter((String) values.get(CALL_CENTER));
        company.setTopProgram((String) values.get(SUMMIT_PROGRAM));
        company.setServicePackage((String) values.get(SERVICE_PACKAGE));
        company.setInspectionVolume((String) values.get(INSPECTION_VOLUME));
        company.setFacebookPosting(values.containsKey(FACEBOOK_POSTING));
        company.setWebHosting(values.containsKey(WEB_HOSTING));
        company.setDistributor(values.containsKey(DISTRIBUTOR));
        // The input asks for 0 when there is no referrer. Any non-numeric text throws here.
        company.setReferredById(Long.parseLong((String) values.get(REFERRED_BY)));
        company.setAccountType(BillableGroup.AccountType.valueOf((String) values.get(ACCOUNT_TYPE)));
        company.setAshi(values.containsKey(ASHI));
        company.setInterNachi(values.containsKey(INTERNACHI));
        company.setRadius(Integer.parseInt((String) values.get(RADIUS)));
        company.setRadiusUnit((String) values.get(RADIUS_UNIT));
        // An empty string from the blank franchise option means no franchisor. Otherwise a stub
        // holding only the id is attached.
        if (values.get(FRANCHISE) != null && ((String) values.get(FRANCHISE)).length() != 0)
        {
            long franchisorId = Long.parseLong((String) values.get(FRANCHISE));
            Franchisor franchisor = new Franchisor();
            franchisor.setId(franchisorId);
            company.setFranchisor(franchisor);
        }
        else
        {
            company.setFranchisor(null);
        }
        company.setFranchiseNumber((String) values.get(FRANCHISE_NUMBER));
        company.setAccountStatus(BillableGroup.AccountStatus.valueOf((String) values.get(ACCOUNT_STATUS)));

        String companyNotes = (String) values.get(NOTES);
        // A note is added only for non-blank text, and it is authored by the current employee.
        if (ValidationUtility.isValidString(companyNotes))
        {
            Notes note = new Notes();
            note.setNotes(companyNotes);
            note.setUser(new User(currentUserId));
            company.getNotes().add(note);
        }
        // Removed from values so the form redisplayed after a submit has an empty notes box and
        // does not post the same note again.
        values.remove(NOTES);

        company.setAlarmLeadsAgreementDate(FormatUtility.getDateFromField((String) values.get(LEADS_AGREEMENT_DATE)));
        company.setTier(Integer.parseInt((String) values.get(TIER)));
        company.setAlarmInspectionCertification(FormatUtility.getDateFromField((String) values.get(ALARM_INSPECTION_CERTIFICATION)));
        company.setOneOnOne(FormatUtility.getDateTimeFromString((String) values.get(ONE_ON_ONE)));
        // A checkbox counts as checked when its value is non-null, which differs from the
        // containsKey tests above only if a key is stored with a null value.
        company.setOneOnOneComplete(values.get(ONE_ON_ONE_COMPLETE) != null);
        company.getCompanyPreferences().setRecallTrakAddsEnabled(values.get(RECALLTRAK_ADDS_ENABLED) != null);
        
        // A missing program key maps to 0, which clears the leads program.
        long leadsProgramId = values.get(LEADS_PROGRAM) != null ? Long.parseLong((String) values.get(LEADS_PROGRAM)) : 0;
        
        if (leadsProgramId != 0)
        {
            LeadsProgram leadsProgram = new LeadsProgram();
            leadsProgram.setId(leadsProgramId);
            company.setNewLeadsProgram(leadsProgram);
        }
        else
        {
            company.setNewLeadsProgram(null);
        }

        // The combined lead-type value is split into two preferences. "X + Y" stores leadType X
        // and leadModifier Y; a value with no " + " stores itself and a null modifier.
        company.getCompanyPreferences().getPreferences().put("leadType", getLeadType((String) values.get("leadType")));
        company.getCompanyPreferences().getPreferences().put("leadModifier", getLeadModifier((String) values.get("leadType")));
        company.getCompanyPreferences().getPreferences().put("loginPage", (String) values.get("loginPage"));
        company.getCompanyPreferences().setSchedulingSoftware((String) values.get(SCHEDULING_SOFTWARE));
        company.getCompanyPreferences().setReportWritingSoftware((String) values.get(REPORT_WRITING_SOFTWARE));
        company.getCompanyPreferences().setRwsInsurance(values.containsKey(RWS_INSURANCE));
        return company;
    }

    /**
     * Inverse of getLeadType and getLeadModifier for the form. Type "X" with modifier "Y" gives "X
     * + Y". A blank modifier gives just "X".
     */
    private String getLeadTypeFormValue(String leadType, String leadModifier)
    {
        String formValue = leadType;
        formValue = ValidationUtility.isValidString(leadModifier) ? formValue + " + " + leadModifier : formValue;
        return formValue;
    }

    private String getLeadType(String formValue)
    {
        // The regex escapes +, so the separator is the literal " + ". Null or blank input is
        // returned unchanged.
        return ValidationUtility.isValidString(formValue) ? formValue.split(" \\+ ")[0] : formValue;
    }

    private String getLeadModifier(String formValue)
    {
        // A modifier is returned only when the split yields exactly two parts. "A + B + C" gives a
        // null modifier, while getLeadType still gives "A".
        return ValidationUtility.isValidString(formValue) && formValue.split(" \\+ ").length == 2 ? formValue.split(" \\+ ")[1] : null;
    }

    private void validateUserInfo(BillableGroup existingCompany, Map<String, Object> values, Map<String, String> errors, net.telrenor.data.export.PersistenceInterface pi)
    {
        String username = (String) values.get(USER);
        // For a new company, or when the username differs from the stored one, any existing user
        // with that name is an error. It relies on USER being non-null whenever no error is
        // recorded for it.
        if (!errors.containsKey(USER) && (existingCompany == null || (existingCompany != null && !username.equals(existingCompany.getUser().getUserName()))))
        {
            if (pi.getUserByName(username).size() > 0) errors.put(USER, "*Username is already in use");
        }
    }

    private void validatePhone(BillableGroup existingCompany, Map<String, Object> values, Map<String, String> errors, net.telrenor.data.export.PersistenceInterface pi)
    {
        String phone = (String) values.get(PHONE_NUMBER);
        // Same rule as for the username, applied to company phone numbers. Keeping the stored
        // number skips the lookup.
        if (!errors.containsKey(PHONE_NUMBER) && (existingCompany == null || (existingCompany != null && !phone.equals(existingCompany.getPhoneNumber()))))
        {
            if (pi.searchBillableGroupsByPhone(phone).size() > 0) errors.put(PHONE_NUMBER, "*Account exists with this phone number");
        }
    }

    protected Map<String, String> validateInput(Map<String, Object> values, Object inputConditions, net.telrenor.data.export.PersistenceInterface pi)
    {
        // Base validation first, then cross-field rules. The summary message under "error" is
        // added at two points so that both groups of checks get one.
        Map<String, String> errors = super.validateInput(values, inputConditions);
        // Objects.equals treats two missing values as a match. This check is skipped when the
        // password already has an error.
        if (!errors.containsKey(PASSWORD) && !Objects.equals(values.get(PASSWORD), values.get(CONFIRM_PASSWORD)))
        {
            errors.put(PASSWORD, "*Passwords do not match.  Please re-enter");
        }

        // At least one of these sixteen keys must have a value. A present key whose value is null
        // counts as absent. When none are set, the message is attached to ten of the inputs.
        if (values.get(RECALLCHEK_ENABLED) == null
                && values.get(WARRANTY_ENABLED) == null
                && values.get(TERMITE_ENABLED) == null
                && values.get(SEWER_GUARD_ENABLED) == null
                && values.get(RADON_ENABLED) == null
                && values.get(MOLDSAFE_ENABLED) == null
                && values.get(NXT_STRUCTURAL_WARRANTY_ENABLED) == null
                && values.get(SUMMIT_PROGRAM) == null
                && values.get(WEB_HOSTING) == null
                && values.get(FACEBOOK_POSTING) == null
                && values.get(LEADS_PROGRAM) == null
                && values.get(ALARM_INSPECTION_CERTIFICATION) == null
                && values.get(CALL_CENTER) == null
                && values.get(HOR_ENABLED) == null
                && values.get(ROOF_PROTECTION_PLAN_ENABLED) == null
                && values.get(BUY_BACK_GUARANTEE_ENABLED) == null
                )
        {
            errors.put(RECALLCHEK_ENABLED, "*Must enable one service");
            errors.put(WARRANTY_ENABLED, "*Must enable one service");
            errors.put(TERMITE_ENABLED, "*Must enable one service");
            errors.put(SUMMIT_PROGRAM, "*Must enable one service");
            errors.put(CALL_CENTER, "*Must enable one service");
            errors.put(LEADS_PROGRAM, "*Must enable one service");
            errors.put(ALARM_INSPECTION_CERTIFICATION, "*Must enable one service");
            errors.put(HOR_ENABLED, "*Must enable one service");
            errors.put(ROOF_PROTECTION_PLAN_ENABLED, "*Must enable one service");
            errors.put(BUY_BACK_GUARANTEE_ENABLED, "*Must enable one service");
        }

        if (!errors.containsKey(REFERRED_BY))
        {
            // Unparsable text leaves the id at 0, the same as "no referrer", so only a parsed
            // non-zero id is looked up.
            long companyId = 0;
            try
            {
                companyId = Long.parseLong((String) values.get(REFERRED_BY));
            }
            catch (NumberFormatException e)
            {
            }
            if (companyId != 0)
            {
                BillableGroup company = DatabaseRoutines.getObjectById(pi, companyId, BillableGroup.class);
                if (company == null)
                {
                    errors.put(REFERRED_BY, "*Company Id not found in system");
                }
            }
        }

        // Any value for the leads program key, including an empty one, makes a lead type required.
        if (values.containsKey(LEADS_PROGRAM) && !ValidationUtility.isValidString((String) values.get("leadType")))
        {
            errors.put("leadType", "*Required for Leads Program");
        }

        // The summary is added here for errors found so far. The check at the end adds it only if
        // the two rules in between are the first to fail.
        if (errors.size() > 0)
        {
            errors.put("error", "*There was a problem with your submission - Check messages below.");
        }
        
        // "Warranty Lite" is allowed only when a SUMMIT_PROGRAM value is present.
        if (!values.containsKey(SUMMIT_PROGRAM) && "Warranty Lite".equals((String) values.get(SERVICE_PACKAGE)))
        {
            errors.put(SERVICE_PACKAGE, "*Invalid Serivce Package");                
        }
        
        // A SUMMIT_PROGRAM value requires a leads program key as well.
        if (values.containsKey(SUMMIT_PROGRAM) && !values.containsKey(LEADS_PROGRAM))
        {
            errors.put(LEADS_PROGRAM, "*Leads Program Required for Summit Program");                
        }

        if (errors.size() > 0 && !errors.containsKey("error"))
        {
            errors.put("error", "*There was a problem with your submission - Check messages below.");
        }

        return errors;
    }

    /**
     * Copies every editable field from the form company onto the stored record. Id and signup date
     * are not copied. Notes are appended rather than replaced, so only the note from this submit
     * is added. Enabled services and Facebook posting go through updateEnabledService and
     * setFacebookPostingWithAlert instead of plain setters.
     */
    private void copyCompany(BillableGroup existingCompany, BillableGroup newCompany, net.telrenor.data.export.PersistenceInterface pi, String password)
    {
        User user = existingCompany.getUser();
        existingCompany.setAddress(newCompany.getAddress());
        existingCompany.setCellPhoneNumber(newCompany.getCellPhoneNumber());
        existingCompany.setCity(newCompany.getCity());
        existingCompany.setCompanyName(newCompany.getCompanyName());
        existingCompany.setContactName(newCompany.getContactName());
        existingCompany.setSalesRep(newCompany.getSalesRep());
        existingCompany.setEmail(newCompany.getEmail());
        existingCompany.setEmail1(newCompany.getEmail1());
        existingCompany.setBillingEmail(newCompany.getBillingEmail());
        existingCompany.setSummitEmail(newCompany.getSummitEmail());
        existingCompany.setPhoneNumber(newCompany.getPhoneNumber());
        existingCompany.setState(newCompany.getState());
        existingCompany.setTermsState(newCompany.getTermsState());
        existingCompany.setZipcode(newCompany.getZipcode());
        existingCompany.setWebsite(newCompany.getWebsite());
        existingCompany.setFacebookPage(newCompany.getFacebookPage());
        existingCompany.setLicenseNumber(newCompany.getLicenseNumber());
        existingCompany.updateEnabledService(newCompany.getEnabledServices());
        existingCompany.setTopProgram(newCompany.getTopProgram());
        existingCompany.setServicePackage(newCompany.getServicePackage());
        existingCompany.setInspectionVolume(newCompany.getInspectionVolume());
        existingCompany.setFacebookPostingWithAlert(newCompany.isFacebookPosting());
        existingCompany.setWebHosting(newCompany.isWebHosting());
        existingCompany.setCallCenter(newCompany.getCallCenter());
        existingCompany.getUser().setUserName(newCompany.getUser().getUserName());
        existingCompany.setNewLeadsProgram(newCompany.getNewLeadsProgram());
        existingCompany.setAccountType(newCompany.getAccountType());
        existingCompany.setDistributor(newCompany.isDistributor());
        existingCompany.setReferredById(newCompany.getReferredById());
        existingCompany.setFranchisor(newCompany.getFranchisor());
        existingCompany.setFranchiseNumber(newCompany.getFranchiseNumber());
        existingCompany.setAccountStatus(newCompany.getAccountStatus());
        existingCompany.getNotes().addAll(newCompany.getNotes());
        existingCompany.setAlarmLeadsAgreementDate(newCompany.getAlarmLeadsAgreementDate());
        existingCompany.setTier(newCompany.getTier());
        existingCompany.getCompanyPreferences().setRecallTrakAddsEnabled(newCompany.getCompanyPreferences().isRecallTrakAddsEnabled());
        existingCompany.setAlarmInspectionCertification(newCompany.getAlarmInspectionCertification());
        existingCompany.setOneOnOne(newCompany.getOneOnOne());
        existingCompany.setOneOnOneComplete(newCompany.isOneOnOneComplete());
        existingCompany.setAshi(newCompany.isAshi());
        existingCompany.setInterNachi(newCompany.isInterNachi());
        existingCompany.setRadius(newCompany.getRadius());
        existingCompany.setRadiusUnit(newCompany.getRadiusUnit());

        existingCompany.getCompanyPreferences().getPreferences().put("leadType", newCompany.getCompanyPreferences().getPreferences().get("leadType"));
        existingCompany.getCompanyPreferences().getPreferences().put("leadModifier", newCompany.getCompanyPreferences().getPreferences().get("leadModifier"));
        existingCompany.getCompanyPreferences().getPreferences().put("loginPage", newCompany.getCompanyPreferences().getPreferences().get("loginPage"));
        existingCompany.getCompanyPreferences().setSchedulingSoftware(newCompany.getCompanyPreferences().getSchedulingSoftware());
        existingCompany.getCompanyPreferences().setReportWritingSoftware(newCompany.getCompanyPreferences().getReportWritingSoftware());
        existingCompany.getCompanyPreferences().setRwsInsurance(newCompany.getCompanyPreferences().isRwsInsurance());

        user.setUserName(newCompany.getUser().getUserName());
        // A null password keeps the stored one.
        if (password != null) user.setPassword(password);
        // The role is recomputed after the account type is copied, so a change of type also
        // changes the user's role.
        user.setRole(getUserRole(existingCompany.getAccountType()));
    }

    private String getUserRole(BillableGroup.AccountType accountType)
    {
        // The default covers every type other than SERVICE_TECHNICIAN, including null, because
        // equals is called on the constant.
        String userRole = "inspectoradmin";
        if (BillableGroup.AccountType.SERVICE_TECHNICIAN.equals(accountType))
        {
            userRole = "techadmin";
        }
        return userRole;
    }

    /**
     * Reverse of setCompany for display. Checkboxes become Booleans and select ids become strings
     * to match option values. For example, leads program id 7 becomes "7", no program becomes
     * null, and no franchisor becomes "". It expects a non-null account type.
     */
    private Map<String, Object> getFormValues(Response response)
    {
        Map<String, Object> formValues = new HashMap<String, Object>();
        BillableGroup company = response.getCompany();
        CompanyPreferences companyPrefs = company.getCompanyPreferences();
        companyPrefs.getPreferences();

        formValues.put("companyId", company.getId());
        formValues.put(SIGNUP_DATE, company.getSignupDate());
        formValues.put(ACCOUNT_TYPE, company.getAccountType().toString());
        formValues.put(ADDRESS, company.getAddress());
        formValues.put(CELL_PHONE_NUMBER, company.getCellPhoneNumber());
        formValues.put(CITY, company.getCity());
        formValues.put(COMPANY_NAME, company.getCompanyName());
        formValues.put(CONTACT_NAME, company.getContactName());
        formValues.put(EMAIL, company.getEmail());
        formValues.put(EMAIL1, company.getEmail1());
        formValues.put(BILLING_EMAIL, company.getBillingEmail());
        formValues.put(SUMMIT_EMAIL, company.getSummitEmail());
        formValues.put(PHONE_NUMBER, company.getPhoneNumber());
        formValues.put(STATE, company.getState());
        formValues.put(TERMSSTATUS, company.getTermsState() != null ? company.getTermsState().toString() : "");
        formValues.put(WEBSITE, company.getWebsite());
        formValues.put(FB_PAGE, company.getFacebookPage());
        formValues.put(LICENSE_NUMBER, company.getLicenseNumber());
        formValues.put(ZIPCODE, company.getZipcode());
        formValues.put(USER, company.getUser().getUserName());
        formValues.put(PASSWORD, response.getPassword());
        formValues.put(CONFIRM_PASSWORD, response.getConfirmPassword());
        formValues.put(RECALLCHEK_ENABLED, company.getEnabledServices().contains("recallchek"));
        formValues.put(WARRANTY_ENABLED, company.getEnabledServices().contains("limitedWarranty"));
        formValues.put(TERMITE_ENABLED, company.getEnabledServices().contains("termiteProtection"));
        formValues.put(SEWER_GUARD_ENABLED, company.getEnabledServices().contains("sewerGuard"));
        formValues.put(RADON_ENABLED, company.getEnabledServices().contains("radonProtection"));
        formValues.put(MOLDSAFE_ENABLED, company.getEnabledServices().contains("moldSafe"));
        formValues.put(NXT_STRUCTURAL_WARRANTY_ENABLED, company.getEnabledServices().contains("nxtStructuralWarranty"));
        formValues.put(ROOF_PROTECTION_PLAN_ENABLED, company.getEnabledServices().contains("roofProtectionPlan"));
        formValues.put(BUY_BACK_GUARANTEE_ENABLED, company.getEnabledServices().contains("buyBackGuarantee"));
        formValues.put(SUMMIT_PROGRAM, company.getTopProgram());
        formValues.put(SERVICE_PACKAGE, company.getServicePackage());
        formValues.put(INSPECTION_VOLUME, company.getInspectionVolume());
        formValues.put(FACEBOOK_POSTING, company.isFacebookPosting());
        formValues.put(WEB_HOSTING, company.isWebHosting());
        formValues.put(CALL_CENTER, company.getCallCenter());
        formValues.put(DISTRIBUTOR, company.isDistributor());
        formValues.put(REFERRED_BY, company.getReferredById());
        formValues.put(LEADS_PROGRAM, company.getNewLeadsProgram() != null ? company.getNewLeadsProgram().getId() + "" : null);
        formValues.put(FRANCHISE, company.getFranchisor() != null ? company.getFranchisor().getId() + "" : "");
        formValues.put(FRANCHISE_NUMBER, company.getFranchiseNumber());
        formValues.put(ACCOUNT_STATUS, company.getAccountStatus());
        formValues.put(LEADS_AGREEMENT_DATE, company.getAlarmLeadsAgreementDate());
        formValues.put(TIER, company.getTier());
        formValues.put(RECALLTRAK_ADDS_ENABLED, company.getCompanyPreferences().isRecallTrakAddsEnabled());
        formValues.put(ALARM_INSPECTION_CERTIFICATION, company.getAlarmInspectionCertification());
        formValues.put(ONE_ON_ONE, company.getOneOnOne());
        formValues.put(ONE_ON_ONE_COMPLETE, company.isOneOnOneComplete());
        formValues.put(ASHI, company.isAshi());
        formValues.put(INTERNACHI, company.isInterNachi());
        formValues.put(RADIUS, company.getRadius());
        formValues.put(RADIUS_UNIT, company.getRadiusUnit());
        formValues.put(HOR_ENABLED, company.getEnabledServices().contains("homeOwnersResource"));
        // Rejoins the two lead preferences into the single select value, such as "X + Y".
        formValues.put("leadType", getLeadTypeFormValue(company.getCompanyPreferences().getPreferences().get("leadType"), company.getCompanyPreferences().getPreferences().get("leadModifier")));
        formValues.put("loginPage", company.getCompanyPreferences().getPreferences().get("loginPage"));
        formValues.put(SCHEDULING_SOFTWARE, company.getCompanyPreferences().getSchedulingSoftware());
        formValues.put(REPORT_WRITING_SOFTWARE, company.getCompanyPreferences().getReportWritingSoftware());
        formValues.put(RWS_INSURANCE, company.getCompanyPreferences().isRwsInsurance());
        // With no rep the key is left out, so the select shows its blank option.
        if (company.getSalesRep() != null) {
            formValues.put(ISG_SALES_REP, Long.toString(company.getSalesRep().getId()));
        }
        return formValues;
    }

    protected Map<String, Object> getFormValues(Class clazz, Object object, HttpServletRequest request)
    {
        // Adapts the generic signature: a Response is converted and any other object gives null.
        return (object instanceof Response) ? getFormValues((Response) object) : null;
    }

    private List<Input> getSubmitInputs(boolean recordExists)
    {
        List<Input> submitInputs = new ArrayList<Input>();
        if (recordExists)
        {
            Input input = new Submit(SUBMIT, "Update Company");
            submitInputs.add(input);
        }
        else
        {
            Input input = new Submit(SUBMIT, "Add Company");
            submitInputs.add(input);
        }
        return submitInputs;
    }

    /**
     * Unpacks the positional inputConditions array and builds the page. An existing record gets a
     * two-column table with a dashboard cell and a notes table placeholder. A new record gets one
     * column. Script elements come first and the submit button comes last.
     */
    protected List<Element> getPossibleElements(Object inputConditions)
    {
        List<Element> inputs = new ArrayList<Element>();
        Object[] array = (Object[]) inputConditions;
        boolean isExistingCompany = (Boolean) array[0];
        boolean isAdmin = (Boolean) array[1];
        BillableGroup company = (BillableGroup) array[2];
        PersistenceInterface pi = (PersistenceInterface) array[3];
        // Index 4 is read only for existing records, so the add path may pass null there.
        String dashboard = isExistingCompany ? (String) array[4] : null;
        // Null for a new company. It is read only in the existing-company branch below.
        Map<Integer, ContactAction> contactActions = company != null ? company.getInfusionSoftNotes() : null;
        Map<Long, LeadsProgram> leadsPrograms = DatabaseRoutines.getActiveLeadsPrograms(pi);
        Long currentISGSalesRep = (company != null && company.getSalesRep() != null) ? company.getSalesRep().getId() : null;
        // The current rep is included even without the rep preference, so the select can still
        // show that rep.
        List<Object[]> isgSalesRepUsers = getISGSalesReps(pi, currentISGSalesRep);
        Input input;
        Table companyTable;
        Script anyTimeImport = new Script();
        anyTimeImport.getAttributes().put("src", "/javascript/anytimec.js?1");
        anyTimeImport.getAttributes().put("language", "javascript");
        anyTimeImport.getAttributes().put("type", "text/javascript");
        Script recallChekJS = new Script();
        recallChekJS.getAttributes().put("src", "/javascript/recallchek.js");

        if (isExistingCompany)
        {
            // Id and signup date fields appear only when a record exists.
            inputs.add(new Text("companyId", "Company Id", false, Input.Validation.INTEGER, "", "", true));
            inputs.add(new Text(SIGNUP_DATE, "Signup Date", false, Input.Validation.DATE, "", "", true));
        }
        input = new Select(ACCOUNT_TYPE, "Account Type", true, "* Required", "*", 40);
        ((Select) input).getPossibleValues().put("", "");
        for (BillableGroup.AccountType accountType : BillableGroup.AccountType.values())
        {
            ((Select) input).getPossibleValues().put(accountType.toString(), accountType.toString());
        }
        inputs.add(input);

        inputs.add(getISGSalesRepSelect(isgSalesRepUsers));

        input = new Select(ACCOUNT_STATUS, "Billing Status", true, "", "", 40);
        for (String accountStatus : BillableGroup.AccountStatus.getDisplayValues())
        {
            ((Select) input).getPossibleValues().put(accountStatus, accountStatus);
        }
        inputs.add(input);
        input = new Text(COMPANY_NAME, "Company Name", true, Input.Validation.STRING, "*Company Name Required", "*Company Name Required", 35);
        inputs.add(input);
        input = new Text(CONTACT_NAME, "Contact Name", true, Input.Validation.STRING, "*Contact Name Required", "*Contact Name Required", 35);
        inputs.add(input);
        input = new Text(PHONE_NUMBER, "Phone Number", true, Input.Validation.PHONE_AS_KEY, "*Phone Number required", "*Phone Number Required in DDDDDDDDDD format", 35);
        inputs.add(input);
        input = new Text(CELL_PHONE_NUMBER, "Cell Phone Number", false, Input.Validation.PHONE_AS_KEY, "*", "*Required in DDDDDDDDDD format", 35);
        inputs.add(input);
        input = new Text(EMAIL, "Email", true, Input.Validation.EMAIL, "*Email required", "*Email required in xxx@xxx.xxx format", 35);
        inputs.add(input);
        input = new Text(EMAIL1, "Alternate Email", false, Input.Validation.EMAIL, "", "*Email required in xxx@xxx.xxx format", 35);
        inputs.add(input);

        input = new Text(BILLING_EMAIL, "Billing Email", false, Input.Validation.EMAIL, "", "*Email required in xxx@xxx.xxx format", 35);
        inputs.add(input);

        input = new Text(ADDRESS, "Address", true, Input.Validation.STRING, "*Address Required", "*Address Required", 35);
        inputs.add(input);
        input = new Zipcode(ZIPCODE, "Zipcode", true, FORM_NAME, 35);
        inputs.add(input);
        input = new Text(CITY, "City", true, Input.Validation.STRING, "*City required", "*City required", 35);
        inputs.add(input);
        input = new Text(STATE, "State", true, Input.Validation.STRING, "*State required", "*State required", 10);
        inputs.add(input);
        input = new Text(WEBSITE, "Website", false, Input.Validation.STRING, "*Webiste required", "*Website required", 35);
        inputs.add(input);
        input = new Text(FB_PAGE, "FaceBook Page", false, Input.Validation.STRING, "", "", 35);
        inputs.add(input);
        input = new Text(LICENSE_NUMBER, "License Number", false, Input.Validation.STRING, "", "", 35);
        inputs.add(input);

        input = new Select("loginPage", "Default Login Page", true);
        ((Select) input).getPossibleValues().put("Add Property", "/isg/inspectors/AddProperty");
        ((Select) input).getPossibleValues().put("Create Appointment", "/isg/inspectors/CreateAppointment");
        ((Select) input).getPossibleValues().put("Search Properties", "/isg/inspectors/SearchProperties");
        inputs.add(input);

        input = new Text(REFERRED_BY, "Referred By(Company ID)", true, Input.Validation.INTEGER, "*If not referring company id, leave at 0", "*Referring Company Id must be a number", 35);
        ((Text) input).setReadOnly(isExistingCompany && !isAdmin);
        inputs.add(input);
        input = new CheckBox(DISTRIBUTOR, "Distributor", "", "");
        inputs.add(input);
        input = new CheckBox(RECALLCHEK_ENABLED, "RecallChek Enabled", "", "");
        inputs.add(input);
        input = new CheckBox(WARRANTY_ENABLED, "Warranties Enabled", "", "");
        inputs.add(input);
        input = new CheckBox(TERMITE_ENABLED, "Termite Protection Enabled", "", "");
        inputs.add(input);
        input = new CheckBox(SEWER_GUARD_ENABLED, "Sewer Guard Enabled", "", "");
        inputs.add(input);
        input = new CheckBox(RADON_ENABLED, "Radon Enabled", "", "");
        inputs.add(input);
        input = new CheckBox(MOLDSAFE_ENABLED, "MoldSafe Enabled", "", "");
        inputs.add(input);
        input = new CheckBox(NXT_STRUCTURAL_WARRANTY_ENABLED, "NXT Structural Enabled", "", "");
        inputs.add(input);
        input = new CheckBox(ROOF_PROTECTION_PLAN_ENABLED, "Roof Protection Plan Enabled", "", "");
        inputs.add(input);
        input = new CheckBox(BUY_BACK_GUARANTEE_ENABLED, "Buy Back Guarantee Enabled", "", "");
        inputs.add(input);
        input = new CheckBox(HOR_ENABLED, "HOR Enabled", "", "");
        inputs.add(input);
        // This literal equals RWS_INSURANCE, which setCompany and getFormValues read.
        input = new CheckBox("rwsInsurance", "RWS Insurance", "", "");
        inputs.add(input);
        input = new Select(SUMMIT_PROGRAM, "Summit Program", false);
        // Changes to the program, package or volume selects show the pricing alert once per page
        // through the priceChangeAlerted flag.
        input.getAttributes().put("onchange", getPackagePricingChangeAlert());
        ((Select) input).getPossibleValues().put("", "");
        ((Select) input).getPossibleValues().put("Summit", "Summit");
        ((Select) input).getPossibleValues().put("Summit Veterans", "Summit Veterans");
        ((Select) input).getPossibleValues().put("Legacy", "Legacy");
        inputs.add(input);
        // This literal equals SUMMIT_EMAIL.
        input = new Text("summitEmail", "Summit Email", false, Input.Validation.EMAIL, "", "*Email required in xxx@xxx.xxx format", 35);
        inputs.add(input);
        input = new Select(SERVICE_PACKAGE, "Service Package", true);
        input.getAttributes().put("onchange", getPackagePricingChangeAlert());
        ((Select) input).getPossibleValues().put("", "");
        ((Select) input).getPossibleValues().put("A La Carte", "A La Carte");
        ((Select) input).getPossibleValues().put("Warranty Lite", "Warranty Lite");
        ((Select) input).getPossibleValues().put("Full Package", "Full Package");
        inputs.add(input);
        input = new Select(INSPECTION_VOLUME, "Inspection Volume", true);
        input.getAttributes().put("onchange", getPackagePricingChangeAlert());
        ((Select) input).getPossibleValues().put("", "");
        ((Select) input).getPossibleValues().put("Low (0 - 50)", "Low");
        ((Select) input).getPossibleValues().put("Medium (51 - 99)", "Medium");
        ((Select) input).getPossibleValues().put("High (100+)", "High");
        inputs.add(input);
        input = new CheckBox(FACEBOOK_POSTING, "Facebook Posting", "", "");
        inputs.add(input);
        input = new CheckBox(WEB_HOSTING, "Web Hosting", "", "");
        inputs.add(input);
        Select callCenter = new Select(CALL_CENTER, "Call Center", false);
        callCenter.getPossibleValues().put("", "");
        callCenter.getPossibleValues().put("Full", "Full");
        callCenter.getPossibleValues().put("Simple", "Simple");
        inputs.add(callCenter);
        // The number field and the unit select are grouped under one "Service Radius" label.
        List<Element> radiusElements = new ArrayList<Element>();
        MultiElement radius = new MultiElement(radiusElements, "Service Radius");
        Select radiusUnit = new Select(RADIUS_UNIT, "", true);
        Text radiusSize = new Text(RADIUS, "", true, Input.Validation.INTEGER, "*Must be set to a number", "*Must be a valid number", 5);
        radiusElements.add(radiusSize);
        radiusElements.add(radiusUnit);
        radiusSize.setShowRequiredAsterisk(false);
        radiusUnit.getPossibleValues().put("mi", "mi");
        radiusUnit.getPossibleValues().put("km", "km");
        inputs.add(radius);
        input = new Text(ALARM_INSPECTION_CERTIFICATION, "Alarm Inspection Certification", false, Input.Validation.DATE, "", "*Date required in MM/DD/YYYY format");
        inputs.add(input);

        inputs.add(new DateTimePicker(ONE_ON_ONE, "One On One Date", false, "", "*Date required in MM/DD/YYYY format"));
        input = new CheckBox(ONE_ON_ONE_COMPLETE, "1 on 1 Complete");
        inputs.add(input);
        input = new Select(TERMSSTATUS, "Terms Status", false, Input.Validation.STRING, "", "");
        ((Select) input).getPossibleValues().put("", "");
        for (BillableGroup.TermsStatus termsStatus : BillableGroup.TermsStatus.values())
        {
            ((Select) input).getPossibleValues().put(termsStatus.toString(), termsStatus.toString());
        }
        inputs.add(input);
        // A non-admin editing a company sees only the company's current program and no blank
        // option. When there is no current program the select is empty.
        if (isExistingCompany && !isAdmin)
        {
            Select leadsSelect = new Select(LEADS_PROGRAM, "Alarm Leads Program", false, "", "");
            if (company.getNewLeadsProgram() != null) leadsSelect.getPossibleValues().put(company.getNewLeadsProgram().getProgramName(), company.getNewLeadsProgram().getId() + "");
            inputs.add(leadsSelect);
        }
        else
        {
            // Everyone else can choose among all active programs or none. A current program that
            // is inactive is added as well, so editing does not drop it.
            Select leadsSelect = new Select(LEADS_PROGRAM, "Alarm Leads Program", false, "", "");
            leadsSelect.getPossibleValues().put("", "");
            for (Map.Entry<Long, LeadsProgram> entry : leadsPrograms.entrySet())
            {
                leadsSelect.getPossibleValues().put(entry.getValue().getProgramName(), entry.getValue().getId() + "");
            }
            if (company != null && company.getNewLeadsProgram() != null && !company.getNewLeadsProgram().isActive()) leadsSelect.getPossibleValues().put(company.getNewLeadsProgram().getProgramName(), company.getNewLeadsProgram().getId() + "");
            inputs.add(leadsSelect);
        }
        Select leadType = new Select("leadType", "Lead Type", false);
        leadType.getPossibleValues().put("", "");
        leadType.getPossibleValues().put("Alarm", "Alarm");
        leadType.getPossibleValues().put("Concierge", "Concierge");
        leadType.getPossibleValues().put("Porch", "Porch");
        // This option contains the " + " separator, which setCompany splits into type and
        // modifier.
        leadType.getPossibleValues().put("Porch + Free ISN", "Porch + Free ISN");
        inputs.add(leadType);
        input = new CheckBox(RECALLTRAK_ADDS_ENABLED, "RecallTrak Adds Enabled");
        inputs.add(input);
        input = new Text(TIER, "Tier", true, Input.Validation.INTEGER, "*Must be set to 0", "*Tier must be a number");
        inputs.add(input);
        input = new Text(LEADS_AGREEMENT_DATE, "Leads Agreement Date", false, Input.Validation.DATE, "", "*Date must be in MM/DD/YYYY format");
        inputs.add(input);
        input = SearchProperties.getFranchiseSelect(pi);
        inputs.add(input);
        input = new Text(FRANCHISE_NUMBER, "Franchise Number", false, Input.Validation.STRING, "", "", 20);
        inputs.add(input);

        inputs.add(getSchedulingSoftwareSelect());
        inputs.add(getReportWritingSoftwareSelect());

        inputs.add(new CheckBox(ASHI, "ASHI"));
        inputs.add(new CheckBox(INTERNACHI, "InterNACHI"));
        input = new Text(USER, "Username", true, Input.Validation.STRING, "*Username Required", "*Username Required");
        inputs.add(input);
        // A password is required only when adding. For an update, blank fields keep the stored
        // password.
        input = new Password(PASSWORD, "Password", !isExistingCompany, "*Password Required", "*Password Required");
        inputs.add(input);
        input = new Password(CONFIRM_PASSWORD, "Confirm Password", !isExistingCompany, "*Confirm Password", "*Confirm Password");
        inputs.add(input);

        inputs.add(new Element("<a href=\"\" onclick=\"return loadDefaultPopup('/isg/inspectors/SendCompanyPassword')\" style=\"cursor: pointer\">Send Password Email</a>", Element.Alignment.right));
        if (isExistingCompany)
        {
            Element element = new Element(dashboard);
            // The span is computed before the insert, so it covers the inputs already listed. The
            // notes and contact rows added afterwards fall outside it.
            element.setRowspan(inputs.size() - 1);
            element.getAttributes().put("style", "vertical-align: top");
            // Inserted second so it follows the first input in the two-column layout.
            inputs.add(1, element);
            TextArea notes = new TextArea(NOTES, "Notes", false, "", "", 600, 50);
            notes.setColspan(2);
            inputs.add(notes);
            if (contactActions.size() > 0) {
                Table contactActionsTable = getContactActions(contactActions);
                inputs.add(contactActionsTable);
            }
            companyTable = new Table(inputs, 2);
        }
        else
        {
            TextArea notes = new TextArea(NOTES, "Notes", false, "", "", 600, 50);
            inputs.add(notes);
            companyTable = new Table(inputs, 1);
        }
        // The outer list wraps the form table with the script includes, the notes placeholder and
        // the submit button.
        inputs = new ArrayList<Element>();
        inputs.add(anyTimeImport);
        inputs.add(recallChekJS);
        inputs.add(companyTable);
        if (isExistingCompany)
        {
            // The div with id notesTable, given two columns and centered.
            Element notesTablePlaceholder = new Element("notesTable", "<div id='notesTable' style=\"max-height: 400px; overflow: auto\"/>");
            notesTablePlaceholder.setColspan(2);
            notesTablePlaceholder.setAlignment(Element.Alignment.center);
            inputs.add(notesTablePlaceholder);
        }
        inputs.addAll(getSubmitInputs(isExistingCompany));
        return inputs;
    }
    private String getPackagePricingChangeAlert() {
        // Shows the alert once per page and then sets the flag, so later changes to any package
        // select stay silent.
        return "if (!priceChangeAlerted) {alert('Modifying this field will result in automatic pricing and enabled service changes.'); priceChangeAlerted=true;}";
    }

    private Select getSchedulingSoftwareSelect()
    {
        Select select = new Select(SCHEDULING_SOFTWARE, "Scheduling System", false);
        select.getPossibleValues().put("", "");
        select.getPossibleValues().put("Google or Web-based Calendar", "Google or Web-based Calendar");
        select.getPossibleValues().put("ISN", "ISN");
        select.getPossibleValues().put("NXT Inspekt", "NXT Inspekt");
        select.getPossibleValues().put("Software", "Software");
        select.getPossibleValues().put("The Schedule Center", "The Schedule Center");
        select.getPossibleValues().put("Other", "Other");
        return select;
    }

    private Select getReportWritingSoftwareSelect()
    {
        Select select = new Select(REPORT_WRITING_SOFTWARE, "Inspection Software", false);
        select.getPossibleValues().put("", "");
        select.getPossibleValues().put("3D Software", "3D Software");
        select.getPossibleValues().put("EZ Home Inspection Software", "EZ Home Inspection Software");
        select.getPossibleValues().put("Fort Reports", "Fort Reports");
        select.getPossibleValues().put("Home Inspector Pro (HIP)", "Home Inspector Pro (HIP)");
        select.getPossibleValues().put("Home Inspector Tech", "Home Inspector Tech");
        select.getPossibleValues().put("HomeGauge", "HomeGauge");
        select.getPossibleValues().put("Horizon", "Horizon");
        select.getPossibleValues().put("InspectCheck", "InspectCheck");
        select.getPossibleValues().put("Inspection Advisor", "Inspection Advisor");
        select.getPossibleValues().put("Inspect It (AHIT)", "Inspect It (AHIT)");
        select.getPossibleValues().put("Nspect Pro", "");
        select.getPossibleValues().put("Palm Tech", "Palm Tech");
        select.getPossibleValues().put("Spectacular", "Spectacular");
        select.getPossibleValues().put("Spectora", "Spectora");
        select.getPossibleValues().put("TAP Report", "TAP Report");
        select.getPossibleValues().put("Other", "Other");
        return select;
    }

    /**
     * Builds a four-column table with a spanning title row, a header row, and one row per entry in
     * the map's iteration order. Text fields go through getHtmlString and the date through
     * getDateTimeString.
     */
    private Table getContactActions(Map<Integer, ContactAction> contactActions) {
        Table table = null;
        List<Element> elements = new ArrayList<Element>();
        Element header = new Element("Infusion Soft Notes");
        header.setAlignment(Element.Alignment.center);
        header.setColspan(4);
        elements.add(header);
        elements.add(new Element("Action Type"));
        elements.add(new Element("Action Description"));
        elements.add(new Element("Creation Notes"));
        elements.add(new Element("Action Date"));
        for (Map.Entry<Integer, ContactAction> entry : contactActions.entrySet()) {
        	ContactAction action = entry.getValue();
        	elements.add(new Element(FormatUtility.getHtmlString(action.getActionType())));
        	elements.add(new Element(FormatUtility.getHtmlString(action.getActionDescription())));
        	elements.add(new Element(FormatUtility.getHtmlString(action.getCreationNotes())));
        	elements.add(new Element(FormatUtility.getDateTimeString(action.getActionDate())));
        }
        table = new Table(elements, 4);
        table.setColspan(3);
        table.getAttributes().put("cellspacing", "10px");
    	return table;
    }

	/**
	 * Joins service names with commas, putting "and" before the last one. ["A"] gives "A",
	 * ["A","B"] gives "A, and B", and ["A","B","C"] gives "A, B, and C".
	 */
	private void handleOneOnOneCompleteEmail(BillableGroup company, User salesRep)
	{
		String servicesString = "";
		List<String> services = getServices(company);
		for (int i=0; i < services.size(); i++) {
			if (i > 0 && i == services.size()-1) {
				servicesString += ", and ";
			} else if (i > 0) {
				servicesString += ", ";
			}
			servicesString += services.get(i);
		}
		EmailUtility.sendOneOnOneComplete(company, salesRep, servicesString);
	}

	/**
	 * Lists services in a fixed order for the email. The warranty label uses the billing warranty
	 * duration, so 90 gives "90 Day Warranty". The program entry appends " Program Membership" to
	 * the top program name.
	 */
	private List<String> getServices(BillableGroup company) {
		List<String> services = new ArrayList<String>();
		if (company.getEnabledServices().contains("limitedWarranty")) {
			services.add(company.getBillingSettings().getWarrantyDuration() + " Day Warranty");
		}
		if (company.getEnabledServices().contains("recallchek")) {
			services.add("RecallChek");
		}
		if (company.getEnabledServices().contains("sewerGuard")) {
			services.add("SewerGard");
		}
		if (company.getEnabledServices().contains("termiteProtection")) {
			services.add("Termite Protection Plan");
		}
		if (company.getEnabledServices().contains("radonProtection")) {
			services.add("Radon Protection Plan");
		}
		if (company.getEnabledServices().contains("moldSafe")) {
			services.add("MoldSafe");
		}
		if (company.getNewLeadsProgram()!=null) {
			services.add("Alarm Leads Program");
		}
		if (company.getTopProgram() != null) {
			services.add(company.getTopProgram() + " Program Membership");
		}
		if (company.getEnabledServices().contains("roofProtectionPlan")) {
			services.add("Roof Protection Plan");
		}
		if (company.getEnabledServices().contains("buyBackGuarantee")) {
			services.add("Buy Back Guarantee");
		}
		return services;
	}
	
	/**
	 * Returns rows of {Long id, String first name, String last name} for users with an isgSalesRep
	 * preference, plus the current rep by id. A null current rep puts "u.id=null" in the query,
	 * which matches no row. Rows are sorted by first name, then last name.
	 */
	public static List<Object[]> getISGSalesReps(PersistenceInterface pi, Long currentISGSalesRep) {
		String query = "select u.id, u.firstname, u.lastname from users u " +
				"left join users_preferences up on up.mapkey='isgSalesRep' " +
				"and up.users_id=u.id " +
				"where u.id=" + currentISGSalesRep + " or up.users_id is not null " +
				"order by 2,3";
		List<Object[]> results = pi.getSession().createSQLQuery(query).addScalar("id", Hibernate.LONG).
				addScalar("firstName", Hibernate.STRING).
				addScalar("lastName", Hibernate.STRING).list();
		return results;
	}
	
	public static Select getISGSalesRepSelect(List<Object[]> isgSalesRepUsers) {
        Select select = new Select(ISG_SALES_REP, "ISG Sales Rep", false);
        select.getPossibleValues().put("", "");
        for (Object[] isgSalesRep : isgSalesRepUsers)
        {
            // The option label is "first last" and the value is the user id as a string, matching
            // what setCompany parses.
            select.getPossibleValues().put(isgSalesRep[1] + " " + isgSalesRep[2],
            			Long.toString((Long) isgSalesRep[0]));
        }
        return select;
	}
}
