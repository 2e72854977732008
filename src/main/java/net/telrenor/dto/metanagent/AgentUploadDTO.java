/*
 * Holds one uploaded row and whether to import it. The import flag starts as the inverse of having
 * an error, and after that it changes only through setImportRecord.
 */
package net.telrenor.dto.metanagent;

import java.io.Serializable;

/**
 * One row of an uploaded agent list with its validation error. Rows without an error are marked
 * for import.
 */
public class AgentUploadDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private String firstName;
	private String lastName;
	private String email;
	private String phoneNumber;
	private String error;
	private boolean importRecord;

	public AgentUploadDTO(String firstName, String lastName, String email, String phoneNumber, String error) {
		this.firstName = firstName;
		this.lastName = lastName;
		this.email = email;
		this.phoneNumber = phoneNumber;
		this.error = error;
		// A null error means the row passed, so it starts marked for import; any non-null error,
		// even an empty one, leaves it unmarked.
		this.importRecord = error == null;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public String getEmail() {
		return email;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	/**
	 * Leaves importRecord as it was, so setting an error here does not unmark the row.
	 */
	public void setError(String error) {
		this.error = error;
	}

	public boolean isImportRecord() {
		return importRecord;
	}

	public void setImportRecord(boolean importRecord) {
		this.importRecord = importRecord;
	}

	public String getError() {
		return error;
	}
}
