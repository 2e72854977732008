/*
 * Pages through the agents matched by a fixed set of constraints: each load builds the constraint
 * list fresh, adds the column projections and ordering, runs the page query, and on the first call
 * also runs a count query with the same constraints, then maps each result array to an AgentDTO by
 * position.
 */
package net.telrenor.dto.agents;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.rws.common.ValidationUtility;
import net.rws.common.util.SearchCriteria;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.recallchek.Agency;
import net.telrenor.data.recallchek.Agent;

import org.primefaces.model.FilterMeta;
import org.primefaces.model.LazyDataModel;
import org.primefaces.model.SortOrder;

/**
 * PrimeFaces lazy model listing the agents of one company's agencies, either of one agency or
 * filtered by the non-empty name/email fields and the sample agency's name and address. Rows are
 * ordered by last name, then first name; the sort and filter arguments are ignored.
 */
public class LazyAgent extends LazyDataModel<AgentDTO> {

	private static final long serialVersionUID = 1L;

	/**
	 * Always applied as an equality on the agency's company, whichever constructor is used.
	 */
	private Long companyId;
	private Long agencyId;
	private String firstName;
	private String lastName;
	private String email;
	/**
	 * Used as a sample: only its company name and address feed LIKE filters.
	 */
	private Agency agency;
	/**
	 * Cached row count; null means it has not been queried yet.
	 */
	private Integer totalResults = null;

	public LazyAgent(Long companyId, Long agencyId) {
		this.companyId = companyId;
		this.agencyId = agencyId;
	}

	/**
	 * Search form: agencyId stays null, so any agency of the company may match.
	 */
	public LazyAgent(Long companyId, String firstName, String lastName, String email, Agency agency) {
		this.companyId = companyId;
		this.firstName = firstName;
		this.lastName = lastName;
		this.email = email;
		this.agency = agency;
	}

	/**
	 * A pageSize of -1 loads every matching row; otherwise first is the row offset. The count is
	 * queried on the first load only.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public List<AgentDTO> load(int first, int pageSize, String sortField, SortOrder sortOrder, Map<String, FilterMeta> filters) {
		List<Object[]> agents;
		PersistenceInterface pi = null;
		try {
			pi = new PersistenceInterface();
			List<SearchCriteria> results = getSearchConstraints();
			// Projection order fixes the array positions read below: 0 id, 1 first name, 2 last
			// name, 3 email, 4 phone, 5 agency name, 6 active.
			results.add(new SearchCriteria("id", "id", SearchCriteria.searchTypes.PROJECTION));
			results.add(new SearchCriteria("firstName", "firstName", SearchCriteria.searchTypes.PROJECTION));
			results.add(new SearchCriteria("lastName", "lastName", SearchCriteria.searchTypes.PROJECTION));
			results.add(new SearchCriteria("primaryEmail", "primaryEmail", SearchCriteria.searchTypes.PROJECTION));
			results.add(new SearchCriteria("phoneNumber", "phoneNumber", SearchCriteria.searchTypes.PROJECTION));
			results.add(new SearchCriteria("agency.companyName", "agencyName", SearchCriteria.searchTypes.PROJECTION));
			results.add(new SearchCriteria("active", "active", SearchCriteria.searchTypes.PROJECTION));
			results.add(new SearchCriteria("lastName", "ASC", SearchCriteria.searchTypes.ORDER_BY));
			results.add(new SearchCriteria("firstName", "ASC", SearchCriteria.searchTypes.ORDER_BY));
			agents = pageSize == -1 ? pi.searchClassByCriteria(Agent.class, results)
					: pi.searchClassByCriteria(Agent.class, results, pageSize, first);
			// The constraints do not change after construction, so the cached count stays valid; a
			// new search needs a new instance.
			if (totalResults == null) {
				List<SearchCriteria> count = getSearchConstraints();
				count.add(new SearchCriteria("id", "id", SearchCriteria.searchTypes.COUNT));
				totalResults = ((Number) pi.searchClassByCriteria(Agent.class, count).get(0)).intValue();
			}
			setRowCount(totalResults);
		} finally {
			// The persistence interface is closed even when a query throws; the DTOs are built
			// afterwards from the arrays already loaded.
			if (pi != null) {
				pi.close();
			}
		}
		List<AgentDTO> dtos = new ArrayList<AgentDTO>();
		for (Object[] agent : agents) {
			// Boolean.TRUE.equals turns a null active column into false instead of failing on
			// unboxing.
			dtos.add(new AgentDTO((Long) agent[0], (String) agent[1], (String) agent[2], (String) agent[3], (String) agent[4], (String) agent[5],
					Boolean.TRUE.equals(agent[6])));
		}
		return dtos;
	}

	/**
	 * Built anew for each query because the row query and the count query each append their own
	 * projections to the list.
	 */
	private List<SearchCriteria> getSearchConstraints() {
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
		// The aliases let the later paths agency.id, agency.companyName, agency.address and
		// company.id refer to the joined agency and its company.
		constraints.add(new SearchCriteria("agency", "agency", SearchCriteria.searchTypes.ALIAS));
		constraints.add(new SearchCriteria("agency.company", "company", SearchCriteria.searchTypes.ALIAS));
		constraints.add(new SearchCriteria("company.id", companyId, SearchCriteria.searchTypes.EQUALITY));
		if (agencyId != null) {
			constraints.add(new SearchCriteria("agency.id", agencyId, SearchCriteria.searchTypes.EQUALITY));
		}
		addLike(constraints, "firstName", firstName);
		addLike(constraints, "lastName", lastName);
		addLike(constraints, "primaryEmail", email);
		if (agency != null) {
			addLike(constraints, "agency.companyName", agency.getCompanyName());
			addLike(constraints, "agency.address", agency.getAddress());
		}
		return constraints;
	}

	private void addLike(List<SearchCriteria> constraints, String field, String value) {
		// Values rejected by isValidString add no constraint, so a search field left unfilled does
		// not narrow the result.
		if (ValidationUtility.isValidString(value)) {
			constraints.add(new SearchCriteria(field, value, SearchCriteria.searchTypes.LIKE));
		}
	}
}
