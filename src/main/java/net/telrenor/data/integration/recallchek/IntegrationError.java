/*
 * Holds an error message and an error code, and trims surrounding whitespace from each whenever it
 * is set by the constructor or a setter, so " E42 " is stored as "E42"; null stays null.
 */
package net.telrenor.data.integration.recallchek;

public class IntegrationError {

	private String error;
	private String errorCode;

	public IntegrationError() {
	}

	public IntegrationError(String error, String errorCode) {
		this.error = error != null ? error.trim()
				: null;
		this.errorCode = errorCode != null ? errorCode.trim()
				: null;
	}

	public void setError(String error) {
		this.error = error != null ? error.trim()
				: null;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode != null ? errorCode.trim()
				: null;
	}

	public String getError() {
		return this.error;
	}

	public String getErrorCode() {
		return this.errorCode;
	}
}
