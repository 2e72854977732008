/*
 * Runs one of four batch jobs against the database pool named by the first command-line argument,
 * chosen by the second: exchanging lead dispositions with external CRMs, handing leads to internal
 * sales users in rotation, assigning leads to external recipient campaigns, or emailing clients
 * before campaign deliveries. External assignment is the main path. Leads are validated and their
 * zipcodes mapped. Over-capacity assignments are removed. A map from each active campaign to its
 * per-day assignment counts is then built, pruned of full or out-of-period days and used one
 * priority at a time. Each priority round queues SQL inserts and AssignedNumber objects, writes
 * them through a fresh PersistenceInterface and only then lets the next round query leads again.
 */
package net.telrenor.controllers.recallchek;

import java.math.BigInteger;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import net.telrenor.data.EmailEvent;
import net.telrenor.data.ResidentialProperty;
import net.telrenor.data.Zipcode;
import net.telrenor.data.alarmleads.AssignedNumber;
import net.telrenor.data.alarmleads.CampaignAssignment;
import net.telrenor.data.alarmleads.LeadCallEvent;
import net.telrenor.data.alarmleads.LeadRecipientCampaign;
import net.telrenor.data.alarmleads.LeadsProgram;
import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.export.recallchek.SendEmail;
import net.telrenor.data.products.Lead;
import net.telrenor.data.recallchek.Agent;
import net.telrenor.users.User;
import net.telrenor.util.AgentUtility;
import net.telrenor.util.DatabaseRoutines;
import net.telrenor.util.LeadUtility;
import net.telrenor.util.RecallUtility;
import net.rws.common.FormatUtility;
import net.rws.common.ValidationUtility;
import net.rws.common.data.AreaCode;
import net.rws.common.data.PersistenceInterface;
import net.rws.common.util.SearchCriteria;
import net.rws.common.util.SearchCriteria.searchTypes;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;

/**
 * Holds no instance state. Each entry point that takes a pool name opens its own
 * PersistenceInterface and closes it in a finally block, so no session is shared between jobs.
 */
public class LeadController {

	private static Logger log = Logger.getLogger(LeadController.class);

	/**
	 * Number of days back from today that an inspection date may lie for a lead to be picked up by
	 * getLeadsByTargetDateConstraints; the range runs from the start of that day to the end of
	 * today.
	 */
	private static final int LEAD_DATE_WINDOW = 25;
	/**
	 * Number of consecutive calendar days scanned by initializeEligibleDaysMap. Weekend days are
	 * left out of the map, so it holds fewer entries than this.
	 */
	private static final int ASSIGN_3RDPARTY_DAYS_OUT = 30;
	/**
	 * Multiplier applied to a user's opener or closer value to get that user's lead capacity, e.g.
	 * an opener value of 5 gives a capacity of 15.
	 */
	private static final int ASSIGN_INTERNAL_DAYS_OUT = 3;
	/**
	 * These two values match Joda-Time's getDayOfWeek numbering, where Monday is 1 and Sunday is
	 * 7; Date.getDay also uses 6 for Saturday.
	 */
	private static final int SATURDAY = 6;
	private static final int SUNDAY = 7;
	/**
	 * Each name here is passed in turn to LeadUtility.importDispositionsFromCRM by
	 * importDispositionsFromCRM.
	 */
	private static final String[] CRMS = { "directprotect" };

	/**
	 * Accepted values of the second command-line argument. Any other value makes main do nothing
	 * after the process check.
	 */
	private static final String SYNCH_DISPOSITIONS = "SynchDispositions";
	private static final String ASSIGN_INTERNAL = "AssignInternal";
	private static final String ASSIGN_EXTERNAL = "AssignExternal";
	private static final String SEND_EMAILS = "SendEmails";

	/**
	 * Assigned-number rows whose datesubmitted is at or before this many months ago are deleted at
	 * the end of the AssignExternal job.
	 */
	public static final int MONTHS_TO_EXPIRE_NUMBERS = 6;

	/**
	 * Reads args[0] and args[1] before the try block, so a run with fewer than two arguments
	 * throws ArrayIndexOutOfBoundsException instead of being logged.
	 */
	public static void main(String... args) {
		String pool = args[0];
		String function = args[1];

		// The search string joins the class name, pool and function with backslash-escaped spaces,
		// so the check is keyed on that exact pool and function pair; a run for another function
		// or pool is not blocked by it.
		if (ControllerUtility.isProcessRunning("net.telrenor.controllers.recallchek.LeadController\\ " + pool + "\\ " + function)) {
			log.error("Cannot start LeadController " + function + " while existing process running. Shutting down");
			return;
		}

		try {
			// Local dispositions are exported to the CRM before the CRM's dispositions are
			// imported back.
			if (SYNCH_DISPOSITIONS.equals(function)) {
				LeadUtility.exportDispositionsToCRM();
				importDispositionsFromCRM();
			} else if (ASSIGN_INTERNAL.equals(function)) {
				assignInternalLeads(pool);
			} else if (ASSIGN_EXTERNAL.equals(function)) {
				// Lead checks and zipcode mapping run before assignLeadRecipients because the
				// assignment query only selects leads that are still valid, have no disposition
				// and carry a zipcode.
				EmailController.validateLeads();
				EmailController.sendInvalidNumberAlerts();
				validateLeadData(pool);
				updateMissingZipcodes(pool);
				assignLeadRecipients(pool);
				LeadUtility.setLeadLifeCycle();
				deleteExpiredAssignedNumbers(pool);
			} else if (SEND_EMAILS.equals(function)) {
				sendInitialContactEmail(pool);
			}
		} catch (Exception e) {
			log.error(e, e);
		}
	}

	/**
	 * Splits the leads into two lists, one for leads whose property's new leads program passes
	 * LeadUtility.isRCLeadsProgram and one for the rest, then appends the second to the first.
	 * Order inside each group is kept, e.g. [A(match), B, C(match)] becomes [A, C, B]. The input
	 * list is not changed.
	 */
	protected static List<Lead> orderLeadsRecallChekFirst(List<Lead> leads) {
		List<Lead> recallChekLeads = new ArrayList<Lead>();
		List<Lead> nonRecallChekLeads = new ArrayList<Lead>();

		for (Lead lead : leads) {
			ResidentialProperty property = lead.getProperty();

			if (LeadUtility.isRCLeadsProgram(property.getNewLeadsProgram())) {
				recallChekLeads.add(lead);
			} else {
				nonRecallChekLeads.add(lead);
			}
		}

		recallChekLeads.addAll(nonRecallChekLeads);
		return recallChekLeads;
	}


	/**
	 * Looks at unassigned eligible leads from the last 45 days whose property has no zipcode or no
	 * mapped Zipcode row. A usable zipcode is linked to its Zipcode row, and the row is created
	 * when missing. Without a zipcode, the property's city and state are matched against Zipcode
	 * rows and the first match supplies both values. Changes are made on the loaded entities in
	 * the open session.
	 */
	protected static void updateMissingZipcodes(String pool) {
		Date startDate = FormatUtility.adjustDateBeginningOfDay(new Date());
		PersistenceInterface pi = null;
		List<SearchCriteria> constraints;
		Zipcode mappedZipcode;
		// The hour is read once per run; it is compared with SATURDAY below, so the
		// could-not-determine errors are only logged on runs during hour 6.
		int hourOfDay = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);

		try {
			pi = getPersistenceInterface(pool);
			// Leads from 45 days before the start of today up to the start of today.
			constraints = LeadUtility.getUnassignedEligibleLeadsConstraints(new DateTime(startDate).minusDays(45).toDate(), startDate);
			List<Lead> unassignedLeads = null;

			// A left alias is needed so that properties with no mapped zipcode still join; the OR
			// criterion then keeps rows where either the property zipcode or the mapped zipcode id
			// is null.
			constraints.add(new SearchCriteria("property.mappedZipcode", "mappedZipcode", SearchCriteria.searchTypes.ALIAS_LEFT));
			constraints.add(new SearchCriteria("id", new SearchCriteria("property.zipcode", "zipcode", searchTypes.NULL), new SearchCriteria("mappedZipcode.id", "mappedZipcode", searchTypes.NULL), searchTypes.OR));
			unassignedLeads = pi.searchClassByCriteria(Lead.class, constraints);

			for (Lead lead : unassignedLeads) {
				String zipcode = FormatUtility.formatZipcode(lead.getProperty().getZipcode());

				// A zipcode that is null or blank after formatting is handled by the city and
				// state branch below.
				if (zipcode != null && zipcode.trim().length() != 0) {
					if (lead.getProperty().getMappedZipcode() == null) {
						mappedZipcode = DatabaseRoutines.getZipcode(pi, zipcode);

						// An unknown zipcode gets a new Zipcode row saved right away, and this is
						// logged at error level so new rows can be reviewed.
						if (mappedZipcode == null) {
							mappedZipcode = new Zipcode();
							mappedZipcode.setZipcode(zipcode);
							pi.save(mappedZipcode);
							log.error("Creating new zipcode record " + zipcode + " for property " + lead.getProperty().getId());
						}

						lead.getProperty().setMappedZipcode(mappedZipcode);
					}
				} else {// validate city, state and get zipcode if available
					String city = lead.getProperty().getCity();
					String state = lead.getProperty().getState();
					List<Zipcode> zipcodes;

					// Both city and state are needed for the lookup; otherwise the lead is left
					// unchanged.
					if (city == null || state == null) {
						if (hourOfDay == SATURDAY) {
							log.error("Could not determine zipcode for property " + lead.getProperty().getId());
						}

						continue;
					}

					constraints = new ArrayList<SearchCriteria>();
					// Both fields use LIKE and no ORDER_BY is set, so when several rows match,
					// whichever row the database returns first is used.
					constraints.add(new SearchCriteria("city", city, SearchCriteria.searchTypes.LIKE));
					constraints.add(new SearchCriteria("state", state, SearchCriteria.searchTypes.LIKE));

					zipcodes = pi.searchClassByCriteria(Zipcode.class, constraints);

					if (zipcodes.size() > 0) {
						lead.getProperty().setZipcode(zipcodes.get(0).getZipcode());
						lead.getProperty().setMappedZipcode(zipcodes.get(0));
					} else if (hourOfDay == SATURDAY) {
						log.error("Could not determine zipcode for property " + lead.getProperty().getId());
					}
				}
			}
		} finally {
			if (pi != null) {
				pi.close();
			}
		}
	}

	/**
	 * Pool-based entry points other than validateLeadData and deleteExpiredAssignedNumbers get
	 * their sessions through this method.
	 */
	protected static PersistenceInterface getPersistenceInterface(String pool) {
		return new PersistenceInterface(pool);
	}

	/**
	 * Fills free campaign capacity with unassigned leads, lowest priority number first. Each round
	 * works only on campaigns with that priority. The day maps still refer to the same inner maps
	 * as the full map, so counts added in one round shrink availability for later rounds. Per
	 * round, inserts and assigned numbers are collected, then written in a new session.
	 */
	public static void assignLeadRecipients(String pool) {
		PersistenceInterface pi = null;
		Map<LeadRecipientCampaign, Map<Date, Integer>> campaignAssignmentsByDay;
		int maxPriority = 0;
		int minPriority = 0;

		try {
			pi = getPersistenceInterface(pool);
			// Priorities are read straight from the campaign table. With no rows the aggregate is
			// null, and unboxing it to int throws a NullPointerException.
			maxPriority = (Integer) pi.getSession().createSQLQuery("select max(priority) from leadrecipientcampaign;").list().get(0);
			minPriority = (Integer) pi.getSession().createSQLQuery("select min(priority) from leadrecipientcampaign;").list().get(0);

			// Assignments over capacity or outside a campaign's period are removed before the day
			// map used for assigning is built.
			updateCapacities(pi);
			campaignAssignmentsByDay = getCampaignAssignmentsByDay(pi);
			removeIneligibleAssignmentDays(campaignAssignmentsByDay);

			// Nothing is assigned when no campaign has an eligible day left.
			if (campaignAssignmentsByDay.size() == 0) {
				return;
			}

			log.info(campaignAssignmentsByDay.size() + " Campaigns with max priority " + maxPriority);

			// Priorities are stepped one at a time from min to max inclusive. A value with no
			// active campaign gives an empty map and is skipped.
			for (int i = minPriority; i <= maxPriority; i++) {
				Map<LeadRecipientCampaign, Map<Date, Integer>> prioritizedCampaignAssignments = getCampaignAssignmentsByPriority(pi, campaignAssignmentsByDay, i);
				List<AssignedNumber> assignedNumbers = new ArrayList<AssignedNumber>();
				List<String> assignmentQueries = new ArrayList<String>();

				if (prioritizedCampaignAssignments.size() == 0) {
					continue;
				}

				log.info("Assigning leads for " + prioritizedCampaignAssignments.size() + " campaigns with priority " + i);
				assignLeadRecipients(pi, prioritizedCampaignAssignments, assignmentQueries, assignedNumbers);
				// The queued statements run in a fresh session. That session is closed and
				// replaced after the saves, so the next round's lead search sees this round's
				// campaign assignments and excludes those leads through its IS_EMPTY filter.
				pi.close();
				pi = getPersistenceInterface(pool);

				for (String assignmentQuery : assignmentQueries) {
					log.info("Executing query " + assignmentQuery);
					pi.getSession().createSQLQuery(assignmentQuery).executeUpdate();
				}

				for (AssignedNumber assignedNumber : assignedNumbers) {
					log.info("Saving assigned number " + assignedNumber.getPhoneNumber());
					pi.save(assignedNumber);
				}

				pi.close();
				pi = getPersistenceInterface(pool);
			}

			// The map is rebuilt from the database only to log the final counts; it is not used
			// for further assignment.
			campaignAssignmentsByDay = getCampaignAssignmentsByDay(pi);
			logAssignmentsByDay(campaignAssignmentsByDay);

		} finally {
			if (pi != null) {
				pi.close();
			}
		}
	}

	/**
	 * Returns, in input order, the campaigns whose priority equals the given value. Each keeps the
	 * same inner day map object as the input, so counts updated later show up in both maps. A
	 * campaign not attached to the current session is reloaded by id and used as the new key.
	 */
	private static Map<LeadRecipientCampaign, Map<Date, Integer>> getCampaignAssignmentsByPriority(PersistenceInterface pi, Map<LeadRecipientCampaign, Map<Date, Integer>> campaignAssignments, int priority) {
		Map<LeadRecipientCampaign, Map<Date, Integer>> prioritizedCampaignAssignments = new LinkedHashMap<LeadRecipientCampaign, Map<Date, Integer>>();

		for (Entry<LeadRecipientCampaign, Map<Date, Integer>> entry : campaignAssignments.entrySet()) {
			LeadRecipientCampaign campaign = entry.getKey();

			if (campaign.getPriority() == priority) {
				if (!pi.getSession().contains(campaign)) {
					campaign = net.rws.common.util.DatabaseRoutines.getObjectById(pi, entry.getKey().getId(), LeadRecipientCampaign.class);
				}

				log.info("Campaign " + campaign.getCampaignName() + " has priorty " + campaign.getPriority());
				prioritizedCampaignAssignments.put(campaign, entry.getValue());
			}
		}

		return prioritizedCampaignAssignments;
	}

	/**
	 * Builds the current day counts, works out each campaign's surplus per day and deletes that
	 * many pending assignments. It works on the caller's session and does not close it.
	 */
	public static void updateCapacities(PersistenceInterface pi) {
		Map<LeadRecipientCampaign, Map<Date, Integer>> campaignAssignmentsByDay;
		Map<LeadRecipientCampaign, Map<Date, Integer>> overCapcityAssignments;

		campaignAssignmentsByDay = LeadController.getCampaignAssignmentsByDay(pi);
		overCapcityAssignments = getOverCapacityDaysByRecipient(campaignAssignmentsByDay);
		removeExcessCapacity(pi, overCapcityAssignments);
	}

	/**
	 * For every campaign and date with a surplus, fetches up to that many deletable assignments
	 * and unassigns them.
	 */
	private static void removeExcessCapacity(PersistenceInterface pi, Map<LeadRecipientCampaign, Map<Date, Integer>> overCapacityAssignmentsByRecipient) {
		for (Entry<LeadRecipientCampaign, Map<Date, Integer>> recipientOverCapacityCounts : overCapacityAssignmentsByRecipient.entrySet()) {
			LeadRecipientCampaign campaign = recipientOverCapacityCounts.getKey();

			for (Entry<Date, Integer> overCapacityAssignmentsByDate : recipientOverCapacityCounts.getValue().entrySet()) {
				Date assignmentDate = overCapacityAssignmentsByDate.getKey();
				int overCapacity = overCapacityAssignmentsByDate.getValue();
				List<CampaignAssignment> campaignAssignments = getCampaignAssignmentsToDelete(pi, campaign, assignmentDate, overCapacity);

				log.info("Unassigning " + overCapacity + " " + LeadUtility.getCampaignName(campaign) + " leads for " + FormatUtility.getDateString(assignmentDate));
				unassignLeads(campaignAssignments, pi);
			}
		}
	}

	/**
	 * Clears the campaign and send date, detaches each assignment from its lead's list and deletes
	 * it. It then removes AssignedNumber records for both of the property's phone numbers, the
	 * counterpart of the records created when a lead is assigned.
	 */
	private static void unassignLeads(List<CampaignAssignment> campaignAssignments, PersistenceInterface pi) {
		for (CampaignAssignment campaignAssignment : campaignAssignments) {
			Lead lead = campaignAssignment.getLead();
			ResidentialProperty property = lead.getProperty();
			LeadRecipientCampaign campaign = campaignAssignment.getLeadRecipientCampaign();

			log.info("Unassigning lead " + lead.getId() + " for property " + property.getId() + " assigned to campaign " + LeadUtility.getCampaignName(campaign) + " to be sent on " + FormatUtility.getDateString(campaignAssignment.getSendOn()));

			campaignAssignment.setLeadRecipientCampaign(null);
			campaignAssignment.setSendOn(null);
			lead.getCampaignAssignments().remove(campaignAssignment);
			pi.delete(campaignAssignment);
			LeadUtility.deleteAssignedNumbers(pi, property.getPhoneNumber());
			LeadUtility.deleteAssignedNumbers(pi, property.getAlternatePhoneNumber());
		}
	}

	/**
	 * Takes the first overCapacity rows of the ordered result. When fewer rows exist, all of them
	 * are taken, e.g. a surplus of 3 with 2 rows returns both.
	 */
	private static List<CampaignAssignment> getCampaignAssignmentsToDelete(PersistenceInterface pi, LeadRecipientCampaign campaign, Date assignmentDate, int overCapacity) {
		List<SearchCriteria> constraints = getCampaignAssignmentsToDeleteSearchCriteria(campaign, assignmentDate);
		List<CampaignAssignment> campaignAssignments = pi.searchClassByCriteria(CampaignAssignment.class, constraints);
		List<CampaignAssignment> assignmentsToDelete = new ArrayList<CampaignAssignment>();

		for (int i = 0; i < overCapacity && i < campaignAssignments.size(); i++) {
			assignmentsToDelete.add(campaignAssignments.get(i));
		}

		return assignmentsToDelete;
	}

	/**
	 * Only assignments of this campaign due on that calendar day, not yet sent and whose lead has
	 * no disposition qualify. They are ordered by inspection date descending, so the most recently
	 * inspected leads are unassigned first.
	 */
	private static List<SearchCriteria> getCampaignAssignmentsToDeleteSearchCriteria(LeadRecipientCampaign campaign, Date assignmentDate) {
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();

		constraints.add(new SearchCriteria("lead", "lead", searchTypes.ALIAS));
		constraints.add(new SearchCriteria("lead.property", "property", searchTypes.ALIAS));
		constraints.add(new SearchCriteria("leadRecipientCampaign", campaign, searchTypes.EQUALITY));
		constraints.add(new SearchCriteria("sendOn", FormatUtility.adjustDateBeginningOfDay(assignmentDate), FormatUtility.adjustDateEndOfDay(assignmentDate), searchTypes.DATE));
		constraints.add(new SearchCriteria("leadSent", "", searchTypes.NULL));
		constraints.add(new SearchCriteria("lead.disposition", "id", searchTypes.NULL));
		constraints.add(new SearchCriteria("property.inspectionDate", "DESC", searchTypes.ORDER_BY));

		return constraints;
	}

	/**
	 * Two cases produce a surplus. If the day lies before the campaign start, after its stop date,
	 * or more than 24 hours in the past, every assignment on it is surplus. Otherwise the surplus
	 * is the count above leadsPerDay. Days within limits are left out of the result.
	 */
	private static Map<LeadRecipientCampaign, Map<Date, Integer>> getOverCapacityDaysByRecipient(Map<LeadRecipientCampaign, Map<Date, Integer>> campaignAssignmentsByDay) {
		Map<LeadRecipientCampaign, Map<Date, Integer>> overCapacityDaysByCampaign = new HashMap<LeadRecipientCampaign, Map<Date, Integer>>();
		LeadRecipientCampaign campaign;
		int dailyCapacity;

		for (Entry<LeadRecipientCampaign, Map<Date, Integer>> entry : campaignAssignmentsByDay.entrySet()) {
			campaign = entry.getKey();
			dailyCapacity = campaign.getLeadsPerDay();

			Date startDate = campaign.getStartDate();
			Date stopDate = campaign.getStopDate();

			for (Entry<Date, Integer> assignmentsByDay : entry.getValue().entrySet()) {
				Date assignedDate = assignmentsByDay.getKey();
				int assignments = assignmentsByDay.getValue();
				// True when the day's start is more than 24 hours before the current time.
				boolean dateElapsed = new DateTime().minusDays(1).toDate().after(assignedDate);
				boolean leadsAssignedBeforeStartDate = (startDate != null && startDate.after(assignedDate));
				boolean leadsAssignedAfterStopDate = (stopDate != null && stopDate.before(assignedDate));

				if (assignments > 0 && (leadsAssignedBeforeStartDate || leadsAssignedAfterStopDate || dateElapsed)) {
					int overCapacity = assignments;

					log.info(LeadUtility.getCampaignName(campaign) + " is assigned to " + assignments + " leads, but is outside of the campaign period and is over capacity by " + overCapacity + " for " + FormatUtility.getDateString(assignedDate));

					if (!overCapacityDaysByCampaign.containsKey(campaign)) {
						overCapacityDaysByCampaign.put(campaign, new LinkedHashMap<Date, Integer>());
					}

					overCapacityDaysByCampaign.get(campaign).put(assignedDate, overCapacity);
				} else if (assignments > dailyCapacity) {
					// E.g. 13 assignments against a leadsPerDay of 10 gives a surplus of 3.
					int overCapacity = assignments - dailyCapacity;

					log.info(LeadUtility.getCampaignName(campaign) + " is assigned to " + assignments + " leads with a capacity of " + dailyCapacity + " and is over capacity by " + overCapacity + " for " + FormatUtility.getDateString(assignedDate));

					if (!overCapacityDaysByCampaign.containsKey(campaign)) {
						overCapacityDaysByCampaign.put(campaign, new LinkedHashMap<Date, Integer>());
					}

					overCapacityDaysByCampaign.get(campaign).put(assignedDate, assignments - dailyCapacity);
				}
			}
		}

		return overCapacityDaysByCampaign;
	}

	/**
	 * Sends the campaign's initial contact email for each assignment the SQL query returns,
	 * skipping leads whose client email field is not a valid email.
	 */
	private static void sendInitialContactEmail(PersistenceInterface pi, LeadRecipientCampaign campaign) {
		int emailDaysPrior = campaign.getEmailDaysPrior();
		// The native query returns bare ids, which come back as BigInteger and are loaded one by
		// one as entities.
		List<BigInteger> campaignAssignments = pi.getSession().createSQLQuery(getCampaignAssignmentsToEmailQuery(campaign, emailDaysPrior)).list();

		for (BigInteger campaignAssignmentId : campaignAssignments) {
			CampaignAssignment campaignAssignment = DatabaseRoutines.getObjectById(pi, campaignAssignmentId.longValue(), CampaignAssignment.class);
			Lead lead = campaignAssignment.getLead();
			boolean hasInitialEmailSent = false;
			boolean hasEmail = ValidationUtility.isValidEmail(lead.getProperty().getClientEmails());

			if (!hasEmail) {
				continue;
			}

			String emailType = "InitialLeadContact";

			// The lead's email events are checked again in memory. This also catches an event
			// added earlier in this session, which the SQL query cannot see.
			for (EmailEvent emailEvent : lead.getEmailEvents()) {
				if (emailType.equals(emailEvent.getEmailType()) && emailEvent.isSent()) {
					hasInitialEmailSent = true;
					break;
				}
			}

			// Sending also needs a non-blank email body on the campaign; a lead with both checks
			// passed still gets nothing when it is blank.
			if (!hasInitialEmailSent && campaign.getInitialContactEmail() != null && campaign.getInitialContactEmail().trim().length() > 0) {
				sendInitialContactEmail(campaign, campaignAssignment);
			}
		}
	}

	/**
	 * Goes through active campaigns ordered by priority and only processes those with a non-blank
	 * initial contact email.
	 */
	public static void sendInitialContactEmail(String pool) {
		PersistenceInterface pi = null;

		try {
			pi = getPersistenceInterface(pool);
			List<LeadRecipientCampaign> campaigns = DatabaseRoutines.getActiveLeadRecipientCampaigns(pi, null, "priority", false);

			for (LeadRecipientCampaign campaign : campaigns) {
				if (campaign.getInitialContactEmail() != null && campaign.getInitialContactEmail().trim().length() > 0) {
					sendInitialContactEmail(pi, campaign);
				}
			}
		} finally {
			if (pi != null) {
				pi.close();
			}
		}
	}

	/**
	 * The window runs from the start of today to the end of the day emailDaysPrior days ahead,
	 * e.g. 2 covers today through the end of the day after tomorrow. The sent-email condition sits
	 * in the join clause, so e.id is null exactly when no sent initial contact event exists for
	 * the lead.
	 */
	public static String getCampaignAssignmentsToEmailQuery(LeadRecipientCampaign campaign, int emailDaysPrior) {
		Date endDate = FormatUtility.adjustDateEndOfDay(new DateTime().plusDays(emailDaysPrior).toDate());
		Date startDate = FormatUtility.adjustDateBeginningOfDay(new Date());

		// unsent initial contact emails for valid, undispositioned leads of the campaign due within the window
		String query = "select ca.id from campaignassignment ca inner join products lead on lead.id=ca.lead_id" + " left join products_emailevents pe on pe.products_id=lead.id left join emailevents e on e.id=pe.emailevents_id and e.emailType='InitialLeadContact' and e.sent is true" + " where e.id is null and ca.leadrecipientcampaign_id=" + campaign.getId() + " and ca.sendon between '" + FormatUtility.getDateTimeSQLString(startDate) + "' and '" + FormatUtility.getDateTimeSQLString(endDate) + "' and lead.valid is true and lead.disposition is null;";

		log.info("Campaign Assignments to Email: " + query);

		return query;
	}

	/**
	 * Sends one email per address in the property's client email list. Each body is built for that
	 * address, has its wildcards filled with empty name and phone values and is wrapped in the
	 * company's email frame. Each attempt is recorded as an EmailEvent added to the lead's
	 * collection rather than saved directly.
	 */
	public static void sendInitialContactEmail(LeadRecipientCampaign campaign, CampaignAssignment campaignAssignment) {
		Lead lead = campaignAssignment.getLead();
		String propertyInfo = lead.getProperty().getId() + "\t" + lead.getProperty().getCity() + "\t" + lead.getProperty().getState() + "\t" + lead.getProperty().getNewLeadsProgram().getProgramName() + "\t" + FormatUtility.getDateString(lead.getProperty().getInspectionDate()) + "\t" + FormatUtility.getDateString(lead.getProperty().getDateSubmitted()) + "\t" + FormatUtility.getDateString(campaignAssignment.getSendOn()) + "\t" + lead.getProperty().getPhoneNumber() + "\t" + lead.getProperty().getClientEmails();

		log.info("Sending Initial Contact Email to " + LeadUtility.getCampaignName(campaign) + ": " + propertyInfo);

		for (String email : SendEmail.getEmailList(lead.getProperty().getClientEmails())) {
			String initialEmail = campaign.getInitialContactEmail(lead.getProperty(), email);
			EmailEvent emailEvent = new EmailEvent();
			// The address is URL-encoded because it goes into a query string. This form of
			// URLEncoder.encode uses the platform default charset.
			String url = "/isg/LeadCampaignEmail?propertyId=" + lead.getProperty().getId() + "&id=" + campaign.getId() + "&email=" + URLEncoder.encode(email);

			initialEmail = LeadUtility.setWildCards(initialEmail, lead.getProperty(), "", "");
			initialEmail = setEmailFrame(initialEmail, lead.getProperty().getCompany().getCompanyPreferences().getLeadClientEmailFrame());
			emailEvent.setEmail(email);
			emailEvent.setEmailType("InitialLeadContact");
			// The event's sent flag is whatever sendHtmlEmail returns, so a failed send is still
			// recorded as an event.
			emailEvent.setSent(SendEmail.sendHtmlEmail(SendEmail.getEmailList(email), "Important Message from " + lead.getProperty().getCompany().getCompanyName() + " for " + lead.getProperty().getStreet(), initialEmail, "donotreply@mailer.example"));
			emailEvent.setEmailUrl(url);
			lead.getEmailEvents().add(emailEvent);
		}
	}

	/**
	 * Wraps the content in the frame only when the frame is non-blank and contains the
	 * placeholder; otherwise the content comes back unchanged. String.replace substitutes every
	 * occurrence, e.g. a frame of "<div>%content%</div>" with "Hi" gives "<div>Hi</div>".
	 */
	private static String setEmailFrame(String content, String inspectionCompanyFrame) {
		String framedContent = content;

		if (inspectionCompanyFrame != null && inspectionCompanyFrame.trim().length() > 0 && inspectionCompanyFrame.contains("%content%")) {
			framedContent = inspectionCompanyFrame.replace("%content%", content);
		}

		return framedContent;
	}

	/**
	 * Runs two passes that share the day map, the availability map and the output lists. The
	 * exclusive pass assigns leads that only one campaign can take. It passes the leads that
	 * several campaigns could take to the inexclusive pass, which picks one of those campaigns for
	 * each.
	 */
	private static void assignLeadRecipients(PersistenceInterface pi, Map<LeadRecipientCampaign, Map<Date, Integer>> campaignAssignmentsByDay, List<String> assignmentQueries, List<AssignedNumber> assignedNumbers) {
		List<Object[]> inexclusiveLeads = null;
		Map<String, List<LeadRecipientCampaign>> availabilityAreasByCampaign;

		// Maps area keys, such as a zipcode, a Canadian prefix or the country keys "usa" and
		// "canada", to the campaigns serving them.
		availabilityAreasByCampaign = LeadUtility.getAvailabilityAreasByCampaign(campaignAssignmentsByDay);
		inexclusiveLeads = assignExclusiveLeads(pi, campaignAssignmentsByDay, availabilityAreasByCampaign, assignmentQueries, assignedNumbers);
		assignInexclusiveLeads(pi, campaignAssignmentsByDay, availabilityAreasByCampaign, inexclusiveLeads, assignmentQueries, assignedNumbers);
	}

	/**
	 * Takes the first lead of each state in turn, pass after pass, until every state's list is
	 * used up. Each state keeps its original order, but the order of states within a pass follows
	 * HashMap iteration and is unspecified. E.g. [CA1, CA2, TX1] gives CA1 and TX1 in some order,
	 * then CA2.
	 */
	public static List<Object[]> orderLeadsByAlternatingState(List<Object[]> leads) {
		Map<String, List<Object[]>> leadsByState = getLeadsByState(leads);
		List<Object[]> orderedLeads = new ArrayList<Object[]>();

		// Asserts are only checked when the JVM runs with assertions enabled.
		assert (leadsByState.size() <= leads.size());

		while (leadsByState.size() > 0) {
			Map<String, List<Object[]>> tempMap = new HashMap<String, List<Object[]>>();
			// Iterating a copy lets states be removed from leadsByState inside the loop without a
			// ConcurrentModificationException.
			tempMap.putAll(leadsByState);

			for (Entry<String, List<Object[]>> entry : tempMap.entrySet()) {
				List<Object[]> stateLeads = leadsByState.get(entry.getKey());

				orderedLeads.add(stateLeads.remove(0));

				if (stateLeads.size() == 0) {
					leadsByState.remove(entry.getKey());
				}
			}
		}

		assert (orderedLeads.size() == leads.size());
		return orderedLeads;
	}

	/**
	 * Groups rows by the state at index 2 after formatState. Values that formatState maps to the
	 * same string share one bucket, and each bucket keeps input order.
	 */
	private static Map<String, List<Object[]>> getLeadsByState(List<Object[]> leads) {
		Map<String, List<Object[]>> leadsByState = new HashMap<String, List<Object[]>>();

		for (Object[] leadInfo : leads) {
			String state = (String) leadInfo[2];

			state = FormatUtility.formatState(state);

			if (!leadsByState.containsKey(state)) {
				leadsByState.put(state, new ArrayList<Object[]>());
			}

			leadsByState.get(state).add(leadInfo);
		}

		return leadsByState;
	}

	/**
	 * Applies three checks in order to each lead the assignment query would select, and only the
	 * first that matches takes effect. A buyer's agent who is not eligible sets the Agent_Opt_Out
	 * disposition. Two invalid phone numbers mark the lead invalid. A phone number already
	 * assigned sets the disposition from getPhoneNumberDisposition. Updates go through native SQL.
	 */
	public static void validateLeadData(String pool) {
		List<Object[]> assignableLeads;
		PersistenceInterface pi = null;

		try {
			pi = new PersistenceInterface(pool);
			assignableLeads = pi.searchClassByCriteria(Lead.class, getLeadsByTargetDateConstraints());

			for (Object[] leadInfo : assignableLeads) {
				long leadId = (Long) leadInfo[0];
				String phoneNumber = (String) leadInfo[3];
				String alternatePhoneNumber = (String) leadInfo[4];
				// Index 6 is the first of the two buyer's agent email projections.
				String buyersAgentEmails = (String) leadInfo[6];
				boolean isBuyersAgentLeadsEligible = AgentUtility.isBuyersAgentLeadEligible(buyersAgentEmails, pi);

				if (!isBuyersAgentLeadsEligible) {
					log.debug("Buyers agent is not leads eligible " + leadId);
					// Dispositions are stored as enum ordinals, so reordering the constants in
					// LeadCallEvent.Disposition would change what stored values mean.
					pi.getSession().createSQLQuery("update products set disposition = '" + LeadCallEvent.Disposition.Agent_Opt_Out.ordinal() + "' where id = '" + leadId + "';").executeUpdate();
					continue;
				} else if (!ValidationUtility.isValidPhoneNumberFormatMany(phoneNumber) && !ValidationUtility.isValidPhoneNumberFormatMany(alternatePhoneNumber)) {
					log.debug("Invalid phone number for " + leadId);
					pi.getSession().createSQLQuery("update products set valid = 'false' where id = '" + leadId + "';").executeUpdate();
					continue;
				} else if (LeadUtility.isPhoneNumberAssigned(pi, phoneNumber) || LeadUtility.isPhoneNumberAssigned(pi, alternatePhoneNumber)) {
					LeadCallEvent.Disposition disposition = getPhoneNumberDisposition(pi, phoneNumber, alternatePhoneNumber, leadId);

					log.warn("lead " + leadId + " has a phone number that has already been assigned.  setting disposition to " + disposition);
					pi.getSession().createSQLQuery("update products set disposition = '" + disposition.ordinal() + "' where id = '" + leadId + "';").executeUpdate();
				}
			}
		} finally {
			if (pi != null) {
				pi.close();
			}
		}
	}

	/**
	 * Works through leads in alternating-state order. A lead whose number was already used earlier
	 * in this pass gets a disposition. A lead in exactly one campaign's area is checked and
	 * assigned. A lead in several areas is deferred and returned. Leads outside every area are
	 * left untouched.
	 */
	private static List<Object[]> assignExclusiveLeads(PersistenceInterface pi, Map<LeadRecipientCampaign, Map<Date, Integer>> campaignAssignmentsByDay, Map<String, List<LeadRecipientCampaign>> availabilityAreasByCampaign, List<String> assignmentQueries, List<AssignedNumber> assignedNumbers) {
		List<Object[]> assignableLeads = pi.searchClassByCriteria(Lead.class, getLeadsByTargetDateConstraints());
		List<Object[]> inexclusiveLeads = new ArrayList<Object[]>();
		List<String> assignedPhoneNumbers = new ArrayList<String>();

		assignableLeads = orderLeadsByAlternatingState(assignableLeads);

		// 0=id
		// 1=zipcode
		// 2=state
		// 3=phone number
		// 4=alternate phone number
		// 5=client emails
		// 6=buyers agent emails
		// 7=company_id
		// 8=inspection date
		// 9=buyers agent email
		for (Object[] leadInfo : assignableLeads) {
			// The row is read using the projection order set by getLeadsByTargetDateConstraints.
			String leadZipcode = FormatUtility.formatZipcode((String) leadInfo[1]);
			// For a Canadian postal code the first three characters act as a second area key.
			String zipcodeAlternate = ValidationUtility.isValidZipcodeCanadian(leadZipcode) ? leadZipcode.substring(0, 3) : null;
			long leadId = (Long) leadInfo[0];
			String phoneNumber = (String) leadInfo[3];
			String alternatePhoneNumber = (String) leadInfo[4];
			String email = (String) leadInfo[5];
			long companyId = (Long) leadInfo[7];
			Date inspectionDate = (Date) leadInfo[8];
			String buyersAgentEmail = (String) leadInfo[9];
			boolean isZipCodeUSA = ValidationUtility.isValidZipcodeUS(leadZipcode);
			boolean isZipCodeCA = ValidationUtility.isValidZipcodeCanadian(leadZipcode);
			// A lead is in a service area if a country-wide key covers its code's country, or if
			// its full zipcode or its Canadian prefix is a key.
			boolean isInServiceArea = (availabilityAreasByCampaign.containsKey("usa") && isZipCodeUSA) || (availabilityAreasByCampaign.containsKey("canada") && isZipCodeCA) || (availabilityAreasByCampaign.containsKey(leadZipcode)) || (zipcodeAlternate != null && availabilityAreasByCampaign.containsKey(zipcodeAlternate));

			// Numbers claimed earlier in this pass are checked before the area, so a later lead
			// sharing a number gets a disposition even if it lies outside every area.
			if (assignedPhoneNumbers.contains(phoneNumber) || assignedPhoneNumbers.contains(alternatePhoneNumber)) {
				LeadCallEvent.Disposition disposition = getPhoneNumberDisposition(pi, phoneNumber, alternatePhoneNumber, leadId);

				log.warn("lead " + leadId + " has a phone number that has already been assigned.  setting disposition to " + disposition);
				pi.getSession().createSQLQuery("update products set disposition = '" + disposition.ordinal() + "' where id = '" + leadId + "';").executeUpdate();
			} else if (isInServiceArea) {
				List<LeadRecipientCampaign> campaigns = getCampaignFromZipcodes(availabilityAreasByCampaign, leadZipcode, zipcodeAlternate);
				boolean hasEmail = ValidationUtility.isValidEmail(email);

				// Filters run in order: lead type match, recipient not excluded by the company,
				// concierge agent exclusion, exclusive inspector list, required email. The first
				// failure skips the lead with a log line, and no disposition is set.
				if (campaigns.size() == 1) {
					BillableGroup company = DatabaseRoutines.getObjectById(pi, companyId, BillableGroup.class);
					LeadRecipientCampaign campaign = campaigns.get(0);
					// The lead type comes from the company's preferences, not the lead. If it is
					// absent, equals gives false and the lead is skipped.
					String leadType = company.getCompanyPreferences().getPreferences().get("leadType");
					boolean doLeadTypesMatch = campaign.getLeadType().equals(leadType);
					// Two lead type values count as concierge; only for those is the buyer's agent
					// lookup run.
					boolean isConcierge = "Concierge".equals(leadType) || "Porch".equals(leadType);
					boolean isAgentExcludedFromConcierge = isConcierge && isAgentExcludedFromConcierge(pi, buyersAgentEmail);
					String leadModifier = company.getCompanyPreferences().getPreferences().get("leadModifier");

					if (!doLeadTypesMatch) {
						log.info("Cannot assign " + leadType + " Lead " + leadId + " because " + campaign.getLeadType() + " Campaign " + campaign.getCampaignName() + " does not have matching lead type");
						continue;
					} else if (company.getCompanyPreferences().getUnavailableLeadRecipients().contains(campaign.getLeadRecipient().getId())) {
						log.info("Cannot assign lead " + leadId + " because leadrecipient " + campaign.getLeadRecipient().getId() + " is ineligible for the company");
						continue;
					} else if (isConcierge && isAgentExcludedFromConcierge) {
						log.info("Cannot assign lead " + leadId + " because leadrecipient " + campaign.getLeadRecipient().getId() + " is concierge, and agent is excluded");
						continue;
					} else if (campaign.getExclusiveInspectorsList().size() > 0 && !campaign.getExclusiveInspectorsList().contains(companyId)) {
						log.info("Cannot assign lead " + leadId + " because leadrecipient campaign" + campaign.getId() + " is exclusive to companies " + campaign.getExclusiveInspectors() + ", and company " + companyId + " is excluded");
						continue;
					} else if (campaign.isRequiresEmail() && !hasEmail) {
						log.info("Cannot assign lead " + leadId + " because email is required for recipient but not present");
						continue;
					}

					// Numbers are claimed only when a delivery date was found and the lead was
					// actually assigned.
					if (assignLeadToCampaign(pi, campaignAssignmentsByDay, leadId, phoneNumber, alternatePhoneNumber, inspectionDate, leadModifier, campaign, availabilityAreasByCampaign, assignmentQueries, assignedNumbers)) {
						setAssignedNumber(phoneNumber, assignedPhoneNumbers);
						setAssignedNumber(alternatePhoneNumber, assignedPhoneNumbers);
					}
				} else {
					// Deferred leads claim their numbers now, so later leads in this pass that
					// share a number are given a disposition instead of competing for a campaign.
					setAssignedNumber(phoneNumber, assignedPhoneNumbers);
					setAssignedNumber(alternatePhoneNumber, assignedPhoneNumbers);
					inexclusiveLeads.add(leadInfo);
					log.info("Lead " + leadId + " is inexclusive to multiple areas with zipcode " + leadZipcode);
				}
			}
		}

		return inexclusiveLeads;
	}

	/**
	 * Concatenates the campaign lists of every matching key without removing duplicates, so a
	 * campaign listed under both "usa" and a zipcode appears twice and the result counts as
	 * several campaigns.
	 */
	private static List<LeadRecipientCampaign> getCampaignFromZipcodes(Map<String, List<LeadRecipientCampaign>> campaignsByZip, String zipcode, String canadianZipcode) {
		List<LeadRecipientCampaign> campaigns = new ArrayList<LeadRecipientCampaign>();
		boolean isUSAZipCode = ValidationUtility.isValidZipcodeUS(zipcode);
		boolean isCAZipCode = ValidationUtility.isValidZipcodeCanadian(zipcode);

		if (campaignsByZip.containsKey("usa") && isUSAZipCode) {
			campaigns.addAll(campaignsByZip.get("usa"));
		}

		if (campaignsByZip.containsKey("canada") && isCAZipCode) {
			campaigns.addAll(campaignsByZip.get("canada"));
		}

		if (campaignsByZip.containsKey(zipcode)) {
			campaigns.addAll(campaignsByZip.get(zipcode));
		}

		if (campaignsByZip.containsKey(canadianZipcode)) {
			campaigns.addAll(campaignsByZip.get(canadianZipcode));
		}

		return campaigns;
	}

	/**
	 * Only numbers that pass isValidPhoneNumberKey are recorded; null or malformed numbers are
	 * ignored.
	 */
	private static void setAssignedNumber(String number, List<String> assignedNumbers) {
		if (ValidationUtility.isValidPhoneNumberKey(number)) {
			assignedNumbers.add(number);
		}
	}

	/**
	 * lastval() returns the most recent sequence value of the session, so this row must run right
	 * after the campaign assignment insert whose nextval it refers to. Single quotes in the
	 * modifier are doubled so they stay inside the SQL string.
	 */
	private static void addCampaignAssignmentModifier(List<String> assignmentQueries, String leadModifier) {
		if (ValidationUtility.isValidString(leadModifier)) {
			assignmentQueries.add("insert into campaignassignment_modifiers values(lastval(), " + getLeadModifierPrice(leadModifier) + ", '" + leadModifier.replace("'", "''") + "');");
		}
	}

	/**
	 * Finds the earliest free day within the campaign's call window. It queues the assignment
	 * insert plus an optional linked campaign insert, raises that day's count and queues
	 * AssignedNumber objects. It then prunes full days. Returns false and changes nothing when no
	 * day fits.
	 */
	private static boolean assignLeadToCampaign(PersistenceInterface pi, Map<LeadRecipientCampaign, Map<Date, Integer>> campaignAssignmentsByDay, long leadId, String phoneNumber, String alternatePhoneNumber, Date inspectionDate, String leadModifier, LeadRecipientCampaign campaign, Map<String, List<LeadRecipientCampaign>> availabilityAreasByCampaign, List<String> assignmentQueries, List<AssignedNumber> assignedNumbers) {
		Date closestEligibleDate = getClosestEligibleDate(campaign.getWhenToCall(), campaign.getCallWindow(), inspectionDate, campaignAssignmentsByDay.get(campaign));
		boolean assignedLead = false;

		if (closestEligibleDate != null) {
			// The insert is positional, so its values must follow the campaignassignment column
			// order: new id, two nulls, send date, null, campaign id, lead id.
			assignmentQueries.add("insert into campaignassignment values(nextval('hibernate_sequence'), null, null, '" + FormatUtility.getDateTimeSQLString(closestEligibleDate) + "', null, '" + campaign.getId() + "', '" + leadId + "');");
			addCampaignAssignmentModifier(assignmentQueries, leadModifier);

			if (campaign.getLinkedCampaign() != null) {
				// The linked campaign's date is the inspection day plus its own whenToCall. A past
				// date moves to tomorrow, Sunday moves to Monday, and Saturday moves to Monday
				// unless it allows Saturday delivery. This date does not count against the linked
				// campaign's daily capacity.
				Date sendOn = new DateTime(FormatUtility.adjustDateBeginningOfDay(inspectionDate)).plusDays(campaign.getLinkedCampaign().getWhenToCall()).toDate();

				if (new Date().after(sendOn)) {
					sendOn = new DateTime(FormatUtility.adjustDateBeginningOfDay((new Date()))).plusDays(1).toDate();
				}

				// Date.getDay(): 0 is Sunday, 6 is Saturday
				if (sendOn.getDay() == 0) {
					sendOn = new DateTime(sendOn).plusDays(1).toDate();
				} else if (!campaign.getLinkedCampaign().isSaturdayDelivery() && sendOn.getDay() == SATURDAY) {
					sendOn = new DateTime(sendOn).plusDays(2).toDate();
				}

				assignmentQueries.add("insert into campaignassignment values(nextval('hibernate_sequence'), null, null, '" + FormatUtility.getDateTimeSQLString(sendOn) + "', null, '" + campaign.getLinkedCampaign().getId() + "', '" + leadId + "');");
				addCampaignAssignmentModifier(assignmentQueries, leadModifier);
			}

			// The date was found as a key of this map, so get returns a count and the increment
			// cannot unbox null.
			campaignAssignmentsByDay.get(campaign).put(closestEligibleDate, campaignAssignmentsByDay.get(campaign).get(closestEligibleDate) + 1);

			AssignedNumber assignedNumber = new AssignedNumber(phoneNumber);

			assignedNumbers.add(assignedNumber);

			// The primary number is always recorded, because the lead query requires it to be
			// non-null; the alternate only when present.
			if (alternatePhoneNumber != null) {
				assignedNumber = new AssignedNumber(alternatePhoneNumber);
				assignedNumbers.add(assignedNumber);
			}

			log.info("Assigning Lead " + leadId + " inspected on " + FormatUtility.getDateString(inspectionDate) + "to " + LeadUtility.getCampaignName(campaign) + " to be delivered on " + FormatUtility.getDateString(closestEligibleDate));
			assignedLead = true;

			// When pruning drops a whole campaign, the availability map is cleared and refilled in
			// place, so the caller's loop keeps using the same object.
			if (removeIneligibleAssignmentDays(campaignAssignmentsByDay)) {
				availabilityAreasByCampaign.clear();
				availabilityAreasByCampaign.putAll(LeadUtility.getAvailabilityAreasByCampaign(campaignAssignmentsByDay));
			}
		} else {
			log.info("Cannot assign lead " + leadId);
		}

		return assignedLead;
	}

	/**
	 * Checks each candidate campaign with the same filters as the single-campaign case, with the
	 * email check moved before the concierge check. The campaign with the earliest eligible date
	 * wins, and the lead goes to it through assignLeadToCampaign. A lead that fits no campaign is
	 * left unassigned.
	 */
	private static void assignInexclusiveLeadToRecipient(PersistenceInterface pi, Map<LeadRecipientCampaign, Map<Date, Integer>> campaignAssignmentsByDay, long leadId, String phoneNumber, String alternatePhoneNumber, Date inspectionDate, String clientEmails, String buyersAgentEmails, long companyId, List<LeadRecipientCampaign> campaigns, Map<String, List<LeadRecipientCampaign>> availabilityAreasByCampaign, List<String> assignmentQueries, List<AssignedNumber> assignedNumbers) {
		LeadRecipientCampaign toAssign = null;
		DateTime closestDate = null;
		BillableGroup company = DatabaseRoutines.getObjectById(pi, companyId, BillableGroup.class);
		String leadModifier = company.getCompanyPreferences().getPreferences().get("leadModifier");

		for (LeadRecipientCampaign campaign : campaigns) {
			Date dateToCheck = getClosestEligibleDate(campaign.getWhenToCall(), campaign.getCallWindow(), inspectionDate, campaignAssignmentsByDay.get(campaign));
			boolean hasEmail = ValidationUtility.isValidEmail(clientEmails);
			String leadType = company.getCompanyPreferences().getPreferences().get("leadType");
			boolean doLeadTypesMatch = campaign.getLeadType().equals(leadType);
			boolean isConcierge = "Concierge".equals(leadType) || "Porch".equals(leadType);
			boolean isAgentExcludedFromConcierge = isConcierge && isAgentExcludedFromConcierge(pi, buyersAgentEmails);

			if (!doLeadTypesMatch) {
				log.info("Cannot assign " + leadType + " Lead " + leadId + " because " + campaign.getLeadType() + " Campaign " + campaign.getCampaignName() + " does not have matching lead type");
				continue;
			} else if (company.getCompanyPreferences().getUnavailableLeadRecipients().contains(campaign.getLeadRecipient().getId())) {
				log.info("Cannot assign lead " + leadId + " to " + LeadUtility.getCampaignName(campaign) + " because leadrecipient " + campaign.getLeadRecipient().getId() + " is ineligible for the company");
				continue;
			} else if (campaign.isRequiresEmail() && !hasEmail) {
				log.info("Cannot assign lead " + leadId + " to " + LeadUtility.getCampaignName(campaign) + " because client email is required");
				continue;
			} else if (isConcierge && isAgentExcludedFromConcierge) {
				log.info("Cannot assign lead " + leadId + " because leadrecipient " + campaign.getLeadRecipient().getId() + " is concierge, and agent is excluded");
				continue;
			} else if (campaign.getExclusiveInspectorsList().size() > 0 && !campaign.getExclusiveInspectorsList().contains(companyId)) {
				log.info("Cannot assign lead " + leadId + " because leadrecipient campaign" + campaign.getId() + " is exclusive to companies " + campaign.getExclusiveInspectors() + ", and company " + companyId + " is excluded");
				continue;
			} else if (dateToCheck == null) {
				log.info("Cannot assign lead " + leadId + " to " + LeadUtility.getCampaignName(campaign) + " because no eligible date with inspection date " + FormatUtility.getDateString(inspectionDate));
				continue;
			}

			// The comparison is strict, so on equal dates the campaign earlier in the list keeps
			// the lead.
			if (closestDate == null || closestDate.isAfter(new DateTime(dateToCheck))) {
				toAssign = campaign;
				closestDate = new DateTime(dateToCheck);
			} else if (closestDate != null) {
				log.info("Lead already assigned to optimal campaign - " + LeadUtility.getCampaignName(toAssign));
			}
		}

		if (toAssign != null) {
			assignLeadToCampaign(pi, campaignAssignmentsByDay, leadId, phoneNumber, alternatePhoneNumber, inspectionDate, leadModifier, toAssign, availabilityAreasByCampaign, assignmentQueries, assignedNumbers);
		}
	}

	/**
	 * True when the agent lookup with its flag set returns any agent for the buyer's agent emails.
	 * A missing or invalid email gives false without a query.
	 */
	private static boolean isAgentExcludedFromConcierge(PersistenceInterface pi, String buyersAgentEmail) {
		List<Agent> agents = ValidationUtility.isValidEmail(buyersAgentEmail) ? DatabaseRoutines.getAgentsByEmails(pi, SendEmail.getEmailList(buyersAgentEmail), true) : new ArrayList<Agent>();
		return agents.size() > 0;
	}

	/**
	 * Second pass over deferred leads. The service area is worked out again from the availability
	 * map, which may have shrunk while the first pass assigned leads. There is no duplicate-number
	 * check here because the first pass already claimed these leads' numbers.
	 */
	private static List<Lead> assignInexclusiveLeads(PersistenceInterface pi, Map<LeadRecipientCampaign, Map<Date, Integer>> campaignAssignmentsByDay, Map<String, List<LeadRecipientCampaign>> availabilityAreasByCampaign, List<Object[]> assignableLeads, List<String> assignmentQueries, List<AssignedNumber> assignedNumbers) {
		List<Lead> inexclusiveLeads = new ArrayList<Lead>();

		for (Object[] leadInfo : assignableLeads) {
			String leadZipcode = FormatUtility.formatZipcode((String) leadInfo[1]);
			String zipcodeAlternate = null;
			long leadId = (Long) leadInfo[0];
			String phoneNumber = (String) leadInfo[3];
			String alternatePhoneNumber = (String) leadInfo[4];
			String email = (String) leadInfo[5];
			long companyId = (Long) leadInfo[7];
			Date inspectionDate = (Date) leadInfo[8];
			String buyersAgentEmail = (String) leadInfo[9];

			if (ValidationUtility.isValidZipcodeCanadian(leadZipcode)) {
				zipcodeAlternate = leadZipcode.substring(0, 3);
			}

			boolean isZipCodeUSA = ValidationUtility.isValidZipcodeUS(leadZipcode);
			boolean isZipCodeCA = ValidationUtility.isValidZipcodeCanadian(leadZipcode);
			boolean isInServiceArea = (availabilityAreasByCampaign.containsKey("usa") && isZipCodeUSA) || (availabilityAreasByCampaign.containsKey("canada") && isZipCodeCA) || (availabilityAreasByCampaign.containsKey(leadZipcode)) || (zipcodeAlternate != null && availabilityAreasByCampaign.containsKey(zipcodeAlternate));

			if (isInServiceArea) {
				List<LeadRecipientCampaign> campaigns = getCampaignFromZipcodes(availabilityAreasByCampaign, leadZipcode, zipcodeAlternate);
				boolean hasEmail = ValidationUtility.isValidEmail(email);

				if (campaigns.size() == 1) {
					BillableGroup company = DatabaseRoutines.getObjectById(pi, companyId, BillableGroup.class);
					LeadRecipientCampaign campaign = campaigns.get(0);
					String leadType = company.getCompanyPreferences().getPreferences().get("leadType");
					boolean doLeadTypesMatch = campaign.getLeadType().equals(leadType);
					boolean isConcierge = "Concierge".equals(leadType) || "Porch".equals(leadType);
					boolean isAgentExcludedFromConcierge = isConcierge && isAgentExcludedFromConcierge(pi, buyersAgentEmail);
					String leadModifier = company.getCompanyPreferences().getPreferences().get("leadModifier");

					if (!doLeadTypesMatch) {
						log.info("Cannot assign " + leadType + " Lead " + leadId + " because " + campaign.getLeadType() + " Campaign " + campaign.getCampaignName() + " does not have matching lead type");
						continue;
					} else if (company.getCompanyPreferences().getUnavailableLeadRecipients().contains(campaign.getLeadRecipient().getId())) {
						log.info("Cannot assign lead " + leadId + " because leadrecipient " + campaign.getLeadRecipient().getId() + " is ineligible for the company");
						continue;
					} else if (isConcierge && isAgentExcludedFromConcierge) {
						log.info("Cannot assign lead " + leadId + " because leadrecipient " + campaign.getLeadRecipient().getId() + " is concierge, and agent is excluded");
						continue;
					} else if (campaign.getExclusiveInspectorsList().size() > 0 && !campaign.getExclusiveInspectorsList().contains(companyId)) {
						log.info("Cannot assign lead " + leadId + " because leadrecipient campaign" + campaign.getId() + " is exclusive to companies " + campaign.getExclusiveInspectors() + ", and company " + companyId + " is excluded");
						continue;
					} else if (campaign.isRequiresEmail() && !hasEmail) {
						log.info("Cannot assign lead " + leadId + " client email not present and required for recipient");
						continue;
					}

					assignLeadToCampaign(pi, campaignAssignmentsByDay, leadId, phoneNumber, alternatePhoneNumber, inspectionDate, leadModifier, campaign, availabilityAreasByCampaign, assignmentQueries, assignedNumbers);
				} else { // since the lead is inexclusive, we need to decide who
							// it goes to
					assignInexclusiveLeadToRecipient(pi, campaignAssignmentsByDay, leadId, phoneNumber, alternatePhoneNumber, inspectionDate, email, buyersAgentEmail, companyId, campaigns, availabilityAreasByCampaign, assignmentQueries, assignedNumbers);
				}
			}
		}

		return inexclusiveLeads;
	}

	/**
	 * Starts at the inspection date plus sendDaysFromInspection, at the start of that day, and
	 * checks callWindow + 1 days for the first date present in the map. E.g. inspection on a
	 * Monday, 2 days and a window of 3 checks Wednesday to Saturday. Keys must be start-of-day
	 * dates for the lookup to match.
	 */
	public static Date getClosestEligibleDate(int sendDaysFromInspection, int callWindow, Date inspectionDate, Map<Date, Integer> dailyAssignments) {
		DateTime startDate = new DateTime(inspectionDate).plusDays(sendDaysFromInspection);
		Date targetDate = FormatUtility.adjustDateBeginningOfDay(startDate.toDate());
		Date closestEligibleDate = null;

		for (int i = 0; i <= callWindow; i++) {
			if (dailyAssignments.containsKey(targetDate)) {
				closestEligibleDate = targetDate;
				break;
			}

			targetDate = new DateTime(targetDate).plusDays(1).toDate();
		}

		log.debug("Closest date is " + closestEligibleDate + " for inspection date of " + inspectionDate + " with target date of " + startDate.toDate() + " with window " + callWindow);
		return closestEligibleDate;
	}

	// iterate through initially selected dates and check for eligibility
	private static boolean removeIneligibleAssignmentDays(Map<LeadRecipientCampaign, Map<Date, Integer>> campaignAssignmentsByDay) {
		// Drops days before the campaign start, after its stop date, or already at leadsPerDay,
		// then drops campaigns with no days left. Returns true only when a whole campaign was
		// removed. A leadsPerDay of 0 removes every day.
		boolean removedLeadRecipient = false;

		for (Entry<LeadRecipientCampaign, Map<Date, Integer>> entry : campaignAssignmentsByDay.entrySet()) {
			LeadRecipientCampaign campaign = entry.getKey();
			Map<Date, Integer> tempDayMap = new HashMap<Date, Integer>();

			Date startDate = campaign.getStartDate();
			Date stopDate = campaign.getStopDate();

			// Days are removed from the live map while a copy is iterated, which avoids a
			// ConcurrentModificationException.
			tempDayMap.putAll(entry.getValue());

			for (Entry<Date, Integer> dayEntry : tempDayMap.entrySet()) {
				int count = dayEntry.getValue();
				Date assignmentDate = dayEntry.getKey();

				if (startDate != null && startDate.after(assignmentDate)) {
					log.info("Start date of " + FormatUtility.getDateString(startDate) + " has not elapsed for date " + FormatUtility.getDateString(assignmentDate) + " for campaign " + LeadUtility.getCampaignName(campaign));
					entry.getValue().remove(dayEntry.getKey());
				} else if (stopDate != null && stopDate.before(assignmentDate)) {
					log.info("Stop date of " + FormatUtility.getDateString(stopDate) + " has elapsed for date " + FormatUtility.getDateString(assignmentDate) + " for campaign " + LeadUtility.getCampaignName(campaign));
					entry.getValue().remove(dayEntry.getKey());
				} else if (count >= campaign.getLeadsPerDay()) {
					log.info(LeadUtility.getCampaignName(campaign) + " is at capacity of " + campaign.getLeadsPerDay() + " for " + FormatUtility.getDateString(dayEntry.getKey()) + " - removing from eligibility map");
					entry.getValue().remove(dayEntry.getKey());
				}
			}
		}

		Map<LeadRecipientCampaign, Map<Date, Integer>> tempMap = new HashMap<LeadRecipientCampaign, Map<Date, Integer>>();
		tempMap.putAll(campaignAssignmentsByDay);

		for (Entry<LeadRecipientCampaign, Map<Date, Integer>> entry : tempMap.entrySet()) {
			if (entry.getValue().size() == 0) {
				LeadRecipientCampaign campaign = entry.getKey();

				log.info(LeadUtility.getCampaignName(campaign) + " is at capacity for all eligible days - removing from eligibility map completely");
				campaignAssignmentsByDay.remove(entry.getKey());
				removedLeadRecipient = true;
			}
		}

		return removedLeadRecipient;
	}

	// eligible days start today only for same-day campaigns before 11 pm, otherwise tomorrow
	public static Map<Date, Integer> initializeEligibleDaysMap(LeadRecipientCampaign campaign) {
		// Covers 30 calendar days from the first day, leaving out Sundays and, unless the campaign
		// allows Saturday delivery, Saturdays. Without Saturdays that gives 20 to 22 entries. Each
		// starts at 0, in date order.
		Map<Date, Integer> eligibleDaysMap = new LinkedHashMap<Date, Integer>();
		Date date = FormatUtility.adjustDateBeginningOfDay(new Date());

		// Same-day campaigns have a whenToCall of 0.
		date = (campaign.getWhenToCall() == 0) && Calendar.getInstance().get(Calendar.HOUR_OF_DAY) != 23 ? date : new DateTime(date).plusDays(1).toDate();

		for (int i = 0; i < LeadController.ASSIGN_3RDPARTY_DAYS_OUT; i++) {
			if (((new DateTime(date).getDayOfWeek() != SATURDAY || campaign.isSaturdayDelivery()) && new DateTime(date).getDayOfWeek() != SUNDAY)) {
				eligibleDaysMap.put(date, 0);
			}

			date = new DateTime(date).plusDays(1).toDate();
		}

		return eligibleDaysMap;
	}

	/**
	 * For each active campaign in priority order, starts from the eligible-day map and adds the
	 * counts of pending assignments grouped by send time. Only assignments not yet sent and whose
	 * lead has no disposition count. Times on the same day are summed after being moved to the
	 * start of the day, e.g. 2 at nine and 1 at two in the afternoon give 3. Days missing from the
	 * eligible map are ignored.
	 */
	public static Map<LeadRecipientCampaign, Map<Date, Integer>> getCampaignAssignmentsByDay(PersistenceInterface pi) {
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();

		List<LeadRecipientCampaign> campaigns = DatabaseRoutines.getActiveLeadRecipientCampaigns(pi, null, "priority", false);
		Map<LeadRecipientCampaign, Map<Date, Integer>> campaignAssignmentsByDate = new LinkedHashMap<LeadRecipientCampaign, Map<Date, Integer>>();

		for (LeadRecipientCampaign campaign : campaigns) {
			Map<Date, Integer> assignmentsByDay = initializeEligibleDaysMap(campaign);

			constraints.add(new SearchCriteria("lead", "lead", searchTypes.ALIAS));
			constraints.add(new SearchCriteria("leadRecipientCampaign", campaign, searchTypes.EQUALITY));
			constraints.add(new SearchCriteria("leadSent", "id", searchTypes.NULL));
			constraints.add(new SearchCriteria("sendOn", "ASC", searchTypes.ORDER_BY));
			constraints.add(new SearchCriteria("sendOn", "id", searchTypes.GROUP));
			constraints.add(new SearchCriteria("lead.disposition", "id", searchTypes.NULL));
			constraints.add(new SearchCriteria("id", "id", searchTypes.COUNT));

			List<Object[]> results = pi.searchClassByCriteria(CampaignAssignment.class, constraints);

			for (Object[] result : results) {
				Date date = FormatUtility.adjustDateBeginningOfDay((Date) result[0]);
				// The count projection comes back in the second column and is cast to Integer.
				int assignedLeads = (Integer) result[1];

				if (!assignmentsByDay.containsKey(date)) {
					continue;
				}

				int totalAssignedLeads = assignmentsByDay.get(date) + assignedLeads;
				assignmentsByDay.put(date, totalAssignedLeads);
			}

			campaignAssignmentsByDate.put(campaign, assignmentsByDay);
			// A fresh list is needed because the criteria above name this campaign.
			constraints = new ArrayList<SearchCriteria>();
		}

		return campaignAssignmentsByDate;
	}

	/**
	 * Logs every campaign's day counts through the private overload.
	 */
	public static void logAssignmentsByDay(Map<LeadRecipientCampaign, Map<Date, Integer>> assignmentsByDay) {
		for (Entry<LeadRecipientCampaign, Map<Date, Integer>> entry : assignmentsByDay.entrySet()) {
			logAssignmentsByDay(entry.getKey(), entry.getValue());
		}
	}

	/**
	 * A day is skipped only when it lies outside the campaign period and also has no assignments.
	 */
	private static void logAssignmentsByDay(LeadRecipientCampaign campaign, Map<Date, Integer> assignmentsByDay) {
		for (Entry<Date, Integer> entry : assignmentsByDay.entrySet()) {
			if (!LeadUtility.isDateWithinCampaign(entry.getKey(), campaign) && entry.getValue() <= 0) {
				continue;
			}

			log.info(LeadUtility.getCampaignName(campaign) + " is assigned to " + entry.getValue() + " leads on " + FormatUtility.getDateString(entry.getKey()));
		}
	}

	/**
	 * Used by both validateLeadData and assignExclusiveLeads, and the projection order fixes the
	 * row indexes: 0 id, 1 zipcode, 2 state, 3 phone, 4 alternate phone, 5 client emails, 6 and 9
	 * buyer's agent emails, 7 company id, 8 inspection date. Filters keep valid leads in
	 * external-sales programs with no campaign assignment, no assigned user, no disposition and an
	 * encrypted id, inspected within the window, oldest first.
	 */
	public static List<SearchCriteria> getLeadsByTargetDateConstraints() {
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();

		constraints.add(new SearchCriteria("property", "property", searchTypes.ALIAS));
		constraints.add(new SearchCriteria("property.company", "company", searchTypes.ALIAS));
		constraints.add(new SearchCriteria("property.newLeadsProgram", "newLeadsProgram", searchTypes.ALIAS));
		constraints.add(new SearchCriteria("property.phoneNumber", "id", searchTypes.NOT_NULL));
		constraints.add(new SearchCriteria("valid", true, searchTypes.EQUALITY));
		constraints.add(new SearchCriteria("newLeadsProgram.externalAlarmSales", true, searchTypes.EQUALITY));
		constraints.add(new SearchCriteria("campaignAssignments", "sendTo", searchTypes.IS_EMPTY));
		constraints.add(new SearchCriteria("encryptedId", "", searchTypes.NOT_NULL));
		constraints.add(new SearchCriteria("assignedTo", "sendTo", searchTypes.NULL));
		constraints.add(new SearchCriteria("disposition", LeadCallEvent.Disposition.Do_Not_Call, searchTypes.NULL));
		constraints.add(new SearchCriteria("property.inspectionDate", "ASC", searchTypes.ORDER_BY));
		constraints.add(new SearchCriteria("property.inspectionDate", FormatUtility.adjustDateBeginningOfDay(new DateTime().minusDays(LEAD_DATE_WINDOW).toDate()), FormatUtility.adjustDateEndOfDay(new DateTime().toDate()), searchTypes.DATE));
		constraints.add(new SearchCriteria("id", "id", searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("property.zipcode", "property.zipcode", searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("property.state", "property.state", searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("property.phoneNumber", "property.phoneNumber", searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("property.alternatePhoneNumber", "property.alternatePhoneNumber", searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("property.clientEmails", "property.clientEmails", searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("property.buyersAgentEmails", "property.buyersAgentEmails", searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("company.id", "company.id", searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("property.inspectionDate", "property.inspectionDate", searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("property.buyersAgentEmails", "property.buyersAgentEmails", searchTypes.PROJECTION));

		return constraints;
	}

	/**
	 * Runs two rounds in this order. First, Interested leads held by users whose closer value is 0
	 * go to users with a nonzero closer value, without opener side effects. Then fresh
	 * internal-sales leads, with matching program leads first, go to users with a nonzero opener
	 * value as opener assignments.
	 */
	public static void assignInternalLeads(String pool) {
		PersistenceInterface pi = null;

		try {
			pi = getPersistenceInterface(pool);
			Map<User, Integer> eligibleUsers = getInternalSalesEligibleUsers(pi, false);
			List<Lead> eligibleLeads = getAssignableOpenerLeads(pi);

			assignLeadsToUsers(pi, eligibleUsers, eligibleLeads, false);

			eligibleUsers = getInternalSalesEligibleUsers(pi, true);
			eligibleLeads = getInternalSalesEligibleLeads(pi);
			eligibleLeads = orderLeadsRecallChekFirst(eligibleLeads);
			assignLeadsToUsers(pi, eligibleUsers, eligibleLeads, true);

		} finally {
			if (pi != null) {
				pi.close();
			}
		}
	}

	/**
	 * Checks run in order and the first failure decides. Failing checks can change the lead: an
	 * ineligible buyer's agent marks it invalid, and bad or already assigned numbers set a
	 * disposition. Leads already assigned or already invalid are only logged.
	 */
	public static boolean isLeadEligible(PersistenceInterface pi, Lead lead) {
		boolean isLeadEligible = true;
		ResidentialProperty property = lead.getProperty();
		String buyersAgentEmails = property.getBuyersAgentEmails();
		boolean isBuyersAgentLeadsEligible = AgentUtility.isBuyersAgentLeadEligible(buyersAgentEmails, pi);

		if (!isBuyersAgentLeadsEligible) {
			log.debug("Buyers agent is not leads eligible " + lead.getId());
			lead.setValid(false);
			isLeadEligible = false;
		} else if (lead.getAssignedTo() != null) {
			log.error("Lead for property " + property.getId() + " already assigned to user " + lead.getAssignedTo().getUserName());
			isLeadEligible = false;
		} else if (lead.isCampaignAssigned()) {
			log.error("Lead for property " + property.getId() + " already assigned to lead recipient campaign " + LeadUtility.getCampaignName(lead.getCampaignAssignments().get(0).getLeadRecipientCampaign()));
			isLeadEligible = false;
		} else if (!lead.isValid()) {
			log.error("Lead for property " + property.getId() + " is not validly selected");
			isLeadEligible = false;
		} else if (!ValidationUtility.isValidPhoneNumberFormatMany(lead.getProperty().getPhoneNumber()) && !ValidationUtility.isValidPhoneNumberFormatMany(lead.getProperty().getAlternatePhoneNumber())) {
			log.warn("Lead for property " + property.getId() + " has invalid phone number");
			isLeadEligible = false;
			lead.setDisposition(LeadCallEvent.Disposition.Invalid_Number);
		} else if (LeadUtility.isPhoneNumberAssigned(pi, lead.getProperty().getPhoneNumber()) || LeadUtility.isPhoneNumberAssigned(pi, lead.getProperty().getAlternatePhoneNumber())) {
			LeadCallEvent.Disposition disposition = getPhoneNumberDisposition(pi, lead.getProperty().getPhoneNumber(), lead.getProperty().getAlternatePhoneNumber(), lead.getId());
			log.warn("lead for property " + lead.getProperty().getId() + " has a phone number that has already been assigned.  setting disposition to " + disposition);
			lead.setDisposition(disposition);
			isLeadEligible = false;
		}

		return isLeadEligible;
	}

	/**
	 * Copies the map's users into an array in map iteration order, which for a HashMap is
	 * unspecified.
	 */
	private static User[] getUserQueue(Map<User, Integer> users) {
		User[] userQueue = new User[users.size()];
		int index = 0;

		for (Entry<User, Integer> userEntry : users.entrySet()) {
			userQueue[index] = userEntry.getKey();
			index++;
		}

		return userQueue;
	}

	/**
	 * Rotates the array left by one in place, moving the first user to the end, e.g. [A, B, C]
	 * becomes [B, C, A].
	 */
	private static void rotateUserQueue(User[] users) {
		int numUsers = users.length;
		User toBack = users[0];

		for (int i = 0; i <= numUsers; i++) {
			if (i == numUsers) {
				users[numUsers - 1] = toBack;
			} else if (i != 0) {
				users[i - 1] = users[i];
			}
		}
	}

	/**
	 * The subject uses the program's own text with wildcards filled from the assigned user, or a
	 * default with the company name and street. One email per client address is sent from the
	 * user's address, and each attempt is saved as its own EmailEvent.
	 */
	public static void sendProgramInitialContactEmail(PersistenceInterface pi, Lead lead, User user) {
		ResidentialProperty property = lead.getProperty();
		LeadsProgram leadsProgram = property.getNewLeadsProgram();
		String subject = leadsProgram.getSubject() == null ? ("Thank you! from " + lead.getProperty().getCompany().getCompanyName() + " for " + lead.getProperty().getStreet()) : LeadUtility.setWildCards(leadsProgram.getSubject(), property, user.getFirstName() + " " + user.getLastName(), user.getPhoneNumber());

		for (String email : SendEmail.getEmailList(property.getClientEmails())) {
			String body = LeadUtility.setWildCards(leadsProgram.getInitialContactEmail(property, getHtmlCompanyFooter(lead.getProperty().getCompany()), email), property, user.getFirstName() + " " + user.getLastName(), user.getPhoneNumber());
			body = setEmailFrame(body, lead.getProperty().getCompany().getCompanyPreferences().getLeadClientEmailFrame());

			boolean emailSent = SendEmail.sendHtmlEmail(user.getEmailReplyTo(), user.getEmail(), email, subject, body);
			EmailEvent emailEvent = new EmailEvent();
			emailEvent.setEmail(email);
			emailEvent.setEmailType("InitialLeadContact");
			emailEvent.setSent(emailSent);
			pi.save(emailEvent);
		}
	}

	/**
	 * For openers this sends the program email when one is set, saves AssignedNumber rows for the
	 * phones and stamps the assignment time. The flush writes these saves so later phone checks in
	 * this session see them. In both rounds the user's remaining capacity is lowered by one and
	 * the lead is given to the user.
	 */
	private static void assignLeadToUser(PersistenceInterface pi, Lead lead, User user, Map<User, Integer> userCapacities, boolean isOpener) {
		ResidentialProperty property = lead.getProperty();

		if (isOpener && property.getNewLeadsProgram().getInitialContactEmail() != null && property.getNewLeadsProgram().getInitialContactEmail().length() > 0) {
			log.info("Assigning lead for property " + property.getId() + " inspected on " + property.getInspectionDate() + "  to user " + user.getUserName() + " and sending email");
			sendProgramInitialContactEmail(pi, lead, user);
		} else {
			log.info("Assigning lead for property " + property.getId() + " inspected on " + property.getInspectionDate() + "  to user " + user.getUserName());
		}

		if (isOpener) {
			AssignedNumber assignedNumber = new AssignedNumber(property.getPhoneNumber());
			pi.save(assignedNumber);

			if (property.getAlternatePhoneNumber() != null) {
				assignedNumber = new AssignedNumber(property.getAlternatePhoneNumber());
				pi.save(assignedNumber);
			}

			lead.setAssignedOn(new Date());
			pi.getSession().flush();
		}

		userCapacities.put(user, userCapacities.get(user) - 1);
		lead.setAssignedTo(user);
	}

	/**
	 * Removes users whose remaining capacity is exactly 0 and reports whether any were removed, so
	 * the caller knows to rebuild its queue.
	 */
	private static boolean updateUserCounts(Map<User, Integer> userCapacities) {
		Map<User, Integer> tempCapacities = new HashMap<User, Integer>();
		boolean removedUser = false;

		tempCapacities.putAll(userCapacities);

		for (Entry<User, Integer> entry : tempCapacities.entrySet()) {
			if (entry.getValue() == 0) {
				userCapacities.remove(entry.getKey());
				removedUser = true;
			}
		}

		return removedUser;
	}

	/**
	 * Hands leads out round robin. A lead whose phone area code is Canadian skips users without
	 * international calling: the queue is rotated and the first user in the new order who takes
	 * international calls gets it. E.g. [A, B(intl), C] becomes [B, C, A], B is assigned and the
	 * queue becomes [C, A, B]. If no user qualifies, the lead stays unassigned.
	 */
	private static void assignLeadsToUsers(PersistenceInterface pi, Map<User, Integer> users, List<Lead> eligibleLeads, boolean isOpener) {
		if (users.size() == 0) {
			log.warn("No users passed");
			return;
		}

		List<String> canadianAreaCodes = getAreaCodes(getAreaCodesByCountry(pi, "CA"));
		User[] userQueue = getUserQueue(users);

		for (Lead eligibleLead : eligibleLeads) {
			// Stops once every user has used up their capacity.
			if (userQueue.length == 0) {
				break;
			} else if (isOpener && !isLeadEligible(pi, eligibleLead)) {
				log.warn("Lead for property " + eligibleLead.getProperty().getId() + " could not be assigned");
				continue;
			}

			User nextUser = userQueue[0];

			if (!nextUser.isInternationalCalls() && canadianAreaCodes.contains(FormatUtility.getAreaCode(eligibleLead.getProperty().getPhoneNumber()))) {
				rotateUserQueue(userQueue); // moves the user who can't call
											// to the back

				for (User assignableUser : userQueue) {
					if (assignableUser.isInternationalCalls()) {
						assignLeadToUser(pi, eligibleLead, assignableUser, users, isOpener);
						rotateUserQueue(userQueue);
						break;
					}
				}

			} else {
				assignLeadToUser(pi, eligibleLead, nextUser, users, isOpener);
				rotateUserQueue(userQueue);
			}

			// Rebuilding the queue restarts it in map order, so the rotation position is lost
			// whenever a user is removed.
			if (updateUserCounts(users)) {
				userQueue = getUserQueue(users);
			}
		}
	}

	/**
	 * Returns an HTML footer: contact name if present, then company name and formatted phone each
	 * followed by a break, then the website if present, with no break after it.
	 */
	public static String getHtmlCompanyFooter(BillableGroup company) {
		StringBuilder string = new StringBuilder();

		if (company.getContactName() != null) {
			string.append(company.getContactName() + "<br/>");
		}

		string.append(company.getCompanyName() + "<br/>");
		string.append(RecallUtility.formatPhoneNumber(company.getPhoneNumber()) + "<br/>");

		if (company.getWebsite() != null) {
			string.append(company.getWebsite());
		}

		return string.toString();
	}

	/**
	 * Capacity is the opener or closer value times ASSIGN_INTERNAL_DAYS_OUT. A user with a
	 * positive newLeadsPerDay is always eligible for exactly that many leads. Others get capacity
	 * minus callable leads, e.g. opener 4 gives 12, and 9 held leaves 3. Users whose value is 0
	 * are excluded by the query.
	 */
	public static Map<User, Integer> getInternalSalesEligibleUsers(PersistenceInterface pi, boolean isOpener) {
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
		Map<User, Integer> eligibleUsers = new HashMap<User, Integer>();

		if (isOpener) {
			constraints.add(new SearchCriteria("opener", 0, searchTypes.INEQUALITY));
		} else {
			constraints.add(new SearchCriteria("closer", 0, searchTypes.INEQUALITY));
		}

		List<User> users = pi.searchClassByCriteria(User.class, constraints);

		for (User user : users) {
			int capacity = isOpener ? (user.getOpener() * ASSIGN_INTERNAL_DAYS_OUT) : (user.getCloser() * ASSIGN_INTERNAL_DAYS_OUT);
			int assignedLeads = getCallableAssignedLeads(pi, user);
			boolean isEligible = user.getNewLeadsPerDay() > 0 ? true : assignedLeads < capacity;

			log.info(user.getUserName() + " is assigned to " + assignedLeads + " leads with a " + (isOpener ? "opening" : "closing") + " capacity of " + capacity + " and eligibility is " + isEligible);

			if (isEligible) {
				int leadsToAssign = user.getNewLeadsPerDay() > 0 ? user.getNewLeadsPerDay() : capacity - assignedLeads;
				eligibleUsers.put(user, leadsToAssign);
			}
		}

		return eligibleUsers;
	}

	/**
	 * Counts the user's leads with no disposition. For users without a daily quota it adds leads
	 * with Left_Message, Call_Back, No_Answer, Interested or New_Lead whose callback date falls
	 * between a fixed early date and the end of today.
	 */
	private static int getCallableAssignedLeads(PersistenceInterface pi, User user) {
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
		int count = 0;

		constraints = new ArrayList<SearchCriteria>();
		constraints.add(new SearchCriteria("property", "property", searchTypes.ALIAS));
		constraints.add(new SearchCriteria("assignedTo", user, searchTypes.EQUALITY));
		constraints.add(new SearchCriteria("disposition", LeadCallEvent.Disposition.Do_Not_Call, searchTypes.NULL));
		constraints.add(new SearchCriteria("id", "id", searchTypes.COUNT));

		// The single count result is cast from Object to int through Integer unboxing.
		count = (int) pi.searchClassByCriteria(Lead.class, constraints).get(0);

		if (user.getNewLeadsPerDay() == 0) {
			constraints = new ArrayList<SearchCriteria>();
			constraints.add(new SearchCriteria("property", "property", searchTypes.ALIAS));
			constraints.add(new SearchCriteria("assignedTo", user, searchTypes.EQUALITY));
			constraints.add(new SearchCriteria("disposition", LeadCallEvent.Disposition.Left_Message, searchTypes.EQUALITY));
			constraints.add(new SearchCriteria("callBackDate", FormatUtility.getDateFromField("1/1/2000"), FormatUtility.adjustDateEndOfDay(new Date()), searchTypes.DATE));
			constraints.add(new SearchCriteria("id", "id", searchTypes.COUNT));

			count += (int) pi.searchClassByCriteria(Lead.class, constraints).get(0);

			constraints = new ArrayList<SearchCriteria>();

			constraints = new ArrayList<SearchCriteria>();
			constraints.add(new SearchCriteria("property", "property", searchTypes.ALIAS));
			constraints.add(new SearchCriteria("assignedTo", user, searchTypes.EQUALITY));
			constraints.add(new SearchCriteria("disposition", LeadCallEvent.Disposition.Call_Back, searchTypes.EQUALITY));
			constraints.add(new SearchCriteria("callBackDate", FormatUtility.getDateFromField("1/1/2000"), FormatUtility.adjustDateEndOfDay(new Date()), searchTypes.DATE));
			constraints.add(new SearchCriteria("id", "id", searchTypes.COUNT));

			count += (int) pi.searchClassByCriteria(Lead.class, constraints).get(0);

			constraints = new ArrayList<SearchCriteria>();

			constraints = new ArrayList<SearchCriteria>();
			constraints.add(new SearchCriteria("property", "property", searchTypes.ALIAS));
			constraints.add(new SearchCriteria("assignedTo", user, searchTypes.EQUALITY));
			constraints.add(new SearchCriteria("disposition", LeadCallEvent.Disposition.No_Answer, searchTypes.EQUALITY));
			constraints.add(new SearchCriteria("callBackDate", FormatUtility.getDateFromField("1/1/2000"), FormatUtility.adjustDateEndOfDay(new Date()), searchTypes.DATE));
			constraints.add(new SearchCriteria("id", "id", searchTypes.COUNT));

			count += (int) pi.searchClassByCriteria(Lead.class, constraints).get(0);

			constraints = new ArrayList<SearchCriteria>();

			constraints = new ArrayList<SearchCriteria>();
			constraints.add(new SearchCriteria("property", "property", searchTypes.ALIAS));
			constraints.add(new SearchCriteria("assignedTo", user, searchTypes.EQUALITY));
			constraints.add(new SearchCriteria("disposition", LeadCallEvent.Disposition.Interested, searchTypes.EQUALITY));
			constraints.add(new SearchCriteria("callBackDate", FormatUtility.getDateFromField("1/1/2000"), FormatUtility.adjustDateEndOfDay(new Date()), searchTypes.DATE));
			constraints.add(new SearchCriteria("id", "id", searchTypes.COUNT));

			count += (int) pi.searchClassByCriteria(Lead.class, constraints).get(0);

			constraints = new ArrayList<SearchCriteria>();

			constraints = new ArrayList<SearchCriteria>();
			constraints.add(new SearchCriteria("property", "property", searchTypes.ALIAS));
			constraints.add(new SearchCriteria("assignedTo", user, searchTypes.EQUALITY));
			constraints.add(new SearchCriteria("disposition", LeadCallEvent.Disposition.New_Lead, searchTypes.EQUALITY));
			constraints.add(new SearchCriteria("callBackDate", FormatUtility.getDateFromField("1/1/2000"), FormatUtility.adjustDateEndOfDay(new Date()), searchTypes.DATE));
			constraints.add(new SearchCriteria("id", "id", searchTypes.COUNT));

			count += (int) pi.searchClassByCriteria(Lead.class, constraints).get(0);
		}

		return count;
	}

	/**
	 * Selects valid leads in internal-sales programs with no campaign assignment, no assigned user
	 * and no disposition. Each must be inspected between 70 and 20 days ago and submitted between
	 * 70 days ago and a fixed cutoff date. Results come newest inspection first.
	 */
	public static List<Lead> getInternalSalesEligibleLeads(PersistenceInterface pi) {
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();

		constraints.add(new SearchCriteria("property", "property", searchTypes.ALIAS));
		constraints.add(new SearchCriteria("property.company", "company", searchTypes.ALIAS));
		constraints.add(new SearchCriteria("property.newLeadsProgram", "newLeadsProgram", searchTypes.ALIAS));
		constraints.add(new SearchCriteria("property.phoneNumber", "id", searchTypes.NOT_NULL));
		constraints.add(new SearchCriteria("valid", true, searchTypes.EQUALITY));
		constraints.add(new SearchCriteria("newLeadsProgram.internalAlarmSales", true, searchTypes.EQUALITY));
		constraints.add(new SearchCriteria("campaignAssignments", "sendTo", searchTypes.IS_EMPTY));
		constraints.add(new SearchCriteria("assignedTo", "sendTo", searchTypes.NULL));
		constraints.add(new SearchCriteria("disposition", LeadCallEvent.Disposition.Do_Not_Call, searchTypes.NULL));
		constraints.add(new SearchCriteria("property.inspectionDate", "DESC", searchTypes.ORDER_BY));
		constraints.add(new SearchCriteria("property.inspectionDate", FormatUtility.adjustDateEndOfDay(new DateTime().minusDays(70).toDate()), FormatUtility.adjustDateEndOfDay(new DateTime().minusDays(20).toDate()), searchTypes.DATE));
		constraints.add(new SearchCriteria("property.dateSubmitted", FormatUtility.adjustDateEndOfDay(new DateTime().minusDays(70).toDate()), FormatUtility.adjustDateEndOfDay(FormatUtility.getDateFromField("1/31/2015")), searchTypes.DATE));

		return pi.searchClassByCriteria(Lead.class, constraints);
	}

	/**
	 * Returns at most 1000 Interested, valid leads held by users whose closer value is 0, earliest
	 * callback date first.
	 */
	public static List<Lead> getAssignableOpenerLeads(PersistenceInterface pi) {
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();

		constraints.add(new SearchCriteria("assignedTo", "assignedTo", searchTypes.ALIAS));
		constraints.add(new SearchCriteria("assignedTo.closer", 0, searchTypes.EQUALITY));
		constraints.add(new SearchCriteria("valid", true, searchTypes.EQUALITY));
		constraints.add(new SearchCriteria("disposition", LeadCallEvent.Disposition.Interested, searchTypes.EQUALITY));
		constraints.add(new SearchCriteria("callBackDate", "ASC", searchTypes.ORDER_BY));

		return pi.searchClassByCriteria(Lead.class, constraints, 1000, 0);
	}

	/**
	 * Tries the primary number, then the alternate. If neither gives a result it falls back to
	 * Duplicate_Number and logs an error.
	 */
	private static LeadCallEvent.Disposition getPhoneNumberDisposition(PersistenceInterface pi, String phoneNumber, String alternatePhoneNumber, long leadId) {
		LeadCallEvent.Disposition disposition = getPhoneNumberDisposition(pi, phoneNumber, leadId);

		if (disposition == null) {
			disposition = getPhoneNumberDisposition(pi, alternatePhoneNumber, leadId);
		}

		if (disposition == null) {
			log.error("Unable to determing disposition for assigned number for lead " + leadId + ".  Setting to duplicate");
			disposition = LeadCallEvent.Disposition.Duplicate_Number;
		}

		return disposition;
	}

	/**
	 * Projects the disposition of this lead itself, by id, if it is valid and either of its
	 * numbers equals the stripped number. Returns null when nothing matches. Otherwise it returns
	 * the prioritized disposition, with any result not in the invalid-disposition ranking,
	 * including null, replaced by Duplicate_Number.
	 */
	private static LeadCallEvent.Disposition getPhoneNumberDisposition(PersistenceInterface pi, String phoneNumber, long leadId) {
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
		LeadCallEvent.Disposition finalDisposition = null;

		constraints.add(new SearchCriteria("property", "property", searchTypes.ALIAS));
		constraints.add(new SearchCriteria("id", leadId, searchTypes.EQUALITY));
		constraints.add(new SearchCriteria("valid", true, searchTypes.EQUALITY));
		constraints.add(new SearchCriteria("or", new SearchCriteria("property.phoneNumber", FormatUtility.stripPhoneNumber(phoneNumber), searchTypes.EQUALITY), new SearchCriteria("property.alternatePhoneNumber", FormatUtility.stripPhoneNumber(phoneNumber), searchTypes.EQUALITY), searchTypes.OR));
		constraints.add(new SearchCriteria("disposition", "property", searchTypes.PROJECTION));
		List<Object> dispositions = pi.searchClassByCriteria(Lead.class, constraints);

		if (dispositions.size() > 0) {
			finalDisposition = getPrioritizedDispositionFromList(dispositions);

			if (finalDisposition == null || !getInvalidDispositions().containsKey(finalDisposition)) {
				finalDisposition = LeadCallEvent.Disposition.Duplicate_Number;
			}
		}

		return finalDisposition;
	}

	/**
	 * The first entry is taken as it is. A later entry replaces it only if that later entry is
	 * ranked and the current one is unranked or strictly lower. E.g. [Duplicate_Number,
	 * Wrong_Number, Disconnected] gives Wrong_Number, since 8 is not above 8.
	 */
	public static LeadCallEvent.Disposition getPrioritizedDispositionFromList(List<Object> dispositions) {
		LeadCallEvent.Disposition prioritizedDisposition = null;

		for (Object object : dispositions) {
			LeadCallEvent.Disposition disposition = (LeadCallEvent.Disposition) object;

			if (prioritizedDisposition == null) {
				log.info("prioritizedDisposition is null and being set to " + disposition);
				prioritizedDisposition = disposition;
			} else if (getInvalidDispositions().containsKey(disposition)) {
				log.info("disposition is invalid: " + disposition);
				if (!getInvalidDispositions().containsKey(prioritizedDisposition) || getInvalidDispositions().get(disposition) > getInvalidDispositions().get(prioritizedDisposition)) {
					log.info("prioritizedDisposition being set to " + disposition);
					prioritizedDisposition = disposition;
				}
			}
		}

		return prioritizedDisposition;
	}

	private static Map<LeadCallEvent.Disposition, Integer> getInvalidDispositions() {
		// A new map is built on each call, so callers may read it freely; only the listed
		// dispositions are ranked.
		Map<LeadCallEvent.Disposition, Integer> prioritizedDispositions = new HashMap<LeadCallEvent.Disposition, Integer>();

		// the value is a priority scale, with 10 being the most restrictive
		prioritizedDispositions.put(LeadCallEvent.Disposition.Invalid_Number, 10);
		prioritizedDispositions.put(LeadCallEvent.Disposition.Too_Many_Duplicates, 10);
		prioritizedDispositions.put(LeadCallEvent.Disposition.Wrong_Number, 8);
		prioritizedDispositions.put(LeadCallEvent.Disposition.Agent_Phone_Number, 9);
		prioritizedDispositions.put(LeadCallEvent.Disposition.Disconnected, 8);
		prioritizedDispositions.put(LeadCallEvent.Disposition.Duplicate_Number, 7);

		return prioritizedDispositions;
	}

	/**
	 * Returns every stored area code whose country field equals the given code.
	 */
	public static List<AreaCode> getAreaCodesByCountry(PersistenceInterface pi, String country) {
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();

		constraints.add(new SearchCriteria("country", country, searchTypes.EQUALITY));

		return pi.searchClassByCriteria(AreaCode.class, constraints);
	}

	/**
	 * Keeps the input order and adds one string per area code.
	 */
	public static List<String> getAreaCodes(List<AreaCode> areaCodes) {
		List<String> areaCodeStrings = new ArrayList<String>();

		for (AreaCode areaCode : areaCodes) {
			areaCodeStrings.add(areaCode.getAreaCode());
		}

		return areaCodeStrings;
	}

	/**
	 * Imports from each CRM in array order. A failure in one stops the rest, since exceptions are
	 * not caught here.
	 */
	public static void importDispositionsFromCRM() {
		for (String crm : CRMS) {
			LeadUtility.importDispositionsFromCRM(crm);
		}
	}

	/**
	 * Only one modifier name is recognized, and it is priced at 0. Any other name is logged as an
	 * error and also priced at 0.
	 */
	private static float getLeadModifierPrice(String leadModifier) {
		float price = 0.0F;

		if ("Free ISN".equals(leadModifier)) {
			price = 0.0F;
		} else {
			log.error("Could not locate Lead Modifier " + leadModifier + " price");
		}

		return price;
	}

	// delete assigned phone numbers that are older than N number of months
	private static void deleteExpiredAssignedNumbers(String db) {
		// The cutoff is worked out when the method runs, and the comparison includes the cutoff
		// instant itself. The number of deleted rows is logged.
		PersistenceInterface pi = null;
		String query = "delete from assignednumbers where datesubmitted <= '" + FormatUtility.getDateTimeSQLString((new DateTime().minusMonths(MONTHS_TO_EXPIRE_NUMBERS)).toDate()) + "'";
		int result;

		try {
			pi = new PersistenceInterface(db);
			result = pi.getSession().createSQLQuery(query).executeUpdate();
			log.info("Executed Delete Query w/ result " + result + ": " + query);
		} finally {
			if (pi != null) {
				pi.close();
			}
		}
	}
}
