/*
 * Backs a view-scoped JSF form that creates one agency for the company held in the session. init
 * resets the inherited agency, logo bytes and file name, reads company and user ids from the
 * session, and loads autocomplete options through a short-lived "recalls" persistence session.
 * save attaches the company and any uploaded logo, saves and flushes the agency, and records a
 * create trigger event and a signup-date field change. It then posts a message carrying the new id
 * and calls init again, so the form starts blank.
 */
package net.telrenor.jsf.inspectors.agents;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.Date;

import javax.annotation.PostConstruct;
import javax.faces.application.FacesMessage;
import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.context.FacesContext;

import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.recallchek.Agency;
import net.telrenor.servlets.ISGServletConstants;
import net.telrenor.triggers.TriggerEventUtility;
import net.telrenor.util.DatabaseRoutines;
import net.rws.common.FormatUtility;
import net.rws.common.data.FieldChangeEvent;
import net.rws.common.data.ImageWrapper;
import net.rws.common.data.PersistenceInterface;
import net.rws.common.util.FieldChangeEventUtility;
import net.rws.common.util.JSFUtil;

import org.apache.log4j.Logger;

@ManagedBean
@ViewScoped
public class AddAgency extends AgencyCommon implements Serializable {
	private static final long serialVersionUID = 5171015218919837695L;
	private static Logger log = Logger.getLogger(AddAgency.class);
	
	/**
	 * Field name recorded on the field change event written for each new agency.
	 */
	private static final String SIGNUP_DATE = "signupDate";
	private Long referringAgentRecordId;
	
	/**
	 * Runs once after the bean is built. The persistence session exists only while the
	 * autocomplete lists are loaded, and it is closed in finally even if loading fails.
	 */
	@PostConstruct
	public void init() {
		PersistenceInterface pi = null;
		setAgency(new Agency());
		setCompanyLogoBytes(null);
		setCompanyLogoFileName(null);
		setCompanyId(JSFUtil.getSessionLongValue("companyId"));
		setUserId(JSFUtil.getSessionLongValue(ISGServletConstants.USER_ID));
		try {
			pi = new PersistenceInterface("recalls");
			initializeAutoCompleteOptions(pi, getCompanyId());
		} finally {
			if (pi != null) {
				pi.close();
			}
		}
	}
	
	public void save() {
		PersistenceInterface pi = null;
		Agency agency = getAgency();
		BillableGroup company = null;
		try {
			pi = new PersistenceInterface("recalls");
			company = DatabaseRoutines.getObjectById(pi, getCompanyId(), BillableGroup.class);
			agency.setCompany(company);
			if (getCompanyLogoBytes() != null) {
				agency.setCompanyLogo(new ImageWrapper(getCompanyLogoBytes(), getCompanyLogoFileName()));
			}
			// The agency is saved and flushed before the trigger event and the field change event
			// are written, since both refer to the saved agency.
			pi.save(agency);
			pi.flush();
			TriggerEventUtility.addCreateAgencyTriggerEvent(pi, agency);
			saveSignupDateFieldChangeEvent(pi, getUserId());
		} catch (IllegalAccessException | InvocationTargetException e) {
			log.error(e, e);
		} finally {
			if (pi != null) {
				pi.close();
			}
		}
		// The id must be read here, because init on the next line replaces the agency with a new
		// empty one.
		FacesContext.getCurrentInstance().addMessage(null, new FacesMessage("Success: Agency Created: " + agency.getId()));
		init();
	}
	
	private void saveSignupDateFieldChangeEvent(PersistenceInterface pi, long userId) throws InvocationTargetException, IllegalAccessException {
		// Both id arguments are the agency's own id. The old value is null and the new value is
		// the current time, formatted as an SQL date-time string.
		FieldChangeEvent fieldChangeEvent = 
				new FieldChangeEvent(
						getAgency().getId(), 
						getAgency().getId(), 
						Agency.class, 
						userId, 
						new Date(), 
						SIGNUP_DATE, 
						null, 
						FormatUtility.getDateTimeSQLString(new Date()));
		FieldChangeEventUtility.saveFieldChangeEvents(pi, Collections.singletonList(fieldChangeEvent));
	}

	public Long getReferringAgentRecordId() {
		return referringAgentRecordId;
	}

	public void setReferringAgentRecordId(Long referringAgentRecordId) {
		this.referringAgentRecordId = referringAgentRecordId;
	}
	
}
