/*
 * Runs a contractor-network email campaign. It finds home buyers whose inspection fell a set
 * number of days ago and checks whether their property lies in the service area of a billable
 * company's active referred contractors. Those buyers are emailed a contractor or insurance
 * quote-request invitation. The class also emails registration invitations and newsletter-ad
 * notices to contractors, and delivers pending quote requests to contractors by email or API. Each
 * email follows the same path: build a parameter map, fetch the rendered HTML from a template URL,
 * send it, then record an EmailEvent with its links on a product, referral or quote request. Batch
 * jobs each open a "recalls" PersistenceInterface and close it in a finally block, and zip-code
 * coordinates are shared through a static, lock-guarded cache.
 */
package net.telrenor.campaigns;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.telrenor.controllers.recallchek.EmailController;
import net.telrenor.data.EmailEvent;
import net.telrenor.data.EmailEventLink;
import net.telrenor.data.EmailEventLinkEmail;
import net.telrenor.data.ResidentialProperty;
import net.telrenor.data.Zipcode;
import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.company.contractors.ContractorReferral;
import net.telrenor.data.contractors.Contractor;
import net.telrenor.data.contractors.ContractorServiceArea;
import net.telrenor.data.contractors.QuoteRequest;
import net.telrenor.data.export.recallchek.SendEmail;
import net.telrenor.data.products.Product;
import net.telrenor.integrations.occ.cms.OCCCMSSynchronizations;
import net.telrenor.util.DatabaseRoutines;
import net.rws.common.FormatUtility;
import net.rws.common.ValidationUtility;
import net.rws.common.data.PersistenceInterface;
import net.rws.common.data.google.GeoCodeResponse;
import net.rws.common.util.HttpUtil;
import net.rws.common.util.MapUtility;
import net.rws.common.util.SearchCriteria;

import org.apache.log4j.Logger;
import org.hibernate.Hibernate;
import org.joda.time.DateTime;

public class ContractorNetworkCampaign {

	private static Logger log = Logger.getLogger(ContractorNetworkCampaign.class);
	
	/**
	 * Template URLs are built once at class load from the app.url system property, falling back to
	 * a default host when it is unset, so changing the property later has no effect on them.
	 */
	private static final String CONTRACTOR_REGISTRATION_EMAIL_URL =
		System.getProperty("app.url", "http://homeservices.example") + "/app/emails/cms/ContractorRegistration.jsp";
	private static final String CONTRACTOR_DECLINE_URL = "";
	private static final String CONTRACTOR_REGISTRATION_LINK =
		"http://portal.vendornetwork.example/landing/contractor/register.xhtml?";
	private static final String COMPANY_LOGO_LINK = "https://homeservices.example/ShowLogo?";
	public static final String CONTRACTOR_COMPANY_NAME = "contractorCompanyName";
	public static final String CONTRACTOR_CONTACT_NAME = "contractorContactName";
	public static final String REGISTRATION_LINK = "registrationLink";
	private static final String HOME_BUYER_QUOTE_REQUEST_EMAIL_LINK =
		System.getProperty("app.url", "http://homeservices.example") + "/app/emails/cms/QuoteRequest.jsp";
	private static final String HOME_BUYER_INSURANCE_QUOTE_REQUEST_INSPECTION_EMAIL_LINK =
		System.getProperty("app.url", "http://homeservices.example") + "/app/emails/cms/InsuranceQuoteRequestInspection.jsp";
	private static final String HOME_BUYER_INSURANCE_QUOTE_REQUEST_ANNUAL_EMAIL_LINK =
		System.getProperty("app.url", "http://homeservices.example") + "/app/emails/cms/InsuranceQuoteRequestAnniversary.jsp";
	private static final String NEWSLETTER_AD_UPLOAD_NOTIFICATION_EMAIL_LINK =
		System.getProperty("app.url", "http://portal.vendornetwork.example") + "/emails/cms/contractor/NewsletterAdUploadNotification.jsp";
	
	/**
	 * Quote-request landing pages; getQuoteRequestLink appends the property, company and
	 * requesting-party query parameters after the trailing '?'.
	 */
	public static final String CONTRACTOR_QUOTE_REQUEST_LINK =
		"https://portal.vendornetwork.example/landing/contractor/quoterequest.xhtml?";
	public static final String INSURANCE_QUOTE_REQUEST_LINK =
		"https://portal.vendornetwork.example/landing/contractor/insurancequoterequest.xhtml?";
	/**
	 * Description strings stored on each EmailEvent; sendHomeBuyerQuoteRequestEmailByEmailType
	 * also compares its emailType argument against the quote-request ones.
	 */
	public static final String EMAIL_DESCRIPTION_REGISTRATION = "Registration";
	public static final String EMAIL_DESCRIPTION_QUOTE_REQUEST = "Quote Request";
	public static final String EMAIL_DESCRIPTION_INSURANCE_QUOTE_REQUEST =
		"Insurance Quote Request";
	public static final String EMAIL_DESCRIPTION_GRAPHIC_UPLOAD = "Graphic Upload";
	public static final String EMAIL_DESCRIPTION_BILLING_PAYMENT_PROCESSED =
		"Billing - Payment Processed";
	public static final String EMAIL_DESCRIPTION_BILLING_PAYMENT_FAILED =
		"Billing - Payment Failed";
	
	/**
	 * A company only takes part in the home-buyer campaign for a contractor type when it has at
	 * least this many active referrals of that type, enforced by the HAVING clause in
	 * getContractorNetworkCompaniesByType.
	 */
	private static final int REQUIRED_ACTIVE_CONTRACTORS = 5;
	
	/**
	 * Days between the inspection date and the day the matching email goes out; each value selects
	 * the single calendar day of inspections a run picks up.
	 */
	private static final int EMAIL_DELAY_HOME_BUYER_CONTRACTOR_QUOTE_REQUEST = 10;
	private static final int EMAIL_DELAY_HOME_BUYER_INSURANCE_QUOTE_REQUEST = 2;
	private static final int EMAIL_DELAY_HOME_BUYER_INSURANCE_QUOTE_REQUEST_ANNUAL = 365;
	
	private static final String CONTRACTOR_QUOTE_REQUEST_EMAIL =
		System.getProperty("app.url", "http://portal.vendornetwork.example") + "/email/cms/contractor/QuoteRequestEmail?";
	private static ContractorNetworkCampaign instance = null;
	/**
	 * Zip codes keyed by their string, shared by all threads and sessions and never evicted; every
	 * read and write happens inside synchronized(zipCodeCacheLock).
	 */
	private static Map<String, Zipcode> zipCodeCache = new HashMap<String, Zipcode>();
	private static Object zipCodeCacheLock = new Object();
	/**
	 * Filled once during class initialization by a database query, so a failure there stops the
	 * class from loading at all.
	 */
	public static Map<String, Long> serviceCategoryIdsByServiceCode =
			initializeServiceCategoryIdsByServiceCode();
	
	private static final String MAIN_OPTION_DELIVER_QUOTE_REQUESTS = "deliverQuoteRequests";
	private static final String MAIN_OPTION_SEND_OFFERS = "sendOffers";
	private static final String MAIN_OPTION_SYNCH_SERVICE_AREAS = "synchServiceAreas";
	
	public static final String INSURANCE_COMPANY_NAMES = "insuranceCompanyNames";
	
	/**
	 * Only the contractor with this id has an API delivery route in deliverQuoteRequestByAPI.
	 */
	private static final long OCC_CONTRACTOR_ID = 494234662;
	
	private ContractorNetworkCampaign() {
		
	}
	
	/**
	 * Created on first call; the instance holds no state of its own, so all work shares the static
	 * fields.
	 */
	public static ContractorNetworkCampaign getInstance() {
		if (instance == null) {
			instance = new ContractorNetworkCampaign();
		}
		return instance;
	}
	
	/**
	 * Each recognised option runs its job, in the fixed order deliver, offers, synch, and several
	 * can be combined; unknown arguments are ignored. Everything sits in one try, so an exception
	 * in one job is logged and the later jobs do not run.
	 */
	public static void main(String ... args) {
		try {
			if (Arrays.asList(args).contains(MAIN_OPTION_DELIVER_QUOTE_REQUESTS)) {
				log.info("Delivering Quote Requests");
				getInstance().deliverQuoteRequests();
			}
			if (Arrays.asList(args).contains(MAIN_OPTION_SEND_OFFERS)) {
				log.info("Sending Offers");
				getInstance().sendHomeBuyerQuoteRequests();
				OCCHailDamageCampaign.getInstance().runCampaigns();
			}
			if (Arrays.asList(args).contains(MAIN_OPTION_SYNCH_SERVICE_AREAS)) {
				log.info("Synchronizing Servicve Areas");
				getInstance().synchronizeBulkVendorServiceAreas();
			}
		} catch (Exception e) {
			log.error(e, e);
		}
	}

	/**
	 * Three passes: contractor offers 10 days after inspection, insurance offers 2 days after, and
	 * the sequence-2 insurance anniversary offer 365 days after; sequence only decides which
	 * insurance template is used.
	 */
	public void sendHomeBuyerQuoteRequests() {
		sendHomeBuyerQuoteRequests("Contractor", 1, EMAIL_DELAY_HOME_BUYER_CONTRACTOR_QUOTE_REQUEST);
		sendHomeBuyerQuoteRequests("Insurance Provider", 1,
				EMAIL_DELAY_HOME_BUYER_INSURANCE_QUOTE_REQUEST);
		sendHomeBuyerQuoteRequests("Insurance Provider", 2,
				EMAIL_DELAY_HOME_BUYER_INSURANCE_QUOTE_REQUEST_ANNUAL);
	}
	
	/**
	 * The company list is read in the first session and then iterated while each company is
	 * processed in a session of its own. The finally block closes whichever session is open last,
	 * including the one opened after the final company.
	 */
	private void sendHomeBuyerQuoteRequests(String type, int sequence, int emailDelay) {
		PersistenceInterface pi = null;
		List<Long> companyIds = null;
		try {
			pi = new PersistenceInterface("recalls");
			companyIds = getContractorNetworkCompaniesByType(pi, type);
			for (Long companyId : companyIds) {
				log.info("Sending homebuyer " + type + " requequest for company " + companyId);
				sendHomeBuyerQuoteRequests(pi, type, sequence, emailDelay, companyId);
				// fresh session for each company
				pi.close();
				pi = new PersistenceInterface("recalls");
			}
		} finally {
			if (pi != null) {
				pi.close();
			}
		}
	}
	
	
	/**
	 * Native SQL returning companies with at least REQUIRED_ACTIVE_CONTRACTORS referrals of status
	 * 'Active' whose contractor has the given type; a company with 5 such referrals qualifies, one
	 * with 4 does not. addScalar with Hibernate.LONG makes the list elements Long.
	 */
	private List<Long> getContractorNetworkCompaniesByType(PersistenceInterface pi, String type) {
		String query = "select distinct(company_id) from contractorreferral cr inner join contractor c " +
				"on c.id=cr.contractor_id where status='Active' " +
				"and c.type='" + type + "' group by 1 having count(cr.id) >= " + REQUIRED_ACTIVE_CONTRACTORS;
		List<Long> companyIds = pi.getSession().createSQLQuery(query).addScalar("company_id",
				Hibernate.LONG).list();		
		return companyIds;
	}	
	
	/**
	 * Referrals are loaded once per company and reused for every property; a property gets the
	 * email only if at least one of them covers it, and an empty property list sends nothing.
	 */
	private void sendHomeBuyerQuoteRequests(PersistenceInterface pi, String type, int sequence,
			int emailDelay, long companyId) {		
		List<SearchCriteria> constraints = getHomeBuyerQuoteRequestConstraints(companyId, emailDelay);
		List<ResidentialProperty> properties = pi.searchClassByCriteria(ResidentialProperty.class, constraints);
		List<ContractorReferral> contractorReferrals = getActiveContractorReferrals(pi, type, companyId);
		for (ResidentialProperty property : properties) {
			boolean inServiceArea = isInContractorServiceArea(pi, property, contractorReferrals);
			log.info("Sending " + type + " quote request for property " + property.getId() +
					" in service area " + inServiceArea);
			if (inServiceArea) {
				sendHomeBuyerQuoteRequestEmail(property, type, sequence, contractorReferrals);
			}
		}
	}

	/**
	 * Walks the referral contractor's service areas in order and stops at the first that contains
	 * the property; a contractor with no service areas yields false. Each area's centre comes from
	 * initializeZipCode, which may hit the database or geocode on a cache miss.
	 */
	public boolean isInContractorServiceArea(PersistenceInterface pi, ResidentialProperty property, ContractorReferral referral) {
		String locationLatitude = property.getLatitude();
		String locationLongitude = property.getLongitude();
		String locationZipCode = property.getZipcode();
		boolean isInServiceArea = false;

		for (ContractorServiceArea serviceArea : referral.getContractor().getSettings().getServiceArea()) {
			Zipcode zipCode = initializeZipCode(pi, serviceArea.getZipCode());
			String serviceAreaLatitude = zipCode.getLatitude();
			String serviceAreaLongitude = zipCode.getLongitude();
			isInServiceArea = isLocationInServiceArea(locationZipCode, locationLatitude,
					locationLongitude, serviceArea.getZipCode(), serviceAreaLatitude,
					serviceAreaLongitude, serviceArea.getRadius());
			if (isInServiceArea) {
				break;
			}
		}
		
		return isInServiceArea;
	}

	/**
	 * An exact zip match wins without coordinates, e.g. property 12345 and area 12345 return true
	 * at once. Otherwise all four coordinate strings must pass isValidString and the MapUtility
	 * distance must be at most serviceRadius; a non-numeric string makes Double.parseDouble throw
	 * NumberFormatException. A null location zip leaves only the coordinate test.
	 */
	public static boolean isLocationInServiceArea(String locationZipCode,
			String locationLatitude, String locationLongitude, String serviceAreaZipCode,
			String serviceAreaLatitude, String serviceAreaLongitude, int serviceRadius) {
		boolean isInServiceArea = false;
		
		if (locationZipCode != null && locationZipCode.equals(serviceAreaZipCode)) {
				isInServiceArea = true;
		} else if (ValidationUtility.isValidString(locationLatitude) &&
				ValidationUtility.isValidString(locationLongitude) &&
				ValidationUtility.isValidString(serviceAreaLatitude) &&
				ValidationUtility.isValidString(serviceAreaLongitude) &&
				MapUtility.getDistanceFromCoordinates(
				Double.parseDouble(locationLatitude),
				Double.parseDouble(locationLongitude),
				Double.parseDouble(serviceAreaLatitude),
				Double.parseDouble(serviceAreaLongitude), false) <= serviceRadius) {
			isInServiceArea = true;
		}
		return isInServiceArea;
	}
	
	/**
	 * True as soon as any referral covers the property; an empty list gives false.
	 */
	public boolean isInContractorServiceArea(PersistenceInterface pi,
			ResidentialProperty property, List<ContractorReferral> referrals) {
		boolean isInServiceArea = false;
		for (ContractorReferral referral : referrals) {				
			if (isInContractorServiceArea(pi, property, referral)) {
				isInServiceArea = true;
				break;
			}
		}
		return isInServiceArea;
	}	
	
	/**
	 * Lookup order is cache, then database, then a newly saved Zipcode row when the database has
	 * none. An entry still lacking latitude or longitude is geocoded on every call, even when
	 * cached, and the result is written into that same object. All of it, including the remote
	 * geocode call, runs while holding the lock, so concurrent callers wait.
	 */
	public static Zipcode initializeZipCode(PersistenceInterface pi, String zipCodeString) {
		Zipcode zipCode = null;
		synchronized (zipCodeCacheLock) {
			zipCode = zipCodeCache.containsKey(zipCodeString) ? zipCodeCache.get(zipCodeString) :
				DatabaseRoutines.getZipcode(pi, zipCodeString);		
			if (zipCode == null) {
				zipCode = new Zipcode(zipCodeString);
				pi.save(zipCode);
			}
			if (!ValidationUtility.isValidString(zipCode.getLatitude()) ||
					!ValidationUtility.isValidString(zipCode.getLongitude())) {
				geoCodeZipCode(zipCode);
			}
			zipCodeCache.put(zipCodeString, zipCode);
		}
		return zipCode;
	}
	
	/**
	 * Coordinates are taken from the first result and only when the status is "OK"; otherwise the
	 * zip code keeps its missing coordinates and isLocationInServiceArea can only match it by
	 * exact zip.
	 */
	private static void geoCodeZipCode(Zipcode zipCode) {
		GeoCodeResponse geoCodeResponse = MapUtility.geoCodeAddress(zipCode.getZipcode());
		if (geoCodeResponse != null && "OK".equals(geoCodeResponse.getStatus())) {
			zipCode.setLatitude(Double.toString(
					geoCodeResponse.getResults()[0].getGeometry().getLocation().getLat()));
			zipCode.setLongitude(Double.toString(
					geoCodeResponse.getResults()[0].getGeometry().getLocation().getLng()));
		} 
	}	

	/**
	 * The ALIAS entries let the later criteria refer to company.id, contractor.type and
	 * contractor.companyName. Results are ordered by contractor company name, then referral
	 * creation date, and that order becomes the order of names in the insurance email.
	 */
	private List<ContractorReferral> getActiveContractorReferrals(PersistenceInterface pi,
			String type, long companyId) {
		List<ContractorReferral> contractorReferrals = null;
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
		constraints.add(new SearchCriteria("company", "company", SearchCriteria.searchTypes.ALIAS));
		constraints.add(new SearchCriteria("contractor", "contractor",
				SearchCriteria.searchTypes.ALIAS));
		constraints.add(new SearchCriteria("contractor.settings", "settings",
				SearchCriteria.searchTypes.ALIAS));
		constraints.add(new SearchCriteria("company.id", companyId,
				SearchCriteria.searchTypes.EQUALITY));
		constraints.add(new SearchCriteria("contractor.type", type,
				SearchCriteria.searchTypes.EQUALITY));
		constraints.add(new SearchCriteria("status", "Active",
				SearchCriteria.searchTypes.EQUALITY));
		constraints.add(new SearchCriteria("contractor.companyName", "ASC", SearchCriteria.searchTypes.ORDER_BY));
		constraints.add(new SearchCriteria("dateCreated", "ASC", SearchCriteria.searchTypes.ORDER_BY));		
		contractorReferrals = pi.searchClassByCriteria(ContractorReferral.class, constraints);		
		return contractorReferrals;
	}

	/**
	 * The window is one calendar day: the start of the day emailDelay days back to the end of that
	 * same day. With emailDelay 2 on a run on the 20th, only properties inspected on the 18th
	 * match. Properties must also belong to the company, be for a buyer, have client emails and
	 * carry a product whose serviceId is in getApplicableServiceIds.
	 */
	public List<SearchCriteria> getHomeBuyerQuoteRequestConstraints(long companyId, int emailDelay) {
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
		Date startDate = FormatUtility.adjustDateBeginningOfDay(
				new DateTime().minusDays(emailDelay).toDate());
		Date endDate = FormatUtility.adjustDateEndOfDay(startDate);
		constraints.add(new SearchCriteria("company", "company", SearchCriteria.searchTypes.ALIAS));
		constraints.add(new SearchCriteria("products", "product", SearchCriteria.searchTypes.ALIAS));
		constraints.add(new SearchCriteria("company.id", companyId, SearchCriteria.searchTypes.EQUALITY));
		constraints.add(new SearchCriteria("forBuyer", true, SearchCriteria.searchTypes.EQUALITY));
		constraints.add(new SearchCriteria("clientEmails", "clientEmails", SearchCriteria.searchTypes.NOT_NULL));
		constraints.add(new SearchCriteria("product.serviceId", getApplicableServiceIds(),
				SearchCriteria.searchTypes.IN));		
		constraints.add(new SearchCriteria("inspectionDate", startDate, endDate,
				SearchCriteria.searchTypes.DATE));
		return constraints;
	}
	
	/**
	 * Built fresh on each call; the strings are matched against product.serviceId through an IN
	 * criterion.
	 */
	private List<String> getApplicableServiceIds() {
		List<String> applicableServiceIds = new ArrayList<String>();
		applicableServiceIds.add("limitedWarranty");
		applicableServiceIds.add("termiteProtection");
		applicableServiceIds.add("sewerGuard");
		applicableServiceIds.add("recallchek");
		applicableServiceIds.add("radonProtection");
		applicableServiceIds.add("moldSafe");
		applicableServiceIds.add("nxtStructuralWarranty");
		applicableServiceIds.add("inspectionLead");
		applicableServiceIds.add("roofProtectionPlan");
		applicableServiceIds.add("buyBackGuarantee");
		return applicableServiceIds;
	}
	
	/**
	 * Sends one email for a single property on demand, without a service-area check. The insurance
	 * variant always uses the inspection template and loads the property company's active
	 * insurance referrals; any other emailType sends nothing.
	 */
	public void sendHomeBuyerQuoteRequestEmailByEmailType(PersistenceInterface pi, ResidentialProperty property, String emailType) {
		if (EMAIL_DESCRIPTION_INSURANCE_QUOTE_REQUEST.equals(emailType)) {
			List<ContractorReferral> contractorReferrals = getActiveContractorReferrals(pi, "Insurance Provider", property.getCompany().getId());
			sendHomeBuyerInsuranceQuoteRequestEmail(HOME_BUYER_INSURANCE_QUOTE_REQUEST_INSPECTION_EMAIL_LINK, property, contractorReferrals);
		} else if (EMAIL_DESCRIPTION_QUOTE_REQUEST.equals(emailType)) {
			sendHomeBuyerContractorQuoteRequestEmail(property);
		}	
	}
	
	/**
	 * Only "Contractor" and "Insurance Provider" are handled; sequence 1 picks the inspection
	 * template and any other sequence the anniversary one. contractorReferrals feed only the
	 * insurance company names.
	 */
	public void sendHomeBuyerQuoteRequestEmail(ResidentialProperty property, String type,
			int sequence, List<ContractorReferral> contractorReferrals) {
		if ("Contractor".equals(type)) {
			sendHomeBuyerContractorQuoteRequestEmail(property);
		} else if ("Insurance Provider".equals(type)) {
			if (sequence == 1) {
				sendHomeBuyerInsuranceQuoteRequestEmail(HOME_BUYER_INSURANCE_QUOTE_REQUEST_INSPECTION_EMAIL_LINK, property, contractorReferrals);
			} else {
				sendHomeBuyerInsuranceQuoteRequestEmail(HOME_BUYER_INSURANCE_QUOTE_REQUEST_ANNUAL_EMAIL_LINK, property, contractorReferrals);
			}
		}
	}

	/**
	 * The template is fetched before the product check, so a property with no product still costs
	 * a page request but sends and records nothing.
	 */
	private void sendHomeBuyerInsuranceQuoteRequestEmail(String emailLink,
			ResidentialProperty property, List<ContractorReferral> contractorReferrals) {
		Product productForEmailEvent = getProductForEmailEvent(property);
		String recipients = property.getClientEmails();
		BillableGroup company = property.getCompany();
		String subject = "Request homeowners insurance quote for " + property.getStreet(); 		
		Map<String, String> nvps = getInsuranceQuoteRequestEmailNVPS(property, "Home Buyer", contractorReferrals);
		EmailEventLink emailEventLink = new EmailEventLink(nvps.get(REGISTRATION_LINK),
				REGISTRATION_LINK);
		
		EmailEventLink companyLogoLink = nvps.containsKey("companyLogo") ? 
				new EmailEventLink(nvps.get("companyLogo"), "companyLogo",
				true) : null;
		
		String url = null;
		String content = null;
		// The parameter is replaced by the EmailEventLink's own getLink value, so the rendered
		// email carries the same link that is stored with the event.
		nvps.put(REGISTRATION_LINK, emailEventLink.getLink());
		if (companyLogoLink != null) {
			nvps.put("companyLogo", companyLogoLink.getLink());
		}
		url = emailLink + HttpUtil.getParameterString(nvps);
		content = HttpUtil.getWebPage(url);
		// An empty fetch result is only logged; no email goes out and no EmailEvent is recorded.
		if (!ValidationUtility.isValidString(content)) {
			log.error("Failed to retrieve content from " + url);
		} else if (productForEmailEvent == null) {
			log.warn("No 'Product for EmailEvent' located for property " + property.getId() +
					". Not sending Quote Request Offer");
		} else {
			// The EmailEvent is created even when sending fails, with sent false, so a failed
			// attempt is still recorded on the product.
			boolean sent = SendEmail.sendMandrillHtmlEmail("info@mailer.example", "info@mailer.example",
					SendEmail.getEmailList(recipients), new ArrayList<>(), subject, content);				
			EmailEvent emailEvent = new EmailEvent(recipients, "Contractor Network", sent, url);
			emailEventLink.setEmailEvent(emailEvent);
			emailEvent.getLinks().add(emailEventLink);
			emailEvent.setDescription(EMAIL_DESCRIPTION_INSURANCE_QUOTE_REQUEST);
			if (companyLogoLink != null) {
				emailEvent.getLinks().add(companyLogoLink);
				companyLogoLink.setEmailEvent(emailEvent);
			}
			log.info("Sent Contractor Network Home Buyer Insurance Quote Request Email from url: "+url);
			
			if (productForEmailEvent != null) {
				productForEmailEvent.getEmailEvents().add(emailEvent);
			} else {
				log.error("Could not locate product for contractor network email event for property " + property.getId());
			}
		}			
	}
	
	/**
	 * Here recipients must pass isValidEmail before anything is sent, and the product is looked up
	 * after sending; without a product the event is only logged, not attached anywhere.
	 */
	private void sendHomeBuyerContractorQuoteRequestEmail(ResidentialProperty property) {
		String recipients = property.getClientEmails();
		BillableGroup company = property.getCompany();
		String subject = "Get Free Repair Quotes for " + property.getStreet(); 
		Map<String, String> nvps = getContractorQuoteRequestEmailNVPS(property, "Home Buyer");            
		EmailEventLink emailEventLink = new EmailEventLink(nvps.get(REGISTRATION_LINK),
				REGISTRATION_LINK);
		
		EmailEventLink companyLogoLink = nvps.containsKey("companyLogo") ? 
				new EmailEventLink(nvps.get("companyLogo"), "companyLogo",
				true) : null;
		
		String url = null;
		String content = null;
		nvps.put(REGISTRATION_LINK, emailEventLink.getLink());
		if (companyLogoLink != null) {
			nvps.put("companyLogo", companyLogoLink.getLink());
		}				
		
		url = HOME_BUYER_QUOTE_REQUEST_EMAIL_LINK +
				HttpUtil.getParameterString(nvps);
		content = HttpUtil.getWebPage(url);
		if (!ValidationUtility.isValidString(content)) {
			log.error("Failed to retrieve content from " + url);
		} else {
			if (ValidationUtility.isValidEmail(recipients)) {
				boolean sent = SendEmail.sendMandrillHtmlEmail("info@mailer.example", "info@mailer.example",
						SendEmail.getEmailList(recipients), new ArrayList<>(), subject, content);
				EmailEvent emailEvent = new EmailEvent(recipients, "Contractor Network", sent, url);
				Product productForEmailEvent = null;
				emailEventLink.setEmailEvent(emailEvent);
				emailEvent.getLinks().add(emailEventLink);
				emailEvent.setDescription(EMAIL_DESCRIPTION_QUOTE_REQUEST);
				if (companyLogoLink != null) {
					emailEvent.getLinks().add(companyLogoLink);
					companyLogoLink.setEmailEvent(emailEvent);
				}
				productForEmailEvent = getProductForEmailEvent(property);
				log.info("Sent Contractor Network Home Buyer Quote Request Email from url: " + url);
				
				if (productForEmailEvent != null) {
					productForEmailEvent.getEmailEvents().add(emailEvent);
				} else {
					log.error("Could not locate product for contractor network email event for property " + property.getId());
				}
			}
		}		
	}
	
	/**
	 * Fallback order: the product EmailController picks for policy emails, then the RecallChek
	 * product, then the HOR product; null when the property has none of them.
	 */
	public static Product getProductForEmailEvent(ResidentialProperty property) {
		Product product = EmailController.getProductForPolicyEmailEvent(property);
		if (product == null) {
			if (property.getRecallChek() != null) {
				product = property.getRecallChek();
			} else if (property.getHOR() != null) {
				product = property.getHOR();
			}
		}
		return product;
	}
	
	/**
	 * The registration link carries the referral and company ids, and the EmailEvent is attached
	 * to the referral so each invitation is tracked per contractor and company.
	 */
	public void sendContractorRegistrationEmail(ContractorReferral contractorReferral) {
		String recipients = contractorReferral.getContractor().getEmail();
		BillableGroup company = contractorReferral.getCompany();
		String subject = "Invitation for " + company.getCompanyName() + " Vendor and Contracting Network"; 
		Map<String, String> nvps = getEmailNVPS(contractorReferral);            
		EmailEventLink emailEventLink = new EmailEventLink(nvps.get(REGISTRATION_LINK),
				REGISTRATION_LINK);
		
		// Present only when the company has a report cover logo, as set in
		// getEmailNVPS(ContractorReferral); it is stored as a second link on the event.
		EmailEventLink companyLogoLink = nvps.containsKey("companyLogo") ? 
				new EmailEventLink(nvps.get("companyLogo"), "companyLogo",
				true) : null;
		
		String url = null;
		String content = null;
		nvps.put(REGISTRATION_LINK, emailEventLink.getLink());
		if (companyLogoLink != null) {
			nvps.put("companyLogo", companyLogoLink.getLink());
		}				
		
		url = CONTRACTOR_REGISTRATION_EMAIL_URL +
				HttpUtil.getParameterString(nvps);
		content = HttpUtil.getWebPage(url);
		if (!ValidationUtility.isValidString(content)) {
			log.error("Failed to retrieve content from " + url);
		} else {
			boolean sent = SendEmail.sendMandrillHtmlEmail("info@mailer.example", "info@mailer.example",
					SendEmail.getEmailList(recipients), new ArrayList<>(), subject, content);
			EmailEvent emailEvent = new EmailEvent(recipients, "Contractor Network", sent, url);
			emailEventLink.setEmailEvent(emailEvent);
			emailEvent.getLinks().add(emailEventLink);
			emailEvent.setDescription(EMAIL_DESCRIPTION_REGISTRATION);
			if (companyLogoLink != null) {
				emailEvent.getLinks().add(companyLogoLink);
				companyLogoLink.setEmailEvent(emailEvent);
			}
			contractorReferral.getEmailEvents().add(emailEvent);
			log.info("Sending Contractor Network Registration Email from url: " + url);
		}									
	}
	
	private Map<String, String> getInsuranceQuoteRequestEmailNVPS(ResidentialProperty property,
			String requestedByParty, List<ContractorReferral> contractorReferrals) {
		// Adds the joined list of the referrals' contractor names to the base home-buyer
		// parameters.
		Map<String, String> nvps = getEmailNVPS("Insurance Provider", property, requestedByParty);
		nvps.put(INSURANCE_COMPANY_NAMES, getInsuranceCompanyNames(contractorReferrals));
		return nvps;
	}
	
	private Map<String, String> getContractorQuoteRequestEmailNVPS(ResidentialProperty property, String requestedByParty) {
		return getEmailNVPS("Contractor", property, requestedByParty);
	}
	
	/**
	 * The quote-request link is stored under the REGISTRATION_LINK key so the senders can wrap it
	 * in an EmailEventLink the same way as the registration link; an unrecognised type leaves that
	 * value null.
	 */
	private Map<String, String> getEmailNVPS(String type, ResidentialProperty property, String requestedByParty) {
		Map<String, String> nvps = new HashMap<String, String>();
		BillableGroup company = property.getCompany();
		
		nvps.put("companyName", company.getCompanyName());
		nvps.put("companyContact", company.getContactName());
		nvps.put("clientFirstName", property.getFirstName());
		nvps.put("clientLastName", property.getLastName());
		nvps.put("address", property.getStreet());
		nvps.put("inspectionDate", FormatUtility.getDateString(property.getInspectionDate()));
		nvps.put(REGISTRATION_LINK, getQuoteRequestLinkByType(type, property.getId(),
				company.getId(), requestedByParty));
		return nvps;
	}
	
	/**
	 * companyLogo is added only when the company has a report cover logo; the senders check for
	 * that key before building a logo link.
	 */
	private Map<String, String> getEmailNVPS(ContractorReferral contractorReferral) {
		Map<String, String> nvps = new HashMap<String, String>();
		BillableGroup company = contractorReferral.getCompany();
		Contractor contractor = contractorReferral.getContractor();
		
		nvps.put("companyName", company.getCompanyName());
		nvps.put("companyContact", company.getContactName());
		if (company.getLogos().getReportCoverLogo() != null) {
			nvps.put("companyLogo", getCompanyLogoLink(company.getId()));
		}
		nvps.put(CONTRACTOR_COMPANY_NAME, contractor.getCompanyName());
		nvps.put(CONTRACTOR_CONTACT_NAME, contractor.getContactName());
		nvps.put(REGISTRATION_LINK, getRegistrationLink(
				contractorReferral.getId(), company.getId()));
		return nvps;
	}
	
	/**
	 * Joins names with ", " and puts " and " before the last. For A, B, C: i=0 adds "A, ", i=1
	 * (size-2) adds "B and ", i=2 adds "C", giving "A, B and C"; two names give "A and B", one
	 * gives "A", none gives "".
	 */
	private String getInsuranceCompanyNames(List<ContractorReferral> contractorReferrals) {
		String companyNames = "";
		for (int i = 0; i < contractorReferrals.size(); i++) {
			ContractorReferral contractorReferral = contractorReferrals.get(i);
			companyNames += contractorReferral.getContractor().getCompanyName();
			if (contractorReferrals.size() > 1) {
				if (i == contractorReferrals.size() - 2) {
					companyNames += " and ";
				} else if (i != contractorReferrals.size() - 1) {
					companyNames += ", ";
				}
			}
		}
		return companyNames.trim();
	}

	/**
	 * E.g. company 7 gives COMPANY_LOGO_LINK followed by companyId=7&maxWidth=200&maxHeight=200.
	 */
	private String getCompanyLogoLink(long companyId) {
		return COMPANY_LOGO_LINK + "companyId=" + companyId + "&maxWidth=200&maxHeight=200";
	}
	
	private String getQuoteRequestLinkByType(String type, long propertyId, long companyId, String requestedByParty) {
		if ("Contractor".equals(type)) {
			return getQuoteRequestLink(CONTRACTOR_QUOTE_REQUEST_LINK, propertyId, companyId, requestedByParty);
		} else if ("Insurance Provider".equals(type)) {
			return getQuoteRequestLink(INSURANCE_QUOTE_REQUEST_LINK, propertyId, companyId, requestedByParty);			
		} else {
			return null;
		}
	}
	
	/**
	 * E.g. property 42, company 7 and "Home Buyer" append id=42&companyId=7&requestedByParty=Home
	 * Buyer to the given link.
	 */
	private String getQuoteRequestLink(String link, long propertyId, long companyId, String requestedByParty) {
		return link + "id=" + propertyId + "&companyId=" + companyId + "&requestedByParty=" + requestedByParty;
	}	
	
	/**
	 * E.g. referral 15 and company 7 append id=15&companyId=7.
	 */
	private String getRegistrationLink(long contractorReferralId, long companyId) {
		return CONTRACTOR_REGISTRATION_LINK + "id=" + contractorReferralId +
				"&companyId=" + companyId;
	}

	/**
	 * Emails the quote request whatever its deliverBy value is; the session is closed once the
	 * send returns.
	 */
	public void sendQuoteRequestToContractor(long quoteRequestId) {
		PersistenceInterface pi = null;
		QuoteRequest quoteRequest = null;
		try {
			pi = new PersistenceInterface("recalls");
			quoteRequest = DatabaseRoutines.getObjectById(pi, quoteRequestId,
					QuoteRequest.class);
			deliverQuoteRequestByEmail(quoteRequest);
		} finally {
			if (pi != null) {
				pi.close();
			}
		}
	}

	/**
	 * The recipient is the contractor argument's email, while the company name and the stored
	 * EmailEvent come from the referral. The parameters go to getWebPage separately, not appended
	 * to the URL, so the recorded url has no query string.
	 */
	public void sendNewsletterAdUploadedNotifiationToContractor(Contractor contractor,
			ContractorReferral contractorReferral) {
		String recipients = contractor.getEmail();  
		String company = contractorReferral.getCompany().getCompanyName();
		String subject = "Newsletter Ads Uploaded to your " + company +
				" Vendor Program Account";
		String url = NEWSLETTER_AD_UPLOAD_NOTIFICATION_EMAIL_LINK;
		Map<String, String> nvps = getNewsletterAdUploadNotificationNVPS(contractor, contractorReferral);
		String html = HttpUtil.getWebPage(url, nvps);
		boolean sent = false;		
		EmailEvent emailEvent = null;
		if (ValidationUtility.isValidString(html)) {
			sent = SendEmail.sendMandrillHtmlEmail("info@mailer.example", "info@mailer.example",
					SendEmail.getEmailList(recipients), new ArrayList<>(), subject, html);
			emailEvent = new EmailEvent(recipients, "Contractor Network", sent, url);
			emailEvent.setDescription(EMAIL_DESCRIPTION_GRAPHIC_UPLOAD);
			contractorReferral.getEmailEvents().add(emailEvent);
			
		}
	}	
	/**
	 * Ad ids are included only for graphics that are set; a contractor with neither graphic sends
	 * the template neither key.
	 */
	private Map<String, String> getNewsletterAdUploadNotificationNVPS(Contractor contractor,
			ContractorReferral contractorReferral) {
		Map<String, String> nvps = new HashMap<String, String>();
		BillableGroup company = contractorReferral.getCompany();
		
		nvps.put("companyName", company.getCompanyName());
		nvps.put("companyContact", company.getContactName());
		nvps.put(CONTRACTOR_COMPANY_NAME, contractor.getCompanyName());
		nvps.put(CONTRACTOR_CONTACT_NAME, contractor.getContactName());
		if (contractor.getSettings().getNewsletterAddGraphic() != null) {
			nvps.put("newsletterBannerAdId", "" + contractor.getSettings().getNewsletterAddGraphic().getId());
		}
		if (contractor.getSettings().getNewsletterSquareAddGraphic() != null) {
			nvps.put("newsletterSquareAdId", "" + contractor.getSettings().getNewsletterSquareAddGraphic().getId());
		}		
		return nvps;
	}
	
	public void synchronizeBulkVendorServiceAreas() {
	}
	
	/**
	 * Maps each service code to its category id; the id column comes back from the native query as
	 * BigInteger and is narrowed to long. A service code appearing twice keeps the id of the last
	 * row returned.
	 */
	private static Map<String, Long> initializeServiceCategoryIdsByServiceCode() {
		PersistenceInterface pi = null;
		List<Object[]> results = null;
		Map<String, Long> serviceCategoryIdsByServiceCode = new HashMap<String, Long>();
		String query = "select sc.id, sco.servicecode from servicecategory sc inner join " +
				"servicecategoryoutcome sco on sco.id=sc.outcome_id";
	
		try {
			pi = new PersistenceInterface("recalls");
			results = pi.getSession().createSQLQuery(query).list();
			for (Object [] result : results) {
				long serviceCategoryId = ((BigInteger) result[0]).longValue();
				String serviceCode = (String) result[1];
				serviceCategoryIdsByServiceCode.put(serviceCode, serviceCategoryId);
			}
		} finally {
			if (pi != null) {
				pi.close();
			}
		}
		return serviceCategoryIdsByServiceCode;
	}
	
	/**
	 * Requests are loaded in one session that stays open while each is delivered; a request leaves
	 * this set only once dateDelivered is set, so failed deliveries are picked up again on the
	 * next run.
	 */
	private void deliverQuoteRequests() {
		PersistenceInterface pi = null;
		List<QuoteRequest> quoteRequests = null;
		try {
			pi = new PersistenceInterface("recalls");
			quoteRequests = pi.searchClassByCriteria(QuoteRequest.class, getDeliverableQuoteRequestConstraints());
			for (QuoteRequest quoteRequest : quoteRequests) {
				deliverQuoteRequest(quoteRequest);
			}
		} finally {
			if (pi != null) {
				pi.close();
			}
		}	
	}
	
	/**
	 * deliverBy must be exactly "API" or "Email"; any other value is logged and the request stays
	 * undelivered.
	 */
	private void deliverQuoteRequest(QuoteRequest quoteRequest) {
		log.info("Delivering Quote Request " + quoteRequest.getId() + " by " + quoteRequest.getDeliverBy() + " / " + quoteRequest.getDateDelivered());
		if ("API".equals(quoteRequest.getDeliverBy())) {
			deliverQuoteRequestByAPI(quoteRequest);
		} else if ("Email".equals(quoteRequest.getDeliverBy())) {
			deliverQuoteRequestByEmail(quoteRequest);
		} else {
			log.error("Invalid Deliver By of " + quoteRequest.getDeliverBy() + " for quote request " +
					quoteRequest.getId());
		}
	}
	
	/**
	 * Delivery counts as done only when the submit left a non-empty apiConfirmation on the
	 * request; requests for other contractors are logged and left pending.
	 */
	private void deliverQuoteRequestByAPI(QuoteRequest quoteRequest) {
		if (quoteRequest.getContractorReferral().getContractor().getId() == OCC_CONTRACTOR_ID) {
			OCCCMSSynchronizations.getInstance().submitQuoteRequest(quoteRequest);
			if (ValidationUtility.isValidString(quoteRequest.getApiConfirmation())) {
				quoteRequest.setDateDelivered(new Date());
			}
		} else {
			log.error("No API Setup for Contractor " + quoteRequest.getContractorReferral().getContractor().getId());
		}
	}

	
	/**
	 * The fetched page goes through EmailEventLinkEmail, which supplies the body to send and the
	 * EmailEventLinks found in it; each link is tied to the new EmailEvent. dateDelivered is set
	 * only when the send reported success.
	 */
	private void deliverQuoteRequestByEmail(QuoteRequest quoteRequest) {
		ResidentialProperty property = quoteRequest.getProperty();
		BillableGroup company = property.getCompany();
		String url = CONTRACTOR_QUOTE_REQUEST_EMAIL + "id=" + quoteRequest.getId() + 
				"&propertyId=" + quoteRequest.getProperty().getId();
		String body = HttpUtil.getWebPage(url);
		List<EmailEventLink> links = null;
		EmailEventLinkEmail emailEventLinkEmail = null;
		boolean sent = false;				
		String recipients = quoteRequest.getContractorReferral().getContractor().getEmail();
		String subject = company.getCompanyName() + " Vendor Program Quote Request for " +
				property.getStreet();
		EmailEvent emailEvent = null;
		
		if (!ValidationUtility.isValidString(body)) {
			log.error("Invalid content retrieved: " + url);
		} else {
			emailEventLinkEmail = new EmailEventLinkEmail(body);
			body = emailEventLinkEmail.getBody();
			links = emailEventLinkEmail.getEmailEventLinks();
			sent = SendEmail.sendMandrillHtmlEmail("info@mailer.example", "info@mailer.example",
					SendEmail.getEmailList(recipients), new ArrayList<String>(), subject,
					body);
			emailEvent = new EmailEvent(recipients, "Contractor Network",
					sent, url);
			emailEvent.setDescription(EMAIL_DESCRIPTION_QUOTE_REQUEST);
			for (EmailEventLink link : links) {
				link.setEmailEvent(emailEvent);
				emailEvent.getLinks().add(link);
			}										
			quoteRequest.getEmailEvents().add(emailEvent);
			if (emailEvent.isSent()) {
				quoteRequest.setDateDelivered(new Date());
			}
		}
	}

	/**
	 * Matches requests that have a delivery method and no delivery date yet.
	 */
	private List<SearchCriteria> getDeliverableQuoteRequestConstraints() {
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
		constraints.add(new SearchCriteria("deliverBy", "deliveBy", SearchCriteria.searchTypes.NOT_NULL));
		constraints.add(new SearchCriteria("dateDelivered", "dateDelivered", SearchCriteria.searchTypes.NULL));
		return constraints;
	}	
}
