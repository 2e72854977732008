/*
 * Backs a paged PrimeFaces table of quote requests tied to one company's contractor referrals. A
 * load fetches one page of grouped, projected rows through a criteria list and collects their ids.
 * It then runs one native SQL query on the same session to get the service-category descriptions
 * for just those ids. A distinct id count with the same filters runs only while totalResults is
 * null. Rows are turned into QuoteRequestDTOs by column position, with their description lists
 * attached, before the persistence object is closed in finally.
 */
package net.telrenor.dto.contractors;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.telrenor.data.contractors.QuoteRequest;
import net.rws.common.ValidationUtility;
import net.rws.common.data.PersistenceInterface;
import net.rws.common.util.SearchCriteria;
import net.rws.common.util.SearchCriteria.searchTypes;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.primefaces.model.FilterMeta;
import org.primefaces.model.LazyDataModel;
import org.primefaces.model.SortMeta;
import org.primefaces.model.SortOrder;

public class LazyQuoteRequest extends LazyDataModel<QuoteRequestDTO> implements Serializable {

	private static final long serialVersionUID = 8871020857557482899L;
	private static Logger log = Logger.getLogger(LazyQuoteRequest.class);

	/**
	 * Company filter, compared with the id of the referral's company.
	 */
	private Long companyId;
	/**
	 * Optional status filter, applied only when ValidationUtility accepts the value.
	 */
	private String status;
	private String searchFieldValue;
	/**
	 * Row count cached from the first load; set it back to null to make the next load count again.
	 */
	private Integer totalResults = null;

	public LazyQuoteRequest(Long companyId, String status, String searchFieldValue) {
		super();
		this.setCompanyId(companyId);
		this.setStatus(status);
		this.setSearchFieldValue(searchFieldValue);
	}

	/**
	 * Drops the sort and filter maps and forwards to the five-argument load with nulls, so both
	 * entry points return the same page.
	 */
	@Override
	public List<QuoteRequestDTO> load(int first, int pageSize, Map<String, SortMeta> sortBy, Map<String, FilterMeta> filterBy) {
		return load(first, pageSize, null, null, null);
	}

	/**
	 * The steps run in a fixed order. The page query comes first because the description query
	 * needs its ids, and all queries and the conversion use pi before it is closed in finally.
	 */
	@Override
	public List<QuoteRequestDTO> load(int first, int pageSize, String sortField, SortOrder sortOrder,
										Map<String, FilterMeta> filters) {
		PersistenceInterface pi = null;
		List<SearchCriteria> constraints = getConstraintsResults();
		List<SearchCriteria> countConstraints = getConstraintsCount();
		List<Object[]> quoteRequests = null;
		List<QuoteRequestDTO> quoteRequestDTOs = null;
		List<Long> quoteRequestIds = null;
		Map<Long, List<QuoteRequestDescriptionDTO>> descriptionsByQuoteRequest = null;

		try {
			pi = new PersistenceInterface("recalls");
			quoteRequests = pi.searchClassByCriteria(QuoteRequest.class, constraints, pageSize, first);
			quoteRequestIds = getQuoteRequestIds(quoteRequests);
			descriptionsByQuoteRequest = getDescriptionsByQuoteRequest(pi, quoteRequestIds);

			// Counts distinct quote request ids under the same filters and casts the result to
			// Integer; it is skipped when totalResults is already set.
			totalResults = totalResults == null ? (Integer) pi.searchClassByCriteria(QuoteRequest.class, countConstraints).get(0) : totalResults;

			quoteRequestDTOs = convertToDTOs(quoteRequests, descriptionsByQuoteRequest);

			this.setRowCount(totalResults);
		}
		finally {
			if(pi != null) {
				pi.close();
			}
		}

		return quoteRequestDTOs;
	}

	/**
	 * Returns an empty map without querying when the page has no rows, since an empty in () list
	 * is not valid SQL. For ids [4, 9] the filter reads in (4, 9). Because rows are sorted by
	 * service category name and appended in row order, each request's list comes out alphabetical
	 * by category.
	 */
	private Map<Long, List<QuoteRequestDescriptionDTO>> getDescriptionsByQuoteRequest(PersistenceInterface pi, List<Long> quoteRequestIds) {
		Map<Long, List<QuoteRequestDescriptionDTO>> descriptionsByQuoteRequest = new HashMap<Long, List<QuoteRequestDescriptionDTO>>();
		List<Object[]> results = null;
		String query = null;

		if(quoteRequestIds.size() > 0) {
			query = "select qrd.quoterequest_id, qrd.description, s.name from quoterequestdescription qrd " +
					"inner join servicecategory s on s.id=qrd.servicecategory_id where qrd.quoterequest_id in " +
					"(" + StringUtils.join(quoteRequestIds, ", ") + ") order by s.name asc";
			// Runs on the same session as the page query; the ids are Long values joined as plain
			// numbers.
			results = pi.getSession().createSQLQuery(query).list();

			for(Object[] result : results) {
				// The native query returns the id column as BigInteger, unlike the Long that the
				// criteria projection produces.
				long quoteRequestId = ((BigInteger)result[0]).longValue();

				// The first row for an id creates its list; later rows for that id append to it.
				if(!descriptionsByQuoteRequest.containsKey(quoteRequestId)) {
					descriptionsByQuoteRequest.put(quoteRequestId, new ArrayList<QuoteRequestDescriptionDTO>());
				}

				descriptionsByQuoteRequest.get(quoteRequestId).add(new QuoteRequestDescriptionDTO((String)result[1], (String)result[2]));
			}
		}

		return descriptionsByQuoteRequest;
	}

	/**
	 * Column 0 is the id projection, which the criteria query returns as a Long.
	 */
	private List<Long> getQuoteRequestIds(List<Object[]> quoteRequests) {
		List<Long> quoteRequestIds = new ArrayList<Long>();

		for(Object[] quoteRequest : quoteRequests) {
			quoteRequestIds.add((Long)quoteRequest[0]);
		}

		return quoteRequestIds;
	}

	/**
	 * Each PROJECTION fixes an array index that convertDTO reads, from 0 for id to 17 for
	 * fulfilledBy, so entries here and there must move together. The GROUP entries repeat every
	 * projected field, so the query yields one row per distinct combination. Rows are ordered by
	 * creation date, oldest first.
	 */
	private List<SearchCriteria> getConstraintsResults() {
		List<SearchCriteria> constraints = getConstraints();

		constraints.add(new SearchCriteria("id", "id", searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("status", "status", searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("dateCreated", "dateCreated", searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("dateContacted", "dateContacted", searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("inspectionReport.id", "inspectionReport.id", searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("contactName", "contactName", searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("property.street", "property.street", searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("property.city", "property.city", searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("property.state", "property.state", searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("property.zipcode", "property.zipcode", searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("property.inspectionDate", "property.inspectionDate", searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("phoneNumber", "phoneNumber", searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("email", "email", searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("contractor.companyName", "contractor.companyName", searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("contractor.contactName", "contractor.contactName", searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("contractor.phoneNumber", "contractor.phoneNumber", searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("contractor.email", "contractor.email", searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("fulfilledBy", "fulfilledBy", searchTypes.PROJECTION));

		constraints.add(new SearchCriteria("id", "id", SearchCriteria.searchTypes.GROUP));
		constraints.add(new SearchCriteria("status", "status", SearchCriteria.searchTypes.GROUP));
		constraints.add(new SearchCriteria("dateCreated", "dateCreated", SearchCriteria.searchTypes.GROUP));
		constraints.add(new SearchCriteria("dateContacted", "dateContacted", SearchCriteria.searchTypes.GROUP));
		constraints.add(new SearchCriteria("inspectionReport.id", "inspectionReport.id", SearchCriteria.searchTypes.GROUP));
		constraints.add(new SearchCriteria("contactName", "contactName", SearchCriteria.searchTypes.GROUP));
		constraints.add(new SearchCriteria("property.street", "property.street", SearchCriteria.searchTypes.GROUP));
		constraints.add(new SearchCriteria("property.city", "property.city", SearchCriteria.searchTypes.GROUP));
		constraints.add(new SearchCriteria("property.state", "property.state", SearchCriteria.searchTypes.GROUP));
		constraints.add(new SearchCriteria("property.zipcode", "property.zipcode", SearchCriteria.searchTypes.GROUP));
		constraints.add(new SearchCriteria("property.inspectionDate", "property.inspectionDate", SearchCriteria.searchTypes.GROUP));
		constraints.add(new SearchCriteria("phoneNumber", "phoneNumber", SearchCriteria.searchTypes.GROUP));
		constraints.add(new SearchCriteria("email", "email", SearchCriteria.searchTypes.GROUP));
		constraints.add(new SearchCriteria("contractor.companyName", "contractor.companyName", SearchCriteria.searchTypes.GROUP));
		constraints.add(new SearchCriteria("contractor.contactName", "contractor.contactName", SearchCriteria.searchTypes.GROUP));
		constraints.add(new SearchCriteria("contractor.phoneNumber", "contractor.phoneNumber", SearchCriteria.searchTypes.GROUP));
		constraints.add(new SearchCriteria("contractor.email", "contractor.email", SearchCriteria.searchTypes.GROUP));
		constraints.add(new SearchCriteria("fulfilledBy", "fulfilledBy", SearchCriteria.searchTypes.GROUP));

		constraints.add(new SearchCriteria("dateCreated", "ASC", searchTypes.ORDER_BY));

		return constraints;
	}

	/**
	 * Built from a fresh base list, so it shares the filters but none of the projections, groups
	 * or ordering.
	 */
	private List<SearchCriteria> getConstraintsCount() {
		List<SearchCriteria> constraints = getConstraints();

		constraints.add(new SearchCriteria("id", "id", searchTypes.DISTINCT_COUNT));

		return constraints;
	}

	/**
	 * The aliases join the property, the referral, and the referral's company and contractor, so
	 * criteria can use company.id and the contractor.* paths. A new list is returned on each call,
	 * so the results and count lists never share entries.
	 */
	private List<SearchCriteria> getConstraints() {
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();

		constraints.add(new SearchCriteria("property", "property", searchTypes.ALIAS));
		constraints.add(new SearchCriteria("contractorReferral", "contractorReferral", searchTypes.ALIAS));
		constraints.add(new SearchCriteria("contractorReferral.company", "company", searchTypes.ALIAS));
		constraints.add(new SearchCriteria("contractorReferral.contractor", "contractor", searchTypes.ALIAS));

		constraints.add(new SearchCriteria("company.id", getCompanyId(), searchTypes.EQUALITY));

		if(ValidationUtility.isValidString(getStatus())) {
			constraints.add(new SearchCriteria("status", getStatus(), searchTypes.EQUALITY));
		}

		if(ValidationUtility.isValidString(getSearchFieldValue())) {
		}

		return constraints;
	}

	private List<QuoteRequestDTO> convertToDTOs(List<Object[]> quoteRequests,
												Map<Long, List<QuoteRequestDescriptionDTO>> descriptionsByQuoteRequest) {
		List<QuoteRequestDTO> dtos = new ArrayList<QuoteRequestDTO>();
		QuoteRequestDTO dto = null;

		// The output keeps the page's row order, with one DTO per row.
		for(Object[] quoteRequest : quoteRequests) {
			dto = convertDTO(quoteRequest, descriptionsByQuoteRequest);
			dtos.add(dto);
		}

		return dtos;
	}

	/**
	 * Copies one projected row into a DTO. Column 4 is read as a Long, so a request without an
	 * inspection report yields a null report id.
	 */
	private QuoteRequestDTO convertDTO(Object[] quoteRequest, Map<Long, List<QuoteRequestDescriptionDTO>> descriptionsByQuoteRequest) {
		long id = (Long)quoteRequest[0];
		String status = (String)quoteRequest[1];
		Date dateCreated = (Date)quoteRequest[2];
		Date dateContacted = (Date)quoteRequest[3];
		Long inspectionReportId = (Long)quoteRequest[4];
		String contactName = (String)quoteRequest[5];
		String street = (String)quoteRequest[6];
		String city = (String)quoteRequest[7];
		String state = (String)quoteRequest[8];
		String zipCode = (String)quoteRequest[9];
		Date inspectionDate = (Date)quoteRequest[10];
		String phoneNumber = (String)quoteRequest[11];
		String email = (String)quoteRequest[12];
		String companyName = (String)quoteRequest[13];
		String companyContact = (String)quoteRequest[14];
		String companyPhoneNumber = (String)quoteRequest[15];
		String companyEmail = (String)quoteRequest[16];
		String fulfilledBy = (String)quoteRequest[17];
		// A request with no description rows is absent from the map, so its quoteDescriptions ends
		// up null rather than an empty list.
		List<QuoteRequestDescriptionDTO> quoteDescriptions = descriptionsByQuoteRequest.get(id);

		// Some setters use names that differ from the columns: dateCreated goes to requestDate,
		// dateContacted to contactedDate, the inspection report id to reportId, and the
		// contractor's fields to the company setters.
		QuoteRequestDTO dto = new QuoteRequestDTO();
		dto.setCity(city);
		dto.setCompanyContact(companyContact);
		dto.setCompanyEmail(companyEmail);
		dto.setCompanyName(companyName);
		dto.setCompanyPhone(companyPhoneNumber);
		dto.setContactedDate(dateContacted);
		dto.setContactName(contactName);
		dto.setEmail(email);
		dto.setFulfilledBy(fulfilledBy);
		dto.setId(id);
		dto.setInspectionDate(inspectionDate);
		dto.setPhoneNumber(phoneNumber);
		dto.setReportId(inspectionReportId);
		dto.setRequestDate(dateCreated);
		dto.setState(state);
		dto.setStatus(status);
		dto.setStreet(street);
		dto.setZipCode(zipCode);
		dto.setQuoteDescriptions(quoteDescriptions);

		return dto;
	}

	public String getSearchFieldValue() {
		return searchFieldValue;
	}

	public void setSearchFieldValue(String searchFieldValue) {
		this.searchFieldValue = searchFieldValue;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public Long getCompanyId() {
		return companyId;
	}

	public void setCompanyId(Long companyId) {
		this.companyId = companyId;
	}

}
