/*
 * Static helpers that match buyers' agents to inspected residential properties through email
 * addresses, and build the contact and history records used for them. Address lists are split with
 * SendEmail.getEmailList throughout. Agents are found either one address at a time through
 * DatabaseRoutines, or in bulk from the agents_emails table, which getAgentEmailMap turns into an
 * address-to-id map for getAgentHistorys. The query helpers return untyped Object[] rows, so the
 * row readers depend on the column order those helpers set. No state is kept between calls apart
 * from the logger.
 */
package net.telrenor.util;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

import net.telrenor.data.ResidentialProperty;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.export.recallchek.SendEmail;
import net.telrenor.data.integration.recallchek.AgentHistory;
import net.telrenor.data.integration.recallchek.IntegrationProperty;
import net.telrenor.data.recallchek.Agent;
import net.telrenor.data.recallchek.AgentContact;
import net.telrenor.data.recallchek.RegisteredAgent;
import net.telrenor.servlets.inspectors.agents.AddAgent;
import net.rws.common.util.SearchCriteria;

import org.apache.log4j.Logger;
import org.hibernate.Query;

public class AgentUtility {

	private static Logger log = Logger.getLogger(AgentUtility.class);
	public static final String CLIENT_NAME = "$CLIENT_NAME";
	public static final String PROPERTY_ID = "$PROPERTY_ID";
	public static final String EMAIL = "$EMAIL";
	public static final String CLIENT_NAME_JSP = "<%=propertyOwner%>";

	/**
	 * Returns the distinct property ids that do not already have an agent contact
	 */
	public static List<Long> subtractPropertyIds(List<AgentContact> agentContacts, List<Long> agentProperties)
	{
		// Copies the ids in first-seen order and drops repeats, so [5, 7, 5, 9] becomes [5, 7, 9];
		// a contact for 7 then leaves [5, 9].
		List<Long> propertyIds = new ArrayList<Long>();
		for (Long propertyId : agentProperties)
		{
			if (!propertyIds.contains(propertyId))
				propertyIds.add(propertyId);
		}
		for (AgentContact agentContact : agentContacts)
		{
			if (propertyIds.contains(agentContact.getPropertyId()))
			{
				// Boxing with Long.valueOf selects List.remove(Object), so the matching value is
				// removed rather than the element at that index. Repeats were already dropped, so
				// one removal clears the id.
				propertyIds.remove(Long.valueOf(agentContact.getPropertyId()));
			}
		}
		return propertyIds;
	}

	/**
	 * Return a list of agent contacts from properties
	 */
	public static List<AgentContact> getAgentContacts(PersistenceInterface pi,
			List<Long> recallChekIds)
	{
		List<AgentContact> agents = new ArrayList<AgentContact>();
		for (Long propertyId : recallChekIds)
		{
			// Each id is expected to resolve to a property, because the result is used without a
			// null check.
			ResidentialProperty property = DatabaseRoutines.getObjectById(pi, propertyId, ResidentialProperty.class);
			// Properties without a CLIENT email add nothing. Otherwise one contact is made per
			// address in the split list, and each carries the same name, street, city and property
			// id.
			if (property.getEmails().containsKey(ResidentialProperty.EmailType.CLIENT))
			{
				for (String email : SendEmail.getEmailList(property.getEmails().get(ResidentialProperty.EmailType.CLIENT))) {
					AgentContact agentContact = new AgentContact();
					agentContact.setEmail(email);
					agentContact.setCity(property.getCity());
					agentContact.setFirstName(property.getFirstName());
					agentContact.setLastName(property.getLastName());
					agentContact.setPropertyId(property.getId());
					agentContact.setStreet(property.getStreet());
					agents.add(agentContact);
				}
			}
		}
		return agents;
	}
	
	public static List<AgentContact> getMarketableAgentContact(List<AgentContact> agentContacts) {
		
		List<AgentContact> marketableAgentContacts = new ArrayList<AgentContact>();
		for(AgentContact agentContact:agentContacts) {
			// Keeps contacts flagged for marketing that are not marked do-not-solicit, in input
			// order. The input list is left unchanged.
			if(agentContact.isMarketTo() && !agentContact.isDoNotSolicit()) {
				marketableAgentContacts.add(agentContact);
			}
		}
		return marketableAgentContacts;
		
	}
	
	
	/** Helper method to sort list of AgentContact by Last and First name */
	public static void sortAgentContactsAlphabetical(List<AgentContact> contacts)
	{
		// For this comparator we sort by last name, then first name
		Collections.sort(contacts, new Comparator()
				{
			// Compares last names with case-sensitive String comparison and falls back to first
			// name on a tie, so both names must be non-null. Collections.sort is stable, so
			// contacts with equal names keep their order.
			public int compare(Object o1, Object o2)
			{
				AgentContact contact1 = (AgentContact) o1;
				AgentContact contact2 = (AgentContact) o2;
				int lastNameComp = contact1.getLastName().compareTo(contact2.getLastName());
				if (lastNameComp != 0)
					return lastNameComp;
				return contact1.getFirstName().compareTo(contact2.getFirstName());
			}
				});

	}

	@SuppressWarnings("unchecked")
	public static Agent getBuyersAgentForRecallTrak(long propertyId, String buyersAgentEmails, PersistenceInterface pi, String propertyOwnerEmail)
	{
		List<String> buyersAgentEmailList = SendEmail.getEmailList(buyersAgentEmails);		
		Agent agent = null;	
		// The result is the first active agent whose contact for this property and owner is
		// marketable, which also ends the loop. Failing that, it is the last active agent with no
		// such contact, and otherwise null. For addresses a and b, where a is active with no
		// contact and b has a non-marketable contact, a is returned.
		for (String buyersAgentEmail : buyersAgentEmailList)
		{
			log.info("Buyers Agent Email:  " + buyersAgentEmail);
			Agent tempAgent = DatabaseRoutines.getAgentByEmail(pi, buyersAgentEmail);
			
			if (tempAgent == null || !tempAgent.isActive())
			{
				log.info("No Buyers Agent Registered");
			}
			else
			{
				log.info("Buyers Agent Id:  " + tempAgent.getId());
				AgentContact agentContact = tempAgent.getAgentContact(propertyId, propertyOwnerEmail);				
				if (agentContact == null)
				{
					// Kept without breaking, so a later address can still replace it with an agent
					// whose contact is marketable.
					agent = tempAgent;
				}
				else
				{
					if (agentContact.isMarketTo())
					{
						agent = tempAgent;
						break;
					}
					else
					{
						log.info("Agent Contact Not Marketable");
					}
				}
			}
		}
		return agent;
	}

	@SuppressWarnings("unchecked")
	public static boolean isBuyersAgentLeadEligible(String emails, net.rws.common.data.PersistenceInterface pi) 
	{
		// Takes the net.rws.common.data PersistenceInterface, a different type from the one
		// imported here and used by the other methods.
		List<String> buyersAgentEmails = SendEmail.getEmailList(emails);		
		Agent agent = null;	
		// Starts as eligible, so an empty address list, or addresses that match no agent, give
		// true. The first matched agent excluded from the leads program makes it false and stops
		// the search.
		boolean isEligible = true;
		for (String buyersAgentEmail : buyersAgentEmails)
		{
			if (log.isDebugEnabled())
				log.debug("Buyers Agent Email:  " + buyersAgentEmail);
			agent = DatabaseRoutines.getAgentByEmail(pi, buyersAgentEmail);
			if(agent != null && agent.isExcludeFromLeadsProgram())
			{
				isEligible = false;
				break;
			}
		}
		return isEligible;
	}
	
	public static Agent getAgentChangeFields(Agent agent1, Agent agent2) {
		// Returns a sparse Agent with agent1's id. Only the text fields where agent2 differs from
		// agent1 are set, to agent2's value. Concierge status and services always come from
		// agent2.
		Agent changedAgent = new Agent();
		changedAgent.setId(agent1.getId());
		//has the agent's address changed?
		if(isFieldChanged(agent1.getAddress(), agent2.getAddress())) {
			changedAgent.setAddress(agent2.getAddress());
		}
	
		if(isFieldChanged(agent1.getCity(), agent2.getCity())) {
			changedAgent.setCity(agent2.getCity());
		}
		
		if(isFieldChanged(agent1.getCompanyName(), agent2.getCompanyName())) {
			changedAgent.setCompanyName(agent2.getCompanyName());
		}
		
		if(isFieldChanged(agent1.getFirstName(), agent2.getFirstName())) {
			changedAgent.setFirstName(agent2.getFirstName());
		}
		
		if(isFieldChanged(agent1.getLastName(), agent2.getLastName())) {
			changedAgent.setLastName(agent2.getLastName());
		}
		
		if(isFieldChanged(agent1.getPhoneNumber(), agent2.getPhoneNumber())) {
			changedAgent.setPhoneNumber(agent2.getPhoneNumber());
		}
		
		if(isFieldChanged(agent1.getPrimaryEmail(), agent2.getPrimaryEmail())) {
			changedAgent.setPrimaryEmail(agent2.getPrimaryEmail());
		}
		
		if(isFieldChanged(agent1.getState(), agent2.getState())) {
			changedAgent.setState(agent2.getState());
		}
		
		if(isFieldChanged(agent1.getWebsite(), agent2.getWebsite())) {
			changedAgent.setWebsite(agent2.getWebsite());
		}
		
		if(isFieldChanged(agent1.getZipcode(), agent2.getZipcode())) {
			changedAgent.setZipcode(agent2.getZipcode());
		}
		
		//concierge status
		changedAgent.setConciergeStatus(agent2.getConciergeStatus());
		//set concierge services
		for(String conciergeService:Agent.CONCIERGE_SERVICES) {
			// Only services listed in Agent.CONCIERGE_SERVICES are copied, in that list's order,
			// and any other entries in agent2 are dropped. This assumes a new Agent starts with a
			// non-null services collection.
			if(agent2.getConciergeServices().contains(conciergeService))
			{
				changedAgent.getConciergeServices().add(conciergeService);
			}
		}
		return changedAgent;
	}
	
	private static boolean isFieldChanged(String value1, String value2) {
		// Null-aware inequality: (null, null) and ("a", "a") are unchanged. ("a", null), (null,
		// "a") and ("a", "A") are changed, because equals is case-sensitive.
		return (value1 != null && !value1.equals(value2)) ||  
				(value1 == null && value2 != null);
	}
		
	public static Map<Long, List<String>> getAgentEmailsById(Map<String, Long> agentEmaiMap)
	{
		// Inverts an address-to-id map so each agent id lists all its addresses: {a→3, b→3, c→4}
		// gives {3→[a, b], 4→[c]}. Order inside each list follows HashMap iteration and is not
		// fixed.
		Map<Long, List<String>> agentEmailsById = new HashMap<Long, List<String>>();
	    Iterator<Map.Entry<String, Long>> it = agentEmaiMap.entrySet().iterator();
	    while (it.hasNext()) 
	    {
	        Map.Entry<String, Long> entry = it.next();
	        if (!agentEmailsById.containsKey(entry.getValue()))
	        {
	        	agentEmailsById.put(entry.getValue(), new ArrayList<String>());
	        }
	        agentEmailsById.get(entry.getValue()).add(entry.getKey());
	    }
	    return agentEmailsById;
	}

	public static Map<String, Long> getAgentEmailMap(PersistenceInterface pi)
	{
		// Native query over agents_emails. Column 0 is read as the agent id, which the driver
		// returns as BigInteger, and column 1 as the address, so the mapping depends on that
		// column order.
		List<Object[]> agentEmails = pi.getSession().createSQLQuery("select * from agents_emails").list();
		Map<String, Long> agentEmailMap = new HashMap<String, Long>();
		for (Object[] agentEmail : agentEmails)
		{
			long agentId = ((BigInteger) agentEmail[0]).longValue();
			String email = (String) agentEmail[1];
			// An address stored for several agents keeps only the last row read. Keys keep their
			// stored case, while getAgentHistorys looks them up lowercased.
			agentEmailMap.put(email, agentId);
		}
		return agentEmailMap;
	}	
	
	public static AgentHistory getAgentHistory(PersistenceInterface pi, long companyId, Agent agent)
	{
		// Rows arrive in the select order of getPropertyInfoByAgentEmails, and the eighth column,
		// the company id, is not read.
		List<Object[]> propertyInfos = getPropertyInfoByAgentEmails(pi, companyId, agent.getEmails());
		AgentHistory agentHistory = new AgentHistory();
		for (Object[] propertyInfo : propertyInfos)
		{
			Date inspectionDate = (Date) propertyInfo[0];
			String street = (String) propertyInfo[1];
			String city = (String) propertyInfo[2];
			String state = (String) propertyInfo[3];
			String zipcode = (String) propertyInfo[4];
			String firstName = (String) propertyInfo[5];
			String lastName = (String) propertyInfo[6];
			IntegrationProperty property = new IntegrationProperty();
			property.setInspectionDate(inspectionDate);
			property.setStreet(street);
			property.setCity(city);
			property.setState(state);
			property.setZipcode(zipcode);
			property.setFirstName(firstName);
			property.setLastName(lastName);
			agentHistory.getProperties().add(property);
		}
		return agentHistory;
	}
	
	/**
	 * Gets all the properties inspected for each agent
	 * 
	 * Resolves which properties were inspected for which agent
	 * 
	 * @param pi Persistence interface
	 * @param companyId
	 * @param agentEmailMap This is a map of e-mail addresses to agent IDs
	 * @return mapping of all properties inspected by agent ID
	 */
	public static Map<Long, AgentHistory> getAgentHistorys(PersistenceInterface pi, long companyId, Date startDate, Date endDate, Map<String, Long> agentEmailMap)
	{
		// Rows follow the projection order set in getPropertyInfoWithAgentEmails. Index 7 (company
		// id) is skipped, and index 8 holds the raw buyers' agent address list.
		List<Object[]> propertyInfos = getPropertyInfoWithAgentEmails(pi, companyId, startDate, endDate);
		Map<Long, AgentHistory> agentsHistory = new HashMap<Long, AgentHistory>();
		int properties = 0;
		for (Object[] propertyInfo : propertyInfos)
		{
			Date inspectionDate = (Date) propertyInfo[0];
			String street = (String) propertyInfo[1];
			String city = (String) propertyInfo[2];
			String state = (String) propertyInfo[3];
			String zipcode = (String) propertyInfo[4];
			String firstName = (String) propertyInfo[5];
			String lastName = (String) propertyInfo[6];
			String buyersAgentEmails = (String) propertyInfo[8];
			// Lowercased without a null check, so every row must carry buyers' agent addresses.
			// Rows whose addresses match no agent add nothing.
			List<Long> agentIds = getAgentIdByEmailString(agentEmailMap, buyersAgentEmails.toLowerCase());
			for (Long agentId : agentIds)
			{
				// Need to copy inspectionDate for every property to make sure we don't change it
				IntegrationProperty property = new IntegrationProperty();
				Date inspectionDateCopy = new Date();
				inspectionDateCopy.setTime(inspectionDate.getTime());
				property.setInspectionDate(inspectionDateCopy);
				property.setStreet(street);
				property.setCity(city);
				property.setState(state);
				property.setZipcode(zipcode);
				property.setFirstName(firstName);
				property.setLastName(lastName);
				// Histories are created on first use, so only agents with at least one matched
				// property appear in the map.
				if (!agentsHistory.containsKey(agentId))
					agentsHistory.put(agentId, new AgentHistory());
				agentsHistory.get(agentId).getProperties().add(property);
				// Counts per-agent entries, so a property shared by two agents adds 2 to the
				// logged total.
				properties++;
			}
		}
		log.info("Total number of properties in Agent History call " + properties + " with " + agentsHistory.size() + " agents");
		return agentsHistory;
	}
	
	/**
	 * Creates a list of agent IDs from a list of emails 
	 * @param agentEmailMap mapping of agent emails to agent IDs
	 * @param agentEmailString list of agent emails
	 * @return list of agent IDs
	 */
	private static List<Long> getAgentIdByEmailString(Map<String, Long> agentEmailMap, String agentEmailString)
	{
		List<Long> agentIds = new ArrayList<Long>();
		// Keeps distinct ids in first-seen order and ignores unknown addresses. With a→3 and b→3,
		// the addresses a, b, z yield [3].
		for (String email : SendEmail.getEmailList(agentEmailString))
		{
			if (agentEmailMap.containsKey(email) && !agentIds.contains(agentEmailMap.get(email)))
			{
				agentIds.add(agentEmailMap.get(email));
			}
		}
		return agentIds;
	}

	private static List<Object[]> getPropertyInfoWithAgentEmails(PersistenceInterface pi, long companyId, Date startDate, Date endDate)
	{
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
		constraints.add(new SearchCriteria("company", "company", SearchCriteria.searchTypes.ALIAS));
		constraints.add(new SearchCriteria("company.id", companyId, SearchCriteria.searchTypes.EQUALITY));
		constraints.add(new SearchCriteria("buyersAgentEmails", "inspectionDate", SearchCriteria.searchTypes.NOT_NULL));
		constraints.add(new SearchCriteria("dateSubmitted", startDate, endDate, SearchCriteria.searchTypes.DATE));
		// The PROJECTION entries fix the Object[] layout read by getAgentHistorys: index 0 is
		// inspectionDate, through 6 lastName, then 7 company id and 8 buyersAgentEmails. Adding or
		// reordering one shifts those indices.
		constraints.add(new SearchCriteria("inspectionDate", "inspectionDate", SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("street", "inspectionDate", SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("city", "inspectionDate", SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("state", "inspectionDate", SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("zipcode", "inspectionDate", SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("firstName", "inspectionDate", SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("lastName", "inspectionDate", SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("company.id", "inspectionDate", SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("buyersAgentEmails", "inspectionDate", SearchCriteria.searchTypes.PROJECTION));
		// Newest inspections come first, so each agent's history list is built in descending
		// inspection date.
		constraints.add(new SearchCriteria("inspectionDate", "DESC", SearchCriteria.searchTypes.ORDER_BY));
		return pi.searchClassByCriteria(ResidentialProperty.class, constraints);
	}
	
	private static List<Object[]> getPropertyInfoByAgentEmails(PersistenceInterface pi, long companyId, List<String> emails)
	{
		// Builds one case-insensitive LIKE test per address, joined with or. The list must be
		// non-empty, since no addresses would leave the parentheses empty.
		String queryString = "select p.inspectionDate, p.street, p.city, p.state, p.zipcode, p.firstName, p.lastName, c.id from ResidentialProperty p inner join p.company c where (";
		List<Object[]> propertyInfo = new ArrayList<Object[]>();
		for (int i = 0; i < emails.size(); i++)
		{
			if (i > 0)
			{
				queryString += " or ";
			}
			queryString += "lower(buyersAgentEmails) like lower(:email" + i + ")";
		}
		// The company id is a long, so only digits enter the query text here; results come back
		// newest first.
		queryString += ") and c.id = '" + companyId + "' order by inspectionDate DESC";
		log.debug("Looking for properties by agent email:  " + queryString);
		// Emails are bound as parameters rather than concatenated into the query
		Query query = pi.getSession().createQuery(queryString);
		for (int i = 0; i < emails.size(); i++)
		{
			query.setParameter("email" + i, "%" + emails.get(i) + "%");
		}
		propertyInfo = (List<Object[]>) query.list();
		return propertyInfo;
	}

	public static List<String> getAgentsInfo(PersistenceInterface pi, long companyId, String field)
	{
		// field is joined into the SQL as a column name, so it is first checked to be a plain
		// identifier.
		if (!isColumnName(field))
		{
			throw new IllegalArgumentException("Invalid agent field: " + field);
		}
		// Returns distinct non-null values of that column for agents who signed up through the
		// company, or who have an address that, lowercased, equals a company property's whole
		// lowercased buyersAgentEmails value.
		String query = "select distinct(a." + field + ") from agents a inner join agents_emails ae on a.id=ae.agents_id where a." + field + " is not null and (lower(ae.element) in(select distinct lower(buyersAgentEmails) from newproperties p where company='" + companyId + "') or a.signupCompanyId=" + companyId + ")";
		return (List<String>) pi.getSession().createSQLQuery(query).list();
	}

	private static boolean isColumnName(String name)
	{
		// Accepts letters, digits and underscores that do not start with a digit: first_name
		// passes, while 2name, a.b and the empty string fail. Character.isLetterOrDigit also
		// admits non-ASCII letters.
		if (name == null || name.length() == 0 || Character.isDigit(name.charAt(0)))
		{
			return false;
		}
		for (int i = 0; i < name.length(); i++)
		{
			char c = name.charAt(i);
			if (!(Character.isLetterOrDigit(c) || c == '_'))
			{
				return false;
			}
		}
		return true;
	}
	
	public static void setSessionVariables(HttpSession session, Agent agent) {
		// Stores concierge status, agent id and signup company id as session attributes for later
		// requests.
		session.setAttribute(AddAgent.CONCIERGE_STATUS, agent.getConciergeStatus());
		session.setAttribute("agentId", agent.getId());
		session.setAttribute("companyId", agent.getSignupCompanyId());
	}
	
	public static void setSessionVariables(HttpSession session, RegisteredAgent agent) {
		// Sets only agentId; any companyId or concierge status already in the session stay as they
		// were.
		session.setAttribute("agentId", agent.getId());
	}
}
