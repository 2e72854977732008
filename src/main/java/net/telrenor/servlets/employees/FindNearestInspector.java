/*
 * Shows an address form with service and membership checkboxes and, after a valid POST, lists the
 * nearby companies that match. GET pre-checks two boxes and renders the empty form. POST reads the
 * address and the checkbox flags and asks CompanyUtility.getClosestCompanies for matches, using a
 * PersistenceInterface that is closed in a finally block. The result map is passed to
 * setInputsAttribute and comes back to getPossibleElements as inputConditions, which appends the
 * table built by getClosestCompaniesTable. Both handlers render through /GenericForm.fjsp.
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

import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.products.AvailableFields;
import net.telrenor.data.products.Product;
import net.telrenor.util.CompanyUtility;
import net.rws.common.FormatUtility;
import net.rws.common.html.CheckBox;
import net.rws.common.html.Element;
import net.rws.common.html.Input;
import net.rws.common.html.Submit;
import net.rws.common.html.Table;
import net.rws.common.html.Text;
import net.rws.common.servlets.GenericForm;

/**
 * Allows an employee to query the database for the company closest to an address
 *
 */
public class FindNearestInspector extends GenericForm {
	private static final long serialVersionUID = -625963125520720515L;
	private static final String FORM_ACTION = "/isg/employees/FindNearestInspector";
	private static final String FORM_NAME = "FindNearestInspector";
	private static final String HEADING = "Find Nearest Inspectors";
	private static final String SUBMITTING = "submitting";
	private static final String TOP_MEMBER = "topMember";
	private static final String CALL_CENTER = "callCenter";
	private static final String INSPECTION_CENTRAL = "inspectionCentral";

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// Keys put here become the form's initial values, so the Currently Submitting box and the
		// box keyed "recallchek" start out checked.
		Map<String, Object> values = new HashMap<String, Object>();
		values.put(SUBMITTING, true);
		values.put("recallchek", true);
		setRequiredAttributes(request, null, FORM_ACTION, FORM_NAME, HEADING);
		// Null inputConditions makes getPossibleElements return only the form fields, with no
		// results table.
		setInputsAttribute(request, null);
		setValuesAttribute(request, values);
		request.getRequestDispatcher("/GenericForm.fjsp").forward(request, response);
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		PersistenceInterface pi = null;
		Map<String, String> errors = new HashMap<String, String>();
		Map<String, Object> values = getValuesMap(request, errors);
		// The map filled by getValuesMap is replaced here, so only the errors from validateInput
		// decide whether the search runs; the address field is the one required input.
		errors = validateInput(values, null);
		if (errors.size() != 0) {
			request.setAttribute("error", errors);
			// On invalid input no search is made and the form is shown again without results.
			setInputsAttribute(request, null);
		}
		else {
			try {
				String address = (String)values.get("address");
				// Each flag is true only when its checkbox key is present in the values map; the
				// stored value itself is not read.
				boolean submitting = values.containsKey(SUBMITTING);
				boolean topMember = values.containsKey(TOP_MEMBER);
				boolean callCenter = values.containsKey(CALL_CENTER);
				boolean inspectionCentral = values.containsKey(INSPECTION_CENTRAL);
				List<String> services = getServices(values);
				// The connection is opened only after validation passes, and the finally block
				// closes it even when the lookup throws.
				pi = new PersistenceInterface();
				// The returned map is keyed by company id, and each value is a list of string
				// columns that getClosestCompaniesTable reads by position.
				Map<Long, List<String>> closestCompanies = CompanyUtility.getClosestCompanies(pi,
						address, submitting, topMember, callCenter, inspectionCentral, services);
				setInputsAttribute(request, closestCompanies);
			}
			finally {
				if (pi != null) {
					pi.close();
				}
			}
		}
		// These run for both outcomes, so the submitted values are echoed back into the form
		// whether or not the search ran.
		setRequiredAttributes(request, null, FORM_ACTION, FORM_NAME, HEADING);
		setValuesAttribute(request, values);
		request.getRequestDispatcher("/GenericForm.fjsp").forward(request, response);
	}

	@Override
	protected Map<String, Object> getFormValues(Class clazz, Object object,
			HttpServletRequest request) {
		return null;
	}

	@Override
	@SuppressWarnings({"unchecked", "rawtypes"})
	protected List<Element> getPossibleElements(Object inputConditions) {
		List<Element> elements = new ArrayList<Element>();
		elements.add(new Text("address", "Address", true, Input.Validation.STRING));
		elements.add(new CheckBox(SUBMITTING, "Currently Submitting"));
		elements.add(new CheckBox(INSPECTION_CENTRAL, "Inspection Central"));
		elements.add(new CheckBox(TOP_MEMBER, "TOP Member"));
		elements.add(new CheckBox(CALL_CENTER, "Call Center"));
		elements.add(new CheckBox("recallchek", "RecallChek"));
		elements.add(new CheckBox("limitedWarranty", "90/100 Day"));
		elements.add(new CheckBox("sewerGuard", "SewerGard"));
		elements.add(new CheckBox("moldSafe", "MoldSafe"));
		elements.add(new CheckBox("roofProtectionPlan", "Roof Protection Plan"));
		elements.add(new Submit("submit", "Find Inspectors"));
		// inputConditions holds the closest-companies map only after a successful POST, so the
		// results table is placed after the submit button.
		if (inputConditions != null) {
			Map<Long, List<String>> closestCompanies = (Map<Long, List<String>>)inputConditions;
			elements.add(getClosestCompaniesTable(closestCompanies));
		}
		return elements;
	}

	/**
	 * Builds a five-column table: the first five cells are headers and each company adds exactly
	 * five more, so every row stays aligned. Rows follow the map's iteration order.
	 */
	private Table getClosestCompaniesTable(Map<Long, List<String>> closestCompanies) {
		List<Element> elements = new ArrayList<Element>();
		elements.add(new Element("Company Name"));
		elements.add(new Element("TOP Program"));
		elements.add(new Element("Street"));
		elements.add(new Element("Zip/Postal Code"));
		elements.add(new Element("Distance"));

		for (Map.Entry<Long, List<String>> entry : closestCompanies.entrySet()) {
			long companyId = entry.getKey();
			// Positions read from each value list: 0 street, 1 zip, 2 name, 3 phone, 5 website, 9
			// TOP program, 10 distance. Only the name goes through Element.escape before it is
			// placed inside the link.
			String companyName = Element.escape(entry.getValue().get(2));
			String phoneNumber = FormatUtility.formatPhoneNumber(entry.getValue().get(3));
			String website = FormatUtility.getHtmlString(entry.getValue().get(5));
			String street = entry.getValue().get(0);
			String zip = entry.getValue().get(1);
			String distance = entry.getValue().get(10);
			String email = entry.getValue().get(6);
			String contact = entry.getValue().get(7);
			String topProgram = FormatUtility.getString(entry.getValue().get(9));
			// The first cell links to the company page by id and stacks the name, formatted phone
			// and website on separate lines.
			elements.add(new Element("<a href=\"/isg/employees/ManageCompany?companyId=" + companyId +
					"\">" + companyName + "</a><br/>" + phoneNumber + "<br/>" +
					website, Element.Alignment.left));
			elements.add(new Element(topProgram, Element.Alignment.left));
			elements.add(new Element(street, Element.Alignment.left));
			elements.add(new Element(zip));
			elements.add(new Element(distance, Element.Alignment.left));
		}

		// The column count 5 must match the number of cells added per company above.
		Table table = new Table(elements, 5);
		table.getAttributes().put("style", "border-spacing: 15px");
		return table;
	}

	/**
	 * Collects the service id of each product whose id appears as a key in the submitted values,
	 * in the order of AvailableFields.products; the list is empty when none match.
	 */
	private List<String> getServices(Map<String, Object> values) {
		List<String> services = new ArrayList<String>();
		for (Product product : AvailableFields.products) {
			if (values.containsKey(product.getServiceId())) {
				services.add(product.getServiceId());
			}
		}
		return services;
	}
}
