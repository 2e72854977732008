/*
 * Serializable holder for an email template's number, kept as a String, its sample URL and an
 * enabled flag, all set by the constructor or setters. No field is derived from another.
 */
package net.telrenor.dto.metanagent;

import java.io.Serializable;

public class EmailTemplateDTO implements Serializable {
	private static final long serialVersionUID = 431386238945349670L;
	
	private String number;
	private String sampleUrl;
	private boolean enabled;
	
	public EmailTemplateDTO(String number, String sampleUrl, boolean enabled) {
		setNumber(number);
		setSampleUrl(sampleUrl);
		setEnabled(enabled);
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getSampleUrl() {
		return sampleUrl;
	}

	public void setSampleUrl(String sampleUrl) {
		this.sampleUrl = sampleUrl;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

}
