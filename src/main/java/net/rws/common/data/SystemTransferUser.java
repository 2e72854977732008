package net.rws.common.data;

import java.io.Serializable;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A one-time token that hands a signed-in user over to another system: the other system looks
 * the secret up to learn the user name and role.
 */
@Entity
public class SystemTransferUser implements Serializable {
	private static final long serialVersionUID = 1L;

	private static final SecureRandom RANDOM = new SecureRandom();

	@Id
	@GeneratedValue
	private long id;

	private String userName;

	private String userRole;

	@Column(unique = true)
	private String secret;

	@Temporal(TemporalType.TIMESTAMP)
	private Date createdDate;

	public SystemTransferUser() {
	}

	public SystemTransferUser(String userName, String userRole) {
		this.userName = userName;
		this.userRole = userRole;
		this.secret = new BigInteger(160, RANDOM).toString(32);
		this.createdDate = new Date();
	}

	public long getId() {
		return id;
	}

	public String getUserName() {
		return userName;
	}

	public String getUserRole() {
		return userRole;
	}

	public String getSecret() {
		return secret;
	}

	public Date getCreatedDate() {
		return createdDate;
	}
}
