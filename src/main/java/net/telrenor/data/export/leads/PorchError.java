/*
 * Plain holder for the two strings a Porch error block carries: the error code and its
 * human-readable message.
 */
package net.telrenor.data.export.leads;

/**
 * The error block of a Porch reply.
 */
public class PorchError {

	private String code;
	private String message;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
