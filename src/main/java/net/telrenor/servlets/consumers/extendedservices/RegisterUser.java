/*
 * Lets the buyer of an extended service create a login for an existing account reached from an
 * emailed link that carries the account id and the recurring billing profile id. doGet checks that
 * both ids name a real account whose billing profile matches and which has no user yet. If so, it
 * renders the form through the generic form page with the hidden ids carried along; otherwise it
 * shows only an error and no inputs. doPost validates the submitted fields, including that the
 * user name is free and that the two passwords agree, and sets a new active user on the loaded
 * account. Both handlers open a PersistenceInterface for "recalls" and close it in a finally
 * block.
 */
package net.telrenor.servlets.consumers.extendedservices;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.annotation.HttpConstraint;
import javax.servlet.annotation.ServletSecurity;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.extendedservices.ExtendedServiceAccount;
import net.telrenor.users.User;
import net.rws.common.html.Element;
import net.rws.common.html.Hidden;
import net.rws.common.html.Input;
import net.rws.common.html.Password;
import net.rws.common.html.Text;
import net.rws.common.servlets.GenericForm;
import net.rws.common.util.DatabaseRoutines;

@ServletSecurity(@HttpConstraint(transportGuarantee = ServletSecurity.TransportGuarantee.CONFIDENTIAL))
@WebServlet(urlPatterns = {"/isg/signup/extendedservices/RegisterUser"})
public class RegisterUser extends GenericForm
{
    private static final long serialVersionUID = -6147078510573390097L;
    // Shown by doGet when either hidden id fails validation, when no account has that id, or when
    // the account's billing profile id differs from the one in the link.
    private static final String NO_RECORD_ERROR = "Your record could not be located. Please try copy and pasting the full link from your email into " +
                                                      "your web browser. If you continue to get this error please contact our office at (555) 010-0100.";
    // Used by both handlers when account.getUser() is non-null; the text includes HTML markup with
    // links to the login and password recovery pages.
    private static final String USER_EXISTS_ERROR = "You have already setup a user login for this account. Please follow the following links to login " +
                                                        "or retrieve your user name and password.<br><br><a href=\"/isg/PreLogin\">Login</><br><a " +
                                                        "href=\"/isg/ForgotPassword.fjsp\">Forgot Password?</a>";
    public static final String FORM_ACTION = "/isg/signup/extendedservices/RegisterUser";
    private static final String FORM_NAME = "RegisterUser";
    private static final String HEADING = "Setup User Account";
    // Replaces DESCRIPTION after a successful doPost, when the inputs list is emptied and only
    // this text remains on the page.
    private static final String CONFIRMATION = "Your User Account has been successfully registered. You may log in to your account by following the link " +
                                                   "below.<br><br><a href=\"/isg/PreLogin\">Login</>";
    private static final String DESCRIPTION = "Thank you for your purchase. If you would like the convenience of managing your policy and payment info "
                                                  + "online you may setup a user account by providing a user name and password of your choosing below. The user name " +
                                                  "and password you choose will allow you to log into our website and update payment information as well as view your " +
                                                  "current policy.";
    
    // Request parameter naming the recurring billing profile; doGet requires it to equal the
    // profile id of the account named by "id".
    public static final String PROFILE_ID      = "profileId";
    
    
    @Override
    public void doGet(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException
    {
        final Map<String, String> errors = new HashMap<>();
        final Map<String, Object> values = this.getValuesMap(request, errors);
        
        PersistenceInterface pi = null;
        ExtendedServiceAccount account = null;
        long accountId = 0;
        long recurringBillingProfileId = 0;
        
        
        // validate string values up front
        errors.putAll(this.validateInput(values, null));
        // Only failures on the two hidden ids matter here, because the link carries id and
        // profileId while the user fields are still blank, so their required-field errors are
        // expected and ignored.
        if (errors.containsKey("id") || errors.containsKey(PROFILE_ID))
        {
            // Any per-field messages are replaced by one general message, since the form itself
            // will not be displayed.
            errors.clear();
            errors.put("error", NO_RECORD_ERROR);
        }
        else
        {
            // clear out any input errors, they've done their job
            errors.clear();
            
            // now get the account
            try
            {
                pi = new PersistenceInterface("recalls");
                
                // For example, id=42 and profileId=7 load account 42 and then require that its
                // billing profile id is 7.
                accountId = Long.parseLong((String)values.get("id"));
                recurringBillingProfileId = Long.parseLong((String)values.get(PROFILE_ID));
                
                // A null result is treated below as a missing record, giving NO_RECORD_ERROR.
                account = DatabaseRoutines.getObjectById(pi, accountId, ExtendedServiceAccount.class);
                
                // if this account doesn't exist or the profile doesn't match, report it
                if (account == null || account.getRecurringBillingProfile().getId() != recurringBillingProfileId)
                    errors.put("error", NO_RECORD_ERROR);
                
                // if there is already a user on the account report it
                else if (account.getUser() != null)
                    errors.put("error", USER_EXISTS_ERROR);
            }
            finally
            {
                // Closed in finally so the handle is released even if a parse or the lookup
                // throws.
                if (pi != null)
                    pi.close();
            }
        }
        
        // Any error here means this record cannot take a new user, so the page shows only the
        // message.
        if (errors.size() > 0)
        {
            // get rid of the input so the form won't even be shown
            request.setAttribute("inputs", new ArrayList<Element>());
        }
        else
        {
            // set the input attributes on the form and render it
            this.setInputsAttribute(request, null);
            // The validated values, including both hidden ids, are put back on the request so that
            // the hidden fields carry them into the POST.
            this.setValuesAttribute(request, values);
            this.setDescription(request, DESCRIPTION);
        }
        
        // The errors map is set in both branches and is empty on success, so the page always
        // receives the attribute.
        request.setAttribute("error", errors);
        this.setRequiredAttributes(request, null, FORM_ACTION, FORM_NAME, HEADING);
        
        request.getRequestDispatcher("/GenericForm.fjsp").forward(request, response);
    }

    @Override
    public void doPost(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException
    {
        final Map<String, String> errors = new HashMap<>();
        final Map<String, Object> values = this.getValuesMap(request, errors);
        
        PersistenceInterface pi = null;
        ExtendedServiceAccount account = null;
        User user = null;
        long accountId = 0;
        
        try
        {
            // Opened before validation because validateInput looks up the chosen user name through
            // it.
            pi = new PersistenceInterface("recalls");
            
            // validation needs the pi to check the user name
            errors.putAll(this.validateInput(values, pi));
            
            // Only a fully valid submission goes on to load the account by its hidden id.
            if (errors.size() == 0)
            {
                accountId = Long.parseLong((String)values.get("id"));
                
                // The account is checked for a user again at submit time, because one may have
                // been set up after the form was shown.
                account = DatabaseRoutines.getObjectById(pi, accountId, ExtendedServiceAccount.class);

                // if there's a user already on this account report it
                if (account.getUser() != null)
                    errors.put("error", USER_EXISTS_ERROR);
                
                // no problems, create a new user and attach it to the account
                else
                {
                    // The email field becomes the user name. The new login is active immediately
                    // and gets the extendedServiceAccount role.
                    user = new User();
                    user.setActive(true);
                    user.setPassword((String)values.get("password"));
                    user.setRole("extendedServiceAccount");
                    user.setUserName((String)values.get("email"));
                    
                    // The user is set on the account object loaded through pi, before pi is closed
                    // in the finally block.
                    account.setUser(user);
                }
            }
        }
        finally
        {
            if (pi != null)
                pi.close();
        }
        
        // On errors the form is redrawn with the submitted values so they can be corrected. On
        // success the inputs are emptied and CONFIRMATION is shown instead.
        if (errors.size() > 0)
        {
            this.setInputsAttribute(request, null);
            this.setDescription(request, DESCRIPTION);
            this.setValuesAttribute(request, values);
        }
        else
        {
            // get rid of the input so the form won't even be shown
            request.setAttribute("inputs", new ArrayList<Element>());
            this.setDescription(request, CONFIRMATION);
        }
        
        request.setAttribute("error", errors);
        this.setRequiredAttributes(request, null, FORM_ACTION, FORM_NAME, HEADING);
        
        request.getRequestDispatcher("/GenericForm.fjsp").forward(request, response);
    }

    // Runs GenericForm's standard checks first. Only if all of them pass does it run two custom
    // checks, and both can fire on the same submission. inputConditions must be an open
    // PersistenceInterface, because it is used for the user name lookup. Each custom failure sets
    // the same general message under "error", plus its own message under the field's key.
    @Override
    protected Map<String, String> validateInput(Map<String, Object> values, Object inputConditions)
    {
        final Map<String, String> errors = super.validateInput(values, inputConditions);
        final PersistenceInterface pi = (PersistenceInterface)inputConditions;
        
        // don't do custom validations unless the standard ones pass
        if (errors.size() == 0)
        {
            // make sure the email is not in use
            if (pi.getUserByName((String)values.get("email")).size() > 0)
            {
                errors.put("error", "*There was a problem with your submission - Check messages below.");
                errors.put("email", "*User Name in Use. Choose a different User Name.");
            }
            
            // Compared with equals, so case and whitespace count; for example "abc" and "abc " do
            // not match.
            if (!((String)values.get("password")).equals((String)values.get("confirmPassword")))
            {
                errors.put("error", "*There was a problem with your submission - Check messages below.");
                errors.put("password", "*Password and Confirm Password Must Match");
            }
        }
        
        return errors;
    }
    
    // Returns null; neither handler in this class calls it.
    @SuppressWarnings("rawtypes")
    @Override
    protected Map<String, Object> getFormValues(Class clazz, Object object, HttpServletRequest request)
    {
        return null;
    }

    // Defines the fields in display order: two required hidden integer ids from the emailed link,
    // the user name, the password and its confirmation, and a submit button written as raw HTML.
    @Override
    protected List<Element> getPossibleElements(Object inputConditions)
    {
        final List<Element> elements = new ArrayList<>();
        
        elements.add(new Hidden("id", "", true, Input.Validation.INTEGER, "", ""));
        elements.add(new Hidden(PROFILE_ID, "", true, Input.Validation.INTEGER, "", ""));
        elements.add(new Text("email", "User Name: ", true, Input.Validation.STRING));
        elements.add(new Password("password", "Password: ", true, "*", "*"));
        elements.add(new Password("confirmPassword", "Confirm Password: ", true, "*", "*"));
        elements.add(new Element("<br><button style=\"padding: 8px; font-size: 15px; font-weight: bold\">Setup User Account</button>"));
        
        return elements;
    }
}
