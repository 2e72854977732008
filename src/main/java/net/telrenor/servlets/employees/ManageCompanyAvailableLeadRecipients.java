/*
 * Lets an employee mark which lead recipients are eligible for a company, and set two related
 * company preferences. Both handlers read the company id from the session and load the company and
 * the full lead recipient list through a PersistenceInterface closed in a finally block. The list
 * goes to setInputsAttribute, so getPossibleElements builds one checkbox row per recipient. The
 * company stores unavailable recipient ids while the form shows eligible ones as checked, so
 * getFormValues and setUnavailableLeadRecipients translate between the two in opposite directions.
 */
package net.telrenor.servlets.employees;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.telrenor.data.alarmleads.LeadRecipient;
import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.util.DatabaseRoutines;
import net.rws.common.html.CheckBox;
import net.rws.common.html.Element;
import net.rws.common.html.HtmlEditor;
import net.rws.common.html.Submit;
import net.rws.common.html.Table;
import net.rws.common.servlets.GenericForm;

public class ManageCompanyAvailableLeadRecipients extends GenericForm {
	private static final long serialVersionUID = 5251536847670267892L;
	public static final String FORM_ACTION = "/isg/employess/ManageCompanyAvailableLeadRecipients";
	public static final String FORM_NAME = "ManageAvailableLeadRecipients";
	public static final String HEADER = "Manage Available Lead Recipients";
	public static final String SEND_INSPECTOR_NAME = "sendInspectorName";
	public static final String LEAD_EMAIL_FRAME = "leadEmailFrame";

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response)
	throws ServletException, IOException {
		HttpSession session = request.getSession();
		// The cast and unboxing throw NullPointerException if no companyId is in the session, so
		// it must be set there before this page is used.
		long companyId = (Long)session.getAttribute("companyId");

		// populates the form with the current company's preferences
		PersistenceInterface pi = null;
		try {
			pi = new PersistenceInterface();
			BillableGroup company = DatabaseRoutines.getObjectById(pi,
					companyId, BillableGroup.class);
			List<LeadRecipient> leadRecipients = DatabaseRoutines.getLeadRecipients(pi);
			List<Long> unavailableLeadRecipients = company.getCompanyPreferences().getUnavailableLeadRecipients();
			// A recipient's checkbox is preset only when its id is not in the unavailable list.
			Map<String, Object> values = getFormValues(leadRecipients, unavailableLeadRecipients);
			values.put(SEND_INSPECTOR_NAME, company.getCompanyPreferences().isSendInspectorsNameLeads());
			values.put(LEAD_EMAIL_FRAME, company.getCompanyPreferences().getLeadClientEmailFrame());
			setRequiredAttributes(request, leadRecipients, FORM_ACTION, FORM_NAME, HEADER);
			setValuesAttribute(request, values);
			setInputsAttribute(request, leadRecipients);
		}
		finally {
			if (pi != null) {
				pi.close();
			}
		}
		request.getRequestDispatcher("/GenericForm.fjsp").forward(request, response);
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response)
	throws ServletException, IOException {
		HttpSession session = request.getSession();
		long companyId = (Long)session.getAttribute("companyId");

		// applies the values from the form to the company's preferences
		PersistenceInterface pi = null;
		try {
			pi = new PersistenceInterface();
			BillableGroup company = DatabaseRoutines.getObjectById(pi,
					companyId, BillableGroup.class);
			List<LeadRecipient> leadRecipients = DatabaseRoutines.getLeadRecipients(pi);
			List<Long> unavailableLeadRecipients = company.getCompanyPreferences().getUnavailableLeadRecipients();
			Map<String, String> errors = new HashMap<String, String>();
			Map<String, Object> values = getValuesMap(request, errors);
			// The company's unavailable list is edited in place before the two other preferences
			// are set from the form.
			setUnavailableLeadRecipients(unavailableLeadRecipients, values, leadRecipients);
			// A missing key turns this preference off.
			company.getCompanyPreferences().setSendInspectorsNameLeads(values.containsKey(SEND_INSPECTOR_NAME));
			company.getCompanyPreferences().setLeadClientEmailFrame((String)values.get(LEAD_EMAIL_FRAME));
			request.setAttribute("message", "Eligible Lead Recipients Updated");
			setRequiredAttributes(request, leadRecipients, FORM_ACTION, FORM_NAME, HEADER);
			setValuesAttribute(request, values);
			setInputsAttribute(request, leadRecipients);
		}
		finally {
			if (pi != null) {
				pi.close();
			}
		}
		request.getRequestDispatcher("/GenericForm.fjsp").forward(request, response);
	}

	/**
	 * Uses input values from the form to set unavailable lead recipients
	 */
	private void setUnavailableLeadRecipients(List<Long> unavailableLeadRecipients,
			Map<String, Object> values, List<LeadRecipient> leadRecipients) {
		// Only recipients in the current list are touched; stored ids of any others stay as they
		// are. Example: recipients 4 and 7, stored list [7], only 7 checked: 7 is removed and 4 is
		// added, giving [4].
		for (LeadRecipient leadRecipient : leadRecipients) {
			if (values.containsKey("" + leadRecipient.getId())) {
				// Boxing to Long selects remove(Object), so the id is removed by value rather than
				// used as an index.
				unavailableLeadRecipients.remove(Long.valueOf(leadRecipient.getId()));
			}
			else {
				// The contains check keeps this method from adding an id that is already in the
				// list.
				if (!unavailableLeadRecipients.contains(leadRecipient.getId())) {
					unavailableLeadRecipients.add(Long.valueOf(leadRecipient.getId()));
				}
			}
		}
	}

	/**
	 * Builds the checkbox values: each eligible recipient's id, as a string, maps to true,
	 * matching the checkbox names made in getPossibleElements.
	 */
	protected Map<String, Object> getFormValues(List<LeadRecipient> leadRecipients,
			List<Long> unavailableLeadRecipients) {
		Map<String, Object> values = new HashMap<String, Object>();
		for (LeadRecipient leadRecipient : leadRecipients) {
			if (!unavailableLeadRecipients.contains(leadRecipient.getId())) {
				values.put("" + leadRecipient.getId(), true);
			}
		}
		return values;
	}

	@Override
	protected Map<String, Object> getFormValues(Class clazz, Object object,
			HttpServletRequest request) {
		return null;
	}

	@Override
	@SuppressWarnings({"unchecked", "rawtypes"})
	protected List<Element> getPossibleElements(Object inputConditions) {
		// inputConditions must be the lead recipient list; both handlers pass it.
		List<LeadRecipient> leadRecipients = (List<LeadRecipient>)inputConditions;
		List<Element> elements = new ArrayList<Element>();
		// Three columns: the header row here and each recipient row below add three cells each.
		Table table = new Table(elements, 3);
		elements.add(new Element("Eligible"));
		elements.add(new Element("Company"));
		elements.add(new Element("Active"));
		for (LeadRecipient leadRecipient : leadRecipients) {
			// The checkbox is named by the recipient id, which getFormValues and
			// setUnavailableLeadRecipients use as the key.
			elements.add(new CheckBox("" + leadRecipient.getId(), ""));
			elements.add(new Element(leadRecipient.getCompany()));
			elements.add(new Element((leadRecipient.isActive() ?
					"<font color=\"green\">Active</font>" : "<font color=\"red\">Inactive</font>")));
		}
		// The row list was already handed to the Table; this fresh list holds the form's top-level
		// elements, with the table placed among them.
		elements = new ArrayList<Element>();
		elements.add(new CheckBox(SEND_INSPECTOR_NAME, "Send Inspector's Name with Leads"));
		// A rich-text editor for the lead email frame, with image uploads going to the given path.
		elements.add(new HtmlEditor(LEAD_EMAIL_FRAME, "Lead Email Frame", false, 700,
				200, "/isg/inspectors/ImageUpload"));
		elements.add(table);
		elements.add(new Submit("submit", "Update Eligible Leads"));
		return elements;
	}
}
