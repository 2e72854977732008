/*
 * Read-only record of one field change, set once through the constructor and read through getters.
 */
package net.telrenor.dto.agents;

import java.io.Serializable;
import java.util.Date;

/**
 * One change of a field: who changed it, when, and the old and new values.
 */
public class FieldChangeEventDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private String userName;
	private String fieldName;
	/**
	 * Kept as the given Date reference; getChangeDate returns that same object, so changing it
	 * changes this event.
	 */
	private Date changeDate;
	private String oldValue;
	private String newValue;

	/**
	 * Both values are strings, so a caller must render non-text fields as text before building the
	 * event.
	 */
	public FieldChangeEventDTO(String userName, String fieldName, Date changeDate, String oldValue, String newValue) {
		this.userName = userName;
		this.fieldName = fieldName;
		this.changeDate = changeDate;
		this.oldValue = oldValue;
		this.newValue = newValue;
	}

	public String getUserName() {
		return userName;
	}

	public String getFieldName() {
		return fieldName;
	}

	public Date getChangeDate() {
		return changeDate;
	}

	public String getOldValue() {
		return oldValue;
	}

	public String getNewValue() {
		return newValue;
	}
}
