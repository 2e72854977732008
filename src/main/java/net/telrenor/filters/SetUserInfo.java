/*
 * A servlet filter that, for a logged-in request that already has a session, reloads the user's
 * record and writes identity, role, merged preferences and role-specific attributes into that
 * session before passing the request down the chain. The reload runs when USER_ID or userRole is
 * missing from the session, when no refresh time is stored, or when the stored time is more than
 * ten minutes old; otherwise the session is left untouched. doFilter opens one
 * PersistenceInterface, passes it to whichever role setters apply, and closes it in a finally
 * block. A missing or inactive user record logs the user out and stops the request without calling
 * the rest of the chain.
 */
package net.telrenor.filters;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.telrenor.data.Inspector;
import net.telrenor.data.billing.TrialPeriod;
import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.extendedservices.ExtendedServiceAccount;
import net.telrenor.data.products.HomeOwnersResource;
import net.telrenor.data.products.RecallChek;
import net.telrenor.data.recallchek.Agent;
import net.telrenor.data.recallchek.RegisteredAgent;
import net.telrenor.servlets.ISGServletConstants;
import net.telrenor.servlets.recallchek.ServletConstants;
import net.telrenor.users.RolePreference;
import net.telrenor.users.User;
import net.telrenor.util.AgentUtility;
import net.telrenor.util.CompanyUtility;
import net.telrenor.util.DatabaseRoutines;
import net.telrenor.util.billing.InvoiceUtility;
import net.rws.common.servlets.Logout;
import net.rws.common.util.SearchCriteria;

import org.apache.log4j.Logger;
import org.hibernate.Hibernate;
import org.joda.time.DateTime;

public class SetUserInfo implements Filter {
    private static Logger log = Logger.getLogger(SetUserInfo.class);
    /**
     * Session key for the Date of the last reload, compared in doFilter against a threshold ten
     * minutes in the past.
     */
    private static final String INFO_UPDATED = "userInfoUpdated";

    public SetUserInfo() {
    }

    public void destroy() {
    }

    /**
     * The role flags come from the container before any lookup, while isEmployee is worked out
     * later from the stored user record and only on the reload path.
     */
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain) throws IOException, ServletException {
        HttpServletRequest httpRequest = (HttpServletRequest)request;
        boolean isInspectorAdmin = httpRequest.isUserInRole("inspectoradmin");
        boolean isInspector = httpRequest.isUserInRole("inspector");
        boolean isInspectorSalesRep = httpRequest.isUserInRole("inspectorsalesrep");
        boolean isAgent = httpRequest.isUserInRole("agent");
        boolean isConsumer = httpRequest.isUserInRole("consumer");
        boolean isFranchisor = httpRequest.isUserInRole("franchisor");
        boolean isTechAdmin = httpRequest.isUserInRole("techadmin");
        boolean isExtendedServiceAccount = httpRequest.isUserInRole("extendedServiceAccount");
        boolean isEmployee = false;
        String remoteUser = httpRequest.getRemoteUser();
        User userRecord = null;
        List<RolePreference> rolePreferences = null;
        PersistenceInterface pi = null;
        HttpSession session = null;
        boolean attributesSet = false;
        Date infoUpdated = null;
        Date updateThreshold = null;

        // A request with no remote user skips all session work and goes straight to the chain.
        if (remoteUser != null) {
            // check to see if session attributes are populated
            session = httpRequest.getSession(false);
            // getSession(false) never creates a session, so a request without one is not reloaded
            // and simply continues down the chain.
            infoUpdated = session != null ? (Date) session.getAttribute(INFO_UPDATED) : null;
            // get a date 10 minutes ago, so that the below check will be true the first time a user logs in and then only true every 10 minutes thereafter
            updateThreshold = new DateTime().minusMinutes(10).toDate();
            // Both USER_ID and userRole must be present, because either one missing means the
            // session was never fully filled.
            attributesSet = session != null && session.getAttribute(ISGServletConstants.USER_ID) != null && session.getAttribute("userRole") != null;

            // Example: if the last reload was at minute 0, a request at minute 5 has a threshold
            // of minute -5, so the stored time is not before it and nothing reloads; at minute 11
            // the threshold is minute 1 and the reload runs.
            if (session != null && (!attributesSet || infoUpdated == null || infoUpdated.before(updateThreshold))) {
                try {
                    pi = new PersistenceInterface();
                    // populate session attributes
                    userRecord = pi.getUserByName(remoteUser).size() > 0 ? pi.getUserByName(remoteUser).get(0) : null;
                    if (userRecord == null) {
                        // Returning here skips filterChain.doFilter, so the logout response is the
                        // whole reply. The finally block still closes pi.
                        Logout.handleLogout((HttpServletRequest) request, (HttpServletResponse) response);
                        return;
                    }
                    if (!userRecord.isActive()) {
                        Logout.handleLogout((HttpServletRequest) request, (HttpServletResponse) response);
                        return;
                    }

                    // The employee check uses the role stored on the record, not a container role,
                    // so it can differ from the flags read above.
                    isEmployee = ServletConstants.EMPLOYEE_ROLES.contains(userRecord.getRole());
                    // Role defaults are read with the same open pi and are merged beneath the
                    // user's own preferences by getPreferences.
                    rolePreferences = DatabaseRoutines.getRolePreferences(pi, userRecord.getRole());

                    // all user types have a session based timezone pref
                    session.setAttribute("timezone", userRecord.getTimeZone());
                    session.setAttribute(ISGServletConstants.USER_ID, userRecord.getId());
                    session.setAttribute(ISGServletConstants.USERNAME, userRecord.getUserName());
                    session.setAttribute("userRole", userRecord.getRole());
                    session.setAttribute("userPreferences", getPreferences(userRecord.getPreferences(), rolePreferences));
                    // The timestamp is written after the role-specific setters run. If one of
                    // them throws, no timestamp is stored and the next request reloads again.

                    // The order of these checks decides which attributes a user with several
                    // container roles gets. An inspectoradmin who is also an inspector gets only
                    // the admin attributes. Consumers get the ids of their products.
                    if (isInspectorAdmin) {
                        // individual session based attributes are required depending on role type
                        setInspectorAdminAttributes(httpRequest, session, pi);
                    } else if (isInspector || isInspectorSalesRep) {
                        // Inspectors and sales reps first get the full company attribute set, then
                        // their inspector id and search limit on top of it.
                        setInspectorAdminAttributes(httpRequest, session, pi);
                        setInspectorAttributes(httpRequest, session, pi);
                    } else if (isAgent) {
                        setAgentAttributes(httpRequest, session, pi);
                    } else if (isConsumer) {
                        setConsumerAttributes(session, pi, userRecord.getId());
                    } else {
                        // These checks are reached only when none of the roles above matched. A
                        // user who matches none of them keeps only the common attributes and the
                        // timestamp.
                        if (isFranchisor) {
                            setFranchisorAttributes(httpRequest, session, pi);
                        } else if (isTechAdmin) {
                            setInspectorAdminAttributes(httpRequest, session, pi);
                        } else if (isEmployee) {
                            setEmployeeAttributes(session, userRecord);
                        } else if (isExtendedServiceAccount){
                            setExtendedServiceAccountAttributes(httpRequest, session, pi);
                        }
                    }
                    session.setAttribute(INFO_UPDATED, new Date());
                } finally {
                    if (pi != null) {
                        // Closing in finally releases the persistence session on the logout
                        // returns and on any exception thrown by a setter.
                        pi.close();
                    }
                }
            }

        }

        // Every path reaches the chain except the two logout returns.
        filterChain.doFilter(request, response);
    }

    public void init(FilterConfig filterConfig) throws ServletException {
    }

    /**
     * Merges preferences into a new map. The user's entries are copied first, and a role default
     * is added only for a name the user has not set. Example: user {a=1} with role defaults a=2
     * and b=3 gives {a=1, b=3}. The map passed in is not modified.
     */
    private Map<String, String> getPreferences(Map<String, String> userPreferences, List<RolePreference> rolePreferences) {
        Map<String, String> preferences = new HashMap<String, String>();

        preferences.putAll(userPreferences);

        for (RolePreference rolePreference : rolePreferences) {
            if (!preferences.containsKey(rolePreference.getName())) {
                preferences.put(rolePreference.getName(), rolePreference.getValue());
            }
        }

        return preferences;
    }

    /**
     * Employees get two flags from their own user record and no company lookup.
     */
    private void setEmployeeAttributes(HttpSession session, User userRecord) {
        session.setAttribute("handlesInspectors", userRecord.isHandlesInspectors());
        session.setAttribute("handlesTechnicians", userRecord.isHandlesTechnicians());
    }

    /**
     * Only the first billable group returned for the user name is used.
     */
    private void setInspectorAdminAttributes(HttpServletRequest request, HttpSession session, PersistenceInterface pi) {
        String user = request.getRemoteUser();
        BillableGroup company = null;
        boolean validPayment = false;

        List<BillableGroup> companies = pi.searchBillableGroupsByUser(user);
        // A user of no company gets no company attributes; LoginRouting logs it out.
        if (companies.isEmpty()) {
            return;
        }
        company = companies.get(0);
        // The CIM check is done first, so the database counts inside requiresCard run only for a
        // company with no CIM id.
        validPayment = company.getCimId() != null || !requiresCard(company, pi);
        
        // Initialize the company preferences collection
        Hibernate.initialize(company.getCompanyPreferences().getPreferences());

        // The same company id is stored under two keys.
        session.setAttribute("lockedCompanyId", company.getId());
        session.setAttribute("companyId", company.getId());
        session.setAttribute("recallchekEnabled", company.getEnabledServices().contains("recallchek"));
        session.setAttribute("warrantyEnabled", company.getEnabledServices().contains("limitedWarranty"));
        session.setAttribute("simpleWarrantyEnabled", company.getOneYearWarrantyPreferences().isOffer1YearWarranty());
        session.setAttribute("termiteEnabled", company.getEnabledServices().contains("termiteProtection"));
        session.setAttribute("sewerGuardEnabled", company.getEnabledServices().contains("sewerGuard"));
        session.setAttribute("moldSafeEnabled", company.getEnabledServices().contains("moldSafe"));
        session.setAttribute("topEnabled", company.getTopProgram());
        session.setAttribute("fpfsEnabled", company.isFpfs());
        session.setAttribute("alarmInspectionEnabled", company.getAlarmInspectionCertification() != null);
        session.setAttribute("distributor", company.isDistributor());
        session.setAttribute("dealer", BillableGroup.AccountType.DEALER.equals(company.getAccountType()));
        session.setAttribute("allowUnlinkedAgentModification", CompanyUtility.allowUnlinkedAgentModification(pi, company.getId()));
        session.setAttribute("companyPrefs", company.getCompanyPreferences().getPreferences());
        // Stored only when true, so code reading it must treat a missing attribute as no valid
        // payment.
        if (validPayment) {
            session.setAttribute("validPayment", validPayment);
        }
        // Environmental testing specialists never get the flag. Removing it in the else branch
        // means a later reload clears the flag once the terms have been accepted.
        if (! (BillableGroup.TermsStatus.ACCEPTED.equals(company.getTermsState())) && ! (BillableGroup.AccountType.ENVIRONMENTAL_TESTING_SPECIALIST.equals(company.getAccountType())) ) {
            session.setAttribute("termsNotAccepted", true);
        } else {
            session.removeAttribute("termsNotAccepted");
        }
    }

    /**
     * Starts from true. Check payment, a nonzero billedBy or a new leads program return false at
     * once. An alarm-only company with none of the three listed services gets false. Otherwise the
     * product counts are checked in order, and the chain stops at the first product that has sales
     * and an expired trial.
     */
    private boolean requiresCard(BillableGroup company, PersistenceInterface pi) {
        boolean requiresCard = true;
        TrialPeriod trialPeriod = company.getTrialPeriod();
        // if the company pays by check, or is billed by someone else, or has a new leads program, no CIM record is needed
        if (company.getBillingSettings().isPaysByCheck() || company.getBillingSettings().getBilledBy() != 0 || company.getNewLeadsProgram() != null) {
            return false;
        }
        // if the company has done only alarm inspections, and has not enabled another product, no CIM record is needed
        if (company.getAlarmInspectionCertification() != null
                && !company.getEnabledServices().contains("recallchek")
                && !company.getEnabledServices().contains("limitedWarranty")
                && !company.getEnabledServices().contains("termiteProtection")) {
            requiresCard = false;
        }
        // if the company has any 90-day Warranties sold and the trial has expired, a CIM record is required
        else if (DatabaseRoutines.get90DayWarrantiesCount(pi, company.getId()) != 0 && InvoiceUtility.isTrialExpired(trialPeriod.getLimitedWarrantyStartDate(), trialPeriod.getLimitedWarrantyDuration())) {
            requiresCard = true;
        }
        // if the company has any RecallCheks sold and the trial has expired, a CIM record is required
        else if (DatabaseRoutines.getRecallCheksCount(pi, company.getId()) != 0 && InvoiceUtility.isTrialExpired(trialPeriod.getRecallChekStartDate(), trialPeriod.getRecallChekDuration())) {
            requiresCard = true;
        }
        // if the company has any termite protections sold and the trial has expired, then a CIM record is required
        else if (DatabaseRoutines.getTermitesCount(pi, company.getId()) != 0 && InvoiceUtility.isTrialExpired(trialPeriod.getTermiteStartDate(), trialPeriod.getTermiteDuration())) {
            requiresCard = true;
        }
        return requiresCard;
    }

    private void setInspectorAttributes(HttpServletRequest request, HttpSession session, PersistenceInterface pi) {
        String user = request.getRemoteUser();
        Inspector inspector = DatabaseRoutines.getInspectorByUserName(pi, user);
        // A user with no inspector record gets no inspector attributes, and the reload still
        // completes.
        if (inspector == null) {
            return;
        }

        session.setAttribute("inspector", inspector.getId());
        session.setAttribute("inspectorLimitSearchResults", inspector.isLimitSearch());
    }

    private void setAgentAttributes(HttpServletRequest request, HttpSession session, PersistenceInterface pi) {
        String user = request.getRemoteUser();
        Long agentId = DatabaseRoutines.getAgentByUser(pi, user);
        Agent agent = null;
        RegisteredAgent registeredAgent = null;

        // A zero id means no Agent row was found, so the id is looked up among registered agents
        // instead, with a native SQL query on the username.
        if (agentId == 0) {
            // The native query returns numeric ids as BigInteger, which is why each one is
            // converted with longValue.
            List<BigInteger> results = pi.getSession().createSQLQuery("select ra.id from registeredagent ra inner join users u on u.id = ra.user_id where u.username = :username").setParameter("username", user).list();

            // The first id is taken. An empty result throws IndexOutOfBoundsException, which
            // leaves doFilter after pi is closed and before the timestamp is written.
            agentId = results.get(0).longValue();

            registeredAgent = DatabaseRoutines.getObjectById(pi, agentId, RegisteredAgent.class);

            // The same AgentUtility call is made with either a registered agent or a plain agent,
            // depending on the branch taken.
            AgentUtility.setSessionVariables(session, registeredAgent);
        } else {
            agent = DatabaseRoutines.getObjectById(pi, agentId, Agent.class);

            AgentUtility.setSessionVariables(session, agent);
        }
    }

    private void setConsumerAttributes(HttpSession session, PersistenceInterface pi, long userId) {
        // The product ids are looked up by user id for two product types and stored as they are
        // returned.
        long rcId = DatabaseRoutines.getProductIdByUser(pi, userId, RecallChek.class);
        long horId = DatabaseRoutines.getProductIdByUser(pi, userId, HomeOwnersResource.class);

        log.info("Setting Consumer Attributes in Session - " + session);

        // This writes USER_ID again with the id doFilter passed in from the same user record.
        session.setAttribute(ISGServletConstants.USER_ID, userId);
        session.setAttribute("homeOwnersResource", horId);
        session.setAttribute("recallchek", rcId);
    }

    private void setFranchisorAttributes(HttpServletRequest request, HttpSession session, PersistenceInterface pi) {
        String user = request.getRemoteUser();
        long franchisorId = DatabaseRoutines.getFranchisorIdByUser(pi, user);

        // The franchisor id is stored under the plain key "id".
        session.setAttribute("id", franchisorId);
    }
    
    private void setExtendedServiceAccountAttributes(HttpServletRequest request, HttpSession session, PersistenceInterface pi) {
        String user = request.getRemoteUser();
        List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
        long accountId = 0;
        
        constraints.add(new SearchCriteria("user", "user", SearchCriteria.searchTypes.ALIAS));
        constraints.add(new SearchCriteria("user.userName", user, SearchCriteria.searchTypes.EQUALITY));
        // The projection makes the result list hold account ids rather than whole entities.
        constraints.add(new SearchCriteria("id", user, SearchCriteria.searchTypes.PROJECTION));
        
        // look up the id of the account belonging to the user
        accountId = (Long)pi.searchClassByCriteria(ExtendedServiceAccount.class, constraints).get(0);
        
        session.setAttribute("customerId", accountId);
    }
}
