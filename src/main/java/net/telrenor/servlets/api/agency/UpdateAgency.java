/*
 * Updates an existing agency, found through lookupAgency from the caller's id, with the name, both
 * address lines, city, state, zip code, phone number and website from the request. Field change
 * events are computed by comparing the stored agency with the request agency, then saved after the
 * merge. The response message is the stored agency's database id. Failures become a generic error
 * response, and the session is closed on every path.
 */
package net.telrenor.servlets.api.agency;

import java.util.List;

import net.telrenor.data.api.APIMetaData;
import net.telrenor.data.api.APIRequest;
import net.telrenor.data.api.APIResponse;
import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.recallchek.Agency;
import net.telrenor.users.User;
import net.rws.common.ValidationUtility;
import net.rws.common.data.FieldChangeEvent;
import net.rws.common.util.DatabaseRoutines;
import net.rws.common.util.FieldChangeEventUtility;

import org.apache.log4j.Logger;

public class UpdateAgency extends AgencyCommonMethod
{
	private static final long	serialVersionUID	= 4736831811601978518L;
	private static Logger		log					= Logger.getLogger(UpdateAgency.class);

	@Override
	protected void performAction(APIResponse apiResponse, APIMetaData metaData, String requestBody)
	{
		PersistenceInterface pi = null;
		APIRequest apiRequest = this.getAPIRequest(requestBody);
		BillableGroup company = null;
		Agency agency = apiRequest.getAgency();
		Agency existingAgency = null;
		Long existingAgencyId = null;
		User user = null;
		List<FieldChangeEvent> fieldChangeEvents = null;

		try
		{
			pi = new PersistenceInterface("recalls");
			company = DatabaseRoutines.getObjectById(pi, metaData.getCompanyId(), BillableGroup.class);

			if (company != null)
			{
				existingAgencyId = this.lookupAgency(metaData, agency);
				existingAgency = DatabaseRoutines.getObjectById(pi, existingAgencyId, Agency.class);
				// The first user matching the integration account's user name is recorded as the
				// author of the change events.
				user = pi.getUserByName(metaData.getIntegrationAccount().getUserName()).get(0);
				// collect the changes before the request values are copied over the stored agency
				fieldChangeEvents = FieldChangeEventUtility.getChangedFields(existingAgency, agency, Agency.class, existingAgency.getId(), user.getId(),
						existingAgency.getId());
				this.mergeAgencies(existingAgency, agency);
				// These events describe the values from before the merge, even though they are
				// saved after it.
				FieldChangeEventUtility.saveFieldChangeEvents(pi, fieldChangeEvents);
				apiResponse.setStatus("OK");
				// Returns the stored database id, not the external id from the request.
				apiResponse.setMessage(Long.toString(existingAgency.getId()));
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
		boolean validated = super.validate(apiResponse, metaData, requestBody);

		// Unlike AddAgency, a zero id is reported here as an invalid agency id, and the update
		// also requires an agency that already matches.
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
				apiResponse.setMessage("Invalid Agency ID");
			}
			else if (metaData.getCompanyId() == 0)
			{
				validated = false;
				apiResponse.setMessage("Could not locate company record from companyId");
			}
			else if (!this.doesAgencyExist(metaData, apiRequest.getAgency()))
			{
				validated = false;
				apiResponse.setMessage("Invalid Agency ID");
			}
		}

		return validated;
	}

	/**
	 * Copies eight fields from the request onto the stored agency without checking their values;
	 * id, company and metadata are left untouched.
	 */
	private void mergeAgencies(Agency existingAgency, Agency requestAgency)
	{
		existingAgency.setCompanyName(requestAgency.getCompanyName());
		existingAgency.setAddress(requestAgency.getAddress());
		existingAgency.setAddress2(requestAgency.getAddress2());
		existingAgency.setCity(requestAgency.getCity());
		existingAgency.setPhoneNumber(requestAgency.getPhoneNumber());
		existingAgency.setState(requestAgency.getState());
		existingAgency.setWebsite(requestAgency.getWebsite());
		existingAgency.setZipCode(requestAgency.getZipCode());
	}

	@Override
	protected boolean authenticateInspector()
	{
		return true;
	}

}
