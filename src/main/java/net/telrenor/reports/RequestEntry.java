package net.telrenor.reports;

/**
 * How often one user requested one page with one method, read from the server logs. A new entry
 * counts its first request.
 */
public class RequestEntry {

	private String url;
	private String method;
	private String userName;
	private String userRole;
	private String firstName;
	private String lastName;
	private int count;

	public RequestEntry(String url, String method, String userName, String userRole, String firstName, String lastName) {
		this.url = url;
		this.method = method;
		this.userName = userName;
		this.userRole = userRole;
		this.firstName = firstName;
		this.lastName = lastName;
		this.count = 1;
	}

	public String getUrl() {
		return url;
	}

	public String getMethod() {
		return method;
	}

	public String getUserName() {
		return userName;
	}

	public String getUserRole() {
		return userRole;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}
}
