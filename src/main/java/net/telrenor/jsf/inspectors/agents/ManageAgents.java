/*
 * Backs the session-scoped page that searches a company's agents, and provides the static
 * deleteAgent shared with the agency pages. init reads the company id and resets agencyInfo to an
 * empty Agency used as agency-side criteria. It loads distinct company names and addresses for
 * auto-complete and builds the lazy agent model through search. The completion methods filter
 * those cached lists by case-insensitive prefix; search rebuilds the model from the name, email
 * and agencyInfo criteria.
 */
package net.telrenor.jsf.inspectors.agents;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.faces.application.FacesMessage;
import javax.faces.bean.ManagedBean;
import javax.faces.bean.SessionScoped;
import javax.faces.context.FacesContext;

import net.telrenor.data.recallchek.Agency;
import net.telrenor.data.recallchek.Agent;
import net.telrenor.dto.agents.AgentDTO;
import net.telrenor.dto.agents.LazyAgent;
import net.telrenor.triggers.TriggerEventUtility;
import net.telrenor.util.DatabaseRoutines;
import net.rws.common.ValidationUtility;
import net.rws.common.data.PersistenceInterface;
import net.rws.common.util.JSFUtil;

import org.primefaces.PrimeFaces;
import org.primefaces.model.LazyDataModel;

/**
 * Used by company admin view agents page.
 */
@ManagedBean
@SessionScoped
public class ManageAgents implements Serializable {
    private static final long serialVersionUID = -5645777549220011291L;

    // Data models
    private LazyDataModel<AgentDTO> agents;

    /**
     * Session company; it scopes both the auto-complete query and the agent search.
     */
    private Long companyId;
    private List<String> companyNames;
    private List<String> addresses;
    private String firstName;
    private String lastName;
    private String email;
    /**
     * Agency-side search criteria; init replaces it with an empty Agency, clearing any values left
     * from earlier searches in this session.
     */
    private Agency agencyInfo;

    public void init() {
	PersistenceInterface pi = null;

	// Get needed data from session
	this.setCompanyId(JSFUtil.getSessionLongValue("companyId"));
	// Data object used for lazy model search criteria
	this.setAgencyInfo(new Agency());

	try {
	    pi = new PersistenceInterface("recalls");
	    initializeAutoCompleteOptions(pi, getCompanyId());

	    // Lazy data model
	    this.search();
	} finally {
	    if (pi != null)
		pi.close();
	}
    }

    /**
     * Load options for auto complete inputs
     * 
     * @param pi
     * @param companyId
     */
    private void initializeAutoCompleteOptions(PersistenceInterface pi, Long companyId) {
	// Get possible options
	String query = "select companyname, address from agency where company_id=" + companyId;
	// Each list holds distinct trimmed values, in the order the query returns them.
	List<String> companyNames = new ArrayList<String>();
	List<String> addresses = new ArrayList<String>();
	String companyName = null;
	String address = null;

	// Each row is an Object[] in select order: index 0 is the company name, index 1 the address.
	List<Object[]> results = pi.getSession().createSQLQuery(query).list();
	for (Object result[] : results) {
	    companyName = (String) result[0];
	    address = (String) result[1];

	    // Values failing ValidationUtility.isValidString are skipped. Trimming happens before the
	    // duplicate check, so "Acme " and "Acme" are kept once.
	    if (ValidationUtility.isValidString(companyName) && !companyNames.contains(companyName.trim()))
		companyNames.add(companyName.trim());

	    if (ValidationUtility.isValidString(address) && !addresses.contains(address.trim()))
		addresses.add(address.trim());
	}

	this.setCompanyNames(companyNames);
	this.setAddresses(addresses);
    }

    public List<String> completeCompanyName(String query) {
	return complete(this.getCompanyNames(), query);
    }

    public List<String> completeAddress(String query) {
	return complete(this.getAddresses(), query);
    }

    /**
     * Matches by case-insensitive prefix only: "ma" matches "Main St" but not "12 Main St". An
     * empty query matches every option, since every string starts with "".
     */
    private List<String> complete(List<String> options, String query) {
	List<String> completeOptions = new ArrayList<String>();

	for (String option : options)
	    if (option.toUpperCase().startsWith(query.toUpperCase()))
		completeOptions.add(option);

	return completeOptions;
    }

    public void search() {
	// A new model is created per search so the current name, email and agency criteria are
	// captured.
	this.setAgents(new LazyAgent(getCompanyId(), this.getFirstName(), this.getLastName(), this.getEmail(), this
		.getAgencyInfo()));
    }

    /**
     * Static so the agency pages can call it without an instance. It reads FacesContext and
     * PrimeFaces current instances, so it must run within a faces request.
     */
    public static void deleteAgent(long agentId) {
	PersistenceInterface pi = null;
	Agent agent = null;
	FacesMessage message = null;

	try {
	    pi = new PersistenceInterface("recalls");
	    agent = DatabaseRoutines.getObjectById(pi, agentId, Agent.class);

	    if (agent != null) {
		// The trigger is queued while the agent is still loaded. The following SQL removes rows
		// whose parentid equals the agent id before the agent itself is deleted.
		TriggerEventUtility.addDeleteAgentTriggerEvent(pi, agent);
		// Remove all change events for agent
		pi.getSession().createSQLQuery("delete from fieldchangevent where parentid=" + agentId).executeUpdate();
		pi.delete(agent);
		message = new FacesMessage("Success: Agent Deleted: " + agentId);
	    } else
		message = new FacesMessage("Failed: Agent Not Deleted: " + agentId);
	} finally {
	    if (pi != null)
		pi.close();
	}

	// The message and the script are issued whether or not the agent was found, so the blockUI
	// overlay is hidden on failure too.
	FacesContext.getCurrentInstance().addMessage(null, message);
	PrimeFaces.current().executeScript("PF('blockUI').hide()");
    }

    public LazyDataModel<AgentDTO> getAgents() {
	return agents;
    }

    public void setAgents(LazyDataModel<AgentDTO> agents) {
	this.agents = agents;
    }

    public Long getCompanyId() {
	return companyId;
    }

    public void setCompanyId(Long companyId) {
	this.companyId = companyId;
    }

    public List<String> getCompanyNames() {
	return companyNames;
    }

    public void setCompanyNames(List<String> companyNames) {
	this.companyNames = companyNames;
    }

    public List<String> getAddresses() {
	return addresses;
    }

    public void setAddresses(List<String> addresses) {
	this.addresses = addresses;
    }

    public String getFirstName() {
	return firstName;
    }

    public void setFirstName(String firstName) {
	this.firstName = firstName;
    }

    public String getLastName() {
	return lastName;
    }

    public void setLastName(String lastName) {
	this.lastName = lastName;
    }

    public String getEmail() {
	return email;
    }

    public void setEmail(String email) {
	this.email = email;
    }

    public Agency getAgencyInfo() {
	return agencyInfo;
    }

    public void setAgencyInfo(Agency agencyInfo) {
	this.agencyInfo = agencyInfo;
    }
}
