/*
 * Lets the logged-in extended-service customer view and edit their profile and password. A GET
 * loads the account named by the session's customerId and fills the form with its values. A POST
 * validates the fields, checks that a changed email is free as a username, copies the form values
 * onto the stored account and its User, and reports the outcome on the same JSP. Each request
 * opens its own PersistenceInterface and closes it in a finally block, and on POST the result of
 * close decides between the success message and an error.
 */
package net.telrenor.servlets.consumers.extendedservices;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.extendedservices.ExtendedServiceAccount;
import net.telrenor.users.User;
import net.telrenor.util.DatabaseRoutines;
import net.telrenor.util.RecallUtility;
import net.rws.common.html.Element;
import net.rws.common.html.Hidden;
import net.rws.common.html.Input;
import net.rws.common.html.Password;
import net.rws.common.html.Submit;
import net.rws.common.html.Text;
import net.rws.common.servlets.GenericForm;

import org.apache.log4j.Logger;

public class ManageProfile extends GenericForm
{

   private static final long serialVersionUID = -5991879594336848116L;
   private static Logger log = Logger.getLogger(ManageProfile.class);
   /**
    * These names serve as form field names and values-map keys; CUSTOMER_ID is also the session
    * attribute that holds the account id.
    */
   public static final String CUSTOMER_ID = "customerId";
   public static final String FIRST_NAME = "firstName";
   public static final String LAST_NAME = "lastName";
   public static final String EMAIL = "email";
   public static final String PHONENUMBER = "phonenumber";
   public static final String ADDRESS = "address";
   public static final String ZIPCODE = "zipcode";
   public static final String CITY = "city";
   public static final String STATE = "state";
   public static final String PASSWORD = "password";
   public static final String CONFIRM_PASSWORD = "confirmPassword";
   public static final String PRICE = "price";
   public static final String FORM_NAME = "manageProfile";
   public static final String FORM_ACTION = "/isg/consumers/extendedservices/ManageProfile";
   public final static String HEADER = "Manage Profile";
   public static final String JSP = "/isg/consumers/extendedservices/ManageProfile.fjsp";

   /**
    * The session must hold a Long under customerId, because unboxing a missing attribute throws
    * NullPointerException. Unlike doPost, the price attribute here is the amount read from the
    * billing profile, not a parsed string.
    */
   public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
   {
      HttpSession session = request.getSession();
      long customerId = (Long) session.getAttribute(CUSTOMER_ID);

      Map<String, Object> valuesMap = getValuesFromCustomerId(customerId);

      this.setValuesAttribute(request, valuesMap);
      this.setRequiredAttributes(request, null, FORM_ACTION, FORM_NAME, "");
      this.setInputsAttribute(request, null);
      request.setAttribute(PRICE, valuesMap.get(PRICE));
      request.getRequestDispatcher(JSP).forward(request, response);
   }

   /**
    * Field and match errors stop the POST before any database access. The email availability check
    * runs only when the submitted address differs from the stored one, so keeping the current
    * address never triggers it.
    */
   public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
   {
      Map<String, String> errors = new HashMap<String, String>();
      Map<String, Object> valuesMap = this.getValuesMap(request, errors);

      errors.putAll(this.validateInput(valuesMap, null));

      if (errors.size() == 0)
      {
         PersistenceInterface pi = null;

         try
         {
            HttpSession session = request.getSession();
            long customerId = (Long) session.getAttribute(CUSTOMER_ID);
            pi = new PersistenceInterface();

            ExtendedServiceAccount existingAccount = net.telrenor.util.DatabaseRoutines.getObjectById(pi, customerId, ExtendedServiceAccount.class);
            // A detached account built from the form, used only to compare the email and as the
            // source for mergeAccounts.
            ExtendedServiceAccount formAccount = this.getFormAccount(valuesMap);

            // equals is called on the stored email, so the stored account needs a non-null email;
            // the comparison is case-sensitive, so changing only letter case counts as a change
            // and goes through validateUser.
            if (!existingAccount.getEmail().equals(formAccount.getEmail()))
            {
               errors.putAll(this.validateUser((String) valuesMap.get(EMAIL), pi));
            }

            if (errors.size() == 0)
            {
               // The User is fetched before the merge; afterwards its username and password are
               // set from the merged account, so the login follows the new email and password.
               User user = existingAccount.getUser();
               mergeAccounts(existingAccount, formAccount);

               user.setUserName(existingAccount.getEmail());
               user.setPassword(existingAccount.getPassword());

               // close() serves as the save step here: false is reported as a failed update of
               // this customer, and only true produces the success message. The finally block then
               // calls close() again on the same instance.
               if (!pi.close())
               {
                  log.error("Error updating Extended Service Account " + customerId);
                  errors.put("error", "Unexpected error occurred updating customer record");
               } else
               {
                  request.setAttribute("message", "Account Profile Updated");
               }
            }
         } finally
         {
            if (pi != null)
            {
               pi.close();
            }
         }
      }

      request.setAttribute("error", errors);
      this.setRequiredAttributes(request, null, FORM_ACTION, FORM_NAME, "");
      this.setInputsAttribute(request, null);
      this.setValuesAttribute(request, valuesMap);
      request.setAttribute(PRICE, Float.parseFloat((String) valuesMap.get(PRICE)));
      request.getRequestDispatcher(JSP).forward(request, response);
   }

   /**
    * Opens its own PersistenceInterface, copies the address, contact and name fields plus the
    * recurring billing amount into a map keyed by form names, and closes it in finally. The map
    * holds no password entries.
    */
   private Map<String, Object> getValuesFromCustomerId(long customerId)
   {
      Map<String, Object> values = new HashMap<String, Object>();
      PersistenceInterface pi = null;

      try
      {
         pi = new PersistenceInterface();
         ExtendedServiceAccount account = net.telrenor.util.DatabaseRoutines.getObjectById(pi,
               customerId, ExtendedServiceAccount.class);

         values.put(ADDRESS, account.getStreet());
         values.put(CITY, account.getCity());
         values.put(EMAIL, account.getEmail());
         values.put(FIRST_NAME, account.getFirstName());
         values.put(LAST_NAME, account.getLastName());
         values.put(PHONENUMBER, account.getPhoneNumber());
         values.put(STATE, account.getState());
         values.put(ZIPCODE, account.getZipcode());
         values.put(PRICE, account.getRecurringBillingProfile().getAmount());
      } finally
      {
         if (pi != null)
         {
            pi.close();
         }
      }

      return values;
   }

   /**
    * Copies exactly these nine fields, password included, from the form account onto the stored
    * one; every other field of the stored account, such as its user and billing profile, is left
    * as it was.
    */
   public static void mergeAccounts(ExtendedServiceAccount existingAccount, ExtendedServiceAccount formAccount)
   {
      existingAccount.setStreet(formAccount.getStreet());
      existingAccount.setCity(formAccount.getCity());
      existingAccount.setEmail(formAccount.getEmail());
      existingAccount.setFirstName(formAccount.getFirstName());
      existingAccount.setLastName(formAccount.getLastName());
      existingAccount.setPhoneNumber(formAccount.getPhoneNumber());
      existingAccount.setState(formAccount.getState());
      existingAccount.setZipcode(formAccount.getZipcode());
      existingAccount.setPassword(formAccount.getPassword());
   }

   /**
    * Each map entry is cast to String, so a value of another type throws ClassCastException; a
    * missing key gives a null field.
    */
   private ExtendedServiceAccount getFormAccount(Map<String, Object> values)
   {
      ExtendedServiceAccount account = new ExtendedServiceAccount();

      account.setStreet((String) values.get(ADDRESS));
      account.setCity((String) values.get(CITY));
      account.setEmail((String) values.get(EMAIL));
      account.setFirstName((String) values.get(FIRST_NAME));
      account.setLastName((String) values.get(LAST_NAME));
      account.setPhoneNumber((String) values.get(PHONENUMBER));
      account.setState((String) values.get(STATE));
      account.setZipcode((String) values.get(ZIPCODE));
      account.setPassword((String) values.get(PASSWORD));

      return account;
   }

   protected Map<String, Object> getFormValues(Class clazz, Object object, HttpServletRequest request)
   {
      return null;
   }

   /**
    * The inherited checks run first, and the match test is added only when neither password field
    * already has an error, so a missing field shows its own message instead of a mismatch.
    * Example: password abc123 with confirmation abc124 adds "*Passwords must match" under the
    * PASSWORD key.
    */
   @Override
   protected Map<String, String> validateInput(Map<String, Object> values, Object inputConditions)
   {
      Map<String, String> errors = super.validateInput(values, inputConditions);

      if (!errors.containsKey(PASSWORD) && !errors.containsKey(CONFIRM_PASSWORD)
            && !values.get(PASSWORD).equals(values.get(CONFIRM_PASSWORD)))
      {
         errors.put(PASSWORD, "*Passwords must match");
      }

      return errors;
   }

   /**
    * Returns a map with at most one entry, under EMAIL, when RecallUtility reports the name as
    * taken; doPost merges it into its errors, which stops the save.
    */
   private Map<String, String> validateUser(String username, PersistenceInterface pi)
   {
      Map<String, String> errors = new HashMap<String, String>();

      if (!RecallUtility.isUserNameAvailable(pi, username))
      {
         errors.put(EMAIL, "*An account already exists with this email address");
      }

      return errors;
   }

   /**
    * The hidden PRICE field carries the amount through the POST so doPost can parse it and show it
    * again. The email field is validated as an email because it also becomes the username, and
    * both password inputs are required.
    */
   protected List<Element> getPossibleElements(Object inputConditions)
   {
      List<Element> inputs = new ArrayList<Element>();
      Input input;

      inputs.add(new Hidden(PRICE, "", false, Input.Validation.CURRENCY, "", ""));
      input = new Text(FIRST_NAME, "First Name:", true, Input.Validation.STRING, "*First Name Required",
            "*First Name Required");
      inputs.add(input);
      input = new Text(LAST_NAME, "Last Name:", true, Input.Validation.STRING, "*Last Name Required",
            "*Last Name Required");
      inputs.add(input);
      input = new Text(EMAIL, "Email/Username:", true, Input.Validation.EMAIL, "*Email/Username Required",
            "*Email/Username Required in XXX@XXX.XXX format");
      inputs.add(input);
      input = new Text(PHONENUMBER, "Phone Number:", true, Input.Validation.PHONE, "*Phone Number Required",
            "*Phone Number Required");
      inputs.add(input);
      input = new Text(ADDRESS, "Address:", true, Input.Validation.STRING, "*Address Required", "*Address Required", true);
      inputs.add(input);
      input = new Text(ZIPCODE, "Zipcode:", true, Input.Validation.ZIPCODE, "*Zipcode Required",
            "*Zipcode required in DDDDD or ADA DAD format", true);
      inputs.add(input);
      input = new Text(CITY, "City:", true, Input.Validation.STRING, "*City Required", "*City Required", true);
      inputs.add(input);
      input = new Text(STATE, "State:", true, Input.Validation.STRING, "*State Required", "*State Required", true);
      inputs.add(input);

      input = new Password(PASSWORD, "Password:", true, "*Password Required",
            "*Password must be atleast 6 numbers or characters");
      inputs.add(input);
      input = new Password(CONFIRM_PASSWORD, "Confirm Password:", true, "*Confirm Password",
            "*Password must be atleast 6 numbers or characters");
      inputs.add(input);

      input = new Submit("submitButton", "Update Profile");
      inputs.add(input);

      return inputs;
   }

}
