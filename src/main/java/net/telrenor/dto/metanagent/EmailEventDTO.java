/*
 * Serializable row for one sent email event, holding the agent it went to, address, send date,
 * URL, open date and link and click counts. hasTracking is derived once, in the constructor, from
 * the link count. id is set only through the longer constructor or setId.
 */
package net.telrenor.dto.metanagent;

import java.io.Serializable;
import java.util.Date;

public class EmailEventDTO implements Serializable {
	private static final long serialVersionUID = -2906509013250952315L;

	private long id;
	private AgentDTO agent;
	private String email;
	private Date eventDate;
	private String url;
	private Date opened;
	private Integer links;
	private Integer clicks;
	/**
	 * True when the event had at least one tracked link at construction time; setLinks does not
	 * update it.
	 */
	private boolean hasTracking;
	
	public EmailEventDTO(AgentDTO agentDTO, String email, Date eventDate, String url, Date opened, Integer links, Integer clicks) {
		setAgent(agentDTO);
		setEmail(email);
		setEventDate(eventDate);
		setUrl(url);
		setOpened(opened);
		setLinks(links);
		setClicks(clicks);
		// Needs links to be non-null, since unboxing a null Integer throws NullPointerException;
		// links 0 gives false and links 3 gives true.
		setHasTracking(getLinks().intValue() > 0);
	}
	
	/**
	 * Delegates to the seven-argument constructor first and then assigns id, so the shorter
	 * constructor leaves id at 0.
	 */
	public EmailEventDTO(long id, AgentDTO agentDTO, String email, Date eventDate, String url, Date opened, Integer links, Integer clicks) {
		this(agentDTO, email, eventDate, url, opened, links, clicks);
		setId(id);
	}

	public AgentDTO getAgent() {
		return agent;
	}

	public void setAgent(AgentDTO agent) {
		this.agent = agent;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public Date getEventDate() {
		return eventDate;
	}

	public void setEventDate(Date eventDate) {
		this.eventDate = eventDate;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public Date getOpened() {
		return opened;
	}

	public void setOpened(Date opened) {
		this.opened = opened;
	}

	public Integer getLinks() {
		return links;
	}

	public void setLinks(Integer links) {
		this.links = links;
	}

	public Integer getClicks() {
		return clicks;
	}

	public void setClicks(Integer clicks) {
		this.clicks = clicks;
	}

	public boolean isHasTracking() {
		return hasTracking;
	}

	public void setHasTracking(boolean hasTracking) {
		this.hasTracking = hasTracking;
	}
	
}
