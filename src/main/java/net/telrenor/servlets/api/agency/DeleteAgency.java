/*
 * Deletes an agency resolved through lookupAgency from the caller's id, then removes the field
 * change event rows whose parentid is that agency's id. validate refuses the request when the id
 * is zero, no company id is given, no agency matches, or agents still reference the agency. The
 * response message is the database id of the deleted agency, and any exception becomes a generic
 * error response with the session closed in every case.
 */
package net.telrenor.servlets.api.agency;

import java.math.BigInteger;
import java.util.List;

import net.telrenor.data.api.APIMetaData;
import net.telrenor.data.api.APIRequest;
import net.telrenor.data.api.APIResponse;
import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.recallchek.Agency;
import net.rws.common.util.DatabaseRoutines;

import org.apache.log4j.Logger;

public class DeleteAgency extends AgencyCommonMethod
{
	private static final long	serialVersionUID	= 4736831811601978518L;
	private static Logger		log					= Logger.getLogger(DeleteAgency.class);

	@Override
	protected void performAction(APIResponse apiResponse, APIMetaData metaData, String requestBody)
	{
		PersistenceInterface pi = null;
		APIRequest apiRequest = this.getAPIRequest(requestBody);
		BillableGroup company = null;
		Agency agency = apiRequest.getAgency();
		Agency existingAgency = null;
		Long existingAgencyId = null;

		try
		{
			pi = new PersistenceInterface("recalls");
			company = DatabaseRoutines.getObjectById(pi, metaData.getCompanyId(), BillableGroup.class);

			if (company != null)
			{
				// The lookup opens and closes its own persistence session, separate from pi.
				existingAgencyId = this.lookupAgency(metaData, agency);
				existingAgency = DatabaseRoutines.getObjectById(pi, existingAgencyId, Agency.class);
				pi.delete(existingAgency);
				// This raw SQL delete runs on the same session after the agency delete and removes
				// every field change event row whose parentid equals the agency id.
				pi.getSession().createSQLQuery(" delete from fieldchangevent where parentid = " + existingAgencyId).executeUpdate();
				apiResponse.setStatus("OK");
				// The message is the database id, which can differ from the external id the caller
				// sent.
				apiResponse.setMessage(Long.toString(existingAgencyId));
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

		if (validated)
		{
			if (apiRequest.getAgency() == null)
			{
				validated = false;
				apiResponse.setMessage("Invalid JSON Request");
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
			else if (this.doesAgencyHaveAgents(metaData, apiRequest.getAgency()))
			{
				validated = false;
				apiResponse.setMessage("Agency Cannot Be Deleted Because Agents Are Assigned To It");
			}
		}

		return validated;
	}

	/**
	 * Resolves the agency id again and lists rows in agents with that agency_id; a single row is
	 * enough to block the delete.
	 */
	private boolean doesAgencyHaveAgents(APIMetaData metaData, Agency agency)
	{
		Long agencyId = this.lookupAgency(metaData, agency);
		List<BigInteger> agentIds = null;
		PersistenceInterface pi = null;

		try
		{
			pi = new PersistenceInterface();
			agentIds = pi.getSession().createSQLQuery("select id from agents where agency_id=" + agencyId).list();
		}
		finally
		{
			if (pi != null)
			{
				pi.close();
			}
		}

		return agentIds.size() > 0;
	}

	@Override
	protected boolean authenticateInspector()
	{
		return true;
	}

}
