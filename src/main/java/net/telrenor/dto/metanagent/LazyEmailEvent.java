/*
 * Supplies a PrimeFaces lazy table with one company's sent email events, one page at a time, each
 * joined to the agent it was sent to. load adds optional SQL fragments for the creating user and a
 * single agent to both a page query and a count query. Both run in one PersistenceInterface
 * session, and the count runs only while totalResults is null. Each row becomes an AgentDTO
 * wrapped in an EmailEventDTO.
 */
package net.telrenor.dto.metanagent;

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

public class LazyEmailEvent extends LazyDataModel<EmailEventDTO> {
	private static final long serialVersionUID = -9176496808094487848L;
	private static Logger log = Logger.getLogger(LazyEmailEvent.class);

	private long companyId;
	/**
	 * When null, no creator filter is added; otherwise only agents created by this user are
	 * listed.
	 */
	private Long userId;

	/**
	 * When null, events for every agent are listed; otherwise only this agent's.
	 */
	private Long emailEventAgent;

	/**
	 * Null until the first load counts the rows; afterwards the cached total is reused even if the
	 * filters above are changed, unless this is set back to null.
	 */
	private Integer totalResults = null;

	public LazyEmailEvent(long companyId, Long userId, Long emailEventAgent) {
		setCompanyId(companyId);
		setUserId(userId);
		setEmailEventAgent(emailEventAgent);
	}

	@Override
	public List<EmailEventDTO> load(int first, int pageSize, String sortField, SortOrder sortOrder,
			Map<String, FilterMeta> filters) {
		List<EmailEventDTO> events = new ArrayList<EmailEventDTO>();

		// Each fragment starts with a space so it can be appended straight after the company
		// condition: userId 7 gives " and a.createdby_id=7", and null gives an empty string.
		String userIdQuery = (getUserId() != null ? " and a.createdby_id=" + userId : "");

		String agentIdQuery = (getEmailEventAgent() != null ? " and a.id=" + getEmailEventAgent() : "");

		PersistenceInterface pi = null;
		List<Object[]> emailEvents = null;

		// The link join keeps only links with tracksopen false, and the click join repeats each
		// link per click, so links counts distinct link ids while clicks counts click rows. Group
		// by 1 to 8 names each non-aggregate column.
		String resultsQuery = "select a.id as agentid, a.firstname, a.lastname, e.id as emailid, e.email, e.eventdate, e.emailurl, e.opened, count(distinct link.id) as links, count(click.id) as clicks from emailevents e "
				+ "inner join metanagent_emailevents me on e.id=me.emailevents_id "
				+ "inner join metanagent a on a.id=me.metanagent_id "
				+ "left join emaileventlink link on link.emailevent_id=e.id and link.tracksopen is false "
				+ "left join emaileventclick click on click.link_id=link.id " + "where e.sent " + "and a.company_id="
				+ companyId + userIdQuery + agentIdQuery + " "
				+ "group by 1,2,3,4,5,6,7,8 " + "order by e.eventdate desc " + "limit " + pageSize + " " + "offset "
				+ first;

		// Appends the same user and agent fragments as the results query, so the total matches the
		// filtered rows, but omits the link and click joins so clicks do not inflate it.
		String countQuery = "select count(e.id) from emailevents e "
				+ "inner join metanagent_emailevents me on e.id=me.emailevents_id "
				+ "inner join metanagent a on a.id=me.metanagent_id " + "where e.sent " + "and a.company_id="
				+ getCompanyId() + userIdQuery + agentIdQuery;

		try {
			pi = new PersistenceInterface();
			emailEvents = pi.getSession().createSQLQuery(resultsQuery).list();

			totalResults = (totalResults == null)
					? ((BigInteger) (pi.getSession().createSQLQuery(countQuery).list().get(0))).intValue()
					: totalResults;

			setRowCount(totalResults);
		} finally {
			if (pi != null) {
				pi.close();
			}
		}

		// Array positions follow the select list: 0 to 2 are the agent id and names, 3 the email
		// id, 8 and 9 the link and click counts.
		for (Object[] emailEvent : emailEvents) {
			long agentId = ((BigInteger) emailEvent[0]).longValue();
			String firstName = (String) emailEvent[1];
			String lastName = (String) emailEvent[2];
			long emailEventId = ((BigInteger) emailEvent[3]).longValue();
			String email = (String) emailEvent[4];
			Date eventDate = (Date) emailEvent[5];
			String url = (String) emailEvent[6];
			Date opened = (Date) emailEvent[7];
			Integer links = ((BigInteger) emailEvent[8]).intValue();
			Integer clicks = ((BigInteger) emailEvent[9]).intValue();

			// The agent carries only its id, names and the event's recipient address; the other
			// fields are null and the last is 0.
			AgentDTO agent = new AgentDTO(agentId, firstName, lastName, null, email, null, null, 0);

			// This constructor sets hasTracking from links, so an event with no tracked links
			// shows hasTracking false.
			EmailEventDTO event = new EmailEventDTO(emailEventId, agent, email, eventDate, url, opened, links, clicks);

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

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public Long getEmailEventAgent() {
		return emailEventAgent;
	}

	public void setEmailEventAgent(Long emailEventAgent) {
		this.emailEventAgent = emailEventAgent;
	}

	public Integer getTotalResults() {
		return totalResults;
	}

	public void setTotalResults(Integer totalResults) {
		this.totalResults = totalResults;
	}

}
