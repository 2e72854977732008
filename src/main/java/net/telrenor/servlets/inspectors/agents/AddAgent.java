/*
 * Renders and processes a form for adding a real-estate agent under the company whose id is stored
 * in the session. GET fills the form with defaults taken from the company's preferences. POST
 * validates the submitted values, turns them into an Agent, and refuses an email that already
 * belongs to an agent. When a username is given it also saves a login User, then forwards back to
 * the same JSP with a message or errors. Both handlers build the same five-slot inputConditions
 * array, which getPossibleElements unpacks by position to decide which inputs exist, which are
 * required and which are hidden.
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
import net.telrenor.util.EmailUtility;
import net.telrenor.util.RecallUtility;
import net.rws.common.FormatUtility;
import net.rws.common.html.AutoCompleteArrays;
import net.rws.common.html.AutoCompleteText;
import net.rws.common.html.CheckBox;
import net.rws.common.html.Element;
import net.rws.common.html.Hidden;
import net.rws.common.html.Input;
import net.rws.common.html.Password;
import net.rws.common.html.Select;
import net.rws.common.html.Submit;
import net.rws.common.html.Text;
import net.rws.common.html.Zipcode;
import net.rws.common.servlets.GenericForm;

import org.apache.log4j.Logger;

public class AddAgent extends GenericForm {
	private static final long serialVersionUID = 2507930063997098757L;
	
	private static Logger log = Logger.getLogger( AddAgent.class );
	
	/**
	 * These names are the request parameter names, the keys of the values map passed between the
	 * form methods, and the element ids used by the onload and onchange scripts, so changing one
	 * must be matched in every place it is used.
	 */
	public static String FIRST_NAME = "firstName";
	public static String LAST_NAME = "lastName";
	public static String COMPANY_NAME = "companyName";
	public static String PHONE = "phonenumber";
	public static String EMAIL = "email";
	public static String STREET = "street";
	public static String CITY = "city";
	public static String STATE = "state";
	public static String ZIP = "zip";
	public static String WEBSITE = "website";
	public static String RECEIVE_RC_REPORT = "receiveRCReport";
	public static String RC_REPORT_DELAY = "rcReportDelay";
	public static String RECEIVE_MONTHLY_SAMPLE = "receiveMonthlySample";
	public static String EXCLUDE_FROM_LEADS_PROGRAM = "excludeFromLeadsProgram";
	public static String EXCLUDE_FROM_NXT_SELLERS_OFFER = "excludeFromNxtSellersOffer";
	public static String EXCLUDE_FROM_EXTENDED_SERVICE_OFFERS = "excludedFromExtendedServiceOffers";
	public static String RECEIVE_NEW_RECALL_ALERTS = "receiveNewRecallAlerts";
	public static String MARKET_SIMPLE_WARRANTY = "marketSimpleWarranty";
	public static String CPE_CERTIFICATION_DATE = "cpeCertificationDate";
	public static String CONCIERGE_STATUS = "conciergeStatus";
	public static String USERNAME = "username";
	public static String PASSWORD = "password";
	public static String CONFIRM_PASSWORD = "confirmPassword";
	public static String SEND_REGISTRATION_EMAIL = "sendRegistrationEmail";
	public static String SUBMIT_BUTTON = "submitButton";
	
	/**
	 * Values key holding the username the form started with; validateInput uses it to skip the
	 * availability lookup when the username is unchanged.
	 */
	public static final String OLD_USER = "oldUser";
	public static final String FORM_ACTION = "/isg/inspectors/agents/AddAgent";
	private static final String FORM_NAME = "addAgent";
	private static final String HEADING = "ADD AGENT";
	protected static final String JSP = "/isg/inspectors/agents/AddAgent.fjsp";
	
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		PersistenceInterface pi = null;
		HttpSession session = request.getSession();
		Map<String, Object> values = new HashMap<String, Object>();
		// Slot order: 0 all fields required, 1 office names, 2 office streets, 3 one-year warranty
		// offered, 4 user is an employee; getPossibleElements reads the slots by index in exactly
		// this order.
		Object[] inputConditions = new Object[5];
		
		boolean isEmployee = ServletConstants.EMPLOYEE_ROLES.contains( ServletUtility.getUserRole( request ) );
		
		try {
			pi = new PersistenceInterface();
			// Unboxing the session attribute throws NullPointerException if no companyId has been
			// stored in the session, so this servlet assumes an earlier step has set it.
			long companyId = (Long) session.getAttribute( "companyId" );
			BillableGroup company = DatabaseRoutines.getObjectById( pi, companyId, BillableGroup.class );
			// Distinct values already used by this company's agents; they feed the office-name and
			// street autocomplete lists.
			List<String> availableOffices = AgentUtility.getAgentsInfo( pi, companyId, "companyName" );
			List<String> availableStreets = AgentUtility.getAgentsInfo( pi, companyId, "address" );
			
			// Checkbox defaults are Booleans, while the hidden fields below use the strings "true"
			// and "false", matching how getAgent tests each kind.
			values.put( RECEIVE_MONTHLY_SAMPLE, company.getCompanyPreferences().isMonthlyRTSampleToAgents() );
			values.put( RECEIVE_NEW_RECALL_ALERTS, company.getCompanyPreferences().isNewRTRecallAlertsToAgents() );
			values.put( MARKET_SIMPLE_WARRANTY, true );
			values.put( RECEIVE_RC_REPORT, "true" );
			values.put( EXCLUDE_FROM_EXTENDED_SERVICE_OFFERS, "false");
			values.put( SEND_REGISTRATION_EMAIL, true );
			
			// A fresh GET asks for no username, so only the email input is required.
			inputConditions[ 0 ] = false;
			inputConditions[ 1 ] = availableOffices;
			inputConditions[ 2 ] = availableStreets;
			inputConditions[ 3 ] = company.getOneYearWarrantyPreferences().isOffer1YearWarranty();
			inputConditions[ 4 ] = isEmployee;
		} finally {
			// The persistence session is closed before the forward, so nothing rendered by the JSP
			// can load data through it.
			if( pi != null ) pi.close();
		}
		
		setValuesAttribute( request, values );
		setRequiredAttributes( request, inputConditions, FORM_ACTION, FORM_NAME, HEADING );
		setInputsAttribute( request, inputConditions );
		
		request.setAttribute( "onLoad", getOnload( isEmployee ) );
		request.getRequestDispatcher( JSP ).forward( request, response );
	}
	
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		PersistenceInterface pi = null;
		HttpSession session = request.getSession();
		Map<String, String> errors = new HashMap<String, String>();
		Map<String, Object> values = getValuesMap( request, errors );
		long companyId = (Long) session.getAttribute( "companyId" );
		// Any non-empty username turns the submission into a full account registration, which
		// makes every field required in slot 0.
		boolean addingUsername = request.getParameter( USERNAME ) != null && request.getParameter( USERNAME ).length() > 0;
		// A provisional conditions array used only by validateInput: empty autocomplete lists and
		// true for the warranty and employee slots. The real values are filled in after the
		// company is loaded.
		Object[] inputConditions = new Object[] { addingUsername, new ArrayList<String>(), new ArrayList<String>(), true, true };

		
		BillableGroup company = null;
		boolean isEmployee = ServletConstants.EMPLOYEE_ROLES.contains( ServletUtility.getUserRole( request ) );
		// Presence alone counts: an employee's unchecked box sends nothing, and non-employees
		// always submit the hidden field.
		boolean sendRegistrationEmail = request.getParameter( SEND_REGISTRATION_EMAIL ) != null;
		// Validation runs before any database write. Any error skips creating the agent, and the
		// form is redisplayed with the submitted values.
		errors.putAll( validateInput( values, inputConditions ) );
		
		try {
			pi = new PersistenceInterface();
			company = DatabaseRoutines.getObjectById( pi, companyId, BillableGroup.class );
			if( errors.size() == 0 ) {
				Agent agent = getAgent( values );
				// Email is the uniqueness key. A match puts an error on the email field instead of
				// saving.
				Agent existingAgent = DatabaseRoutines.getAgentByEmail( pi, agent.getPrimaryEmail() );
				
				if( existingAgent == null ) {
					agent.setSignupCompanyId( company.getId() );
					
					// With a username, a login User with role "agent" is saved and the agent is
					// marked active. Without one, the agent stays in the state new Agent(false)
					// gives it.
					if( addingUsername ) {
						User user = new User();
						user.setUserName( agent.getUserName() );
						user.setPassword( agent.getPassword() );
						user.setRole( "agent" );
						
						agent.setActive( true );
						pi.save( user );
					}
					
					// The success messages and the form reset run only when both the save and the
					// flush report true.
					if( pi.save( agent ) && pi.flush() ) {
						log.info( "Saving Agent" );
						// Message choice: username registrations also push the agent to the
						// dashboard API. Otherwise no email means a plain confirmation, a failed
						// email becomes an error even though the agent is already stored, and a
						// sent email reports the link.
						if( addingUsername ) {
							BAMDashboardAPI.addUpdateAgent( agent, agent, null, null, agent.getSignupCompanyId() );
							request.setAttribute( "message", "Account registerd for " + agent.getPrimaryEmail() + ".  Confirmation # " + agent.getId() );
						} else if( !sendRegistrationEmail ) {
							request.setAttribute( "message", "Agent Created Successfully. Confirmation # " + agent.getId() );
						} else if( !EmailUtility.sendAgentRegistration( request, agent, company ) ) {
							log.error( "Error sending confirmation email to agent " + agent.getId() + ".  Send email to agent manually." );
							errors.put( "error", "Registration email to " + agent.getPrimaryEmail() + " failed.  Agent has been added to the system.  Confirmation # " + agent.getId() + "  Retry sending registration email, or update email address." );
						} else {
							request.setAttribute( "message", "An email has been sent to " + agent.getPrimaryEmail() + " containing a link to finish the registration process.  Confirmation # " + agent.getId() );
						}
						// After a successful save the form is redrawn empty and in its
						// not-required state, ready for the next agent.
						addingUsername = false;
						values = new HashMap<String, Object>();
					}
				} else {
					errors.put( EMAIL, "An agent already exists with the email address provided.  Please contact us if this is in error." );
				}
			}
			
			// The autocomplete lists are reloaded after the save, so a new office name or street
			// shows up at once.
			List<String> availableOffices = AgentUtility.getAgentsInfo( pi, companyId, "companyName" );
			List<String> availableStreets = AgentUtility.getAgentsInfo( pi, companyId, "address" );
			inputConditions[ 0 ] = addingUsername;
			inputConditions[ 1 ] = availableOffices;
			inputConditions[ 2 ] = availableStreets;
			inputConditions[ 3 ] = company.getOneYearWarrantyPreferences().isOffer1YearWarranty();
			inputConditions[ 4 ] = isEmployee;
			
		} finally {
			if( pi != null ) pi.close();
		}
		
		setInputsAttribute( request, inputConditions );
		setRequiredAttributes( request, inputConditions, FORM_ACTION, FORM_NAME, HEADING );
		setValuesAttribute( request, values );
		request.setAttribute( "error", errors );
		
		request.setAttribute( "onLoad", getOnload( isEmployee ) );
		request.getRequestDispatcher( JSP ).forward( request, response );
	}
	
	/**
	 * Script run on page load. For employees it hides the concierge settings block unless the
	 * status select already reads 'Active', which covers a form redisplayed with errors. For
	 * everyone else the block is always hidden.
	 */
	protected String getOnload( boolean isEmployee ) {
		return isEmployee ? "var conciergeStatus = document.getElementById('" + CONCIERGE_STATUS + "'); if (conciergeStatus.options[conciergeStatus.selectedIndex].value != 'Active') { document.getElementById('conciergeSettings').style.display='none'; }" : "document.getElementById('conciergeSettings').style.display='none';";
	}
	
	@Override
	protected Map<String,String> validateInput( Map<String, Object> values, Object inputConditions ) {
		Map<String,String> errors = super.validateInput( values, inputConditions );
		String oldUser = (String) values.get( OLD_USER );
		String username = (String) values.get( USERNAME );
		String password = (String) values.get( PASSWORD );
		String confirmPassword = (String) values.get( CONFIRM_PASSWORD );
		
		// The lookup runs for a new username, or when the username differs from OLD_USER. An
		// unchanged username is not checked, because it would match its own record.
		if( ( oldUser != null && !oldUser.equals( username ) ) || (oldUser == null && username != null ) ) {
			PersistenceInterface pi = null;
			try {
				pi = new PersistenceInterface();
				if( !RecallUtility.isUserNameAvailable( pi, username ) ) {
					errors.put( USERNAME, "*Username already in use" );
				}
			} finally {
				if( pi != null ) pi.close();
			}
		}
		
		// The mismatch error is only added if the password field has no error yet, so a "required"
		// or length message is not overwritten. Example: "abc1234" against "abc1235" gives
		// "*Passwords must match".
		if( !errors.containsKey( PASSWORD ) && password != null && !password.equals( confirmPassword ) ) {
			errors.put( PASSWORD, "*Passwords must match" );
		}
		
		return errors;
	}
	
	/**
	 * Maps the validated values onto a new Agent. Checkbox fields are true when their key is
	 * present, whatever the value, so every missing key reads as false.
	 */
	protected Agent getAgent( Map<String, Object> values ) {
		Agent agent = new Agent( false );
		
		agent.setAddress( (String) values.get( STREET ) );
		agent.setCity( (String) values.get( CITY ) );
		agent.setCompanyName( (String) values.get( COMPANY_NAME ) );
		agent.setPrimaryEmail( (String) values.get( EMAIL ) );
		agent.setFirstName( (String) values.get( FIRST_NAME ) );
		agent.setLastName( (String) values.get( LAST_NAME ) );
		agent.setPhoneNumber( (String) values.get( PHONE ) );
		agent.setState( (String) values.get( STATE ) );
		agent.setWebsite( (String) values.get( WEBSITE ) );
		agent.setReceiveMonthlySample( values.get( RECEIVE_MONTHLY_SAMPLE ) != null );
		agent.setExcludeFromLeadsProgram( values.get( EXCLUDE_FROM_LEADS_PROGRAM ) != null );
		agent.setExcludeFromNxtSellersOffer( values.get( EXCLUDE_FROM_NXT_SELLERS_OFFER ) != null );
		agent.setReceiveNewRecallAlerts( values.get( RECEIVE_NEW_RECALL_ALERTS ) != null );
		agent.setZipcode( (String) values.get( ZIP ) );
		agent.setUserName( (String) values.get( USERNAME ) );
		agent.setPassword( (String) values.get( PASSWORD ) );
		agent.setMarketSimpleWarranty( values.containsKey( MARKET_SIMPLE_WARRANTY ) );
		agent.setConciergeStatus( (String) values.get( CONCIERGE_STATUS ) );
		agent.setReceiveRecallChekReports( values.containsKey( RECEIVE_RC_REPORT ) );
		// This hidden field holds a string, so only the exact text "true" sets the flag. "false"
		// or an absent key leaves it cleared.
		agent.setExcludeFromExtendedServiceOffers( "true".equals( values.get( EXCLUDE_FROM_EXTENDED_SERVICE_OFFERS ) ) );
		// -1 marks "no delay". Example: "3" becomes 3, and a missing key becomes -1. A present but
		// non-numeric value would throw NumberFormatException, so this relies on the field's
		// INTEGER validation.
		agent.setRcReportDelay( values.containsKey( RC_REPORT_DELAY ) ? Integer.parseInt( (String) values.get( RC_REPORT_DELAY ) ) : -1 );
		agent.setCpeCertificationDate( FormatUtility.getDateFromField( (String) values.get( CPE_CERTIFICATION_DATE ) ) );
		
		// Each concierge service is its own checkbox named after the service. Every one that was
		// submitted is added to the agent's set.
		for( String conciergeService : Agent.CONCIERGE_SERVICES ) {
			if( values.containsKey( conciergeService ) ) {
				agent.getConciergeServices().add( conciergeService );
			}
		}
		
		return agent;
	}
	
	/**
	 * Reverse of getAgent, turning an Agent back into form values.
	 */
	protected Map<String, Object> getFormValues( Class clazz, Object object, HttpServletRequest request ) {
		Agent agent = (Agent) object;
		Map<String, Object> values = new HashMap<String, Object>();
		
		values.put( FIRST_NAME, agent.getFirstName() );
		values.put( LAST_NAME, agent.getLastName() );
		values.put( COMPANY_NAME, agent.getCompanyName() );
		values.put( PHONE, agent.getPhoneNumber() );
		values.put( EMAIL, agent.getPrimaryEmail() );
		values.put( STREET, agent.getAddress() );
		values.put( CITY, agent.getCity() );
		values.put( STATE, agent.getState() );
		values.put( ZIP, agent.getZipcode() );
		values.put( WEBSITE, agent.getWebsite() );
		values.put( RECEIVE_MONTHLY_SAMPLE, agent.isReceiveMonthlySample() );
		values.put( EXCLUDE_FROM_LEADS_PROGRAM, agent.isExcludeFromLeadsProgram() );
		values.put( EXCLUDE_FROM_NXT_SELLERS_OFFER, agent.isExcludeFromNxtSellersOffer() );
		values.put( RECEIVE_NEW_RECALL_ALERTS, agent.isReceiveNewRecallAlerts() );
		values.put( MARKET_SIMPLE_WARRANTY, agent.isMarketSimpleWarranty() );
		values.put( CONCIERGE_STATUS, agent.getConciergeStatus() );
		values.put( USERNAME, agent.getUserName() );
		// The password is passed through getHtmlString before it is placed in both password
		// inputs.
		values.put( PASSWORD, FormatUtility.getHtmlString( agent.getPassword() ) );
		values.put( CONFIRM_PASSWORD, FormatUtility.getHtmlString( agent.getPassword() ) );
		values.put( CPE_CERTIFICATION_DATE, FormatUtility.getDateString( agent.getCpeCertificationDate() ) );
		
		// The hidden fields get a key only when set. An unset flag or a -1 delay leaves the key
		// out, and getAgent reads a missing key back as false or -1, so the two methods
		// round-trip.
		if( agent.isExcludeFromExtendedServiceOffers() ) {
			values.put( EXCLUDE_FROM_EXTENDED_SERVICE_OFFERS, "true" );
		}
		
		if( agent.isReceiveRecallChekReports() ) {
			values.put( RECEIVE_RC_REPORT, "true" );
		}
		
		if( agent.getRcReportDelay() != -1 ) {
			values.put( RC_REPORT_DELAY, agent.getRcReportDelay() );
		}
		
		// Stored as true under the service's own name, the same key its checkbox uses.
		for( String conciergeService : agent.getConciergeServices() ) {
			values.put( conciergeService, true );
		}
		
		return values;
	}
	
	/**
	 * Builds the ordered list of form elements from the five condition slots. The list order is
	 * the order the JSP receives them in.
	 */
	protected List<Element> getPossibleElements( Object inputConditions ) {
		Object[] conditionsArray = (Object[]) inputConditions;
		boolean allFieldsRequired = (Boolean) conditionsArray[ 0 ];
		List<String> availableOffices = (List<String>) conditionsArray[ 1 ];
		List<String> availableStreets = (List<String>) conditionsArray[ 2 ];
		boolean offersOneYearWarranty = (Boolean) conditionsArray[ 3 ];
		boolean isEmployee = (Boolean) conditionsArray[ 4 ];
		
		List<Element> inputs = new ArrayList<Element>();
		Input input = null;
		// The autocomplete data registers two lists under "offices" and "streets"; the
		// AutoCompleteText inputs below refer to them by those names, so the keys must match.
		AutoCompleteArrays autoCompleteArrays = new AutoCompleteArrays();
		autoCompleteArrays.getAutoCompleteArrays().put( "offices", availableOffices );
		autoCompleteArrays.getAutoCompleteArrays().put( "streets", availableStreets );
		inputs.add( autoCompleteArrays );
		input = new Text( FIRST_NAME, "First Name:", allFieldsRequired, Input.Validation.STRING, "*First Name Required", "" );
		input.getAttributes().put( "style", "width: 160px" );
		inputs.add(	input );
		input = new Text( LAST_NAME, "Last Name:", allFieldsRequired, Input.Validation.STRING, "*Last Name Required", "" );
		input.getAttributes().put( "style", "width: 160px" );
		inputs.add( input );
		input = new AutoCompleteText( COMPANY_NAME, "Company Name:", allFieldsRequired, Input.Validation.STRING, "*Company Name Required", "", "offices" );
		input.getAttributes().put( "style", "width: 160px" );
		inputs.add( input );
		input = new Text( PHONE, "Phone Number:", allFieldsRequired, Input.Validation.PHONE, "*Phone Number Required", "*Phone number required in DDD-DDD-DDDD format" );
		input.getAttributes().put( "style", "width: 160px" );
		inputs.add( input );
		// Email is always required, even in the relaxed GET form. Its asterisk is hidden because
		// it does not depend on slot 0.
		input = new Text( EMAIL, "Email:", true, Input.Validation.EMAIL, "*Email Required", "*Email Required in XXX@XXX.XXX format" );
		input.setShowRequiredAsterisk(false);
		input.getAttributes().put( "style", "width: 160px" );
		inputs.add( input );
		input = new AutoCompleteText( STREET, "Office Street Address:", allFieldsRequired, Input.Validation.STRING, "*Office street address", "", "streets" );
		input.getAttributes().put( "style", "width: 160px" );
		inputs.add( input );
		input = new Zipcode( ZIP, "Office Zip/Postal Code:", allFieldsRequired, FORM_NAME );
		input.getAttributes().put( "style", "width: 160px" );
		inputs.add( input );
		input = new Text( CITY, "Office City:", allFieldsRequired, Input.Validation.STRING, "*Office City Required", "" );
		input.getAttributes().put( "style", "width: 160px" );
		inputs.add( input );
		input = new Text( STATE, "Office State/Province:", allFieldsRequired, Input.Validation.STRING, "*Office State Required", "" );
		input.getAttributes().put( "style", "width: 160px" );
		inputs.add( input );
		input = new Text( WEBSITE, "Website:", false, Input.Validation.STRING, "", "" );
		input.getAttributes().put( "style", "width: 160px" );
		inputs.add( input );
		inputs.add( new CheckBox( RECEIVE_MONTHLY_SAMPLE, "Receive Monthly Newsletter:" ) );
		inputs.add( new CheckBox( EXCLUDE_FROM_LEADS_PROGRAM, "Alarm Leads Opt-out:" ) );
		inputs.add( new CheckBox( EXCLUDE_FROM_NXT_SELLERS_OFFER, "Exclude from NXT Sellers Offer:" ) );
		// These hidden inputs carry settings that have no visible control on this form, so the
		// values set in doGet, or their absence, survive a round trip.
		inputs.add( new Hidden( CPE_CERTIFICATION_DATE, "", false, "", "" ) );
		inputs.add( new Hidden( EXCLUDE_FROM_EXTENDED_SERVICE_OFFERS, "", false, "", "" ) );
		inputs.add( new Hidden( RECEIVE_RC_REPORT, "", false, "", "" ) );
		inputs.add( new Hidden( RC_REPORT_DELAY, "", false, Input.Validation.INTEGER, "", "" ) );
		CheckBox offersOneYearWarrantyControl = new CheckBox( MARKET_SIMPLE_WARRANTY, "Market Simple Warranty:" );
		// When the company does not offer the one-year warranty, the checkbox is kept but
		// unlabeled and hidden. It still submits its default state, so getAgent can still read it.
		if( !offersOneYearWarranty ) {
			offersOneYearWarrantyControl.setLabel( null );
			offersOneYearWarrantyControl.getAttributes().put( "style", "display:none" );
		}
		inputs.add( offersOneYearWarrantyControl );
		
		for( String conciergeService : Agent.CONCIERGE_SERVICES ) {
			CheckBox conciergeServiceControl = new CheckBox( conciergeService, conciergeService );
			inputs.add( conciergeServiceControl );
		}
		
		// The select is always added. For non-employees it is only hidden, so its value still
		// posts.
		inputs.add( getConciergeStatusSelect( isEmployee ) );
		inputs.add( new CheckBox( RECEIVE_NEW_RECALL_ALERTS, "Receive New Recall Alerts:" ) );
		input = new Text( USERNAME, "Username:", allFieldsRequired, Input.Validation.STRING, "*Username Required", "" );
		input.getAttributes().put( "style", "width: 160px" );
		inputs.add( input );
		input = new Password( PASSWORD, "Password:", allFieldsRequired, "*Password required", "*Password must be at least 7 characters in length" );
		input.getAttributes().put( "style", "width: 160px" );
		inputs.add( input );
		input = new Password( CONFIRM_PASSWORD, "Confirm Password:", allFieldsRequired, "*Confirm Password Required", "" );
		input.getAttributes().put( "style", "width: 160px" );
		inputs.add( input );
		
		// Employees choose whether to send the activation email. Everyone else submits a hidden
		// true, so doPost always takes the email branch for them.
		if( isEmployee ) {
			inputs.add( new CheckBox( SEND_REGISTRATION_EMAIL, "Send Activation Email:" ) );
		} else {
			inputs.add( new Hidden( SEND_REGISTRATION_EMAIL, "", true, Input.Validation.BOOLEAN, "", "" ) );
		}
		inputs.add( new Submit( SUBMIT_BUTTON, "Add Agent" ) );
		
		return inputs;
	}
	
	/**
	 * Builds the concierge status select. The blank first option means no status chosen.
	 */
	protected Select getConciergeStatusSelect( boolean isEmployee ) {
		Select select = new Select( CONCIERGE_STATUS, "Concierge:", false );
		String style = isEmployee ? "" : "display: none";
		
		select.getPossibleValues().put( "", "" );
		for( String status : Agent.CONCIERGE_STATUS ) {
			select.getPossibleValues().put( status, status );
		}
		
		// Changing the status shows the element with id conciergeSettings only for 'Active',
		// mirroring the onload script so the page looks the same before and after any change.
		select.getAttributes().put( "onchange", "if (this.options[this.selectedIndex].value == 'Active') { document.getElementById('conciergeSettings').style.display=''; } else { document.getElementById('conciergeSettings').style.display='none'; }" );
		select.getAttributes().put( "style", style );
		
		return select;
	}
	
	/**
	 * Returns the same name passed to setRequiredAttributes and to the Zipcode input.
	 */
	protected String getFormName() {
		return FORM_NAME;
	}
}
