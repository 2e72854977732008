/*
 * Maps each row of the adtarea table to a single long zipcode, which is also the row's primary
 * key.
 */
package net.telrenor.data.alarmleads;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "adtarea")
public class ADTZipcode {

	@Id
	private long zipcode;

	public void setZipcode(long zipcode) {
		this.zipcode = zipcode;
	}

	public long getZipcode() {
		return zipcode;
	}

}
