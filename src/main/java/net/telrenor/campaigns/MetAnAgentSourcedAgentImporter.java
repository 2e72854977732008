/*
 * Imports sourced agents as new MetAnAgent records for each company whose config is active and set
 * to import from inspections and which has at least one active MetAnAgent. For each such company
 * it first works out how many more emails can go out tomorrow. It reads the company's coordinates
 * from its geo encoding and loads sourced agents of one source within a fixed distance. It then
 * saves agents until that company's cap is reached. The list of imported sourced agent IDs is
 * shared across every company in a run, so a sourced agent taken by one company is skipped for the
 * rest.
 */
package net.telrenor.campaigns;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.telrenor.data.agentmarketing.MetAnAgent;
import net.telrenor.data.agentmarketing.SourcedAgent;
import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.export.recallchek.SendEmail;
import net.telrenor.data.recallchek.Agent;
import net.rws.common.FormatUtility;
import net.rws.common.ValidationUtility;
import net.rws.common.data.PersistenceInterface;
import net.rws.common.util.DatabaseRoutines;

import org.apache.log4j.Logger;
import org.hibernate.Hibernate;
import org.joda.time.DateTime;

public class MetAnAgentSourcedAgentImporter {
	private static Logger log = Logger.getLogger(MetAnAgentSourcedAgentImporter.class);
	/**
	 * Compared against the PostgreSQL point distance operator in getSourcedAgentsByDistance, where
	 * it is concatenated straight into the SQL.
	 */
	private static final int MAX_DISTANCE_TO_IMPORT = 30;
	private static final int MAX_IMPORTS_PER_DAY = 5;
	private static final int MAX_EMAILS_SENT_PER_DAY = 100;
	private static final String SOURCE_FOUNDMEDIA = "Foundmedia";
	private static final long JASON_MICHAEL_COMPANY_ID = 88970873l;
	/**
	 * Lazily created by getImportedSourcedAgents and never cleared here, so it keeps growing
	 * across calls to importSourcedAgents on the same instance.
	 */
	private List<Long> importedSourcedAgents;

	public void importSourcedAgents() {
		// get list of eligible companies
		List<Long> companyIds = getEligibleCompanyIds();

		// import sourced agents per company
		for (Long companyId : companyIds) {
			log.info("Importing Sourced Agents for " + companyId);
			// Each company gets its own try block, so an exception for one company is logged and
			// the loop moves on to the next.
			try {
				importSourcedAgents(companyId);
			} catch (Exception e) {
				log.error("Error importing Sourced Agents for " + companyId, e);
			}
		}
	}

	private List<Long> getEligibleCompanyIds() {
		PersistenceInterface pi = new PersistenceInterface("recalls");
		// The group by with count greater than zero keeps only companies that have at least one
		// active MetAnAgent row, and returns each company ID once.
		String query = "select c.id from metanagent mana"
				+ " inner join billablegroups c on c.id=mana.company_id"
				+ " inner join metanagentconfig config on config.company_id=c.id"
				+ " where config.active is true and config.importfrominspections is true and mana.status='Active'"
				+ " group by 1 having count(mana.id) > 0";

		List<Long> companyIds = pi.getSession()
				.createSQLQuery(query)
				.addScalar("id", Hibernate.LONG)
				.list();

		// The scalar list is fully loaded by list(), so the session can be closed before it is
		// returned.
		pi.close();

		return companyIds;
	}

	private void importSourcedAgents(long companyId) {
		PersistenceInterface pi = new PersistenceInterface("recalls");
		try {
		BillableGroup company = DatabaseRoutines.getObjectById(pi, companyId, BillableGroup.class);

		// determine how many emails will be sent tomorrow
		int emailsScheduledTomorrow = getEmailsScheduledForTomorrow(pi, companyId);

		// import up to the max number of sourced agents
		int maxImports = MAX_EMAILS_SENT_PER_DAY - emailsScheduledTomorrow;
		// Only successful imports are counted, so skipped agents do not use up the daily quota.
		int agentsImported = 0;

		// get latitude and longitude
		String geoEncoding = company.getGeoEncoding();
		// The geo encoding holds latitude then longitude, separated by a tab. Without it, the
		// agent list is empty and nothing is imported.
		String latitude = ValidationUtility.isValidString(geoEncoding) ? geoEncoding.split("\t")[0] : null;
		String longitude = ValidationUtility.isValidString(geoEncoding) ? geoEncoding.split("\t")[1] : null;

		// get sourced agents to import
		List<SourcedAgent> availableAgents = latitude != null ?
				getSourcedAgentsByDistance(pi, latitude, longitude, SOURCE_FOUNDMEDIA, MAX_DISTANCE_TO_IMPORT) :
					new ArrayList<>();

		// determine how many MANA should be imported
		int maxImportsPerDay = companyId == JASON_MICHAEL_COMPANY_ID ? 50 : MAX_IMPORTS_PER_DAY;

		// import up to the appropriate max number
		maxImports = maxImports > maxImportsPerDay ? maxImportsPerDay : maxImports;

		for (SourcedAgent agent : availableAgents) {
			if (agentsImported >= maxImports)
				break;

			boolean imported = importAgent(pi, company, agent);

			if (imported)
				agentsImported++;
		}

		log.info("Imported " + agentsImported + " Sourced Agents for Company " + companyId);
		} finally {
			pi.close();
		}
	}

	private boolean importAgent(PersistenceInterface pi, BillableGroup company, SourcedAgent sourcedAgent) {
	    Agent agent = null;
	    MetAnAgent mana = null;
	    
	    // use the first address of the sourced agent's email
	    String agentEmail = SendEmail.getEmailList(sourcedAgent.getEmail()).get(0);
	    long companyId = company.getId();
	    
	    // check to see if already imported
	    if (getImportedSourcedAgents().contains(sourcedAgent.getId())) {
	    	log.warn("Not Importing MANA from Sourced Agent " + agentEmail);
	    	return false;
	    }

	    // make sure agent hasn't already been imported
	    if (MetAnAgentCampaign.getInstance().doesAgentExist(pi, agentEmail, companyId)) {
	    	log.warn("Not Importing MANA from Sourced Agent " + agentEmail);
	    	return false;
	    }

	    agent = net.telrenor.util.DatabaseRoutines.getAgentByEmail(pi, agentEmail);

	    if (agent != null &&
				MetAnAgentCampaign.getInstance().doesAgentExist(pi, agentEmail, companyId)) {
	    	log.warn("Not Importing MANA from Sourced Agent " + agentEmail);
	    	return false;
	    }
	    
	    // create new metanagent
	    mana = new MetAnAgent();
	    mana.setCompany(company);
	    mana.setCreatedBy(company.getUser());
	    mana.setEmail(agentEmail);
	    mana.setFirstName(ValidationUtility.isValidString(sourcedAgent.getFirstName()) ? sourcedAgent.getFirstName() : null);
		mana.setLastName(ValidationUtility.isValidString(sourcedAgent.getLastName()) ? sourcedAgent.getLastName() : null);
		mana.setOrigin("Sourced Agent");
		mana.setPhoneNumber(ValidationUtility.isValidPhoneNumber(sourcedAgent.getPhoneNumber()) ? sourcedAgent.getPhoneNumber() : null);
	    
	    log.info("Importing MANA from Sourced Agent " + agentEmail + " " + sourcedAgent.getCity() + ", " + sourcedAgent.getState());
	    // The ID is recorded only after the save, so a failed save leaves the agent eligible for
	    // another company.
	    pi.save(mana);
	    getImportedSourcedAgents().add(sourcedAgent.getId());

	    return true;
	}

	private List<SourcedAgent> getSourcedAgentsByDistance(PersistenceInterface pi, String latitude, String longitude,
			String sourceToImport, int maxDistanceToImport) {
		List<SourcedAgent> agents = new ArrayList<>();
		// Rows with a latitude of '-1' are excluded. Coordinates are stored as text and cast to
		// float for the distance test.
		String query = "select id, firstname, lastname, email, phonenumber, city, state from sourcedagent"
				+ " where latitude is not null and latitude != '-1' and source=:source"
				+ " and point(cast(longitude as float), cast(latitude as float)) <@> point (cast(:longitude as float), cast(:latitude as float)) <= " + maxDistanceToImport;

		List<Object[]> results = pi.getSession()
				.createSQLQuery(query)
				.setString("source", sourceToImport)
				.setString("longitude", longitude)
				.setString("latitude", latitude)
				.list();

		for (Object[] result : results) {
			SourcedAgent agent = new SourcedAgent();

			// The native query returns the bigint ID as a BigInteger, so it is narrowed to long
			// here.
			long id = ((BigInteger) result[0]).longValue();
			String firstName = (String) result[1];
			String lastName = (String) result[2];
			String email = (String) result[3];
			String phoneNumber = (String) result[4];
			String city = (String) result[5];
			String state = (String) result[6];

			agent.setId(id);
			agent.setFirstName(firstName);
			agent.setLastName(lastName);
			agent.setEmail(email);
			agent.setPhoneNumber(phoneNumber);
			agent.setCity(city);
			agent.setState(state);

			agents.add(agent);
		}

		return agents;
	}

	/**
	 * Get the number of emails scheduled to be sent one day from now
	 * 
	 * @param pi
	 * @param companyId
	 * @return
	 */
	private int getEmailsScheduledForTomorrow(PersistenceInterface pi, long companyId) {
		// Uses the end of tomorrow as the cutoff. Active records whose next send date is already
		// overdue are counted too, because the test is less than or equal.
		Date targetDate = FormatUtility.adjustDateEndOfDay(new DateTime().plusDays(1).toDate());
		String targetDateString = FormatUtility.getDateTimeSQLString(targetDate);
		String query = "select count(id) from metanagent"
				+ " where company_id=" + companyId + " and nextsenddate <= '" + targetDateString + "' and status = 'Active'";

		// A native count comes back as a BigInteger inside a single-row list.
		int count = ((java.math.BigInteger) pi.getSession().createSQLQuery(query).list().get(0)).intValue();

		return count;
	}

	/**
	 * Get the list of imported Sourced Agents
	 * @return a list of Sourced Agent IDs
	 */
	public List<Long> getImportedSourcedAgents() {
		if (importedSourcedAgents == null)
			importedSourcedAgents = new ArrayList<>();

		return importedSourcedAgents;
	}

	/**
	 * Set the importedSourcedAgents
	 * @param importedSourcedAgents the importedSourcedAgents to set
	 */
	public void setImportedSourcedAgents(List<Long> importedSourcedAgents) {
		this.importedSourcedAgents = importedSourcedAgents;
	}

}
