package net.telrenor.data.api;

/**
 * JSON reply of the public API: status, message and, after a sign-in, the token.
 */
public class APIResponse {

	private String status;
	private String message;
	private String token;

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

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}
}
