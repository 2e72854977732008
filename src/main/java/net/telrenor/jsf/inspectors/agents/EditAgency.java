/*
 * Backs the view-scoped page that edits one agency, selected by id. init opens a "recalls"
 * PersistenceInterface, loads the agency, and reads the company and user ids from the session. It
 * then copies the logo bytes, loads auto-complete options and builds lazy models for the agency's
 * agents and change history, closing the interface in finally. update reloads the stored agency,
 * logs field changes against the form copy, copies the editable fields, adds, replaces or removes
 * the logo, and queues an update trigger. It then calls init again so the page shows the saved
 * state; both methods look the agency up by id.
 */
package net.telrenor.jsf.inspectors.agents;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

import javax.faces.application.FacesMessage;
import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.context.FacesContext;

import net.telrenor.data.recallchek.Agency;
import net.telrenor.dto.agents.AgentDTO;
import net.telrenor.dto.agents.FieldChangeEventDTO;
import net.telrenor.dto.agents.LazyAgent;
import net.telrenor.dto.agents.LazyFieldChangeEvent;
import net.telrenor.servlets.ISGServletConstants;
import net.telrenor.triggers.TriggerEventUtility;
import net.rws.common.data.FieldChangeEvent;
import net.rws.common.data.ImageWrapper;
import net.rws.common.data.PersistenceInterface;
import net.rws.common.util.DatabaseRoutines;
import net.rws.common.util.FieldChangeEventUtility;
import net.rws.common.util.JSFUtil;

import org.apache.log4j.Logger;
import org.primefaces.model.LazyDataModel;

/**
 * Used by admin edit agency page.
 */
@ManagedBean
@ViewScoped
public class EditAgency extends AgencyCommon implements Serializable {
    private static final long serialVersionUID = 5171015218919837695L;
    private static Logger log = Logger.getLogger(EditAgency.class);

    private Long referringAgentRecordId;
    /**
     * Key of the agency being edited; init and update both load the stored Agency by this value.
     */
    private Long id;

    // Lazy data models
    private LazyDataModel<AgentDTO> agents;
    /**
     * Change history for this agency, built in init from the agency id alone.
     */
    private LazyDataModel<FieldChangeEventDTO> fieldChangeEvents;

    public void init() {
	PersistenceInterface pi = null;
	Agency agency = null;

	try {
	    pi = new PersistenceInterface("recalls");
	    agency = DatabaseRoutines.getObjectById(pi, this.getId(), Agency.class);

	    // Company and user ids come from the session rather than from the agency; update later
	    // credits userId with each recorded change.
	    this.setCompanyId(JSFUtil.getSessionLongValue("companyId"));
	    this.setUserId(JSFUtil.getSessionLongValue(ISGServletConstants.USER_ID));
	    this.setAgency(agency);

	    // When the stored agency has no logo, the bytes field is not touched, so after a logo
	    // removal it stays null on the reload that update triggers.
	    if (agency.getCompanyLogo() != null)
		this.setCompanyLogoBytes(agency.getCompanyLogo().getFileBytes());

	    // Auto-complete options are loaded through the same open interface, before finally closes
	    // it.
	    this.initializeAutoCompleteOptions(pi, this.getCompanyId());

	    // Dynamic data models
	    this.setAgents(new LazyAgent(this.getCompanyId(), this.getId()));
	    // Both lazy models are created anew on every init, so the call at the end of update
	    // replaces the model instances the page was showing.
	    this.setFieldChangeEvents(new LazyFieldChangeEvent(this.getId()));
	} finally {
	    // pi stays null only if its constructor threw; otherwise finally closes it on success and
	    // on exception alike.
	    if (pi != null)
		pi.close();
	}
    }

    public void update() {
	PersistenceInterface pi = null;

	try {
	    pi = new PersistenceInterface("recalls");
	    // The stored agency is reloaded rather than saving the form object, so only the fields
	    // copied in mergeAgency are overwritten.
	    Agency existingAgency = DatabaseRoutines.getObjectById(pi, this.getId(), Agency.class);

	    // Save field change events
	    this.saveFieldChangeEvents(pi, existingAgency, this.getAgency(), this.getUserId());

	    // This has to follow saveFieldChangeEvents: merging first would make existingAgency match
	    // the form, so the comparison would find nothing to log.
	    this.mergeAgency(existingAgency, this.getAgency());

	    // Logo
	    if (this.getCompanyLogoBytes() != null && isCompanyLogoUploaded()) {
		// With new bytes uploaded, a form agency without a logo gets a new ImageWrapper, otherwise
		// the existing wrapper's file is overwritten in place. With the bytes cleared while the
		// form still had a logo, the logo is removed. Bytes present but not uploaded leave the
		// logo unchanged.
		if (this.getAgency().getCompanyLogo() == null)
		    existingAgency.setCompanyLogo(new ImageWrapper(this.getCompanyLogoBytes(), this
			    .getCompanyLogoFileName()));
		else
		    existingAgency.getCompanyLogo().saveFile(this.getCompanyLogoBytes(), this.getCompanyLogoFileName());
	    } else if (this.getCompanyLogoBytes() == null && this.getAgency().getCompanyLogo() != null) {
		// The wrapper is captured before the reference is nulled so it can still be deleted once
		// detached from the agency.
		final ImageWrapper imageWrapper = existingAgency.getCompanyLogo();
		existingAgency.setCompanyLogo(null);
		pi.delete(imageWrapper);
	    }

	    // The trigger receives the merged entity, so it carries the new field values and logo.
	    TriggerEventUtility.addUpdateAgencyTriggerEvent(pi, existingAgency);
	} catch (IllegalAccessException | InvocationTargetException e) {
	    // A reflection failure while gathering changes shows an error naming the id and returns
	    // before init, so the form keeps the user's edits; finally still closes pi.
	    log.error(e, e);
	    FacesContext.getCurrentInstance().addMessage(null,
		    new FacesMessage(FacesMessage.SEVERITY_ERROR, "Error: Agency Not Updated: " + this.getId(), null));
	    return;
	} finally {
	    if (pi != null)
		pi.close();
	}

	// Display msg to user
	FacesContext.getCurrentInstance().addMessage(null,
		new FacesMessage("Success: Agency Updated: " + this.getId()));
	// Runs after pi is closed and reloads the agency through a new interface, refreshing the form
	// and rebuilding the lazy models.
	this.init();
    }

    /**
     * Cycles through all fields on the form and sees if they were changed and logs the results
     * 
     * @param pi
     * @param existingAgency
     * @param formAgency
     * @param userId
     * @throws InvocationTargetException
     * @throws IllegalAccessException
     */
    private void saveFieldChangeEvents(PersistenceInterface pi, Agency existingAgency, Agency formAgency, long userId)
	    throws InvocationTargetException, IllegalAccessException {
	// Gather changed fields
	List<FieldChangeEvent> fieldChangeEvents = FieldChangeEventUtility.getChangedFields(existingAgency, formAgency,
		Agency.class, existingAgency.getId(), userId, existingAgency.getId());

	FieldChangeEventUtility.saveFieldChangeEvents(pi, fieldChangeEvents);
    }

    /**
     * Only name, phone, address, city, state, zip code and website are copied; any other Agency
     * property on the form object is not carried over.
     */
    private void mergeAgency(final Agency existingAgency, final Agency formAgency) {
	existingAgency.setCompanyName(formAgency.getCompanyName());
	existingAgency.setPhoneNumber(formAgency.getPhoneNumber());
	existingAgency.setAddress(formAgency.getAddress());
	existingAgency.setAddress2(formAgency.getAddress2());
	existingAgency.setCity(formAgency.getCity());
	existingAgency.setState(formAgency.getState());
	existingAgency.setZipCode(formAgency.getZipCode());
	existingAgency.setWebsite(formAgency.getWebsite());
    }

    /**
     * Delegates to the static ManageAgents.deleteAgent, which adds its own result message and
     * hides the blockUI widget.
     */
    public void deleteAgent(long agentId) {
	ManageAgents.deleteAgent(agentId);
    }

    public Long getReferringAgentRecordId() {
	return referringAgentRecordId;
    }

    public void setReferringAgentRecordId(Long referringAgentRecordId) {
	this.referringAgentRecordId = referringAgentRecordId;
    }

    public Long getId() {
	return id;
    }

    public void setId(Long id) {
	this.id = id;
    }

    public LazyDataModel<AgentDTO> getAgents() {
	return agents;
    }

    public void setAgents(LazyDataModel<AgentDTO> agents) {
	this.agents = agents;
    }

    public LazyDataModel<FieldChangeEventDTO> getFieldChangeEvents() {
	return fieldChangeEvents;
    }

    public void setFieldChangeEvents(LazyDataModel<FieldChangeEventDTO> fieldChangeEvents) {
	this.fieldChangeEvents = fieldChangeEvents;
    }
}
