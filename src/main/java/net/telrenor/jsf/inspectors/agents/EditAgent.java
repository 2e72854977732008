/*
 * Backs the view-scoped page that edits one agent, its assigned agency and its photo. init decides
 * whether the request's user role is an employee role and reads the company and user ids from the
 * session. It loads the company's one-year-warranty preference, the agency drop-down options and
 * the agent, recording the agent's current agency as both agencyId and selectedAgencyId. update
 * refuses the change when another agent in the company already has the submitted email. Otherwise
 * it reloads the stored agent, applies any agency move, logs field changes, merges the permitted
 * fields, handles the photo, queues an update trigger and re-runs init. init loads the agent by
 * agentId.
 */
package net.telrenor.jsf.inspectors.agents;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.faces.application.FacesMessage;
import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.context.FacesContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.recallchek.Agency;
import net.telrenor.data.recallchek.Agent;
import net.telrenor.dto.agents.FieldChangeEventDTO;
import net.telrenor.dto.agents.LazyFieldChangeEvent;
import net.telrenor.servlets.ISGServletConstants;
import net.telrenor.servlets.recallchek.ServletConstants;
import net.telrenor.servlets.recallchek.ServletUtility;
import net.telrenor.triggers.TriggerEventUtility;
import net.telrenor.util.DatabaseRoutines;
import net.rws.common.data.FieldChangeEvent;
import net.rws.common.data.ImageWrapper;
import net.rws.common.util.FieldChangeEventUtility;
import net.rws.common.util.JSFUtil;

import org.apache.log4j.Logger;
import org.primefaces.model.LazyDataModel;

/**
 * Used by admin edit agent page.
 */
@ManagedBean
@ViewScoped
public class EditAgent extends AgentCommon implements Serializable {
    private static final long serialVersionUID = -5645777549220011281L;
    private static Logger log = Logger.getLogger(EditAgent.class);

    /**
     * Field name written into the hand-built change event for an agency move, since that move is
     * detected by comparing agencyId with selectedAgencyId.
     */
    private static final String AGENCY_ID = "agencyId";

    /**
     * Session company; it scopes the agency drop-down and the duplicate-email lookup.
     */
    private long companyId;
    /**
     * Session user credited as the author of every change event written in update.
     */
    private long userId;

    // Navigation data
    private long agencyId;
    /**
     * Key of the agent loaded by init and reloaded by update.
     */
    private Long agentId;

    // Agent data
    private Agent agent;

    /**
     * Drop-down options for the agency choice, reloaded for the company on every init.
     */
    private Map<String, Long> agencies;
    /**
     * Drop-down value, while agencyId holds the agent's agency as loaded. When the two differ,
     * update moves the agent and logs the move; init sets both to the same id, so no move is
     * pending after a load.
     */
    private Long selectedAgencyId;
    /**
     * Set from the request's user role on each init; it decides whether mergeAgent copies the
     * report and certification fields.
     */
    private boolean employee;
    /**
     * Starts as true until init reads the company preference; it decides whether mergeAgent copies
     * the simple-warranty flag.
     */
    private boolean offersOneYearWarranty = true;

    // Lazy data models
    private LazyDataModel<FieldChangeEventDTO> fieldChangeEvents;

    public void init() {
	PersistenceInterface pi = null;
	BillableGroup company = null;

	// Role membership is re-evaluated on every init, including the reload after a successful
	// update.
	this.setEmployee(ServletConstants.EMPLOYEE_ROLES.contains(ServletUtility.getUserRole(getRequest())));

	// Get company id
	this.setCompanyId(JSFUtil.getSessionLongValue("companyId"));

	// Get user id
	this.setUserId(JSFUtil.getSessionLongValue(ISGServletConstants.USER_ID));

	// Load agent and list of agencies for drop down options
	try {
	    pi = new PersistenceInterface("recalls");
	    company = DatabaseRoutines.getCompanyById(pi, companyId);
	    // The company's warranty preference replaces the default before the form is built.
	    this.setOffersOneYearWarranty(company.getOneYearWarrantyPreferences().isOffer1YearWarranty());

	    this.setAgencies(DatabaseRoutines.getAgenciesForCompany(pi, getCompanyId()));
	    // The agent is looked up by agentId; the lines below read its logo and agency, so both the
	    // agent and its agency are expected to be present.
	    this.setAgent(DatabaseRoutines.getObjectById(pi, getAgentId(), Agent.class));

	    // Photo bytes are copied only when a logo exists; otherwise the bytes field keeps its
	    // previous value.
	    if (this.getAgent().getLogo() != null)
		this.setAgentPhotoBytes(this.getAgent().getLogo().getFileBytes());

	    this.setAgencyId(this.getAgent().getAgency().getId());
	    this.setSelectedAgencyId(this.getAgent().getAgency().getId());

	    // Dynamic data models
	    this.setFieldChangeEvents(new LazyFieldChangeEvent(this.getAgent().getId()));
	} finally {
	    // pi stays null only if its constructor threw; finally closes it either way.
	    if (pi != null)
		pi.close();
	}
    }

    public void update() {
	PersistenceInterface pi = null;
	Agent existingAgentWithEmail = null;
	Agent existingAgent = null;
	Agency agency = null;
	boolean agentExists = false;
	FacesMessage message = null;

	try {
	    pi = new PersistenceInterface("recalls");

	    // Get info about agency this agent will be assigned to
	    agency = DatabaseRoutines.getObjectById(pi, getSelectedAgencyId(), Agency.class);

	    // Check if another agent exists with this email, if so, we can't update agent
	    existingAgentWithEmail = DatabaseRoutines.getAgentByEmail(pi, this.getAgent().getPrimaryEmail(),
		    this.getCompanyId());
	    // True only when an agent with this email exists and is a different agent. Re-saving an
	    // agent's own unchanged email therefore passes; for example, agent 7 submitting agent 9's
	    // email finds id 9, which is not 7, and fails.
	    agentExists = existingAgentWithEmail != null && existingAgentWithEmail.getId() != this.getAgent().getId();

	    if (agentExists) {
		// Nothing is saved, and init is skipped below, so the form keeps the rejected values.
		message = new FacesMessage("Failed: Another agent already exists with this email address");
	    } else {
		// The stored agent is reloaded so only fields merged below change. selectedAgencyId is
		// unboxed with longValue in the next check, so it must be non-null.
		existingAgent = DatabaseRoutines.getObjectById(pi, this.getAgentId(), Agent.class);

		// Check the new agency
		if (this.getSelectedAgencyId().longValue() != this.getAgencyId())
		    existingAgent.setAgency(agency);

		// Save field change events
		this.saveFieldChangeEvents(pi, existingAgent, this.getAgent(), this.getUserId());

		// Merging follows the change logging so the comparison still sees the old stored values
		// against the form values.
		this.mergeAgent(existingAgent, this.getAgent());

		// Logo
		if (this.getAgentPhotoBytes() != null && this.isAgentPhotoUploaded()) {
		    // New uploaded bytes either create a wrapper, when the form agent had no logo, or
		    // overwrite the existing file. Cleared bytes with a logo still on the form detach and
		    // delete the wrapper; bytes present but not uploaded leave the photo alone.
		    if (this.getAgent().getLogo() == null)
			existingAgent.setLogo(new ImageWrapper(this.getAgentPhotoBytes(), this.getAgentPhotoFileName()));
		    else
			existingAgent.getLogo().saveFile(this.getAgentPhotoBytes(), this.getAgentPhotoFileName());
		} else if (this.getAgentPhotoBytes() == null && this.getAgent().getLogo() != null) {
		    // Captured before nulling so the detached wrapper can still be deleted.
		    final ImageWrapper imageWrapper = existingAgent.getLogo();
		    existingAgent.setLogo(null);
		    pi.delete(imageWrapper);
		}

		message = new FacesMessage("Success: Agent info updated");

		// The trigger gets the merged agent, including any agency move.
		TriggerEventUtility.addUpdateAgentTriggerEvent(pi, existingAgent);
	    }
	} catch (IllegalAccessException | InvocationTargetException e) {
	    // After a reflection failure agentExists is still false, so init below reloads the agent
	    // from the database and the user's unsaved edits are replaced.
	    log.error(e, e);
	    message = new FacesMessage("Failed: Agent info could not be updated");
	} finally {
	    if (pi != null)
		pi.close();
	}

	// If we changed the email address it would load new agent results
	// If we changed agencies the agent info changed
	if (!agentExists)
	    this.init();

	// Display message to user
	FacesContext.getCurrentInstance().addMessage(null, message);
    }

    /**
     * Names, phone, email, website and the mailing and offer flags are always copied. The
     * simple-warranty flag is copied only when the company offers the one-year warranty, and the
     * report, delay, extended-service and certification fields only when the current user is an
     * employee. Otherwise the stored values are kept.
     */
    private void mergeAgent(final Agent existingAgent, final Agent formAgent) {
	existingAgent.setFirstName(formAgent.getFirstName());
	existingAgent.setLastName(formAgent.getLastName());
	existingAgent.setPhoneNumber(formAgent.getPhoneNumber());
	existingAgent.setPrimaryEmail(formAgent.getPrimaryEmail());
	existingAgent.setWebsite(formAgent.getWebsite());
	existingAgent.setReceiveMonthlySample(formAgent.isReceiveMonthlySample());
	existingAgent.setExcludeFromLeadsProgram(formAgent.isExcludeFromLeadsProgram());
	existingAgent.setExcludeFromNxtSellersOffer(formAgent.isExcludeFromNxtSellersOffer());
	existingAgent.setReceiveNewRecallAlerts(formAgent.isReceiveNewRecallAlerts());

	if (isOffersOneYearWarranty()) {
	    existingAgent.setMarketSimpleWarranty(formAgent.isMarketSimpleWarranty());
	}
	if (this.isEmployee()) {
	    existingAgent.setReceiveRecallChekReports(formAgent.isReceiveRecallChekReports());
	    existingAgent.setRcReportDelay(formAgent.getRcReportDelay());
	    existingAgent.setExcludeFromExtendedServiceOffers(formAgent.isExcludeFromExtendedServiceOffers());
	    existingAgent.setCpeCertificationDate(formAgent.getCpeCertificationDate());
	}
    }

    /**
     * Cycles through all fields on the form and sees if they were changed and logs the results
     * 
     * @param pi
     * @param existingAgent
     * @param formAgent
     * @param userId
     * @throws InvocationTargetException
     * @throws IllegalAccessException
     */
    private void saveFieldChangeEvents(PersistenceInterface pi, Agent existingAgent, Agent formAgent, long userId)
	    throws InvocationTargetException, IllegalAccessException {
	// Gather changed fields
	List<FieldChangeEvent> fieldChangeEvents = FieldChangeEventUtility.getChangedFields(existingAgent, formAgent,
		Agent.class, existingAgent.getId(), userId, existingAgent.getId());

	// Check if we changed the agency
	if (this.getSelectedAgencyId().longValue() != this.getAgencyId())
	    fieldChangeEvents.add(new FieldChangeEvent(existingAgent.getId(), existingAgent.getId(), Agent.class, userId,
		    new Date(), EditAgent.AGENCY_ID, String.valueOf(this.getAgencyId()), String.valueOf(this
			    .getSelectedAgencyId())));

	// An agency move is appended as one extra event named agencyId, with old and new ids as
	// strings, for example "12" to "15". All events are then saved together.
	FieldChangeEventUtility.saveFieldChangeEvents(pi, fieldChangeEvents);
    }

    /**
     * getSession(false) returns null instead of creating a session when none exists.
     */
    public static HttpSession getSession() {
	return (HttpSession) FacesContext.getCurrentInstance().getExternalContext().getSession(false);
    }

    /**
     * Supplies the current servlet request, from which init reads the user role.
     */
    public static HttpServletRequest getRequest() {
	return (HttpServletRequest) FacesContext.getCurrentInstance().getExternalContext().getRequest();
    }

    public long getCompanyId() {
	return companyId;
    }

    public void setCompanyId(long companyId) {
	this.companyId = companyId;
    }

    public long getUserId() {
	return userId;
    }

    public void setUserId(long userId) {
	this.userId = userId;
    }

    public long getAgencyId() {
	return agencyId;
    }

    public void setAgencyId(long agencyId) {
	this.agencyId = agencyId;
    }

    public Long getAgentId() {
	return agentId;
    }

    public void setAgentId(Long agentId) {
	this.agentId = agentId;
    }

    public Agent getAgent() {
	return agent;
    }

    public void setAgent(Agent agent) {
	this.agent = agent;
    }

    public Map<String, Long> getAgencies() {
	return agencies;
    }

    public void setAgencies(Map<String, Long> agencies) {
	this.agencies = agencies;
    }

    public Long getSelectedAgencyId() {
	return selectedAgencyId;
    }

    public void setSelectedAgencyId(Long selectedAgencyId) {
	this.selectedAgencyId = selectedAgencyId;
    }

    public boolean isEmployee() {
	return employee;
    }

    public void setEmployee(boolean employee) {
	this.employee = employee;
    }

    public boolean isOffersOneYearWarranty() {
	return offersOneYearWarranty;
    }

    public void setOffersOneYearWarranty(boolean offersOneYearWarranty) {
	this.offersOneYearWarranty = offersOneYearWarranty;
    }

    public LazyDataModel<FieldChangeEventDTO> getFieldChangeEvents() {
	return fieldChangeEvents;
    }

    public void setFieldChangeEvents(LazyDataModel<FieldChangeEventDTO> fieldChangeEvents) {
	this.fieldChangeEvents = fieldChangeEvents;
    }
}
