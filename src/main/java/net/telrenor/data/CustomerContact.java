package net.telrenor.data;

/**
 * A message sent through the Contact Us page, with the sender's name, phone numbers and email
 * addresses and the page it came from.
 */
public class CustomerContact {
	private String firstName;
	private String lastName;
	private String primaryPhone;
	private String mobilePhone;
	private String email;
	private String email2;
	private String comments;
	private String requestUrl;

	/**
	 * All fields as text, one per line, for logging a message that could not be sent.
	 */
	public String toEmailString() {
		return "Request From: " + requestUrl + "\n"
				+ "First Name: " + firstName + "\n"
				+ "Last Name: " + lastName + "\n"
				+ "Primary Phone: " + primaryPhone + "\n"
				+ "Mobile Phone: " + mobilePhone + "\n"
				+ "Email Address: " + email + "\n"
				+ "Email Address 2: " + email2 + "\n"
				+ "Comments: " + comments + "\n";
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getPrimaryPhone() {
		return primaryPhone;
	}

	public void setPrimaryPhone(String primaryPhone) {
		this.primaryPhone = primaryPhone;
	}

	public String getMobilePhone() {
		return mobilePhone;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getEmail2() {
		return email2;
	}

	public String getComments() {
		return comments;
	}

	public void setComments(String comments) {
		this.comments = comments;
	}

	public String getRequestUrl() {
		return requestUrl;
	}

	public void setRequestUrl(String requestUrl) {
		this.requestUrl = requestUrl;
	}
}
