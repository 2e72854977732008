/*
 * Records a single click as a persisted row: the two-argument constructor ties the click to its
 * link and stamps the current time, while the no-argument constructor leaves both null for the
 * persistence provider to fill when loading.
 */
package net.telrenor.data;

import java.io.Serializable;
import java.util.Date;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

/**
 * One click on a tracked EmailEventLink (table emaileventclick, column link_id).
 */
@Entity
public class EmailEventClick implements Serializable {

	private static final long serialVersionUID = 3798084904960221484L;

	@Id @GeneratedValue
	private long id;
	@ManyToOne(targetEntity = EmailEventLink.class)
	private EmailEventLink link;
	private Date clickDate;

	public EmailEventClick() {
	}

	public EmailEventClick(EmailEventLink link) {
		this.link = link;
		this.clickDate = new Date();
	}

	public long getId() {
		return id;
	}
}
