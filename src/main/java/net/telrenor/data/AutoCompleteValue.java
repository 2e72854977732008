package net.telrenor.data;

import java.io.Serializable;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

/**
 * A stored suggestion for one autocomplete field. field is kept as the FIELDS ordinal, which
 * PersistenceInterface.getAutoCompleteValues matches, so constants are only ever appended.
 */
@Entity
public class AutoCompleteValue implements Serializable {

	private static final long serialVersionUID = 3183132624283230765L;

	@Id @GeneratedValue
	private long id;
	private FIELDS field;
	private String value;

	public static enum FIELDS {
		NOTES, BRAND, APPLIANCE
	}

	public long getId() {
		return id;
	}

	public String getValue() {
		return value;
	}
}
