/*
 * Serializable holder for one email event row: recipient description, address, event date, tracked
 * URL, open date, link and click counts, and ids tying it to the event and to the object it
 * concerns. The long constructor calls the short one for the display fields and then sets the id,
 * the referenced object id and the description. Used alone, the short constructor leaves both ids
 * at zero and the description null.
 */
package net.telrenor.dto.contractors;

import java.io.Serializable;
import java.util.Date;

public class EmailEventDTO implements Serializable {
	private static final long serialVersionUID = -2906509013250952315L;
	
	private long id;
	private String email;
	private Date eventDate;
	private String url;
	private Date opened;
	/**
	 * Links and clicks are boxed Integers, so they can be null when a caller passes none; the
	 * quote request email model always supplies numbers.
	 */
	private Integer links;
	private Integer clicks;
	private String recipientDescription;
	private long referencedObjectId;
	private String description;
	
	public EmailEventDTO(long id, long referencedObjectId, String recipientDescription, String email, Date eventDate, String url, Date opened, 
			Integer links, Integer clicks, String description) {
		// The delegating call must come first in a Java constructor, so the shared display fields
		// are set before the id, the referenced object id and the description.
		this(recipientDescription, email, eventDate, url, opened, links, clicks);
		setId(id);
		setReferencedObjectId(referencedObjectId);
		setDescription(description);
	}
	
	/**
	 * When this constructor is used on its own, id and referencedObjectId stay at 0 and
	 * description stays null.
	 */
	public EmailEventDTO (String recipientDescription, String email, Date eventDate, String url, Date opened, 
			Integer links, Integer clicks) {
		setRecipientDescription(recipientDescription);
		setEmail(email);
		setEventDate(eventDate);
		setUrl(url);
		setOpened(opened);
		setLinks(links);
		setClicks(clicks);
	}

	//********GETTERS AND SETTERS *******************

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
	public String getRecipientDescription() {
		return recipientDescription;
	}
	public void setRecipientDescription(String recipientDescription) {
		this.recipientDescription = recipientDescription;
	}

	public long getReferencedObjectId() {
		return referencedObjectId;
	}

	public void setReferencedObjectId(long referencedObjectId) {
		this.referencedObjectId = referencedObjectId;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

}
