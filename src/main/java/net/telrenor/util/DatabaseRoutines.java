package net.telrenor.util;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.telrenor.data.Inspector;
import net.telrenor.data.NoSolicitation;
import net.telrenor.data.ResidentialProperty;
import net.telrenor.data.Zipcode;
import net.telrenor.data.alarmleads.EmailProposal;
import net.telrenor.data.alarmleads.LeadProduct;
import net.telrenor.data.alarmleads.LeadRecipient;
import net.telrenor.data.alarmleads.LeadRecipientCampaign;
import net.telrenor.data.alarmleads.LeadsProgram;
import net.telrenor.data.billing.Invoice;
import net.telrenor.data.billing.PrePaidOrder;
import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.company.Franchisor;
import net.telrenor.data.integration.recallchek.IntegrationAccount;
import net.telrenor.data.products.AvailableFields;
import net.telrenor.data.products.Lead;
import net.telrenor.data.products.LimitedWarranty;
import net.telrenor.data.products.Product;
import net.telrenor.data.products.RecallChek;
import net.telrenor.data.products.TermiteProtectionPlan;
import net.telrenor.data.recallchek.Agency;
import net.telrenor.data.recallchek.Agent;
import net.telrenor.data.recallchek.AgentContact;
import net.telrenor.data.recallchek.Appliance;
import net.telrenor.data.recallchek.RecallTrakAdd;
import net.telrenor.data.recallchek.RegisteredAgent;
import net.telrenor.data.recallchek.search.CachedAppliance;
import net.telrenor.data.termite.TermiteCustomer;
import net.telrenor.users.RolePreference;
import net.telrenor.users.User;
import net.rws.common.FormatUtility;
import net.rws.common.ValidationUtility;
import net.rws.common.data.PersistenceInterface;
import net.rws.common.util.SearchCriteria;

import org.apache.log4j.Logger;
import org.hibernate.Query;

/**
 * A set of handy routines for retreiving data from the database using Hibernate.
 * Data is extracted using SearchCriteria objects, which can be generated with helper methods in this class.
 */
public class DatabaseRoutines extends net.rws.common.util.DatabaseRoutines {
    private static Logger log = Logger.getLogger(DatabaseRoutines.class);
    /**
     * This caps the row count of the two projection queries that add MAX_RESULTS. It is public and
     * not final, so a change here affects every later call.
     */
    public static int MAX_PROJECTIONS = 500; //max number of results for projections. Increase if necessary

    /**
     * Gets the number of properties submitted within a certain date range.
     *
     * @param pi         PersistenceInterface for database access
     * @param beginDate  beginning date range specified
     * @param endDate    end date range specified
     * @param searchClass class for which properties are being searched
     * @return number of properties found
     */
    public static int getPropertiesCount(PersistenceInterface pi, String beginDate, String endDate, Class searchClass) {
        List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();

        //join with property so that we search on the property fields
        constraints.add(new SearchCriteria("property", "property", SearchCriteria.searchTypes.ALIAS));
        //only get valid properties
        constraints.add(new SearchCriteria("valid", true, SearchCriteria.searchTypes.EQUALITY));
        //get the count of properties that match the criteria
        constraints.add(new SearchCriteria("id", "id", SearchCriteria.searchTypes.COUNT));

        //get the dates
        if (beginDate != null && endDate != null) {
            // adjustDateEndOfDay makes the end date inclusive of that whole day. Without it,
            // submissions later on the end date would be missed.
            constraints.add(new SearchCriteria("dateSubmitted",
                                               FormatUtility.getDateFromField(beginDate),
                                               FormatUtility.adjustDateEndOfDay(FormatUtility.getDateFromField(endDate)),
                                               SearchCriteria.searchTypes.DATE));
        }

        // The COUNT projection yields a single row, so element 0 is the Integer count. searchClass
        // must have a property association and its own valid and dateSubmitted fields.
        return (Integer) pi.searchClassByCriteria(searchClass, constraints).get(0);
    }

    public static int getPropertiesCountByReleaseStatus(PersistenceInterface pi,
                                                String beginDate,
                                                String endDate,
                                                RecallChek.ReleaseStatus releaseStatus) {
        List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();

        //join with property so that we search on the property fields
        constraints.add(new SearchCriteria("property", "property", SearchCriteria.searchTypes.ALIAS));
        //only get valid properties
        constraints.add(new SearchCriteria("valid", true, SearchCriteria.searchTypes.EQUALITY));
        //get the count of properties that match the criteria
        constraints.add(new SearchCriteria("id", "id", SearchCriteria.searchTypes.COUNT));

        //get the dates
        if (beginDate != null && endDate != null) {
            constraints.add(new SearchCriteria("dateSubmitted",
                                               FormatUtility.getDateFromField(beginDate),
                                               FormatUtility.adjustDateEndOfDay(FormatUtility.getDateFromField(endDate)),
                                               SearchCriteria.searchTypes.DATE));
        }

        constraints.add(new SearchCriteria("releaseStatus", releaseStatus, SearchCriteria.searchTypes.EQUALITY));

        return (Integer) pi.searchClassByCriteria(RecallChek.class, constraints).get(0);
    }

    /**
     * Gets the number of properties currently on the Leads Program for in the specified date range.
     *
     * @param pi             PersistenceInterface
     * @param leadsProgramId the leadsProgram
     * @param beginDate      String date
     * @param endDate        String date
     * @param searchClass       Class to search
     * @return int
     */
    public static int getLeadsPropertiesCount(PersistenceInterface pi,
                                              long leadsProgramId,
                                              String beginDate,
                                              String endDate,
                                              Class searchClass) {
        List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();

        constraints.add(new SearchCriteria("property", "property", SearchCriteria.searchTypes.ALIAS));
        // A property matches only when its newLeadsProgram is set, since the program id is
        // compared below.
        constraints.add(new SearchCriteria("property.newLeadsProgram", "leadsProgram", SearchCriteria.searchTypes.ALIAS));
        constraints.add(new SearchCriteria("valid", true, SearchCriteria.searchTypes.EQUALITY));
        constraints.add(new SearchCriteria("leadsProgram.id", leadsProgramId, SearchCriteria.searchTypes.EQUALITY));

        //join with products
        constraints.add(new SearchCriteria("property.products", "product", SearchCriteria.searchTypes.ALIAS));
        // A Lead is built just to read its service id, so only lead products are counted.
        constraints.add(new SearchCriteria("product.serviceId",
                                           new Lead().getServiceId(),
                                           SearchCriteria.searchTypes.EQUALITY));
        constraints.add(new SearchCriteria("product.valid",
                                           true,
                                           SearchCriteria.searchTypes.EQUALITY));

        // The NULL branch is needed because a NOT IN test on its own never matches a row whose
        // disposition is null in SQL. Without it, lead products that have no disposition yet would
        // silently drop out of the count.
        constraints.add(new SearchCriteria("product.disposition",
                                           new SearchCriteria("product.disposition",
                                                              "disposition",
                                                              SearchCriteria.searchTypes.NULL),
                                           new SearchCriteria("product.disposition",
                                                              LeadUtility.getInvalidDispositions(),
                                                              SearchCriteria.searchTypes.NOT_IN),
                                           SearchCriteria.searchTypes.OR));

        // Unlike getPropertiesCount, the range is always applied here, so both dates must be
        // given.
        constraints.add(new SearchCriteria("property.dateSubmitted",
                                           FormatUtility.getDateFromField(beginDate),
                                           FormatUtility.adjustDateEndOfDay(FormatUtility.getDateFromField(endDate)),
                                           SearchCriteria.searchTypes.DATE));

        //get the count of properties that match the criteria
        constraints.add(new SearchCriteria("id",
                                           "id",
                                           SearchCriteria.searchTypes.COUNT));

        return (Integer) pi.searchClassByCriteria(searchClass, constraints).get(0);
    }

    /**
     * Gets the number of properties for the specified campaign.
     *
     * @param pi             PersistenceInterface
     * @param campaignId     the campaign
     * @param beginDate      String date
     * @param endDate        String date
     * @param searchClass       Class to search
     * @return int
     */
    public static int getLeadsPropertiesCountByCampaign(PersistenceInterface pi,
                                                        long campaignId,
                                                        String beginDate,
                                                        String endDate,
                                                        Class searchClass) {
        List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();

        constraints.add(new SearchCriteria("property", "property", SearchCriteria.searchTypes.ALIAS));
        // campaignAssignments is taken from the searched class itself, not from the property.
        constraints.add(new SearchCriteria("campaignAssignments", "campaignAssignment", SearchCriteria.searchTypes.ALIAS));
        constraints.add(new SearchCriteria("campaignAssignment.leadRecipientCampaign", "leadRecipientCampaign", SearchCriteria.searchTypes.ALIAS));
        constraints.add(new SearchCriteria("valid", true, SearchCriteria.searchTypes.EQUALITY));

        //join with products
        constraints.add(new SearchCriteria("property.products", "product", SearchCriteria.searchTypes.ALIAS));
        constraints.add(new SearchCriteria("product.serviceId",
                                           new Lead().getServiceId(),
                                           SearchCriteria.searchTypes.EQUALITY));
        constraints.add(new SearchCriteria("product.valid",
                                           true,
                                           SearchCriteria.searchTypes.EQUALITY));
        // Only lead products whose leadSent value is set are counted.
        constraints.add(new SearchCriteria("product.leadSent",
                                           true,
                                           SearchCriteria.searchTypes.NOT_NULL));

        constraints.add(new SearchCriteria("leadRecipientCampaign.id", campaignId, SearchCriteria.searchTypes.EQUALITY));

        // Same disposition rule as in getLeadsPropertiesCount. Products with no disposition are
        // kept, and so are those whose disposition is not one of LeadUtility's invalid ones.
        constraints.add(new SearchCriteria("product.disposition",
                                           new SearchCriteria("product.disposition",
                                                              "disposition",
                                                              SearchCriteria.searchTypes.NULL),
                                           new SearchCriteria("product.disposition",
                                                              LeadUtility.getInvalidDispositions(),
                                                              SearchCriteria.searchTypes.NOT_IN),
                                           SearchCriteria.searchTypes.OR));

        constraints.add(new SearchCriteria("property.dateSubmitted",
                                           FormatUtility.getDateFromField(beginDate),
                                           FormatUtility.adjustDateEndOfDay(FormatUtility.getDateFromField(endDate)),
                                           SearchCriteria.searchTypes.DATE));

        //get the count of properties that match the criteria
        constraints.add(new SearchCriteria("id",
                                           "id",
                                           SearchCriteria.searchTypes.COUNT));

        return (Integer) pi.searchClassByCriteria(searchClass, constraints).get(0);
    }

    /**
     * Gets a list of property ids for a Lead program in a date range.
     *
     * @param pi             PersistenceInterface
     * @param leadsProgramId long leadsProgram ID
     * @param beginDate      String date
     * @param endDate        String date
     * @param searchClass       Class to search
     * @return List<Long>
     */
    public static List<Long> getLeadsProperties(PersistenceInterface pi,
                                                long leadsProgramId,
                                                String beginDate,
                                                String endDate,
                                                Class searchClass) {
        List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();

        constraints.add(new SearchCriteria("property", "property", SearchCriteria.searchTypes.ALIAS));
        constraints.add(new SearchCriteria("property.newLeadsProgram", "leadsProgram", SearchCriteria.searchTypes.ALIAS));
        constraints.add(new SearchCriteria("valid", true, SearchCriteria.searchTypes.EQUALITY));
        constraints.add(new SearchCriteria("leadsProgram.id", leadsProgramId, SearchCriteria.searchTypes.EQUALITY));

        //join with products
        constraints.add(new SearchCriteria("property.products", "product", SearchCriteria.searchTypes.ALIAS));
        constraints.add(new SearchCriteria("product.serviceId",
                                           new Lead().getServiceId(),
                                           SearchCriteria.searchTypes.EQUALITY));
        constraints.add(new SearchCriteria("product.valid",
                                           true,
                                           SearchCriteria.searchTypes.EQUALITY));

        // Same disposition rule as the count methods. Both branches are required, so that products
        // with a null disposition are still listed.
        constraints.add(new SearchCriteria("product.disposition",
                                           new SearchCriteria("product.disposition",
                                                              "disposition",
                                                              SearchCriteria.searchTypes.NULL),
                                           new SearchCriteria("product.disposition",
                                                              LeadUtility.getInvalidDispositions(),
                                                              SearchCriteria.searchTypes.NOT_IN),
                                           SearchCriteria.searchTypes.OR));

        constraints.add(new SearchCriteria("property.dateSubmitted",
                                           FormatUtility.getDateFromField(beginDate),
                                           FormatUtility.adjustDateEndOfDay(FormatUtility.getDateFromField(endDate)),
                                           SearchCriteria.searchTypes.DATE));

        //get a list of the ids of the fields that match the query
        constraints.add(new SearchCriteria("id",
                                           "id",
                                           SearchCriteria.searchTypes.PROJECTION));

        return pi.searchClassByCriteria(searchClass, constraints);
    }

    /**
     * Get companies that are on the Lead program.
     *
     * @param pi               the PersistenceInterface
     * @param leadsProgramIds  a List of Long
     * @param mic              the mic flag the companies must match
     * @param rtTerritoryHolder the rtTerritoryHolder flag the companies must match
     * @return the List of BillableGroup
     */
    public static List<BillableGroup> getLeadsCompanies(PersistenceInterface pi,
                                                        List<Long> leadsProgramIds,
                                                        boolean mic,
                                                        boolean rtTerritoryHolder) {
        List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();

        List<LeadsProgram> leadsPrograms = new ArrayList<LeadsProgram>();
        // Stub programs carrying only the id are enough for the IN comparison on the
        // newLeadsProgram association.
        for (Long leadsProgramId : leadsProgramIds) {
            LeadsProgram program = new LeadsProgram();
            program.setId(leadsProgramId);
            leadsPrograms.add(program);
        }

        // With an empty id list no program filter is added. Every company whose mic and
        // rtTerritoryHolder flags match is then returned.
        if (leadsPrograms.size() > 0) {
            constraints.add(new SearchCriteria("newLeadsProgram", leadsPrograms, SearchCriteria.searchTypes.IN));
        }
        constraints.add(new SearchCriteria("mic", mic, SearchCriteria.searchTypes.EQUALITY));
        constraints.add(new SearchCriteria("rtTerritoryHolder", rtTerritoryHolder, SearchCriteria.searchTypes.EQUALITY));
        return pi.searchClassByCriteria(BillableGroup.class, constraints);
    }

    /**
     * Get a list of all companies on the leads program.
     *
     * @param pi          PersistenceInterface
     * @param leadsPrograms List of String with leadsProgram names
     * @return List<Object[]> containing per company: the id, company name, phone number, address, city and state
     */
    public static List<Object[]> getLeadsCompanyIds(PersistenceInterface pi, List<String> leadsPrograms) {
        String queryString = "select p.id, p.companyName, p.phoneNumber, p.address, " +
                             "p.city, p.state from BillableGroup p where p.leadsProgram = ";

        // For three names this produces ":leadsProgram0 or p.leadsProgram = :leadsProgram1 or
        // p.leadsProgram = :leadsProgram2". At least one name is required. With none, the query
        // would end in "= ".
        String ordinalString = "";
        if (leadsPrograms.size() == 1) {
            ordinalString = ":leadsProgram0";
        } else {
            for (int i = 0; i < leadsPrograms.size(); i++) {
                if (i == leadsPrograms.size() - 1) {
                    ordinalString += ":leadsProgram" + i;
                } else {
                    ordinalString += ":leadsProgram" + i + " or p.leadsProgram = ";
                }
            }
        }

        queryString += ordinalString;
        Query query = pi.getSession().createQuery(queryString);
        // The parameter names are bound by the same index used to build the placeholders above.
        // The order of names in the list therefore carries through to the bindings.
        for (int i = 0; i < leadsPrograms.size(); i++) {
            query.setString("leadsProgram" + i, leadsPrograms.get(i));
        }
        return query.list();
    }

    /**
     * Gets an agent id associated with a user.
     *
     * @param pi       PersistenceInterface
     * @param username String for username
     * @return long for Agent id. Will be 0 if no Agent found
     */
    public static long getAgentByUser(PersistenceInterface pi, String username) {
        return getObjectIdByUser(pi, username, Agent.class);
    }

    /**
     * Gets a Franchisor associated with a User
     * @param pi the PersistenceInterface
     * @param username the user's username
     * @return the franchisor ID, or 0 if none found
     */
    public static long getFranchisorIdByUser(PersistenceInterface pi, String username) {
        List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();

        constraints.add(new SearchCriteria("user", "user", SearchCriteria.searchTypes.ALIAS));
        constraints.add(new SearchCriteria("user.userName", username, SearchCriteria.searchTypes.EQUALITY));
        constraints.add(new SearchCriteria("id", username, SearchCriteria.searchTypes.PROJECTION));

        List<Long> ids = pi.searchClassByCriteria(Franchisor.class, constraints);
        return ids.size() > 0 ? ids.get(0) : 0;
    }

    /**
     * Gets a List of all Franchisors in the system.
     * @param pi the PersistenceInterface
     * @return List of Franchisors
     */
    public static List<Franchisor> getFranchisors(PersistenceInterface pi) {
        List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();

        constraints.add(new SearchCriteria("name", "ASC", SearchCriteria.searchTypes.ORDER_BY));

        return pi.searchClassByCriteria(Franchisor.class, constraints);
    }

    /**
     * clazz must have its own userName property. The first id found is returned, or 0 when none is
     * found.
     */
    public static long getObjectIdByUser(PersistenceInterface pi, String username, Class clazz) {
        List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();

        constraints.add(new SearchCriteria("userName", username, SearchCriteria.searchTypes.EQUALITY));
        constraints.add(new SearchCriteria("id", "id", SearchCriteria.searchTypes.PROJECTION));

        List<Long> idProjections = pi.searchClassByCriteria(clazz, constraints);
        return idProjections.size() == 0 ? 0 : idProjections.get(0);
    }

    public static long getProductIdByUser(PersistenceInterface pi, long userId, Class clazz) {
        List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();

        // The match is made through the user association's id. The result is 0 when none is found.
        constraints.add(new SearchCriteria("user", "user", SearchCriteria.searchTypes.ALIAS));
        constraints.add(new SearchCriteria("user.id", userId, SearchCriteria.searchTypes.EQUALITY));
        constraints.add(new SearchCriteria("id", "id", SearchCriteria.searchTypes.PROJECTION));

        List<Long> idProjections = pi.searchClassByCriteria(clazz, constraints);
        return idProjections.size() == 0 ? 0 : idProjections.get(0);
    }

    public static long getCompanyIdByProduct(PersistenceInterface pi, long productId, Class clazz) {
        List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();

        // This returns the company id of the product's property, or 0 when the product is not
        // found.
        constraints.add(new SearchCriteria("property", "property", SearchCriteria.searchTypes.ALIAS));
        constraints.add(new SearchCriteria("property.company", "company", SearchCriteria.searchTypes.ALIAS));
        constraints.add(new SearchCriteria("id", productId, SearchCriteria.searchTypes.EQUALITY));
        constraints.add(new SearchCriteria("company.id", "id", SearchCriteria.searchTypes.PROJECTION));

        List<Long> idProjections = pi.searchClassByCriteria(clazz, constraints);
        return idProjections.size() == 0 ? 0 : idProjections.get(0);
    }

    /**
     * Whether the integration account serves the company: it has submitted a property of the
     * company with the company's own login, as the property's integrator id or its "integratorId-"
     * option records (the companies CompanyUtility counts as an integrator's).
     */
    public static boolean isCompanyOfIntegrator(PersistenceInterface pi, long integratorId, long companyId) {
        String query = "select p.id from newproperties p where p.company=:companyId and (p.integratorid=:integratorId or p.id in " +
                       "(select newproperties_id from newproperties_options where mapkey=:key))";
        return pi.getSession().createSQLQuery(query).setLong("companyId", companyId).setLong("integratorId", integratorId)
                 .setString("key", ResidentialProperty.getIntegratorIdOptionsKey(integratorId)).setMaxResults(1).list().size() > 0;
    }

    /**
     * Gets all agents that have participated with the company previously.
     *
     * @param pi        the PersistenceInterface
     * @param companyId the company ID
     * @return a List<Long> of agent ids
     */
    public static List<Long> getAgentIdsByCompany(PersistenceInterface pi, long companyId) {
        // The companyId is written into the query text. An agent matches when one of its addresses
        // equals, ignoring case, a whole buyersAgentEmails value on one of the company's
        // properties, or when the agent signed up through that company. distinct removes the extra
        // rows from the email join.
        String queryString = "select distinct a.id from Agent a inner join a.emails email where " +
                             "(lower(element) in" +
                             "(select distinct lower(buyersAgentEmails) from ResidentialProperty rcp " +
                             "where company='" + companyId + "')) or signupCompanyId='" + companyId + "'";
        return pi.getSession().createQuery(queryString).list();
    }

    /**
     * Gets the agent Ids and emails for each agent that has been on a property for the specified company
     * @param pi the PersistenceInterface
     * @param companyId the company ID
     * @return a List of Object[] containing the agent id and primary email
     */
    public static List<Object[]> getAgentsByCompanyId(PersistenceInterface pi, long companyId) {
        // This is native SQL on the table names. Because of the join on agents_emails there is one
        // row per stored email of each matching agent, so the same agent can appear several times
        // with the same primary email. Each row is [id, primaryemail].
        String query = "select a.id, a.primaryemail from agents a " +
                "inner join agents_emails ae on a.id=ae.agents_id where " +
                "(lower(ae.element) in" +
                "(select distinct lower(buyersAgentEmails) from newproperties p " +
                "where p.company=" + companyId + ")) or a.signupCompanyId=" + companyId;
        return pi.getSession().createSQLQuery(query).list();
    }

    public static List<Agent> getAgentsByAgentId(PersistenceInterface pi, List<Long> agentIds) {
        List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();

        constraints.add(new SearchCriteria("id",
                agentIds,
                SearchCriteria.searchTypes.IN));
        
        return pi.searchClassByCriteria(Agent.class, constraints);
    }

    /**
     * Gets all agents that have participated with one of several companies previously.
     *
     * @param pi         the PersistenceInterface
     * @param companyIds a List<Long> of company ids
     * @return a List<Long> of agent ids
     */
    public static List<Long> getAgentIdsByCompany(PersistenceInterface pi, List<Long> companyIds) {
        // List.toString gives "[3, 8]", and stripping the brackets gives "3, 8". Both subqueries
        // therefore read "in(3, 8)". At least one id is needed for the in lists to be valid.
        String queryString = "select distinct a.id from Agent a inner join a.emails email where " +
                             "(lower(element) in" +
                             "(select distinct lower(buyersAgentEmails) from ResidentialProperty rcp " +
                             "where company in(" +
                             companyIds.toString().replace("[", "").replace("]", "") +
                             ")))" +
                             " or signupCompanyId in (" +
                             companyIds.toString().replace("[", "").replace("]", "") +
                             ")";
        return pi.getSession().createQuery(queryString).list();
    }

    /**
     * Gets an Agent by email. If several Agents match, the first one by last name is returned.
     *
     * @param pi    PersistenceInterface
     * @param email String representing Agent email
     * @param companyId the company id related to the agent
     * @return Agent or null if none found
     */
    public static Agent getAgentByEmail(PersistenceInterface pi, String email, long companyId) {
        // The email is used as a like pattern, so any % or _ it contains acts as a wildcard. A
        // plain address matches only itself, ignoring case. When several agents match, the one
        // first by last name is returned.
        String queryString = "select a from Agent a inner join a.emails email where " +
                             "lower(element) like lower(:email) " +
                             "and a.agency.company.id=:companyId order by lastName";

        List<Agent> agents = pi.getSession().createQuery(queryString)
                               .setString("email", email)
                               .setLong("companyId", companyId)
                               .list();
        return agents.size() == 0 ? null : agents.get(0);
    }

    /**
     * Gets an Agent by email. If several Agents match, the first one by last name is returned.
     *
     * @param pi    PersistenceInterface
     * @param email String to search for in agent's email addresses
     * @return Agent or null if none found
     */
    public static Agent getAgentByEmail(PersistenceInterface pi, String email) {
        String queryString = "select a from Agent a inner join a.emails email where " +
                             "lower(element) like lower(:email) order by lastName";

        List<Agent> agents = pi.getSession().createQuery(queryString).setString("email", email).list();
        return agents.size() == 0 ? null : agents.get(0);
    }

    /**
     * Gets a RegisteredAgent by email.
     *
     * @param pi    PersistenceInterface
     * @param email String representing Agent email
     * @return Agent or null if none found
     */
    public static RegisteredAgent getRegisteredAgentByEmail(PersistenceInterface pi, String email) {
        String queryString = "select a from RegisteredAgent a inner join a.emails email where " +
                             "lower(element) like lower(:email) order by lastName";

        List<RegisteredAgent> agents = pi.getSession().createQuery(queryString).setString("email", email).list();
        return agents.size() == 0 ? null : agents.get(0);
    }

    /**
     * Get a List of all the Agents with email matching one of the emails in a list of emails.
     *
     * @param pi     PersistenceInterface
     * @param emails List of String
     * @return List of Agent with Agent emails matching one of the emails in the emails list
     */
    public static List<Agent> getAgentsByEmails(PersistenceInterface pi, List<String> emails) {
        String queryString = "select a from Agent a inner join a.emails email where " +
                             "lower(element) in(:emails) order by lastName";

        // Only the stored side is lowercased, so the addresses passed in must already be lower
        // case to match. An agent appears once for each of its emails that matches.
        return pi.getSession().createQuery(queryString).setParameterList("emails", emails).list();
    }

    /**
     * Get a List of all the Agents with email matching one of the emails in a list of emails. Setting
     * excludeFromConciergeProgram to true will only return those agents that are marked as Opt-Out or Competitor,
     * while setting it false will only return those agents who are Active or have no concierge status.
     *
     * @param pi     PersistenceInterface
     * @param emails List of String
     * @param excludeFromConciergeProgram true to return only Opt-Out or Competitor agents, false to return only Active or unset agents
     * @return List of Agent with Agent emails matching one of the emails in the emails list
     */
    public static List<Agent> getAgentsByEmails(PersistenceInterface pi, List<String> emails, boolean excludeFromConciergeProgram) {
        String queryString = "select a from Agent a inner join a.emails email where " +
                             "lower(element) in(:emails)";
        queryString += " and " + (excludeFromConciergeProgram ? "(conciergeStatus = 'Opt-Out' or conciergeStatus = 'Competitor')" :
                                                                 "(conciergeStatus = 'Active' or conciergeStatus is null)") +
                       " order by lastName";

        // Same matching rule as the two-argument version: the passed addresses must already be
        // lower case. The concierge clause is spliced in as fixed text, so only the boolean
        // chooses between the two status sets.
        return pi.getSession().createQuery(queryString).setParameterList("emails", emails).list();
    }

    /**
     * Get a List of IDs for all properties with agent emails matching one of the emails in a list of emails.
     *
     * @param pi     PersistenceInterface
     * @param emails List of String
     * @return List of Long representing property IDs
     */
    public static List<Long> getPropertyIdsByAgentEmails(PersistenceInterface pi, List<String> emails) {
        // The native query returns the bigint id column as BigInteger, so each id is narrowed to
        // long here. An empty email list gives an empty result.
        List<BigInteger> bigInts = getPropertyInfoByAgentEmails(pi, emails, "p.id");
        List<Long> propertyIds = new ArrayList<Long>();

        for (BigInteger bigInt : bigInts) {
            propertyIds.add(bigInt.longValue());
        }
        return propertyIds;
    }

    /**
     * Get a List of the selected columns for all properties with agent emails matching one of the emails.
     *
     * @param pi     PersistenceInterface
     * @param emails List of String
     * @param selectValues The columns data to return
     * @return List of the selected column values, newest inspection first
     */
    public static List getPropertyInfoByAgentEmails(PersistenceInterface pi, List<String> emails, String selectValues) {
        // selectValues is inserted into the SQL as written. It may refer to columns of p (the
        // property) or c (its company). The shape of each returned element follows it: one column
        // gives plain values, several give Object[] rows.
        String queryString = "select "+selectValues+" from newproperties p inner join billablegroups c on p.company = c.id where ";

        List<Long> propertyIds = new ArrayList<Long>();

        // An empty list returns before the where clause is built. Otherwise the query would end in
        // a bare "where". The returned empty list is a fresh ArrayList, not a query result.
        if (emails.size() == 0) return propertyIds;

        // This builds one like test per address, joined by or. For two addresses it gives
        // "lower(buyersAgentEmails) like lower(:email0) or lower(buyersAgentEmails) like
        // lower(:email1)". The placeholder indexes must line up with the binding loop below.
        for (int i = 0; i < emails.size(); i++) {
            if (i > 0) queryString += " or ";
            queryString += "lower(buyersAgentEmails) like lower(:email" + i + ")";
        }
        queryString += " order by p.inspectiondate desc";
        
        System.out.println(queryString);
        
        Query query = pi.getSession().createSQLQuery(queryString);
        for (int i = 0; i < emails.size(); i++) {
            // Each address is wrapped in % so that it matches anywhere inside buyersAgentEmails. A
            // field holding several addresses can then still match one of them. Lowercasing both
            // sides makes the match case-insensitive.
            query.setString("email" + i, "%" + emails.get(i) + "%");
        }
        propertyIds = query.list();
        return propertyIds;
    }

    /**
     * Get a List of all the Ids of cached appliance info.
     *
     * @param pi      PersistenceInterface
     * @param excludeReleaseStatus List<RecallChek.ReleaseStatus> List of release status to be excluded from the search
     * @return List<Long> representing cached property ids
     */
    public static List<Long> getCachedPropertyIds(PersistenceInterface pi, List<RecallChek.ReleaseStatus> excludeReleaseStatus) {
        List<SearchCriteria> searchConstraints = new ArrayList<SearchCriteria>();

        //specify caches
        searchConstraints.add(new SearchCriteria("cachedAppliance", "cachedAppliance", SearchCriteria.searchTypes.ALIAS));

        //join with the recallchek object so that we can select the status
        searchConstraints.add(new SearchCriteria("recallChek", "recallChek", SearchCriteria.searchTypes.ALIAS));

        //join with property so we can get the property
        searchConstraints.add(new SearchCriteria("recallChek.property", "property", SearchCriteria.searchTypes.ALIAS));

        //add only those not already in the specified status's
        if (excludeReleaseStatus != null) {
            searchConstraints.add(new SearchCriteria("recallChek.releaseStatus",
                    excludeReleaseStatus,
                    SearchCriteria.searchTypes.NOT_IN));
        }

        //select only the distinct property ids
        searchConstraints.add(new SearchCriteria("property.id", "property", SearchCriteria.searchTypes.DISTINCT_PROJECTION));


        //add the release status as a check
        searchConstraints.add(new SearchCriteria("recallChek.releaseStatus", "property", SearchCriteria.searchTypes.PROJECTION));

        //sort properties by status, then by property id
        searchConstraints.add(new SearchCriteria("recallChek.releaseStatus", "ASC", SearchCriteria.searchTypes.ORDER_BY));
        searchConstraints.add(new SearchCriteria("property.id", "ASC", SearchCriteria.searchTypes.ORDER_BY));

        return DatabaseRoutines.getIds(pi.searchClassByCriteria(Appliance.class, searchConstraints));
    }

    /**
     * Get a List of all the property Ids for RecallChek's that are ready to review
     *
     * @param pi      PersistenceInterface
     * @param lockedAppliances List<Long> of appliances that have been locked and shouldn't be shown
     * @param role the role of the current user
     * @param adminIncludeAll for admins, true to include all appliances, false for only those requiring admin review
     * @return List<Object[]> representing property ids and info
     */
    public static List<Object[]> getCachedAppliancesForRapidRelease(
            PersistenceInterface pi, List<Long> lockedAppliances, String role, boolean adminIncludeAll) {
        List<RecallChek.ReleaseStatus> acceptedReleaseStatus = new ArrayList<RecallChek.ReleaseStatus>();
        List<SearchCriteria> searchConstraints = new ArrayList<SearchCriteria>();
        // UNRELEASED is always accepted. Admins additionally see RT_REVIEW.
        acceptedReleaseStatus.add(RecallChek.ReleaseStatus.UNRELEASED);
        if ("admin".equals(role)) {
            acceptedReleaseStatus.add(RecallChek.ReleaseStatus.RT_REVIEW);
        }

        //join with the recallchek object so that we can check the status
        searchConstraints.add(new SearchCriteria("recallChek", "recallChek", SearchCriteria.searchTypes.ALIAS));

        //join with property so we can get the property info
        searchConstraints.add(new SearchCriteria("recallChek.property", "property", SearchCriteria.searchTypes.ALIAS));
        searchConstraints.add(new SearchCriteria("cachedAppliance", "cachedAppliance", SearchCriteria.searchTypes.ALIAS));
        // Unlike the photo join below, this is a plain alias. Cached appliances with no recall ids
        // therefore do not match.
        searchConstraints.add(new SearchCriteria("cachedAppliance.recallIds", "recallIds", SearchCriteria.searchTypes.ALIAS));
        // This is a left join, so appliances without a photo are still returned with a null photo
        // id.
        searchConstraints.add(new SearchCriteria("appliancePhoto", "appliancePhoto", SearchCriteria.searchTypes.ALIAS_LEFT));

        //add the specified states
        searchConstraints.add(new SearchCriteria("recallChek.releaseStatus", acceptedReleaseStatus, SearchCriteria.searchTypes.IN));

        //only include cached appliances without a status
        searchConstraints.add(new SearchCriteria("cachedAppliance.status", "cachedAppliance", SearchCriteria.searchTypes.NULL));

        //if not an admin, only include those not flagged for admin review
        if (!"admin".equals(role)) {
            searchConstraints.add(new SearchCriteria("recallReviewByAdmin", false, SearchCriteria.searchTypes.EQUALITY));
        } else if (!adminIncludeAll) { //if admin set to include only appliances flagged for admin review
            searchConstraints.add(new SearchCriteria("recallReviewByAdmin", true, SearchCriteria.searchTypes.EQUALITY));
        }

        // lockedAppliances must be non-null here. An empty list adds no exclusion.
        if (lockedAppliances.size() > 0) {
            searchConstraints.add(new SearchCriteria("id",
                    lockedAppliances,
                    SearchCriteria.searchTypes.NOT_IN));
        }

        //sort by status, then by property id descending
        searchConstraints.add(new SearchCriteria("recallChek.releaseStatus", "ASC", SearchCriteria.searchTypes.ORDER_BY));
        searchConstraints.add(new SearchCriteria("property.id", "DESC", SearchCriteria.searchTypes.ORDER_BY));

        //select only the distinct appliance ids
        searchConstraints.add(new SearchCriteria("id", "id", SearchCriteria.searchTypes.DISTINCT_PROJECTION));
        searchConstraints.add(new SearchCriteria("property.id", "id", SearchCriteria.searchTypes.PROJECTION));
        searchConstraints.add(new SearchCriteria("recallChek.releaseStatus", "id", SearchCriteria.searchTypes.PROJECTION));
        searchConstraints.add(new SearchCriteria("appliancePhoto.id", "appliancePhoto.id", SearchCriteria.searchTypes.PROJECTION));
        searchConstraints.add(new SearchCriteria("recallChek.id", "recallChekId", SearchCriteria.searchTypes.PROJECTION));
        searchConstraints.add(new SearchCriteria("nameOfProduct", "nameOfProduct", SearchCriteria.searchTypes.PROJECTION));
        searchConstraints.add(new SearchCriteria("brand", "brand", SearchCriteria.searchTypes.PROJECTION));
        searchConstraints.add(new SearchCriteria("modelNumber", "modelNumber", SearchCriteria.searchTypes.PROJECTION));
        searchConstraints.add(new SearchCriteria("serialNumber", "serialNumber", SearchCriteria.searchTypes.PROJECTION));
        searchConstraints.add(new SearchCriteria("notes", "notes", SearchCriteria.searchTypes.PROJECTION));
        searchConstraints.add(new SearchCriteria("property.state", "property.state", SearchCriteria.searchTypes.PROJECTION));

        //return searchClass data
        return pi.searchClassByCriteria(Appliance.class, searchConstraints, 30, 0);
    }


    /**
     * Get a List of all the Ids of RecallChek's within a given status
     *
     * @param pi      PersistenceInterface
     * @param releaseStatus RecallChek.ReleaseStatus to search property.recallchek.releaseStatus
     * @param excludeAccountStatus List<BillableGroup.AccountStatus> List of AccountStatus to be excluded from the search
     * @return List<Long> representing property ids
     */
    public static List<Long> getPropertyIdsByReleaseStatus(PersistenceInterface pi, RecallChek.ReleaseStatus releaseStatus,
                                                           List<BillableGroup.AccountStatus> excludeAccountStatus) {
        List<SearchCriteria> searchConstraints = new ArrayList<SearchCriteria>();

        searchConstraints.add(new SearchCriteria("valid", true, SearchCriteria.searchTypes.EQUALITY));
        searchConstraints.add(new SearchCriteria("releaseStatus", releaseStatus, SearchCriteria.searchTypes.EQUALITY));
        // Rows come back oldest submission first, each one being the property id.
        searchConstraints.add(new SearchCriteria("property.dateSubmitted", "ASC", SearchCriteria.searchTypes.ORDER_BY));
        searchConstraints.add(new SearchCriteria("property.id", "id", SearchCriteria.searchTypes.PROJECTION));
        searchConstraints.add(new SearchCriteria("property", "property", SearchCriteria.searchTypes.ALIAS));

        // exclude companies with specific account statuses
        if (excludeAccountStatus != null && excludeAccountStatus.size()>0) {
            searchConstraints.add(new SearchCriteria("property.company", "company", SearchCriteria.searchTypes.ALIAS));
            searchConstraints.add(new SearchCriteria("company.accountStatus",
                                                     excludeAccountStatus,
                                                     SearchCriteria.searchTypes.NOT_IN));
        }

        //return searchClass data
        return pi.searchClassByCriteria(RecallChek.class, searchConstraints);
    }

    /**
     * Get a List of the property projections for RecallChek's within a given status.
     *
     *
     *
     * @param pi      PersistenceInterface
     * @param releaseStatus List<RecallChek.ReleaseStatus> to search property.recallchek.releaseStatus
     * @return List<Object[]> representing property ids and info
     */
    public static List<Object[]> getPropertyProjectionByReleaseStatus(PersistenceInterface pi, List<RecallChek.ReleaseStatus> releaseStatus) {
        // Row layout: 0 property id, 1 company name, 2 company phone, 3 first name, 4 last name, 5
        // submittedBy, 6 dateSubmitted, 7 releaseStatus.
        List<String> projections = new ArrayList<String>();
        projections.add("property.id");
        projections.add("company.companyName");
        projections.add("company.phoneNumber");
        projections.add("property.firstName");
        projections.add("property.lastName");
        projections.add("property.submittedBy");
        projections.add("dateSubmitted");
        projections.add("releaseStatus");
        return (List<Object[]>) getPropertyProjectionByReleaseStatus(pi, releaseStatus, projections);

    }

    /**
     * Get a List of all the projections for RecallCheks within a given status.
     *
     *
     *
     * @param pi      PersistenceInterface
     * @param releaseStatus List<RecallChek.ReleaseStatus> to search property.recallchek.releaseStatus
     * @param projections List<String> properties to project
     * @return List<Object[]> representing property info
     */
    public static Object getPropertyProjectionByReleaseStatus(PersistenceInterface pi, List<RecallChek.ReleaseStatus> releaseStatus, List<String> projections) {
        List<SearchCriteria> searchConstraints = new ArrayList<SearchCriteria>();

        searchConstraints.add(new SearchCriteria("valid", true, SearchCriteria.searchTypes.EQUALITY));
        // The results are capped at MAX_PROJECTIONS. Rows beyond that are dropped without notice.
        searchConstraints.add(new SearchCriteria("releaseStatus", releaseStatus, SearchCriteria.searchTypes.IN));
        searchConstraints.add(new SearchCriteria("dateSubmitted", "ASC", SearchCriteria.searchTypes.ORDER_BY));
        searchConstraints.add(new SearchCriteria("property", "property", SearchCriteria.searchTypes.ALIAS));
        searchConstraints.add(new SearchCriteria("property.company", "company", SearchCriteria.searchTypes.ALIAS));
        searchConstraints.add(new SearchCriteria("", MAX_PROJECTIONS, SearchCriteria.searchTypes.MAX_RESULTS));
        
        // Each path is projected under its own name. Row columns follow the order of the
        // projections list.
        for (String projection: projections) {
          searchConstraints.add(new SearchCriteria(projection, projection, SearchCriteria.searchTypes.PROJECTION));
        }        

        //return searchClass data
        return pi.searchClassByCriteria(RecallChek.class, searchConstraints);
    }

    /**
     * Get a List of all the projections of property by ids
     *
     *
     *
     * @param pi      PersistenceInterface
     * @param propertyIds List<Long> ids
     * @return List<Object[]> representing property ids and info
     */
    public static List<Object[]> getPropertyProjectionsById(PersistenceInterface pi, List<Long> propertyIds) {
        List<String> projections = new ArrayList<String>();
        // Row layout: 0 property id, 1 company name, 2 company phone, 3 first name, 4 last name, 5
        // lastEdited, 6 dateSubmitted, 7 releaseStatus.
        projections.add("property.id");
        projections.add("company.companyName");
        projections.add("company.phoneNumber");
        projections.add("property.firstName");
        projections.add("property.lastName");
        projections.add("property.lastEdited");
        projections.add("property.dateSubmitted");
        projections.add("releaseStatus");
        return getPropertyProjectionsById(pi, propertyIds, projections);

    }

    /**
     * Get a List of all the projections of property by ids
     *
     *
     *
     * @param pi      PersistenceInterface
     * @param propertyIds List<Long> ids
     * @param projections List<String> properties to project
     * @return List<Object[]> representing property ids and info
     */
    public static List<Object[]> getPropertyProjectionsById(PersistenceInterface pi, List<Long> propertyIds, List<String> projections) {
        List<SearchCriteria> searchConstraints = new ArrayList<SearchCriteria>();

        searchConstraints.add(new SearchCriteria("property.id", propertyIds, SearchCriteria.searchTypes.IN));
        // FAILED and PENDING_RELEASE are both left out. Results are ordered by status, then by the
        // oldest property submission.
        searchConstraints.add(new SearchCriteria("releaseStatus", RecallChek.ReleaseStatus.FAILED, SearchCriteria.searchTypes.INEQUALITY));
        searchConstraints.add(new SearchCriteria("releaseStatus", RecallChek.ReleaseStatus.PENDING_RELEASE, SearchCriteria.searchTypes.INEQUALITY));
        searchConstraints.add(new SearchCriteria("releaseStatus", "ASC", SearchCriteria.searchTypes.ORDER_BY));
        searchConstraints.add(new SearchCriteria("property.dateSubmitted", "ASC", SearchCriteria.searchTypes.ORDER_BY));
        searchConstraints.add(new SearchCriteria("property", "property", SearchCriteria.searchTypes.ALIAS));
        searchConstraints.add(new SearchCriteria("property.company", "company", SearchCriteria.searchTypes.ALIAS));
        searchConstraints.add(new SearchCriteria("", MAX_PROJECTIONS, SearchCriteria.searchTypes.MAX_RESULTS));
        
        for (String projection: projections) {
          searchConstraints.add(new SearchCriteria(projection, projection, SearchCriteria.searchTypes.PROJECTION));
        }        

        //return searchClass data
        return pi.searchClassByCriteria(RecallChek.class, searchConstraints);
    }

    /**
     * Each row's first element must be a Long. Anything else fails with ClassCastException.
     */
    private static List<Long> getIds(List<Object[]> propertyData) {
        List<Long> propertyIds = new ArrayList<Long>();

        for (Object[] propertyDatum : propertyData) {
            propertyIds.add((Long) propertyDatum[0]);
        }
        return propertyIds;
    }

    /**
     * Get a Company by Id
     *
     *
     * @param pi PersistenceInterface
     * @param id long
     * @return BillableGroup
     */
    public static BillableGroup getCompanyById(PersistenceInterface pi, long id) {
        List<SearchCriteria> searchConstraints = new ArrayList<SearchCriteria>();
        searchConstraints.add(new SearchCriteria("id", id, SearchCriteria.searchTypes.EQUALITY));
        List<BillableGroup> companies = pi.searchClassByCriteria(BillableGroup.class, searchConstraints);
        BillableGroup company = null;
        if (companies.size() != 0)  {
            company = companies.get(0);
        }
        return company;
    }

    /**
     * Gets a Integrator account by id
     * @param pi PersistenceInterface
     * @param id long
     * @return IntegrationAccount
     */
    public static IntegrationAccount getIntegratorById(PersistenceInterface pi, long id) {
        List<SearchCriteria> searchConstraints = new ArrayList<SearchCriteria>();
        searchConstraints.add(new SearchCriteria("id", id, SearchCriteria.searchTypes.EQUALITY));
        List<IntegrationAccount> companies = pi.searchClassByCriteria(IntegrationAccount.class, searchConstraints);
        IntegrationAccount account = null;
        if (companies.size() != 0)  {
            account = companies.get(0);
        }
        return account;
    }

    /**
     * DELETE ALL ROWS IN THE CACHE
     *
     * @param pi The persistence interface to use
     */
    public static void clearSearchCache(PersistenceInterface pi) {
        // Every cached row is loaded and passed to pi.delete one at a time, rather than removed
        // with a single delete statement. Memory use grows with the size of the cache.
        for (CachedAppliance appliance : (List<CachedAppliance>) pi.getSession().createQuery("from CachedAppliance").list()) {
            pi.delete(appliance);
        }
    }

    /**
     * Get the ids of objects of the specified class for a company between given dates.
     *
     * @param pi      the PersistenceInterface
     * @param beginDate beginning Date
     * @param endDate   ending Date
     * @param companyId the company id to look for
     * @param clazz the class for which to retrieve the ids
     * @return List containing the IDs of the searched objects
     */
    public static List<Object> getPropertyIdsByCompany(PersistenceInterface pi, Date beginDate, Date endDate, long companyId, Class clazz) {
        // A stub company carrying only the id is enough for the equality test on the company
        // association.
        BillableGroup company = new BillableGroup();
        company.setId(companyId);
        List<SearchCriteria> searchConstraints = new ArrayList<SearchCriteria>();
        searchConstraints.add(new SearchCriteria("id", "", SearchCriteria.searchTypes.PROJECTION));
        searchConstraints.add(new SearchCriteria("company",
                                                 company,
                                                 SearchCriteria.searchTypes.EQUALITY));
        // The dates are used exactly as given. Unlike the String-based methods, the end date is
        // not moved to the end of its day.
        SearchCriteria searchCriteria =
                new SearchCriteria("dateSubmitted", beginDate, SearchCriteria.searchTypes.DATE);
        searchCriteria.setValue2(endDate);
        searchConstraints.add(searchCriteria);
        return pi.searchClassByCriteria(clazz, searchConstraints);
    }

    /**
     * Get the properties for a company between given dates.
     *
     * @param beginDate beginning Date
     * @param endDate   ending Date
     * @param companyId the company id to look for
     * @return List<SearchCriteria> SearchCriteria
     */
    public static List<SearchCriteria> getRecallChekInfoByCompany(Date beginDate, Date endDate, long companyId) {
        // Only the constraints are built here. The caller chooses the class and runs the search.
        List<SearchCriteria> searchConstraints = new ArrayList<SearchCriteria>();
        searchConstraints.add(new SearchCriteria("property", "property", SearchCriteria.searchTypes.ALIAS));
        searchConstraints.add(new SearchCriteria("property.company", "company", SearchCriteria.searchTypes.ALIAS));
        // This is a left join, so properties without a leads program are kept, with a null program
        // id and inspection fee.
        searchConstraints.add(new SearchCriteria("property.newLeadsProgram", "leadsProgram", SearchCriteria.searchTypes.ALIAS_LEFT));
        searchConstraints.add(new SearchCriteria("company.id", companyId, SearchCriteria.searchTypes.EQUALITY));
        searchConstraints.add(new SearchCriteria("valid", true, SearchCriteria.searchTypes.EQUALITY));
        searchConstraints.add(new SearchCriteria("dateSubmitted", beginDate, endDate, SearchCriteria.searchTypes.DATE));
        // This is the row layout callers read by index: 0 product id, 1 property id, 2
        // leadsProgram id, 3 serviceId, 4 dateSubmitted, 5 promo, 6 street, 7 city, 8 state, 9
        // firstName, 10 lastName, 11 phone, 12 alternate phone, 13 submittedBy, 14 inspectionFee,
        // 15 releaseStatus, 16 price.
        searchConstraints.add(new SearchCriteria("id", "", SearchCriteria.searchTypes.PROJECTION));
        searchConstraints.add(new SearchCriteria("property.id", "", SearchCriteria.searchTypes.PROJECTION));
        searchConstraints.add(new SearchCriteria("leadsProgram.id", "", SearchCriteria.searchTypes.PROJECTION));
        searchConstraints.add(new SearchCriteria("serviceId", "", SearchCriteria.searchTypes.PROJECTION));
        searchConstraints.add(new SearchCriteria("dateSubmitted", "", SearchCriteria.searchTypes.PROJECTION));
        searchConstraints.add(new SearchCriteria("promo", "", SearchCriteria.searchTypes.PROJECTION));
        searchConstraints.add(new SearchCriteria("property.street", "", SearchCriteria.searchTypes.PROJECTION));
        searchConstraints.add(new SearchCriteria("property.city", "", SearchCriteria.searchTypes.PROJECTION));
        searchConstraints.add(new SearchCriteria("property.state", "", SearchCriteria.searchTypes.PROJECTION));
        searchConstraints.add(new SearchCriteria("property.firstName", "", SearchCriteria.searchTypes.PROJECTION));
        searchConstraints.add(new SearchCriteria("property.lastName", "", SearchCriteria.searchTypes.PROJECTION));
        searchConstraints.add(new SearchCriteria("property.phoneNumber", "", SearchCriteria.searchTypes.PROJECTION));
        searchConstraints.add(new SearchCriteria("property.alternatePhoneNumber", "", SearchCriteria.searchTypes.PROJECTION));
        searchConstraints.add(new SearchCriteria("property.submittedBy", "", SearchCriteria.searchTypes.PROJECTION));
        searchConstraints.add(new SearchCriteria("leadsProgram.inspectionFee", "", SearchCriteria.searchTypes.PROJECTION));
        searchConstraints.add(new SearchCriteria("releaseStatus", "", SearchCriteria.searchTypes.PROJECTION));
        searchConstraints.add(new SearchCriteria("price", "", SearchCriteria.searchTypes.PROJECTION));

        return searchConstraints;
    }

    /**
     * Get the warranty properties for a company given a date range.
     *
     * @param beginDate beginning Date
     * @param endDate   ending Date
     * @param companyId the company id to look for
     * @return List<SearchCriteria> a list of SearchCriteria
     */
    public static List<SearchCriteria> getWarrantyInfoByCompany(Date beginDate, Date endDate, long companyId) {
        List<SearchCriteria> searchConstraints = new ArrayList<SearchCriteria>();
        searchConstraints.add(new SearchCriteria("property", "property", SearchCriteria.searchTypes.ALIAS));
        searchConstraints.add(new SearchCriteria("property.company", "company", SearchCriteria.searchTypes.ALIAS));
        searchConstraints.add(new SearchCriteria("property.newLeadsProgram", "leadsProgram", SearchCriteria.searchTypes.ALIAS_LEFT));
        searchConstraints.add(new SearchCriteria("company.id", companyId, SearchCriteria.searchTypes.EQUALITY));
        searchConstraints.add(new SearchCriteria("valid", true, SearchCriteria.searchTypes.EQUALITY));
        searchConstraints.add(new SearchCriteria("dateSubmitted", beginDate, endDate, SearchCriteria.searchTypes.DATE));
        // The layout is the same as indexes 0 to 14 of getRecallChekInfoByCompany, without
        // releaseStatus and price.
        searchConstraints.add(new SearchCriteria("id", "", SearchCriteria.searchTypes.PROJECTION));
        searchConstraints.add(new SearchCriteria("property.id", "", SearchCriteria.searchTypes.PROJECTION));
        searchConstraints.add(new SearchCriteria("leadsProgram.id", "", SearchCriteria.searchTypes.PROJECTION));
        searchConstraints.add(new SearchCriteria("serviceId", "", SearchCriteria.searchTypes.PROJECTION));
        searchConstraints.add(new SearchCriteria("dateSubmitted", "", SearchCriteria.searchTypes.PROJECTION));
        searchConstraints.add(new SearchCriteria("promo", "", SearchCriteria.searchTypes.PROJECTION));
        searchConstraints.add(new SearchCriteria("property.street", "", SearchCriteria.searchTypes.PROJECTION));
        searchConstraints.add(new SearchCriteria("property.city", "", SearchCriteria.searchTypes.PROJECTION));
        searchConstraints.add(new SearchCriteria("property.state", "", SearchCriteria.searchTypes.PROJECTION));
        searchConstraints.add(new SearchCriteria("property.firstName", "", SearchCriteria.searchTypes.PROJECTION));
        searchConstraints.add(new SearchCriteria("property.lastName", "", SearchCriteria.searchTypes.PROJECTION));
        searchConstraints.add(new SearchCriteria("property.phoneNumber", "", SearchCriteria.searchTypes.PROJECTION));
        searchConstraints.add(new SearchCriteria("property.alternatePhoneNumber", "", SearchCriteria.searchTypes.PROJECTION));
        searchConstraints.add(new SearchCriteria("property.submittedBy", "", SearchCriteria.searchTypes.PROJECTION));
        searchConstraints.add(new SearchCriteria("leadsProgram.inspectionFee", "", SearchCriteria.searchTypes.PROJECTION));
        return searchConstraints;
    }


    /**
     * Get the 90 day warranty properties for a company given a date range.
     *
     * @param beginDate beginning Date
     * @param endDate   ending Date
     * @param companyId the company id to look for
     * @return searchConstraints criteria
     */
    public static List<SearchCriteria> getWarranty90InfoByCompany(Date beginDate, Date endDate, long companyId) {
        // Each call to getWarrantyInfoByCompany returns a new list, so appending the duration
        // filter does not affect other callers.
        List<SearchCriteria> searchConstraints = getWarrantyInfoByCompany(beginDate, endDate, companyId);
        searchConstraints.add(new SearchCriteria("duration", 90, SearchCriteria.searchTypes.EQUALITY));
        return searchConstraints;
    }

    /**
     * Get the 100 day warranty properties for a company given a date range.
     *
     * @param beginDate beginning Date
     * @param endDate   ending Date
     * @param companyId the company id to look for
     * @return searchConstraints search parameters
     */
    public static List<SearchCriteria> getWarranty100InfoByCompany(Date beginDate, Date endDate, long companyId) {
        List<SearchCriteria> searchConstraints = getWarrantyInfoByCompany(beginDate, endDate, companyId);
        searchConstraints.add(new SearchCriteria("duration", 100, SearchCriteria.searchTypes.EQUALITY));
        return searchConstraints;
    }

    /**
     * Get the 125 day warranty properties for a company given a date range.
     *
     * @param beginDate beginning Date
     * @param endDate   ending Date
     * @param companyId the company id to look for
     * @return List<SearchCriteria> a list of SearchCriteria to search on
     */
    public static List<SearchCriteria> getWarranty125InfoByCompany(Date beginDate, Date endDate, long companyId) {
        List<SearchCriteria> searchConstraints = getWarrantyInfoByCompany(beginDate, endDate, companyId);
        searchConstraints.add(new SearchCriteria("duration", 125, SearchCriteria.searchTypes.EQUALITY));
        return searchConstraints;
    }

    /**
     * Get the leads for a company given a date range.
     *
     * @param beginDate beginning Date
     * @param endDate   ending Date
     * @param companyId the company id to look for
     * @return a List of SearchCriteria
     */
    public static List<SearchCriteria> getLeadInfoByCompany(Date beginDate, Date endDate, long companyId) {
        List<SearchCriteria> searchConstraints = new ArrayList<SearchCriteria>();
        searchConstraints.add(new SearchCriteria("property", "property", SearchCriteria.searchTypes.ALIAS));
        searchConstraints.add(new SearchCriteria("property.company", "company", SearchCriteria.searchTypes.ALIAS));
        searchConstraints.add(new SearchCriteria("property.newLeadsProgram", "leadsProgram", SearchCriteria.searchTypes.ALIAS_LEFT));
        searchConstraints.add(new SearchCriteria("company.id", companyId, SearchCriteria.searchTypes.EQUALITY));
        searchConstraints.add(new SearchCriteria("valid", true, SearchCriteria.searchTypes.EQUALITY));
        searchConstraints.add(new SearchCriteria("dateSubmitted", beginDate, endDate, SearchCriteria.searchTypes.DATE));
        searchConstraints.add(new SearchCriteria("id", "", SearchCriteria.searchTypes.PROJECTION));
        searchConstraints.add(new SearchCriteria("property.id", "", SearchCriteria.searchTypes.PROJECTION));
        searchConstraints.add(new SearchCriteria("leadsProgram.id", "", SearchCriteria.searchTypes.PROJECTION));
        searchConstraints.add(new SearchCriteria("serviceId", "", SearchCriteria.searchTypes.PROJECTION));
        searchConstraints.add(new SearchCriteria("dateSubmitted", "", SearchCriteria.searchTypes.PROJECTION));
        searchConstraints.add(new SearchCriteria("promo", "", SearchCriteria.searchTypes.PROJECTION));
        searchConstraints.add(new SearchCriteria("property.street", "", SearchCriteria.searchTypes.PROJECTION));
        searchConstraints.add(new SearchCriteria("property.city", "", SearchCriteria.searchTypes.PROJECTION));
        searchConstraints.add(new SearchCriteria("property.state", "", SearchCriteria.searchTypes.PROJECTION));
        searchConstraints.add(new SearchCriteria("property.firstName", "", SearchCriteria.searchTypes.PROJECTION));
        searchConstraints.add(new SearchCriteria("property.lastName", "", SearchCriteria.searchTypes.PROJECTION));
        searchConstraints.add(new SearchCriteria("property.phoneNumber", "", SearchCriteria.searchTypes.PROJECTION));
        searchConstraints.add(new SearchCriteria("property.alternatePhoneNumber", "", SearchCriteria.searchTypes.PROJECTION));
        searchConstraints.add(new SearchCriteria("property.submittedBy", "", SearchCriteria.searchTypes.PROJECTION));
        searchConstraints.add(new SearchCriteria("leadsProgram.inspectionFee", "", SearchCriteria.searchTypes.PROJECTION));
        // disposition is added as index 15, after the same fifteen columns as
        // getWarrantyInfoByCompany.
        searchConstraints.add(new SearchCriteria("disposition", "", SearchCriteria.searchTypes.PROJECTION));
        return searchConstraints;
    }

    /**
     * Get all products for given date range and company
     *
     * @param beginDate beginning Date
     * @param endDate   ending Date
     * @param companyId the company id to look for
     * @return a List of SearchCriteria
     */
    public static List<SearchCriteria> getProductsInfoByCompanyConstraints(Date beginDate, Date endDate, long companyId) {
        List<SearchCriteria> searchConstraints = new ArrayList<SearchCriteria>();
        searchConstraints.add(new SearchCriteria("property", "property", SearchCriteria.searchTypes.ALIAS));
        searchConstraints.add(new SearchCriteria("property.company", "company", SearchCriteria.searchTypes.ALIAS));
        searchConstraints.add(new SearchCriteria("property.newLeadsProgram", "leadsProgram", SearchCriteria.searchTypes.ALIAS_LEFT));
        searchConstraints.add(new SearchCriteria("company.id", companyId, SearchCriteria.searchTypes.EQUALITY));
        searchConstraints.add(new SearchCriteria("valid", true, SearchCriteria.searchTypes.EQUALITY));
        searchConstraints.add(new SearchCriteria("dateSubmitted", beginDate, endDate, SearchCriteria.searchTypes.DATE));
        searchConstraints.add(new SearchCriteria("id", "", SearchCriteria.searchTypes.PROJECTION));
        searchConstraints.add(new SearchCriteria("property.id", "", SearchCriteria.searchTypes.PROJECTION));
        searchConstraints.add(new SearchCriteria("leadsProgram.id", "", SearchCriteria.searchTypes.PROJECTION));
        searchConstraints.add(new SearchCriteria("serviceId", "", SearchCriteria.searchTypes.PROJECTION));
        searchConstraints.add(new SearchCriteria("dateSubmitted", "", SearchCriteria.searchTypes.PROJECTION));
        searchConstraints.add(new SearchCriteria("promo", "", SearchCriteria.searchTypes.PROJECTION));
        searchConstraints.add(new SearchCriteria("property.street", "", SearchCriteria.searchTypes.PROJECTION));
        searchConstraints.add(new SearchCriteria("property.city", "", SearchCriteria.searchTypes.PROJECTION));
        searchConstraints.add(new SearchCriteria("property.state", "", SearchCriteria.searchTypes.PROJECTION));
        searchConstraints.add(new SearchCriteria("property.firstName", "", SearchCriteria.searchTypes.PROJECTION));
        searchConstraints.add(new SearchCriteria("property.lastName", "", SearchCriteria.searchTypes.PROJECTION));
        searchConstraints.add(new SearchCriteria("property.phoneNumber", "", SearchCriteria.searchTypes.PROJECTION));
        searchConstraints.add(new SearchCriteria("property.alternatePhoneNumber", "", SearchCriteria.searchTypes.PROJECTION));
        searchConstraints.add(new SearchCriteria("property.submittedBy", "", SearchCriteria.searchTypes.PROJECTION));
        searchConstraints.add(new SearchCriteria("leadsProgram.inspectionFee", "", SearchCriteria.searchTypes.PROJECTION));
        return searchConstraints;
    }

    /**
     * Get list of all product ids for a company and given date range
     *
     * @param beginDate beginning Date
     * @param endDate   ending Date
     * @param companyId the company id to look for
     * @return a List of SearchCriteria
     */
    public static List<SearchCriteria> getProductIdsByCompanyConstraints(Date beginDate, Date endDate, long companyId) {
        List<SearchCriteria> searchConstraints = new ArrayList<SearchCriteria>();
        searchConstraints.add(new SearchCriteria("property", "property", SearchCriteria.searchTypes.ALIAS));
        searchConstraints.add(new SearchCriteria("property.company", "company", SearchCriteria.searchTypes.ALIAS));
        searchConstraints.add(new SearchCriteria("company.id", companyId, SearchCriteria.searchTypes.EQUALITY));
        searchConstraints.add(new SearchCriteria("valid", true, SearchCriteria.searchTypes.EQUALITY));
        searchConstraints.add(new SearchCriteria("dateSubmitted", beginDate, endDate, SearchCriteria.searchTypes.DATE));
        searchConstraints.add(new SearchCriteria("id", "", SearchCriteria.searchTypes.PROJECTION));
        return searchConstraints;
    }

    /**
     * Get the count of all products for given date range and company
     *
     * @param beginDate beginning Date
     * @param endDate   ending Date
     * @param companyId the company id to look for
     * @param modifier optional modifier the products must match, or null for any
     * @return a List of SearchCriteria
     */
    public static List<SearchCriteria> getProductsCountByCompanyConstraints(Date beginDate, Date endDate, long companyId, String modifier) {
        List<SearchCriteria> searchConstraints = new ArrayList<SearchCriteria>();
        searchConstraints.add(new SearchCriteria("property", "property", SearchCriteria.searchTypes.ALIAS));
        searchConstraints.add(new SearchCriteria("property.company", "company", SearchCriteria.searchTypes.ALIAS));
        searchConstraints.add(new SearchCriteria("company.id", companyId, SearchCriteria.searchTypes.EQUALITY));
        searchConstraints.add(new SearchCriteria("valid", true, SearchCriteria.searchTypes.EQUALITY));
        searchConstraints.add(new SearchCriteria("dateSubmitted", beginDate, endDate, SearchCriteria.searchTypes.DATE));
        
        // A null modifier counts products of every modifier.
        if (modifier != null) {
            searchConstraints.add(new SearchCriteria("modifier", modifier, SearchCriteria.searchTypes.EQUALITY));
        }
        
        searchConstraints.add(new SearchCriteria("id", "", SearchCriteria.searchTypes.COUNT));
        return searchConstraints;
    }

    /**
     * Get the count of TermiteProtectionPlans within a date range for a company.
     *
     * @param pi the PersistenceInterface
     * @param beginDate beginning Date
     * @param endDate   ending Date
     * @param companyId the company id to look for
     * @return the count of TermiteProtectionPlan
     */
    public static int getTermiteWarrantiesCount(PersistenceInterface pi, Date beginDate, Date endDate, long companyId) {
        BillableGroup company = new BillableGroup();
        company.setId(companyId);
        List<SearchCriteria> searchConstraints = new ArrayList<SearchCriteria>();
        searchConstraints.add(new SearchCriteria("valid", true, SearchCriteria.searchTypes.EQUALITY));
        searchConstraints.add(new SearchCriteria("property.company",
                                                 company,
                                                 SearchCriteria.searchTypes.EQUALITY));
        searchConstraints.add(new SearchCriteria("id", "", SearchCriteria.searchTypes.COUNT));
        searchConstraints.add(new SearchCriteria("property", "property", SearchCriteria.searchTypes.ALIAS));

        SearchCriteria searchCriteria =
                new SearchCriteria("property.dateSubmitted", beginDate, SearchCriteria.searchTypes.DATE);
        searchCriteria.setValue2(endDate);
        searchConstraints.add(searchCriteria);
        return (Integer) pi.searchClassByCriteria(TermiteProtectionPlan.class, searchConstraints).get(0);
    }

    /**
     * Get the count of 90 Day HomeProtection warranties within a date range for a company.
     *
     * @param pi the PersistenceInterface
     * @param beginDate beginning Date
     * @param endDate   ending Date
     * @param companyId the company id to look for
     * @return the count of LimitedWarranty
     */
    public static int get90DayWarrantiesCount(PersistenceInterface pi, Date beginDate, Date endDate, long companyId) {
        BillableGroup company = new BillableGroup();
        company.setId(companyId);
        List<SearchCriteria> searchConstraints = new ArrayList<SearchCriteria>();
        searchConstraints.add(new SearchCriteria("valid", true, SearchCriteria.searchTypes.EQUALITY));
        searchConstraints.add(new SearchCriteria("property.company",
                                                 company,
                                                 SearchCriteria.searchTypes.EQUALITY));
        searchConstraints.add(new SearchCriteria("id", "", SearchCriteria.searchTypes.COUNT));
        searchConstraints.add(new SearchCriteria("property", "property", SearchCriteria.searchTypes.ALIAS));

        SearchCriteria searchCriteria =
                new SearchCriteria("property.dateSubmitted", beginDate, SearchCriteria.searchTypes.DATE);
        searchCriteria.setValue2(endDate);
        searchConstraints.add(searchCriteria);
        return (Integer) pi.searchClassByCriteria(LimitedWarranty.class, searchConstraints).get(0);
    }

    /**
     * Count number of valid recall cheks for a company
     *
     * @param pi the PersistenceInterface
     * @param companyId the company id to look for
     * @return the count of RecallChek
     */
    public static int getRecallCheksCount(PersistenceInterface pi, long companyId) {
        BillableGroup company = new BillableGroup();
        company.setId(companyId);
        List<SearchCriteria> searchConstraints = new ArrayList<SearchCriteria>();
        searchConstraints.add(new SearchCriteria("valid", true, SearchCriteria.searchTypes.EQUALITY));
        searchConstraints.add(new SearchCriteria("property.company",
                                                 company,
                                                 SearchCriteria.searchTypes.EQUALITY));
        // This counts property ids of valid RecallCheks for the company, with no date limit.
        searchConstraints.add(new SearchCriteria("property.id", "", SearchCriteria.searchTypes.COUNT));
        searchConstraints.add(new SearchCriteria("property", "property", SearchCriteria.searchTypes.ALIAS));

        return (Integer) pi.searchClassByCriteria(RecallChek.class, searchConstraints).get(0);
    }

    /**
     * Get the count of 90 Day HomeProtection warranties for a company.
     *
     * @param pi the PersistenceInterface
     * @param companyId the company id to look for
     * @return the count of LimitedWarranty
     */
    public static int get90DayWarrantiesCount(PersistenceInterface pi, long companyId) {
        BillableGroup company = new BillableGroup();
        company.setId(companyId);
        List<SearchCriteria> searchConstraints = new ArrayList<SearchCriteria>();
        // Unlike the dated overload, there is no valid filter here, so invalid warranties are
        // counted too.
        searchConstraints.add(new SearchCriteria("property.company",
                                                 company,
                                                 SearchCriteria.searchTypes.EQUALITY));
        searchConstraints.add(new SearchCriteria("id", "", SearchCriteria.searchTypes.COUNT));
        searchConstraints.add(new SearchCriteria("property", "property", SearchCriteria.searchTypes.ALIAS));

        return (Integer) pi.searchClassByCriteria(LimitedWarranty.class, searchConstraints).get(0);
    }

    /**
     * Get the count of TermiteProtectionPlans for a company.
     *
     * @param pi the PersistenceInterface
     * @param companyId the company id to look for
     * @return the count of TermiteProtectionPlans
     */
    public static int getTermitesCount(PersistenceInterface pi, long companyId) {
        BillableGroup company = new BillableGroup();
        company.setId(companyId);
        List<SearchCriteria> searchConstraints = new ArrayList<SearchCriteria>();
        // There is no valid filter here either, so every termite plan of the company is counted.
        searchConstraints.add(new SearchCriteria("property.company",
                                                 company,
                                                 SearchCriteria.searchTypes.EQUALITY));
        searchConstraints.add(new SearchCriteria("id", "", SearchCriteria.searchTypes.COUNT));
        searchConstraints.add(new SearchCriteria("property", "property", SearchCriteria.searchTypes.ALIAS));
        return (Integer) pi.searchClassByCriteria(TermiteProtectionPlan.class, searchConstraints).get(0);
    }


    /**
     * Get a List of all the product Ids for an integration account for given dates.
     *
     * @param pi  the PersistenceInterface for database queries
     * @param beginDate beginning Date
     * @param endDate   ending Date
     * @param integrationId  the integrationID to look for
     * @param clazz class to use in the search
     * @return List containing product IDs
     */
    public static List<Long> getProductIdsByIntegrationAccount(PersistenceInterface pi, Date beginDate, Date endDate,
                                                               long integrationId, Class clazz) {
        List<SearchCriteria> searchConstraints = new ArrayList<SearchCriteria>();
        searchConstraints.add(new SearchCriteria("id", "", SearchCriteria.searchTypes.PROJECTION));
        searchConstraints.add(new SearchCriteria("property.integratorId",
                                                 integrationId,
                                                 SearchCriteria.searchTypes.EQUALITY));
        SearchCriteria searchCriteria =
                new SearchCriteria("property.dateSubmitted", beginDate, SearchCriteria.searchTypes.DATE);
        searchConstraints.add(new SearchCriteria("property", "property", SearchCriteria.searchTypes.ALIAS));
        searchCriteria.setValue2(endDate);
        searchConstraints.add(searchCriteria);
        return pi.searchClassByCriteria(clazz, searchConstraints);
    }

    /**
     * Get the Inspector object related to the passed username
     *
     * @param pi The persistence interface to use
     * @param username String containing the user's username
     *
     * @return Inspector Object
     */
    public static Inspector getInspectorByUserName(PersistenceInterface pi, String username){
        // A null username returns null without a query.
        if (username==null) return null;
         List<Inspector> inspectors = pi.getSession().
                createQuery("from Inspector where user.id in "+
                            "(select id from User where userName=:userName)")
                .setString("userName", username).list();
        Inspector inspector = null;
        // When more than one inspector matches, the error is logged and null is returned, exactly
        // as when none is found, so callers cannot tell the two cases apart. The first match is
        // never picked.
        if (inspectors.size() > 1) {
            log.error("Multiple Inspectors found with username " + username);
        } else if (inspectors.size() == 1) {
            inspector = inspectors.get(0);
        }
        return inspector;
    }

    /**
     * Get Inspector domain object
     * @param pi The persistence interface to use
     * @param email The inspector email to find object for
     * @return The Inspector object requested
     */
    public static Inspector getInspectorByEmail(PersistenceInterface pi, String email) {
         if (email==null) return null;
         List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
         constraints.add(new SearchCriteria("inspectorEmail", email, SearchCriteria.searchTypes.EQUALITY));
         List<Inspector> inspectors = pi.searchClassByCriteria(Inspector.class, constraints);
         Inspector inspector = null;
         if (inspectors.size() > 0) {
            inspector = inspectors.get(0);
         }
         return inspector;
    }

    /**
     * Retrieves all no solicitation emails to filter emails
     *
     * @param pi The persistence interface to use
     * @return List of email addresses that should not be emailed
     */
    public static List<String> getNoSolicitationEmails(PersistenceInterface pi) {
        List<SearchCriteria> searchConstraints = new ArrayList<SearchCriteria>();

        searchConstraints.add(new SearchCriteria("email", "email", SearchCriteria.searchTypes.PROJECTION));
        // Only entries with no emailType are returned. Typed entries are left out.
        searchConstraints.add(new SearchCriteria("emailType", "email", SearchCriteria.searchTypes.NULL));

        return pi.searchClassByCriteria(NoSolicitation.class, searchConstraints);
    }

    /** Retrieves the property and product ids of marketable, unreleased RecallCheks submitted on the given days of the month.
     * @param recallchekPi the PersistenceInterface for database queries
     * @param daysOfMonth comma separated days of the month
     * @param endDate the latest submission date
     * @return List of Object[] containing the property id and product id
     */
    public static List<Object[]> getRecallChekPropertyIds(PersistenceInterface recallchekPi, String daysOfMonth, String endDate) {
        // This is native SQL. date_part picks the day of the month of the submission date. The
        // left join with the preference map gives one row per preference entry, and distinct
        // collapses repeated property and product pairs.
        Query query = recallchekPi.getSession().createSQLQuery("select distinct(p.id), r.id as productid from products r inner join newproperties p on r.property=p.id "+
            "inner join billablegroups c on p.company=c.id inner join companypreferences cp on c.companypreferences_id=cp.id left join companypreferences_preferences prefs on cp.id=prefs.companypreferences_id "+
            "where r.dtype='RecallChek' and r.marketable is true and date_part('day', p.dateSubmitted) in (:daysOfMonth) and p.dateSubmitted <= cast(:endDate as timestamp) "+
            "and r.releaseStatus = '0' "+
            "and r.valid = 'true' and (prefs.mapkey is null or prefs.mapkey != 'disableRecallTrak')");
        query.setParameterList("daysOfMonth", getDaysOfMonth(daysOfMonth));
        // endDate is passed as text and cast to a timestamp by the database, so it must be in a
        // form the database can parse.
        query.setString("endDate", endDate);
        return query.list();
    }

    private static List<Integer> getDaysOfMonth(String daysOfMonth) {
        List<Integer> days = new ArrayList<Integer>();
        // Blank entries are skipped, and the rest are trimmed and parsed. For example, "1, 15,,28"
        // gives [1, 15, 28]. A non-numeric entry throws NumberFormatException.
        for (String day : daysOfMonth.split(",")) {
            if (day.trim().length() > 0) {
                days.add(Integer.valueOf(day.trim()));
            }
        }
        return days;
    }
    
    public static List<Object[]> getHORPropertyIds(PersistenceInterface recallchekPi, String daysOfMonth, String endDate) {
        // This is the same selection as getRecallChekPropertyIds but for HomeOwnersResource
        // products. It has no marketable or release status condition.
        Query query = recallchekPi.getSession().createSQLQuery("select distinct(p.id), r.id as productid from products r inner join newproperties p on r.property=p.id "+
            "inner join billablegroups c on p.company=c.id inner join companypreferences cp on c.companypreferences_id=cp.id left join companypreferences_preferences prefs on cp.id=prefs.companypreferences_id "+
            "where r.dtype='HomeOwnersResource' and date_part('day', p.dateSubmitted) in (:daysOfMonth) and p.dateSubmitted <= cast(:endDate as timestamp) "+            
            "and r.valid = 'true' and (prefs.mapkey is null or prefs.mapkey != 'disableRecallTrak')");
        query.setParameterList("daysOfMonth", getDaysOfMonth(daysOfMonth));
        query.setString("endDate", endDate);
        
        return query.list();
        
    }

    /**
     * Get AgentContact objects for a specified propertyId
     * @param pi the PersistenceInterface for database queries
     * @param propertyId the Long propertyId
     * @return List of AgentContact objects for a specified propertyId
     */
    public static List<AgentContact> getAgentContacts(PersistenceInterface pi, long propertyId) {
        List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
        constraints.add(new SearchCriteria("propertyId", propertyId, SearchCriteria.searchTypes.EQUALITY));
        return pi.searchClassByCriteria(AgentContact.class, constraints);
    }

    /**
     * Get the IDs of the companies referred by a specified company
     * @param pi the PersistenceInterface for database queries
     * @param companyId the company ID that referred the Distributor or Vendor
     * @param distributor true for a Distributor, false for a Vendor
     * @return List of Long containing the IDs of the companies referred by the specified company/distributor pair
     */
    public static List<Long> getReferredCompanyIds(PersistenceInterface pi, long companyId, boolean distributor) {
        List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
        constraints.add(new SearchCriteria("referredById", companyId, SearchCriteria.searchTypes.EQUALITY));
        constraints.add(new SearchCriteria("distributor", distributor, SearchCriteria.searchTypes.EQUALITY));
        constraints.add(new SearchCriteria("id", "", SearchCriteria.searchTypes.PROJECTION));
        constraints.add(new SearchCriteria("companyName", "ASC", SearchCriteria.searchTypes.ORDER_BY));
        List<Long> referredCompanyIds = pi.searchClassByCriteria(BillableGroup.class, constraints);

        //also include companies whose parent company was referred by the specified company
        constraints = new ArrayList<SearchCriteria>();
        constraints.add(new SearchCriteria("distributor", distributor, SearchCriteria.searchTypes.EQUALITY));
        constraints.add(new SearchCriteria("company", "company", SearchCriteria.searchTypes.ALIAS));
        constraints.add(new SearchCriteria("company.referredById", companyId, SearchCriteria.searchTypes.EQUALITY));
        constraints.add(new SearchCriteria("id", "", SearchCriteria.searchTypes.PROJECTION));
        constraints.add(new SearchCriteria("companyName", "ASC", SearchCriteria.searchTypes.ORDER_BY));
        // The two results are concatenated. Order is by name only within each part, and a company
        // matching both queries appears twice.
        referredCompanyIds.addAll(pi.searchClassByCriteria(BillableGroup.class, constraints));

        return referredCompanyIds;
    }

    /**
     * Get the id, name and phone number of the companies referred by a specified company
     * @param pi the PersistenceInterface for database queries
     * @param companyId the company ID that referred the Distributor or Vendor
     * @param distributor true for a Distributor, false for a Vendor
     * @return List of Object[] containing the id, company name and phone number of the companies referred by the specified company/distributor pair
     */
    public static List<Object[]> getReferredCompanyInfo(PersistenceInterface pi, long companyId, boolean distributor) {
        List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
        constraints.add(new SearchCriteria("referredById", companyId, SearchCriteria.searchTypes.EQUALITY));
        constraints.add(new SearchCriteria("distributor", distributor, SearchCriteria.searchTypes.EQUALITY));
        constraints.add(new SearchCriteria("id", "", SearchCriteria.searchTypes.PROJECTION));
        constraints.add(new SearchCriteria("companyName", "", SearchCriteria.searchTypes.PROJECTION));
        constraints.add(new SearchCriteria("phoneNumber", "", SearchCriteria.searchTypes.PROJECTION));
        constraints.add(new SearchCriteria("companyName", "ASC", SearchCriteria.searchTypes.ORDER_BY));
        List<Object[]> referredCompanyIds = pi.searchClassByCriteria(BillableGroup.class, constraints);

        //also include companies whose parent company was referred by the specified company
        constraints = new ArrayList<SearchCriteria>();
        constraints.add(new SearchCriteria("distributor", distributor, SearchCriteria.searchTypes.EQUALITY));
        constraints.add(new SearchCriteria("company", "company", SearchCriteria.searchTypes.ALIAS));
        constraints.add(new SearchCriteria("company.referredById", companyId, SearchCriteria.searchTypes.EQUALITY));
        constraints.add(new SearchCriteria("id", "", SearchCriteria.searchTypes.PROJECTION));
        constraints.add(new SearchCriteria("companyName", "", SearchCriteria.searchTypes.PROJECTION));
        constraints.add(new SearchCriteria("phoneNumber", "", SearchCriteria.searchTypes.PROJECTION));
        constraints.add(new SearchCriteria("companyName", "ASC", SearchCriteria.searchTypes.ORDER_BY));
        // The output is direct referrals first, then companies under referred parents, each part
        // sorted by name.
        referredCompanyIds.addAll(pi.searchClassByCriteria(BillableGroup.class, constraints));

        return referredCompanyIds;
    }

    /**
     * Gets TermiteCustomer objects based on the TermiteCustomer active status
     * @param pi the PersistenceInterface for database queries
     * @param active the active status to match
     * @param companyId the referring company id, or 0 for all companies
     * @return the List<TermiteCustomer>
     */
    public static List<TermiteCustomer> getTermiteCustomers(PersistenceInterface pi, boolean active, long companyId) {
        List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
        // A companyId of 0 means all companies.
        if (companyId != 0) {
            constraints.add(new SearchCriteria("referringCompanyId", companyId, SearchCriteria.searchTypes.EQUALITY));
        }
        constraints.add(new SearchCriteria("active", active, SearchCriteria.searchTypes.EQUALITY));
        return pi.searchClassByCriteria(TermiteCustomer.class, constraints);
    }

    /**
     * Get a list of paid or unpaid prepaid orders
     * @param pi the PersistenceInterface for database queries
     * @param companyId the long company ID
     * @return the List<PrePaidOrder> for the specified company
     */
    public static List<PrePaidOrder> getPrePaidOrder(PersistenceInterface pi, long companyId) {
        List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
        // This is an inner alias, so invoices without a prepaid order are skipped. Orders come
        // newest invoice first.
        constraints.add(new SearchCriteria("prepaidOrder", "prepaidOrder", SearchCriteria.searchTypes.ALIAS));
        constraints.add(new SearchCriteria("companyId", companyId, SearchCriteria.searchTypes.EQUALITY));
        constraints.add(new SearchCriteria("invoiceDate", "DESC", SearchCriteria.searchTypes.ORDER_BY));
        constraints.add(new SearchCriteria("prepaidOrder", "prepaidOrder", SearchCriteria.searchTypes.PROJECTION));

        return pi.searchClassByCriteria(Invoice.class, constraints);
    }

    /**
     * Retrieves a no solicitation objects related to the email passed
     * @param pi the PersistenceInterface for database queries
     * @param emailType the String email type to find objects for or null
     * @param email the String email address to find no solicitation objects for
     * @return The List<> of no solicitation objects found
     */
    public static List<NoSolicitation> getNoSolicitations(PersistenceInterface pi, String emailType, String email) {
        List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
        constraints.add(new SearchCriteria("email", email, SearchCriteria.searchTypes.EQUALITY));
        // A null type matches entries whose type is either null or the empty string.
        if (emailType == null) {
            constraints.add(new SearchCriteria("emailType",
                                               new SearchCriteria("emailType", "", SearchCriteria.searchTypes.NULL),
                                               new SearchCriteria("emailType", "", SearchCriteria.searchTypes.EQUALITY),
                                               SearchCriteria.searchTypes.OR));
        } else {
            constraints.add(new SearchCriteria("emailType", emailType, SearchCriteria.searchTypes.EQUALITY));
        }
        return pi.searchClassByCriteria(NoSolicitation.class, constraints);
    }

    /**
     * Get the current company for a given username
     * @param pi the PersistenceInterface for database queries
     * @param username String username to find company for
     * @return the BillableGroup associated with the passed username
     */
    public static BillableGroup getCompanyByUsername(PersistenceInterface pi, String username) {
        if (username==null) return null;
        List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
        constraints.add(new SearchCriteria("user", "user", SearchCriteria.searchTypes.ALIAS));
        constraints.add(new SearchCriteria("user.userName", username, SearchCriteria.searchTypes.EQUALITY));
        List<BillableGroup> companies = pi.searchClassByCriteria(BillableGroup.class, constraints, 25, 0);
        BillableGroup company = null;
        // As with getInspectorByUserName, more than one match logs an error and returns null
        // rather than the first row. At most 25 rows are fetched, which is enough to detect
        // duplicates.
        if (companies.size() > 1) {
            log.error("Multiple companies found with username " + username);
        } else if (companies.size() == 1) {
             company = companies.get(0);
        }
        return company;
    }

    /**
     * Get all bill-able groups that are related to the email passed. Will include any
     * company that has email set as email to company user, or an inspector that has
     * email set inspectorEmail
     * @param email The email of the company/inspector found
     *
     * @param pi The persistence interface to use
     * @return List of BillableGroup objects, emtpy is no objects are found
     */
    public static List<BillableGroup> getCompanyByEmail(PersistenceInterface pi, String email) {
        // The email must match exactly as stored. The same parameter is used for both the company
        // email and the inspector's email. A company matching both ways is returned once.
        return (List<BillableGroup>) pi.getSession()
                                       .createQuery("from BillableGroup where email=:email or " +
                                                    "id in (select company from Inspector where inspectorEmail=:email)")
                                       .setString("email", email)
                                       .list();
    }

    /**
     * Return all Leads Programs in the system.
     * @param pi the PersistenceInterface for database queries
     * @return the List of LeadsProgram
     */
    public static List<LeadsProgram> getLeadsPrograms(PersistenceInterface pi) {
        List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
        // Sorting the active flag descending puts active programs first.
        constraints.add(new SearchCriteria("active", "DESC", SearchCriteria.searchTypes.ORDER_BY));
        constraints.add(new SearchCriteria("programName", "ASC", SearchCriteria.searchTypes.ORDER_BY));
        return pi.searchClassByCriteria(LeadsProgram.class, constraints);
    }

    public static List<LeadsProgram> getLeadsProgramsByBillLeadRecipient(PersistenceInterface pi, long leadRecipientId) {
        List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
        constraints.add(new SearchCriteria("billLeadRecipientId", leadRecipientId, SearchCriteria.searchTypes.EQUALITY));
        constraints.add(new SearchCriteria("active", "DESC", SearchCriteria.searchTypes.ORDER_BY));
        constraints.add(new SearchCriteria("programName", "ASC", SearchCriteria.searchTypes.ORDER_BY));
        return pi.searchClassByCriteria(LeadsProgram.class, constraints);
    }

    /**
     * Return all LeadProducts in the system.
     * @param pi the PersistenceInterface for database queries
     * @return the List of LeadProduct
     */
    public static List<LeadProduct> getLeadProducts(PersistenceInterface pi) {
        List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
        constraints.add(new SearchCriteria("active", "DESC", SearchCriteria.searchTypes.ORDER_BY));
        constraints.add(new SearchCriteria("company", "ASC", SearchCriteria.searchTypes.ORDER_BY));
        constraints.add(new SearchCriteria("productName", "ASC", SearchCriteria.searchTypes.ORDER_BY));
        return pi.searchClassByCriteria(LeadProduct.class, constraints);
    }

    /**
     * Return all active Leads Programs in the system.
     * @param pi the PersistenceInterface for database queries
     * @return a Map of LeadsProgram by id
     */
    public static Map<Long, LeadsProgram> getActiveLeadsPrograms(PersistenceInterface pi) {
        // LinkedHashMap keeps the programName order of the query.
        Map<Long, LeadsProgram> leadsPrograms = new LinkedHashMap<Long, LeadsProgram>();
        List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
        constraints.add(new SearchCriteria("active", true, SearchCriteria.searchTypes.EQUALITY));
        constraints.add(new SearchCriteria("programName", "ASC", SearchCriteria.searchTypes.ORDER_BY));

        for (LeadsProgram leadsProgram : (List<LeadsProgram>) pi.searchClassByCriteria(LeadsProgram.class, constraints)) {
            leadsPrograms.put((Long) leadsProgram.getId(), leadsProgram);
        }
        
        return leadsPrograms;
    }

    /**
     * Return all LeadRecipients in the system.
     * @param pi the PersistenceInterface for database queries
     * @return the List of LeadRecipient
     */
    public static List<LeadRecipient> getLeadRecipients(PersistenceInterface pi) {
        List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
        constraints.add(new SearchCriteria("active", "DESC", SearchCriteria.searchTypes.ORDER_BY));
        constraints.add(new SearchCriteria("company", "ASC", SearchCriteria.searchTypes.ORDER_BY));
        return pi.searchClassByCriteria(LeadRecipient.class, constraints);
    }

    /**
     * Return all active LeadRecipients in the system, ordered by priority.
     * @param pi the PersistenceInterface for database queries
     * @return the List of LeadRecipient
     */
    public static List<LeadRecipient> getActiveLeadRecipients(PersistenceInterface pi) {
        List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
        constraints.add(new SearchCriteria("active", true, SearchCriteria.searchTypes.EQUALITY));
        constraints.add(new SearchCriteria("priority", "ASC", SearchCriteria.searchTypes.ORDER_BY));
        return pi.searchClassByCriteria(LeadRecipient.class, constraints);
    }

    /**
     * Get the LeadCampaigns for a specific service.
     * @param pi the PersistenceInterface
     * @param specialService the String service name
     * @return List of LeadRecipientCampaign objects
     */
    public static List<LeadRecipientCampaign> getActiveLeadRecipientCampaigns(PersistenceInterface pi, String specialService, String orderBy, boolean transferService) {
        List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
        constraints.add(new SearchCriteria("leadRecipient", "leadRecipient", SearchCriteria.searchTypes.ALIAS));
        constraints.add(new SearchCriteria("leadRecipient.active", true, SearchCriteria.searchTypes.EQUALITY));
        constraints.add(new SearchCriteria("active", true, SearchCriteria.searchTypes.EQUALITY));
        // A null service selects only campaigns with no special service, not all campaigns.
        if (specialService == null ) {
            constraints.add(new SearchCriteria("specialService","specialService", SearchCriteria.searchTypes.NULL));
        } else {
            constraints.add(new SearchCriteria("specialService", specialService, SearchCriteria.searchTypes.EQUALITY));
        }
        if (transferService) {
            constraints.add(new SearchCriteria("transferService", "transferService", SearchCriteria.searchTypes.NOT_NULL));
        } else {
            constraints.add(new SearchCriteria("transferService", "transferService", SearchCriteria.searchTypes.NULL));
        }

        // orderBy must name a property of LeadRecipientCampaign.
        constraints.add(new SearchCriteria(orderBy, "ASC", SearchCriteria.searchTypes.ORDER_BY));
        return pi.searchClassByCriteria(LeadRecipientCampaign.class, constraints);
    }

    /**
     * Get a list of users (active or inactive) with the roles in the roles List<String>.
     * @param pi the PersistenceInterface for database queries
     * @param roles a List<String> containing role names
     * @return a List<User> which contains the users that have one of the specified roles
     */
    public static List<User> getUsers(PersistenceInterface pi, List<String> roles) {
        return getUsers(pi, roles, null);
    }

    /**
     * Get a list of users (active or inactive) with the roles in the roles List<String>.
     * @param pi the PersistenceInterface for database queries
     * @param roles a List<String> containing role names
     * @param active true to only include active users, false to only include inactive users,
     *               or null for both
     * @return a List<User> which contains the users that have one of the specified roles
     */
    public static List<User> getUsers(PersistenceInterface pi, List<String> roles, Boolean active) {
        List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
        constraints.add(new SearchCriteria("active", "DESC", SearchCriteria.searchTypes.ORDER_BY));
        constraints.add(new SearchCriteria("role", "ASC", SearchCriteria.searchTypes.ORDER_BY));
        constraints.add(new SearchCriteria("lastName", "ASC", SearchCriteria.searchTypes.ORDER_BY));
        constraints.add(new SearchCriteria("role", roles, SearchCriteria.searchTypes.IN));
        // A null active flag returns users of both states.
        if (active != null) {
            constraints.add(new SearchCriteria("active", active.booleanValue(), SearchCriteria.searchTypes.EQUALITY));
        }
        return pi.searchClassByCriteria(User.class, constraints);
    }

    public static List<EmailProposal> getEmailProposals(PersistenceInterface pi) {
         List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
         constraints.add(new SearchCriteria("label", "ASC", SearchCriteria.searchTypes.ORDER_BY));
         return pi.searchClassByCriteria(EmailProposal.class, constraints);
    }


    /**
     * Gets a Zipcode using a String (if String is invalid, null is returned).
     *
     * @param zipcodeString String representation of the zipcode to retrieve
     * @param pi PersistenceInterface for database access
     * @return Zipcode requested or null
     */
    public static Zipcode getZipcode(PersistenceInterface pi, String zipcodeString) {
        Zipcode zipcode = null;
        // An invalid string returns null without querying. The stored value is compared in the
        // formatted form.
        if (ValidationUtility.isValidZipcode(zipcodeString)) {
            List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
            constraints.add(new SearchCriteria("zipcode", FormatUtility.formatZipcode(zipcodeString), SearchCriteria.searchTypes.EQUALITY));
            List<Zipcode> zipcodes = pi.searchClassByCriteria(Zipcode.class, constraints);
            if (zipcodes.size() >= 1) {
                zipcode = zipcodes.get(0);
            }
        }
        return zipcode;
    }


    /**
     * Get the active additional RecallTrakAdds for the specified company.
     *
     * @param pi PersistenceInterface
     * @param companyId the company id
     * @return List of RecallTrakAdd
     */
    public static List<RecallTrakAdd> getActiveRecallTrakAdds(PersistenceInterface pi, long companyId) {
        List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();

        BillableGroup company = new BillableGroup();
        company.setId(companyId);

        constraints.add(new SearchCriteria("active", true, SearchCriteria.searchTypes.EQUALITY));
        // This returns the company's own adds together with those tied to no inspection company.
        constraints.add(new SearchCriteria("or",
                                           new SearchCriteria("inspectionCompany", company, SearchCriteria.searchTypes.EQUALITY),
                                           new SearchCriteria("inspectionCompany", companyId, SearchCriteria.searchTypes.NULL),
                                           SearchCriteria.searchTypes.OR));

        return pi.searchClassByCriteria(RecallTrakAdd.class, constraints);
    }

    /**
     * Get the query constraints for companies part of the specified franchise.
     *
     * @param franchisor the Franchisor
     * @return the List of SearchCriteria
     */
    public static List<SearchCriteria> getFranchiseCompanies(PersistenceInterface pi, Franchisor franchisor) {
        List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
        constraints.add(new SearchCriteria("franchisor", franchisor, SearchCriteria.searchTypes.EQUALITY));

        return constraints;
    }

    /**
     * Get the query constraints for the flier with the specified name and franchise.
     *
     * @return the List of SearchCriteria
     */
    public static List<SearchCriteria> getFlierByNameConstraints(String flierName, String franchise) {
        //look for the flier with the same name
        List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
        constraints.add(new SearchCriteria("name", flierName, SearchCriteria.searchTypes.EQUALITY));
        constraints.add(new SearchCriteria("franchise", franchise, SearchCriteria.searchTypes.EQUALITY));

        return constraints;
    }

    /**
     * get the query to find properties that are eligible for policies email but not email event is not marked with them yet.
     * @param targetSubmissionDate1 start of the submission date range
     * @param targetSubmissionDate2 end of the submission date range
     * @param targetInspectionDate1 start of the inspection date range
     * @param targetInspectionDate2 end of the inspection date range
     * @param companyIds the company ids to include
     * @param excludedPropertyIds the property ids to exclude
     * @return the SQL query string
     */
    public static String getPolicyEligiblePropertiesToEmail(Date targetSubmissionDate1, Date targetSubmissionDate2,
                                                             Date targetInspectionDate1, Date targetInspectionDate2, List<Long> companyIds, List<Long> excludedPropertyIds) {
        // The dates are turned into SQL literal strings and embedded in the query between quotes.
        // The returned string is run by the caller.
        String submissionDate1 = FormatUtility.getDateTimeSQLString(targetSubmissionDate1);
        String submissionDate2 = FormatUtility.getDateTimeSQLString(targetSubmissionDate2);
        String inspectionDate1 = FormatUtility.getDateTimeSQLString(targetInspectionDate1);
        String inspectionDate2 = FormatUtility.getDateTimeSQLString(targetInspectionDate2);

        // distinct is needed because the join with products yields one row per product of a
        // property.
        String query = "select distinct(property.id) from newproperties property inner join products product on property.id=product.property inner join billablegroups company on property.company=company.id " +
                "where ";
        query+=getPolicyProductQuery(AvailableFields.policyProducts, "product.serviceid");
        query += " and " + getIdsInQuery(companyIds, "company.id", "in");
        // The exclusion clause is added only when there are ids, because getIdsInQuery needs at
        // least one. companyIds has no such guard, so it must be non-empty.
        if (excludedPropertyIds.size()>0){
            query += " and " + getIdsInQuery(excludedPropertyIds, "property.id", "not in");
        }
        // A property qualifies either by being inspected inside the inspection range, or by being
        // submitted inside the submission range while its inspection date falls before the
        // inspection range starts. For example, with inspections 1st–7th and submissions 8th–14th,
        // a property inspected on the 3rd qualifies, and so does one inspected last month but
        // submitted on the 10th.
        query += " and ((property.inspectiondate between '" + inspectionDate1 + "' and '" + inspectionDate2 + "') or (property.datesubmitted between '" +
                submissionDate1 + "' and '" + submissionDate2 + "' and property.inspectiondate < '" + inspectionDate1 + "'))";
        query+= " and property.clientemails is not null ";
        return query;
    }

    /**
     * Get the query to get the properties list that are eligible for policies email and email event has already marked them with eligible policies.
     * @param targetSubmissionDate1 start of the submission date range
     * @param targetSubmissionDate2 end of the submission date range
     * @param targetInspectionDate1 start of the inspection date range
     * @param targetInspectionDate2 end of the inspection date range
     * @param companyIds the company ids to include
     * @return the SQL query string
     */
    public static String getEligiblePoliciesEmailSent(Date targetSubmissionDate1, Date targetSubmissionDate2,
                                                      Date targetInspectionDate1, Date targetInspectionDate2, List<Long> companyIds) {
        String submissionDate1 = FormatUtility.getDateTimeSQLString(targetSubmissionDate1);
        String submissionDate2 = FormatUtility.getDateTimeSQLString(targetSubmissionDate2);
        String inspectionDate1 = FormatUtility.getDateTimeSQLString(targetInspectionDate1);
        String inspectionDate2 = FormatUtility.getDateTimeSQLString(targetInspectionDate2);

        // Here there is no distinct, so a property is returned once for each product and Eligible
        // Policies event pair it has.
        String query = "select property.id from newproperties property inner join products prod on property.id=prod.property " +
                "inner join products_emailevents pe2 on prod.id=pe2.products_id " +
                "inner join emailevents e on pe2.emailevents_id=e.id inner join billablegroups company on property.company=company.id " +
                "where e.emailtype = 'Eligible Policies' and ";
        query+=getPolicyProductQuery(AvailableFields.policyProducts, "prod.serviceid");
        query += " and " + getIdsInQuery(companyIds, "company.id", "in");
        query += " and ((property.inspectiondate between '" + inspectionDate1 + "' and '" + inspectionDate2 + "') or (property.datesubmitted between '" +
                submissionDate1 + "' and '" + submissionDate2 + "' and property.inspectiondate < '" + inspectionDate1 + "'))";
        query+= " and property.clientemails is not null ";
        return query;
    }

    /**
     * The ids are quoted and joined. For example, [4, 7] with "company.id" and "in" gives
     * "company.id in ('4','7')". The list must not be empty: the trailing-character trim below
     * would then strip the opening parenthesis instead of a comma.
     */
    private static String getIdsInQuery(List<Long> companyIds, String parameter, String operation) {
        String query = parameter+" "+operation+" (";
        for (Long companyId : companyIds) {
            query+="'" + companyId + "',";
        }
        // This drops the comma left after the last id.
        query = query.substring(0, query.length() - 1);
        query+=")";
        return query;
    }

    private static String getPolicyProductQuery(Product[] products, String parameter) {
        String query = parameter+" in (";
        for (Product policyProduct : AvailableFields.policyProducts) {
            query+= "'" + policyProduct.getServiceId() + "',";
        }
        // This drops the comma after the last service id, giving for example "product.serviceid in
        // ('x','y')". It relies on AvailableFields.policyProducts holding at least one product.
        query = query.substring(0, query.length() - 1);
        query+=")";
        return query;
    }

    /**
     * get companies list that are eligible for email for limited warranty
     * @return the List of SearchCriteria projecting the company id and the days from inspection
     */
    public static List<SearchCriteria> getWarrantyEmailCompanyProjections(){
        // Rows are [company id, emailWarrantyDaysFromInspection], limited to companies with
        // emailWarranty turned on.
        List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
        constraints.add(new SearchCriteria("companyPreferences", "companyPreferences", SearchCriteria.searchTypes.ALIAS));
        constraints.add(new SearchCriteria("companyPreferences.emailWarranty", true, SearchCriteria.searchTypes.EQUALITY));
        constraints.add(new SearchCriteria("id", true, SearchCriteria.searchTypes.PROJECTION));
        constraints.add(new SearchCriteria("companyPreferences.emailWarrantyDaysFromInspection", true, SearchCriteria.searchTypes.PROJECTION));

        return constraints;
    }

    /**
     * Get Appliance data for search of appliance images. The returned data contains
     * Appliance.id, nameOfProduct, brand, modelNumber, serialNumber, appliancePhoto.id, property.id,
     * imageReviewState (aka locked status), imageEntryBy, dateOfManufacture, cannotIdentifyReason
     *
     * @param pi PersistenceInterface
     * @param lockedAppliances List<Long> List of locked appliances
     * @return a List of Object arrays containing the data
     */
    public static List<Object[]> getImageAppliances(PersistenceInterface pi, List<Long> lockedAppliances) {
        List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();

        //joins
        constraints.add(new SearchCriteria("recallChek", "recallChek", SearchCriteria.searchTypes.ALIAS));
        constraints.add(new SearchCriteria("recallChek.property", "property", SearchCriteria.searchTypes.ALIAS));
        // Unlike the rapid release search, this is a plain join, so only appliances that have a
        // photo are returned.
        constraints.add(new SearchCriteria("appliancePhoto", "appliancePhoto", SearchCriteria.searchTypes.ALIAS));

        //only look at properties pending image entry
        constraints.add(new SearchCriteria("recallChek.releaseStatus",
                RecallChek.ReleaseStatus.PENDING_IMAGE_ENTRY,
                SearchCriteria.searchTypes.EQUALITY));

        //exclude the locked appliances
        if (lockedAppliances.size() > 0) {
            // lockedAppliances must be non-null here, unlike in the review methods, which accept
            // null.
            constraints.add(new SearchCriteria("id", lockedAppliances, SearchCriteria.searchTypes.NOT_IN));
        }

        //contraint to make sure the appliances have not been edited by another user
        constraints.add(new SearchCriteria("imageReviewState", false, SearchCriteria.searchTypes.NULL));

        //sort properties by submission date, oldest to youngest
        constraints.add(new SearchCriteria("recallChek.dateSubmitted", "ASC", SearchCriteria.searchTypes.ORDER_BY));

        //select the appliance data
        constraints.add(new SearchCriteria("id", false, SearchCriteria.searchTypes.PROJECTION));
        constraints.add(new SearchCriteria("nameOfProduct", false, SearchCriteria.searchTypes.PROJECTION));
        constraints.add(new SearchCriteria("brand", false, SearchCriteria.searchTypes.PROJECTION));
        constraints.add(new SearchCriteria("modelNumber", false, SearchCriteria.searchTypes.PROJECTION));
        constraints.add(new SearchCriteria("serialNumber", false, SearchCriteria.searchTypes.PROJECTION));
        constraints.add(new SearchCriteria("appliancePhoto.id", false, SearchCriteria.searchTypes.PROJECTION));
        constraints.add(new SearchCriteria("property.id", false, SearchCriteria.searchTypes.PROJECTION));
        constraints.add(new SearchCriteria("imageReviewState", false, SearchCriteria.searchTypes.PROJECTION));
        constraints.add(new SearchCriteria("imageEntryBy", false, SearchCriteria.searchTypes.PROJECTION));
        constraints.add(new SearchCriteria("dateOfManufacture", false, SearchCriteria.searchTypes.PROJECTION));
        constraints.add(new SearchCriteria("cannotIdentifyReason", false, SearchCriteria.searchTypes.PROJECTION));

        //return searchClass data
        return pi.searchClassByCriteria(Appliance.class, constraints, 5, 0);
    }

    /**
     * Get Appliance data for search of appliance images that need review. The returned data contains
     * Appliance.id, nameOfProduct, brand, modelNumber, serialNumber, appliancePhoto.id, property.id,
     * imageReviewState (aka locked status)
     *
     * @param pi           PersistenceInterface
     * @param fetchCount   the number of rows to fetch
     * @param imageReviewState Appliance.ImageReviewState
     * @param lockedAppliances an optional  List of appliance ids that should be excluded
     * @return a List of Object arrays containing the data
     */
    public static List<Object[]> getImageAppliancesForReview(PersistenceInterface pi,
                                                             int fetchCount,
                                                             Appliance.ImageReviewState imageReviewState, List<Long> lockedAppliances) {

        List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();

        //joins
        constraints.add(new SearchCriteria("recallChek", "recallChek", SearchCriteria.searchTypes.ALIAS));
        constraints.add(new SearchCriteria("recallChek.property", "property", SearchCriteria.searchTypes.ALIAS));

        constraints.add(new SearchCriteria("imageReviewState", imageReviewState, SearchCriteria.searchTypes.EQUALITY));
        // A null or empty list means nothing is excluded.
        if (lockedAppliances !=null && lockedAppliances.size() > 0) {
            constraints.add(new SearchCriteria("id", lockedAppliances, SearchCriteria.searchTypes.NOT_IN));
        }


        //select the appliance data
        constraints.add(new SearchCriteria("id", false, SearchCriteria.searchTypes.PROJECTION));
        constraints.add(new SearchCriteria("nameOfProduct", false, SearchCriteria.searchTypes.PROJECTION));
        constraints.add(new SearchCriteria("brand", false, SearchCriteria.searchTypes.PROJECTION));
        constraints.add(new SearchCriteria("modelNumber", false, SearchCriteria.searchTypes.PROJECTION));
        constraints.add(new SearchCriteria("serialNumber", false, SearchCriteria.searchTypes.PROJECTION));
        constraints.add(new SearchCriteria("appliancePhoto.id", false, SearchCriteria.searchTypes.PROJECTION));
        constraints.add(new SearchCriteria("property.id", false, SearchCriteria.searchTypes.PROJECTION));
        constraints.add(new SearchCriteria("imageReviewState", false, SearchCriteria.searchTypes.PROJECTION));

        //return searchClass data
        return pi.searchClassByCriteria(Appliance.class, constraints, fetchCount, 0);
    }

    /**
     * Get Appliance data for search of appliance images that need review. The returned data contains
     * Appliance.id, nameOfProduct, brand, modelNumber, serialNumber, appliancePhoto.id, property.id,
     * imageReviewState (aka locked status), imageEntryBy, dateOfManufacture, cannotIdentifyReason
     *
     * @param pi           PersistenceInterface
     * @param fetchCount   the number of rows to fetch
     * @param imageReviewStates List of Appliance.ImageReviewState
     * @param lockedAppliances an optional  List of appliance ids that should be excluded
     * @return a List of Object arrays containing the data
     */
    public static List<Object[]> getImageAppliancesForReview(PersistenceInterface pi,
                                                             int fetchCount,
                                                             List<Appliance.ImageReviewState> imageReviewStates, List<Long> lockedAppliances) {
        List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();

        //joins
        constraints.add(new SearchCriteria("recallChek", "recallChek", SearchCriteria.searchTypes.ALIAS));
        constraints.add(new SearchCriteria("recallChek.property", "property", SearchCriteria.searchTypes.ALIAS));
        constraints.add(new SearchCriteria("imageReviewState", imageReviewStates, SearchCriteria.searchTypes.IN));
        if (lockedAppliances !=null && lockedAppliances.size() > 0) {
            constraints.add(new SearchCriteria("id", lockedAppliances, SearchCriteria.searchTypes.NOT_IN));
        }

        //select the appliance data
        constraints.add(new SearchCriteria("id", false, SearchCriteria.searchTypes.PROJECTION));
        constraints.add(new SearchCriteria("nameOfProduct", false, SearchCriteria.searchTypes.PROJECTION));
        constraints.add(new SearchCriteria("brand", false, SearchCriteria.searchTypes.PROJECTION));
        constraints.add(new SearchCriteria("modelNumber", false, SearchCriteria.searchTypes.PROJECTION));
        constraints.add(new SearchCriteria("serialNumber", false, SearchCriteria.searchTypes.PROJECTION));
        constraints.add(new SearchCriteria("appliancePhoto.id", false, SearchCriteria.searchTypes.PROJECTION));
        constraints.add(new SearchCriteria("property.id", false, SearchCriteria.searchTypes.PROJECTION));
        constraints.add(new SearchCriteria("imageReviewState", false, SearchCriteria.searchTypes.PROJECTION));
        constraints.add(new SearchCriteria("imageEntryBy", false, SearchCriteria.searchTypes.PROJECTION));
        constraints.add(new SearchCriteria("dateOfManufacture", false, SearchCriteria.searchTypes.PROJECTION));
        constraints.add(new SearchCriteria("cannotIdentifyReason", false, SearchCriteria.searchTypes.PROJECTION));
        // Ordering by id makes repeated fetches of fetchCount rows pick the same appliances first.
        constraints.add(new SearchCriteria("id", "ASC", SearchCriteria.searchTypes.ORDER_BY));

        //return searchClass data
        return pi.searchClassByCriteria(Appliance.class, constraints, fetchCount, 0);
    }

    /**
     * Gets list of role preferences given a role
     * @param pi the PersistenceInterface
     * @param role the role name
     * @return list of role preferences
     */
    public static List<RolePreference> getRolePreferences(PersistenceInterface pi, String role){
        List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();

        constraints.add(new SearchCriteria("role", role, SearchCriteria.searchTypes.EQUALITY));
        return pi.searchClassByCriteria(RolePreference.class, constraints);
    }

    /**
     * Get a map of agency names along with their respective id
     * @param pi the PersistenceInterface
     * @param companyId the company id the agencies belong to
     * @return map of agency names corresponding to their id
     */

    public static Map<String, Long> getAgenciesForCompany(PersistenceInterface pi, long companyId) {

        Map<String, Long> agencies = new HashMap<String, Long>();

        List<SearchCriteria> searchConstraints = new ArrayList<SearchCriteria>();
        List<Object[]> results = null;
        searchConstraints.add(new SearchCriteria("company.id", companyId, SearchCriteria.searchTypes.EQUALITY));
        searchConstraints.add(new SearchCriteria("companyName",companyId,SearchCriteria.searchTypes.PROJECTION));
        searchConstraints.add(new SearchCriteria("id",companyId,SearchCriteria.searchTypes.PROJECTION));

        results = pi.searchClassByCriteria(Agency.class, searchConstraints);

        for (Object[] agency : results) {
            // The map is keyed by agency name, so agencies sharing a name keep only the last id
            // read. HashMap gives no order.
            agencies.put((String)agency[0],((Long) agency[1]));
        }
        return agencies;
    }

}
