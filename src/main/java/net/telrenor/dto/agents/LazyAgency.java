/*
 * Supplies one company's agencies, page by page, to a PrimeFaces lazy table. Each row carries the
 * agency's address fields and its number of agents. load builds two criteria lists from the same
 * base filters, the company id plus any non-blank fields of the example Agency. It runs the row
 * query through a new PersistenceInterface, runs the count query only while totalResults is null,
 * and closes the interface in finally. It then maps each projected Object[] row to an AgencyDTO.
 * Rows come back in a fixed order, by companyName and then by address, ascending.
 */
package net.telrenor.dto.agents;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.recallchek.Agency;
import net.rws.common.ValidationUtility;
import net.rws.common.util.SearchCriteria;

import org.primefaces.model.FilterMeta;
import org.primefaces.model.LazyDataModel;
import org.primefaces.model.SortOrder;

public class LazyAgency extends LazyDataModel<AgencyDTO> {

	private static final long serialVersionUID = 6781217053210228872L;
	
	private Long companyId;
	private Agency agency;
	private Integer totalResults = null;

	public LazyAgency(Long companyId, Agency agency) {
		setCompanyId(companyId);
		setAgency(agency);
	}
	
	/**
	 * A pageSize of -1 fetches every matching row. Otherwise pageSize rows are fetched starting at
	 * offset first. The count is cached in totalResults after the first load, so later pages reuse
	 * it. Call setTotalResults(null) after changing the Agency filter so the next load counts
	 * again.
	 */
	@Override
	public List<AgencyDTO> load(int first, int pageSize, String sortField, SortOrder sortOrder, Map<String, FilterMeta> filters) {
		List<AgencyDTO> agencyDTOs = new ArrayList<AgencyDTO>();
		
		PersistenceInterface pi = null;
		List<Object[]> agencies = null;
		List<SearchCriteria> resultsConstraints = getResultsConstraints();
		List<SearchCriteria> countConstraints = getCountConstraints();
		
		try {
			pi = new PersistenceInterface();
			agencies = pageSize == -1 ? 
				pi.searchClassByCriteria(Agency.class, resultsConstraints) :
				pi.searchClassByCriteria(Agency.class, resultsConstraints, pageSize, first);
			totalResults = totalResults == null ? 
					((Integer)pi.searchClassByCriteria(Agency.class, countConstraints).get(0)).intValue() : 
					totalResults.intValue();
			setRowCount(totalResults);
		} finally {
			if (pi != null) {
				pi.close();
			}
		}
		
		agencyDTOs = convertToAgencyDTOs(agencies);
		
		return agencyDTOs;
	}
	
	/**
	 * The indexes follow the projection order in getResultsConstraints: id, companyName, address,
	 * address2, city, state, zipCode, phoneNumber, then the agent count at index 8. Adding or
	 * reordering a projection there means changing these indexes and casts too.
	 */
	private List<AgencyDTO> convertToAgencyDTOs(List<Object[]> agencies) {
		List<AgencyDTO> dtos = new ArrayList<AgencyDTO>();
		
		for (Object[] agency : agencies) {
			long id = (Long)agency[0];
			String companyName = (String)agency[1];
			String address = (String)agency[2];
			String address2 = (String)agency[3];
			String city = (String)agency[4];
			String state = (String)agency[5];
			String zipCode = (String)agency[6];
			String phoneNumber = (String)agency[7];
			int numAgents = (Integer)agency[8];
			
			AgencyDTO dto = new AgencyDTO(id, companyName, address, address2, city, state, zipCode, phoneNumber, numAgents);
			dtos.add(dto);
		}
		
		return dtos;
	}
	
	/**
	 * getSearchConstraints returns a new list, so adding the count here does not touch the results
	 * criteria. A distinct count of id gives one number for all agencies that match the filters.
	 */
	private List<SearchCriteria> getCountConstraints() {
		List<SearchCriteria> constraints = getSearchConstraints();
		constraints.add(new SearchCriteria("id", "id", SearchCriteria.searchTypes.DISTINCT_COUNT));
		return constraints;
	}
	
	/**
	 * The agents association is aliased as agent with ALIAS_LEFT so that agent.id can be counted
	 * per agency. Each projected column is also listed as a GROUP entry, so the count is taken per
	 * agency row.
	 */
	private List<SearchCriteria> getResultsConstraints() {
		
		List<SearchCriteria> constraints = getSearchConstraints();
		constraints.add(new SearchCriteria("agents", "agent", SearchCriteria.searchTypes.ALIAS_LEFT));
		constraints.add(new SearchCriteria("id", "id", SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("companyName", "companyName", SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("address", "address", SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("address2", "address2", SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("city", "city", SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("state", "state", SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("zipCode", "zipCode", SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("phoneNumber", "phoneNumber", SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("agent.id", "agent.id", SearchCriteria.searchTypes.COUNT_AS));
		constraints.add(new SearchCriteria("id", "id", SearchCriteria.searchTypes.GROUP));
		constraints.add(new SearchCriteria("companyName", "companyName", SearchCriteria.searchTypes.GROUP));
		constraints.add(new SearchCriteria("address", "address", SearchCriteria.searchTypes.GROUP));
		constraints.add(new SearchCriteria("address2", "address2", SearchCriteria.searchTypes.GROUP));
		constraints.add(new SearchCriteria("city", "city", SearchCriteria.searchTypes.GROUP));
		constraints.add(new SearchCriteria("state", "state", SearchCriteria.searchTypes.GROUP));
		constraints.add(new SearchCriteria("zipCode", "zipCode", SearchCriteria.searchTypes.GROUP));
		constraints.add(new SearchCriteria("phoneNumber", "phoneNumber", SearchCriteria.searchTypes.GROUP));
		constraints.add(new SearchCriteria("companyName", "ASC", SearchCriteria.searchTypes.ORDER_BY));
		constraints.add(new SearchCriteria("address", "ASC", SearchCriteria.searchTypes.ORDER_BY));
		
		return constraints;
	}
	
	/**
	 * Every query is limited to the current company. Each example field adds a filter only when it
	 * holds a usable string. The phone number must match exactly, while the other fields use LIKE.
	 * The agency must be set, or the getters below throw NullPointerException.
	 */
	private List<SearchCriteria> getSearchConstraints() {
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
		constraints.add(new SearchCriteria("company", "company", SearchCriteria.searchTypes.ALIAS));
		constraints.add(new SearchCriteria("company.id", getCompanyId(), SearchCriteria.searchTypes.EQUALITY));
		addStringSearchConstraint(constraints, "companyName", getAgency().getCompanyName(), SearchCriteria.searchTypes.LIKE);
		addStringSearchConstraint(constraints, "phoneNumber", getAgency().getPhoneNumber(), SearchCriteria.searchTypes.EQUALITY);
		addStringSearchConstraint(constraints, "address", getAgency().getAddress(), SearchCriteria.searchTypes.LIKE);
		addStringSearchConstraint(constraints, "city", getAgency().getCity(), SearchCriteria.searchTypes.LIKE);
		addStringSearchConstraint(constraints, "state", getAgency().getState(), SearchCriteria.searchTypes.LIKE);
		addStringSearchConstraint(constraints, "zipCode", getAgency().getZipCode(), SearchCriteria.searchTypes.LIKE);
		return constraints;
	}
	
	/**
	 * A value that fails ValidationUtility.isValidString adds no criterion, so blank fields on the
	 * example Agency do not narrow the search.
	 */
	private void addStringSearchConstraint(List<SearchCriteria> constraints, String field, String value, SearchCriteria.searchTypes operator) {
		if (ValidationUtility.isValidString(value)) {
			constraints.add(new SearchCriteria(field, value, operator));
		}
	}
	
	public Long getCompanyId() {
		return companyId;
	}

	public void setCompanyId(Long companyId) {
		this.companyId = companyId;
	}
	
	public Agency getAgency() {
		return agency;
	}

	public void setAgency(Agency agency) {
		this.agency = agency;
	}

	public Integer getTotalResults() {
		return totalResults;
	}

	public void setTotalResults(Integer totalResults) {
		this.totalResults = totalResults;
	}	
}
