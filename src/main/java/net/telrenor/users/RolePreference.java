package net.telrenor.users;

import java.io.Serializable;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

/**
 * A preference every user of a role gets unless the user has an own value under the same name.
 */
@Entity
public class RolePreference implements Serializable {

	private static final long serialVersionUID = 4082320139629370746L;

	@Id @GeneratedValue
	private long id;
	private String role;
	private String name;
	private String value;

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
