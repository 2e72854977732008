/*
 * Backs a paged PrimeFaces table of sent emails linked to one company's contractor referrals,
 * using native SQL on the persistence session. Each load runs a grouped results query for the
 * requested page, filtered by a case-insensitive prefix on the description. On the first load
 * only, it also runs a count query with the same company, sent and description conditions; that
 * count is cached in totalResults and set as the row count. Result rows are then mapped by column
 * index into EmailEventDTOs.
 */
package net.telrenor.dto.contractors;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import net.telrenor.data.export.PersistenceInterface;

import org.apache.log4j.Logger;
import org.primefaces.model.FilterMeta;
import org.primefaces.model.LazyDataModel;
import org.primefaces.model.SortOrder;

public class LazyContractorReferralEmailEvent extends LazyDataModel<EmailEventDTO> {

	private static final long serialVersionUID = -9176496808094487848L;
	private static Logger log = Logger.getLogger(LazyContractorReferralEmailEvent.class);

	/**
	 * Company id, concatenated into both queries as a number.
	 */
	private long companyId;
	/**
	 * Row count from the first load, reused by later loads until it is set back to null.
	 */
	private Integer totalResults = null;
	/**
	 * Description prefix; both queries match e.description against it with ilike, the
	 * case-insensitive LIKE of PostgreSQL.
	 */
	private String description = null;

	public LazyContractorReferralEmailEvent(long companyId, String description) {
		super();
		setCompanyId(companyId);
		setDescription(description);
	}

	/**
	 * first and pageSize become the query's offset and limit. For example, first 20 and pageSize
	 * 10 give limit 10 offset 20, which is rows 21 to 30, newest event first.
	 */
	@Override
	public List<EmailEventDTO> load(int first, int pageSize, String sortField, SortOrder sortOrder,
									Map<String, FilterMeta> filters) {
		List<EmailEventDTO> events = new ArrayList<EmailEventDTO>();
		PersistenceInterface pi = null;
		List<Object[]> emailEvents = null;

		// Columns 1 to 9 are the grouped fields, and links and clicks are counts over the left
		// joins. Because the link filter sits in the join, an event with no counted links still appears, with
		// zero counts. The index reads below follow this column order.
		String resultsQuery =
			"select cr.id as referallid, c.companyname, c.contactname, e.id as emailid, e.email, e.eventdate, "
			+ "e.emailurl, e.opened, e.description, count(distinct link.id) as links, count(click.id) as clicks from "
			+ "emailevents e inner join contractorreferral_emailevents ce on e.id=ce.emailevents_id inner join "
			+ "contractorreferral cr on cr.id=ce.contractorreferral_id inner join contractor c on c.id="
			+ "cr.contractor_id left join emaileventlink link on link.emailevent_id=e.id and link.tracksopen is false left join emaileventclick"
			+ " click on click.link_id=link.id where e.sent and cr.company_id=" + getCompanyId()
			+ " and e.description ilike :description"
			+ " group by 1,2,3,4,5,6,7,8,9 order by e.eventdate desc limit " + pageSize + " offset " + first;
		// Counts e.id over the email-to-referral join rows that meet the sent, company and
		// description conditions. It has no contractor, link or click joins and no grouping.
		String countQuery =
			"select count(e.id) from emailevents e inner join contractorreferral_emailevents ce on " +
			"e.id=ce.emailevents_id inner join contractorreferral cr on cr.id=ce.contractorreferral_id where "
			+ "e.sent and cr.company_id=" + getCompanyId() + " and e.description ilike :description";
		// description prefix pattern, bound as a query parameter
		String descriptionPattern = getDescription() + "%";

		try {
			pi = new PersistenceInterface();

			emailEvents = pi.getSession().createSQLQuery(resultsQuery).setParameter("description", descriptionPattern).list();
			// The native count comes back as a BigInteger and is narrowed with intValue.
			totalResults =
				totalResults == null ? ((BigInteger)pi.getSession().createSQLQuery(countQuery).setParameter("description", descriptionPattern).list().get(0)).intValue() : totalResults;

			this.setRowCount(totalResults);
		}
		finally {
			if(pi != null) {
				pi.close();
			}
		}

		for(Object[] emailEvent : emailEvents) {
			// Ids and counts from the native query arrive as BigInteger rather than Long, hence
			// the conversions for columns 0, 3, 9 and 10.
			long contractorReferralId = ((BigInteger)emailEvent[0]).longValue();
			String companyName = (String)emailEvent[1];
			String contactName = (String)emailEvent[2];
			long emailEventId = ((BigInteger)emailEvent[3]).longValue();
			String email = (String)emailEvent[4];
			Date eventDate = (Date)emailEvent[5];
			String url = (String)emailEvent[6];
			Date opened = (Date)emailEvent[7];
			String description = (String)emailEvent[8];
			Integer links = ((BigInteger)emailEvent[9]).intValue();
			Integer clicks = ((BigInteger)emailEvent[10]).intValue();

			// Company and contact names are joined with an HTML br tag so the recipient text spans
			// two lines. A null name appears as the text "null".
			String recipientDescription = companyName + "<br/>" + contactName;

			EmailEventDTO event =
				new EmailEventDTO(emailEventId, contractorReferralId, recipientDescription, email, eventDate, url, opened, links,
								  clicks, description);
			events.add(event);
		}

		return events;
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

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

}
