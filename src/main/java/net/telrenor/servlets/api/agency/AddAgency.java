/*
 * Creates an agency for the company named in the request metadata, once validate has checked the
 * request and found no agency that already matches the supplied id. The caller's id is kept only
 * as a metadata entry keyed by the integration account, and the database assigns a fresh id on
 * save. After the save, a field change event records the signup time against the new agency, and
 * the response message carries the new id. Any exception becomes a generic error response, and the
 * persistence session is closed on every path.
 */
package net.telrenor.servlets.api.agency;

import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.Date;

import net.telrenor.data.api.APIMetaData;
import net.telrenor.data.api.APIRequest;
import net.telrenor.data.api.APIResponse;
import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.recallchek.Agency;
import net.telrenor.users.User;
import net.rws.common.FormatUtility;
import net.rws.common.ValidationUtility;
import net.rws.common.data.FieldChangeEvent;
import net.rws.common.util.DatabaseRoutines;
import net.rws.common.util.FieldChangeEventUtility;

import org.apache.log4j.Logger;

public class AddAgency extends AgencyCommonMethod
{
	private static final long	serialVersionUID	= 4736831811601978518L;
	private static Logger		log					= Logger.getLogger(AddAgency.class);
	/**
	 * Field name written into the field change event recorded for each new agency.
	 */
	private static final String	SIGNUP_DATE			= "signupDate";

	@Override
	protected void performAction(APIResponse apiResponse, APIMetaData metaData, String requestBody)
	{
		PersistenceInterface pi = null;
		APIRequest apiRequest = this.getAPIRequest(requestBody);
		BillableGroup company = null;
		Agency agency = apiRequest.getAgency();
		User user = null;

		try
		{
			pi = new PersistenceInterface("recalls");
			company = DatabaseRoutines.getObjectById(pi, metaData.getCompanyId(), BillableGroup.class);

			if (company != null)
			{
				// Takes the first user whose name matches the integration account's user name;
				// that user's id is stamped on the signup event.
				user = pi.getUserByName(metaData.getIntegrationAccount().getUserName()).get(0);

				agency.setCompany(company);
				// the id supplied in the request is the external system's id; keep it in the metadata and let the database assign a new one
				agency.getMetaData().put(this.getExternalSystemIdKey(metaData.getIntegrationAccount().getId()), Long.toString(agency.getId()));
				// With integration account 7 and request id 1234, the metadata now holds
				// externalSystemID-7 = "1234", which is the entry lookupAgency matches on later.
				agency.setId(0);
				pi.save(agency);
				// Flushing writes the insert to the database before the signup event is saved
				// against agency.getId().
				pi.flush();
				saveSignupDateFieldChangeEvent(pi, agency.getId(), user.getId());

				apiResponse.setStatus("OK");
				// On success the message is the new database id, not the external id the caller
				// sent.
				apiResponse.setMessage(Long.toString(agency.getId()));
			}
			else
			{
				apiResponse.setStatus("ERROR");
				apiResponse.setMessage("Could not locate company record from companyId");
			}
		}
		catch (Exception e)
		{
			log.error(e, e);
			apiResponse.setStatus("ERROR");
			apiResponse.setMessage("An unexpected error has occurred");
		}
		finally
		{
			if (pi != null)
			{
				pi.close();
			}
		}
	}

	@Override
	protected boolean validate(APIResponse apiResponse, APIMetaData metaData, String requestBody)
	{
		APIRequest apiRequest = this.getAPIRequest(requestBody);
		// The checks below run only when the shared validation has passed. Each failing check sets
		// its own message, and the first failure in this order wins, so the existence lookup runs
		// only once an id and a company id are present.
		boolean validated = super.validate(apiResponse, metaData, requestBody);

		if (validated)
		{

			if (apiRequest.getAgency() == null)
			{
				validated = false;
				apiResponse.setMessage("Invalid JSON Request");
			}
			else if (!ValidationUtility.isValidString(apiRequest.getAgency().getCompanyName()))
			{
				validated = false;
				apiResponse.setMessage("Invalid Agency Name");
			}
			else if (apiRequest.getAgency().getId() == 0)
			{
				validated = false;
				apiResponse.setMessage("Invalid ID. Provide Extenral System Id");
			}
			else if (metaData.getCompanyId() == 0)
			{
				validated = false;
				apiResponse.setMessage("Could not locate company record from companyId");
			}
			else if (this.doesAgencyExist(metaData, apiRequest.getAgency()))
			{
				validated = false;
				apiResponse.setMessage("Agency with External ID Exists. Cannot Create");
			}
		}

		return validated;
	}

	private void saveSignupDateFieldChangeEvent(PersistenceInterface pi, long agencyId, long userId)
			throws InvocationTargetException, IllegalAccessException
	{
		// The event passes the agency id as both of its first two arguments, leaves the old value
		// null, and stores the current time as an SQL date-time string.
		FieldChangeEvent fieldChangeEvent = new FieldChangeEvent(agencyId, agencyId, Agency.class, userId, new Date(), SIGNUP_DATE, null,
				FormatUtility.getDateTimeSQLString(new Date()));
		FieldChangeEventUtility.saveFieldChangeEvents(pi, Collections.singletonList(fieldChangeEvent));
	}

	@Override
	protected boolean authenticateInspector()
	{
		return true;
	}

}
