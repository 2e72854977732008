/*
 * Builds a checklist form of the billing groups flagged for Facebook posting and emails a summary
 * of the checked ones to a fixed report address. doGet and doPost both query the same projected
 * company rows and wrap them as the single element of an inputConditions array. They hand that
 * array to the GenericForm helpers before forwarding to the generic form JSP, and
 * getPossibleElements unwraps it to build the table. doPost also reads the submitted values,
 * matches checked boxes to company ids and sends the summary. It then redisplays the form with a
 * confirmation message.
 */
package net.telrenor.servlets.employees.top;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.export.recallchek.SendEmail;
import net.rws.common.FormatUtility;
import net.rws.common.data.PersistenceInterface;
import net.rws.common.html.CheckBox;
import net.rws.common.html.Element;
import net.rws.common.html.Submit;
import net.rws.common.html.Table;
import net.rws.common.servlets.GenericForm;
import net.rws.common.util.SearchCriteria;

public class DailyPostChecklist extends GenericForm {
	private static final String TOP =                      "topProgram";	
	private static final String FB_POSTING =               "facebookPosting";
	
	
	private static final String REPORT_RECIPIENT = "reports@mailhost.example";
	private static final String FORM_ACTION = "/isg/employees/top/DailyPostChecklist";
	private static final String FORM_NAME = "DailyPostChecklist";
	private static final String HEADER = "Daily Post Checklist";
	
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		PersistenceInterface pi = null;
		List<Object[]> fbOnlyCompanyInfo = null;
		// One-slot array: slot 0 carries the company rows to getPossibleElements, which casts them
		// back.
		Object[] inputConditions = new Object[1];
		try{
			pi = new PersistenceInterface("recalls");
			fbOnlyCompanyInfo = (List<Object[]>) pi.searchClassByCriteria(BillableGroup.class, 
					getTOPCompanyInfoConstraints(FB_POSTING, true));
			inputConditions[0] = fbOnlyCompanyInfo;
		} finally{
			if(pi != null)
				pi.close();
		}
		setRequiredAttributes(request, inputConditions, FORM_ACTION, FORM_NAME, HEADER);
		setInputsAttribute(request, inputConditions);
		request.getRequestDispatcher("/GenericForm.fjsp").forward(request,response);

	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		PersistenceInterface pi = null;
		List<Object[]> fbOnlyCompanyInfo = null;
		Object[] inputConditions = new Object[1];
		Map<String, Object> values = getValuesMap(request, new HashMap<String, Object>());
		List<String> companiesSent = null;
		try{
			pi = new PersistenceInterface("recalls");
			fbOnlyCompanyInfo = (List<Object[]>) pi.searchClassByCriteria(BillableGroup.class, 
					getTOPCompanyInfoConstraints(FB_POSTING, true));
			inputConditions[0] = fbOnlyCompanyInfo;
			// Picks the companies whose id arrived as a key in the submitted values.
			companiesSent = getCompaniesSent(values, fbOnlyCompanyInfo);
			// The mail is sent even when nothing was checked, and its body is then only the
			// heading. The subject carries the current date as formatted by FormatUtility.
			SendEmail.sendHtmlEmail(REPORT_RECIPIENT, "FaceBook Daily Post Checklist for " + 
					FormatUtility.getDateString(new Date()), getEmailSummary(companiesSent));
			request.setAttribute("message", "Daily Post Checklist Confirmation Sent");
		}
		finally{
			if(pi != null)
				pi.close();
		}
		setRequiredAttributes(request, inputConditions, FORM_ACTION, FORM_NAME, HEADER);
		setInputsAttribute(request, inputConditions);
		request.getRequestDispatcher("/GenericForm.fjsp").forward(request,response);
	}
	
	@Override
	protected Map<String, Object> getFormValues(Class clazz, Object object, HttpServletRequest request) {
		return null;
	}

	@Override
	protected List<Element> getPossibleElements(Object inputConditions) {
		Object[] conditionsArray = (Object[]) inputConditions;
		List<Object[]> fbOnlyCompanyInfos = (List<Object[]>) conditionsArray[0];
		List<Element> elements = new ArrayList<>();
		List<Element> tableElements = new ArrayList<>();
		tableElements.add(new Element("Post"));
		tableElements.add(new Element("Service"));
		tableElements.add(new Element("FaceBook Link"));
		tableElements.add(new Element("Company Info", Element.Alignment.left));
		addCompanyElements(tableElements, fbOnlyCompanyInfos, "FB Only");
		// Four columns: the four header cells fill the first row, and addCompanyElements adds
		// exactly four cells per company. Two companies therefore give 12 elements in three rows.
		Table table = new Table(tableElements, 4);
		table.getAttributes().put("style", "border-spacing: 13px");
		elements.add(table);
		elements.add(new Submit("Send Report", "Send Report"));
		return elements;
	}

	protected void addCompanyElements(List<Element> elements,
			List<Object[]> companyInfos, String label) {
		// Reads each row by position: 0 id, 1 name, 2 phone, 3 email, 4 contact, 5 Facebook page.
		// This matches the order of the PROJECTION entries in getTOPCompanyInfoConstraints.
		for(Object[] companyInfo : companyInfos) {
			long companyId = (long) companyInfo[0];
			String companyName = (String) companyInfo[1];
			String phoneNumber = (String) companyInfo[2];
			String email = (String) companyInfo[3];
			String contact = (String) companyInfo[4];
			String facebookPage = (String) companyInfo[5];
			
			String companyString = "<a href=\"/isg/employees/ManageCompany?companyId=" + companyId + "\">" + escapeHtml(companyName) + "</a>" + "<br/>" + escapeHtml(phoneNumber) + "<br/>" + 
					escapeHtml(email) + "<br/>" + escapeHtml(contact);
			
			// The checkbox is named by the company id string, the same key getCompaniesSent looks
			// for in the submitted values.
			elements.add(new CheckBox(companyId + "", ""));
			elements.add(new Element(label));
			// A null or whitespace-only page shows N/A. Otherwise the field is split by
			// SendEmail.getEmailList, and each entry gets its own link.
			if(facebookPage != null && facebookPage.trim().length() > 0) {
				String links = "";
				for(String fbPage : SendEmail.getEmailList(facebookPage)) {
					links += "<a target=\"_blank\" href=\"" + escapeHtml(fbPage) + "\">FaceBook Link</a><br/>";		
				}
				elements.add(new Element(links));
			}
			else {
				elements.add(new Element("N/A"));	
			}
			elements.add(new Element(companyString, Element.Alignment.left));

		}
	}
	
	/**
	 * Filters on the given property being equal to value, then adds six PROJECTION entries whose
	 * order the row indexes elsewhere rely on. The last entry asks for ascending order by company
	 * name.
	 */
	protected List<SearchCriteria> getTOPCompanyInfoConstraints(String constraint, Object value) {
		List<SearchCriteria> constraints = new ArrayList<>();
		constraints.add(new SearchCriteria(constraint, value, SearchCriteria.searchTypes.EQUALITY));
		constraints.add(new SearchCriteria("id", "id", SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("companyName", "companyName", SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("phoneNumber", "phoneNumber", SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("email", "email", SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("contactName", "contactName", SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("facebookPage", "companyName", SearchCriteria.searchTypes.PROJECTION));

		constraints.add(new SearchCriteria("companyName", "ASC", SearchCriteria.searchTypes.ORDER_BY));
		return constraints;
	}
	
	/**
	 * Appends each summary followed by a line break; two summaries give the bold heading, a blank
	 * line, then one line per company.
	 */
	private String getEmailSummary(List<String> companySummaries) {
		String body = "<b>TOP/FaceBook Post Daily Summary</b><br/><br/>";		
		for(String companySummary : companySummaries) {
			body += companySummary + "<br/>";
		}
		return body;
	}
	
	/**
	 * Summaries follow the order of companyInfos, which is the query's company-name order.
	 */
	protected List<String> getCompaniesSent(Map<String, Object> values, List<Object[]> companyInfos) {
		List<String> companySummaries = new ArrayList<>();
		
		for(Object[] companyInfo : companyInfos) {
			long companyId = (long) companyInfo[0];
			String companyName = (String) companyInfo[1];
			String phoneNumber = (String) companyInfo[2];
			String contactName = (String) companyInfo[4];
			
			if(values.containsKey(companyId + "")) {
				// Escaped because the body is sent as HTML, e.g. "A & B" becomes "A &amp; B".
				String summaryString = escapeHtml(companyName) + " - " + escapeHtml(phoneNumber) + " - " + escapeHtml(contactName);
				companySummaries.add(summaryString);
			}
		}

		return companySummaries;
	}

	/**
	 * Null passes through as null, so a null field concatenated into the page or email shows as
	 * the text "null".
	 */
	private static String escapeHtml(String value) {
		if (value == null)
			return null;
		StringBuilder sb = new StringBuilder(value.length());
		for (char c : value.toCharArray()) {
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

}
