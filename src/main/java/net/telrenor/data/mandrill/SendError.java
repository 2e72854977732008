package net.telrenor.data.mandrill;

/**
 * The error Mandrill answers a failed call with.
 */
public class SendError {

	private String status;
	private int code;
	private String name;
	private String message;

	public String getMessage() {
		return message;
	}
}
