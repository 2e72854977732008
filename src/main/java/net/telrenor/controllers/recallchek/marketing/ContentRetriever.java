/*
 * Builds the monthly RecallTrak newsletter emails for properties whose products are due this run
 * and adds one entry per message to a map supplied by the caller. run first loads data that spans
 * all companies: contractor ads, the geocodes of their zip codes, RecallTrak opt-outs, agent
 * contacts and properties with registered users. It then picks the due property ids from
 * submissiondate and walks them in batches of at most MAX_PROPERTIES, reloading the agent,
 * property, sent-count, new-recall and encrypted-id maps for each batch. Each client address that
 * passes the opt-out and agent-contact checks gets newsletter html fetched over HTTP from the
 * configured host, and new recalls can add prefaced copies for the buyer's agent and the
 * inspector. Property, agent and contact data travel as positional Object[] rows whose indices are
 * fixed by the projection order of the query methods.
 */
package net.telrenor.controllers.recallchek.marketing;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.telrenor.campaigns.ContractorNetworkCampaign;
import net.telrenor.controllers.recallchek.MarketingController;
import net.telrenor.data.EmailEvent;
import net.telrenor.data.ResidentialProperty;
import net.telrenor.data.Zipcode;
import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.export.recallchek.SendEmail;
import net.telrenor.data.products.RecallChek;
import net.telrenor.data.recallchek.Agent;
import net.telrenor.data.recallchek.Appliance;
import net.telrenor.util.DatabaseRoutines;
import net.rws.common.FormatUtility;
import net.rws.common.ValidationUtility;
import net.rws.common.util.ConversionUtility;
import net.rws.common.util.HttpUtil;
import net.rws.common.util.MapUtility;
import net.rws.common.util.SearchCriteria;

import org.apache.log4j.Logger;
import org.hibernate.Hibernate;
import org.joda.time.DateTime;
import org.joda.time.DateTimeFieldType;

/**
 * Implements Runnable so run can execute on its own thread. All per-run state is held in instance
 * fields, and the batch loop in run replaces most of them for each batch, so one instance serves
 * one run.
 */
public class ContentRetriever implements Runnable {
	
	//Constants
	private static Logger log = Logger.getLogger(ContentRetriever.class);
	
	//Map that will hold the email contents.  The value is a String array.  The array value 1 is a recipient of the email,
	//value 2 is the subject, value 3 is the html and array value 4 (if present) is the content url (may be null)
	private Map<String, String[]> emailContent = null;

	//List property objects.  Each element in the list is an array.  The array element 0 is a the properties id, element 1 is the first name
	//element 2 is the last name, element 3 is the street, element 4 is the city, element 5 is the the state, element 6 is the zip,
	//element 7 are the client emails, element 8 are the buyersAgentEmails, element 9 is the dateSubmitted, element 10 is the inspection date,
	//element 11 is the company_id, element 12 is the company email, element 13 is the inspectornotification boolean, element 14 is the inspector contact
	//element 15 is the company phone, element 16 is the websiteurl, element 17 is the license number, element 18 is the reportCoverLogo id,
	//element 19 is the banner id, element 20 is the recallTrakAddsEnabled boolean, element 21 is the removeAgentRecallTrak boolean, element 22 is the accountType,
	//element 23 is the franchiseLogo_id, element 24 is the latitude, element 25 is the longitude, element 26 is the recallTrak phone
	private List<Object[]> propertyInfos = null;
	
	//host used to retrieve the newsletter html content
	private String host = null;
	
	//Flag to stop processing further properties
	private volatile boolean finish = false;
	
	//Agent objects.  The key is the email address and the value is of the array type.  The array element 0 is the agent id, element 1 is the firstname
	//element 2 is the lastname, element 3 is the company name, element 4 is the primaryemail, element 5 is the receiveNewRecallAlerts boolean, element 6 is the active
	//element 7 is the agent phone number, element 8 is the agent website, element 9 is the agent logo_id, element 10 is the companylogo_id
	private Map<String, Object[]> agentInfos = null;
	
	//Agent contacts.  Outer key is the agent id, second key is the property id, third key is the client email, value is the projected agent contact row.
	private Map<Long, Map<Long, Map<String, Object[]>>> agentContacts = null;
	
	//Map of number of recalltraks sent.  The key is the property id, the value is the number of recalltraks sent
	private Map<Long, Integer> recallTraksSent = null;
	
	//Map of number of new recalls for a given property.  The key is the property id, the value is the number of new recalls
	private Map<Long, Integer> newRecalls = null;
	
	//Map of the new recall appliances given a property id
	private Map<Long, String> newRecallAppliances = null;

	//Map of the Recallchek encrypted ids applicable to the property ids
	private Map<Long, String> rcEncryptedIds = null;

	//List of property ids which have users
	private List<Long> userRegisteredPropertyIds = null;
	
	//List of all property ids applicable to the current run
	private List<Long> propertyIds = null;

	//The key in the rcPropertyIds map is the property, the corresponding value is the products id for the recallchek product
	private Map<Long, Long> rcPropertyIds = null;

	//The key in the horPropertyIds map is the property, the corresponding value is the products id for the home owners resource product
	private Map<Long, Long> horPropertyIds = null; 
	
	//Map of RecallTrak opt outs.  The key is the email, the value is a list of the opt outs for that email
	private Map<String, List<String>> rtOptOuts = null;
	
	//Map of all active CMS adds in the system by company.  The key is the company this applies to, the value is a list of Object[] with the following indices
	//Element 0 is the contractor referral id, element 1 is the radius, the element 2 is the service area zip code, element 3 is the company id
	private Map<Long, List<Object[]>> cmsAddsByCompany = null;
	
	//Map of geocodings for all applicable zip codes represented by the cms adds.  Key is the zip code, the double array will always be length 2.  The first element is the latitude, the second is the longitude
	private Map<String, Double[]> geoCodingByZipCode = null;
	
	//Date for reference
	private Date submissiondate = null;
	
	//Maximum number of properties to query at one time
	private static final int MAX_PROPERTIES = 10000;
	
	/**
	 * Only stores the arguments. emailContent is kept by reference, so entries written during run
	 * are visible to whoever passed the map in.
	 */
	public ContentRetriever(String host, Map<String, String[]> emailContent, Date submissiondate) {
		this.emailContent = emailContent;
		this.host = host;
		this.submissiondate = submissiondate;
	}
	
	/**
	 * Fills rcPropertyIds, horPropertyIds and propertyIds. run must call this before
	 * getPropertyIdIntervals, and the per-property lookups depend on both maps being set.
	 */
	private void setPropertyIds(PersistenceInterface pi) {
		DateTime today = new DateTime(this.submissiondate);
		
		String currentDays = MarketingController.getCurrentDays(this.submissiondate);
		// The cutoff is the end of the day before submissiondate, so properties submitted on the
		// reference day itself are not selected.
		String endDate = FormatUtility.getDateTimeSQLString(FormatUtility.adjustDateEndOfDay(today.minusDays(1).toDate()));
		log.info("Searching for properties submitted on the day of month " + currentDays + " <= " + endDate);
		this.rcPropertyIds = getPropertyToProductsMap(DatabaseRoutines.getRecallChekPropertyIds(pi, currentDays, endDate));
		this.horPropertyIds = getPropertyToProductsMap(DatabaseRoutines.getHORPropertyIds(pi, currentDays, endDate));
		this.propertyIds = new ArrayList<Long>();
		this.propertyIds.addAll(getMapKeys(this.rcPropertyIds));
		this.propertyIds.addAll(getMapKeys(this.horPropertyIds));
		// A property that has both products would otherwise be listed twice and mailed twice in a
		// batch.
		this.propertyIds = ConversionUtility.removeDuplicates(this.propertyIds);
	}
	
	private List<Long> getMapKeys(Map<Long, Long> map) {
		List<Long> mapKeys = new ArrayList<Long>();
		
		for(Map.Entry<Long, Long> entry : map.entrySet()) {
			mapKeys.add(entry.getKey());
		}
		return mapKeys;
	}
	
	/**
	 * Each native SQL row holds the property id and the product id as BigInteger values. If a
	 * property occurs in more than one row, the last row wins.
	 */
	private Map<Long, Long> getPropertyToProductsMap(List<Object[]> results) {
		Map<Long, Long> propertyToProductsMap = new HashMap<Long, Long>();
		
		for(Object[] result : results) {
			BigInteger propertyId = (BigInteger)result[0];
			BigInteger productId = (BigInteger)result[1];
			propertyToProductsMap.put(propertyId.longValue(), productId.longValue());
		}
		return propertyToProductsMap;
	}

    /**
     * ilike matches the "RecallTrak-" prefix regardless of case. Rows of other email types are
     * never loaded.
     */
    private Map<String, List<String>> getRTOptOuts(PersistenceInterface pi) {
        List<Object[]> optOuts = pi.getSession()
                .createSQLQuery("select emailtype, email from nosolicitationlist where emailtype ilike 'RecallTrak-%'")
                .list();
        Map<String, List<String>> rtOptOuts = new HashMap<String, List<String>>();

        for (Object[] optOut : optOuts) {
            String emailType = (String) optOut[0];
            String email = ((String) optOut[1]).toLowerCase();

            // Opt-out keys are stored lowercase, and the lookup lowercases the address too.
            // Each value lists the opt-out types, such as "RecallTrak-" followed by a property id,
            // which opts out of that one property.
            if (!rtOptOuts.containsKey(email))
                rtOptOuts.put(email, new ArrayList<String>());

            rtOptOuts.get(email).add(emailType);
        }
        return rtOptOuts;
    }

    @SuppressWarnings("unchecked")
    private List<Long> getUserRegisteredProperties(PersistenceInterface pi) {
        // Selects one id per product that has a user, so a property with several such products can
        // appear more than once. This does not change the result of contains.
        return pi.getSession().createSQLQuery("select property from products where user_id is not null;")
                .addScalar("property", Hibernate.LONG).list();

    }

    /**
     * Maps each property in the batch to the encrypted id of its RecallChek product. A property
     * with only the home owners resource product has no entry, so setPropertyNVPS sends a null
     * encryptedId.
     */
    private Map<Long, String> getRCEncryptedIds(PersistenceInterface pi, List<Long> propertyIds) {
        List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
        List<Object[]> rcInfos = null;
        Map<Long, String> rcEncryptedIds = new HashMap<Long, String>();

        constraints.add(new SearchCriteria("property", "property", SearchCriteria.searchTypes.ALIAS));
        constraints.add(new SearchCriteria("property.id", propertyIds, SearchCriteria.searchTypes.IN));
        constraints.add(new SearchCriteria("property.id", "property.id", SearchCriteria.searchTypes.PROJECTION));
        constraints.add(new SearchCriteria("encryptedId", "encryptedId", SearchCriteria.searchTypes.PROJECTION));

        rcInfos = pi.searchClassByCriteria(RecallChek.class, constraints);

        for (Object[] rcInfo : rcInfos) {
            long propertyId = (Long) rcInfo[0];
            String encryptedId = (String) rcInfo[1];
            rcEncryptedIds.put(propertyId, encryptedId);
        }

        return rcEncryptedIds;
    }
	
	/**
	 * Splits the ids into consecutive slices of MAX_PROPERTIES. For 25,000 ids, numIntervals is 2
	 * and remainder is 5,000, which gives the slices [0,10000), [10000,20000) and [20000,25000).
	 * For exactly 10,000 ids it gives one slice, because the remainder is 0.
	 */
	private List<List<Long>> getPropertyIdIntervals(List<Long> propertyIds) {
		List<List<Long>> intervals = new ArrayList<List<Long>>();
		int numIntervals = propertyIds.size() / MAX_PROPERTIES;
		int remainder = propertyIds.size() - (numIntervals * MAX_PROPERTIES);
		
		log.info("Total Properties: " + propertyIds.size());

		// This covers fewer than MAX_PROPERTIES ids, including none. With no ids, the result is
		// one empty list.
		if(numIntervals == 0)
			intervals.add(propertyIds);
		else {
			//subList end indexes are exclusive
			for(int i = 0; i < numIntervals; i++) {
				int startIndex = i * MAX_PROPERTIES;
				int endIndex = (i+1) * MAX_PROPERTIES;
				// subList returns views backed by propertyIds, so that list must not be
				// structurally changed while the batches are in use.
				intervals.add(propertyIds.subList(startIndex, endIndex));
			}
			if(remainder > 0) {
				int startIndex = numIntervals * MAX_PROPERTIES;
				int endIndex = startIndex + remainder;
				intervals.add(propertyIds.subList(startIndex, endIndex));
			}
		}
		return intervals;
	}
	
	/**
	 * Drives the whole run. It loads the shared data, starts the pause monitor, then for each
	 * batch refreshes the per-batch maps before walking its property rows. Any exception ends the
	 * run after it is logged, and finally always closes the persistence interface and tells the
	 * monitor that its parent has stopped.
	 */
	@SuppressWarnings("unchecked")
	public void run() {
		PersistenceInterface pi = null;
		PauseMonitor pauseMonitor = null;
		Thread pauseMonitorThread = null;
		List<String> noSolicitationEmails = null;
		List<List<Long>> intervals = null;
		
		try {
			pi = new PersistenceInterface();
			pauseMonitor = new PauseMonitor();
			pauseMonitorThread = new Thread(pauseMonitor);
			
			// These addresses are matched by exact string in sendMonthlyUpdate. The RecallTrak
			// opt-outs, by contrast, are matched in lowercase.
			noSolicitationEmails = DatabaseRoutines.getNoSolicitationEmails(pi);
			
			//Load Data
			cmsAddsByCompany = getCMSAdsByCompany(pi);
			geoCodingByZipCode = getGeoCodingByZipCode(pi, cmsAddsByCompany);
			
			setPropertyIds(pi);
			intervals = getPropertyIdIntervals(this.propertyIds);
			this.rtOptOuts = getRTOptOuts(pi);
			this.agentContacts = getAgentContacts(pi);
            this.userRegisteredPropertyIds = getUserRegisteredProperties(pi);

			// The monitor starts only after the shared data has loaded, so a pause can take effect
			// only during the per-batch processing.
			pauseMonitorThread.start();
			
			for(List<Long> interval : intervals) {
				if(isFinish()) {
					break;
				}
				// All five per-batch maps must be refreshed together, because setMonthlyContent
				// reads each of them by property id for the current batch.
				this.agentInfos = getAgentInfos(pi, interval);
				this.propertyInfos = getPropertyInfos(pi, interval);
				this.recallTraksSent = getRecallTraksSent(pi, interval);
				this.newRecalls = getNewRecalls(pi, interval);
                this.rcEncryptedIds = getRCEncryptedIds(pi, interval);

				for(Object[] propertyInfo : this.propertyInfos) {
					
					// handlePause may close pi and open a new interface, so the returned instance
					// must replace the local variable.
					pi = handlePause(pi, pauseMonitor, "Content Retriever");
					
					setMonthlyContent(propertyInfo, pi, noSolicitationEmails, this.host);
					
					// This inner break ends only the current batch. The check at the top of the
					// outer loop then ends the run.
					if(isFinish()) {
						break;
					}
				}
			}
		} catch(Exception e) {
			log.error(e, e);
			return;
		} finally {
			// pi is the last instance returned by handlePause, so the connection that is currently
			// open is the one closed.
			if(pi != null) pi.close();
			if(pauseMonitor != null) pauseMonitor.setParentRunning(false);
		}
	}
	
	/**
	 * Passes the row to sendMonthlyUpdate, which does all of the work.
	 */
	private void setMonthlyContent(Object[] propertyInfo, PersistenceInterface pi, List<String> noSolicitationEmails, 
			String host) {
		long propertyId = (Long)propertyInfo[0];
		Date dateSubmitted = (Date)propertyInfo[9];

		sendMonthlyUpdate(propertyInfo, noSolicitationEmails, host);
	}

	/**
	 * For each address in the client email field, this decides whether to mail it and, if so,
	 * fetches the html and stores an entry in emailContent. It also triggers at most one round of
	 * new-recall alerts per property.
	 */
	private void sendMonthlyUpdate(Object[] propertyInfo, List<String> noSolicitationEmails, String host) {
		String clientEmails = null, buyersAgentEmails = null, street = null;
		long propertyId = 0;
		String[] content = null;
		List<String> expandedEmails = null;
		String subject = "", html = "", url = "";
		Object[] agentInfo = null;
		String[] htmlAndUrl = null;
        long productId = 0;
        boolean isOnDoNotSolicit = false;

		clientEmails = (String)propertyInfo[7];

		// The raw field is validated as a whole before it is split, so a field that fails the
		// check sends nothing to any of its addresses.
		if(ValidationUtility.isValidEmail(clientEmails)) {
			propertyId = (Long)propertyInfo[0];
			buyersAgentEmails = (String)propertyInfo[8];
			street = (String)propertyInfo[3];
			
			expandedEmails = SendEmail.getEmailList(clientEmails);
			subject = "RecallChek Update For " + street;
			// Keeps the new-recall alert to a single round per property, even when several client
			// addresses receive the newsletter.
			boolean emailedAgent = false;
			
			for(int i = 0; i < expandedEmails.size(); i++) {
				// A new array is needed for each address, because each one is stored in the shared
				// map and must not be overwritten by the next iteration.
				content = new String[4];
				final String expandedEmail = expandedEmails.get(i);
					
				//Check to see if email is on no optout list or rt opt out list
				isOnDoNotSolicit = noSolicitationEmails.contains(expandedEmail) || 
									(this.rtOptOuts.containsKey(expandedEmail.toLowerCase()) && this.rtOptOuts.get(expandedEmail.toLowerCase()).contains("RecallTrak-" + propertyId));
				//Check to see if Buyers Agent is active and can be emailed
				agentInfo = getBuyersAgentForRecallTrak(propertyId, buyersAgentEmails, expandedEmail);
				//Check to see if there is an existing and market able agent contact for this property with this client
				
				if(!isOnDoNotSolicit && isValidContact(propertyId, agentInfo, expandedEmail, this.agentContacts)) {
					// Reached only when the address is not on either opt-out list and
					// isValidContact allows the agent contact.
					log.info("Sending RecallTrak Newsletter to -" + expandedEmail + "-");
					//Get content
					htmlAndUrl = getRTNewsLetterContent(host, expandedEmail, propertyInfo, agentInfo);
					html = htmlAndUrl[0];
					url = htmlAndUrl[1];
					// Prefers the RecallChek product id. Every id in propertyIds comes from one of
					// the two maps, so the fallback lookup finds a value.
					productId = this.rcPropertyIds.containsKey(propertyId) ? this.rcPropertyIds.get(propertyId) : this.horPropertyIds.get(propertyId);
					
					// Empty html means the mailer page could not be fetched or returned nothing.
					// In that case the address is skipped and no alert is triggered.
					if(html == null || html.trim().length() == 0) {
						log.warn("Not sending email.  Bad html");
					} else {
						// The alert reuses the first valid newsletter html as its body. The flag
						// is set first so that later addresses do not send it again.
						if(!emailedAgent) {
							emailedAgent = true;
							setNewRecallAlertContent(propertyInfo, expandedEmail, html);
						}
						content[0] = expandedEmail;
						content[1] = subject;
						content[2] = html;
						content[3] = url;
						
						// Locks the shared map, so any other code that holds the same map must
						// lock on it too.
						synchronized(this.emailContent) {
							// If the same address appears twice in a field, the second entry
							// replaces the first under the same key.
							this.emailContent.put(expandedEmail + "\t" + productId, content);
						}
					}
				} else {
					// The same message is logged when the opt-out lists block the address and when
					// the agent-contact check does.
					log.info(expandedEmail + " is on the Do Not Solicit list.  Not sending offer.");
				}
			}
		} else {
			log.info("No client email available");
		}
	}
	
	/**
	 * Returns true unless the agent has a stored contact for this property and client whose
	 * marketTo value is false. For example, agent 12 with a contact row for property 7 and the
	 * client's address, where index 7 of that row is false, gives false. When there is no agent,
	 * the id 0 is used and is looked up in the same way.
	 */
	private boolean isValidContact(long propertyId, Object[] agentInfo, String clientEmail, Map<Long, Map<Long, Map<String, Object[]>>> agentContacts) {
		boolean isValid = true;
		long agentId = 0;
		
		agentId = agentInfo != null ? ((BigInteger)agentInfo[0]).longValue() : 0;
		
		isValid = !agentContacts.containsKey(agentId) ||
			      !agentContacts.get(agentId).containsKey(propertyId) || !agentContacts.get(agentId).get(propertyId).containsKey(clientEmail) ||
			      (boolean)agentContacts.get(agentId).get(propertyId).get(clientEmail)[7];
		
		return isValid;
	}
	
	/**
	 * Builds the mailer URL from the scalar and array parameters and fetches the page. It returns
	 * a pair of html and url, and the url is stored with the email content.
	 */
	private String[] getRTNewsLetterContent(String host, String email, Object[] propertyInfo, Object[] agentInfo) {
		Map<String, String> parameters = null;
		Map<String, String[]> arrayParameters = null;
		String url = "", html = null;
		
		parameters = getNVPS(email, propertyInfo, agentInfo);
		arrayParameters = getArrayNVPS(propertyInfo);
		// HttpUtil.getParameterString adds the query string. The array parameters carry only the
		// eligible ad ids.
		url = "http://" + host + "/isg/emails/RecallTrakMailer" + HttpUtil.getParameterString(parameters, arrayParameters);
		
		log.debug("Getting content from link " + url);
		
		html = HttpUtil.getWebPage(url);
		return new String[] {html, url};
	}

	private Map<String, String[]> getArrayNVPS(Object[] propertyInfo) {
		Map<String, String[]> arrayNVPS = new HashMap<String, String[]>();
		
		setCMSNVPS(arrayNVPS, propertyInfo);
		
		return arrayNVPS;
	}
	
	/**
	 * Adds the "cmsAds" parameter only when the property's company has active ads and at least one
	 * of them covers the property. Otherwise the parameter is left out entirely.
	 */
	private void setCMSNVPS(Map<String, String[]> arrayNVPS, Object[] propertyInfo) {
		String zipCode = (String)propertyInfo[6];
		String latitude = (String)propertyInfo[24];
		String longitude = (String)propertyInfo[25];
		// An unboxing cast, so every property row must carry a company id.
		long companyId = (long)propertyInfo[11];
		List<String> eligibileCMSAds = null;
		
		if(this.cmsAddsByCompany.containsKey(companyId)) {
			eligibileCMSAds = getEligibleCMSAds(zipCode, latitude, longitude, this.cmsAddsByCompany.get(companyId));
			
			if(eligibileCMSAds.size() > 0)
				arrayNVPS.put("cmsAds", eligibileCMSAds.toArray(new String[eligibileCMSAds.size()]));
		}
	}
	
	/**
	 * An ad qualifies when its service-area zip code equals the property's zip code, or when both
	 * points have coordinates and their distance is at most the ad's radius. For example, with a
	 * radius of 25, a computed distance of 18.4 qualifies, while 30 does not.
	 */
	private List<String> getEligibleCMSAds(String propertyZipCode, String propertyLatitude, String propertyLongitude, List<Object[]> cmsAds) {
		List<String> eligibileCMSAds = new ArrayList<String>();
		
		for(Object[] cmsAd : cmsAds) {
			long cmsAdId = ((BigInteger)cmsAd[0]).longValue();
			int radius = (Integer)cmsAd[1];
			String serviceAreaZipCode = (String)cmsAd[2];
			// A service area whose zip code had no usable geocode gets null coordinates here, so
			// it can match only on an exact zip code.
			Double serviceAreaLatitude = this.geoCodingByZipCode.containsKey(serviceAreaZipCode) ? this.geoCodingByZipCode.get(serviceAreaZipCode)[0] : null; 
			Double serviceAreaLongitude = this.geoCodingByZipCode.containsKey(serviceAreaZipCode) ? this.geoCodingByZipCode.get(serviceAreaZipCode)[1] : null;
			
			if(propertyZipCode != null && propertyZipCode.equals(serviceAreaZipCode)) {
				// The ad rows repeat once per service area, so the same referral id could
				// otherwise be added several times.
				if(!eligibileCMSAds.contains("" + cmsAdId))
					eligibileCMSAds.add("" + cmsAdId);
			} else if(ValidationUtility.isValidString(propertyLatitude) && 
					ValidationUtility.isValidString(propertyLongitude) && serviceAreaLatitude != null && serviceAreaLongitude != null &&
					MapUtility.getDistanceFromCoordinates(Double.parseDouble(propertyLatitude), Double.parseDouble(propertyLongitude), serviceAreaLatitude, serviceAreaLongitude, false) <= radius) {
				if(!eligibileCMSAds.contains("" + cmsAdId))
					eligibileCMSAds.add("" + cmsAdId);
			}
		}
		
		return eligibileCMSAds;
	}
	
	/**
	 * Adds the property's parameters. The counts default to 0 when the batch maps have no entry
	 * for the property, and the appliance list and encrypted id may be null.
	 */
	private void setPropertyNVPS(Map<String, String> nvps, String email, Object[] propertyInfo) {
        long propertyId = (long) propertyInfo[0];
        int newPropertyRecalls = this.newRecalls.containsKey(propertyId) ? this.newRecalls.get(propertyId) : 0;
        boolean isRecallChek = this.rcPropertyIds.containsKey(propertyId);
        boolean isHOR = this.horPropertyIds.containsKey(propertyId);
        String encryptedId = this.rcEncryptedIds.get(propertyId);
        boolean hasUser = this.userRegisteredPropertyIds.contains(propertyId);

		nvps.put("propertyId", "" + propertyId);
		nvps.put("email", email);
		// Holds names separated by "|", for example "Dishwasher|Dryer|", for a property with two
		// recalls newer than its last email.
		nvps.put("newRecallAppliances", this.newRecallAppliances.get(propertyId));
		nvps.put("newRecalls", "" + newPropertyRecalls);
		nvps.put("propertyOwner", propertyInfo[1] + " " + propertyInfo[2]);
		nvps.put("propertyStreet", (String)propertyInfo[3]);
		nvps.put("propertyCity", (String)propertyInfo[4]);
		nvps.put("propertyState", (String)propertyInfo[5]);
		nvps.put("propertyZipCode", (String)propertyInfo[6]);
		nvps.put("inspectionDate", FormatUtility.getDateString((Date)propertyInfo[10]));
		nvps.put("encryptedId", encryptedId);
        nvps.put("isRecallChek", isRecallChek ? "true" : "false");
        nvps.put("isHOR", isHOR ? "true" : "false");
        nvps.put("hasUser", hasUser ? "true" : "false");
	}
	
	/**
	 * With no agent, no agent keys are added, so the mailer receives no agent parameters.
	 */
	private void setAgentNVPS(Map<String, String> nvps, Object[] agentInfo) {
        if (agentInfo != null) {
            nvps.put("agentId", "" + agentInfo[0]);
            nvps.put("agentName", agentInfo[1] + " " + agentInfo[2]);
            nvps.put("agentCompany", (String) agentInfo[3]);
            nvps.put("agentPhone", (String) agentInfo[7]);
            nvps.put("agentWebsite", (String) agentInfo[8]);
            nvps.put("agentLogoId", agentInfo[9] != null ? "" + agentInfo[9] : null);
            nvps.put("agentCompanyLogoId", agentInfo[10] != null ? "" + agentInfo[10] : null);
        }
	}
	
	private void setCompanyNVPS(Map<String, String> nvps, Object[] propertyInfo) {
		String companyPhone = (String)propertyInfo[15];
		String recallTrakPhone  = (String)propertyInfo[26];
		// The RecallTrak phone is used only if it validates as a phone number. Otherwise the
		// company phone is used, even when it is null.
		String inspectorPhone = ValidationUtility.isValidPhoneNumber(recallTrakPhone) ? recallTrakPhone : companyPhone; 
		
		nvps.put("companyId", "" + propertyInfo[11]);
		nvps.put("inspectorPhone", inspectorPhone);
		nvps.put("inspectorWebsite", (String)propertyInfo[16]);
		nvps.put("inspectorLicense", (String)propertyInfo[17]);
		
		//Logo by order of precedence: reportCoverLogo, franchiseLogo, none
		if(propertyInfo[18] != null) {
			nvps.put("inspectorReportCoverLogoId", "" + propertyInfo[18]);
		} else if(propertyInfo[23] != null) {
			nvps.put("inspectorReportCoverLogoId", "" + propertyInfo[23]);
		}
		if(propertyInfo[19] != null) {
			nvps.put("inspectorBannerId", "" + propertyInfo[19]);
		}
		// Comparing with Boolean.TRUE.equals treats a null preference, from a missing left-joined
		// preference row, as false.
		boolean recallTrakAddsEnabled = Boolean.TRUE.equals(propertyInfo[20]);
		boolean removeAgentRecallTrak = Boolean.TRUE.equals(propertyInfo[21]);
		BillableGroup.AccountType accountType = (BillableGroup.AccountType)propertyInfo[22];
		
		nvps.put("inspectorRecallTrakAddsEnabled", recallTrakAddsEnabled ? "true" : "false");
		nvps.put("inspectorRemoveAgentRecallTrak", removeAgentRecallTrak ? "true" : "false");
		nvps.put("inspectorAccountType", accountType.toString());
	}
	
	/**
	 * Combines the mailer date, the sent count and the property, company and agent parameters into
	 * one map of scalar query parameters.
	 */
	private Map<String, String> getNVPS(String email, Object[] propertyInfo, Object[] agentInfo) {
		Map<String, String> nvps = new HashMap<String, String>();
		DateTime today = new DateTime();
		// Joda months run from 1 to 12, so the value sent is zero-based: January is sent as 0 and
		// December as 11.
		int currentMonth = today.get(DateTimeFieldType.monthOfYear()) - 1;
		int currentYear = today.get(DateTimeFieldType.year());
		long propertyId = (long)propertyInfo[0];
		int recalltraksSent = this.recallTraksSent.containsKey(propertyId) ? this.recallTraksSent.get(propertyId) : 0;
		
		nvps.put("monthOfMailer", "" + currentMonth);
		nvps.put("yearOfMailer", "" + currentYear);
		// The number of RecallTrak emails already sent for the property stands in for the months
		// since the inspection, and it is 0 when none have been sent.
		nvps.put("monthsFromInspection", "" + recalltraksSent);

		setPropertyNVPS(nvps, email, propertyInfo);
		setCompanyNVPS(nvps, propertyInfo);
		setAgentNVPS(nvps, agentInfo);
		
		return nvps;
	}
	
	/**
	 * Counts email events whose type is exactly "RecallTrak" across the property's RecallChek and
	 * home owners resource products. A product that is absent adds nothing.
	 */
	@SuppressWarnings("unused")
	private int getRecallTraksSent(ResidentialProperty property) {
		int recalltraksSent = 0;
		
		if(property.getRecallChek() != null) {
			for(EmailEvent event : property.getRecallChek().getEmailEvents()) {
				if("RecallTrak".equals(event.getEmailType())) {
					recalltraksSent++;
				}
			}
		}
		if(property.getHOR() != null) {
			for(EmailEvent event : property.getHOR().getEmailEvents()) {
				if("RecallTrak".equals(event.getEmailType())) {
					recalltraksSent++;
				}
			}
		}
		
		return recalltraksSent;
	}
	
	/**
	 * Chooses which of the listed agents to feature. It returns the first active agent whose
	 * contact for this client is marketable. If there is none, it returns the last active agent
	 * with no contact entry, or null. For example, with agents A (active, no contact) and B
	 * (active, contact marketTo false), it returns A.
	 */
	private Object[] getBuyersAgentForRecallTrak(long propertyId, String buyersAgentEmails, String clientEmail) {
		List<String> buyersAgentEmailList = SendEmail.getEmailList(buyersAgentEmails);
		boolean isActive = false;
		long agentId = 0;
		Object[] tempAgentInfo = null, agentContact = null, agentInfo = null;
		boolean isMarketTo = false;
		
		for(String buyersAgentEmail : buyersAgentEmailList) {
			// agentInfos keys are lowercase, so the listed address is lowercased to find a match.
			tempAgentInfo = this.agentInfos.get(buyersAgentEmail.toLowerCase());
			isActive = tempAgentInfo != null && (boolean)tempAgentInfo[6];
			if(isActive) {
				agentId = ((BigInteger)tempAgentInfo[0]).longValue();
				agentContact = this.agentContacts.containsKey(agentId) && this.agentContacts.get(agentId).containsKey(propertyId) ?
								this.agentContacts.get(agentId).get(propertyId).get(clientEmail) : null;
				
				//If we can identify agent but agent contact is not on list, that's ok we email agent
				if(agentContact == null) {
					agentInfo = tempAgentInfo;
				} else {
					isMarketTo = (boolean)agentContact[7];
					if(isMarketTo) {
						agentInfo = tempAgentInfo;
						break;
					} else {
						log.info("Agent Contact Not Marketable");
					}
				}
			} else {
				log.info("No Buyers Agent Registered");
			}
		}
		
		return agentInfo;
	}
	
	/**
	 * Runs only when the property has at least one new recall. It adds a prefaced copy of the
	 * newsletter for the chosen agent, when that agent accepts new-recall alerts, and for the
	 * inspector company, when its preference is set.
	 */
	private void setNewRecallAlertContent(Object[] propertyInfo, String expandedEmail, String newsletterContent) {
		long propertyId = (long)propertyInfo[0];
		
		if(this.newRecalls.containsKey(propertyId) && this.newRecalls.get(propertyId) > 0) {
			String buyersAgentEmails = (String)propertyInfo[8];
			// The names are escaped because they are placed into html. The street goes only into
			// the subject.
			String propertyFirstName = escapeHtml((String)propertyInfo[1]);
			String propertyLastName = escapeHtml((String)propertyInfo[2]);
			String propertyStreet = (String)propertyInfo[3];
			boolean emailInspectorNewRecallForClient = Boolean.TRUE.equals(propertyInfo[13]);
			Object[] agentInfo = getBuyersAgentForRecallTrak(propertyId, buyersAgentEmails, expandedEmail);
			boolean isRecallChek = this.rcPropertyIds.containsKey(propertyId);
            // This id forms the third part of the alert key, so one address can receive separate
            // alerts for the two services of a property.
            String serviceId = isRecallChek ? "recallchek" : "homeOwnersResource";
			
			// Index 5 of the agent row is the agent's receiveNewRecallAlerts flag.
			if(agentInfo != null && (boolean)agentInfo[5]) {
				long agentId = ((BigInteger)agentInfo[0]).longValue();
				String agentFirstName = escapeHtml((String)agentInfo[1]);
				String agentLastName = escapeHtml((String)agentInfo[2]);
				String agentPrimaryEmail = (String)agentInfo[4];
				String agentUnsubscribe = "http://portal.example/StopSoliciting?agentId=" + agentId + "&emailType=AgentRTNewRecall";
				String content = agentFirstName + " " + agentLastName + ",<br/><br/>Below you will find the RecallTrak newsletter that was just sent to your past client, " + 
						propertyFirstName + " " + propertyLastName + ".  This service was included with their home inspection.  We are sending you this notification because a new recall has been released, " + 
						"and may affect the appliances in your client's home.<br/><br/>If you would like to customize this newsletter for your clients, you can do so by logging into your account at <a href=\"http://portal.example\">portal.example</a>." +
						"  If you do not know your username and password <a href=\"http://portal.example/isg/ForgotPassword.fjsp\">Click Here</a> and submit your email address to receive your log in information via email" +
						".<br/><br/>If you no longer wish to receive New Recall Alerts on your past clients, you may unsubscribe by <a href=\"" + agentUnsubscribe + "\">Clicking Here</a>" +
						".<br/><br/><br/>";
				content += newsletterContent;
				
				synchronized(this.emailContent) {
					// The fourth element is null because the alert has no content url of its own.
					String[] content2 = new String[]{agentPrimaryEmail, "RecallTrak Update For " + propertyStreet, content, null};
					this.emailContent.put(agentPrimaryEmail + "\t" + propertyId + "\t" + serviceId, content2);
				}
			}
			
			if(emailInspectorNewRecallForClient) {
				String inspectorEmail = (String)propertyInfo[12];
				String inspectorContact = escapeHtml((String)propertyInfo[14]);
				String html = inspectorContact + ",<br/><br/>Below you will find the RecallTrak newsletter that was just sent to your past client, " +
						propertyFirstName + " " + propertyLastName + ".  We are sending you this notification because a new recall has been released, " + 
						"and may affect the appliances in your client's home.<br/><br/><br/>";
				html += newsletterContent;
								
				synchronized(this.emailContent) {
					// This array has only three elements. The field comment allows the content url
					// to be absent, and readers of the map must handle that.
					String[] content = new String[]{inspectorEmail, "RecallTrak Update For " + propertyStreet, html};
					this.emailContent.put(inspectorEmail + "\t" + propertyId + "\t" + serviceId, content);
				}
			}
		}
	}
	
	/**
	 * Replaces "&" first so that the entities added afterwards are not escaped again. For example,
	 * "A&B <x>" becomes "A&amp;B &lt;x&gt;".
	 */
	private static String escapeHtml(String value) {
		if(value == null)
			return null;
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&#39;");
	}
	
	/**
	 * If the monitor reports a pause, this closes the given interface, checks again every 60
	 * seconds until the pause ends, and returns a new interface. If there is no pause, it returns
	 * the same one. An interrupt is logged and waiting continues.
	 */
	public static PersistenceInterface handlePause(PersistenceInterface pi, PauseMonitor pauseMonitor, String caller) {
		
		if(pauseMonitor.isPaused()) {
			log.info("Pausing for " + caller);
			pi.close();
			
			while(pauseMonitor.isPaused()) {
				try {
					Thread.sleep(60000);
				} catch(InterruptedException e) {
					log.error(e, e);
				}
				log.error(caller + " is Paused");
			}
			log.info("Resuming for " + caller);
			pi = new PersistenceInterface();
		}
		return pi;
	}

	/**
	 * Read by run after each batch starts and after each property, so a stop takes effect once the
	 * current property is done.
	 */
	public boolean isFinish() {
		return finish;
	}

	public void setFinish(boolean finish) {
		this.finish = finish;
	}
	
	/**
	 * Collects every address from the non-null buyers' agent fields of the batch's properties,
	 * split into single lowercased addresses. Duplicates are kept.
	 */
	@SuppressWarnings("unchecked")
	private List<String> getBuyersAgentEmails(PersistenceInterface pi, List<Long> propertyIds) {
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
		List<String> buyersAgentEmails = null;
		List<String> splitBuyersAgentEmails = new ArrayList<String>();
		
		constraints.add(new SearchCriteria("id", propertyIds, SearchCriteria.searchTypes.IN));
		constraints.add(new SearchCriteria("buyersAgentEmails", "buyersAgentEmails", SearchCriteria.searchTypes.NOT_NULL));
		constraints.add(new SearchCriteria("buyersAgentEmails", "buyersAgentEmails", SearchCriteria.searchTypes.PROJECTION));
		
		buyersAgentEmails = pi.searchClassByCriteria(ResidentialProperty.class, constraints);
		
		for(String buyersAgentEmail : buyersAgentEmails)
			for(String email : SendEmail.getEmailList(buyersAgentEmail))
				splitBuyersAgentEmails.add(email.toLowerCase());
		
		return splitBuyersAgentEmails;
	}
	
	/**
	 * Returns the agent rows joined to their email addresses, with one row for each matching
	 * address. For example, the addresses a@x and o'b@y produce the clause in('a@x', 'o''b@y'),
	 * because single quotes are doubled.
	 */
	@SuppressWarnings("unchecked")
	private List<Object[]> getAgentInfosByEmails(PersistenceInterface pi, List<String> emails) {
		String queryString = "select a.id, a.firstname, a.lastname, a.companyname, a.primaryemail, a.receivenewrecallalerts, a.active, a.phonenumber, a.website, a.logo_id, a.companylogo_id from agents a " +
							 "inner join agents_emails email on a.id=email.agents_id where lower(email.element) in(";
		List<Object[]> agents = null;
		
		for(String email : emails)
			queryString += "'" + email.replace("'", "''") + "', ";
			
		// Removes the trailing ", " after the last address. With no addresses this would cut into
		// "in(" itself, which is why getAgentInfos returns before calling.
		queryString = queryString.substring(0, queryString.length() - 2);
		queryString += ")";
		
		agents = pi.getSession().createSQLQuery(queryString).list();
		
		return agents;
	}
	
	/**
	 * Returns pairs of agent id and stored address for the given addresses. The scalars are typed
	 * so that the id arrives as a Long, unlike the BigInteger ids in the agent rows.
	 */
	@SuppressWarnings("unchecked")
	private List<Object[]> getEmailsByAgent(PersistenceInterface pi, List<String> emails) {
		List<Object[]> agentEmails = null;
		String queryString = "select agents_id, element from agents_emails where lower(element) in(";
		
		for(String email : emails)
			queryString += "'" + email.replace("'", "''") + "', ";
		
		queryString = queryString.substring(0, queryString.length() - 2);
		queryString += ")";
		
		agentEmails = pi.getSession().createSQLQuery(queryString).addScalar("agents_id", Hibernate.LONG).addScalar("element", Hibernate.STRING).list();
		
		return agentEmails;
	}
	
	/**
	 * Indexes the agent rows by every lowercased address that matched, by pairing each result of
	 * getEmailsByAgent with the agent row that has the same id. Repeated rows for the same agent
	 * carry the same data, so overwrites do no harm.
	 */
	private Map<String, Object[]> getAgentInfos(PersistenceInterface pi, List<Long> propertyIds) {
		Map<String, Object[]> agentInfosByEmail = new HashMap<String, Object[]>();
		List<String> buyersAgentEmails = getBuyersAgentEmails(pi, propertyIds);
		//An empty email list would produce an invalid "in" clause
		if(buyersAgentEmails.isEmpty())
			return agentInfosByEmail;
		List<Object[]> emailsByAgent = getEmailsByAgent(pi, buyersAgentEmails);
		List<Object[]> agentInfos = getAgentInfosByEmails(pi, buyersAgentEmails);
		long agentId = 0;
		String agentEmail = null;
		long agentId2 = 0;
		
		// The nested loop compares every pair, so the work grows with the number of addresses
		// times the number of agent rows in the batch.
		for(Object[] emailByAgent : emailsByAgent) {
			agentId = (long)emailByAgent[0];
			agentEmail = ((String)emailByAgent[1]).toLowerCase();
			
			for(Object[] agentInfo : agentInfos) {
				agentId2 = ((BigInteger)agentInfo[0]).longValue();
				if(agentId == agentId2) {
					agentInfosByEmail.put(agentEmail, agentInfo);
				}
			}
		}
		
		return agentInfosByEmail;
	}
	
	/**
	 * Loads one row per property in the list, with the company, preference, logo and franchise
	 * columns. The projection order defines the indices documented on propertyInfos.
	 */
	@SuppressWarnings("unchecked")
	public static List<Object[]> getPropertyInfos(PersistenceInterface pi, List<Long> propertyIds) {
		List<Object[]> propertyInfos = null;
		List<SearchCriteria> constraints = null;

		constraints = new ArrayList<SearchCriteria>();
		constraints.add(new SearchCriteria("company", "company", SearchCriteria.searchTypes.ALIAS));
		
		// Left aliases keep properties whose company has no preferences, logos or franchisor, and
		// those columns come back as null.
		constraints.add(new SearchCriteria("company.companyPreferences", "companyPreferences", SearchCriteria.searchTypes.ALIAS_LEFT));
		constraints.add(new SearchCriteria("company.logos", "logos", SearchCriteria.searchTypes.ALIAS_LEFT));
		constraints.add(new SearchCriteria("logos.reportCoverLogo", "reportCoverLogo", SearchCriteria.searchTypes.ALIAS_LEFT));
		constraints.add(new SearchCriteria("logos.banner", "banner", SearchCriteria.searchTypes.ALIAS_LEFT));
		constraints.add(new SearchCriteria("company.franchisor", "franchise", SearchCriteria.searchTypes.ALIAS_LEFT));
		constraints.add(new SearchCriteria("franchise.logo", "franchiseLogo", SearchCriteria.searchTypes.ALIAS_LEFT));
		
		constraints.add(new SearchCriteria("id", propertyIds, SearchCriteria.searchTypes.IN));
		// The first projection is at index 0. Each projection added after it takes the next index,
		// up to index 26 for the RecallTrak phone.
		constraints.add(new SearchCriteria("id", "id", SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("firstName", "firstName", SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("lastName", "lastName", SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("street", "street", SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("city", "city", SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("state", "state", SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("zipcode", "zipCode", SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("clientEmails", "clientEmails", SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("buyersAgentEmails", "buyersAgentEmails", SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("dateSubmitted", "dateSubmitted", SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("inspectionDate", "inspectionDate", SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("company.id", "company.id", SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("company.email", "company.email", SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("companyPreferences.emailInspectorNewRecallForClient", "companyPreferences.emailInspectorNewRecallForClient", SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("company.contactName", "company.contactName", SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("company.phoneNumber", "company.phoneNumber", SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("company.website", "company.website", SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("company.licenseNumber", "company.licenseNumber", SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("reportCoverLogo.id", "reportCoverLogo.id", SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("banner.id", "banner.id", SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("companyPreferences.recallTrakAddsEnabled", "companyPreferences.recallTrakAddsEnabled", SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("companyPreferences.removeAgentRecallTrak", "companyPreferences.removeAgentRecallTrak", SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("company.accountType", "company.accountType", SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("franchiseLogo.id", "franchiseLogo.id", SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("latitude", "latitude", SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("longitude", "longitude", SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("companyPreferences.recallTrakPhoneNumber", "companyPreferences.recallTrakPhoneNumber", SearchCriteria.searchTypes.PROJECTION));

		propertyInfos = pi.searchClassByCriteria(ResidentialProperty.class, constraints);
		
		return propertyInfos;
	}
	
	/**
	 * Counts the RecallTrak email events of each property's RecallChek and home owners resource
	 * products, grouped by property. A property with none has no entry, and readers default it to
	 * 0.
	 */
	@SuppressWarnings("unchecked")
	private Map<Long, Integer> getRecallTraksSent(PersistenceInterface pi, List<Long> propertyIds) {
		Map<Long, Integer> recallTraksSent = new HashMap<Long, Integer>();
		List<Object[]> sentCounts = null;
		
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
		constraints.add(new SearchCriteria("products", "product", SearchCriteria.searchTypes.ALIAS));
		constraints.add(new SearchCriteria("product.emailEvents", "emailEvent", SearchCriteria.searchTypes.ALIAS));
		constraints.add(new SearchCriteria("or", 
                new SearchCriteria("product.serviceId", "recallchek", SearchCriteria.searchTypes.EQUALITY),
                new SearchCriteria("product.serviceId", "homeOwnersResource", SearchCriteria.searchTypes.EQUALITY),
                SearchCriteria.searchTypes.OR));
		constraints.add(new SearchCriteria("emailEvent.emailType", "RecallTrak", SearchCriteria.searchTypes.LIKE));
		constraints.add(new SearchCriteria("id", propertyIds, SearchCriteria.searchTypes.IN));
		constraints.add(new SearchCriteria("id", "id", SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("emailEvent.id", "emailEvent.id", SearchCriteria.searchTypes.COUNT));
		constraints.add(new SearchCriteria("id", "id", SearchCriteria.searchTypes.GROUP));
		
		sentCounts = pi.searchClassByCriteria(ResidentialProperty.class, constraints);

		for(Object[] sentCount : sentCounts) {
			long propertyId = (long)sentCount[0];
			// An unboxing cast, so the count projection must come back as an Integer.
			int count = (int)sentCount[1];
			recallTraksSent.put(propertyId, count);
		}
		
		return recallTraksSent;
	}
	
	/**
	 * Loads the contacts of every agent into a map keyed by agent, then property, then lowercased
	 * client address. Index 7 of each row is the marketTo projection.
	 */
	@SuppressWarnings("unchecked")
	private Map<Long, Map<Long, Map<String, Object[]>>> getAgentContacts(PersistenceInterface pi) {
		Map<Long, Map<Long, Map<String, Object[]>>> agentContactsMap = new HashMap<Long, Map<Long, Map<String, Object[]>>>();
		List<Object[]> agentContacts = null;
		
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
		constraints.add(new SearchCriteria("contacts", "agentContact", SearchCriteria.searchTypes.ALIAS));
		constraints.add(new SearchCriteria("id", "id", SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("agentContact.propertyId", "agentContact.propertyId", SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("agentContact.firstName", "agentContact.propertyId", SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("agentContact.lastName", "agentContact.propertyId", SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("agentContact.street", "agentContact.propertyId", SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("agentContact.city", "agentContact.propertyId", SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("agentContact.email", "agentContact.email", SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("agentContact.marketTo", "agentContact.propertyId", SearchCriteria.searchTypes.PROJECTION));
		
		agentContacts = pi.searchClassByCriteria(Agent.class, constraints);
		
		for(Object[] agentContact : agentContacts) {
			long agentId = (long)agentContact[0];
			long propertyId = (long)agentContact[1];
			// The stored email field can hold several addresses. Each one becomes its own key
			// pointing to the same row, so a lookup by any one of them finds it.
			String emailString = ((String)agentContact[6]).toLowerCase();
			List<String> emailList = SendEmail.getEmailList(emailString);
			
			if(!agentContactsMap.containsKey(agentId))
				agentContactsMap.put(agentId, new HashMap<Long, Map<String, Object[]>>());
			
			if(!agentContactsMap.get(agentId).containsKey(propertyId))
				agentContactsMap.get(agentId).put(propertyId, new HashMap<String, Object[]>());
			
			for(String email : emailList) {
				// If two contacts share an agent, a property and an address, the one read later
				// replaces the earlier one.
				agentContactsMap.get(agentId).get(propertyId).put(email, agentContact);
			}
		}
		
		return agentContactsMap;
	}
	
	/**
	 * Groups the active contractor referrals that belong to a company by that company. Each row
	 * has the referral id, the radius, the service-area zip code and the company id, with one row
	 * per service area.
	 */
	@SuppressWarnings("unchecked")
	private Map<Long, List<Object[]>> getCMSAdsByCompany(PersistenceInterface pi) {
		String query = "select cr.id, sa.radius, sa.zipcode, cr.company_id from contractorreferral cr inner join contractor c on c.id=cr.contractor_id " +
				   "inner join contractorsettings_contractorservicearea cssa on cssa.contractorsettings_id=c.settings_id inner join contractorservicearea sa on sa.id=cssa.servicearea_id " +
				   "where cr.status='Active' and cr.company_id is not null";
		List<Object[]> results = pi.getSession().createSQLQuery(query).list();
		Map<Long, List<Object[]>> cmsAddsByCompany = new HashMap<Long, List<Object[]>>();
		
		for(Object[] result : results) {
			long companyId = ((BigInteger)result[3]).longValue();
			
			if(!cmsAddsByCompany.containsKey(companyId)) {
				cmsAddsByCompany.put(companyId, new ArrayList<Object[]>());
			}
			cmsAddsByCompany.get(companyId).add(result);
		}
		
		return cmsAddsByCompany;
	}
	
	/**
	 * Looks up the coordinates of each distinct service-area zip code in the ad rows. The
	 * parameter is the map keyed by company that getCMSAdsByCompany returns.
	 */
	private Map<String, Double[]> getGeoCodingByZipCode(PersistenceInterface pi, Map<Long, List<Object[]>> cmsAdsByZipCode) {
		Map<String, Double[]> geoCodingByZipCode = new HashMap<String, Double[]>();
		 
		for(Map.Entry<Long, List<Object[]>> entry : cmsAdsByZipCode.entrySet()) {
			for(Object[] serviceArea : entry.getValue()) {
				String zipCodeString = (String)serviceArea[2];
				Zipcode zipCode = null;
				
				// A zip code that has no usable coordinates is never stored, so it is looked up
				// again every time it recurs.
				if(!geoCodingByZipCode.containsKey(zipCodeString)) {
					zipCode = ContractorNetworkCampaign.initializeZipCode(pi, zipCodeString);
					
					if(ValidationUtility.isValidString(zipCode.getLatitude()) && ValidationUtility.isValidString(zipCode.getLongitude())) {
						geoCodingByZipCode.put(zipCodeString, new Double[] {Double.parseDouble(zipCode.getLatitude()), Double.parseDouble(zipCode.getLongitude())});
					}
				}
				
			}
		}
		
		return geoCodingByZipCode;
	}
	
	/**
	 * For each property, counts the reported recalls dated after its latest RecallChek email
	 * event, and also rebuilds newRecallAppliances. For example, if a property's last email was on
	 * day 10 and two of its appliances had recalls reported on day 20 and day 5, the count is 1
	 * and only the first appliance's name is recorded.
	 */
	private Map<Long, Integer> getNewRecalls(PersistenceInterface pi, List<Long> propertyIds) {
		Map<Long, Integer> newRecalls = new HashMap<Long, Integer>();
		List<Object[]> lastRecalls = getLastReportedRecalls(pi, propertyIds);
		List<Object[]> lastEmailEvents = getLastEmailEvents(pi, propertyIds);
		long recallPropertyId = 0;
		long eventPropertyId = 0;
		String nameOfAppliance = null;
		Date recallReported = null, eventDate = null;
		
		// Replaced on every call, so values from the previous batch never leak into this one.
		newRecallAppliances = new HashMap<Long, String>();
		
		for(Object[] lastRecall : lastRecalls) {
			recallPropertyId = (long)lastRecall[1];
			nameOfAppliance = (String)lastRecall[2];
			recallReported = (Date)lastRecall[3];
			
			for(Object[] lastEmailEvent : lastEmailEvents) {
				eventPropertyId = (long)lastEmailEvent[0];
				eventDate = (Date)lastEmailEvent[1];
				
				// A property with no email event has no row in lastEmailEvents, so its recalls are
				// never counted as new.
				if(recallPropertyId == eventPropertyId && recallReported.after(eventDate)) {
					if(!newRecalls.containsKey(recallPropertyId)) {
						newRecalls.put(recallPropertyId, 0);
						newRecallAppliances.put(recallPropertyId, "");
					}
					newRecalls.put(recallPropertyId, newRecalls.get(recallPropertyId) + 1);
					newRecallAppliances.put(recallPropertyId, newRecallAppliances.get(recallPropertyId) + nameOfAppliance + "|");
				}
			}
		}
		
		return newRecalls;
	}
	
	/**
	 * Returns pairs of property id and latest email event date for the batch, taken from the
	 * RecallChek email events reached through the appliances.
	 */
	@SuppressWarnings("unchecked")
	private static List<Object[]> getLastEmailEvents(PersistenceInterface pi, List<Long> propertyIds) {
		List<Object[]> lastEmailEvents = null;

		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
		constraints.add(new SearchCriteria("recallChek", "recallChek", SearchCriteria.searchTypes.ALIAS));
		constraints.add(new SearchCriteria("recallChek.property", "property", SearchCriteria.searchTypes.ALIAS));
		constraints.add(new SearchCriteria("recallChek.emailEvents", "emailEvent", SearchCriteria.searchTypes.ALIAS));
		constraints.add(new SearchCriteria("property.id", propertyIds, SearchCriteria.searchTypes.IN));
		constraints.add(new SearchCriteria("property.id", "property.id", SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("emailEvent.eventDate", "emailEvent.eventDate", SearchCriteria.searchTypes.MAX));
		constraints.add(new SearchCriteria("property.id", "property.id", SearchCriteria.searchTypes.GROUP));
		
		lastEmailEvents = pi.searchClassByCriteria(Appliance.class, constraints);
		return lastEmailEvents;
	}
	
	/**
	 * Returns the appliance id, property id, product name and reported date for each appliance
	 * with a recall, excluding class-action recalls. getNewRecalls reads indices 1 to 3.
	 */
	@SuppressWarnings("unchecked")
	private static List<Object[]> getLastReportedRecalls(PersistenceInterface pi, List<Long> propertyIds) {
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
		List<Object[]> lastRecalls = null;
		
		constraints.add(new SearchCriteria("recallChek", "recallChek", SearchCriteria.searchTypes.ALIAS));
		constraints.add(new SearchCriteria("recallChek.property", "property", SearchCriteria.searchTypes.ALIAS));
		constraints.add(new SearchCriteria("identifiedRecalls", "identifiedRecall", SearchCriteria.searchTypes.ALIAS));
		constraints.add(new SearchCriteria("identifiedRecall.recall", "recall", SearchCriteria.searchTypes.ALIAS));
		constraints.add(new SearchCriteria("property.id", propertyIds, SearchCriteria.searchTypes.IN));
		constraints.add(new SearchCriteria("recall.classActionLawsuit", Boolean.valueOf(false), SearchCriteria.searchTypes.EQUALITY));
		// Applies a distinct projection to the appliance id, which collapses repeated joined rows
		// for the same appliance.
		constraints.add(new SearchCriteria("id", "id", SearchCriteria.searchTypes.DISTINCT_PROJECTION));
		constraints.add(new SearchCriteria("property.id", "property.id", SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("nameOfProduct", "nameOfProduct", SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("identifiedRecall.dateReported", "identifiedRecall.dateReported", SearchCriteria.searchTypes.PROJECTION));
		
		lastRecalls = pi.searchClassByCriteria(Appliance.class, constraints);
		
		return lastRecalls;
	}
}
