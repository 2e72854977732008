/*
 * Records one login as a row. The constructor stamps the time. The associated id is set afterwards
 * and stays 0 until then. Only that id has a setter, so the other fields can change only through
 * construction or Hibernate loading.
 */
package net.rws.common.data;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * One login: who, from which address, when, and the id of the account it was routed to.
 */
@Entity
public class LoginEvent implements Serializable {
	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue
	private long id;

	private String userName;

	private String remoteAddress;

	@Temporal(TemporalType.TIMESTAMP)
	private Date loginDate;

	private long associatedId;

	public LoginEvent() {
	}

	public LoginEvent(String userName, String remoteAddress) {
		this.userName = userName;
		this.remoteAddress = remoteAddress;
		// The time comes from the clock at construction, not at save.
		this.loginDate = new Date();
	}

	public long getId() {
		return id;
	}

	public String getUserName() {
		return userName;
	}

	public String getRemoteAddress() {
		return remoteAddress;
	}

	public Date getLoginDate() {
		return loginDate;
	}

	public long getAssociatedId() {
		return associatedId;
	}

	public void setAssociatedId(long associatedId) {
		this.associatedId = associatedId;
	}
}
