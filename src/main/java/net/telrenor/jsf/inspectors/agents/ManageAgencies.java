/*
 * Backs the session-scoped company admin page that lists agencies. init reads the company id from
 * the session and loads auto-complete options through a short-lived PersistenceInterface. It then
 * calls search, which builds the lazy model from the company id and the agency object held by the
 * base class as criteria. deleteAgency queues a delete trigger, removes the agency, reports the
 * outcome and hides the blockUI widget; deleteAgent passes the call on to ManageAgents.
 */
package net.telrenor.jsf.inspectors.agents;

import java.io.Serializable;

import javax.faces.application.FacesMessage;
import javax.faces.bean.ManagedBean;
import javax.faces.bean.SessionScoped;
import javax.faces.context.FacesContext;

import net.telrenor.data.recallchek.Agency;
import net.telrenor.dto.agents.AgencyDTO;
import net.telrenor.dto.agents.LazyAgency;
import net.telrenor.triggers.TriggerEventUtility;
import net.telrenor.util.DatabaseRoutines;
import net.rws.common.data.PersistenceInterface;
import net.rws.common.util.JSFUtil;

import org.primefaces.PrimeFaces;
import org.primefaces.model.LazyDataModel;

/**
 * Used by company admin edit agencies page.
 */
@ManagedBean
@SessionScoped
public class ManageAgencies extends AgencyCommon implements Serializable {
    private static final long serialVersionUID = 4154008887839077165L;

    // Data models
    private LazyDataModel<AgencyDTO> agencies;

    public void init() {
	PersistenceInterface pi = null;

	// Get needed data from session
	this.setCompanyId(JSFUtil.getSessionLongValue("companyId"));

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

    public void search() {
	// A new model is built on each call so criteria entered since the last search take effect.
	this.setAgencies(new LazyAgency(getCompanyId(), this.getAgency()));
    }

    public void deleteAgency(long agencyId) {
	PersistenceInterface pi = null;
	Agency agency = null;
	FacesMessage message = null;

	try {
	    pi = new PersistenceInterface("recalls");
	    agency = DatabaseRoutines.getObjectById(pi, agencyId, Agency.class);

	    // An unknown id yields a failure message rather than an exception.
	    if (agency != null) {
		// The trigger is queued while the agency is still loaded, before it is deleted.
		TriggerEventUtility.addDeleteAgencyTriggerEvent(pi, agency);
		pi.delete(agency);
		message = new FacesMessage("Success: Agency Deleted: " + agencyId);
	    } else
		message = new FacesMessage("Failed: Agency Not Deleted: " + agencyId);
	} finally {
	    if (pi != null)
		pi.close();
	}

	FacesContext.getCurrentInstance().addMessage(null, message);
	// Runs after the message is queued, hiding the blockUI overlay whether the delete succeeded or
	// failed.
	PrimeFaces.current().executeScript("PF('blockUI').hide()");
    }

    public void deleteAgent(long agentId) {
	ManageAgents.deleteAgent(agentId);
    }

    public LazyDataModel<AgencyDTO> getAgencies() {
	return agencies;
    }

    public void setAgencies(LazyDataModel<AgencyDTO> agencies) {
	this.agencies = agencies;
    }
}
