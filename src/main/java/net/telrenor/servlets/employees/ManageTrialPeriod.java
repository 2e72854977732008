/*
 * Lets an employee view and edit a company's trial period settings through a generic form. Each of
 * several plan items has a start date, a duration in days and a usage limit, except TOP, which has
 * only a start date and a duration. A GET loads the company whose id is in the session attribute
 * "companyId", turns its TrialPeriod into form values with getFormValues, and forwards to the
 * shared GenericForm page with a billing warning. A POST gathers the submitted values and runs
 * validateInput. It then builds a fresh TrialPeriod with getTrialPeriod and copies it field by
 * field onto the company's own TrialPeriod with copyTrialPeriod, and shows the form again.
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

import net.telrenor.data.billing.TrialPeriod;
import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.util.DatabaseRoutines;
import net.rws.common.FormatUtility;
import net.rws.common.html.Element;
import net.rws.common.html.Input;
import net.rws.common.html.Submit;
import net.rws.common.html.Text;
import net.rws.common.servlets.GenericForm;

import org.apache.log4j.Logger;

/**
 * Servlet form handler built on GenericForm; the superclass supplies value gathering, base
 * validation and the request attributes the GenericForm page reads.
 */
public class ManageTrialPeriod extends GenericForm
{
	private static final long serialVersionUID = -2166825208917420253L;
	private static Logger log = Logger.getLogger(ManageTrialPeriod.class);

	/**
	 * Form field names. The same string keys the input elements, the maps from getFormValues and
	 * getValuesMap, and the error map, so renaming one means renaming it everywhere, including the
	 * literal strings passed to containsKey in getTrialPeriod and validateInput.
	 */
	private static final String RECALLCHEK_START_DATE = "recallchekStartDate";
	private static final String RECALLCHEK_DURATION = "recallchekDuration";
	private static final String RECALLCHEK_LIMIT = "recallchekLimit";
	private static final String LIMITED_WARRANTY_START_DATE = "limitedWarrantyStartDate";
	private static final String LIMITED_WARRANTY_DURATION = "limitedWarrantyDuration";
	private static final String LIMITED_WARRANTY_LIMIT = "limitedWarrantyLimit";
	private static final String TERMITE_START_DATE = "termiteStartDate";
	private static final String TERMITE_DURATION = "termiteDuration";
	private static final String TERMITE_LIMIT = "termiteLimit";
	private static final String SEWER_GUARD_START_DATE = "sewerGuardStartDate";
	private static final String SEWER_GUARD_DURATION = "sewerGuardDuration";
	private static final String SEWER_GUARD_LIMIT = "sewerGuardLimit";
	private static final String MOLDSAFE_START_DATE = "moldSafeStartDate";
	private static final String MOLDSAFE_DURATION = "moldSafeDuration";
	private static final String MOLDSAFE_LIMIT = "moldSafeLimit";
	private static final String NXT1_START_DATE = "nxt1StartDate";
	private static final String NXT1_DURATION = "nxt1Duration";
	private static final String NXT1_LIMIT = "nxt1Limit";
	private static final String RADON_START_DATE = "radonStartDate";
	private static final String RADON_DURATION = "radonDuration";
	private static final String RADON_LIMIT = "radonLimit";

	/**
	 * The prpp keys feed the RoofProtectionPlan properties of TrialPeriod, not properties named
	 * after prpp.
	 */
	private static final String PRPP_START_DATE = "prppStartDate";
	private static final String PRPP_DURATION = "prppDuration";
	private static final String PRPP_LIMIT = "prppLimit";
	/**
	 * TOP has a start date and a duration but no limit field, so no TOP limit is read, validated,
	 * shown or copied.
	 */
	private static final String TOP_START_DATE = "topStartDate";
	private static final String TOP_DURATION = "topDuration";

	/**
	 * Passed to setRequiredAttributes as the form's action along with FORM_NAME and HEADING, on
	 * both GET and POST.
	 */
	private static final String FORM_ACTION = "/isg/employees/ManageTrialPeriod";
	private static final String FORM_NAME = "trialPeriodForm";
	private static final String HEADING = "Manage Trial Period";

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		// getSession(true) creates a session if none exists, so a first visit sees no "companyId"
		// and falls back to 0.
		HttpSession session = request.getSession(true);
		// The attribute must be stored as a Long; any other type fails the cast with a
		// ClassCastException. A missing attribute gives id 0, which is then looked up like any
		// other id.
		long companyId = session.getAttribute("companyId") != null ? (Long) session.getAttribute("companyId") : 0;

		PersistenceInterface pi = null;
		try
		{
			// One PersistenceInterface per request, closed in the finally block whether the lookup
			// and forward succeed or throw.
			pi = new PersistenceInterface();
			BillableGroup company = DatabaseRoutines.getCompanyById(pi, companyId);
			// With no matching company only a log line is written; no forward takes place, so the
			// form page is not rendered.
			if (company != null)
			{
				// The warning goes into the same map the page reads for validation errors, under
				// the key "error", so it shows on every GET whether or not anything is wrong.
				Map<String, String> errors = new HashMap<String, String>();
				errors.put("error", "Warning:  Changing the start date for any item can and will affect billing.  " +
						"If a start date is already set for an item, only change it if you know what you are doing.  " +
						"If a billing cycle has already been run, changing the start date may result in an extended trial period");

				setRequiredAttributes(request, true, FORM_ACTION, FORM_NAME, HEADING);
				// Passes true as inputConditions; getPossibleElements ignores its argument, so the
				// same element list is built either way.
				request.setAttribute("inputs", getPossibleElements(true));
				// getFormValues reads only its second argument; null and the request are passed to
				// fill the inherited signature.
				setValuesAttribute(request, getFormValues(null, company.getTrialPeriod(), request));
				request.setAttribute("error", errors);
				// The forward must come before the finally block closes pi, since the page renders
				// from values already copied into plain maps and strings.
				request.getRequestDispatcher("/GenericForm.fjsp").forward(request, response);
			}
			else
			{
				log.error("No company association made " + companyId);
			}
		}
		finally
		{
			if (pi != null) pi.close();
		}
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		// Errors from getValuesMap and from validateInput are merged into one map; validateInput
		// also repeats the superclass checks, so keys it finds twice are simply overwritten.
		Map<String, String> errors = new HashMap<String, String>();
		Map<String, Object> values = super.getValuesMap(request, errors);
		errors.putAll(validateInput(values, null));

		// Only a fully clean submit touches the company; with any error the stored trial period
		// stays as it was and the page shows the messages.
		if (errors.size() == 0)
		{
			PersistenceInterface pi = null;
			HttpSession session = request.getSession(true);
			long companyId = session.getAttribute("companyId") != null ? (Long) session.getAttribute("companyId") : 0;

			try
			{
				pi = new PersistenceInterface();
				BillableGroup company = DatabaseRoutines.getCompanyById(pi, companyId);
				// Safe to parse here because this branch runs only when validateInput found no
				// errors; getTrialPeriod itself does no checking.
				TrialPeriod newTrialPeriod = getTrialPeriod(values);
				// Changes are made in place on the TrialPeriod object returned by the company, not
				// on a separate copy.
				copyTrialPeriod(company.getTrialPeriod(), newTrialPeriod);
				request.setAttribute("message", "Trial Period Updated");
			}
			finally
			{
				if (pi != null) pi.close();
			}
		}
		else
		{
			request.setAttribute("error", errors);
		}
		
		// Runs on both the success and error paths, so the form is always redisplayed with what
		// was submitted rather than re-read from the company.
		super.setInputsAttribute(request, null);
		super.setValuesAttribute(request, values);
		super.setRequiredAttributes(request, null, FORM_ACTION, FORM_NAME, HEADING);
		request.getRequestDispatcher("/GenericForm.fjsp").forward(request, response);
	}

	/**
	 * Copies every property, whether or not the form supplied it. An item left blank in the form
	 * gets whatever a new TrialPeriod starts with, not the previously stored value, so clearing a
	 * start date on the form clears it here too.
	 */
	private void copyTrialPeriod(TrialPeriod existingTrialPeriod, TrialPeriod newTrialPeriod)
	{
		existingTrialPeriod.setLimitedWarrantyDuration(newTrialPeriod.getLimitedWarrantyDuration());
		existingTrialPeriod.setLimitedWarrantyLimit(newTrialPeriod.getLimitedWarrantyLimit());
		existingTrialPeriod.setLimitedWarrantyStartDate(newTrialPeriod.getLimitedWarrantyStartDate());
		existingTrialPeriod.setRecallChekDuration(newTrialPeriod.getRecallChekDuration());
		existingTrialPeriod.setRecallChekLimit(newTrialPeriod.getRecallChekLimit());
		existingTrialPeriod.setRecallChekStartDate(newTrialPeriod.getRecallChekStartDate());
		existingTrialPeriod.setTermiteDuration(newTrialPeriod.getTermiteDuration());
		existingTrialPeriod.setTermiteLimit(newTrialPeriod.getTermiteLimit());
		existingTrialPeriod.setTermiteStartDate(newTrialPeriod.getTermiteStartDate());

		existingTrialPeriod.setSewerGuardDuration(newTrialPeriod.getSewerGuardDuration());
		existingTrialPeriod.setSewerGuardLimit(newTrialPeriod.getSewerGuardLimit());
		existingTrialPeriod.setSewerGuardStartDate(newTrialPeriod.getSewerGuardStartDate());

		existingTrialPeriod.setMoldSafeDuration(newTrialPeriod.getMoldSafeDuration());
		existingTrialPeriod.setMoldSafeLimit(newTrialPeriod.getMoldSafeLimit());
		existingTrialPeriod.setMoldSafeStartDate(newTrialPeriod.getMoldSafeStartDate());

		existingTrialPeriod.setNxt1Duration(newTrialPeriod.getNxt1Duration());
		existingTrialPeriod.setNxt1Limit(newTrialPeriod.getNxt1Limit());
		existingTrialPeriod.setNxt1StartDate(newTrialPeriod.getNxt1StartDate());

		existingTrialPeriod.setRadonDuration(newTrialPeriod.getRadonDuration());
		existingTrialPeriod.setRadonLimit(newTrialPeriod.getRadonLimit());
		existingTrialPeriod.setRadonStartDate(newTrialPeriod.getRadonStartDate());

		existingTrialPeriod.setRoofProtectionPlanDuration(newTrialPeriod.getRoofProtectionPlanDuration());
		existingTrialPeriod.setRoofProtectionPlanLimit(newTrialPeriod.getRoofProtectionPlanLimit());
		existingTrialPeriod.setRoofProtectionPlanStartDate(newTrialPeriod.getRoofProtectionPlanStartDate());

		// TOP has no limit setter call because TrialPeriod is only given a TOP start date and
		// duration in this class.
		existingTrialPeriod.setTopStartDate(newTrialPeriod.getTopStartDate());
		existingTrialPeriod.setTopDuration(newTrialPeriod.getTopDuration());
	}

	/**
	 * Builds a new TrialPeriod holding only the submitted items; absent keys leave the object's
	 * initial values. Dates go through FormatUtility.getDateFromField and counts through
	 * Integer.parseInt, so a value "30" for recallchekDuration becomes the int 30. Each value is
	 * cast to String, so the map must hold the raw submitted text.
	 */
	private TrialPeriod getTrialPeriod(Map<String, Object> values)
	{
		TrialPeriod trialPeriod = new TrialPeriod();
		// Each guard uses a literal that equals the matching constant; a key present with text
		// that is not an integer would make parseInt throw NumberFormatException.
		if (values.containsKey("recallchekStartDate")) trialPeriod.setRecallChekStartDate(FormatUtility.getDateFromField((String) values.get(RECALLCHEK_START_DATE)));
		if (values.containsKey("recallchekDuration")) trialPeriod.setRecallChekDuration(Integer.parseInt((String) values.get(RECALLCHEK_DURATION)));
		if (values.containsKey("recallchekLimit")) trialPeriod.setRecallChekLimit(Integer.parseInt((String) values.get(RECALLCHEK_LIMIT)));
		if (values.containsKey("limitedWarrantyStartDate")) trialPeriod.setLimitedWarrantyStartDate(FormatUtility.getDateFromField((String) values.get(LIMITED_WARRANTY_START_DATE)));
		if (values.containsKey("limitedWarrantyDuration")) trialPeriod.setLimitedWarrantyDuration(Integer.parseInt((String) values.get(LIMITED_WARRANTY_DURATION)));
		if (values.containsKey("limitedWarrantyLimit")) trialPeriod.setLimitedWarrantyLimit(Integer.parseInt((String) values.get(LIMITED_WARRANTY_LIMIT)));
		if (values.containsKey("termiteStartDate")) trialPeriod.setTermiteStartDate(FormatUtility.getDateFromField((String) values.get(TERMITE_START_DATE)));
		if (values.containsKey("termiteDuration")) trialPeriod.setTermiteDuration(Integer.parseInt((String) values.get(TERMITE_DURATION)));
		if (values.containsKey("termiteLimit")) trialPeriod.setTermiteLimit(Integer.parseInt((String) values.get(TERMITE_LIMIT)));

		if (values.containsKey("sewerGuardStartDate")) trialPeriod.setSewerGuardStartDate(FormatUtility.getDateFromField((String) values.get(SEWER_GUARD_START_DATE)));
		if (values.containsKey("sewerGuardDuration")) trialPeriod.setSewerGuardDuration(Integer.parseInt((String) values.get(SEWER_GUARD_DURATION)));
		if (values.containsKey("sewerGuardLimit")) trialPeriod.setSewerGuardLimit(Integer.parseInt((String) values.get(SEWER_GUARD_LIMIT)));
		if (values.containsKey("moldSafeStartDate")) trialPeriod.setMoldSafeStartDate(FormatUtility.getDateFromField((String) values.get(MOLDSAFE_START_DATE)));
		if (values.containsKey("moldSafeDuration")) trialPeriod.setMoldSafeDuration(Integer.parseInt((String) values.get(MOLDSAFE_DURATION)));
		if (values.containsKey("moldSafeLimit")) trialPeriod.setMoldSafeLimit(Integer.parseInt((String) values.get(MOLDSAFE_LIMIT)));

		if (values.containsKey("nxt1StartDate")) trialPeriod.setNxt1StartDate(FormatUtility.getDateFromField((String) values.get(NXT1_START_DATE)));
		if (values.containsKey("nxt1Duration")) trialPeriod.setNxt1Duration(Integer.parseInt((String) values.get(NXT1_DURATION)));
		if (values.containsKey("nxt1Limit")) trialPeriod.setNxt1Limit(Integer.parseInt((String) values.get(NXT1_LIMIT)));
		if (values.containsKey("radonStartDate")) trialPeriod.setRadonStartDate(FormatUtility.getDateFromField((String) values.get(RADON_START_DATE)));
		if (values.containsKey("radonDuration")) trialPeriod.setRadonDuration(Integer.parseInt((String) values.get(RADON_DURATION)));
		if (values.containsKey("radonLimit")) trialPeriod.setRadonLimit(Integer.parseInt((String) values.get(RADON_LIMIT)));

		// The three prpp fields map onto the RoofProtectionPlan properties.
		if (values.containsKey("prppStartDate")) trialPeriod.setRoofProtectionPlanStartDate(FormatUtility.getDateFromField((String) values.get(PRPP_START_DATE)));
		if (values.containsKey("prppDuration")) trialPeriod.setRoofProtectionPlanDuration(Integer.parseInt((String) values.get(PRPP_DURATION)));
		if (values.containsKey("prppLimit")) trialPeriod.setRoofProtectionPlanLimit(Integer.parseInt((String) values.get(PRPP_LIMIT)));
		// TOP reads only a start date and a duration, matching the two TOP form fields.
		if (values.containsKey("topStartDate")) trialPeriod.setTopStartDate(FormatUtility.getDateFromField((String) values.get(TOP_START_DATE)));
		if (values.containsKey("topDuration")) trialPeriod.setTopDuration(Integer.parseInt((String) values.get(TOP_DURATION)));

		return trialPeriod;
	}

	/*
	 * Adds the rule that every item with a start date also needs a duration
	 * and a limit.
	 */
	@Override
	protected Map<String, String> validateInput(Map<String, Object> values, Object inputConditions)
	{
		// The pairing checks below run only when the base checks pass, so a user who fixes a
		// format error may see a missing-duration error on the next submit.
		Map<String, String> errors = super.validateInput(values, inputConditions);
		if (errors.size() == 0) // no basic validation errors found
		{
			// Only the start date triggers the rule; a duration or limit given without a start
			// date is accepted. For example, termiteStartDate present with no termiteDuration
			// yields the entry termiteDuration -> "*Please specify a duration".
			if (values.containsKey("recallchekStartDate") )
			{

				// Errors are keyed by the field name, so each message sits next to the missing
				// field rather than next to the start date.
				if (!values.containsKey("recallchekDuration")) errors.put(RECALLCHEK_DURATION, "*Please specify a duration");
				if (!values.containsKey("recallchekLimit")) errors.put(RECALLCHEK_LIMIT, "*Please specify a limit");
			}

			if (values.containsKey("limitedWarrantyStartDate") )
			{
				if (!values.containsKey("limitedWarrantyDuration")) errors.put(LIMITED_WARRANTY_DURATION, "*Please specify a duration");
				if (!values.containsKey("limitedWarrantyLimit")) errors.put(LIMITED_WARRANTY_LIMIT, "*Please specify a limit");
			}

			if (values.containsKey("termiteStartDate") )
			{
				if (!values.containsKey("termiteDuration")) errors.put(TERMITE_DURATION, "*Please specify a duration");
				if (!values.containsKey("termiteLimit")) errors.put(TERMITE_LIMIT, "*Please specify a limit");
			}

			if (values.containsKey("sewerGuardStartDate") )
			{
				if (!values.containsKey("sewerGuardDuration")) errors.put(SEWER_GUARD_DURATION, "*Please specify a duration");
				if (!values.containsKey("sewerGuardLimit")) errors.put(SEWER_GUARD_LIMIT, "*Please specify a limit");
			}

			if (values.containsKey("moldSafeStartDate") )
			{
				if (!values.containsKey("moldSafeDuration")) errors.put(MOLDSAFE_DURATION, "*Please specify a duration");
				if (!values.containsKey("moldSafeLimit")) errors.put(MOLDSAFE_LIMIT, "*Please specify a limit");
			}

			if (values.containsKey("nxt1StartDate") )
			{
				if (!values.containsKey("nxt1Duration")) errors.put(NXT1_DURATION, "*Please specify a duration");
				if (!values.containsKey("nxt1Limit")) errors.put(NXT1_LIMIT, "*Please specify a limit");
			}

			if (values.containsKey("radonStartDate") )
			{
				if (!values.containsKey("radonDuration")) errors.put(RADON_DURATION, "*Please specify a duration");
				if (!values.containsKey("radonLimit")) errors.put(RADON_LIMIT, "*Please specify a limit");
			}

			if (values.containsKey("prppStartDate") )
			{
				if (!values.containsKey("prppDuration")) errors.put(PRPP_DURATION, "*Please specify a duration");
				if (!values.containsKey("prppLimit")) errors.put(PRPP_LIMIT, "*Please specify a limit");
			}
			// TOP needs only a duration, and its message is a bare "*".
			if (values.containsKey("topStartDate") )
			{
				if (!values.containsKey("topDuration")) errors.put(TOP_DURATION, "*");
			}

			
		}
		return errors;
	}

	/**
	 * Turns a stored TrialPeriod into the values map the form page shows. Start dates become
	 * strings via FormatUtility.getDateString and are left out when null, so the field shows
	 * empty. Durations and limits go in as whatever the getters return, with no string conversion.
	 * The clazz and request parameters are not read.
	 */
	protected Map<String, Object> getFormValues(Class clazz, Object object, HttpServletRequest request)
	{
		TrialPeriod trialPeriod = (TrialPeriod) object;
		Map<String, Object> formValues = new HashMap<String, Object>();
		// The null check keeps getDateString from being called with no date for this item; the
		// same pattern repeats for each item below.
		if (trialPeriod.getRecallChekStartDate() != null) formValues.put(RECALLCHEK_START_DATE, FormatUtility.getDateString(trialPeriod.getRecallChekStartDate()));
		formValues.put(RECALLCHEK_DURATION, trialPeriod.getRecallChekDuration());
		formValues.put(RECALLCHEK_LIMIT, trialPeriod.getRecallChekLimit());
		if (trialPeriod.getLimitedWarrantyStartDate() != null) formValues.put(LIMITED_WARRANTY_START_DATE, FormatUtility.getDateString(trialPeriod
				.getLimitedWarrantyStartDate()));
		formValues.put(LIMITED_WARRANTY_DURATION, trialPeriod.getLimitedWarrantyDuration());
		formValues.put(LIMITED_WARRANTY_LIMIT, trialPeriod.getLimitedWarrantyLimit());
		if (trialPeriod.getTermiteStartDate() != null) formValues.put(TERMITE_START_DATE, FormatUtility.getDateString(trialPeriod.getTermiteStartDate()));
		formValues.put(TERMITE_DURATION, trialPeriod.getTermiteDuration());
		formValues.put(TERMITE_LIMIT, trialPeriod.getTermiteLimit());
		if (trialPeriod.getSewerGuardStartDate() != null) formValues.put(SEWER_GUARD_START_DATE, FormatUtility.getDateString(trialPeriod.getSewerGuardStartDate()));
		formValues.put(SEWER_GUARD_DURATION, trialPeriod.getSewerGuardDuration());
		formValues.put(SEWER_GUARD_LIMIT, trialPeriod.getSewerGuardLimit());
		if (trialPeriod.getMoldSafeStartDate() != null) formValues.put(MOLDSAFE_START_DATE, FormatUtility.getDateString(trialPeriod.getMoldSafeStartDate()));
		formValues.put(MOLDSAFE_DURATION, trialPeriod.getMoldSafeDuration());
		formValues.put(MOLDSAFE_LIMIT, trialPeriod.getMoldSafeLimit());
		if (trialPeriod.getNxt1StartDate() != null) formValues.put(NXT1_START_DATE, FormatUtility.getDateString(trialPeriod.getNxt1StartDate()));
		formValues.put(NXT1_DURATION, trialPeriod.getNxt1Duration());
		formValues.put(NXT1_LIMIT, trialPeriod.getNxt1Limit());
		if (trialPeriod.getRadonStartDate() != null) formValues.put(RADON_START_DATE, FormatUtility.getDateString(trialPeriod.getRadonStartDate()));
		formValues.put(RADON_DURATION, trialPeriod.getRadonDuration());
		formValues.put(RADON_LIMIT, trialPeriod.getRadonLimit());

		if (trialPeriod.getRoofProtectionPlanStartDate() != null) formValues.put(PRPP_START_DATE, FormatUtility
				.getDateString(trialPeriod.getRoofProtectionPlanStartDate()));
		formValues.put(PRPP_DURATION, trialPeriod.getRoofProtectionPlanDuration());
		formValues.put(PRPP_LIMIT, trialPeriod.getRoofProtectionPlanLimit());
		// Unlike the other start dates, the TOP start date is passed to getDateString without a
		// null check.
		formValues.put(TOP_START_DATE, FormatUtility
				.getDateString(trialPeriod.getTopStartDate()));
		formValues.put(TOP_DURATION, trialPeriod.getTopDuration());
		return formValues;
	}

	/**
	 * Builds the ordered list of inputs the page renders. Each item gets a date field, a duration
	 * field and, except TOP, a limit field, each with its own validation type and help text,
	 * followed by a "<br/>" separator element. The on-screen order (RecallChek, Limited Warranty,
	 * MoldSafe, NXT, Platinum Roof, Radon, SewerGard, Termite, TOP) differs from the order of the
	 * constants. inputConditions is not read.
	 */
	protected List<Element> getPossibleElements(Object inputConditions)
	{
		List<Element> inputs = new ArrayList<Element>();
		// Start dates use Input.Validation.DATE with the MM/DD/YYYY hint; durations and limits use
		// Input.Validation.INTEGER, matching the parsing done later in getTrialPeriod.
		Input input = new Text(RECALLCHEK_START_DATE, "RecallChek Start Date:", false, Input.Validation.DATE, "", "*Provide date in MM/DD/YYYY format");
		inputs.add(input);
		input = new Text(RECALLCHEK_DURATION, "RecallChek Duration(days):", false, Input.Validation.INTEGER, "", "*Duration is represented in number of days");
		inputs.add(input);
		input = new Text(RECALLCHEK_LIMIT, "Max RecallCheks Available:", false, Input.Validation.INTEGER, "", "*Specify a number for the most RecallCheks that can be used");
		inputs.add(input);
		inputs.add(new Element("<br/>"));
		input = new Text(LIMITED_WARRANTY_START_DATE, "Limited Warranty Start Date:", false, Input.Validation.DATE, "", "*Provide date in MM/DD/YYYY format");
		inputs.add(input);
		input = new Text(LIMITED_WARRANTY_DURATION, "Limited Warranty Duration(days):", false, Input.Validation.INTEGER, "", "*Duration is represented in number of days");
		inputs.add(input);
		input = new Text(LIMITED_WARRANTY_LIMIT, "Max Limited Warranties Available:", false, Input.Validation.INTEGER, "",
				"*Specify a number for the most Limited Warranties that can be used");
		inputs.add(input);
		inputs.add(new Element("<br/>"));
		input = new Text(MOLDSAFE_START_DATE, "MoldSafe Start Date:", false, Input.Validation.DATE, "", "*Provide date in MM/DD/YYYY format");
		inputs.add(input);
		input = new Text(MOLDSAFE_DURATION, "MoldSafe Duration(days):", false, Input.Validation.INTEGER, "", "*Duration is represented in number of days");
		inputs.add(input);
		input = new Text(MOLDSAFE_LIMIT, "Max MoldSafes Available:", false, Input.Validation.INTEGER, "", "*Specify a number for the most Sewer Guards that can be used");
		inputs.add(input);
		inputs.add(new Element("<br/>"));
		// The NXT1 keys carry "NXT 3" labels on screen; the keys, not the labels, tie these inputs
		// to the Nxt1 properties.
		input = new Text(NXT1_START_DATE, "NXT 3 Start Date:", false, Input.Validation.DATE, "", "*Provide date in MM/DD/YYYY format");
		inputs.add(input);
		input = new Text(NXT1_DURATION, "NXT 3 Duration(days):", false, Input.Validation.INTEGER, "", "*Duration is represented in number of days");
		inputs.add(input);
		input = new Text(NXT1_LIMIT, "Max NXT 3 Available:", false, Input.Validation.INTEGER, "", "*Specify a number for the most NXT 1s that can be used");
		inputs.add(input);
		inputs.add(new Element("<br/>"));
		input = new Text(PRPP_START_DATE, "Platinum Roof PP Start Date:", false, Input.Validation.DATE, "", "*Provide date in MM/DD/YYYY format");
		inputs.add(input);
		input = new Text(PRPP_DURATION, "Platinum Roof PP Duration(days):", false, Input.Validation.INTEGER, "", "*Duration is represented in number of days");
		inputs.add(input);
		input = new Text(PRPP_LIMIT, "Max Platinum Roof PPs Available:", false, Input.Validation.INTEGER, "", "*Specify a number for the most Platinum Roof PPs that can be used");
		inputs.add(input);
		inputs.add(new Element("<br/>"));
		input = new Text(RADON_START_DATE, "Radon PP Start Date:", false, Input.Validation.DATE, "", "*Provide date in MM/DD/YYYY format");
		inputs.add(input);
		input = new Text(RADON_DURATION, "Radon PP Duration(days):", false, Input.Validation.INTEGER, "", "*Duration is represented in number of days");
		inputs.add(input);
		input = new Text(RADON_LIMIT, "Max Radon PPs Available:", false, Input.Validation.INTEGER, "", "*Specify a number for the most Radon PPs that can be used");
		inputs.add(input);
		inputs.add(new Element("<br/>"));
		input = new Text(SEWER_GUARD_START_DATE, "SewerGard Start Date:", false, Input.Validation.DATE, "", "*Provide date in MM/DD/YYYY format");
		inputs.add(input);
		input = new Text(SEWER_GUARD_DURATION, "SewerGard Duration(days):", false, Input.Validation.INTEGER, "", "*Duration is represented in number of days");
		inputs.add(input);
		input = new Text(SEWER_GUARD_LIMIT, "Max SewerGards Available:", false, Input.Validation.INTEGER, "", "*Specify a number for the most Sewer Guards that can be used");
		inputs.add(input);
		inputs.add(new Element("<br/>"));
		input = new Text(TERMITE_START_DATE, "Termite Start Date:", false, Input.Validation.DATE, "", "*Provide date in MM/DD/YYYY format");
		inputs.add(input);
		input = new Text(TERMITE_DURATION, "Termite Duration(days):", false, Input.Validation.INTEGER, "", "*Duration is represented in number of days");
		inputs.add(input);
		input = new Text(TERMITE_LIMIT, "Max Termites Available:", false, Input.Validation.INTEGER, "", "*Specify a number for the most Termite Plans that can be used");
		inputs.add(input);
		
		inputs.add(new Element("<br/>"));
		// top trial
		input = new Text(TOP_START_DATE, "TOP Start Date:", false, Input.Validation.DATE, "", "*Provide date in MM/DD/YYYY format");
		inputs.add(input);
		input = new Text(TOP_DURATION, "TOP Duration(days):", false, Input.Validation.INTEGER, "", "*Duration is represented in number of days");
		inputs.add(input);
		// The single submit button closes the list, so it renders after all item fields.
		inputs.add(new Submit("", "Update Trial Periods"));

		return inputs;
	}

}
