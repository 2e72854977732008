package net.telrenor.data.export;

/**
 * Reply of the PriorityLab API: status "OK" and the confirmation number as message.
 */
public class APIResponse {

	private String status;
	private String message;

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
