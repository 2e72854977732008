/*
 * Shows and saves an edit form for the agent whose id is stored in the session, reusing the form
 * page and helpers inherited from AddAgent. doGet loads the agent and its company and fills a
 * three-slot condition array: the active flag, whether the company offers the one-year warranty,
 * and whether the user has an employee role. It then forwards to the shared JSP. doPost validates
 * the posted values against the same array, rejects an email held by a different agent, and copies
 * the fields onto the stored agent, updating or creating its login user. getPossibleElements reads
 * the array by position, so the slot order must stay the same in all three methods.
 */
package net.telrenor.servlets.inspectors.agents;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.export.BAMDashboardAPI;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.recallchek.Agent;
import net.telrenor.servlets.recallchek.ServletConstants;
import net.telrenor.servlets.recallchek.ServletUtility;
import net.telrenor.users.User;
import net.telrenor.util.AgentUtility;
import net.telrenor.util.DatabaseRoutines;
import net.rws.common.html.CheckBox;
import net.rws.common.html.DatePicker;
import net.rws.common.html.Element;
import net.rws.common.html.Hidden;
import net.rws.common.html.Input;
import net.rws.common.html.Script;
import net.rws.common.html.Submit;
import net.rws.common.html.Text;

import org.apache.log4j.Logger;

public class UpdateAgent extends net.telrenor.servlets.inspectors.agents.AddAgent {
	private static final long serialVersionUID = 2507930063997098757L;
	private static Logger log = Logger.getLogger(UpdateAgent.class);
	public static final String IS_ACTIVE = "isActive";
	public static final String EMPLOYEE_FORM_ACTION = "/isg/employees/agents/UpdateAgent";
	private static final String FORM_NAME = "updateAgent";
	private static final String HEADING = "Update Agent";

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		HttpSession session = request.getSession();
		// Both ids come from session attributes stored as Long; a missing attribute becomes 0, and
		// an agentId of 0 ends the request below without forwarding anywhere.
		long agentId = session.getAttribute("agentId") == null ? 0 : (Long) session.getAttribute("agentId");
		long companyId = session.getAttribute("companyId") != null ? (Long) session.getAttribute("companyId") : 0;
		// Slot 0 holds the active flag, slot 1 the warranty offer and slot 2 the employee flag;
		// getPossibleElements casts each slot to Boolean by this position.
		Object inputConditions[] = new Object[3];
		boolean isEmployee = ServletConstants.EMPLOYEE_ROLES.contains(ServletUtility.getUserRole(request));

		if (agentId == 0) {
			return;
		}

		PersistenceInterface pi = null;
		try {
			pi = new PersistenceInterface();
			Agent agent = DatabaseRoutines.getObjectById(pi, agentId, Agent.class);
			BillableGroup company = DatabaseRoutines.getObjectById(pi, companyId, BillableGroup.class);
			// When no company is found, for example when companyId is 0, the warranty counts as
			// offered, so the Market Simple Warranty checkbox is shown.
			boolean offers1YearWarranty = company != null ? company.getOneYearWarrantyPreferences().isOffer1YearWarranty() : true;
			// Only an agent with a username has a login; the first User the name lookup returns
			// supplies the stored password.
			if (agent.getUserName() != null) {
				User user = pi.getUserByName(agent.getUserName()).get(0);
				agent.setPassword(user.getPassword());
			}
			inputConditions[0] = agent.isActive();
			inputConditions[1] = offers1YearWarranty;
			inputConditions[2] = isEmployee;
			setInputsAttribute(request, inputConditions);
			// The overridden getFormValues adds the active flag and the current username as
			// oldUser, and blanks both password fields.
			setValuesAttribute(request, getFormValues(null, agent, request));
			setRequiredAttributes(request, inputConditions, request.getRequestURI(), FORM_NAME, HEADING);
		} finally {
			if (pi != null) {
				pi.close();
			}
		}
		request.setAttribute("onLoad", getOnload(isEmployee));
		// Edit and add share the same JSP; the request attributes set above decide which controls,
		// values and heading it renders.
		request.getRequestDispatcher("/isg/inspectors/agents/AddAgent.fjsp").forward(request, response);
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		HttpSession session = request.getSession();
		Map<String, String> errors = new HashMap<String, String>();
		Map<String, Object> values = getValuesMap(request, errors);
		// Only the exact string "true" in the isActive parameter counts as active.
		boolean isActive = "true".equals(request.getParameter(IS_ACTIVE));
		long companyId = session.getAttribute("companyId") != null ? (Long) session.getAttribute("companyId") : 0;
		Object inputConditions[] = new Object[3];
		boolean isEmployee = ServletConstants.EMPLOYEE_ROLES.contains(ServletUtility.getUserRole(request));

		// An agent with a username counts as active
		isActive = isActive || ((request.getParameter(USERNAME) != null) && (request.getParameter(USERNAME).length() > 0));
		inputConditions[0] = isActive;
		// During validation the warranty is assumed to be offered; the company's real setting
		// replaces it only on the no-error path, so a form redrawn after a validation error always
		// shows the checkbox.
		inputConditions[1] = true;
		inputConditions[2] = isEmployee;
		errors.putAll(validateInput(values, inputConditions));
		// The form shows no password, so an agent with a login keeps the stored one when both fields are left blank.
		if (values.get(PASSWORD) == null && values.get(CONFIRM_PASSWORD) == null && session.getAttribute("agentId") != null) {
			PersistenceInterface pi = new PersistenceInterface();
			try {
				// The stored agent's active flag decides this, not the posted one, so an inactive
				// agent that is being given a username still needs both password fields.
				if (DatabaseRoutines.getObjectById(pi, (Long) session.getAttribute("agentId"), Agent.class).isActive()) {
					errors.remove(PASSWORD);
					errors.remove(CONFIRM_PASSWORD);
				}
			} finally {
				pi.close();
			}
		}

		// Nothing is loaded or changed unless validation left no errors; otherwise the form is
		// redrawn with the posted values and the error map.
		if (errors.size() == 0) {
			PersistenceInterface pi = null;
			try {
				pi = new PersistenceInterface();
				long agentId = session.getAttribute("agentId") == null ? 0 : (Long) session.getAttribute("agentId");
				// A missing agentId returns without forwarding, so no page is rendered.
				if (agentId == 0) {
					return;
				}
				String agentEmail = (String) values.get(EMAIL);
				Agent existingAgent = DatabaseRoutines.getObjectById(pi, agentId, Agent.class);
				BillableGroup company = DatabaseRoutines.getObjectById(pi, companyId, BillableGroup.class);
				boolean offers1YearWarranty = company != null ? company.getOneYearWarrantyPreferences().isOffer1YearWarranty() : true;
				inputConditions[1] = offers1YearWarranty;
				// The variable is reused for the email lookup, and a null email skips the lookup.
				// For example, if agent 5 submits an email held by agent 9, an error is recorded;
				// if the email belongs to agent 5 or to no one, the update goes ahead.
				existingAgent = agentEmail == null ? null : DatabaseRoutines.getAgentByEmail(pi, (String) values.get(EMAIL));
				if ((existingAgent != null) && (existingAgent.getId() != agentId)) {
					errors.put(EMAIL, "Another agent already exists with this email address");
				} else {
					Agent updatedAgent = getAgent(values);
					// The agent is fetched again because the email lookup above replaced the
					// earlier reference.
					existingAgent = DatabaseRoutines.getObjectById(pi, agentId, Agent.class);
					// The changed fields are computed before copyAgentInfo overwrites the stored
					// agent; computed afterwards, the comparison would see the new values on both
					// sides.
					Agent changedAgent = AgentUtility.getAgentChangeFields(existingAgent, updatedAgent);
					log.info("Agent " + agentId + " updated by " + request.getRemoteUser());
					copyAgentInfo(existingAgent, updatedAgent, offers1YearWarranty, pi);
					// The form is redrawn from the updated stored agent, so it shows saved data
					// with blank password fields rather than the raw post.
					values = getFormValues(null, existingAgent, request);
					// The dashboard receives both the changed-field agent and the full updated
					// agent, keyed by the agent's signup company.
					BAMDashboardAPI.addUpdateAgent(changedAgent, existingAgent, null, null, existingAgent.getSignupCompanyId());
					request.setAttribute("message", "Agent info updated");
				}
			} finally {
				if (pi != null) {
					pi.close();
				}
			}
		}
		// This runs on both the error path and the success path, so the page is always rebuilt
		// with the current conditions.
		setInputsAttribute(request, inputConditions);
		setRequiredAttributes(request, inputConditions, request.getRequestURI(), FORM_NAME, HEADING);
		setValuesAttribute(request, values);
		request.setAttribute("error", errors);
		request.setAttribute("onLoad", getOnload(isEmployee));
		request.getRequestDispatcher("/isg/inspectors/agents/AddAgent.fjsp").forward(request, response);
	}

	/**
	 * Passwords are always blanked so that no stored password is written into the form; oldUser
	 * records the username the form was built with.
	 */
	@Override
	protected Map<String, Object> getFormValues(Class clazz, Object object, HttpServletRequest request) {
		Agent agent = (Agent) object;
		Map<String, Object> values = super.getFormValues(clazz, object, request);
		values.put(IS_ACTIVE, agent.isActive());
		values.put("oldUser", agent.getUserName());
		values.put(PASSWORD, "");
		values.put(CONFIRM_PASSWORD, "");
		return values;
	}
	

	/**
	 * Copies each editable field from the agent built from the form onto the stored agent, then
	 * brings the linked login user in line with it.
	 */
	private void copyAgentInfo(Agent existingAgent, Agent updatedAgent, boolean offers1YearWarranty, PersistenceInterface pi) {
		existingAgent.setAddress(updatedAgent.getAddress());
		existingAgent.setCity(updatedAgent.getCity());
		existingAgent.setCompanyName(updatedAgent.getCompanyName());
		existingAgent.setFirstName(updatedAgent.getFirstName());
		existingAgent.setLastName(updatedAgent.getLastName());
		existingAgent.setPhoneNumber(updatedAgent.getPhoneNumber());
		existingAgent.setPrimaryEmail(updatedAgent.getPrimaryEmail());
		existingAgent.setState(updatedAgent.getState());
		existingAgent.setWebsite(updatedAgent.getWebsite());
		existingAgent.setZipcode(updatedAgent.getZipcode());
		existingAgent.setReceiveMonthlySample(updatedAgent.isReceiveMonthlySample());
		existingAgent.setExcludeFromLeadsProgram(updatedAgent.isExcludeFromLeadsProgram());
		existingAgent.setExcludeFromNxtSellersOffer(updatedAgent.isExcludeFromNxtSellersOffer());
		existingAgent.setReceiveNewRecallAlerts(updatedAgent.isReceiveNewRecallAlerts());
		existingAgent.setConciergeStatus(updatedAgent.getConciergeStatus());
		existingAgent.setReceiveRecallChekReports(updatedAgent.isReceiveRecallChekReports());
		existingAgent.setRcReportDelay(updatedAgent.getRcReportDelay());
		existingAgent.setExcludeFromExtendedServiceOffers(updatedAgent.isExcludeFromExtendedServiceOffers());
		existingAgent.setCpeCertificationDate(updatedAgent.getCpeCertificationDate());
		// The concierge services collection is cleared and refilled in place, so the stored agent
		// keeps the same collection object.
		existingAgent.getConciergeServices().clear();
		existingAgent.getConciergeServices().addAll(updatedAgent.getConciergeServices());
		// When the company does not offer the warranty, the stored Market Simple Warranty setting
		// is left as it was.
		if (offers1YearWarranty) {
			existingAgent.setMarketSimpleWarranty(updatedAgent.isMarketSimpleWarranty());
		}

		// An active agent's user is looked up by its current username, and the stored password is
		// copied onto the agent before it is compared.
		if (existingAgent.isActive()) {
			User user = pi.getUserByName(existingAgent.getUserName()).get(0);
			existingAgent.setPassword(user.getPassword());

			// A null posted password, which happens when both fields were left blank and the
			// errors were dropped, keeps the existing password; a different one replaces it on
			// both the user and the agent.
			if (updatedAgent.getPassword() != null && !existingAgent.getPassword().equals(updatedAgent.getPassword())) {
				user.setPassword(updatedAgent.getPassword());
				existingAgent.setPassword(updatedAgent.getPassword());
			}
			// A changed username renames the existing User rather than creating a new one.
			if (!existingAgent.getUserName().equals(updatedAgent.getUserName())) {
				user.setUserName(updatedAgent.getUserName());
				existingAgent.setUserName(updatedAgent.getUserName());
			}
		} else {
			// Inactive agent given a username: create a login and activate it
			if (updatedAgent.getUserName() != null) {
				User user = new User();

				user.setUserName(updatedAgent.getUserName());
				user.setPassword(updatedAgent.getPassword());
				user.setRole("agent");
				existingAgent.setUserName(updatedAgent.getUserName());
				existingAgent.setPassword(updatedAgent.getPassword());
				existingAgent.setActive(true);
				pi.save(user);
			}
		}
	}

	@Override
	protected List<Element> getPossibleElements(Object inputConditions) {
		List<Element> inputs = new ArrayList<Element>();
		Object conditionsArray[] = (Object[]) inputConditions;
		boolean isActive = (Boolean) conditionsArray[0];
		boolean isOffer1YearWarranty = (Boolean) conditionsArray[1];
		boolean isEmployee = (Boolean) conditionsArray[2];
		Script anyTime = new Script();
		Script jQuery = new Script();
		// Both scripts are added first, ahead of every control, so they load before the form's
		// fields.
		jQuery.getAttributes().put("src", "/javascript/jQuery.js");
		anyTime.getAttributes().put("src", "/javascript/anytimec.js?1");

		inputs.add(jQuery);
		inputs.add(anyTime);
		// The hidden oldUser and isActive fields carry the values set by getFormValues back with
		// the post; doPost reads IS_ACTIVE from the request.
		inputs.add(new Hidden("oldUser", "", false, Input.Validation.STRING, "", ""));
		inputs.add(new Hidden(IS_ACTIVE, "", false, Input.Validation.BOOLEAN, "", ""));
		inputs.add(new Text(FIRST_NAME, "First Name:", isActive, Input.Validation.STRING, "*First Name Required", "", 30));
		inputs.add(new Text(LAST_NAME, "Last Name:", isActive, Input.Validation.STRING, "*Last Name Required", "", 30));
		inputs.add(new Text(COMPANY_NAME, "Company Name:", isActive, Input.Validation.STRING, "*Company Name Required", "", 30));
		inputs.add(new Text(PHONE, "Phone Number:", isActive, Input.Validation.PHONE, "*Phone Number Required", "*Phone number required in DDD-DDD-DDDD format", 30));
		inputs.add(new Text(EMAIL, "Email:", isActive, Input.Validation.STRING, "*Email Required", "*Email Required in XXX@XXX.XXX format", 30));
		inputs.add(new Text(STREET, "Office Street Address:", isActive, Input.Validation.STRING, "*Office street address", "", 30));
		inputs.add(new Text(CITY, "Office City:", isActive, Input.Validation.STRING, "*Office City Required", "", 30));
		inputs.add(new Text(STATE, "Office State:", isActive, Input.Validation.STRING, "*Office State Required", "", 30));
		Input input = new Text(ZIP, "Office Zipcode:", isActive, Input.Validation.STRING, "*Office Zipcode Required", "", 30);
		inputs.add(input);
		inputs.add(new Text(WEBSITE, "Website:", false, Input.Validation.STRING, "*Website Required", "", 30));
		inputs.add(new CheckBox(RECEIVE_MONTHLY_SAMPLE, "Send Monthly RecallTrak Sample:"));
		inputs.add(new CheckBox(EXCLUDE_FROM_LEADS_PROGRAM, "Exclude From Leads Program:"));
		inputs.add(new CheckBox(EXCLUDE_FROM_NXT_SELLERS_OFFER, "Exclude from NXT Sellers Offer:"));
		// Employees get editable controls for certification, extended offers and RecallChek
		// reports; everyone else gets hidden fields under the same names, so the post still
		// carries each of these fields.
		if (isEmployee) {
			inputs.add(new DatePicker(CPE_CERTIFICATION_DATE, "CPE Certification Date: ", false, "", ""));
			inputs.add(new CheckBox(EXCLUDE_FROM_EXTENDED_SERVICE_OFFERS, "Exclude from Extended Service Offers: "));
			inputs.add(new CheckBox(RECEIVE_RC_REPORT, "Receive RecallChek Reports:"));
			input = new Text(RC_REPORT_DELAY, "Delay RecallChek Report:", false, Input.Validation.INTEGER, "", "");
			input.getAttributes().put("style", "width: 75px");
			inputs.add(input);
		}else{
			inputs.add(new Hidden(CPE_CERTIFICATION_DATE, "", false, Input.Validation.STRING, "", ""));
			inputs.add(new Hidden(EXCLUDE_FROM_EXTENDED_SERVICE_OFFERS, "", false, "", ""));
			inputs.add(new Hidden(RECEIVE_RC_REPORT, "", false, "", ""));
			inputs.add(new Hidden(RC_REPORT_DELAY, "", false, Input.Validation.INTEGER, "", ""));
		}
		CheckBox offersOneYearWarrantyControl = new CheckBox(MARKET_SIMPLE_WARRANTY, "Market Simple Warranty:");
		// When the warranty is not offered, the checkbox stays in the form but loses its label and
		// is hidden by style.
		if (!isOffer1YearWarranty) {
			offersOneYearWarrantyControl.setLabel(null);
			offersOneYearWarrantyControl.getAttributes().put("style", "display:none");
		}
		inputs.add(offersOneYearWarrantyControl);
		// Each entry in Agent.CONCIERGE_SERVICES gets one checkbox, and that string serves as both
		// its name and its label.
		for (String conciergeService : Agent.CONCIERGE_SERVICES) {
			CheckBox conciergeServiceControl = new CheckBox(conciergeService, conciergeService);
			inputs.add(conciergeServiceControl);
		}
		inputs.add(getConciergeStatusSelect(isEmployee));
		inputs.add(new CheckBox(RECEIVE_NEW_RECALL_ALERTS, "Receive New Recall Alerts:"));
		inputs.add(new Text(USERNAME, "Username:", isActive, Input.Validation.STRING, "*Username Required", "", 30));
		// The password fields take the active flag like the contact fields, and validation uses
		// the PASSWORD rule.
		inputs.add(new Text(PASSWORD, "Password:", isActive, Input.Validation.PASSWORD, "*Password required", "*Password must be at least 7 characters in length", 30));
		inputs.add(new Text(CONFIRM_PASSWORD, "Confirm Password:", isActive, Input.Validation.PASSWORD, "*Confirm Password Required", "", 30));

		inputs.add(new Submit(SUBMIT_BUTTON, "Update Profile"));
		return inputs;
	}

	@Override
	protected String getFormName() {
		return FORM_NAME;
	}
}
