/*
 * Serves the employee page for editing an existing warranty claim. A GET loads the claim, fills
 * the shared values map with the stored data and the option lists, and forwards to the ManageClaim
 * view. A POST reloads the stored claim and validates the submitted values against it. On success
 * it lets updateClaimStatus adjust the status, records field-change audit events by comparing the
 * stored claim with one built from the form, and only then merges the form claim into the stored
 * one; it always re-renders the same view. Both methods fill the positional inputConditions array
 * that getPossibleElements later reads, and doGet leaves the claim id in the session for doPost's
 * error redirect.
 */
package net.telrenor.servlets.employees.claims;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.telrenor.comparator.ResponseComparator;
import net.telrenor.data.ResidentialProperty;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.hor.Response;
import net.telrenor.data.products.Product;
import net.telrenor.data.products.claims.ClaimContractor;
import net.telrenor.data.products.claims.ClaimEstimate;
import net.telrenor.data.products.claims.ClaimSystem;
import net.telrenor.data.products.claims.ClaimV2;
import net.telrenor.servlets.ISGServletConstants;
import net.telrenor.servlets.employees.billing.PaymentOptions;
import net.telrenor.users.User;
import net.telrenor.util.RecallUtility;
import net.rws.common.FormatUtility;
import net.rws.common.ValidationUtility;
import net.rws.common.data.FieldChangeEvent;
import net.rws.common.data.ImageWrapper;
import net.rws.common.html.AutoCompleteText;
import net.rws.common.html.CheckBox;
import net.rws.common.html.DatePicker;
import net.rws.common.html.Element;
import net.rws.common.html.Select;
import net.rws.common.html.Text;
import net.rws.common.html.TextArea;
import net.rws.common.util.DatabaseRoutines;
import net.rws.common.util.FieldChangeEventUtility;

import org.apache.log4j.Logger;

public class EditClaim extends CreateClaim{

	private static final long serialVersionUID = -1688417922441098441L;
	private static Logger log = Logger.getLogger(EditClaim.class);

	public static final String FORM_ACTION = "/isg/employees/claims/EditClaim";
	public static final String FORM_NAME = "EditClaim";
	/**
	 * Key in the values map for the list of form field names that already have stored files;
	 * doesSupportingFileExistForEstimate reads this list during validation.
	 */
	public static final String UPLOADED_FILE_ELEMENTS = "uploadedFileElements";

	private static final String JSP = "/isg/employees/warranty/ManageClaim.fjsp";
	/**
	 * Session key under which doGet stores the claim id it last rendered; doPost reads it back
	 * when the submitted values already arrived with errors.
	 */
	private static final String LAST_CLAIM_ID = "lastClaimId";

	/**
	 * Cutoff used by requireFullEstimates: claims dated on or after this day must have full
	 * estimates.
	 */
	private static final Date SUPPORTING_FILE_REQUIREMENT_DATE = FormatUtility.getDateFromField("1/18/21");

	/**
	 * Loads the claim named by the claimId parameter and renders it, opening the
	 * PersistenceInterface for the lookups and closing it in the finally block on every exit path.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		PersistenceInterface pi = null;
		Map<String, String> errors = new HashMap<String, String>();
		Map<String, Object> values = getValuesMap(request, errors);

		List<Object[]> claimSystems = null;
		List<Object[]> claimsApprovers = null;
		List<Object[]> claimResponses = null;

		List<String> uniqueAppliances = null;
		List<String> uniqueBrands = null;

		List<String> uploadedFileElements = null;
		List<Object[]> claimContractors = null;
		String claimId = (String) values.get("claimId");
		ClaimV2 claim = null;
		String serviceId = null;
		String modifier = null;
		boolean isUserClaimsLegal = false;
		boolean isUserSupervisorExpedite = false;
		int userSpecialEscalation = 0;
		List<String> readOnlyElements = null;
		long userId = (Long) request.getSession().getAttribute(ISGServletConstants.USER_ID);
		long approvedById = 0;
		long claimResponseId = 0;
		String error = (String) values.get("error");
		String message = (String) values.get("message");
		boolean rwsInsurance = false;
		Map<String, String> userPrefs = (Map<String, String>) request.getSession().getAttribute("userPreferences");
		// The approval cap comes from the user's maxClaimApprovalAmount preference when that is a
		// valid currency string, otherwise 250; for example a preference of "500.00" gives 500,
		// and a missing or non-currency value gives 250.
		float maxApprovalAmount = userPrefs.containsKey("maxClaimApprovalAmount") && ValidationUtility.isValidCurrency(userPrefs.get("maxClaimApprovalAmount")) ?
				Float.parseFloat(userPrefs.get("maxClaimApprovalAmount")) : Float.parseFloat("250");

		//Forms Inputs
		Object[] inputConditions = new Object[] {new ArrayList<Object[]>(), new ArrayList<Object[]>(), new ArrayList<Object[]>(), uniqueAppliances, uniqueBrands, true, null, new ArrayList<String>(), false, false, new ArrayList<Object[]>(),
				maxApprovalAmount};

		try
		{
			pi = new PersistenceInterface();

			// A missing or non-numeric claimId makes Long.parseLong throw, and the exception
			// leaves doGet after the finally block closes the connection.
			claim = DatabaseRoutines.getObjectById(pi, Long.parseLong(claimId), ClaimV2.class);

			serviceId = claim.getProduct().getServiceId();
			modifier = claim.getProduct().getModifier();

			// Both ids fall back to 0 when nothing is set, so getClaimResponses and getApprovers
			// always receive a number rather than a null reference.
			claimResponseId = claim.getGenericApprovalDenial() != null ? claim.getGenericApprovalDenial().getId() : 0;
			approvedById = claim.getApprovedBy() != null ? claim.getApprovedBy().getId() : 0;

			uniqueAppliances = RecallUtility.getUniqueAppliances(pi, pi.getRecalls());
			uniqueBrands= RecallUtility.getUniqueBrands(pi, pi.getRecalls());

			claimsApprovers = getApprovers(pi, approvedById);

			isUserClaimsLegal = isUserClaimsLegal(pi, userId);
			isUserSupervisorExpedite = isUserSupervisorExpedite(pi, userId);
			userSpecialEscalation = getUserSpecialEscalation(pi, userId);
			claimSystems = getClaimSystems(pi, serviceId, modifier);
			claimResponses = getClaimResponses(pi, serviceId, claimResponseId);
			uploadedFileElements = getUploadedFileElements(claim);
			claimContractors = getClaimContractors(pi);

			// Only the presence of the rwsInsuranceClaim option key on the property matters here;
			// its value is not read, and the form gets the string "true" when the key exists.
			rwsInsurance = claim.getProduct().getProperty().getOptions().containsKey("rwsInsuranceClaim");

			// Values loaded from the stored claim overwrite any request parameters with the same
			// keys, so the form shows the database state rather than the query string.
			values.putAll(getFormValues(ClaimV2.class, claim, request));

			values.put(UPLOADED_FILE_ELEMENTS, uploadedFileElements);

			readOnlyElements = getReadOnlyElements(claim, request);

			if (rwsInsurance)
			{
				values.put("rwsInsuranceClaim", Boolean.TRUE.toString());
			}

			// The error and message parameters carry the texts placed in the query string by
			// doPost's redirects.
			if (ValidationUtility.isValidString(error))
			{
				errors.put("error", error);
			}

			if (ValidationUtility.isValidString(message))
			{
				request.setAttribute("message", message);
			}
		}
		finally
		{
			if (pi != null)
			{
				pi.close();
			}
		}

		// Slot layout shared with doPost and getPossibleElements: 0 claim systems, 1 approvers, 2
		// responses, 3 appliances, 4 brands, 5 claims-legal flag, 6 special escalation, 7 claim
		// status, 8 read-only field names, 9 supervisor-expedite flag, 10 contractors, 11 approval
		// cap.
		inputConditions[0] = claimSystems;
		inputConditions[1] = claimsApprovers;
		inputConditions[2] = claimResponses;
		inputConditions[3] = uniqueAppliances;
		inputConditions[4] = uniqueBrands;
		inputConditions[5] = isUserClaimsLegal;
		inputConditions[6] = userSpecialEscalation;
		// The claim was loaded inside the try block; its status is read here after the connection
		// has been closed.
		inputConditions[7] = claim.getStatus();
		inputConditions[8] = readOnlyElements;
		inputConditions[9] = isUserSupervisorExpedite;
		inputConditions[10] = claimContractors;

		values.put("claimsApprover", isUserClaimsLegal);

		// Runs before setValuesAttribute so that anything it adds to the values map is included in
		// what is published to the view.
		setUniqueSubmitValues(values, request.getSession());

		setRequiredAttributes(request, inputConditions, FORM_ACTION, FORM_NAME, "");
		setInputsAttribute(request, inputConditions);
		setValuesAttribute(request, values);

		// Stored only after a successful load, so doPost's upload-error redirect returns to the
		// last claim that actually rendered.
		request.getSession().setAttribute(LAST_CLAIM_ID, claimId);

		request.setAttribute("error", errors);
		request.getRequestDispatcher(JSP).forward(request, response);
	}

	/**
	 * Example: a claim with check number 1042 viewed by a user who is not a billing admin gets all
	 * four payment fields locked; once a final approval date is set, amountApproved is locked for
	 * every user. When both hold, amountApproved appears twice, which only marks the same element
	 * read-only twice.
	 */
	private List<String> getReadOnlyElements(ClaimV2 claim, HttpServletRequest request)
	{
		List<String> readOnlyElements = new ArrayList<String>();

		if (claim.getCheckNumber() != 0 && !PaymentOptions.isBillingAdmin(request))
		{
			readOnlyElements.add("checkNumber");
			readOnlyElements.add("amountApproved");
			readOnlyElements.add("approvedDate");
			readOnlyElements.add("finalApprovalDate");
		}

		if (claim.getFinalApprovalDate() != null)
		{
			readOnlyElements.add("amountApproved");
		}

		return readOnlyElements;
	}

	/**
	 * Handles a submitted edit: either redirects on a reload or an early error, or saves the
	 * validated changes and re-renders the form with refreshed options.
	 */
	@Override
	@SuppressWarnings({"unchecked"})
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		PersistenceInterface pi = null;
		Map<String, String> errors = new HashMap<String, String>();
		Map<String, Object> values = getValuesMap(request, errors);

		List<Object[]> claimSystems = null;
		List<Object[]> claimsApprovers = null;
		List<Object[]> claimResponses = null;

		List<String> uniqueAppliances = null;
		List<String> uniqueBrands = null;


		List<String> uploadedFileElements = null;
		List<Object[]> claimContractors = null;
		String serviceId = (String) values.get("serviceFor");
		String serviceModifier = (String) values.get("serviceModifier");
		ResidentialProperty property = null;
		String propertyId = (String) values.get("propertyId");
		ClaimV2 existingClaim = null;
		ClaimV2 formClaim = null;
		String claimId = (String) values.get("claimId");
		boolean sendApprovalEmail = false;
		boolean sendResponseToClientEmail = false;
		boolean isUserClaimsLegal = false;
		boolean isUserSupervisorExpedite = false;
		int userSpecialEscalation = 0;
		List<String> readOnlyElements = null;
		long userId = (Long) request.getSession().getAttribute(ISGServletConstants.USER_ID);
		// The selected generic response id, or 0 when the field is missing or not a valid long;
		// only getClaimResponses uses it.
		long claimResponseId = ValidationUtility.isValidLong((String) values.get("outcomeResponseSelect")) ? Long.parseLong((String) values.get("outcomeResponseSelect")) : 0L;
		Map<String, String> userPrefs = (Map<String, String>) request.getSession().getAttribute("userPreferences");
		float maxApprovalAmount = userPrefs.containsKey("maxClaimApprovalAmount") && ValidationUtility.isValidCurrency(userPrefs.get("maxClaimApprovalAmount")) ?
				Float.parseFloat(userPrefs.get("maxClaimApprovalAmount")) : Float.parseFloat("250");

		//Forms Inputs
		Object[] inputConditions = new Object[] {new ArrayList<Object[]>(), new ArrayList<Object[]>(), new ArrayList<Object[]>(), new ArrayList<String>(), new ArrayList<String>(), true, 0, null, new ArrayList<String>(), false, new ArrayList<Object[]>(),
				maxApprovalAmount};

		// A reload is redirected to a GET of the same claim with a "Refreshed" message before
		// anything is read from or written to the database.
		if (isReload(values, request.getSession()))
		{
			response.sendRedirect(FORM_ACTION + "?claimId=" + claimId + "&message=Claim " + claimId + " Refreshed");
			response.getWriter().close();

			return;
		}

		// Errors here were produced while the request values were collected, before any claim
		// logic ran, so the redirect takes the claim id from the session rather than from the
		// submitted values.
		if (errors.size() > 0)
		{
			claimId = (String) request.getSession().getAttribute(LAST_CLAIM_ID);

			response.sendRedirect(FORM_ACTION + "?claimId=" + claimId + "&error=Unexpected Error Occurred. Likely File Upload Failure");
			response.getWriter().close();
		}
		else
		{
			try
			{
				pi = new PersistenceInterface();

				existingClaim = DatabaseRoutines.getObjectById(pi, Long.parseLong(claimId), ClaimV2.class);

				// The stored file names and the existing contractor ids go into the values map
				// before validateInput runs, because doesSupportingFileExistForEstimate and
				// validateClaimEstimateContractor read them from there.
				uploadedFileElements = getUploadedFileElements(existingClaim);
				injectExistingClaimContractors(values, existingClaim);

				values.put(UPLOADED_FILE_ELEMENTS, uploadedFileElements);

				// validateInput receives inputConditions while it still holds its initial
				// defaults; the lookups further down fill the array only for rendering.
				errors.putAll(validateInput(values, inputConditions));

				if (errors.size() == 0)
				{
					property = DatabaseRoutines.getObjectById(pi, Long.parseLong(propertyId), ResidentialProperty.class);
					// formClaim is a new claim built only from the form; the stored creation date
					// is copied onto it so the field comparison in saveFieldChangeEvents sees the
					// two creation dates as equal.
					formClaim = getClaim(pi, values);
					formClaim.setCreatedDate(existingClaim.getCreatedDate());

					// The status is adjusted on formClaim before auditing and merging, so both the
					// change events and the saved claim carry the adjusted status.
					updateClaimStatus(values, existingClaim, formClaim, maxApprovalAmount);

					// Auditing must happen before mergeClaims, because it compares the stored
					// claim with the form claim; after the merge the two would already match.
					saveFieldChangeEvents(pi, existingClaim, formClaim, userId);

					// Both email decisions are taken while existingClaim still holds the old
					// values, since the approval decision compares it with formClaim.
					sendApprovalEmail = sendApprovalEmail(existingClaim, formClaim);
					sendResponseToClientEmail = sendClientResponseEmail((String) values.get("responseToClient"));

					sendSpecialClaimStatusAlert(existingClaim, formClaim, request.getRemoteUser());

					mergeProperties(property, getProperty(values));
					mergeClaims(pi, existingClaim, formClaim);

					// Reflects the merged status so the re-rendered form shows the newly saved
					// state.
					values.put("currentStatus", existingClaim.getStatus());

					request.setAttribute("message", "Claim " + existingClaim.getClaimNumber() + " Successfully Updated");

					values.put("serverTimeStamp", getServerTimeStamp());

					if (sendApprovalEmail)
					{
						sendApprovalEmail(existingClaim, ((Long) request.getSession().getAttribute(ISGServletConstants.USER_ID)).longValue());
					}

					if (sendResponseToClientEmail)
					{
						// Takes the first user returned for the logged-in name as the sender of
						// the client response email.
						User currentUser = pi.getUserByName(request.getRemoteUser()).get(0);

						sendClientResponseEmail(currentUser, existingClaim, (String) values.get("responseToClient"));
					}

					// Clears the note and client-response boxes so the re-rendered form starts
					// empty; the saved entries appear in notesAndResponses, which is set further
					// down.
					values.remove("notes");
					values.remove("responseToClient");
				}

				// These lookups run whether or not validation passed, so a form with errors is
				// re-rendered with all of its options.
				uniqueAppliances = RecallUtility.getUniqueAppliances(pi, pi.getRecalls());
				uniqueBrands= RecallUtility.getUniqueBrands(pi, pi.getRecalls());

				claimsApprovers = getApprovers(pi, 0L);

				isUserClaimsLegal = isUserClaimsLegal(pi, userId);
				isUserSupervisorExpedite = isUserSupervisorExpedite(pi, userId);
				userSpecialEscalation = getUserSpecialEscalation(pi, userId);
				claimSystems = getClaimSystems(pi, serviceId, serviceModifier);
				claimResponses = getClaimResponses(pi, serviceId, claimResponseId);

				uploadedFileElements = getUploadedFileElements(existingClaim);
				claimContractors = getClaimContractors(pi);

				// Rebuilt from existingClaim so that any notes merged a moment earlier appear in
				// the sorted list.
				setNotesAndResponses(values, existingClaim);

				values.put(UPLOADED_FILE_ELEMENTS, uploadedFileElements);

				readOnlyElements = getReadOnlyElements(existingClaim, request);
			} 
			catch (IllegalArgumentException e)
			{
				log.error(e, e);
				throw new ServletException(e);
			} 
			catch (IllegalAccessException e)
			{
				log.error(e, e);
				throw new ServletException(e);
			} 
			catch (InvocationTargetException e)
			{
				log.error(e, e);
				throw new ServletException(e);
			}
			finally
			{
				if (pi != null)
				{
					pi.close();
				}
			}

			// Same slot layout as in doGet; slot 8 drives the read-only fields in
			// getPossibleElements.
			inputConditions[0] = claimSystems;
			inputConditions[1] = claimsApprovers;
			inputConditions[2] = claimResponses;
			inputConditions[3] = uniqueAppliances;
			inputConditions[4] = uniqueBrands;
			inputConditions[5] = isUserClaimsLegal;
			inputConditions[6] = userSpecialEscalation;
			inputConditions[7] = existingClaim.getStatus();
			inputConditions[8] = readOnlyElements;
			inputConditions[9] = isUserSupervisorExpedite;
			inputConditions[10] = claimContractors;

			values.put("claimsApprover", isUserClaimsLegal);

			setUniqueSubmitValues(values, request.getSession());
			setValuesAttribute(request, values);

			setRequiredAttributes(request, inputConditions, FORM_ACTION, FORM_NAME, "");
			setInputsAttribute(request, inputConditions);
			setValuesAttribute(request, values);

			request.setAttribute("error", errors);
			request.getRequestDispatcher(JSP).forward(request, response);
		}
	}

	/**
	 * Example: if estimate 1 has contractor 7 and estimate 2 has none, only
	 * estimateContractorExisting1 = 7 is added. Keys are 1-based and the value is the contractor
	 * id boxed as a Long, which is the type validateClaimEstimateContractor casts it to.
	 */
	private void injectExistingClaimContractors(Map<String, Object> values, ClaimV2 existingClaim)
	{
		for (int i=0;i<existingClaim.getClaimEstimates().size();i++)
		{
			ClaimEstimate claimEstimate = existingClaim.getClaimEstimates().get(i);

			if (claimEstimate.getContractor() != null)
			{
				values.put("estimateContractorExisting" + (i+1), claimEstimate.getContractor().getId());
			}
		}
	}

	/**
	 * Compares simple fields by reflection first, then adds events for the referenced objects
	 * (claim system, approver and estimates) that the generic comparison does not cover, drops any
	 * closedDate events, and saves the list.
	 */
	private void saveFieldChangeEvents(PersistenceInterface pi, ClaimV2 existingClaim, ClaimV2 formClaim, long userId) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException
	{
		List<FieldChangeEvent> fieldChangeEvents = FieldChangeEventUtility.getChangedFields(existingClaim, formClaim, ClaimV2.class, existingClaim.getId(), userId, existingClaim.getId());
		long claimId = existingClaim.getId();

		addClaimSystemChangeEvents(fieldChangeEvents, claimId, userId, existingClaim.getClaimSystem(), formClaim.getClaimSystem());
		addUserChangeEvents(fieldChangeEvents, ClaimV2.class, claimId, userId, "approvedBy", existingClaim.getApprovedBy(), formClaim.getApprovedBy());
		addClaimEstimatesChangeEvents(fieldChangeEvents, claimId, userId, existingClaim.getClaimEstimates(), formClaim.getClaimEstimates());

		FieldChangeEventUtility.removeFieldChageEvent(fieldChangeEvents, "closedDate");

		FieldChangeEventUtility.saveFieldChangeEvents(pi, fieldChangeEvents);
	}

	/**
	 * Pairs estimates by list position. Form estimates with no stored partner are logged as
	 * "Created" using the claim id as the object id. Stored estimates beyond the form's count are
	 * logged as "Deleted" only when they hold no files, the same rule mergeClaimEstimates uses to
	 * remove them; for example, three stored estimates against two from the form log a deletion of
	 * the third only if it has no files.
	 */
	protected void addClaimEstimatesChangeEvents(List<FieldChangeEvent> fieldChangeEvents, long claimId, long userId, List<ClaimEstimate> existingEstimates, List<ClaimEstimate> formEstimates) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException
	{
		for (int i=0;i<formEstimates.size();i++)
		{
			ClaimEstimate formEstimate = formEstimates.get(i);

			ClaimEstimate existingEstimate = existingEstimates.size() > i  ? existingEstimates.get(i) : null;

			if (existingEstimate != null)
			{
				addClaimEstimateChangeEvents(fieldChangeEvents, claimId, userId, existingEstimate, formEstimate, i + 1);
			}
			else
			{
				fieldChangeEvents.add(new FieldChangeEvent(claimId, claimId, ClaimEstimate.class, userId, new Date(), "estimate" + (i+1), null, "Created"));
			}
		}

		for (int i=formEstimates.size();i<existingEstimates.size();i++)
		{
			ClaimEstimate existingClaimEstimate = existingEstimates.get(i);

			if (existingClaimEstimate.getEstimateFiles().size() <= 0)
			{
				int index = i + 1;
				fieldChangeEvents.add(new FieldChangeEvent(existingClaimEstimate.getId(), claimId, ClaimEstimate.class, userId, new Date(), "estimate" + index , null, "Deleted"));
			}
		}
	}

	/**
	 * Field names in this estimate's events get the 1-based index appended, so "diagnosis" on the
	 * second estimate becomes "diagnosis2". The suffix is applied after the file and contractor
	 * events are added, which turns them into, for example, "estimateFile2" and
	 * "estimateContractor2".
	 */
	protected void addClaimEstimateChangeEvents(List<FieldChangeEvent> fieldChangeEvents, long claimId, long userId, ClaimEstimate existingEstimate, ClaimEstimate formEstimate, int index) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException
	{
		List<FieldChangeEvent> localFieldChangeEvents = FieldChangeEventUtility.getChangedFields(existingEstimate, formEstimate, ClaimEstimate.class, existingEstimate.getId(), userId, claimId);

		if (formEstimate.getEstimateFiles().size() > 0)
		{
			// Records only the first file key in the map's iteration order as the new value.
			String fileName = formEstimate.getEstimateFiles().entrySet().iterator().next().getKey();

			localFieldChangeEvents.add(new FieldChangeEvent(existingEstimate.getId(), claimId, ClaimEstimate.class, userId, new Date(), "estimateFile", null , fileName));
		}

		addClaimContractorChangeEvent(localFieldChangeEvents, claimId, userId, existingEstimate, formEstimate);

		// The creation date is dropped before the index suffix is applied, because afterwards the
		// name would no longer match.
		FieldChangeEventUtility.removeFieldChageEvent(localFieldChangeEvents, "dateCreated");

		for (FieldChangeEvent event : localFieldChangeEvents)
		{
			event.setFieldName(event.getFieldName() + index);
		}

		fieldChangeEvents.addAll(localFieldChangeEvents);
	}

	/**
	 * Covers three cases: contractor added, contractor removed, or contractor changed by id. When
	 * both contractors are null, the first part of the last condition is false and short-circuits,
	 * so no event is added.
	 */
	private void addClaimContractorChangeEvent(List<FieldChangeEvent> fieldChangeEvents, long claimId, long userId, ClaimEstimate existingEstimate, ClaimEstimate formEstimate) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException
	{
		if (existingEstimate.getContractor() == null && formEstimate.getContractor() != null)
		{
			fieldChangeEvents.add(new FieldChangeEvent(existingEstimate.getId(), claimId, ClaimEstimate.class, userId, new Date(), "estimateContractor", null, "" + formEstimate.getContractor().getId()));
		}
		else if (existingEstimate.getContractor() != null && formEstimate.getContractor() == null)
		{
			fieldChangeEvents.add(new FieldChangeEvent(existingEstimate.getId(), claimId, ClaimEstimate.class, userId, new Date(), "estimateContractor", "" + existingEstimate.getContractor().getId(), null));
		}
		else if ((existingEstimate.getContractor() != null || formEstimate.getContractor() != null) && existingEstimate.getContractor().getId() != formEstimate.getContractor().getId())
		{
			fieldChangeEvents.add(new FieldChangeEvent(existingEstimate.getId(), claimId, ClaimEstimate.class, userId, new Date(), "estimateContractor", "" + existingEstimate.getContractor().getId(), "" + formEstimate.getContractor().getId()));
		}
	}

	/**
	 * Old and new values are recorded as user id strings; for example, a change of approver from
	 * user 12 to user 15 gives old "12" and new "15", and clearing the approver gives old "12" and
	 * new null.
	 */
	private void addUserChangeEvents(List<FieldChangeEvent> fieldChangeEvents, Class objectClass, long objectId, long userId, String field, User existingUser, User formUser)
	{
		if (existingUser != null || formUser != null)
		{
			if (existingUser == null && formUser != null)
			{
				fieldChangeEvents.add(new FieldChangeEvent(objectId, objectId, objectClass, userId, new Date(), field, null, "" + formUser.getId()));
			}
			else if (existingUser != null && formUser == null)
			{
				fieldChangeEvents.add(new FieldChangeEvent(objectId, objectId, objectClass, userId, new Date(), field, "" + existingUser.getId(), null));
			}
			else if (existingUser.getId() != formUser.getId())
			{
				fieldChangeEvents.add(new FieldChangeEvent(objectId, objectId, objectClass, userId, new Date(), field, "" + existingUser.getId(), "" + formUser.getId()));
			}
		}
	}

	/**
	 * Works like addUserChangeEvents but records claim system ids under the field name
	 * claimSystem; when the ids are equal no event is added.
	 */
	protected void addClaimSystemChangeEvents(List<FieldChangeEvent> fieldChangeEvents, long claimId, long userId, ClaimSystem existingCS, ClaimSystem formCS)
	{
		if (existingCS != null || formCS != null)
		{
			if (existingCS == null && formCS != null)
			{
				fieldChangeEvents.add(new FieldChangeEvent(claimId, claimId, ClaimV2.class, userId, new Date(), "claimSystem", null, "" + formCS.getId()));
			}
			else if (existingCS != null && formCS == null)
			{
				fieldChangeEvents.add(new FieldChangeEvent(claimId, claimId, ClaimV2.class, userId, new Date(), "claimSystem", "" + existingCS.getId(), null));
			}
			else if (existingCS.getId() != formCS.getId())
			{
				fieldChangeEvents.add(new FieldChangeEvent(claimId, claimId, ClaimV2.class, userId, new Date(), "claimSystem", "" + existingCS.getId(), "" + formCS.getId()));
			}

		}
	}

	/**
	 * Collects the field names that already have stored files, across both the claim's supporting
	 * files and every estimate's files.
	 */
	private List<String> getUploadedFileElements(ClaimV2 claim)
	{
		List<String> uploadedFileElements = new ArrayList<String>();

		addUploadedFileElements(uploadedFileElements, claim.getSupportingFiles());

		for (ClaimEstimate estimate: claim.getClaimEstimates())
		{
			addUploadedFileElements(uploadedFileElements, estimate.getEstimateFiles());
		}

		return uploadedFileElements;
	}

	private void addUploadedFileElements(List<String> uploadedFileElements, Map<String, ImageWrapper> files)
	{
		for (Map.Entry<String, ImageWrapper> entry : files.entrySet())
		{
			String key = entry.getKey();
			// The field name is the part of the file key before the first tab, so a key
			// "estimateFile2<TAB>quote.pdf" yields "estimateFile2"; a key with no tab is used
			// whole. Each name is added only once.
			String field = key.split("\t")[0];

			if (!uploadedFileElements.contains(field))
				uploadedFileElements.add(field);
		}
	}

	@Override
	protected String getSpecialClaimStatusAlertBody(String status, String remoteUser)
	{
		return status + " Claim Updated by " + remoteUser + "<br/><br/>";
	}

	/**
	 * Starts from the parent's values for the claim's property and then adds the claim's fields.
	 * Dates become formatted strings, booleans become "Yes" or "No", a check number of 0 becomes
	 * null so its box shows empty, and estimate fields use 1-based keys such as
	 * estimateDiagnosis1.
	 */
	@Override
	protected Map<String, Object> getFormValues(Class clazz, Object object, HttpServletRequest request)
	{
		ClaimV2 claim = (ClaimV2) object;
		ResidentialProperty property = claim.getProduct().getProperty();
		Map<String, Object> values = super.getFormValues(ResidentialProperty.class, property, request);
		Product product = claim.getProduct();

		values.put("serverTimeStamp",getServerTimeStamp());
		values.put("currentStatus", claim.getStatus());
		values.put("propertyId","" + property.getId());
		values.put("serviceFor",claim.getProduct().getServiceId());
		values.put("serviceModifier",claim.getProduct().getModifier());
		values.put("serviceLabel",product.getServiceName());
		values.put("createdOn",FormatUtility.getDateString(claim.getCreatedDate()));
		values.put("claimDate",FormatUtility.getDateString(claim.getClaimDate()));
		values.put("claimNumber",claim.getClaimNumber());
		values.put("createdBy",claim.getCreatedBy() != null ? "" + claim.getCreatedBy().getId() : null);
		values.put("policyEndDate",FormatUtility.getDateString(Product.getExpirationDate(claim.getProduct())));
		values.put("amountApproved",claim.getAmountApproved());
		values.put("amountRequested",claim.getAmountRequested());
		values.put("apparentAtWalkThrough",claim.isApparentAtWalkthrough() ? "Yes" : "No");
		values.put("make",claim.getApplianceMake());
		values.put("model",claim.getApplianceModel());
		values.put("serial",claim.getApplianceSerial());
		values.put("appliance",claim.getApplianceType());
		values.put("approvedBy",claim.getApprovedBy() != null ? claim.getApprovedBy().getId() : null);
		values.put("approvedDate",FormatUtility.getDateString(claim.getApprovedDate()));
		values.put("finalApprovalDate",FormatUtility.getDateString(claim.getFinalApprovalDate()));
		values.put("bankOwned",claim.isBankOwned() ? "Yes" : "No");
		values.put("payTo",claim.getPayTo());
		values.put("checkDate",FormatUtility.getDateString(claim.getCheckDate()));
		values.put("checkNumber",claim.getCheckNumber() != 0 ? claim.getCheckNumber() : null);
		values.put("checkSent",FormatUtility.getDateString(claim.getCheckSent()));
		values.put("claimDate",FormatUtility.getDateString(claim.getClaimDate()));
		values.put("claimNumber",claim.getClaimNumber());
		values.put("claimSystem",claim.getClaimSystem() != null ? claim.getClaimSystem().getId() : null);
		values.put("outcomeResponse",claim.getCustomApprovalDenial());
		values.put("diagnosis",claim.getDiagnosis());

		for (int i=0;i<claim.getClaimEstimates().size();i++)
		{
			ClaimEstimate claimEstimate = claim.getClaimEstimates().get(i);

			values.put("estimateContractor" + (i+1), getClaimContractorACV(claimEstimate.getContractor()));
			values.put("estimateDiagnosis" + (i+1), claimEstimate.getDiagnosis());
			values.put("estimateGrossTotal" + (i+1), claimEstimate.getGrossTotal());
			values.put("estimateWorkPerformed" + (i+1), claimEstimate.getWorkPerformed());
		}

		values.put("finalWalkthrough",FormatUtility.getDateString(claim.getFinalWalkthrough()));
		values.put("firstNoticed",FormatUtility.getDateString(claim.getFirstNoticed()));
		values.put("outcomeResponseSelect",claim.getGenericApprovalDenial() != null ? claim.getGenericApprovalDenial().getId() : null);
		values.put("homeWarranty",claim.isHomeWarranty() ? "Yes" : "No");
		values.put("homeWarrantyCompany",claim.getHomeWarrantyCompany());
		values.put("homeWarrantyDeductible",claim.getHomeWarrantyDeductible());
		values.put("mailingCity",claim.getMailingCity());
		values.put("mailingState",claim.getMailingState());
		values.put("mailingZipCode",claim.getMailingZipCode());
		values.put("mailingAddress",claim.getMailingStreet());
		values.put("mfgDate",FormatUtility.getDateString(claim.getMfgDate()));

		setNotesAndResponses(values, claim);

		values.put("occupied",claim.isOccupied() ? "Yes" : "No");
		values.put("processedDate",FormatUtility.getDateString(claim.getProcessedDate()));
		values.put("receiptMethod",claim.getReceiptMethod());
		values.put("sellersDisclosure",claim.getSellersDisclosure());
		values.put("soldAsIs",claim.isSoldAsIs() ? "Yes" : "No");
		values.put("claimStatus",claim.getStatus());
		values.put("writtenNotice",claim.getWrittenNotice());

		return values;
	}

	/**
	 * Returns null when the estimate has no contractor; otherwise it builds the autocomplete value
	 * from the contractor's name, contact details, location and id.
	 */
	private String getClaimContractorACV(ClaimContractor contractor)
	{
		return contractor!= null ? getClaimContractorACV(contractor.getName(), contractor.getPhoneNumber(), contractor.getEmail(), contractor.getCity(), contractor.getState(), contractor.getId()) : null;
	}

	/**
	 * Both callers run this before closing the PersistenceInterface, so each creator's user name
	 * is read while the connection is open; the value read is discarded. The responses are copied
	 * and sorted with ResponseComparator, so the claim's own list keeps its order.
	 */
	@SuppressWarnings("unchecked")
	private void setNotesAndResponses(Map<String, Object> values, ClaimV2 claim)
	{
		List<Response> responses = new ArrayList<Response>();

		for (int i=0;i<claim.getNotesResponses().size();i++)
		{
			Response response = claim.getNotesResponses().get(i);
			response.getCreatedBy().getUserName();

			responses.add(response);
		}

		Collections.sort(responses, new ResponseComparator());

		values.put("notesAndResponses",responses);
	}

	/**
	 * Takes the claim number from the submitted values instead of computing one, so an edit keeps
	 * the number shown in the form.
	 */
	@Override
	protected String getClaimNumber(PersistenceInterface pi, Map<String, Object> values)
	{
		String claimNumber = (String) values.get("claimNumber");

		return claimNumber.toString();
	}

	/**
	 * Copies the editable fields from the form claim onto the stored claim. Notes are appended
	 * rather than replaced, and supporting files are added or replaced by key but never removed.
	 * The creation date and product are not copied, so they keep their stored values.
	 */
	protected void mergeClaims(PersistenceInterface pi, ClaimV2 existingClaim, ClaimV2 formClaim)
	{
		existingClaim.setAmountApproved(formClaim.getAmountApproved());
		existingClaim.setAmountRequested(formClaim.getAmountRequested());
		existingClaim.setApparentAtWalkthrough(formClaim.isApparentAtWalkthrough());
		existingClaim.setApplianceMake(formClaim.getApplianceMake());
		existingClaim.setApplianceModel(formClaim.getApplianceModel());
		existingClaim.setApplianceSerial(formClaim.getApplianceSerial());
		existingClaim.setApplianceType(formClaim.getApplianceType());
		existingClaim.setApprovedBy(formClaim.getApprovedBy());
		existingClaim.setApprovedDate(formClaim.getApprovedDate());
		existingClaim.setBankOwned(formClaim.isBankOwned());
		existingClaim.setCheckDate(formClaim.getCheckDate());
		existingClaim.setCheckNumber(formClaim.getCheckNumber());
		existingClaim.setCheckSent(formClaim.getCheckSent());
		existingClaim.setClaimDate(formClaim.getClaimDate());
		existingClaim.setClaimNumber(formClaim.getClaimNumber());
		existingClaim.setClaimSystem(formClaim.getClaimSystem());
		existingClaim.setCustomApprovalDenial(formClaim.getCustomApprovalDenial());
		existingClaim.setDiagnosis(formClaim.getDiagnosis());
		existingClaim.setFinalApprovalDate(formClaim.getFinalApprovalDate());
		existingClaim.setFinalWalkthrough(formClaim.getFinalWalkthrough());
		existingClaim.setFirstNoticed(formClaim.getFirstNoticed());
		existingClaim.setGenericApprovalDenial(formClaim.getGenericApprovalDenial());
		existingClaim.setHomeWarranty(formClaim.isHomeWarranty());
		existingClaim.setHomeWarrantyCompany(formClaim.getHomeWarrantyCompany());
		existingClaim.setHomeWarrantyDeductible(formClaim.getHomeWarrantyDeductible());
		existingClaim.setMailingCity(formClaim.getMailingCity());
		existingClaim.setMailingState(formClaim.getMailingState());
		existingClaim.setMailingStreet(formClaim.getMailingStreet());
		existingClaim.setMailingZipCode(formClaim.getMailingZipCode());
		existingClaim.setMfgDate(formClaim.getMfgDate());
		existingClaim.getNotesResponses().addAll(formClaim.getNotesResponses());
		existingClaim.setOccupied(formClaim.isOccupied());
		existingClaim.setPayTo(formClaim.getPayTo());
		existingClaim.setProcessedDate(formClaim.getProcessedDate());
		existingClaim.setReceiptMethod(formClaim.getReceiptMethod());
		existingClaim.setSellersDisclosure(formClaim.getSellersDisclosure());
		existingClaim.setSoldAsIs(formClaim.isSoldAsIs());
		existingClaim.setStatus(formClaim.getStatus());
		existingClaim.getSupportingFiles().putAll(formClaim.getSupportingFiles());
		existingClaim.setWrittenNotice(formClaim.getWrittenNotice());

		mergeClaimEstimates(pi, existingClaim, existingClaim.getClaimEstimates(), formClaim.getClaimEstimates());
	}

	/**
	 * Estimates are matched by position: a new form estimate is attached to the claim and
	 * appended, and an existing one takes the form's values with its files merged by key. Trailing
	 * stored estimates that the form no longer has are deleted only when they hold no files.
	 */
	private void mergeClaimEstimates(PersistenceInterface pi, ClaimV2 existingClaim, List<ClaimEstimate> existingClaimEstimates,
			List<ClaimEstimate> formClaimEstimates)
	{
		for (int i=0;i<formClaimEstimates.size();i++)
		{
			ClaimEstimate formClaimEstimate = formClaimEstimates.get(i);
			ClaimEstimate existingClaimEstimate = existingClaimEstimates.size() > i ? existingClaimEstimates.get(i) : null;

			if (existingClaimEstimate == null)
			{
				formClaimEstimate.setClaim(existingClaim);

				existingClaimEstimates.add(formClaimEstimate);
			}
			else
			{
				existingClaimEstimate.setContractor(formClaimEstimate.getContractor());
				existingClaimEstimate.setDiagnosis(formClaimEstimate.getDiagnosis());
				existingClaimEstimate.getEstimateFiles().putAll(formClaimEstimate.getEstimateFiles());
				existingClaimEstimate.setGrossTotal(formClaimEstimate.getGrossTotal());
				existingClaimEstimate.setWorkPerformed(formClaimEstimate.getWorkPerformed());
			}
		}

		for (int i=formClaimEstimates.size();i<existingClaimEstimates.size();i++)
		{
			ClaimEstimate existingClaimEstimate = existingClaimEstimates.get(i);

			if (existingClaimEstimate.getEstimateFiles().size() <= 0)
			{
				log.info("Removing Existing Claim Estimate:" + existingClaimEstimate.getId());

				existingClaimEstimates.remove(i);
				pi.delete(existingClaimEstimate);
				// Removing index i shifts the next estimate down into slot i, so i is stepped back
				// to check it. For example, with stored [E1, E2, E3] and one form estimate,
				// removing E2 leaves [E1, E3], and E3 is checked next at index 1.
				i--;
			}
		}
	}

	/**
	 * Example: with a cap of 250, a claim submitted as "Approved Pending Payment" for 400 is
	 * changed to "Reviewed - Pending Approval". The downgrade only happens when the status or the
	 * approved amount changed, so an already approved claim resaved unchanged keeps its status; a
	 * cap of -1 turns the check off. The final status is written back into the values map for the
	 * form.
	 */
	@Override
	protected void updateClaimStatus(Map<String, Object> values, ClaimV2 existingClaim, ClaimV2 formClaim, float maxApprovalAmount)
	{
		String existingStatus = existingClaim.getStatus();
		float existingApprovalAmount = existingClaim.getAmountApproved();
		boolean didStatusChange = !existingStatus.equals(formClaim.getStatus()) ;
		boolean didApprovalAmountChange = existingApprovalAmount != formClaim.getAmountApproved();

		if ((didStatusChange || didApprovalAmountChange) && "Approved Pending Payment".equals(formClaim.getStatus()) && maxApprovalAmount != -1 && formClaim.getAmountApproved() > maxApprovalAmount)
		{
			formClaim.setStatus("Reviewed - Pending Approval");
		}

		values.put("claimStatus", formClaim.getStatus());
	}

	/**
	 * Marks the fields listed in inputConditions slot 8 as read-only; only Text and DatePicker
	 * elements are changed. It then appends a determination-date update to the claim status
	 * select's existing onchange handler.
	 */
	@Override
	@SuppressWarnings("unchecked")
	protected List<Element> getPossibleElements(Object inputConditions)
	{
		List<Element> elements = super.getPossibleElements(inputConditions);
		List<String> readOnlyFields = (List<String>) ((Object[]) inputConditions)[8];

		for (String readOnlyField : readOnlyFields)
		{
			Element element = getElement(readOnlyField, elements);

			if (element instanceof Text)
			{
				((Text)element).setReadOnly(true);
			}
			else if (element instanceof DatePicker)
			{
				((DatePicker)element).setReadOnly(true);
			}
		}

		Select claimStatusSelect = (Select) getElement("claimStatus", elements);

		claimStatusSelect.getAttributes().put("onchange", claimStatusSelect.getAttributes().get("onchange") + "; updateDeterminationDateOnStatusChange()");

		return elements;
	}

	/**
	 * Makes every Text, Select, CheckBox, DatePicker and AutoCompleteText element read-only, as
	 * well as every TextArea except the one named notes. Elements of other types are left
	 * editable.
	 */
	@Override
	protected void setCSRRestrictedElements(List<Element> elements)
	{
		for (Element element : elements)
		{
			if (element instanceof Text)
			{
				((Text)element).setReadOnly(true);
			}
			else if (element instanceof Select)
			{
				((Select)element).setReadOnly(true);
			}
			else if (element instanceof CheckBox)
			{
				((CheckBox)element).setReadOnly(true);
			}
			else if (element instanceof DatePicker)
			{
				((DatePicker)element).setReadOnly(true);
			}
			else if (element instanceof AutoCompleteText)
			{
				((AutoCompleteText)element).setReadOnly(true);
			}
			else if (element instanceof TextArea && !"notes".equals(element.getName()))
			{
				((TextArea)element).setReadOnly(true);
			}
		}
	}

	/**
	 * Checks the file field names loaded from the stored claim; for example, estimate 2 counts as
	 * having a file when the list contains "estimateFile2". If the list was never put into the
	 * values map, the result is false.
	 */
	@Override
	@SuppressWarnings("unchecked")
	protected boolean doesSupportingFileExistForEstimate(Map<String, Object> values, int estimateNumber)
	{
		List<String> supportingFiles = values.containsKey(UPLOADED_FILE_ELEMENTS) ? (List<String>) values.get(UPLOADED_FILE_ELEMENTS) : new ArrayList<String>();

		return supportingFiles.contains("estimateFile" + estimateNumber);
	}

	/**
	 * The check is inclusive: a claim dated on the cutoff day itself also requires full estimates.
	 */
	@Override
	protected boolean requireFullEstimates(Map<String, Object> values)
	{
		Date claimDate = FormatUtility.getDateFromField((String) values.get("claimDate"));

		return (claimDate.equals(SUPPORTING_FILE_REQUIREMENT_DATE) || claimDate.after(SUPPORTING_FILE_REQUIREMENT_DATE));
	}

	/**
	 * Marks the contractor field with "*" when no contractor was submitted. The placeholder
	 * contractor (DUMMY_CONTRACTOR_ID) is also rejected unless the estimate already had it, so
	 * resubmitting an existing placeholder passes, while switching from contractor 7 to the
	 * placeholder fails.
	 */
	@Override
	protected void validateClaimEstimateContractor(Map<String, String> errors, Map<String, Object> values, int estimateNumber)
	{
		boolean hasContractor = values.containsKey("estimateContractor" + estimateNumber);
		Long contractorId = hasContractor ? getContractorId((String) values.get("estimateContractor" + estimateNumber)) : null;
		Long existingContractorId = (Long) values.get("estimateContractorExisting" + estimateNumber);

		if (!hasContractor)
		{
			errors.put("estimateContractor" + estimateNumber, "*");
		}
		else if (contractorId.longValue() == DUMMY_CONTRACTOR_ID.longValue() && (existingContractorId == null || existingContractorId.longValue() != DUMMY_CONTRACTOR_ID.longValue()))
		{
			errors.put("estimateContractor" + estimateNumber, "*");
		}
	}

}
