/*
 * Lets a logged-in company edit its own account through one form. GET loads the company whose id
 * is in the session and fills the form from it. POST reads the submitted fields, validates them,
 * and copies them onto the loaded company. Both handlers open a PersistenceInterface, close it in
 * a finally block, and forward to the same JSP with the field list, form attributes and a
 * dashboard placeholder. In the browser, an onLoad script fills that placeholder from the
 * dashboard URL built for the session's company id. The string constants at the top key the
 * request parameters, the values map and the form inputs alike.
 */
package net.telrenor.servlets.inspectors;

import java.io.IOException;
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

import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.servlets.employees.Response;
import net.telrenor.util.DatabaseRoutines;
import net.rws.common.html.Element;
import net.rws.common.html.Input;
import net.rws.common.html.MultiElement;
import net.rws.common.html.Password;
import net.rws.common.html.Select;
import net.rws.common.html.Submit;
import net.rws.common.html.Text;
import net.rws.common.servlets.GenericForm;

import org.apache.log4j.Logger;

/**
 * Form servlet whose doGet and doPost each look up the company again from the session, so no
 * company state is kept between requests.
 */
public class ManageCompany extends GenericForm {

    private static final long serialVersionUID = 2412126343024892545L;

    /**
     * Written to only when doGet finds no company for the session's id.
     */
    private static Logger log = Logger.getLogger(ManageCompany.class);

    /**
     * Parameter names: the same strings key the values map read by validateInput, setCompany and
     * the validators, and the map written by getFormValues, so a rename must hold for all of them.
     */
    public static final String COMPANY = "company";

    public static final String PHONE_NUMBER = "phonenumber";

    public static final String CELL_PHONE_NUMBER = "cellPhoneNumber";

    public static final String COMPANY_NAME = "companyName";

    public static final String CONTACT_NAME = "contactName";

    public static final String EMAIL = "email";

    public static final String EMAIL1 = "email1";
    
    public static final String BILLING_EMAIL = "billingEmail";

    public static final String ADDRESS = "address";

    public static final String CITY = "city";

    public static final String STATE = "state";

    public static final String ZIPCODE = "zipcode";

    public static final String WEBSITE = "website";

    public static final String FB_PAGE = "fbPage";

    public static final String LICENSE_NUMBER = "licenseNumber";

    public static final String GUARANTEE = "guarantee";

    public static final String RADIUS = "radius";

    public static final String RADIUS_UNIT = "radiusUnit";

    public static final String USER = "user";

    public static final String PASSWORD = "password";

    public static final String CONFIRM_PASSWORD = "confirmPassword";

    public static final String UPDATE = "Update Company Account";

    public static final String SUBMIT = "submitButton";
    
    /**
     * Serves both as the request attribute holding the placeholder markup and as the element id
     * the onLoad script looks up; it must match the id written inside the dashboard markup.
     */
    public static final String DASHBOARD = "dashboard";
    
    public static final String PREPAID = "prePaid";

    /**
     * The form posts back to this servlet, so doPost handles every submission.
     */
    private static final String FORM_ACTION_UPDATE = "/isg/inspectors/ManageCompany";

    private static final String FORM_NAME = "manageCompanyForm";

    private static final String UPDATE_HEADING = "Manage Profile";
    
    protected static final String DEFAULT_JSP = "/isg/inspectors/ManageCompany.fjsp";
    
    /**
     * Placeholder shown with a loader image as background; the onLoad script replaces its
     * innerHTML with the fetched dashboard and clears the background image.
     */
    private static final String dashboard = "<div style=\"background-position: center; background-repeat: no-repeat; min-width: 150px; min-height: 100px; background-image: url('/images/loader.gif')\" id=\"dashboard\"></div>";
    
    /*
     * (non-Javadoc)
     *
     * @see
     * javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest
     * , javax.servlet.http.HttpServletResponse)
     */
    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        // getSession(true) creates a session when none exists, in which case companyId is absent.
        HttpSession session = request.getSession(true);
        // A missing companyId attribute becomes 0, and that 0 is still passed to the lookup and
        // the dashboard URL.
        long companyId = (session.getAttribute("companyId") != null ? (Long) session.getAttribute("companyId") : 0);
        
        PersistenceInterface pi = null;
        String jsp = getJsp();
        try {

            pi = new PersistenceInterface();
            BillableGroup company = DatabaseRoutines.getCompanyById(pi, companyId);
            // Form attributes are set only for a found company; otherwise only an error is logged
            // and the JSP still receives onLoad.
            if (company != null) {

                Response formattedResponse = new Response();
                // the form shows no password: left blank, the stored one stays
                String password = "";
                
                formattedResponse.setCompany(company);
                formattedResponse.setPassword(password);
                formattedResponse.setConfirmPassword(password);
                // true marks the record as existing, matching the "Update Company" button
                // requested on the next line.
                setRequiredAttributes(request, true, getFormAction(), FORM_NAME, UPDATE_HEADING);
                // Passing Boolean true makes getPossibleElements append the "Update Company"
                // submit button.
                request.setAttribute("inputs", this.getPossibleElements(true));
                // getFormValues flattens the company and the blank password fields into a map
                // keyed by the field-name constants.
                setValuesAttribute(request, getFormValues(formattedResponse));
                request.setAttribute(DASHBOARD, dashboard);
                
            } else {
                log.error("No company association made " + companyId);
            }
        } finally {
            if (pi != null) {
                pi.close();
            }
        }
        
        // Set after the finally block so it is present even when no company was found. For company
        // 42 the script fetches "/isg/inspectors/Dashboard?companyId=42" and writes the response
        // text into the placeholder.
        request.setAttribute("onLoad", "getData({},'" + getDashboardUrl(companyId) + "', function(){ var element = document.getElementById('"+ DASHBOARD + "'); element.innerHTML=this.responseText; element.style.backgroundImage=''; });");
        
        RequestDispatcher dispatcher = request.getRequestDispatcher(jsp);
        dispatcher.forward(request, response);
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * javax.servlet.http.HttpServlet#doPost(javax.servlet.http.HttpServletRequest
     * , javax.servlet.http.HttpServletResponse)
     */
    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        HttpSession session = request.getSession(true);
        PersistenceInterface pi = null;

        // Same session lookup as doGet; a missing attribute yields 0.
        long companyId = (session.getAttribute("companyId") != null ? (Long) session.getAttribute("companyId") : 0);
        String jsp = getJsp();
        try {
            pi = new PersistenceInterface();
            BillableGroup existingCompany = DatabaseRoutines.getCompanyById(pi, companyId);
            // Tells validateInput and setRequiredAttributes whether the session's company was
            // found.
            boolean isExistingCompany = (existingCompany != null);
            
            Map<String, String> errors = new HashMap<>();
            // The errors map is handed to getValuesMap before validateInput's results are merged
            // into it.
            Map<String, Object> values = getValuesMap(request, errors);
            // putAll lets a validateInput message replace one already stored under the same key.
            errors.putAll(validateInput(values, isExistingCompany));
            // The username and phone checks run after the field validation because each skips a
            // field that already has an error.
            validateUserInfo(existingCompany, values, errors, pi);
            validatePhone(existingCompany, values, errors, pi);
            
            // The update runs only with no errors and a non-zero session id. Otherwise the errors
            // and submitted values are sent back to the form.
            if (errors.size() == 0 && companyId != 0) {
                
                // Builds a fresh company from the submitted values; the loaded company is not
                // touched yet.
                Response formattedResponse = getResponse(values);
                // Called before copyCompany, so at this point existingCompany still holds the old
                // values while the new company holds the submitted ones.
                net.telrenor.servlets.employees.ManageCompany.updateGeoCode(pi, existingCompany, formattedResponse.getCompany());
                // Overwrites the loaded company field by field, and the password only when it is
                // non-null.
                copyCompany(existingCompany, formattedResponse.getCompany(), pi, formattedResponse.getPassword());
                // The form is shown again with the values just submitted.
                setValuesAttribute(request, values);
                request.setAttribute("message", "Company Account Updated");

            } else {
                request.setAttribute("error", errors);
                setValuesAttribute(request, values);
            }
            // The button choice follows companyId != 0, while setRequiredAttributes below uses
            // whether the lookup found a company.
            request.setAttribute("inputs", this.getPossibleElements(companyId != 0));
            setRequiredAttributes(request, isExistingCompany, getFormAction(), FORM_NAME, UPDATE_HEADING);
            request.setAttribute(DASHBOARD, dashboard);
        } finally {
            if (pi != null) {
                pi.close();
            }
        }
        
        // Same dashboard loader as in doGet, set after the finally block so every outcome gets it.
        request.setAttribute("onLoad", "getData({},'" + getDashboardUrl(companyId) + "', function(){ var element = document.getElementById('"+ DASHBOARD + "'); element.innerHTML=this.responseText; element.style.backgroundImage=''; });");
        
        RequestDispatcher dispatcher = request.getRequestDispatcher(jsp);
                
        dispatcher.forward(request, response);
    }

    @Override
    protected String getJsp() {
        return DEFAULT_JSP;
    }

    @Override
    protected String getFormAction() {
        return FORM_ACTION_UPDATE;
    }
    
    /**
     * Wraps the submitted values in a Response: company fields through setCompany, password and
     * confirmation straight from the map (null if the map holds none).
     */
    private Response getResponse(Map<String, Object> values) {
        Response response = new Response();
        setCompany(values, response.getCompany());
        response.setPassword((String) values.get(PASSWORD));
        response.setConfirmPassword((String) values.get(CONFIRM_PASSWORD));
        return response;
    }

    /**
     * Reverse of getFormValues: copies each submitted value onto the given company and returns the
     * same object.
     */
    private BillableGroup setCompany(Map<String, Object> values, BillableGroup company) {
        company.setAddress((String) values.get(ADDRESS));
        company.setCellPhoneNumber((String) values.get(CELL_PHONE_NUMBER));
        company.setCity((String) values.get(CITY));
        company.setCompanyName((String) values.get(COMPANY_NAME));
        company.setContactName((String) values.get(CONTACT_NAME));
        company.setEmail((String) values.get(EMAIL));
        company.setEmail1((String) values.get(EMAIL1));
        company.setBillingEmail((String) values.get(BILLING_EMAIL));
        company.setPhoneNumber((String) values.get(PHONE_NUMBER));
        company.setState((String) values.get(STATE));
        company.getUser().setUserName((String) values.get(USER));
        company.setWebsite((String) values.get(WEBSITE));
        company.setFacebookPage((String) values.get(FB_PAGE));
        company.setLicenseNumber((String) values.get(LICENSE_NUMBER));
        company.setZipcode((String) values.get(ZIPCODE));
        company.setGuarantee((String)values.get(GUARANTEE));
        // Integer.parseInt turns, for example, "25" into 25.
        company.setRadius(Integer.parseInt((String)values.get(RADIUS))); // guaranteed to be non-null by input validation
        company.setRadiusUnit((String)values.get(RADIUS_UNIT));
        // The key "loginPage" has no constant; it must match the name of the Select built in
        // getPossibleElements and the key read in copyCompany and getFormValues.
        company.getCompanyPreferences().getPreferences().put("loginPage",(String)values.get("loginPage"));

        return company;
    }

    /**
     * Only for an existing company whose username changed: a name already held by any user adds an
     * error, while keeping the current name skips the lookup.
     */
    private void validateUserInfo(BillableGroup existingCompany, Map<String, Object> values, Map<String, String> errors, PersistenceInterface pi) {
        String username = (String) values.get(USER);
        if (!errors.containsKey(USER) && (existingCompany != null) && (!(username.equals(existingCompany.getUser().getUserName())))) {
            if (pi.getUserByName(username).size() > 0) {
                errors.put(USER, "*Username is already in use");
            }
        }
    }

    /**
     * Checks the phone when no company was found or its number changed. Skipping an unchanged
     * number keeps the company's own record from counting as a duplicate.
     */
    private void validatePhone(BillableGroup existingCompany, Map<String, Object> values, Map<String, String> errors, PersistenceInterface pi) {

        String phone = (String) values.get(PHONE_NUMBER);
        
        if (!errors.containsKey(PHONE_NUMBER) && ((existingCompany == null) || ((existingCompany != null) && (!(phone.equals(existingCompany.getPhoneNumber()))))))
        {
            if (pi.searchBillableGroupsByPhone(phone).size() > 0)
            {
                errors.put(PHONE_NUMBER, "*Invalid, an account currently exists with this phone number");
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * net.rws.common.servlets.GenericForm#validateInput(java.util.Map,
     * java.lang.Object)
     */
    @Override
    protected Map<String, String> validateInput(Map<String, Object> values, Object inputConditions) {

        // Base-class validation comes first; the password match is added on top of it.
        Map<String, String> errors = super.validateInput(values, inputConditions);

        // The match is compared only when the base check left no password error, so a single
        // message is shown per field.
        if (!errors.containsKey(PASSWORD)) {
            // Objects.equals counts two nulls as a match, so leaving both fields empty passes,
            // while "abc" against "abd" fails.
            if(!Objects.equals(values.get(PASSWORD), values.get(CONFIRM_PASSWORD)))  {
                errors.put(PASSWORD, "*Passwords do not match.  Please re-enter");
            }
        }

        return errors;

    }

    /**
     * Copies the submitted company properties, and the password when one was
     * typed, onto the existing company.
     */
    private void copyCompany(BillableGroup existingCompany, BillableGroup newCompany, PersistenceInterface pi, String password) {

        // Only these fields are copied; any other property of the loaded company keeps its stored
        // value.
        existingCompany.setAddress(newCompany.getAddress());
        existingCompany.setCellPhoneNumber(newCompany.getCellPhoneNumber());
        existingCompany.setCity(newCompany.getCity());
        existingCompany.setCompanyName(newCompany.getCompanyName());
        existingCompany.setContactName(newCompany.getContactName());
        existingCompany.setEmail(newCompany.getEmail());
        existingCompany.setEmail1(newCompany.getEmail1());
        existingCompany.setBillingEmail(newCompany.getBillingEmail());
        existingCompany.setPhoneNumber(newCompany.getPhoneNumber());
        existingCompany.setState(newCompany.getState());
        existingCompany.setZipcode(newCompany.getZipcode());
        existingCompany.setWebsite(newCompany.getWebsite());
        existingCompany.setFacebookPage(newCompany.getFacebookPage());
        existingCompany.setLicenseNumber(newCompany.getLicenseNumber());
        existingCompany.setGuarantee(newCompany.getGuarantee());
        existingCompany.setRadius(newCompany.getRadius());
        existingCompany.setRadiusUnit(newCompany.getRadiusUnit());
        // Only the loginPage entry of the preferences is replaced; other preference entries stay
        // as they were.
        existingCompany.getCompanyPreferences().getPreferences().put("loginPage",newCompany.getCompanyPreferences().getPreferences().get("loginPage"));
        existingCompany.getUser().setUserName(newCompany.getUser().getUserName());
        // A null password leaves the stored password unchanged.
        if (password != null) {
            existingCompany.getUser().setPassword(password);
        }
    }

    /**
     * Builds the map the form is filled from, keyed by the same constants the submitted values
     * use.
     */
    private Map<String, Object> getFormValues(Response response) {

        Map<String, Object> formValues = new HashMap<>();
        BillableGroup company = response.getCompany();
        // Concatenation with "" turns the numeric id into text, for example 7 into "7", for the
        // read-only id field.
        formValues.put("id", "" + company.getId());
        formValues.put(ADDRESS, company.getAddress());
        formValues.put(CELL_PHONE_NUMBER, company.getCellPhoneNumber());
        formValues.put(CITY, company.getCity());
        formValues.put(COMPANY_NAME, company.getCompanyName());
        formValues.put(CONTACT_NAME, company.getContactName());
        formValues.put(EMAIL, company.getEmail());
        formValues.put(EMAIL1, company.getEmail1());
        formValues.put(BILLING_EMAIL, company.getBillingEmail());
        formValues.put(PHONE_NUMBER, company.getPhoneNumber());
        formValues.put(STATE, company.getState());
        formValues.put(WEBSITE, company.getWebsite());
        formValues.put(FB_PAGE, company.getFacebookPage());
        formValues.put(LICENSE_NUMBER, company.getLicenseNumber());
        formValues.put(ZIPCODE, company.getZipcode());
        formValues.put(USER, company.getUser().getUserName());
        formValues.put(PASSWORD, response.getPassword());
        formValues.put(CONFIRM_PASSWORD, response.getConfirmPassword());
        formValues.put(GUARANTEE, company.getGuarantee());
        // The radius goes in as the company's number, while submitted values hold it as the text
        // that setCompany parses.
        formValues.put(RADIUS, company.getRadius());
        formValues.put(RADIUS_UNIT, company.getRadiusUnit());
        formValues.put("loginPage", company.getCompanyPreferences().getPreferences().get("loginPage"));

        return formValues;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * net.rws.common.servlets.GenericForm#getFormValues(java.lang.Class,
     * java.lang.Object, javax.servlet.http.HttpServletRequest)
     */
    @Override
    protected Map<String, Object> getFormValues(Class clazz, Object object, HttpServletRequest request) {
        // Only a Response can be converted; any other object yields null.
        return (object instanceof Response ? getFormValues((Response) object) : null);
    }
    
    /**
     * Returns a single submit button whose label depends on whether the company record exists.
     */
    private List<Input> getSubmitInputs(boolean recordExists) {
        
        List<Input> submitInputs = new ArrayList<>();

        if (recordExists) {
            Input input = new Submit(SUBMIT, "Update Company");
            submitInputs.add(input);
        } else {
            Input input = new Submit(SUBMIT, "Add Company");
            submitInputs.add(input);
        }

        return submitInputs;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * net.rws.common.servlets.GenericForm#getPossibleElements(java.lang.Object)
     */
    protected List<Element> getPossibleElements(Object inputConditions) {
        
        List<Element> inputs = new ArrayList<>();

        // The id is shown read-only; doPost uses the session's id, not this field.
        Input input = new Text("id", "Company ID", true, Input.Validation.INTEGER, "", "", 40);
        ((Text) input).setReadOnly(true);
        inputs.add(input);
        
        input = new Text(COMPANY_NAME, "Company Name", true, Input.Validation.STRING, "*Company Name Required", "*Company Name Required", 40);
        inputs.add(input);

        input = new Text(CONTACT_NAME, "Contact Name", true, Input.Validation.STRING, "*Contact Name Required", "*Contact Name Required", 40);
        inputs.add(input);

        // Required phone field; validatePhone later checks it against other accounts unless it
        // already has an error.
        input = new Text(PHONE_NUMBER, "Phone Number", true, Input.Validation.PHONE_AS_KEY, "*Phone Number required", "*Phone Number Required", 40);
        inputs.add(input);
        
        input = new Text(CELL_PHONE_NUMBER, "Cell Phone Number", false, Input.Validation.PHONE_AS_KEY, "*", "*Required in DDDDDDDDDD format", 40);
        inputs.add(input);
        
        input = new Text(EMAIL, "Email", true, Input.Validation.EMAIL, "*Email required", "*Email required in xxx@xxx.xxx format", 40);
        inputs.add(input);
        
        input = new Text(EMAIL1, "Alternate Email", false, Input.Validation.EMAIL, "", "*Email required in xxx@xxx.xxx format", 40);
        inputs.add(input);

        input = new Text(BILLING_EMAIL, "Billing Email", false, Input.Validation.EMAIL, "", "*Email required in xxx@xxx.xxx format", 40);
        inputs.add(input);
        
        input = new Text(ADDRESS, "Address", true, Input.Validation.STRING, "*Address Required", "*Address Required", 40);
        inputs.add(input);
        
        input = new Text(CITY, "City", true, Input.Validation.STRING, "*City required", "*City required", 40);
        inputs.add(input);

        input = new Text(STATE, "State/Province", true, Input.Validation.STRING, "*State required", "*State required", 10);
        inputs.add(input);

        input = new Text(ZIPCODE, "Zip/Postal Code", true, Input.Validation.STRING, "*Zipcode required",
                "*Zipcode required in DDDDD, DDDDD-DDDD or DADADA format", 40);
        inputs.add(input);
        
        input = new Text(WEBSITE, "Website", false, Input.Validation.STRING, "", "", 40);
        inputs.add(input);

        input = new Text(FB_PAGE, "FaceBook Page", false, Input.Validation.STRING, "", "", 40);
        inputs.add(input);
        
        input = new Text(LICENSE_NUMBER, "License Number", false, Input.Validation.STRING, "", "", 40);
        inputs.add(input);

        // Select whose options map a label to a page path; the chosen path is stored under the
        // "loginPage" preference.
        input = new Select("loginPage", "Default Login Page", true);
        ((Select)input).getPossibleValues().put("Add Property", "/isg/inspectors/AddProperty");
        ((Select)input).getPossibleValues().put("Create Appointment", "/isg/inspectors/CreateAppointment");
        ((Select)input).getPossibleValues().put("Search Properties", "/isg/inspectors/SearchProperties");
        inputs.add(input);
        
        Select guarantee = new Select(GUARANTEE,"Satisfaction Guarantee",false);
        // The empty option lets a company choose no guarantee.
        guarantee.getPossibleValues().put("","");
        guarantee.getPossibleValues().put("100%","100%");
        guarantee.getPossibleValues().put("200%","200%");
        
        inputs.add(guarantee);
        
        // The radius number and its unit are added to this list to appear together under the
        // "Radius" label.
        List<Element> radiusElements = new ArrayList<>();
        
        MultiElement radius = new MultiElement(radiusElements,"Radius");
        
        Select radiusUnit = new Select(RADIUS_UNIT,"",true);
        Text radiusSize = new Text(RADIUS,"Service Radius",true,Input.Validation.INTEGER,"","",5);
        
        radiusElements.add(radiusSize);
        radiusElements.add(radiusUnit);
        
        // Hides the asterisk on the number field inside the Radius group.
        radiusSize.setShowRequiredAsterisk(false);
        radiusUnit.getPossibleValues().put("mi","mi");
        radiusUnit.getPossibleValues().put("km","km");
        
        inputs.add(radius);
        
        input = new Text(USER, "Username", true, Input.Validation.STRING, "*Username Required", "*Username Required");
        inputs.add(input);

        // Both password fields are optional; validateInput still requires the two entries to
        // match.
        input = new Password(PASSWORD, "Password", false, "*Password Required", "*Password Required");
        inputs.add(input);

        input = new Password(CONFIRM_PASSWORD, "Confirm Password", false, "*Confirm Password", "*Confirm Password");
        inputs.add(input);

        // A submit button is added only when inputConditions is a Boolean; null or any other type
        // gives a form with no button.
        if (inputConditions != null) {
            if (inputConditions instanceof Boolean) {
                inputs.addAll(getSubmitInputs((Boolean) inputConditions));
            }
        }
        
        return inputs;
    }
    
    /**
     * Builds the dashboard request path with the company id as its only query parameter, for
     * example "/isg/inspectors/Dashboard?companyId=42".
     */
    private String getDashboardUrl(long companyId) {
        StringBuilder url = new StringBuilder();
        url.append("/isg/inspectors/Dashboard?");
        url.append("companyId");
        url.append("=");
        url.append(companyId);
        return url.toString();
    }
}
