/*
 * Servlet that shows and saves a company's email and notification preferences. doGet looks up the
 * company whose id is in the session, copies its stored settings into request attributes and
 * forwards to EmailPrefs.fjsp. doPost reads the same form, collects validation messages in an
 * errors map, and changes the loaded company's preferences only when that map stays empty; it then
 * echoes values back and forwards to the same page. Both handlers open a PersistenceInterface for
 * the lookup and close it in a finally block. getEmailTypesFromForm uses getPossibleEmailTypes to
 * turn the submitted checkboxes into a list of email types.
 */
package net.telrenor.servlets.inspectors.recallchek;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.telrenor.data.ResidentialProperty;
import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.servlets.recallchek.ServletConstants;
import net.telrenor.servlets.recallchek.ServletUtility;
import net.telrenor.util.DatabaseRoutines;
import net.rws.common.FormatUtility;
import net.rws.common.ValidationUtility;

import org.apache.log4j.Logger;

public class EmailPrefs extends HttpServlet {

  private static final long serialVersionUID = -5835546050930571734L;

  private static Logger log = Logger.getLogger(EmailPrefs.class);

  /**
   * These strings serve at once as form parameter names, request attribute names for the page, and
   * in several cases keys of the company's preferences map, so changing a value breaks the page
   * and the lookup of preferences already stored under it.
   */
  public static final String SUCCESS = "success";
  public static final String DAYS_DELAYED = "daysDelayed";
  public static final String EMAILS_TO_SEND = "emailsToSend";
  public static final String REPORT_AS_ATTACHMENT = "reportAsAttachment";
  public static final String EMAIL_WARRANTY = "emailWarranty";
  public static final String EMAIL_WARRANTY_DAYS_FROM_INSPECTION = "emailWarrantyDaysFromInspection";
  public static final String EMAIL_INSPECTOR_NEW_RECALL = "emailInspectorNewRecall";
  public static final String OFFER_EXTENDED_SERVICES = "offerExtendedServices";
  public static final String SMART_EMAIL_MARKETING = "smartEmailMarketing";
  public static final String SMART_EMAIL_MARKETING_START = "smartEmailMarketingStart";
  public static final String SMART_EMAIL_MARKETING_END = "smartEmailMarketingEnd";
  public static final String ALERT_ON_APPOINTMENT_DELETED = "alertOnAppointmentDeleted";
  public static final String EMPLOYEE_ROLE = "employeeRole";
  public static final String ERRORS = "errors";
  public static final String NXT_SELLERS_POLICY_ENABLED = "nxtSellersPolicyEnabled";
  public static final String COMPLAINT_ALERT = "complaintAlerts";
  public static final String COMPLAINT_REVIEW_BY_OWNER = "complainReviewByOwner";
  public static final String DISABLE_ISG_AUTO_MARKETING_EMAILS = "disableISGAutoMarketingEmails";


  /**
   * Shows the current settings, reading each from the company's preferences without applying any
   * form input.
   */
  public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

    HttpSession session = request.getSession(true);
    PersistenceInterface pi = null;

    try {
      pi = new PersistenceInterface();
      // The session must already hold companyId; if it is absent the cast yields null and unboxing
      // it to long throws a NullPointerException.
      long companyId = (Long) session.getAttribute("companyId");

      BillableGroup currentInspectorGroup = DatabaseRoutines.getCompanyById(pi, companyId);

      // An empty map is set so the page always receives an errors attribute, even on a plain load.
      Map<String, String> errors = new HashMap<String, String>();
      String userRole = (String) session.getAttribute("userRole");

      request.setAttribute(EMAILS_TO_SEND, currentInspectorGroup.getCompanyPreferences().getEmailsToSend());
      request.setAttribute(DAYS_DELAYED, currentInspectorGroup.getCompanyPreferences().getDaysDelayed());
      request.setAttribute(ERRORS, errors);
      request.setAttribute(REPORT_AS_ATTACHMENT, currentInspectorGroup.getCompanyPreferences().isSendReportAsAttachment());
      request.setAttribute(EMAIL_WARRANTY, currentInspectorGroup.getCompanyPreferences().isEmailWarranty());
      request.setAttribute(EMAIL_WARRANTY_DAYS_FROM_INSPECTION, currentInspectorGroup.getCompanyPreferences().getEmailWarrantyDaysFromInspection());
      request.setAttribute(EMAIL_INSPECTOR_NEW_RECALL, currentInspectorGroup.getCompanyPreferences().isEmailInspectorNewRecallForClient());
      request.setAttribute("recallTrakPhoneNumber", currentInspectorGroup.getCompanyPreferences().getRecallTrakPhoneNumber());
      request.setAttribute("disableRecallTrak", currentInspectorGroup.getCompanyPreferences().isDisableRecallTrak());
      request.setAttribute(OFFER_EXTENDED_SERVICES, currentInspectorGroup.getCompanyPreferences().isOfferExtendedServices());
      // Smart email marketing counts as on when its key merely exists in the preferences map,
      // whatever its value; doPost adds the key when enabling and removes it when disabling.
      request.setAttribute(SMART_EMAIL_MARKETING, currentInspectorGroup.getCompanyPreferences().getPreferences().containsKey(SMART_EMAIL_MARKETING));
      request.setAttribute(SMART_EMAIL_MARKETING_START, currentInspectorGroup.getCompanyPreferences().getPreferences().get(SMART_EMAIL_MARKETING_START));
      request.setAttribute(SMART_EMAIL_MARKETING_END, currentInspectorGroup.getCompanyPreferences().getPreferences().get(SMART_EMAIL_MARKETING_END));
      // The stored alert address goes through FormatUtility.getHtmlValue before reaching the page,
      // as it does in doPost.
      request.setAttribute(ALERT_ON_APPOINTMENT_DELETED, FormatUtility.getHtmlValue(currentInspectorGroup.getCompanyPreferences().getPreferences().get(ALERT_ON_APPOINTMENT_DELETED)));
      // The employee flag comes from ServletUtility.getUserRole(request), while the NXT flag below
      // checks the userRole session attribute.
      request.setAttribute(EMPLOYEE_ROLE, ServletConstants.getEmployeeRoles().contains(ServletUtility.getUserRole(request)));
      request.setAttribute("disableNoActivityEmail", "true".equals(currentInspectorGroup.getCompanyPreferences().getPreferences().get("disableNoActivityEmail")));
      // The NXT sellers section needs both an employee role and the roofProtectionPlan service on
      // the company.
      request.setAttribute(NXT_SELLERS_POLICY_ENABLED, ServletConstants.EMPLOYEE_ROLES.contains(userRole) && currentInspectorGroup.getEnabledServices().contains("roofProtectionPlan"));
      // Only the exact string "true" turns this on; a missing key or "false" shows it off.
      request.setAttribute("nxtStructuralSellersEnabled", "true".equals(currentInspectorGroup.getCompanyPreferences().getPreferences().get("nxtStructuralSellersEnabled")));
      request.setAttribute("disableISGAutoMarketingEmails", currentInspectorGroup.getCompanyPreferences().isDisableISGAutoMarketingEmails());

      // The three NXT email delays fall back to 1, 5 and 0 when no value is stored or it is empty,
      // so a company that never saved them sees 1, 5 and 0 in the form.
      String nxtStructuralSellersEmail1Delay = currentInspectorGroup.getCompanyPreferences().getPreferences()
       .get("nxtStructuralSellersEmail1");
      if (nxtStructuralSellersEmail1Delay == null || nxtStructuralSellersEmail1Delay.isEmpty()) {
        nxtStructuralSellersEmail1Delay = "1";
      }
      request.setAttribute("nxtStructuralSellersEmail1", nxtStructuralSellersEmail1Delay);

      String nxtStructuralSellersEmail2Delay = currentInspectorGroup.getCompanyPreferences().getPreferences()
       .get("nxtStructuralSellersEmail2");
      if (nxtStructuralSellersEmail2Delay == null || nxtStructuralSellersEmail2Delay.isEmpty()) {
        nxtStructuralSellersEmail2Delay = "5";
      }
      request.setAttribute("nxtStructuralSellersEmail2", nxtStructuralSellersEmail2Delay);

      String nxtStructuralSellersEmail3Delay = currentInspectorGroup.getCompanyPreferences().getPreferences()
       .get("nxtStructuralSellersEmail3");
      if (nxtStructuralSellersEmail3Delay == null || nxtStructuralSellersEmail3Delay.isEmpty()) {
        nxtStructuralSellersEmail3Delay = "0";
      }
      request.setAttribute("nxtStructuralSellersEmail3", nxtStructuralSellersEmail3Delay);
      request.setAttribute(COMPLAINT_ALERT, currentInspectorGroup.getCompanyPreferences().getPreferences().get(COMPLAINT_ALERT));
      request.setAttribute(COMPLAINT_REVIEW_BY_OWNER, currentInspectorGroup.getCompanyPreferences().getPreferences().containsKey(COMPLAINT_REVIEW_BY_OWNER));

      // The forward runs inside the try, so the PersistenceInterface is closed only after the page
      // has been rendered.
      RequestDispatcher dispatcher = request.getRequestDispatcher("/isg/inspectors/recallchek/EmailPrefs.fjsp");
      dispatcher.forward(request, response);

    } finally {
      if (pi != null)
        pi.close();
    }

  }

  /**
   * Validates the submitted form, applies it to the company's preferences if every check passes,
   * and redisplays the page with either a success message or the errors.
   */
  public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

    HttpSession session = request.getSession(true);
    PersistenceInterface pi = null;

    try {
      pi = new PersistenceInterface();
      long companyId = (Long) session.getAttribute("companyId");
      String userRole = (String) session.getAttribute("userRole");

      BillableGroup currentInspectorGroup = DatabaseRoutines.getCompanyById(pi, companyId);

      Map<String, String> errors = new HashMap<String, String>();

      String daysDelayed = request.getParameter(DAYS_DELAYED);
      String emailWarrantyDaysFromInspection = request.getParameter(EMAIL_WARRANTY_DAYS_FROM_INSPECTION);

      // Each of these session attributes is unboxed, so any one that is evaluated while absent
      // throws a NullPointerException; because of short-circuit evaluation, later flags are read
      // only while earlier ones are false.
      boolean isWarrantyEnabled = (Boolean) session.getAttribute("warrantyEnabled")
       || (Boolean) session.getAttribute("sewerGuardEnabled") || (Boolean) session.getAttribute("termiteEnabled")
       || (Boolean) session.getAttribute("moldSafeEnabled");

      // A checkbox parameter is present only when the box was ticked, so null maps to false here
      // and in the following flags.
      boolean reportAsAttachment = request.getParameter(REPORT_AS_ATTACHMENT) != null;
      boolean emailWarranty = request.getParameter(EMAIL_WARRANTY) != null;
      boolean emailInspectorNewRecallForClient = request.getParameter(EMAIL_INSPECTOR_NEW_RECALL) != null;
      boolean offerExtendedServices = request.getParameter(OFFER_EXTENDED_SERVICES) != null;
      boolean smartEmailMarketing = request.getParameter(SMART_EMAIL_MARKETING) != null;
      boolean disableRecallTrak = request.getParameter("disableRecallTrak") != null;
      boolean disableNoActivityEmail = request.getParameter("disableNoActivityEmail") != null;
      boolean isEmployee = ServletConstants.getEmployeeRoles().contains(ServletUtility.getUserRole(request));
      String alertOnAppointmentDeleted = request.getParameter(ALERT_ON_APPOINTMENT_DELETED);
      List<String> requiredEmailTypes = getEmailTypesFromForm(request);
      int daysDelayedInt = 0;
      int emailWarrantyDaysFromInspectionInt = 0;
      boolean nxtStructuralSellersEnabled = request.getParameter("nxtStructuralSellersEnabled") != null;
      String nxtStructuralSellersEmail1 = request.getParameter("nxtStructuralSellersEmail1");
      String nxtStructuralSellersEmail2 = request.getParameter("nxtStructuralSellersEmail2");
      String nxtStructuralSellersEmail3 = request.getParameter("nxtStructuralSellersEmail3");
      String complaintAlert = request.getParameter(COMPLAINT_ALERT);
      boolean complaintReviewByOwner = request.getParameter(COMPLAINT_REVIEW_BY_OWNER) != null;
      String recallTrakPhoneNumber = request.getParameter("recallTrakPhoneNumber");

      Map<String, String> preferences = currentInspectorGroup.getCompanyPreferences().getPreferences();
      // Same rule as in doGet: employee role from the session plus the roofProtectionPlan service.
      boolean nxtEnabled = ServletConstants.EMPLOYEE_ROLES.contains(userRole) && currentInspectorGroup.getEnabledServices().contains("roofProtectionPlan");

      boolean disableISGAutoMarketingEmails = request.getParameter(DISABLE_ISG_AUTO_MARKETING_EMAILS) != null;


      // Days are parsed only for companies with the recallchek service; otherwise the value stays
      // 0 and is never applied. Integer.parseInt also throws NumberFormatException for a null
      // parameter, so a missing field is reported the same way as "abc".
      if (currentInspectorGroup.getEnabledServices().contains("recallchek")) {
        try {
          daysDelayedInt = Integer.parseInt(daysDelayed);
        } catch (NumberFormatException nfe) {
          log.warn(nfe, nfe);
          errors.put(DAYS_DELAYED, "*Invalid value for days.  Must be a number.");
        }
      }

      // The warranty day count is checked only when at least one of the four warranty-type
      // services is enabled in the session.
      if (isWarrantyEnabled) {
        try {
          emailWarrantyDaysFromInspectionInt = Integer.parseInt(emailWarrantyDaysFromInspection);
        } catch (NumberFormatException nfe) {
          log.warn(nfe, nfe);
          errors.put(EMAIL_WARRANTY_DAYS_FROM_INSPECTION, "*Invalid value for days.  Must be a number.");
        }
      }

      // Both messages use the ERRORS key, and the Washington check runs only when the alert
      // address passed, so at most one of the two is shown. A blank alert address is allowed.
      if (ValidationUtility.isValidString(alertOnAppointmentDeleted) && !ValidationUtility.isValidEmail(alertOnAppointmentDeleted)) {
        errors.put(ERRORS, "*Invalid Email for Alert When Appointment Deleted");
      } else if (smartEmailMarketing && "WA".equalsIgnoreCase(currentInspectorGroup.getState())) {
        errors.put(ERRORS, "*SMART Home Service Plan not available in Washington state.");
        // Clearing the flag makes the redisplayed form show the option unticked next to the
        // message.
        smartEmailMarketing = false;
      }

      // The three delays must parse as integers only when the NXT section is available; otherwise
      // no delay check is made.
      if (nxtEnabled && !ValidationUtility.isValidInteger(nxtStructuralSellersEmail1)) {
        errors.put("nxtStructuralSellersEmail1", "*Nxt Sellers Policy Email 1 Delay is required");
      }
      if (nxtEnabled && !ValidationUtility.isValidInteger(nxtStructuralSellersEmail2)) {
        errors.put("nxtStructuralSellersEmail2", "*Nxt Sellers Policy Email 2 Delay is required");
      }
      if (nxtEnabled && !ValidationUtility.isValidInteger(nxtStructuralSellersEmail3)) {
        errors.put("nxtStructuralSellersEmail3", "*Nxt Sellers Policy Email 3 Delay is required");
      }
      // A blank complaint alert is accepted and later removes the stored address.
      if (ValidationUtility.isValidString(complaintAlert) && !ValidationUtility.isValidEmail(complaintAlert)) {
        errors.put(COMPLAINT_ALERT, "*Invalid Email");
      }

      // The phone number is optional; only a non-blank value is checked against the accepted
      // formats.
      if (ValidationUtility.isValidString(recallTrakPhoneNumber) && !ValidationUtility.isValidPhoneNumberFormatMany(recallTrakPhoneNumber)) {
        errors.put("recallTrakPhoneNumber", "*Invalid Phone #");
      }

      // Every write to the company's preferences happens inside this branch, so a single error
      // leaves all stored settings as they were.
      if (errors.size() == 0) {

        // RecallChek fields change only for companies with that service, so the values submitted
        // for other companies are ignored.
        if (currentInspectorGroup.getEnabledServices().contains("recallchek")) {
          currentInspectorGroup.getCompanyPreferences().setDaysDelayed(daysDelayedInt);
          // requiredEmailTypes is a new list built for this request; the old list is emptied
          // before it is replaced.
          currentInspectorGroup.getCompanyPreferences().getEmailsToSend().clear();
          currentInspectorGroup.getCompanyPreferences().setEmailsToSend(requiredEmailTypes);
          currentInspectorGroup.getCompanyPreferences().setSendReportAsAttachment(reportAsAttachment);
          currentInspectorGroup.getCompanyPreferences().setEmailInspectorNewRecallForClient(emailInspectorNewRecallForClient);
        }

        if (isWarrantyEnabled) {
          currentInspectorGroup.getCompanyPreferences().setEmailWarranty(emailWarranty);
          currentInspectorGroup.getCompanyPreferences().setEmailWarrantyDaysFromInspection(emailWarrantyDaysFromInspectionInt);
        }

        // These two flags and the phone number apply to every company, whatever services it has.
        currentInspectorGroup.getCompanyPreferences().setOfferExtendedServices(offerExtendedServices);


        currentInspectorGroup.getCompanyPreferences().setDisableRecallTrak(disableRecallTrak);

        // The phone number is stored as submitted, so a blank field replaces any earlier number
        // with that blank value.
        currentInspectorGroup.getCompanyPreferences().setRecallTrakPhoneNumber(recallTrakPhoneNumber);


        // Validation above admits only a valid address or a blank one here, and a blank one
        // removes the key.
        if (ValidationUtility.isValidEmail(alertOnAppointmentDeleted)) {
          preferences.put(ALERT_ON_APPOINTMENT_DELETED, alertOnAppointmentDeleted);
        } else {
          preferences.remove(ALERT_ON_APPOINTMENT_DELETED);
        }
        // Start and end dates record changes of state. When off and now ticked, the start is set
        // to today; when already on, the first start date is kept. When on and now unticked, the
        // end is set to today. The end date is not removed when the plan is turned on again.
        if (smartEmailMarketing) {
          if (!preferences.containsKey(SMART_EMAIL_MARKETING)) {
            // Smart email marketing not previously enabled, set start date to
            // today
            preferences.put(SMART_EMAIL_MARKETING_START, FormatUtility.getDateString(new Date()));
          }
          preferences.put(SMART_EMAIL_MARKETING, "true");
        } else {
          if (preferences.containsKey(SMART_EMAIL_MARKETING)) {
            // Smart email marketing previously enabled, set end date to today
            preferences.put(SMART_EMAIL_MARKETING_END, FormatUtility.getDateString(new Date()));
          }
          preferences.remove(SMART_EMAIL_MARKETING);
        }

        // Employee-only settings; for other users the submitted values for these fields are
        // ignored and the stored ones stay.
        if (isEmployee) {
          if (disableNoActivityEmail) {
            preferences.put("disableNoActivityEmail", "true");
          } else {
            preferences.remove("disableNoActivityEmail");
          }
          currentInspectorGroup.getCompanyPreferences().setDisableISGAutoMarketingEmails(disableISGAutoMarketingEmails);
          // String.valueOf stores "true" or "false", which doGet reads back with "true".equals.
          preferences.put("nxtStructuralSellersEnabled", String.valueOf(nxtStructuralSellersEnabled));
          // The delays are stored as submitted strings; they were checked as integers only if the
          // NXT section was available.
          preferences.put("nxtStructuralSellersEmail1", nxtStructuralSellersEmail1);
          preferences.put("nxtStructuralSellersEmail2", nxtStructuralSellersEmail2);
          preferences.put("nxtStructuralSellersEmail3", nxtStructuralSellersEmail3);
          if (complaintReviewByOwner) {
            preferences.put(COMPLAINT_REVIEW_BY_OWNER, Boolean.TRUE.toString());
          } else {
            preferences.remove(COMPLAINT_REVIEW_BY_OWNER);
          }
          
        }

        // The validation above ensures this is either blank or a valid address.
        if (!ValidationUtility.isValidString(complaintAlert)) {
          preferences.remove(COMPLAINT_ALERT);
        } else {
          preferences.put(COMPLAINT_ALERT, complaintAlert);
        }

        request.setAttribute(SUCCESS, "Report Preferences Updated");
      } else if (!errors.containsKey(ERRORS)) {
        errors.put(ERRORS, "*There was a problem with your submission - Check messages below.");
      }


      // The redisplayed form mixes sources: fields such as the days and NXT delays echo the raw
      // submission, so an entry like "abc" reappears next to its error, while others are read back
      // from the preferences and show stored values after an error.
      request.setAttribute(REPORT_AS_ATTACHMENT, currentInspectorGroup.getCompanyPreferences().isSendReportAsAttachment());
      request.setAttribute(EMAILS_TO_SEND, requiredEmailTypes);
      request.setAttribute(DAYS_DELAYED, daysDelayed);
      request.setAttribute(EMAIL_WARRANTY, emailWarranty);
      request.setAttribute(EMAIL_WARRANTY_DAYS_FROM_INSPECTION, emailWarrantyDaysFromInspection);
      request.setAttribute(EMAIL_INSPECTOR_NEW_RECALL, emailInspectorNewRecallForClient);
      request.setAttribute("disableRecallTrak", disableRecallTrak);
      request.setAttribute(OFFER_EXTENDED_SERVICES, offerExtendedServices);
      request.setAttribute(SMART_EMAIL_MARKETING, smartEmailMarketing);
      request.setAttribute(SMART_EMAIL_MARKETING_START, preferences.get(SMART_EMAIL_MARKETING_START));
      request.setAttribute(SMART_EMAIL_MARKETING_END, preferences.get(SMART_EMAIL_MARKETING_END));
      // Read from the preferences, so after an error this shows the stored setting rather than the
      // box the user ticked.
      request.setAttribute("disableNoActivityEmail", "true".equals(currentInspectorGroup.getCompanyPreferences().getPreferences().get("disableNoActivityEmail")));
      request.setAttribute(EMPLOYEE_ROLE, isEmployee);
      request.setAttribute(ALERT_ON_APPOINTMENT_DELETED, FormatUtility.getHtmlValue(preferences.get(ALERT_ON_APPOINTMENT_DELETED)));
      request.setAttribute(NXT_SELLERS_POLICY_ENABLED, nxtEnabled);
      request.setAttribute("nxtStructuralSellersEnabled", nxtStructuralSellersEnabled);
      request.setAttribute("nxtStructuralSellersEmail1", nxtStructuralSellersEmail1);
      request.setAttribute("nxtStructuralSellersEmail2", nxtStructuralSellersEmail2);
      request.setAttribute("nxtStructuralSellersEmail3", nxtStructuralSellersEmail3);
      request.setAttribute(COMPLAINT_ALERT, complaintAlert);
      request.setAttribute(COMPLAINT_REVIEW_BY_OWNER, complaintReviewByOwner);
      // Both this flag and the phone number come from the preferences, so after an error the page
      // shows the previously stored values instead of what was typed.
      request.setAttribute(DISABLE_ISG_AUTO_MARKETING_EMAILS, currentInspectorGroup.getCompanyPreferences().isDisableISGAutoMarketingEmails());
      request.setAttribute("recallTrakPhoneNumber", currentInspectorGroup.getCompanyPreferences().getRecallTrakPhoneNumber());

      request.setAttribute(ERRORS, errors);

      RequestDispatcher dispatcher = request.getRequestDispatcher("/isg/inspectors/recallchek/EmailPrefs.fjsp");
      dispatcher.forward(request, response);

    } finally {
      if (pi != null)
        pi.close();
    }

  }

  /**
   * Builds the list of email types whose checkbox was ticked, in the order given by
   * getPossibleEmailTypes, and logs each type as set or unset.
   */
  private List<String> getEmailTypesFromForm(HttpServletRequest request) {
    List<String> emailTypesFromForm = new ArrayList<String>();
    List<String> possibleEmailTypes = getPossibleEmailTypes();

    for (String possibleEmailType : possibleEmailTypes) {
      if (request.getParameter(possibleEmailType) != null) {
        log.info("Setting " + possibleEmailType + " emails to be sent");
        emailTypesFromForm.add(possibleEmailType);
      } else {
        log.info("Unsetting " + possibleEmailType + " emails to be sent");
      }
    }

    return emailTypesFromForm;
  }

  /**
   * Returns a new list on each call: three fixed names first, then the name of each
   * ResidentialProperty.EmailType constant in declaration order. These names double as the
   * checkbox parameter names read by getEmailTypesFromForm.
   */
  public static List<String> getPossibleEmailTypes() {
    List<String> possibleEmails = new ArrayList<String>();
    possibleEmails.add("companyEmail");
    possibleEmails.add("companyEmail1");
    possibleEmails.add("inspectorEmail");

    for (ResidentialProperty.EmailType emailType : ResidentialProperty.EmailType.values()) {
      possibleEmails.add(emailType.toString());
    }

    return possibleEmails;
  }



}
