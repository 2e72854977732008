/*
 * JPA entity storing a referring company's id, an active flag and a signup date for one customer,
 * with only its generated id readable through getId.
 */
package net.telrenor.data.termite;

import java.io.Serializable;
import java.util.Date;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

/**
 * A termite protection customer, referred by a company.
 */
@Entity
public class TermiteCustomer implements Serializable {

	private static final long serialVersionUID = 53209601049361289L;

	@Id @GeneratedValue
	private long id;
	private long referringCompanyId;
	private boolean active;
	private Date signupDate;

	public long getId() {
		return id;
	}
}
