/*
 * Backs a view-scoped JSF form that registers a new agent under a chosen agency for the session's
 * company. init builds an empty agent, flags whether the requesting user has an employee role,
 * reads company and user ids from the session, clears any photo, and seeds alert and warranty
 * flags from the company's preferences. save rejects an email already used by an agent of that
 * company. Otherwise it copies the form flags onto the agent, saves and flushes it, optionally
 * sends a registration email, and records a create trigger and a signup-date change. save ends by
 * calling init and posting one message.
 */
package net.telrenor.jsf.inspectors.agents;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.Date;

import javax.faces.application.FacesMessage;
import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.context.FacesContext;

import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.recallchek.Agency;
import net.telrenor.data.recallchek.Agent;
import net.telrenor.servlets.ISGServletConstants;
import net.telrenor.servlets.recallchek.ServletConstants;
import net.telrenor.servlets.recallchek.ServletUtility;
import net.telrenor.triggers.TriggerEventUtility;
import net.telrenor.util.DatabaseRoutines;
import net.telrenor.util.EmailUtility;
import net.rws.common.FormatUtility;
import net.rws.common.data.FieldChangeEvent;
import net.rws.common.data.ImageWrapper;
import net.rws.common.util.FieldChangeEventUtility;
import net.rws.common.util.JSFUtil;

import org.apache.log4j.Logger;

@ManagedBean
@ViewScoped
public class AddAgent extends AgentCommon implements Serializable {
	private static final long serialVersionUID = 1776772200987156315L;
	private static Logger log = Logger.getLogger(AddAgent.class);
	
	private static final String SIGNUP_DATE = "signupDate";
	private long companyId;
	private long userId;
	private Long agencyId;
	private Agent agent;
	/**
	 * Set in init from the requesting user's role, by checking it against the employee role set.
	 */
	private boolean employee;
	/**
	 * Starts as true, but init overwrites it from the company's monthly-sample preference.
	 */
	private boolean receiveMonthlySample = true;
	private boolean receiveNewRecallAlerts;
	/**
	 * Copied onto the agent only when offersOneYearWarranty is true.
	 */
	private boolean marketSimpleWarranty = true;
	private boolean offersOneYearWarranty;
	private boolean excludeFromLeadsProgram;
	private boolean excludeFromNxtSellersOffer;
	/**
	 * When true, save emails the agent a registration link after a successful save. When false, it
	 * only reports the confirmation number.
	 */
	private boolean sendRegistrationEmail = true;
	
	/**
	 * Also called at the end of save. After each attempt the agent, photo, ids and the three
	 * preference-based flags are reset. agencyId, marketSimpleWarranty, both exclusion flags and
	 * sendRegistrationEmail keep their values.
	 */
	public void init() {
		setAgent(new Agent());
		setEmployee(ServletConstants.EMPLOYEE_ROLES.contains(ServletUtility.getUserRole(JSFUtil.getRequest())));
		setCompanyId(JSFUtil.getSessionLongValue("companyId"));
		setUserId(JSFUtil.getSessionLongValue(ISGServletConstants.USER_ID));
		setAgentPhotoBytes(null);
		setAgentPhotoFileName(null);
		initAgentSettings(getCompanyId());
	}
	
	/**
	 * Opens its own persistence session and copies three company preferences into the form
	 * defaults: monthly sample, new recall alerts and the one-year warranty offer.
	 */
	private void initAgentSettings(Long companyId) {
		PersistenceInterface pi = null;
		try {
			pi = new PersistenceInterface("recalls");
			BillableGroup company = DatabaseRoutines.getCompanyById(pi, companyId);
			setReceiveMonthlySample(company.getCompanyPreferences().isMonthlyRTSampleToAgents());
			setReceiveNewRecallAlerts(company.getCompanyPreferences().isNewRTRecallAlertsToAgents());
			setOffersOneYearWarranty(company.getOneYearWarrantyPreferences().isOffer1YearWarranty());
		} finally {
			if (pi != null) {
				pi.close();
			}
		}
	}

	public void save() throws IOException {
		PersistenceInterface pi = null;
		Agency agency = null;
		boolean agentExists = false;
		FacesMessage message = null;
		try {
			pi = new PersistenceInterface("recalls");
			agency = DatabaseRoutines.getObjectById(pi, getAgencyId(), Agency.class);
			// The duplicate check matches the primary email within the session's company only. On
			// a match nothing is saved and the failure message is set.
			agentExists = (DatabaseRoutines.getAgentByEmail(pi, getAgent().getPrimaryEmail(), getCompanyId()) != null);
			if (agentExists) {
				message = new FacesMessage("Failed: An agent already exists with the email address provided.");
			} else {
				BillableGroup company = DatabaseRoutines.getCompanyById(pi, getCompanyId());
				getAgent().setSignupCompanyId(company.getId());
				getAgent().setAgency(agency);
				getAgent().setReceiveMonthlySample(isReceiveMonthlySample());
				getAgent().setReceiveNewRecallAlerts(isReceiveNewRecallAlerts());
				// The marketing choice is copied only when the company offers the one-year
				// warranty. Otherwise the agent keeps whatever value it already holds.
				if (isOffersOneYearWarranty()) {
					getAgent().setMarketSimpleWarranty(isMarketSimpleWarranty());
				}
				getAgent().setExcludeFromLeadsProgram(isExcludeFromLeadsProgram());
				getAgent().setExcludeFromNxtSellersOffer(isExcludeFromNxtSellersOffer());
				if (getAgentPhotoBytes() != null) {
					getAgent().setLogo(new ImageWrapper(getAgentPhotoBytes(), getAgentPhotoFileName()));
				}
				// Because of &&, flush runs only if save returns true. If either returns false,
				// message stays null and the generic failure message is posted after init.
				if (pi.save(getAgent()) && pi.flush()) {
					if (!isSendRegistrationEmail()) {
						message = new FacesMessage("Success: Agent Created Successfully. Confirmation # " + getAgent().getId());
					} else {
						// A failed email does not undo the saved agent. The message gives the
						// confirmation number so the email can be retried or the address changed.
						if (!EmailUtility.sendAgentRegistration(JSFUtil.getRequest(), getAgent(), company)) {
							// The field agent and getAgent() refer to the same object here.
							log.error("Error sending confirmation email to agent " + agent.getId() + ". Send email to agent manually.");
							message = new FacesMessage("Failed: Registration email to " + agent.getPrimaryEmail() + " failed.  Agent has been added to the system. "
									+ "Confirmation # " + agent.getId() + ". Retry sending registration email, or update email address.");
						} else {
							message = new FacesMessage("Success: An email has been sent to " + agent.getPrimaryEmail() + " containing a link to finish the registration process. "
									+ "Confirmation # " + getAgent().getId());
						}
					}
					// Runs after any successful save and flush, whether or not the registration
					// email went out.
					TriggerEventUtility.addCreateAgentTriggerEvent(pi, getAgent());
					saveSignupDateFieldChangeEvent(pi, getUserId());
				}
			}
		} catch (IllegalAccessException | InvocationTargetException e) {
			log.error(e, e);
		} finally {
			if (pi != null) {
				pi.close();
			}
		}
		// init runs before the message is added, so the form resets on both success and failure.
		// The message text has already captured the agent's id and email.
		init();
		if (message == null) {
			message = new FacesMessage("Failed: Agent could not be created.");
		}
		FacesContext.getCurrentInstance().addMessage(null, message);
	}
	
	private void saveSignupDateFieldChangeEvent(PersistenceInterface pi, long userId) throws InvocationTargetException, IllegalAccessException {
		// Both ids are the agent's id. The new value is the agent's own signupDate rather than the
		// current time, and the old value is null.
		FieldChangeEvent fieldChangeEvent = new FieldChangeEvent(getAgent().getId(), getAgent().getId(), Agent.class, userId, new Date(), SIGNUP_DATE, null,
				FormatUtility.getDateTimeSQLString(getAgent().getSignupDate()));
		FieldChangeEventUtility.saveFieldChangeEvents(pi, Collections.singletonList(fieldChangeEvent));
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

	public Long getAgencyId() {
		return agencyId;
	}

	public void setAgencyId(Long agencyId) {
		this.agencyId = agencyId;
	}

	public Agent getAgent() {
		return agent;
	}

	public void setAgent(Agent agent) {
		this.agent = agent;
	}

	public boolean isEmployee() {
		return employee;
	}

	public void setEmployee(boolean employee) {
		this.employee = employee;
	}

	public boolean isReceiveMonthlySample() {
		return receiveMonthlySample;
	}

	public void setReceiveMonthlySample(boolean receiveMonthlySample) {
		this.receiveMonthlySample = receiveMonthlySample;
	}

	public boolean isReceiveNewRecallAlerts() {
		return receiveNewRecallAlerts;
	}

	public void setReceiveNewRecallAlerts(boolean receiveNewRecallAlerts) {
		this.receiveNewRecallAlerts = receiveNewRecallAlerts;
	}
	
	public boolean isMarketSimpleWarranty() {
		return marketSimpleWarranty;
	}

	public void setMarketSimpleWarranty(boolean marketSimpleWarranty) {
		this.marketSimpleWarranty = marketSimpleWarranty;
	}

	public boolean isOffersOneYearWarranty() {
		return offersOneYearWarranty;
	}

	public void setOffersOneYearWarranty(boolean offersOneYearWarranty) {
		this.offersOneYearWarranty = offersOneYearWarranty;
	}

	public boolean isExcludeFromLeadsProgram() {
		return excludeFromLeadsProgram;
	}

	public void setExcludeFromLeadsProgram(boolean excludeFromLeadsProgram) {
		this.excludeFromLeadsProgram = excludeFromLeadsProgram;
	}

	public boolean isExcludeFromNxtSellersOffer() {
		return excludeFromNxtSellersOffer;
	}

	public void setExcludeFromNxtSellersOffer(boolean excludeFromNxtSellersOffer) {
		this.excludeFromNxtSellersOffer = excludeFromNxtSellersOffer;
	}

	public boolean isSendRegistrationEmail() {
		return sendRegistrationEmail;
	}

	public void setSendRegistrationEmail(boolean sendRegistrationEmail) {
		this.sendRegistrationEmail = sendRegistrationEmail;
	}

}
