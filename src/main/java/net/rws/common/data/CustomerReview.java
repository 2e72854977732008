package net.rws.common.data;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

/**
 * A customer's review, attached to the record it reviews. No member is used beyond its id.
 */
@Entity
public class CustomerReview implements Serializable {
	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue
	private long id;

	public long getId() {
		return id;
	}
}
