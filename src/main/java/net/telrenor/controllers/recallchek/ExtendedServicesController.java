/*
 * Runs the batch jobs of an extended-service program against the "recalls" database: marketing
 * offers to clients of inspected properties, payment receipts and failed-payment notices, account
 * status updates, inspector notifications and follow-up emails. Each public job opens its own
 * PersistenceInterface, picks its targets with SearchCriteria lists or native SQL, and closes the
 * session when it is done. Template placeholders are filled through the setWildCards overloads,
 * and mail goes out through SendGrid or Mandrill. Two static values, the SMART-eligible company
 * ids and the first SMART email day, are read from the database once when the class loads and
 * decide which offers are sent. main runs the jobs in a fixed order.
 */
package net.telrenor.controllers.recallchek;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.telrenor.campaigns.MetAnAgentCampaign;
import net.telrenor.data.CreditCardConstants;
import net.telrenor.data.EmailEvent;
import net.telrenor.data.ResidentialProperty;
import net.telrenor.data.Transaction;
import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.export.recallchek.SendEmail;
import net.telrenor.data.export.recallchek.SendSendGridEmail;
import net.telrenor.data.extendedservices.ExtendedService;
import net.telrenor.data.extendedservices.ExtendedServiceAccount;
import net.telrenor.data.extendedservices.FollowUpEmail;
import net.telrenor.data.products.ClaimableProduct;
import net.telrenor.data.products.Product;
import net.telrenor.data.recallchek.Agent;
import net.telrenor.util.DatabaseRoutines;
import net.telrenor.util.LeadUtility;
import net.rws.common.FormatUtility;
import net.rws.common.ValidationUtility;
import net.rws.common.data.PersistenceInterface;
import net.rws.common.util.ConversionUtility;
import net.rws.common.util.HttpUtil;
import net.rws.common.util.SearchCriteria;

import org.apache.log4j.Logger;
import org.hibernate.Hibernate;
import org.hibernate.criterion.Restrictions;
import org.joda.time.DateTime;
import org.joda.time.Days;

/**
 * Every member is static, and the only shared state is the two SMART values loaded at class
 * initialization, so a database change to SMART companies or SMART emails takes effect only when
 * the class is loaded again.
 */
public class ExtendedServicesController {
	private static Logger log = Logger.getLogger(ExtendedServicesController.class);
	
	// Wild cards substituted into the email templates
	private static final String AMOUNT = "$AMOUNT";
	/**
	 * These are email template placeholders: the account overloads of setWildCards fill them from
	 * account, billing-profile and transaction values, and the property overload fills COMPANY_ID,
	 * VIEW_URL and SERVICE_ID.
	 */
	private static final String COMPANY_ID = "$COMPANYID";
	private static final String POLICY = "$POLICY";
	private static final String BILLING_PROFILE_ID = "$BILLING_PROFILE_ID";
	private static final String VIEW_URL = "$VIEW_URL";
	private static final String CC_LAST_4 = "$CC_LAST_4";
	private static final String CC_TYPE = "$CC_TYPE";
	private static final String PAYMENT_OUTCOME = "$PAYMENT_OUTCOME";
	private static final String USERNAME = "$USER_NAME";
	private static final String PASSWORD = "$PASSWORD";
	private static final String NEXT_PAYMENT_DATE = "$NEXT_PAYMENT_DATE";
	private static final String SIGNUP_DATE = "$SIGNUP_DATE";

	// These are in days: an account past due for PAST_DUE_THRESHOLD days is marked "Past Due",
	// and once past due for INACTIVE_THRESHOLD days it is marked "Inactive"
	private static final int PAST_DUE_THRESHOLD = 30;
	/**
	 * updateAccountStatus checks this before PAST_DUE_THRESHOLD, because an account 60 days past
	 * due is also 30 days past due and must get the stronger status.
	 */
	private static final int INACTIVE_THRESHOLD = 60;
	/**
	 * This is the number of days between account creation and the inspector notification;
	 * sendInspectorNotifications looks for accounts created exactly this many days ago.
	 */
	private static final int INSPECTOR_NOTIFICATION_DELAY = 4;
	
	private static final String EMAIL_HOST = "mail.sender.example";
	private static final String EMAIL_USER = "info";
	private static final String EMAIL_PASSWORD = "<EMAIL_PASSWORD>";
	private static final String EMAIL_PORT = "25987";

	/**
	 * This is public so other code can put the same service id placeholder into templates; both
	 * the property and the account forms of setWildCards replace it.
	 */
	public static final String SERVICE_ID = "$SERVICE_ID";
	
	/**
	 * This serviceId value marks the SMART service. It selects the SMART query rules, makes a
	 * SMART sign-up count as covering every service, and is the prefix of the SMART opt-out key.
	 */
	private static final String SMART_SERVICE_ID = "smart";
	
	// Day which companies need to stop sending other extended service emails and start sending SMART emails
	private static final int SMART_DELIVERY_DAY = getSMARTDeliveryDate();
	
	// These are companies that have access to send SMART emails
	private static final List<Long> SMART_ELIGIBLE_COMPANIES = getSMARTEligibleCompanies();

	
	/*
	 * Returns the ids of companies with SMART email marketing turned on.
	 */
	public static List<Long> getSMARTEligibleCompanies(){
		// A native query reads the ids of companies whose preference map holds smartEmailMarketing
		// set to 'true'. The list feeds the IN constraint in getSMARTEligiblePropertiesConstraints
		// and the contains check in sendExtendedServiceOffers.
		List<Long> smartEligibleCompanies = null;
		PersistenceInterface pi = new PersistenceInterface("recalls");
		smartEligibleCompanies = pi.getSession().createSQLQuery("select company.id from billablegroups company inner join companypreferences cp on company.companypreferences_id=cp.id inner join companypreferences_preferences cpp on cp.id=cpp.companypreferences_id where cpp.mapkey='smartEmailMarketing' and cpp.element='true';")
				.addScalar("id",Hibernate.LONG)
				.list();
		
		// Prevent Errors when there are no relevent companies
		if (smartEligibleCompanies.size() == 0){
			smartEligibleCompanies.add((long)0);
		}
		
		pi.close();
		return smartEligibleCompanies;
	}
	
	/*
	 * This returns the smallest day of any SMART marketing email so that we can distinguish which
	 * properties get normal emails and which get SMART emails.
	 */
	
	private static int getSMARTDeliveryDate(){
		// This is the smallest map key among the SMART service's marketing emails, that is, the
		// earliest days-from-expiration at which SMART mail goes out; addScalar reads the
		// aggregate under the column name "min".
		PersistenceInterface pi = new PersistenceInterface("recalls");
		Integer minDay = (Integer)pi.getSession().createSQLQuery("select min(mapkey) from extendedservice_marketingemails emails inner join extendedservice service on emails.extendedservice_id=service.id where service.serviceid='smart';")
				.addScalar("min",Hibernate.INTEGER)
				.list().get(0);
		pi.close();
		// No SMART marketing emails configured: use a day that matches no marketing email
		int smartDeliveryDate = minDay != null ? minDay : Integer.MIN_VALUE;
		
		return smartDeliveryDate;
	}
	
	/**
	 * Description: This method is to be used as a script. It runs the offer, payment, status, inspector and follow up jobs in turn.
	 * @param args
	 */
	public static void main(String... args){
		// The jobs run in this order inside one try, so an exception in any job is logged and
		// every later job is skipped.
		try{
			sendExtendedServiceOffers();
			sendPaymentNotices();
			updateAccountStatus();
			sendInspectorNotifications();
			sendFollowUpEmails();
			} catch (Exception e){
				log.error(e, e);
		}
	}
	
	/**
	 * There is one pass per service whose active flag is true, and all services share this
	 * session.
	 */
	public static void sendExtendedServiceOffers(){
		PersistenceInterface pi = new PersistenceInterface("recalls");
		List<ExtendedService> extendedServices = (List<ExtendedService>) pi.searchClassByCriteria(ExtendedService.class, getActiveExtendedServicesContraints());
		for (ExtendedService extendedService : extendedServices){
			sendExtendedServiceOffers(pi, extendedService);
		}
		pi.close();
	}
	
	/**
	 * Placeholders are filled in this order: COMPANY_ID from the property's company, then whatever
	 * LeadUtility fills for the property, VIEW_URL when a url is given, and finally SERVICE_ID and
	 * "$EMAIL". With a null property only the last placeholders are set. recipientEmail must not
	 * be null, because String.replace throws NullPointerException on a null replacement.
	 */
	public static String setWildCards(String value, ResidentialProperty property, long serviceId, String recipientEmail, String viewUrl){
		String modifiedString = value;
		if (property != null){
			modifiedString = modifiedString.replace(COMPANY_ID, "" + property.getCompany().getId());
			modifiedString = LeadUtility.setWildCards(modifiedString, property, "", "");
		}
		if (viewUrl != null){
			modifiedString = modifiedString.replace(VIEW_URL, viewUrl);
		}
		modifiedString = modifiedString.replace(SERVICE_ID, "" + serviceId);
		modifiedString = modifiedString.replace("$EMAIL", recipientEmail);
		
		return modifiedString;
	}
	
	/**
	 * Returns true when the property has any account for this service or for the SMART service, so
	 * a SMART sign-up suppresses offers for every other service too. The two ALIAS entries join
	 * the account to its property and its service for the later conditions.
	 */
	private static boolean hasSignedUpForExtendedService(PersistenceInterface pi, long propertyId, long extendedServiceId){
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
		constraints.add(new SearchCriteria("referringProperty","property", SearchCriteria.searchTypes.ALIAS));
		constraints.add(new SearchCriteria("extendedService","extendedService", SearchCriteria.searchTypes.ALIAS));
		constraints.add(new SearchCriteria("referringProperty.id", propertyId, SearchCriteria.searchTypes.EQUALITY));
		// Signed up for this service or for SMART
		constraints.add(new SearchCriteria("or",new SearchCriteria("extendedService.id",extendedServiceId, SearchCriteria.searchTypes.EQUALITY),
												new SearchCriteria("extendedService.serviceId",  SMART_SERVICE_ID, SearchCriteria.searchTypes.EQUALITY),
												SearchCriteria.searchTypes.OR 
												));
		return pi.searchClassByCriteria(ExtendedServiceAccount.class, constraints).size() > 0;
	}
	
	/*
	 * Returns SQL Query that gets IDs of properties that are eligible to receive extended service leads
	 */
	private static String getExtendedServiceEligiblePropertiesQuery(String serviceId, int daysFromExpiration){
		// These are the first and last instants of today, used to match properties whose coverage
		// reaches the given days-from-expiration point today.
		String todayStart = FormatUtility.getDateTimeSQLString(FormatUtility.adjustDateBeginningOfDay(new Date()));
		String todayEnd = FormatUtility.getDateTimeSQLString(FormatUtility.adjustDateEndOfDay(new Date()));
		// Selects properties with a valid product of the service, at companies that offer extended
		// services, where the inspection date plus (duration minus daysFromExpiration) days falls
		// today. Example: a duration of 90 and a daysFromExpiration of 30 match a property
		// inspected 60 days ago.
		String query = "select p.id from newproperties p inner join products prod on p.id=prod.property inner join billablegroups c on c.id=p.company inner join companypreferences cp on cp.id=c.companypreferences_id where cp.offerextendedservices is true and prod.serviceid='" +
				serviceId + "' and prod.valid is true and " +
				"p.inspectiondate + interval '1 days' * (prod.duration - " + daysFromExpiration + ") between '"+ todayStart +"' and '"+ todayEnd +"';";
		return query;
	}
	
	/**
	 * For each marketing email, keyed by days from expiration, finds the properties due for it
	 * today and sends to each one unless a skip rule holds. The rules are tried in order, so an
	 * excluded buyer's agent takes precedence over every other reason.
	 */
	private static void sendExtendedServiceOffers(PersistenceInterface pi, ExtendedService extendedService){
		
		for (Map.Entry<Integer, String> entry : extendedService.getMarketingEmails().entrySet()){
			int daysFromExpiration = entry.getKey();
			
			// The SMART search assumes a fixed 90-day span: key 30 targets properties inspected 90
			// − 30 = 60 days ago, and key 0 targets those inspected 90 days ago. Other services
			// use the product duration in the SQL instead.
			Date targetInspectionDate = new DateTime().minusDays(90 - daysFromExpiration).toDate();
			
			// Condition differs based on whether service is SMART
			boolean isSMARTService = SMART_SERVICE_ID.equals(extendedService.getServiceId());
			// See getExtendedServiceEligiblePropertiesQuery for details
			String sqlQuery = getExtendedServiceEligiblePropertiesQuery(extendedService.getServiceId(), daysFromExpiration);

			// Both the SMART constraints and the SQL are built on every pass, but only the one
			// that matches isSMARTService is run on the next line.
			List<SearchCriteria> smartPropertiesConstraints = getSMARTEligiblePropertiesConstraints(targetInspectionDate);
			
			// SMART has different search constraints than other products
			List<Long> propertyIds = isSMARTService ? pi.searchClassByCriteria(ResidentialProperty.class,smartPropertiesConstraints) : pi.getSession().createSQLQuery(sqlQuery).addScalar("id", Hibernate.LONG).list();
			
			// The ids come either from an id projection or from the native id column, so each
			// property is loaded again by id here.
			for (Long propertyId: propertyIds){
				ResidentialProperty property = DatabaseRoutines.getObjectById(pi, propertyId, ResidentialProperty.class);
				boolean hasSignedUpForExtendedService = hasSignedUpForExtendedService(pi, property.getId(), extendedService.getId());
				long companyId = property.getCompany().getId();
				boolean companyOffersSmart = SMART_ELIGIBLE_COMPANIES.contains(companyId);
				// Buyer's agents are looked up only when the property's buyer's agent email field
				// passes the email check. Otherwise the list is empty and no agent can exclude the
				// property.
				List<Agent> buyersAgents = ValidationUtility.isValidEmail(property.getBuyersAgentEmails()) ? DatabaseRoutines.getAgentsByEmails(pi, SendEmail.getEmailList(property.getBuyersAgentEmails())) : new ArrayList<Agent>();
				boolean isAgentExcluded = isAgentExcluded(buyersAgents);	
				
				if (isAgentExcluded){
					log.error("Property " + property.getId() + " has excluded buyer's agent for service "  + extendedService.getName() + " - " + property.getBuyersAgentEmails());
				} else if (hasSignedUpForExtendedService){
					log.info("Property " + property.getId() + " has signed up for service " + extendedService.getName());
				}
				else if (companyOffersSmart && !isSMARTService && daysFromExpiration == SMART_DELIVERY_DAY){
					// Companies on SMART skip the regular offer whose key equals the first SMART
					// email day, which is when SMART mail starts for them. Example: if the
					// smallest SMART key is 30, a SMART company gets no 30-day regular offer, but
					// its other regular offers still go out.
					log.info("Not sending " + daysFromExpiration + " days from expiration for " + extendedService.getName() + " on SMART company " + companyId);
				}
				else if (isSMARTService && "WA".equalsIgnoreCase(property.getState())){
					// SMART offers are always withheld for properties whose state is WA, in any
					// letter case.
					log.error("Not sending SMART offer for company " + companyId + " in Washington state");
				}
				else{
				sendExtendedServiceOffer(pi, property, extendedService, daysFromExpiration);
				}
			}
			
		}
	}
	
	/**
	 * Returns true as soon as one agent has the exclusion flag; an empty list gives false.
	 */
	private static boolean isAgentExcluded(List<Agent> agents){
		boolean isAgentExcluded = false;
		for (Agent agent : agents){
			if (agent.isExcludeFromExtendedServiceOffers()){
				isAgentExcluded = true;
				break;
			}
		}
		return isAgentExcluded;
	}
	
	public static void sendExtendedServiceOffer(PersistenceInterface pi, ResidentialProperty property, ExtendedService extendedService, int daysFromExpiration){
		// Sends one email per client address on the property. Each recipient gets its own view url
		// and subject, because the url carries the address.
		for (String recipientEmail : SendEmail.getEmailList(property.getClientEmails())){
			// The host for the default base url is the text after the "@" in the service's
			// marketing sender address; an address without "@" makes this throw
			// ArrayIndexOutOfBoundsException.
			String domain = extendedService.getMarketingEmail().split("@")[1];
			String url =getExtendedMarketingServiceEmailUrl(domain, "" + property.getId(), "" + extendedService.getId(), recipientEmail, "" + daysFromExpiration);
			// The body is the HTML of the view page, fetched over HTTP from the url built above.
			String emailBody = HttpUtil.getWebPage(url);
			String subject = setWildCards(extendedService.getMarketingEmailSubject(), property, extendedService.getId(), recipientEmail, url);
			
			// The checks run in this order: empty body, an opt-out for this service or for SMART
			// on this property (keys "<serviceId>-<propertyId>" and "smart-<propertyId>"), then
			// the general no-email list looked up with a null type. Mail is sent only when every
			// check passes.
			if (!ValidationUtility.isValidString(emailBody)){
				log.error("No Data Returned: " + url);
			}
			else if (DatabaseRoutines.getNoSolicitations(pi, extendedService.getServiceId() + "-" + property.getId(), recipientEmail).size() > 0
					|| DatabaseRoutines.getNoSolicitations(pi, "smart" + "-" + property.getId(), recipientEmail).size() > 0) {
				
				log.info("Not Sending " + extendedService.getName() + " Offer " + daysFromExpiration +" to " + recipientEmail + " for property " + property.getId() + " inspected on " + FormatUtility.getDateString(property.getInspectionDate()) + ". Client has opted out");
			} else if (DatabaseRoutines.getNoSolicitations(pi, null, recipientEmail).size() > 0){
				log.info("Not Sending " + extendedService.getName() + " Offer " + daysFromExpiration + " to " + recipientEmail + " for property " + property.getId() + " inspected on " + FormatUtility.getDateString(property.getInspectionDate()) + ". Client is on the no email list.");
			
			}
			
			else{
				log.info("Sending " + extendedService.getName() + " Offer " + daysFromExpiration + " to " + recipientEmail + " for property " + property.getId() + " inspected on " + FormatUtility.getDateString(property.getInspectionDate()) + ".");
				EmailEvent emailEvent = new EmailEvent();
				emailEvent.setEmail(recipientEmail);
				// The event type uses the same "<serviceId>-<propertyId>" form as the opt-out key
				// checked above, so events and opt-outs for one offer share a key.
				emailEvent.setEmailType(extendedService.getServiceId() + "-" + property.getId());
				emailEvent.setEmailUrl(url);
				// The event records the result of the send either way, so a failed send is still
				// stored with sent set to false on the product chosen by getProductForEmailEvent.
				boolean sent = sendEmail(extendedService.getMarketingEmail(),recipientEmail, subject, emailBody);
				emailEvent.setSent(sent);
				getProductForEmailEvent(property, extendedService.getServiceId()).getEmailEvents().add(emailEvent);
			}
		}
	}
	
	/*
	 * this method is used to store the email event for the appropriate property
	 */
	private static Product getProductForEmailEvent(ResidentialProperty property, String serviceId){
		// Picks the product that holds the email event: the one for serviceId if present,
		// otherwise the first present in a fixed fallback order, otherwise the property's first
		// product.
		Product product = null;
		if (property.getProduct(serviceId) != null){
			product = property.getProduct(serviceId);
		} 
		else if (property.getProduct("sewerGuard") != null){
			product = property.getProduct("sewerGuard");
		} 
		else if (property.getProduct("termiteProtection") != null){
			product = property.getProduct("termiteProtection");
		} 
		else if (property.getProduct("moldSafe") != null){
			product = property.getProduct("moldSafe");
		} 
		else if (property.getProduct("radonProtection") != null){
			product = property.getProduct("radonProtection");
		}
		else if (property.getProduct("limitedWarranty") != null){
			product = property.getProduct("limitedWarranty");
		} else if (property.getProduct("recallchek") != null){
			product = property.getProduct("recallchek");
		}
		else{
			// This branch is reached when none of the named products exist; a property with no
			// products makes get(0) throw IndexOutOfBoundsException.
			product = property.getProducts().get(0);
		}
		
		return product;
	}
	
	public static boolean sendEmail(String from, String to, String subject, String body){
		
		// Delegates to the shared SendGrid sender and returns its success flag, which callers
		// store on the EmailEvent.
		return SendSendGridEmail.getInstance().sendEmail(MetAnAgentCampaign.RWS_SENDGRID_PASSWORD, to, from, subject, body);
	}
	
	private static List<SearchCriteria> getSMARTEligiblePropertiesConstraints(Date targetInspectionDate){
		// Selects the ids of properties of SMART-eligible companies inspected on the target day.
		// The PROJECTION entry makes the search return ids rather than entities, which the caller
		// treats as List<Long>.
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
		constraints.add(new SearchCriteria("company","company", SearchCriteria.searchTypes.ALIAS));
		constraints.add(new SearchCriteria("company.id",SMART_ELIGIBLE_COMPANIES, SearchCriteria.searchTypes.IN));
		constraints.add(new SearchCriteria("inspectionDate", FormatUtility.adjustDateBeginningOfDay(targetInspectionDate), FormatUtility.adjustDateEndOfDay(targetInspectionDate), SearchCriteria.searchTypes.DATE));
		constraints.add(new SearchCriteria("id", "id", SearchCriteria.searchTypes.PROJECTION));

		return constraints;
	}
	
	
	private static List<SearchCriteria> getExtendedServiceEligiblePropertiesConstraints(String serviceId, Date targetInspectionDate){
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
		constraints.add(new SearchCriteria("company","company", SearchCriteria.searchTypes.ALIAS));
		constraints.add(new SearchCriteria("company.companyPreferences","companyPreferences", SearchCriteria.searchTypes.ALIAS));
		constraints.add(new SearchCriteria("products","product", SearchCriteria.searchTypes.ALIAS));
		constraints.add(new SearchCriteria("companyPreferences.offerExtendedServices", true, SearchCriteria.searchTypes.EQUALITY));
		constraints.add(new SearchCriteria("inspectionDate", FormatUtility.adjustDateBeginningOfDay(targetInspectionDate), FormatUtility.adjustDateEndOfDay(targetInspectionDate), SearchCriteria.searchTypes.DATE));
		constraints.add(new SearchCriteria("product.serviceId", serviceId, SearchCriteria.searchTypes.EQUALITY));
		constraints.add(new SearchCriteria("product.valid", true, SearchCriteria.searchTypes.EQUALITY));

		return constraints;
	}
	
	private static List<SearchCriteria> getActiveExtendedServicesContraints(){
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
		// Only services whose active flag is true get offers.
		constraints.add(new SearchCriteria("active",true, SearchCriteria.searchTypes.EQUALITY));
		return constraints;
	}
	
	public static void updateAccountStatus(){
		PersistenceInterface pi = new PersistenceInterface("recalls");
		// getActiveAccounts leaves out Inactive accounts, so an account that reaches Inactive is
		// never re-evaluated here.
		List<ExtendedServiceAccount> accounts = (List<ExtendedServiceAccount>) pi.searchClassByCriteria(ExtendedServiceAccount.class, getActiveAccounts());
		for (ExtendedServiceAccount account : accounts){
			String currentStatus = account.getStatus();
			// The checks go from the strongest status down: 60 days past due gives Inactive, 30
			// days gives Past Due, then Late, and otherwise Active. Example: an account 45 days
			// past due fails the 60-day check and passes the 30-day check, so it becomes Past Due.
			if (account.getRecurringBillingProfile().isPastDue(INACTIVE_THRESHOLD)){
				account.setStatus("Inactive");
				// Set Recurring Billing Profile status as well
				account.getRecurringBillingProfile().setStatus("Inactive");
			} else if (account.getRecurringBillingProfile().isPastDue(PAST_DUE_THRESHOLD)){
				account.setStatus("Past Due");
				// Set Recurring Billing Profile status as well
				account.getRecurringBillingProfile().setStatus("Past Due");
			}  else if (account.getRecurringBillingProfile().isLate()) {
				account.setStatus("Late");
				// Set Recurring Billing Profile status as well
				account.getRecurringBillingProfile().setStatus("Late");
			} 
			else {
				account.setStatus("Active");
				// Ensure that the Recurring Billing Profile status remains set to Active as well
				account.getRecurringBillingProfile().setStatus("Active");
				// Only accounts in good standing get their product coverage extended to the next
				// billing date.
				updatePolicyDuration(account);
			} 
			// Only changes of status are logged; the changes themselves are made on entities
			// loaded through pi.
			if (!account.getStatus().equals(currentStatus)){
				log.info("Updating Account Status for " + account.getId() + " from " + currentStatus+ " to " + account.getStatus() + " " + account.getRecurringBillingProfile().getNextBillingDate());
			}
		}
		pi.close();
	}
	
	/*
	 * Descsription: For products that are tied to properties, the length of coverage
	 * needs to be aligned with the length of payments.
	 * This method sets the extended service's product's duration
	 */
	private static void updatePolicyDuration(ExtendedServiceAccount account)
	{
		ResidentialProperty property = account.getReferringProperty();
		// This is null when the account has no referring property or the property has no product
		// for the service. In that case nothing changes, and products that are not claimable are
		// left alone as well.
		Product product = property != null ? property.getProduct(account.getExtendedService().getServiceId()) : null;
		
		if (product != null && product instanceof ClaimableProduct){
			ClaimableProduct claimableProduct = (ClaimableProduct) product;
			// Coverage is the number of days from the start of the inspection day to the next
			// billing date, minus one. Example: a next billing date 90 whole days after the
			// inspection day gives 89. Days.daysBetween counts only whole days.
			int duration = Days.daysBetween(new DateTime(FormatUtility.adjustDateBeginningOfDay(property.getInspectionDate())), new DateTime(account.getRecurringBillingProfile().getNextBillingDate())).getDays() - 1;
			log.info("Setting " + product.getServiceId() + " duration on property " 
					+ property.getId() + " to " + duration + " w/ next billing date of " + account.getRecurringBillingProfile().getNextBillingDate());
			claimableProduct.setDuration(duration);
		}
	}
	
	public static void sendPaymentReceipts(){
		PersistenceInterface pi = new PersistenceInterface("recalls");
		// Finds accounts with an approved transaction dated today, even though the list is named
		// failedPaymentAccounts.
		List<ExtendedServiceAccount> failedPaymentAccounts = (List<ExtendedServiceAccount>) pi.searchClassByCriteria(ExtendedServiceAccount.class, getApprovedTransactionsConstraints(new Date()));
		for (ExtendedServiceAccount account : failedPaymentAccounts){
			ResidentialProperty property = account.getReferringProperty();
			// The last entry of the profile's transaction list is taken as the latest transaction;
			// its id goes into the subject and into the event url.
			Transaction latestTransaction = account.getRecurringBillingProfile().getTransactions().get(account.getRecurringBillingProfile().getTransactions().size() - 1);
			ExtendedService extendedService = account.getExtendedService();
			String subject = "Payment Receipt #" + latestTransaction.getId() +" for " + extendedService.getName();
			// The body gets the account placeholders first and then the transaction placeholders,
			// while the subject is built here directly rather than from a template.
			String body = setWildCards(account, latestTransaction, extendedService.getPaymentReceiptEmail());
			log.info("Sending Payment Receipt " + latestTransaction.getId() + " for account " + account.getId() + " to recipient " + account.getEmail() + " for service " + extendedService.getName());
			// Mail goes from the marketing address to the account email before the property check,
			// so an account with no referring property still gets its receipt and only the event
			// record is skipped.
			boolean sent = SendEmail.sendMandrillHtmlEmail(extendedService.getMarketingEmail(), extendedService.getMarketingEmail(), SendEmail.getEmailList(account.getEmail()),new ArrayList<String>(), subject, body);
			if (property == null){
				log.error("Could not record Payment Receipt email event for account " + account.getId() + ": No Referring Property");
				continue;
			}
			EmailEvent emailEvent = new EmailEvent();
			emailEvent.setEmail(account.getEmail());
			emailEvent.setEmailType(extendedService.getServiceId() + "-" + property.getId());
			emailEvent.setSent(sent);
			// The event url points the view page at the paymentReceipt email for this account and
			// transaction, with the property's client emails as clientEmail.
			emailEvent.setEmailUrl(getExtendedServiceEmailUrl(extendedService.getMarketingEmail().split("@")[1], property.getId(), extendedService.getId(), property.getClientEmails(), "paymentReceipt", account.getId(), latestTransaction.getId()));
			 // The event is added to the property's product for this service.
			 property.getProduct(extendedService.getServiceId()).getEmailEvents().add(emailEvent);
		}
		pi.close();
	}
	
	public static String setWildCards(ExtendedServiceAccount account, String string){
		Map<String, String> wildCards = new HashMap<String,String>();
		// This is the account placeholder map; "$PROPERTY_ID" and POLICY both take the account id,
		// and LeadUtility.setWildCards applies the map to the string.
		wildCards.put("$CLIENT_NAME", account.getFirstName() + " " + account.getLastName());
		wildCards.put("$CLIENT_STREET", account.getStreet());
		wildCards.put("$CLIENT_CITY_STATE_ZIP", account.getCity() + ", " + account.getState() + " " + account.getZipcode());
		// Currently the property ID is the account ID.
		wildCards.put("$PROPERTY_ID", "" + account.getId());
		wildCards.put(POLICY, "" + account.getId());
		wildCards.put(BILLING_PROFILE_ID, "" + account.getRecurringBillingProfile().getId());
		wildCards.put(SERVICE_ID, "" + account.getExtendedService().getId());
		wildCards.put(NEXT_PAYMENT_DATE, FormatUtility.getDateString(account.getRecurringBillingProfile().getNextBillingDate()));
		wildCards.put(AMOUNT, FormatUtility.formatPrice(account.getRecurringBillingProfile().getAmount(), 2));
		wildCards.put(SIGNUP_DATE, FormatUtility.getDateString(account.getDateCreated(), false));
		// Login details only when the account has a user
		if (account.getUser() != null){
			// When the account has no user, USERNAME and PASSWORD are not put in the map, so this
			// pass does not fill them.
			wildCards.put(USERNAME, account.getUser().getUserName());
			wildCards.put(PASSWORD, account.getUser().getPassword());
		}
		return LeadUtility.setWildCards(string, wildCards);
	}
	
	
	/*
	 * Descsription: Sets the account wild cards and then the transaction wild cards.
	 */
	
	public static String setWildCards(ExtendedServiceAccount account, Transaction transaction, String string){
		// Works in two passes: account placeholders first through the two-argument overload, then
		// transaction placeholders on that result. A null transaction fills in an amount of zero
		// and "N/A" for the rest.
		Map<String, String> wildCards = new HashMap<String,String>();
		
		// Set the Account-Specific wild cards
		String formattedString = setWildCards(account, string);
		
		// Set the transaction-specific wild cards 
		if (transaction != null){
			wildCards.put(AMOUNT, FormatUtility.formatPrice(transaction.getAmount(), 2));
			// The masked card number loses its "X" characters, so "XXXXXXXXXXXX1234" becomes
			// "1234"; a null number becomes "N/A".
			wildCards.put(CC_LAST_4, transaction.getCardNumber() != null ? transaction.getCardNumber().replace("X", "") : "N/A");
			wildCards.put(CC_TYPE, transaction.getCardType());
			wildCards.put(PAYMENT_OUTCOME, transaction.getStatus());
		} else{
			wildCards.put(AMOUNT, FormatUtility.formatPrice(0.0F, 2));
			wildCards.put(CC_LAST_4, "N/A");
			wildCards.put(CC_TYPE, "N/A");
			wildCards.put(PAYMENT_OUTCOME, "N/A");

		}
		return LeadUtility.setWildCards(formattedString, wildCards);
	}
	
	/**
	 * Description: This method sends out an email notifying clients of any failed payments made today.
	 */
	public static void sendFailedPaymentNotices(){
		PersistenceInterface pi = new PersistenceInterface("recalls");
		// Finds accounts with a transaction today whose status is one of
		// CreditCardConstants.FAILED_PAYMENT_OUTCOMES.
		List<ExtendedServiceAccount> failedPaymentAccounts = (List<ExtendedServiceAccount>) pi.searchClassByCriteria(ExtendedServiceAccount.class, getFailedTransactionsConstraints(new Date()));
		for (ExtendedServiceAccount account : failedPaymentAccounts){
			ResidentialProperty property = account.getReferringProperty();
			Transaction latestTransaction = account.getRecurringBillingProfile().getTransactions().get(account.getRecurringBillingProfile().getTransactions().size() - 1);
			ExtendedService extendedService = account.getExtendedService();
			// Both the subject and the body come from the service's failed-payment templates,
			// filled with the account and latest-transaction placeholders.
			String subject = setWildCards(account,latestTransaction,account.getExtendedService().getFailedPaymentEmailSubject());
			String body = setWildCards(account, latestTransaction, account.getExtendedService().getFailedPaymentEmail());
			log.info("Sending Failed Payment Notification for account " + account.getId() + " to recipient " + account.getEmail() + " for service " + extendedService.getName());
			// As with receipts, the notice is sent before the property check, so a missing
			// property only skips the event record.
			boolean sent = SendEmail.sendMandrillHtmlEmail(extendedService.getMarketingEmail(), extendedService.getMarketingEmail(), SendEmail.getEmailList(account.getEmail()),new ArrayList<String>(), subject, body);
			if (property == null){
				log.error("Could not record Failed Payment email event for account " + account.getId() + ": No Referring Property");
				continue;
			}
			EmailEvent emailEvent = new EmailEvent();
			emailEvent.setEmail(account.getEmail());
			emailEvent.setEmailType(extendedService.getServiceId() + "-" + property.getId());
			emailEvent.setSent(sent);
			emailEvent.setEmailUrl(getExtendedServiceEmailUrl(extendedService.getMarketingEmail().split("@")[1], property.getId(), extendedService.getId(), property.getClientEmails(), "paymentFailed", account.getId(), latestTransaction.getId()));
			property.getProduct(extendedService.getServiceId()).getEmailEvents().add(emailEvent);
		}
		pi.close();
	}
	
	/**
	 * Description: Retrieves all extended service accounts that are not inactive
	 * @return
	 */
	private static List<SearchCriteria> getActiveAccounts(){
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
		// Every status except "Inactive" counts, including Late and Past Due.
		constraints.add(new SearchCriteria("status", "Inactive", SearchCriteria.searchTypes.INEQUALITY));
		
		return constraints;
	}
	
	/**
	 * Description: Retrieves all extended service accounts with an approved transaction on a specific transactionDate
	 * @param transactionDate
	 * @return
	 */
	private static List<SearchCriteria> getApprovedTransactionsConstraints(Date transactionDate){
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
		constraints.add(new SearchCriteria("recurringBillingProfile","recurringBillingProfile", SearchCriteria.searchTypes.ALIAS));
		constraints.add(new SearchCriteria("recurringBillingProfile.transactions","transaction", SearchCriteria.searchTypes.ALIAS));
		// The date window covers the whole calendar day of transactionDate, from its first instant
		// to its last.
		constraints.add(new SearchCriteria("transaction.transactionDate", FormatUtility.adjustDateBeginningOfDay(transactionDate), FormatUtility.adjustDateEndOfDay(transactionDate), SearchCriteria.searchTypes.DATE));
		constraints.add(new SearchCriteria("transaction.status","Approved", SearchCriteria.searchTypes.EQUALITY));
		return constraints;
	}
	
	/**
	 * Description: Retrieves all extended service accounts with a failed transaction on a specific transactionDate
	 * @param transactionDate
	 * @return
	 */
	private static List<SearchCriteria> getFailedTransactionsConstraints(Date transactionDate){
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
		constraints.add(new SearchCriteria("recurringBillingProfile","recurringBillingProfile", SearchCriteria.searchTypes.ALIAS));
		constraints.add(new SearchCriteria("recurringBillingProfile.transactions","transaction", SearchCriteria.searchTypes.ALIAS));
		constraints.add(new SearchCriteria("transaction.transactionDate", FormatUtility.adjustDateBeginningOfDay(transactionDate), FormatUtility.adjustDateEndOfDay(transactionDate), SearchCriteria.searchTypes.DATE));
		// The outcome list is turned into an array to serve as the values of the IN constraint.
		constraints.add(new SearchCriteria("transaction.status",ConversionUtility.listToArray(CreditCardConstants.FAILED_PAYMENT_OUTCOMES), SearchCriteria.searchTypes.IN));
		return constraints;
	}
	
	public static String getExtendedMarketingServiceEmailUrl(String domain, String propertyId, String serviceId, String clientEmail, String marketingEmailIndex){
		String url = System.getProperty("app.url", "http://" + domain) + "/isg/signup/extendedservices/ViewExtendedServiceEmail?";
		url += "propertyId=" + propertyId + "&";
		url += "serviceFor=" + serviceId + "&";
		url += "clientEmail=" + clientEmail + "&";
		url += "emailType=marketingEmail&";
		url += "marketingEmailIndex=" + marketingEmailIndex;
		return url;
	}
	
	public static String getExtendedServiceEmailUrl(String domain, long propertyId, long serviceId, String clientEmail, String emailType, long accountId, long transactionId){
		// Uses the same base-url rule as the marketing url. emailType names the email (the callers
		// pass paymentReceipt or paymentFailed), and id and transactionId pick the account and
		// transaction.
		String url = System.getProperty("app.url", "http://" + domain) + "/isg/signup/extendedservices/ViewExtendedServiceEmail?";
		url += "propertyId=" + propertyId + "&";
		url += "serviceFor=" + serviceId + "&";
		url += "clientEmail=" + clientEmail + "&";
		url += "emailType=" + emailType + "&";
		url += "id=" + accountId + "&";
		url += "transactionId=" + transactionId;
		return url;
	}
	
	/**
	 * Receipts are sent first, then failed-payment notices, each with its own session.
	 */
	public static void sendPaymentNotices(){
		sendPaymentReceipts();
		sendFailedPaymentNotices();
	}
	
	
	/**
	 * Description: Sends notifications to inspectors
	 */
	public static void sendInspectorNotifications(){
		PersistenceInterface pi = new PersistenceInterface("recalls");
		// Get all extended service accounts created x days ago
		Date targetDate = new DateTime().minusDays(INSPECTOR_NOTIFICATION_DELAY).toDate();
		// Because the window is a single calendar day four days back, an account is matched only
		// by a run made four days after the day it was created.
		List<ExtendedServiceAccount> extendedServiceAccounts = getInspectorNotificationAccounts(pi, targetDate);
		for (ExtendedServiceAccount extendedServiceAccount : extendedServiceAccounts){
			sendInspectorNotification(extendedServiceAccount);
		}
		pi.close();
	}
	
	/**
	 * Description: This method will send a notification email to the company
	 * of the associated property
	 * @param account
	 */
	public static void sendInspectorNotification(ExtendedServiceAccount account){
		ExtendedService extendedService = account.getExtendedService();
		// The company comes from the referring property; when there is none, the method logs and
		// returns.
		BillableGroup company = account.getReferringProperty() != null ? account.getReferringProperty().getCompany() : null;
		String subject = null;
		String body = null;
		
		String recipient = null;
		
		// Make sure that we have a referring property and its corresponding company
		if (company == null){
			log.error("Could not Send Inspector Notification for account " + account.getId() + ": No Referring Property");
			return;
		}
		
		// This also rejects an empty or blank template, which the NOT_NULL search constraint does
		// not exclude.
		if (extendedService.getSignupEmailForInspector() == null || extendedService.getSignupEmailForInspector().trim().length() == 0){
			log.error("Could not Send Inspector Notification for account " + account.getId() + ": No Signup Email Set");
			return;
		}
		
		// The mail goes to the company's email, with a subject and body that use account
		// placeholders only.
		recipient = company.getEmail();
		subject = setWildCards(account,extendedService.getSignupEmailSubjectForInspector());
		body = setWildCards(account, extendedService.getSignupEmailForInspector());
		
		log.info("Sending Inspector Notification to " + recipient + " for account " + account.getId());
		SendEmail.sendMandrillHtmlEmail("info@sender.example", "info@sender.example", SendEmail.getEmailList(recipient),new ArrayList<String>(), subject, body);
	}
	
	/**
	 * Description: Retrieves accounts that need to have an internal notification sent to their inspectors 
	 * @param pi
	 * @param targetDate
	 * @return
	 */
	private static List<ExtendedServiceAccount> getInspectorNotificationAccounts(PersistenceInterface pi, Date targetDate){
		List<ExtendedServiceAccount> extendedServiceAccounts = null;
		
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
		constraints.add(new SearchCriteria("extendedService","extendedService", SearchCriteria.searchTypes.ALIAS));
		// Selects only accounts whose service has an inspector sign-up template and that were
		// created on the target day.
		constraints.add(new SearchCriteria("extendedService.signupEmailForInspector","extendedService.signupEmailForInspector", SearchCriteria.searchTypes.NOT_NULL));
		constraints.add(new SearchCriteria("dateCreated", FormatUtility.adjustDateBeginningOfDay(targetDate), FormatUtility.adjustDateEndOfDay(targetDate), SearchCriteria.searchTypes.DATE));
		extendedServiceAccounts = (List<ExtendedServiceAccount>) pi.searchClassByCriteria(ExtendedServiceAccount.class, constraints);
		
		return extendedServiceAccounts;
	}
	
	/**
	 * Description: Will send out the active follow up emails to consumers
	 */
	public static void sendFollowUpEmails(){
		PersistenceInterface pi = new PersistenceInterface("recalls");
		// Only follow-up emails whose active flag is true are processed, all sharing this session.
		List<FollowUpEmail> followUpEmails =  pi.getSession().createCriteria(FollowUpEmail.class).add(Restrictions.eq("active", true)).list();
		
		for (FollowUpEmail followUpEmail : followUpEmails){
			sendFollowUpEmail(pi, followUpEmail);
		}
		
		pi.close();
	}
	
	/**
	 * Description: This method will send a follow up email
	 * to clients based on criteria of the follow up email
	 */
	private static void sendFollowUpEmail(PersistenceInterface pi, FollowUpEmail followUpEmail){
		// A null query means the method or strategy is not supported; getFollowUpEmailQuery has
		// already logged it.
		String followUpQuery = getFollowUpEmailQuery(followUpEmail);
		// Invalid method or strategy, already logged
		if (followUpQuery == null){
			return;
		}
		List<Object[]> eligibleAccounts = pi.getSession().createSQLQuery(followUpQuery).list();
		for (Object[] eligibleAccount : eligibleAccounts){
			// Each row holds the account id, the approved-payment count and the last approved
			// date; the native query returns the id as BigInteger, which this cast depends on.
			long accountId = ((BigInteger)eligibleAccount[0]).longValue(); 
			ExtendedServiceAccount account = DatabaseRoutines.getObjectById(pi, accountId, ExtendedServiceAccount.class);
			log.info("Sending Follow Up Email "+ followUpEmail.getDescription() + " to " + eligibleAccount[0] + "\t" + eligibleAccount[1] +"\t" + eligibleAccount[2] + "\t" + account.getExtendedService().getName());
			String recipient = account.getEmail();
			// Follow-ups use account placeholders only and go to the account's email.
			String subject = setWildCards(account, followUpEmail.getSubject());
			String body = setWildCards(account, followUpEmail.getBody());
			SendEmail.sendMandrillHtmlEmail("info@sender.example", "info@sender.example", SendEmail.getEmailList(recipient),new ArrayList<String>(), subject, body);
		}
	}
	
	
	/**
	 * Description: Only the "Payment" method with the "Recurring" strategy is supported:
	 * 				it follows up every N times an approved payment has been made.
	 * 				Returns null for any other method or strategy.
	 * @param followUpEmail
	 * @return
	 */
	private static String getFollowUpEmailQuery(FollowUpEmail followUpEmail){
		String query = null;
		if ("Payment".equals(followUpEmail.getFollowUpMethod())){
			if ("Recurring".equals(followUpEmail.getFollowUpStrategy())){
				// The window is the whole day followUpDelay days ago. Example: a delay of 3 means
				// the latest approved payment must fall on the day three days back.
				Date startDate = FormatUtility.adjustDateBeginningOfDay(new DateTime().minusDays(followUpEmail.getFollowUpDelay()).toDate());
				Date endDate = FormatUtility.adjustDateEndOfDay(startDate);
				// Groups the approved transactions of each account of this service and keeps
				// accounts whose count is a multiple of followUpIncrement and whose latest
				// approved payment falls in the window. Example: an increment of 3 selects
				// accounts at 3, 6 and 9 approved payments. "%%" yields a literal modulo sign
				// through String.format.
				query = String.format("select account.id, count(transaction.id), max(transaction.transactiondate) " +
						// The following joins extendedserviceaccounts and recurring billing profiles based on recurring_billingprofile_ids
						"from extendedserviceaccount account " + 
						"inner join recurringbillingprofile profile on profile.id=account.recurringbillingprofile_id " +
						// The following joins transasctions with its corresponding recurringbilling profile 
						"inner join recurringbillingprofile_transaction pt on profile.id=pt.recurringbillingprofile_id " +
						// The following joins transaction ids in the previous join with the id field of the Transaction table
						"inner join transaction transaction on transaction.id=pt.transactions_id " +
						"where transaction.status='Approved' and account.extendedservice_id = %d " + 
						"group by account.id having count(transaction.id) %% %d = 0 and max(transaction.transactiondate) between %s and %s", followUpEmail.getExtendedService().getId() , followUpEmail.getFollowUpIncrement(), "'"+FormatUtility.getDateTimeSQLString(startDate)+"'", "'"+ FormatUtility.getDateTimeSQLString(endDate) +"'");
				log.info("Follow Up Email Query: " + query);
			} else {
				log.error("Invalid Follow Up Email Strategy " + followUpEmail.getFollowUpStrategy() + " on " + followUpEmail.getId());
			}
		} else {
			log.error("Invalid Follow Up Email Method " + followUpEmail.getFollowUpMethod() + " on "  + followUpEmail.getId());
		}
		return query;
	}
}
