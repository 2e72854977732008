/*
 * Lazy PrimeFaces model listing sent emails tied to quote requests of one company's contractor
 * referrals, newest first, with each email's tracked link and click counts. load builds a native
 * SQL page query and a count query from the company id and the paging arguments, runs both in one
 * session, and maps each row by position into an EmailEventDTO. The count runs only while
 * totalResults is null, so it is computed once per instance unless reset.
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

public class LazyContractorQuoteRequestEmailEvent extends LazyDataModel<EmailEventDTO> {
	private static final long serialVersionUID = -9176496808094487848L;
	private static Logger log= Logger.getLogger(LazyContractorQuoteRequestEmailEvent.class);
	
	/**
	 * This is a primitive long, so it always has a value, and it is concatenated into both queries
	 * as a number.
	 */
	private long companyId;
	private Integer totalResults = null;
	
	public LazyContractorQuoteRequestEmailEvent(long companyId){
		setCompanyId(companyId);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public List<EmailEventDTO> load(int first, int pageSize, String sortField,	SortOrder sortOrder, Map<String, FilterMeta> filters) {
		
		List<EmailEventDTO> events = new ArrayList<EmailEventDTO>();
		PersistenceInterface pi = null;
		List<Object[]> emailEvents = null;
		
		// Columns 0 to 7 are grouped by position. links counts distinct links that do not track
		// opens, because the click join repeats each link row once per click, while clicks counts
		// click rows. For example, two links with 3 and 0 clicks give links 2 and clicks 3. The
		// ordering is fixed, and sortField, sortOrder and filters are not used.
		String resultsQuery = "select qr.id as referallid, c.companyname, c.contactname, e.id as emailid, e.email, e.eventdate," +
				" e.emailurl, e.opened, count(distinct link.id) as links, count(click.id) as clicks from emailevents e" +
				" inner join quoterequest_emailevents qe on e.id=qe.emailevents_id" +
				" inner join quoterequest qr on qr.id=qe.quoterequest_id" +
				" inner join contractorreferral cr on cr.id=qr.contractorreferral_id" +
				" inner join contractor c on c.id=cr.contractor_id" +
				" left join emaileventlink link on link.emailevent_id=e.id" +
				" and link.tracksopen is false" +
				" left join emaileventclick click on click.link_id=link.id" +
				" where e.sent and cr.company_id=" + getCompanyId() +
				" group by 1,2,3,4,5,6,7,8" +
				" order by e.eventdate desc" +
				" limit " + pageSize +
				" offset " + first;
		
		// This counts email rows joined to quote requests without the link and click joins, so
		// each event and request pairing counts once.
		String countQuery = "select count(e.id) from emailevents e" +
				" inner join quoterequest_emailevents qe on e.id=qe.emailevents_id" +
				" inner join quoterequest qr on qr.id=qe.quoterequest_id" +
				" inner join contractorreferral cr on cr.id=qr.contractorreferral_id" +
				" where e.sent and cr.company_id=" + getCompanyId();
		
		try {
			pi = new PersistenceInterface();
			emailEvents = (List<Object[]>) pi.getSession().createSQLQuery(resultsQuery).list();
			// The native count and id columns are read as BigInteger and narrowed to int or long.
			totalResults  = (totalResults==null)?((BigInteger) pi.getSession().createSQLQuery(countQuery).list().get(0)).intValue():totalResults;
			setRowCount(totalResults);
		} finally {
			if(pi!=null) pi.close();
		}
		
		for(Object[] emailEvent : emailEvents){
			long contractorReferralId = ((BigInteger)emailEvent[0]).longValue();
			String companyName = (String)emailEvent[1];
			String contactName = (String)emailEvent[2];
			long emailEventId = ((BigInteger)emailEvent[3]).longValue();
			String email = (String)emailEvent[4];
			Date eventDate = (Date)emailEvent[5];
			String url = (String)emailEvent[6];
			Date opened = (Date)emailEvent[7];
			Integer links = ((BigInteger)emailEvent[8]).intValue();
			Integer clicks = ((BigInteger)emailEvent[9]).intValue();
			
			// The company and contact names are joined with an HTML line break so they show on two
			// lines.
			String recipientDescription = companyName + "<br/>" + contactName;
			
			// Column 0, the quote request id, becomes the referenced object id, and the
			// description is left null.
			EmailEventDTO event = new EmailEventDTO(emailEventId, contractorReferralId, recipientDescription, email, eventDate, url, opened, links, clicks, null);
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
}
