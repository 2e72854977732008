/*
 * Answers an integration GET request with a JSON list of RecallChek records that match a client
 * name, street, zipcode or inspection date. doGet reads the request values and checks that both
 * credential pairs are present and the search fields are usable. It then logs in through
 * IntegrationServletUtility, collecting every problem in one map keyed by its message. Only while
 * that map stays empty does it build SearchCriteria aliases, filters and projections, run the
 * search and turn each projected row into an IntegrationRecallChek. Otherwise it serializes an
 * IntegrationResponse carrying the error list, and any PersistenceInterface opened here is closed
 * in the finally block.
 */
package net.telrenor.servlets.integration.recallchek;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.telrenor.controllers.recallchek.EmailController;
import net.telrenor.data.Inspector;
import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.integration.recallchek.IntegrationError;
import net.telrenor.data.integration.recallchek.IntegrationResponse;
import net.telrenor.data.products.RecallChek;
import net.telrenor.util.DatabaseRoutines;
import net.rws.common.FormatUtility;
import net.rws.common.ValidationUtility;
import net.rws.common.html.Element;
import net.rws.common.servlets.GenericForm;
import net.rws.common.util.SearchCriteria;

import org.apache.log4j.Logger;

/**
 * Searches RecallChek table, up to 50 appointments by parameters passed in by
 * GET
 * 
 */
public class SearchRecallCheks extends GenericForm {
	private static final long serialVersionUID = 7968895710923383271L;

	private static Logger log = Logger.getLogger(SearchRecallCheks.class);

	/**
	 * Passed to searchClassByCriteria together with 0 on every search; the class comment describes
	 * it as the 50-appointment cap.
	 */
	private final static int DEFAULT_APPOINTMENTS = 50;

	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		PersistenceInterface pi = null;
		PrintWriter out = response.getWriter();
		Map<String, IntegrationError> errors = new HashMap<String, IntegrationError>();
		// Every later lookup, including the search fields read by validateInput and
		// getSearchConstraints, comes from this map.
		Map<String, Object> values = getValuesMap(request,
				new HashMap<String, Object>());
		String integrationUserName = (String) values.get("integrationUserName");
		String integrationPassword = (String) values.get("integrationPassword");
		String inspectorUserName = (String) values.get("inspectorUserName");
		String inspectorPassword = (String) values.get("inspectorPassword");

		IntegrationResponse integrationReponse = null;
		BillableGroup company = null;
		Inspector inspector = null;
		List<SearchCriteria> constraints = null;
		String xmlResponse = null;
		List<Object[]> results = null;
		List<IntegrationRecallChek> integrationRecallCheks = null;
		try {
			// A missing value in either pair adds an error, and validateInput still runs
			// afterwards, so one response can report credential and search-field problems
			// together.
			if (integrationUserName == null || integrationPassword == null) {
				IntegrationError error = new IntegrationError(
						"Invalid Integration Username/Password Combination",
						"421");
				errors.put("Invalid Integration Username/Password Combination",
						error);
			}

			if (inspectorUserName == null || inspectorPassword == null) {
				IntegrationError error = new IntegrationError(
						"Invalid Inspector Username/Password Combination", "420");
				errors.put("Invalid Inspector Username/Password Combination",
						error);

			}

			validateInput(errors, values);

			// The database is opened only when no input error was found, so a rejected request
			// leaves pi null and the finally block skips close.
			if (errors.size() == 0) {
				pi = new PersistenceInterface();
				IntegrationServletUtility.validateLogin(pi,
						integrationUserName, integrationPassword,
						inspectorUserName, inspectorPassword, errors);
				// validateLogin adds its failures to the same map, so an empty map here means both
				// logins passed.
				if (errors.size() == 0) {
					company = DatabaseRoutines.getCompanyByUsername(pi,
							inspectorUserName);
					inspector = DatabaseRoutines.getInspectorByUserName(pi,
							inspectorUserName);
					// search in the inspector's own company unless it is company 1181
					if (inspector != null
							&& inspector.getCompany().getId() != 1181)
						company = inspector.getCompany();
					// Every result is limited to this company id, which comes either from the
					// username lookup or from the inspector's own company.
					constraints = getSearchConstraints(values,
							company.getId(), inspector);

					results = pi.searchClassByCriteria(RecallChek.class,
							constraints, DEFAULT_APPOINTMENTS, 0);
					// convert to easier-to-read class
					integrationRecallCheks = convertToIntegrationRecallCheks(results);
					// On success the bare JSON array is written, not an IntegrationResponse
					// wrapper; despite its name xmlResponse holds JSON.
					xmlResponse = new Gson().toJson(integrationRecallCheks);
				}
			}

			// xmlResponse is still null only when an error stopped the search, so this branch
			// sends the error list.
			if (xmlResponse == null) {
				integrationReponse = new IntegrationResponse(null, (errors
						.size() == 0 ? null : IntegrationServletUtility
						.getErrorListFromMap(errors)));
				xmlResponse = new Gson().toJson(integrationReponse);
			}
			// The full response body is logged at info level before it is sent.
			log.info(xmlResponse);
			out.print(xmlResponse);
		} finally {
			if (pi != null)
				pi.close();
		}
	}

	/**
	 * POST requests run nothing and write no body; only GET performs the search.
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
	}

	/**
	 * Required by GenericForm; this servlet builds no form and returns null.
	 */
	@Override
	protected Map<String, Object> getFormValues(Class clazz, Object object,
			HttpServletRequest request) {

		return null;
	}

	/**
	 * Required by GenericForm; there are no form elements, so this returns null.
	 */
	@Override
	protected List<Element> getPossibleElements(Object inputConditions) {

		return null;
	}

	/**
	 * Keeps the search's row order; an empty result list gives an empty list, which Gson writes as
	 * [].
	 */
	private List<IntegrationRecallChek> convertToIntegrationRecallCheks(
			List<Object[]> results) {
		List<IntegrationRecallChek> integrationRecallCheks = new ArrayList<IntegrationRecallChek>();

		for (Object[] result : results) {
			IntegrationRecallChek integrationRecallChek = convertToIntegrationRecallChek(result);
			integrationRecallCheks.add(integrationRecallChek);
		}

		return integrationRecallCheks;
	}

	/**
	 * Reads the row by position in the order getProjections lists its projections, index 0
	 * property id through index 11 releaseStatus, so reordering either method breaks the casts.
	 * For example, a row starting with 42L and its encryptedId yields confirmation id "42" and a
	 * report link built from that key and 42.
	 */
	private IntegrationRecallChek convertToIntegrationRecallChek(Object[] result) {
		long propertyId = (Long) result[0];
		String encryptedKey = (String) result[1];

		String firstName = (String) result[2];
		String lastName = (String) result[3];
		String street = (String) result[4];
		String city = (String) result[5];
		String state = (String) result[6];
		String zipCode = (String) result[7];
		String phoneNumber = (String) result[8];
		String clientEmails = (String) result[9];
		Date inspectionDate = (Date) result[10];
		RecallChek.ReleaseStatus releaseStatus = (RecallChek.ReleaseStatus) result[11];
		String reportLink = EmailController.getReportURL(encryptedKey,
				propertyId, false);

		// The id becomes a string by concatenation and the date is formatted with FormatUtility
		// before storing.
		IntegrationRecallChek integrationRecallChek = new IntegrationRecallChek(
				"" + propertyId, firstName, lastName, street, city, state,
				zipCode, phoneNumber, clientEmails,
				FormatUtility.getDateString(inspectionDate),
				releaseStatus.toString(), reportLink);
		return integrationRecallChek;
	}

	/**
	 * Adds error 460 when none of the five search fields passes isValidString, 429 when a supplied
	 * inspectionDate cannot be parsed, and 422 when a supplied zipcode fails isValidZipcode.
	 * Errors are keyed by message, so each appears at most once.
	 */
	private void validateInput(Map<String, IntegrationError> errors,
			Map<String, Object> values) {
		String inspectionDate = (String) values.get("inspectionDate");

		String firstName = (String) values.get("clientFirstName");
		String lastName = (String) values.get("clientLastName");
		String street = (String) values.get("address");
		String zipCode = (String) values.get("zipcode");

		if (!ValidationUtility.isValidString(firstName)
				&& !ValidationUtility.isValidString(lastName)
				&& !ValidationUtility.isValidString(street)
				&& !ValidationUtility.isValidString(zipCode)
				&& !ValidationUtility.isValidString(inspectionDate))
			errors.put("Specify at least 1 search constraint",
					new IntegrationError("Specify at least 1 search constraint",
							"460"));

		// Only a supplied date is parsed; an absent date is covered by the at-least-one-constraint
		// rule above.
		if (inspectionDate != null
				&& FormatUtility.getDateFromField(inspectionDate) == null) {
			errors.put("Provide inspectionDate", new IntegrationError(
					"Provide inspectionDate", "429"));
		}

		// Any non-null zipcode is checked here, even one that isValidString rejected above.
		if (zipCode != null && !ValidationUtility.isValidZipcode(zipCode)) {
			errors.put("Provide zipcode in XXXXX, XXXXX-XXXX, or 1A1 A1A format",
					new IntegrationError(
							"Provide zipcode in XXXXX, XXXXX-XXXX, or 1A1 A1A format",
							"422"));
		}
	}

	/**
	 * Builds the criteria in a fixed order: aliases first, because later paths start with
	 * property. or company., then the company and status filters, then optional LIKE filters and
	 * the date range, and the projections last.
	 */
	private List<SearchCriteria> getSearchConstraints(
			Map<String, Object> values, long companyId, Inspector inspector) {
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
		Date inspectionDate = FormatUtility.getDateFromField((String) values
				.get("inspectionDate"));
		String firstName = (String) values.get("clientFirstName");
		String lastName = (String) values.get("clientLastName");
		String street = (String) values.get("address");
		String zipCode = (String) values.get("zipcode");
		// Declares the property and company aliases that the company.id filter and every
		// property.* path depend on.
		constraints.add(new SearchCriteria("property", "property",
				SearchCriteria.searchTypes.ALIAS));
		constraints.add(new SearchCriteria("property.company", "company",
				SearchCriteria.searchTypes.ALIAS));

		constraints.add(new SearchCriteria("company.id", companyId,
				SearchCriteria.searchTypes.EQUALITY));
		// Records whose releaseStatus is PENDING_DATA are excluded from every search.
		constraints.add(new SearchCriteria("releaseStatus",
				RecallChek.ReleaseStatus.PENDING_DATA,
				SearchCriteria.searchTypes.INEQUALITY));

		// When the username matched an inspector, results are further limited to properties
		// carrying that inspector's name.
		if (inspector != null) {
			constraints
					.add(new SearchCriteria("property.inspectorName", inspector
							.getInspectorName(),
							SearchCriteria.searchTypes.EQUALITY));
		}

		// Each text field becomes a LIKE filter only when it passes isValidString, and its value
		// is passed through unchanged.
		if (ValidationUtility.isValidString(firstName))
			addConstraint(constraints, "property.firstName", firstName,
					SearchCriteria.searchTypes.LIKE);

		if (ValidationUtility.isValidString(lastName))
			addConstraint(constraints, "property.lastName", lastName,
					SearchCriteria.searchTypes.LIKE);

		if (ValidationUtility.isValidString(street))
			addConstraint(constraints, "property.street",
					street,
					SearchCriteria.searchTypes.LIKE);

		if (ValidationUtility.isValidString(zipCode))
			addConstraint(constraints, "property.zipcode", zipCode,
					SearchCriteria.searchTypes.LIKE);

		// Matches the whole day: the range runs from the parsed date to adjustDateEndOfDay of that
		// same date.
		if (inspectionDate != null) {
			constraints.add(new SearchCriteria("property.inspectionDate",
					inspectionDate, FormatUtility
							.adjustDateEndOfDay(inspectionDate),
					SearchCriteria.searchTypes.DATE));
		}
		constraints.addAll(getProjections());
		return constraints;
	}

	/**
	 * Lists twelve projections in the exact order convertToIntegrationRecallChek reads them by
	 * index.
	 */
	private List<SearchCriteria> getProjections() {
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
		constraints.add(new SearchCriteria("property.id", "property.id",
				SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("encryptedId", "encryptedId",
				SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("property.firstName",
				"property.firstName",
				SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("property.lastName",
				"property.lastName",
				SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("property.street",
				"property.street",
				SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("property.city", "property.city",
				SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("property.state", "property.state",
				SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("property.zipcode",
				"property.zipcode", SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("property.phoneNumber",
				"property.phoneNumber", SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("property.clientEmails",
				"property.clientEmails", SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("property.inspectionDate",
				"property.inspectionDate", SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("releaseStatus", "releaseStatus",
				SearchCriteria.searchTypes.PROJECTION));
		return constraints;
	}

	private void addConstraint(List<SearchCriteria> constraints, String field,
			String value, SearchCriteria.searchTypes searchType) {
		constraints.add(new SearchCriteria(field, value,
				searchType));
	}

}
