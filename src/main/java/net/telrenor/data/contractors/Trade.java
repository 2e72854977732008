/*
 * Persists a trade that contractors are listed under; only its generated id is mapped, and it
 * reads 0 until saved.
 */
package net.telrenor.data.contractors;

import java.io.Serializable;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

/**
 * A trade contractors are listed under (contractorsettings_trade).
 */
@Entity
public class Trade implements Serializable {

	private static final long serialVersionUID = 3932487157892923842L;

	@Id @GeneratedValue
	private long id;

	public long getId() {
		return id;
	}
}
