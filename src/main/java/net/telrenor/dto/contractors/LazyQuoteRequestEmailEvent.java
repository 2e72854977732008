/*
 * Supplies a PrimeFaces lazy table with sent quote-request emails, one page at a time. These are
 * emails of type 'Contractor Network' with either quote-request description, linked to one
 * company's properties through products. load builds two native SQL strings from companyId and the
 * requested window. It runs the page query, and on the first call only the count query, in one
 * PersistenceInterface session. It then turns each returned row into an EmailEventDTO. The total
 * is kept in totalResults and reused on later calls, so it is counted once per instance unless
 * setTotalResults(null) clears it.
 */
package net.telrenor.dto.contractors;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import net.telrenor.data.export.PersistenceInterface;
import net.rws.common.FormatUtility;

import org.apache.log4j.Logger;
import org.primefaces.model.FilterMeta;
import org.primefaces.model.LazyDataModel;
import org.primefaces.model.SortOrder;

public class LazyQuoteRequestEmailEvent extends LazyDataModel<EmailEventDTO> {
	private static final long serialVersionUID = -9176496808094487848L;
	private static Logger log = Logger.getLogger(LazyQuoteRequestEmailEvent.class);
	
	private long companyId;
	
	/**
	 * Null until load first runs the count query; after that it holds the total and stops any
	 * further counting.
	 */
	private Integer totalResults = null;

	public LazyQuoteRequestEmailEvent(long companyId) {
		setCompanyId(companyId);
	}
	
	@Override
	public List<EmailEventDTO> load(int first, int pageSize, String sortField, SortOrder sortOrder, Map<String, FilterMeta> filters) {
		List<EmailEventDTO> events = new ArrayList<EmailEventDTO>();
		PersistenceInterface pi = null;
		List<Object[]> emailEvents = null;

		// The link join keeps only links with tracksopen false, and the click join repeats each
		// link once per click. That is why links uses count(distinct link.id) while clicks counts
		// every click row. Group by 1 to 11 names each non-aggregate column. Paging comes from
		// limit and offset: first 20 and pageSize 10 return rows 21 to 30 in newest-first order.
		String resultsQuery = "select p.id as propertyid, p.firstname, p.lastname, p.street, p.city, p.inspectiondate, e.id as emailid, e.email, e.eventdate, e.emailurl, e.opened, count(distinct link.id) as links, count(click.id) as clicks from emailevents e " +
										   "inner join products_emailevents pe on e.id=pe.emailevents_id " +
										   "inner join products prod on prod.id=pe.products_id " +
										   "inner join newproperties p on p.id=prod.property " +
										   "left join emaileventlink link on link.emailevent_id=e.id and link.tracksopen is false " +
										   "left join emaileventclick click on click.link_id=link.id " +
										   "where e.emailtype='Contractor Network' " +
												"and e.description in('Quote Request', 'Insurance Quote Request') " +
												"and e.sent " +
												"and p.company=" + getCompanyId() + " " + 
												"and (link.id is null or link.tracksopen is false) " +
										   "group by 1,2,3,4,5,6,7,8,9,10,11 " +
										   "order by e.eventdate desc " +
										   "limit " + pageSize + " " +
										   "offset " + first;
	
		// Has the same joins and filters as the results query but not the link and click joins, so
		// clicks cannot multiply the rows it counts.
		String countQuery = "select count(e.id) from emailevents e " +
							"inner join products_emailevents pe on e.id=pe.emailevents_id " +
							"inner join products prod on prod.id=pe.products_id " +
							"inner join newproperties p on p.id=prod.property " +
							"where e.emailtype='Contractor Network' " +
								"and e.description in('Quote Request', 'Insurance Quote Request') " +
								"and e.sent " +
								"and p.company=" + getCompanyId(); 
		
		try {
			pi = new PersistenceInterface();
			emailEvents = pi.getSession().createSQLQuery(resultsQuery).list();
			
			// The native count's single cell is read as a BigInteger and narrowed to int.
			totalResults = (totalResults == null) ? ((BigInteger)(pi.getSession().createSQLQuery(countQuery).list().get(0))).intValue() : totalResults;
			
			setRowCount(totalResults);
		} finally {
			if(pi!=null) {
				pi.close();
			}
		}

		// Array positions follow the select list: 0 is the property id, 5 the inspection date, 6
		// the email id, 11 the link count and 12 the click count.
		for(Object[] emailEvent: emailEvents) {
			long propertyId = ((BigInteger)emailEvent[0]).longValue();
			String firstName = (String)emailEvent[1];
			String lastName = (String)emailEvent[2];
			String street = (String)emailEvent[3];
			String city = (String)emailEvent[4];
			Date inspectionDate = (Date)emailEvent[5];
			long emailEventId = ((BigInteger)emailEvent[6]).longValue();
			String email = (String)emailEvent[7];
			Date eventDate = (Date)emailEvent[8];
			String url = (String)emailEvent[9];
			Date opened = (Date)emailEvent[10];
			Integer links = ((BigInteger)emailEvent[11]).intValue();
			Integer clicks = ((BigInteger)emailEvent[12]).intValue();
			
			// Gives HTML such as first and last name, a line break, street and city, another line
			// break, then the inspection date as FormatUtility formats it; string concatenation
			// turns any null part into the text null.
			String recipientDescription = firstName + " " + lastName + "<br/>" + street + " " + city + "<br/>" + FormatUtility.getDateString(inspectionDate);
			
			// The final constructor argument is passed as null.
			EmailEventDTO event = new EmailEventDTO(emailEventId, propertyId, recipientDescription, email, eventDate, url, opened, links, clicks, null);
			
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
