/*
 * Backs a paged PrimeFaces table of one company's contractor referrals. Each load builds two
 * criteria lists from the same base filters: the company, an optional text search over the
 * contractor's names and email, and an optional contractor type. One list projects seven columns
 * with a fixed sort and is fetched page by page; the other counts distinct referral ids. The count
 * runs only when totalResults is null, and it also becomes the table's row count. The projected
 * rows are then turned into ContractorReferralDTOs by column position.
 */
package net.telrenor.dto.contractors;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import net.telrenor.data.company.contractors.ContractorReferral;
import net.telrenor.data.export.PersistenceInterface;
import net.rws.common.ValidationUtility;
import net.rws.common.util.SearchCriteria;
import net.rws.common.util.SearchCriteria.searchTypes;

import org.apache.log4j.Logger;
import org.primefaces.model.FilterMeta;
import org.primefaces.model.LazyDataModel;
import org.primefaces.model.SortOrder;

public class LazyContractorReferral extends LazyDataModel<ContractorReferralDTO>{

	private static final long serialVersionUID = -1254472661343512456L;
	private static Logger log = Logger.getLogger(LazyContractorReferral.class);

	/**
	 * Company whose referrals are listed; every query compares it to company.id.
	 */
	private long companyId;
	/**
	 * Free text matched against the contractor's contact name, company name and email; it is
	 * ignored when ValidationUtility does not accept it.
	 */
	private String searchField;
	/**
	 * Contractor type filter, applied only when ValidationUtility accepts the value.
	 */
	private String referralsType;

	/**
	 * Total row count, null until the first load queries it. Later loads reuse it, so a caller has
	 * to set it back to null before the count runs again.
	 */
	private Integer totalResults = null;

	public LazyContractorReferral(long companyId, String referralsType, String searchField) {
		super();
		setCompanyId(companyId);
		setReferralsType(referralsType);
		setSearchField(searchField);
	}

	/**
	 * Row order comes from the fixed ORDER_BY entries in getResultsConstraints. A pageSize of -1
	 * fetches every matching row in one query instead of a page starting at first. The persistence
	 * object is closed in finally even when a query throws. Conversion to DTOs happens after the
	 * close because it only reads the returned arrays.
	 */
	@Override
	public List<ContractorReferralDTO> load(int first, int pageSize, String sortField, SortOrder sortOrder,
											Map<String, FilterMeta> filters) {
		List<ContractorReferralDTO> contractorReferralDTOs = new ArrayList<ContractorReferralDTO>();
		PersistenceInterface pi = null;
		List<Object[]> contractorReferrals = null;

		List<SearchCriteria> resultsConstraints = getResultsConstraints();
		List<SearchCriteria> countConstraints = getCountConstraints();

		try {
			pi = new PersistenceInterface();
			contractorReferrals = pageSize == -1 ? pi.searchClassByCriteria(ContractorReferral.class, resultsConstraints) :
				pi.searchClassByCriteria(ContractorReferral.class, resultsConstraints, pageSize, first);
			// The count query yields a single row whose first element is the distinct id count,
			// cast to Integer.
			totalResults =
				totalResults == null ? (Integer) pi.searchClassByCriteria(ContractorReferral.class, countConstraints).get(0) : totalResults;

			this.setRowCount(totalResults);
		}
		finally {
			if(pi != null) {
				pi.close();
			}
		}

		contractorReferralDTOs = convertToContractorReferralDTOs(contractorReferrals);

		return contractorReferralDTOs;
	}

	/**
	 * Reads each row by position, so indexes 0 to 6 must keep the order of the PROJECTION entries
	 * in getResultsConstraints. For example, index 4 is contractor.companyName, the fifth
	 * projection.
	 */
	private List<ContractorReferralDTO> convertToContractorReferralDTOs(List<Object[]> contractorReferrals) {
		List<ContractorReferralDTO> contractorReferralDTOs = new ArrayList<ContractorReferralDTO>();

		for(Object[] contractorReferralResult : contractorReferrals) {
			long contractorReferralId = (long)contractorReferralResult[0];
			long contractorId = (long)contractorReferralResult[1];
			String status = (String)contractorReferralResult[2];
			Date dateCreated = (Date)contractorReferralResult[3];
			String companyName = (String)contractorReferralResult[4];
			String contactName = (String)contractorReferralResult[5];
			String email = (String)contractorReferralResult[6];

			// Only the contractor's id, company name, contact name and email are projected, so the
			// ContractorDTO carries just those four values.
			ContractorDTO contractorDTO = new ContractorDTO(contractorId, companyName, contactName, email);
			ContractorReferralDTO contractorReferralDTO = new ContractorReferralDTO(contractorReferralId, contractorDTO, status, dateCreated);

			contractorReferralDTOs.add(contractorReferralDTO);
		}

		return contractorReferralDTOs;
	}

	/**
	 * Starts from a fresh base list and adds only a distinct count of referral ids. The count
	 * therefore applies the same filters as the results, without their projections or ordering.
	 */
	private List<SearchCriteria> getCountConstraints() {
		List<SearchCriteria> constraints = getSearchConstraints();
		constraints.add(new SearchCriteria("id", "id", searchTypes.DISTINCT_COUNT));
		return constraints;
	}

	/**
	 * The order of the projections fixes the array layout that convertToContractorReferralDTOs
	 * reads. Rows sort by status, then contractor company name, then contact name, all ascending.
	 */
	private List<SearchCriteria> getResultsConstraints() {
		List<SearchCriteria> constraints = getSearchConstraints();

		constraints.add(new SearchCriteria("id", "id", searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("contractor.id", "id", searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("status", "status", searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("dateCreated", "dateCreated", searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("contractor.companyName", "companyName", searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("contractor.contactName", "contactName", searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("contractor.email", "email", searchTypes.PROJECTION));

		constraints.add(new SearchCriteria("status", "ASC", searchTypes.ORDER_BY));
		constraints.add(new SearchCriteria("contractor.companyName", "ASC", searchTypes.ORDER_BY));
		constraints.add(new SearchCriteria("contractor.contactName", "ASC", searchTypes.ORDER_BY));

		return constraints;
	}

	/**
	 * Returns a new list on every call, so the results and count builders can append their own
	 * entries without affecting each other. The two aliases let later criteria refer to company.id
	 * and the contractor.* paths.
	 */
	private List<SearchCriteria> getSearchConstraints() {
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();

		constraints.add(new SearchCriteria("company", "company", searchTypes.ALIAS));
		constraints.add(new SearchCriteria("contractor", "contractor", searchTypes.ALIAS));

		constraints.add(new SearchCriteria("company.id", getCompanyId(), searchTypes.EQUALITY));

		if(ValidationUtility.isValidString(getSearchField())) {
			SearchCriteria contactNameConstraint
				= new SearchCriteria("contractor.contactName", getSearchField(), SearchCriteria.searchTypes.LIKE);
			SearchCriteria companyNameConstraint
				= new SearchCriteria("contractor.companyName", getSearchField(), SearchCriteria.searchTypes.LIKE);
			SearchCriteria emailConstraint
			= new SearchCriteria("contractor.email", getSearchField(), SearchCriteria.searchTypes.LIKE);
			// The three LIKE criteria are nested as (contactName OR companyName) OR email. A
			// referral matches when any one of the three fields matches the search text.
			SearchCriteria nameConstraint = new SearchCriteria("nameOr", contactNameConstraint, companyNameConstraint, searchTypes.OR);
			SearchCriteria nameEmailConstraint = new SearchCriteria("nameEmailOr", nameConstraint, emailConstraint, searchTypes.OR);
			constraints.add(nameEmailConstraint);
		}

		if(ValidationUtility.isValidString(getReferralsType())) {
			constraints.add(new SearchCriteria("contractor.type", getReferralsType(), searchTypes.EQUALITY));
		}

		return constraints;
	}

	public long getCompanyId() {
		return companyId;
	}

	public void setCompanyId(long companyId) {
		this.companyId = companyId;
	}

	public Integer getTotalResults() {
		return totalResults;
	}

	public void setTotalResults(Integer totalResults) {
		this.totalResults = totalResults;
	}

	public String getSearchField() {
		return searchField;
	}

	public void setSearchField(String searchField) {
		this.searchField = searchField;
	}

	public String getReferralsType() {
		return referralsType;
	}

	public void setReferralsType(String referralsType) {
		this.referralsType = referralsType;
	}

}
