/*
 * Runs a staff upload page that takes an .xls template of CPE-certified agents and returns a
 * spreadsheet of results. doGet shows the upload form, and doPost validates the file before
 * processing it. Validation runs the base form checks and then row-level checks through
 * validateTemplate. processCPECertifications then matches each row to an existing Agent by email
 * or creates a new one. It emails a certificate to each agent not already certified and builds one
 * result row per input row. The uploaded bytes are parsed twice, once for validation and again for
 * processing.
 */
package net.telrenor.servlets.employees.agents;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jxl.read.biff.BiffException;

import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.export.recallchek.SendEmail;
import net.telrenor.data.recallchek.Agent;
import net.telrenor.reports.ReportsGenerator;
import net.telrenor.servlets.inspectors.agents.AddAgent;
import net.telrenor.util.DatabaseRoutines;
import net.rws.common.FormatUtility;
import net.rws.common.ValidationUtility;
import net.rws.common.html.Element;
import net.rws.common.html.File;
import net.rws.common.html.Input;
import net.rws.common.html.Submit;
import net.rws.common.servlets.GenericForm;
import net.rws.common.util.GenericExcelReader;
import net.rws.common.util.HttpUtil;

import org.apache.log4j.Logger;

/**
 * Servlet implementation class CPECertifications
 */
public class CPECertifications extends GenericForm {
	
	private static final long serialVersionUID = 4298028845101357758L;
	
	private static Logger log = Logger.getLogger(CPECertifications.class);

	/**
	 * Served as a static file and linked from DESCRIPTION, so the upload page offers the blank
	 * template to download.
	 */
	public static final String TEMPLATE = "/files/CPECertificationTemplate.xls";
	private static final String SENDING_EMAIL = "licensing@mailer.example";
	/**
	 * Read once when the class loads, from the app.url system property or its fallback. It is the
	 * host prefix of every email page URL built in getEmailUrl.
	 */
	private static final String DOMAIN = System.getProperty("app.url", "http://portal.example");
	
	/**
	 * Form field name of the file input; the base form stores the uploaded content under this name
	 * plus "fileBytes", which is the key getRows reads.
	 */
	private static final String FILE = "file";
	
	private static final String FORM_ACTION = "/isg/employees/agents/CPECertifications";
	private static final String FORM_NAME = "CPECertifications";
	private static final String HEADING = "Upload CPE Certifications";
	private static final String DESCRIPTION = "Use this template to upload CPE Certified Agents: <a href=\"" + TEMPLATE + "\">Template</a><br/>" +
			"<br/>" +
			"All agents in the uploaded list will be emailed their CPE Certification, Logo, and Rebate form. " +
			"Any agent that has already been uploaded will not receive the notification.";

    public CPECertifications() {
        super();
    }
    
    public void doGet(HttpServletRequest request, final HttpServletResponse response)
    throws ServletException, IOException {
    	// Renders the empty upload form through the shared generic form page; no values are passed
    	// in, so nothing is prefilled.
    	setRequiredAttributes(request, null, FORM_ACTION, FORM_NAME, HEADING);
    	setDescription(request, DESCRIPTION);
    	setInputsAttribute(request, null);
		request.getRequestDispatcher("/GenericForm.fjsp").forward(request, response);
    }

	@Override
	public void doPost(HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
		Map<String,String> errors = new HashMap<String,String>();
		Map<String,Object> values = getValuesMap(request,errors);
		List<List<String>> responseSheet = null;
		Map<String,List<List<String>>> responseSheets = null;
		ByteArrayOutputStream baos = null;
		
		// Validation errors are merged into any errors getValuesMap already reported. Processing
		// runs only if the combined map is empty.
		errors.putAll(validateInput(values, null));
		if(errors.size() == 0) {
			responseSheet = processCPECertifications(values);
			responseSheets = new HashMap<String,List<List<String>>>();
			responseSheets.put("Imports", responseSheet);
			// The single result sheet is named "Imports". If the report generator yields no
			// stream, the code falls through to redisplaying the form even when errors is empty.
			baos = ReportsGenerator.generateBAOS(responseSheets);
		}
		if (baos == null) {
	    	request.setAttribute("error", errors);
	    	setRequiredAttributes(request, null, FORM_ACTION, FORM_NAME, HEADING);
	    	setDescription(request, DESCRIPTION);
	    	setInputsAttribute(request, null);
    		request.getRequestDispatcher("/GenericForm.fjsp").forward(request, response);
		} else {
	        // Sends the workbook as a download named results.xls, with the length taken from the
	        // buffered stream and caching headers that force a fresh copy.
	        response.setContentType("application/excel");
	        response.setHeader("Content-Disposition", "filename=\"results.xls\"");
	    	response.setHeader("Expires", "0");
	    	response.setHeader("Cache-Control", "must-revalidate, post-check=0, pre-check=0");
	    	response.setHeader("Pragma", "public");
	    	response.setContentLength(baos.size());
	    	baos.writeTo(response.getOutputStream());
	    	response.getOutputStream().flush();
	    	response.getOutputStream().close();
	    }
	}
	
	@Override
	protected Map<String, Object> getFormValues(Class inputClass, Object inputConditions,
			HttpServletRequest request) {
		// No stored values exist for an upload form, so it never starts prefilled.
		return null;
	}

	@Override
	protected List<Element> getPossibleElements(Object inputConditions) {
		List<Element> elements = new ArrayList<Element>();
		Submit submit = new Submit("submit","Upload Agents",false);
		// Required file input limited to Excel files by its validation type; the last argument is
		// the hint shown to the user.
		File file = new File(FILE, "Template w/ Agents",true, Input.Validation.EXCEL_FILE, "*","* Please use Template file. Must be .xls");
		elements.add(file);
		elements.add(submit);
		// Picking a file reveals the submit button, and clicking submit hides it again, so the
		// upload cannot be posted twice while it is in progress.
		file.getAttributes().put("onclick", "document.getElementById('submit').style.display = '';");
		submit.getAttributes().put("onclick", "this.style.display = 'none';");
		return elements;
	}

	@Override
	protected Map<String, String> validateInput(Map<String, Object> values,
			Object inputConditions) {
		Map<String,String> errors = super.validateInput(values, inputConditions);
		// Template rows are checked only after the base checks pass, so the file is parsed only
		// when a valid .xls was supplied.
		if (errors.size() == 0)
			errors.putAll(validateTemplate(values));
		return errors;
	}

	private Map<String, String> validateTemplate(Map<String, Object> values) {
		Map<String,String> errors = new HashMap<String,String>();
		List<Map<String,String>> rows = getRows(values);
		// A null list means the reader threw and getRows logged the error, while an empty list
		// means the sheet had no data rows. Each case gets its own message under the "error" key.
		if (rows == null)
			errors.put("error", "* Could not read template file");
		else if (rows.size() == 0)
			errors.put("error", "* No Agent Date in Template");
		else
			errors.putAll(validateRows(rows));
		return errors;
	}

	private Map<String, String> validateRows(List<Map<String, String>> rows) {
		Map<String, String> errors = new HashMap<String,String>();
		String errorString = "";
		// Every row is checked, and all problems go into one string stored under the single
		// "error" key rather than stopping at the first bad row.
		for (int i = 0; i < rows.size(); i++) {
			Map<String,String> row = rows.get(i);
			Date certificationDate = FormatUtility.getDateFromField(row.get("DATE"));
			String phoneNumber = row.get("PHONE");
			String email = row.get("EMAIL");
			if (certificationDate == null)
				errorString += "Row " + (i+2) + ": Invalid Certification Date";
			// Phone is optional: it is checked only when present, and only after stripPhoneNumber
			// has normalised it. Email, by contrast, must be one valid address.
			if (ValidationUtility.isValidString(phoneNumber) && !ValidationUtility.isValidPhoneNumberFormatMany(FormatUtility.stripPhoneNumber(phoneNumber)))
				errorString += "Row " + (i+2) + ": Invalid Phone Number";
			if (!ValidationUtility.isValidEmailSingle(email))
				errorString += "Row " + (i+2) + ": Invalid Email. Can only be 1 email";
		}
		if (ValidationUtility.isValidString(errorString))
			errors.put("error", errorString);
		return errors;
	}

	private List<Map<String, String>> getRows(Map<String, Object> values) {
		List<Map<String,String>> rows = null;
		try {
			// Parses the uploaded bytes into one map per data row, keyed by column header; the
			// other methods look columns up by their upper-cased header text.
			rows = new GenericExcelReader().getRowMaps((byte[])values.get(FILE + "fileBytes"));
		} catch (BiffException e) {
			// Both read failures are logged and swallowed, so callers see null instead of an
			// exception.
			log.error(e,e);
		} catch (IOException e) {
			log.error(e,e);
		}
		return rows;
	}

	private List<List<String>> processCPECertifications(Map<String, Object> values) {
		// Parses the file again; this path runs only after validateTemplate has confirmed that
		// rows is non-null and non-empty.
		List<Map<String,String>> rows = getRows(values);
		List<List<String>> responseSheet = new ArrayList<List<String>>();
		PersistenceInterface pi = null;
		try {
			pi = new PersistenceInterface();
			// The first result row holds the column headers, taken from the keys of the first data
			// row.
			responseSheet.add(getHeaders(rows));
			for(Map<String,String> row : rows) {
				Agent agent = getAgent(pi, row);
				// Three cases follow. If an agent with this email exists but is uncertified, it
				// takes the uploaded certification date. If the existing agent is already
				// certified, it is reported without an email. If no agent matches, the new one is
				// saved.
				Agent existingAgent = DatabaseRoutines.getAgentByEmail(pi, agent.getPrimaryEmail());
				boolean emailSent = false;
				boolean alreadyCPECertified = false;
				List<String> responseRow = null;
				if (existingAgent != null && existingAgent.getCpeCertificationDate() == null) {
					existingAgent.setCpeCertificationDate(agent.getCpeCertificationDate());
					agent = existingAgent;
				} else if (existingAgent != null && existingAgent.getCpeCertificationDate() != null) {
					alreadyCPECertified = true;
					agent = existingAgent;
				} else {
					// The new agent is saved and flushed before the email step, which puts
					// agent.getId() into the email URL.
					pi.save(agent);
					pi.flush();
				}
				// Already-certified agents never get an email. For the others, the result column
				// records whether sending succeeded.
				emailSent = alreadyCPECertified ? false : sendCPECertificationEmail(agent);
				responseRow = getResponseRow(pi, agent, row, emailSent, alreadyCPECertified);
				responseSheet.add(responseRow);
			}
		} finally {
			// The persistence session is closed even if a row throws partway through; rows already
			// saved and flushed are not rolled back here.
			if (pi != null)
				pi.close();
		}
		return responseSheet;
	}

	private List<String> getHeaders(List<Map<String, String>> rows) {
		List<String> headers = new ArrayList<String>();
		// Header cells follow the iteration order of the first row map's entries.
		for(Map.Entry<String,String> row : rows.get(0).entrySet())
			headers.add(row.getKey());
		return headers;
	}

	private List<String> getResponseRow(PersistenceInterface pi, Agent agent,
			Map<String, String> row, boolean emailSent,
			boolean alreadyCPECertified) {
		List<String> responseRow = new ArrayList<String>();
		for(Map.Entry<String,String> entry : row.entrySet()) {
			// The "Received Certificate" cell is replaced with the outcome: "yes" when sent,
			// "already certified" when skipped, and "no" when sending failed.
			if("Received Certificate".toUpperCase().equals(entry.getKey())) {
				responseRow.add(emailSent ? "yes" : alreadyCPECertified ? "already certified" : "no");
				continue;
			}
			// A nonzero company id is replaced by that company's name. If no company is found, the
			// agent's id is reset to 0 and the cell is left blank. A zero id keeps the cell's
			// original text.
			if("Favorite Company ID".toUpperCase().equals(entry.getKey()) && agent.getSignupCompanyId() != 0) {
				BillableGroup company = DatabaseRoutines.getObjectById(pi, agent.getSignupCompanyId(), BillableGroup.class);
				if (company != null)
					responseRow.add(company.getCompanyName());
				else {
					agent.setSignupCompanyId(0L);
					responseRow.add("");
				}
				continue;
			}
			responseRow.add(entry.getValue());
		}
		return responseRow;
	}

	private String getEmailUrl(Agent agent) {
		// Builds the address of the page whose HTML becomes the email body. It passes the agent
		// id, the certification date as epoch milliseconds from getTime(), and the URL-encoded
		// first name.
		String emailUrl = DOMAIN
				+ "/isg/emails/cpe/agent.jsp?"
				+ "id=" + agent.getId()
				+ "&" + AddAgent.CPE_CERTIFICATION_DATE + "=" + agent.getCpeCertificationDate().getTime()
				+ "&" + AddAgent.FIRST_NAME + "=" + FormatUtility.urlEncode(agent.getFirstName());
		return emailUrl;
	}

	private boolean sendCPECertificationEmail(Agent agent) {
		String emailUrl = getEmailUrl(agent);
		String subject = "CPE Certification Completed " + FormatUtility.getDateString(agent.getCpeCertificationDate());
		// The email body is the HTML fetched from that page over HTTP.
		String body = HttpUtil.getWebPage(emailUrl);
		boolean sent = false;
		// An empty or missing page body means no email is sent and false is returned. Otherwise
		// the sending address is passed as the sender and reply address, and again as a second
		// recipient list alongside the agent.
		if(ValidationUtility.isValidString(body))
			sent = SendEmail.sendMandrillHtmlEmail(SENDING_EMAIL, SENDING_EMAIL,
					SendEmail.getEmailList(agent.getPrimaryEmail()), SendEmail.getEmailList(SENDING_EMAIL),
					subject, body);
		return sent;
	}

	private Agent getAgent(PersistenceInterface pi, Map<String, String> row) {
		Agent agent = new Agent();
		String address = row.get("Business Address".toUpperCase());
		String city = row.get("City".toUpperCase());
		String companyName = row.get("Company".toUpperCase());
		// Column lookups use upper-cased header text to match the keys the reader produced; for
		// example, "First Name" is looked up as "FIRST NAME".
		Date cpeCertificationDate = FormatUtility.getDateFromField(row.get("Date".toUpperCase()));
		String firstName = row.get("First Name".toUpperCase());
		String lastName = row.get("Last Name".toUpperCase());
		String phoneNumber = FormatUtility.stripPhoneNumber(row.get("Phone".toUpperCase()));
		// The email is lower-cased before it is used for both the existing-agent lookup and the
		// stored primary email.
		String email = row.get("Email".toUpperCase()).toLowerCase();
		// A non-numeric or blank company id becomes 0, and 0 skips the database lookup.
		long signupCompanyId = ValidationUtility.isValidLong(row.get("Favorite Company ID".toUpperCase())) ? Long.parseLong(row.get("Favorite Company ID".toUpperCase())) : 0;
		BillableGroup company = signupCompanyId != 0 ?  DatabaseRoutines.getObjectById(pi, signupCompanyId, BillableGroup.class) : null;
		String state = row.get("State".toUpperCase());
		String zipcode = row.get("Zipcode".toUpperCase());
		
		agent.setActive(false);
		agent.setAddress(address);
		agent.setCity(city);
		agent.setCompanyName(companyName);
		agent.setCpeCertificationDate(cpeCertificationDate);
		agent.setFirstName(firstName);
		agent.setLastName(lastName);
		agent.setPhoneNumber(phoneNumber);
		agent.setPrimaryEmail(email);
		agent.setReceiveMonthlySample(false);
		agent.setReceiveNewRecallAlerts(false);
		// Only an id that resolves to a real BillableGroup is kept, so an unknown id such as 999
		// with no matching company is stored as 0.
		agent.setSignupCompanyId(company != null ? company.getId() : 0);
		agent.setState(state);
		agent.setZipcode(zipcode);
		
		return agent;
		
	}
}
