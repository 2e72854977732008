/*
 * Supplies a PrimeFaces lazy table with one company's MetAnAgent records, found by criteria rather
 * than SQL text. getSearchConstraints builds the shared filters on each call.
 * getResultsConstraints adds projections, grouping and ordering to one copy, and
 * getCountConstraints adds a distinct id count to another. load runs the results search with or
 * without paging, runs the count only while totalResults is null, and then turns the projected
 * rows into AgentDTOs.
 */
package net.telrenor.dto.metanagent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.telrenor.data.agentmarketing.MetAnAgent;
import net.telrenor.data.export.PersistenceInterface;
import net.rws.common.ValidationUtility;
import net.rws.common.util.SearchCriteria;

import org.apache.log4j.Logger;
import org.primefaces.model.FilterMeta;
import org.primefaces.model.LazyDataModel;
import org.primefaces.model.SortOrder;

public class LazyMetAnAgent extends LazyDataModel<AgentDTO> {
	private static final long serialVersionUID = -1254472661343512456L;
	private static Logger log = Logger.getLogger(LazyMetAnAgent.class);

	private long companyId;
	private Long userId;
	/**
	 * The user filter applies only when this is true and userId is not null.
	 */
	private boolean limitSearchResults;
	/**
	 * Free text matched with LIKE against first name, last name and email; it is ignored unless
	 * ValidationUtility accepts it.
	 */
	private String searchAgent;
	
	/**
	 * Caches the count after the first load, so later loads reuse it until setTotalResults(null)
	 * is called.
	 */
	private Integer totalResults = null;

	public LazyMetAnAgent(long companyId, Long userId, boolean limitSearchResults, String searchAgent) {
		setCompanyId(companyId);
		setUserId(userId);
		setLimitSearchResults(limitSearchResults);
		setSearchAgent(searchAgent);
	}

	@Override
	public List<AgentDTO> load(int first, int pageSize, String sortField, SortOrder sortOrder,
			Map<String, FilterMeta> filters) {
		List<AgentDTO> agentDtos = new ArrayList<AgentDTO>();
		
		PersistenceInterface pi = null;
		List<Object[]> agents = null;
		
		// Each getter calls getSearchConstraints itself, so the two lists are separate and
		// additions to one never reach the other.
		List<SearchCriteria> resultsConstraints = getResultsConstraints();
		List<SearchCriteria> countConstraints = getCountConstraints();

		try {
			pi = new PersistenceInterface();
			// A pageSize of -1 fetches every matching row without paging; any other value passes
			// pageSize and first as the window.
			agents = (pageSize == -1) ? pi.searchClassByCriteria(MetAnAgent.class, resultsConstraints) : pi.searchClassByCriteria(MetAnAgent.class, resultsConstraints, pageSize, first);
						
			// The count search's first element is read as an Integer.
			totalResults = (totalResults == null) ? ((Integer) pi.searchClassByCriteria(MetAnAgent.class, countConstraints).get(0)).intValue() : totalResults;
			
			setRowCount(totalResults);
		} finally {
			if (pi != null) {
				pi.close();
			}
		}

		agentDtos = convertToAgentDTOs(agents);

		return agentDtos;
	}

	/**
	 * Casts each cell in the projection order set in getResultsConstraints: id as Long, then first
	 * name, last name, phone, email, status and origin as Strings, and last the email event count
	 * as Integer. Changing that order or those types breaks these casts.
	 */
	private List<AgentDTO> convertToAgentDTOs(List<Object[]> agentResults) {
		List<AgentDTO> agentDTOs = new ArrayList<AgentDTO>();

		for (Object[] agentResult : agentResults) {
			agentDTOs.add(new AgentDTO(
					((Long) agentResult[0]).longValue(),
					(String) agentResult[1],
					(String) agentResult[2],
					(String) agentResult[3],
					(String) agentResult[4],
					(String) agentResult[5],
					(String) agentResult[6],
					((Integer) agentResult[7]).intValue()));
		}

		return agentDTOs;
	}

	@SuppressWarnings("unchecked")
	private List<SearchCriteria> getCountConstraints() {
		// The left-joined email events give one row per event, so counting distinct ids counts
		// each agent once even when it has several events.
		List<SearchCriteria> constraints = getSearchConstraints();

		//add any post-search based constraints now
		constraints.add(new SearchCriteria("id", "id", SearchCriteria.searchTypes.DISTINCT_COUNT));

		return constraints;
	}

	@SuppressWarnings("unchecked")
	private List<SearchCriteria> getResultsConstraints() {
		// Projects the seven agent columns plus a count of joined email event ids. It then groups
		// by the same seven columns, so each agent gives one row whatever its event count.
		List<SearchCriteria> constraints = getSearchConstraints();

		//add any post-search based constraints now
		constraints.add(new SearchCriteria("id", "id", SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("firstName", "firstName", SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("lastName", "lastName", SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("phoneNumber", "phoneNumber", SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("email", "email", SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("status", "status", SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("origin", "origin", SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("emailEvent.id", "emailEvent.id", SearchCriteria.searchTypes.COUNT_AS));
		
		constraints.add(new SearchCriteria("id", "id", SearchCriteria.searchTypes.GROUP));
		constraints.add(new SearchCriteria("firstName", "firstName", SearchCriteria.searchTypes.GROUP));
		constraints.add(new SearchCriteria("lastName", "lastName", SearchCriteria.searchTypes.GROUP));
		constraints.add(new SearchCriteria("phoneNumber", "phoneNumber", SearchCriteria.searchTypes.GROUP));
		constraints.add(new SearchCriteria("email", "email", SearchCriteria.searchTypes.GROUP));
		constraints.add(new SearchCriteria("status", "status", SearchCriteria.searchTypes.GROUP));
		constraints.add(new SearchCriteria("origin", "origin", SearchCriteria.searchTypes.GROUP));
		
		// Rows are sorted by status, then first name, then last name, all ascending, before paging
		// is applied.
		constraints.add(new SearchCriteria("status", "ASC", SearchCriteria.searchTypes.ORDER_BY));
		constraints.add(new SearchCriteria("firstName", "ASC", SearchCriteria.searchTypes.ORDER_BY));
		constraints.add(new SearchCriteria("lastName", "ASC", SearchCriteria.searchTypes.ORDER_BY));

		return constraints;
	}

	@SuppressWarnings("unchecked")
	private List<SearchCriteria> getSearchConstraints() {
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
		// Aliases company and createdBy (as user) for the equality filters below. It left-joins
		// emailEvents as emailEvent so that agents with no events still match.
		constraints.add(new SearchCriteria("company", "company", SearchCriteria.searchTypes.ALIAS));
		constraints.add(new SearchCriteria("createdBy", "user", SearchCriteria.searchTypes.ALIAS));
		constraints.add(new SearchCriteria("emailEvents", "emailEvent", SearchCriteria.searchTypes.ALIAS_LEFT));
		constraints.add(new SearchCriteria("company.id", getCompanyId(), SearchCriteria.searchTypes.EQUALITY));

		// Without limitSearchResults, a non-null userId adds no filter and all agents of the
		// company are returned.
		if (getUserId() != null && isLimitSearchResults()) {
			constraints.add(new SearchCriteria("user.id", getUserId(), SearchCriteria.searchTypes.EQUALITY));
		}
		
		if(ValidationUtility.isValidString(getSearchAgent())) {
			SearchCriteria firstNameConstraint = new SearchCriteria("firstName", getSearchAgent(), SearchCriteria.searchTypes.LIKE);
			SearchCriteria lastNameConstraint = new SearchCriteria("lastName", getSearchAgent(), SearchCriteria.searchTypes.LIKE);
			SearchCriteria emailConstraint = new SearchCriteria("email", getSearchAgent(), SearchCriteria.searchTypes.LIKE);

			// Nests two OR pairs, giving (firstName LIKE term OR lastName LIKE term) OR email LIKE
			// term.
			SearchCriteria nameConstraint = new SearchCriteria("nameOr", firstNameConstraint, lastNameConstraint, SearchCriteria.searchTypes.OR);
			SearchCriteria nameEmailConstraint = new SearchCriteria("nameEmailOr", nameConstraint, emailConstraint, SearchCriteria.searchTypes.OR);

			constraints.add(nameEmailConstraint);
		}

		// agents without email events, or only those with sent ones
		constraints.add(new SearchCriteria("or", new SearchCriteria("emailEvent.id", "emailEvent.id", SearchCriteria.searchTypes.NULL),
				new SearchCriteria("emailEvent.sent", true, SearchCriteria.searchTypes.EQUALITY), SearchCriteria.searchTypes.OR));

		// The closing or-constraint is tested per joined row, so an agent whose events are all
		// unsent matches neither branch and appears in neither the results nor the count.
		return constraints;
	}

	public long getCompanyId() {
		return companyId;
	}

	public void setCompanyId(long companyId) {
		this.companyId = companyId;
	}

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public Integer getTotalResults() {
		return totalResults;
	}

	public void setTotalResults(Integer totalResults) {
		this.totalResults = totalResults;
	}

	public String getSearchAgent() {
		return searchAgent;
	}

	public void setSearchAgent(String searchAgent) {
		this.searchAgent = searchAgent;
	}

	public boolean isLimitSearchResults() {
		return limitSearchResults;
	}

	public void setLimitSearchResults(boolean limitSearchResults) {
		this.limitSearchResults = limitSearchResults;
	}
}
