/*
 * Pairs an email address with a type label in a serializable bean whose accessors store and return
 * values unchanged.
 */
package net.telrenor.data.integration.soap.recallchek;

import java.io.Serializable;

public class EmailPair implements Serializable {
	private static final long serialVersionUID = -1690206837483292377L;
	private String emailType;
	private String email;
	
	public EmailPair() {
		super();
	}
	
	/**
	 * Arguments come as email first and then type, the reverse of the field order.
	 */
	public EmailPair(String email, String emailType) {
		super();
		this.emailType = emailType;
		this.email = email;
	}

	public void setEmailType(String emailType) {
		this.emailType = emailType;
	}

	public String getEmailType() {
		return emailType;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getEmail() {
		return email;
	}
}
