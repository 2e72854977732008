/*
 * Shared lookup used by the agency add, update and delete requests to map a caller's agency id to
 * a stored agency within the caller's company. getExternalSystemIdKey builds the
 * per-integration-account metadata key that this lookup and AddAgency both use.
 */
package net.telrenor.servlets.api.agency;

import java.util.List;

import net.telrenor.data.api.APIMetaData;
import net.telrenor.data.recallchek.Agency;
import net.telrenor.servlets.api.CommonMethod;
import net.rws.common.data.PersistenceInterface;

import org.apache.log4j.Logger;
import org.hibernate.Hibernate;

public abstract class AgencyCommonMethod extends CommonMethod
{

	private static final long	serialVersionUID		= 6571384409729195953L;
	private static Logger		log						= Logger.getLogger(AgencyCommonMethod.class);
	/**
	 * Prefix of the metadata key; getExternalSystemIdKey appends the integration account id, so
	 * each account keeps its own external id mapping on an agency.
	 */
	private static final String	EXTERNAL_SYSTEM_ID_KEY	= "externalSystemID";

	/**
	 * Returns the agency id in the metadata company whose metadata maps this account's external
	 * key to the request id, preferring it over an agency whose own id equals it. Returns null
	 * when nothing matches.
	 */
	protected Long lookupAgency(APIMetaData metaData, Agency agency)
	{
		PersistenceInterface pi = null;
		// The left join keeps agencies that have no metadata rows, so a match on a.id alone still
		// returns them, and the order by puts rows matched through the external key first. For
		// example, account 7 with request id 1234 matches metadata externalSystemID-7 = '1234' or
		// an agency whose id is 1234.
		String query = "select a.id from agency a left join agency_metadata am on am.agency_id=a.id "
				+ "where a.company_id="
				+ metaData.getCompanyId()
				+ " and ((mapkey='"
				+ this.getExternalSystemIdKey(metaData.getIntegrationAccount().getId())
				+ "' and element='"
				+ agency.getId()
				+ "') or a.id=" + agency.getId() + ")"
				+ " order by case when mapkey=:key and element=:element then 0 else 1 end";
		List<Long> agencyIds = null;

		try
		{
			pi = new PersistenceInterface("recalls");
			// The two named parameters are bound for the order by clause, using the same key and
			// the id as a string.
			agencyIds = pi.getSession().createSQLQuery(query).addScalar("id", Hibernate.LONG)
					.setString("key", this.getExternalSystemIdKey(metaData.getIntegrationAccount().getId())).setString("element", "" + agency.getId()).list();
		}
		finally
		{
			if (pi != null)
			{
				pi.close();
			}
		}

		// More than one match is logged but not rejected; the first row is returned, which is an
		// external-key match whenever one exists.
		if (agencyIds.size() > 1)
		{
			log.error("Multiple Agencies Associated with " + this.getExternalSystemIdKey(metaData.getIntegrationAccount().getId()) + " Agency Id "
					+ agency.getId());
		}

		return agencyIds.size() > 0 ? agencyIds.get(0) : null;
	}

	protected boolean doesAgencyExist(APIMetaData metaData, Agency agency)
	{
		return this.lookupAgency(metaData, agency) != null;
	}

	/**
	 * For integration account 7 this returns "externalSystemID-7".
	 */
	protected String getExternalSystemIdKey(long integrationAccountId)
	{
		return EXTERNAL_SYSTEM_ID_KEY + "-" + integrationAccountId;
	}
}
