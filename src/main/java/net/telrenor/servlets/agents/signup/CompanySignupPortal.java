/*
 * Serves a one-field agent sign-up form that can be tied to a company. doGet takes a company id
 * from the request parameter, or from a request attribute when doPost sends the request back. It
 * loads that company to expose its name and logo flag, then forwards to the form JSP. doPost
 * validates the email, rejects one already used by an agent, and saves a new Agent linked to the
 * company. It then fetches a rendered mail page over HTTP and emails it to the agent. Failures put
 * an error map in the "error" attribute and show the form again, either through doGet or a direct
 * forward.
 */
package net.telrenor.servlets.agents.signup;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.export.recallchek.SendEmail;
import net.telrenor.data.recallchek.Agent;
import net.telrenor.util.DatabaseRoutines;
import net.rws.common.ValidationUtility;
import net.rws.common.html.Element;
import net.rws.common.html.Hidden;
import net.rws.common.html.Input;
import net.rws.common.html.Submit;
import net.rws.common.html.Text;
import net.rws.common.servlets.GenericForm;
import net.rws.common.util.HttpUtil;

import org.apache.log4j.Logger;

public class CompanySignupPortal extends GenericForm {
	
	private static final long serialVersionUID = 4849096555745991458L;
	private static Logger log = Logger.getLogger(CompanySignupPortal.class);

	/** Attribute name for the company logo flag */
	public static String HAS_LOGO = "hasLogo"; 
	
	/** Attribute name for company id */
	public static String COMPANY_ID = "companyId";
	
	/** Attribute name for name */
	public static String COMPANY_NAME = "companyName";
	
	/** Attribute names for parameters. */
	protected static String EMAIL = "email";
	
	/** Global constants */
	private static final String FORM_ACTION = "/isg/signup/agents/CompanySignupPortal";
	private static final String FORM_NAME = "agentsignup";
	private static final String HEADING = "";
	
	/** The URL of the JSP displaying the form. */
	protected static final String JSP = "/isg/signup/agents/CompanySignupPortal.jsp";
	
	/** The URL of the JSP displaying the add confirmation message. */
	protected static final String CONFIRMATION_JSP = "/isg/signup/agents/CompanySignupConfirmation.jsp";
	
	public void doGet(HttpServletRequest request,
            HttpServletResponse response)
			throws ServletException, IOException {
		// The parameter wins over the attribute. doPost sets the attribute as a String, for
		// example "42", before it calls doGet.
		String companyIdString = request.getParameter("companyId") != null ? request.getParameter("companyId") : (String)request.getAttribute("companyId");
		// A missing id, or anything that is not a valid long, becomes 0, meaning no company. No
		// lookup is then made, and the form still shows with companyId 0.
		long companyId = ValidationUtility.isValidLong(companyIdString) ? Long.parseLong(companyIdString) : 0;
		
		Map<String,Object>  values = new HashMap<String, Object>();
		PersistenceInterface pi = null; 
		
		BillableGroup company = null;
		
		if(companyId != 0) {
			try {
				pi = new PersistenceInterface();
				company = DatabaseRoutines.getObjectById(pi, companyId, BillableGroup.class);
				// An id that names no company is logged and the method returns before forwarding.
				// This servlet then renders no page.
				if(company == null) {
					log.warn("Invalid company id " + companyId);
					return;
				}
				
				// HAS_LOGO is set only when a default logo exists. Otherwise the attribute is left
				// absent rather than set to false.
				if(company.getLogos().getDefaultLogo() != null) {
					request.setAttribute(HAS_LOGO, true);
				}
				
				request.setAttribute(COMPANY_NAME, company.getCompanyName());
			} finally {
				// The finally block closes the session on both the normal path and the early
				// return.
				if(pi != null) {
					pi.close();
				}
			}
			
		}
		
        // The id goes into the values map to prefill the hidden field, and into an attribute for
        // the JSP.
        values.put(COMPANY_ID, companyId);
		request.setAttribute(COMPANY_ID, companyId);
		
		setValuesAttribute(request, values);
		// This is the same element list that doPost validates against, so the hidden companyId
		// field travels from the form back into the post.
		setInputsAttribute(request, getPossibleElements(null));
        setRequiredAttributes(request, null, FORM_ACTION, FORM_NAME, HEADING);
		
        request.getRequestDispatcher(JSP).forward(request, response);
		
	}
	
	 protected String getFormName() {
	        return FORM_NAME;
	 }

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		
		Map<String,String> errors = new HashMap<String,String>();
		Map<String, Object> values = getValuesMap(request, errors);
		PersistenceInterface pi = null;
		
		// The posted id arrives as a String. A missing or blank value yields 0, the same
		// no-company case that doGet uses.
		long companyId = ValidationUtility.isValidString((String)values.get(COMPANY_ID)) ? Long.parseLong((String)values.get(COMPANY_ID)) : 0;
		String email = null;
		
		try {
			pi = new PersistenceInterface();
			
			email = (String)values.get(EMAIL);
			errors.putAll(validateInput(values, null));
			
			// The database check for a duplicate email runs only when field validation found no
			// errors, so a malformed email never reaches the lookup.
			if(errors.size() == 0 && isAgentEmailInUse(email, pi)) {
				errors.put(EMAIL, "An agent is already registered with this email");
			}
			
			if(errors.size() == 0) {
				// The base URL for the mail page comes from the app.url system property, with a
				// built-in default when it is unset.
				String host = System.getProperty("app.url", "http://www.signup-portal.example");
				Agent agent = new Agent(false);
				// With id 0 or an unknown id, company is null. The agent is still saved with that
				// id and receives the generic mail and subject.
				BillableGroup company = DatabaseRoutines.getObjectById(pi, companyId, BillableGroup.class);
				if(company != null) {
					agent.setReceiveMonthlySample(company.getCompanyPreferences().isMonthlyRTSampleToAgents());
				}
				
				agent.setSignupCompanyId(companyId);
				agent.setPrimaryEmail(email);

				// Both save and close must return true before any mail is built. Otherwise the
				// else branch reports a registration error.
				if(pi.save(agent) && pi.close()) {
					// The generic mailer receives only the agent id. The URL is replaced below
					// when a company is known.
					String url = host + "/isg/emails/GenericAgentSignupMailer.jsp?agentId=" + agent.getId();
					String subject = company != null ? "Free Email Marketing from " + company.getCompanyName() : "Your request at signup-portal.example";
					
					if(company != null) {
						// The company fields are URL-encoded so that spaces or '&' in a name
						// cannot split the query string. A null website becomes an empty value.
						String companyName  = URLEncoder.encode(company.getCompanyName(), "UTF-8");
				    	String contactName  = URLEncoder.encode(company.getContactName(), "UTF-8");
				    	String website      = company.getWebsite() != null ? URLEncoder.encode(company.getWebsite(), "UTF-8") : "";
				    	String phoneNumber  = URLEncoder.encode(company.getPhoneNumber(), "UTF-8");
				    	url = host + "/isg/emails/AgentSignupMailer.jsp?companyName=" + companyName + "&contactName=" + contactName + "&website=" + website + "&agentId=" + agent.getId() + "&companyPhone=" + phoneNumber;
					}
					
					
					// The email body is whatever HTML the mailer JSP renders for this URL.
					String html = HttpUtil.getWebPage(url);
					// When sending fails, the agent is already saved. The form is rebuilt here and
					// forwarded directly, instead of through doGet, with the error map attached.
					if(!SendEmail.sendHtmlEmail(email, subject, html)) {
						log.error("Error sending confirmation email to agent " + agent.getId());
						errors.put("error", "An unexpected error occurred sending your confirmation email.");
						setInputsAttribute(request, getPossibleElements(null));
			            setRequiredAttributes(request, null, FORM_ACTION, FORM_NAME, HEADING);
						setValuesAttribute(request, values);
						request.setAttribute(COMPANY_ID, Long.toString(companyId));
						request.setAttribute("error", errors);
			            request.getRequestDispatcher(JSP).forward(request, response);
					} else {
			        	request.getRequestDispatcher(CONFIRMATION_JSP).forward(request, response);
					}
				} else {
					// The error attribute is set before doGet runs, so the form that doGet
					// forwards to can show it next to the reloaded company details.
					log.error("Error saving agent " + agent.getFirstName() + " " + agent.getLastName() + " " + agent.getPrimaryEmail());
					errors.put("error", "An unexpected error occurred registering your account.  Please try again");
					request.setAttribute("error", errors);
					request.setAttribute(COMPANY_ID, Long.toString(companyId));
					doGet(request, response);
				} 
			} else {
				// Validation or duplicate-email errors take the same doGet route, keyed by field
				// name such as "email".
				request.setAttribute("error", errors);
				request.setAttribute(COMPANY_ID, Long.toString(companyId));
				doGet(request, response);
			}
		} 
        finally
        {
            //Close any DB sessions that might be open
            if (pi != null) {
            	pi.close();
            }
        }
	}
	
	/**
	 * Returns true when any agent already has this exact email.
	 */
	private boolean isAgentEmailInUse(String email, PersistenceInterface pi) {
		return DatabaseRoutines.getAgentByEmail(pi, email) != null;
	}
	
	protected List<Element> getPossibleElements(Object inputConditions) {
        List<Element> inputs = new ArrayList<Element>();
        // The email field is required and checked for email format, with separate messages for a
        // missing value and a badly formed one.
        inputs.add(new Text     (EMAIL,       "Email:",       true, Input.Validation.EMAIL,   "*Email Required", "*Email Required in XXX@XXX.XXX format"));	
		// The hidden companyId is required and must be an integer. It carries the id from the GET
		// form into the POST.
		inputs.add(new Hidden   ("companyId",   "",            true, Input.Validation.INTEGER,   "", ""));
        inputs.add(new Submit   ("submitButton",       "Register"));
        return inputs;
	}

	protected Map<String, Object> getFormValues(Class clazz, Object object,
			HttpServletRequest request) {
		return null;
	}
	
}
