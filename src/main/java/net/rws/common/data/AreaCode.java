/*
 * Persisted row linking an area code to a country, both plain unchecked text with a getter and
 * setter.
 */
package net.rws.common.data;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

/**
 * A telephone area code and the country ("US", "CA") it belongs to.
 */
@Entity
public class AreaCode implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Generated on insert and has no setter, so it reads 0 until the row is persisted.
	 */
	@Id
	@GeneratedValue
	private long id;

	private String areaCode;

	private String country;

	public long getId() {
		return id;
	}

	public String getAreaCode() {
		return areaCode;
	}

	public void setAreaCode(String areaCode) {
		this.areaCode = areaCode;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}
}
