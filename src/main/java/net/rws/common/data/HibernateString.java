package net.rws.common.data;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * One String held as a row, so lists of strings can be mapped as entity collections. Its table is
 * the one a native query of ManageLeadRecipientCampaign names (leadrecipientcampaign_hibernatesearchablestring).
 */
@Entity
@Table(name = "hibernatesearchablestring")
public class HibernateString implements Serializable {
	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue
	private long id;

	@Column(length = 4000)
	private String value;

	public HibernateString() {
	}

	public HibernateString(String value) {
		this.value = value;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	/** Two rows holding the same string are equal: the upload pages skip a repeated zip code by it. */
	@Override
	public boolean equals(Object other) {
		return other instanceof HibernateString && Objects.equals(value, ((HibernateString) other).value);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(value);
	}
}
