/*
 * Holds one call's phone number, optional alternate number, date and duration, and decides whether
 * two records describe the same call.
 */
package net.telrenor.util.leads;

import java.util.Date;

class CallRecord {
	private String phoneNumber;

	private String alternatePhoneNumber;

	private Date callDate;

	private int duration;

	public CallRecord(String phoneNumber, Date callDate, int duration) {
		setPhoneNumber(phoneNumber);
		setCallDate(callDate);
		setDuration(duration);
	}

	public CallRecord(String phoneNumber, String alternatePhoneNumber,
			Date callDate, int duration) {
		this(phoneNumber, callDate, duration);
		setAlternatePhoneNumber(alternatePhoneNumber);
	}

	/**
	 * Matches when the call dates are equal to the millisecond and the other record's primary
	 * number equals this record's primary or alternate number; the other record's alternate number
	 * and both durations are ignored. Example: this has 555-1000 with alternate 555-2000, the
	 * other has 555-2000 at the same instant, so it matches.
	 */
	public boolean matchesCallRecord(CallRecord callRecord) {
		boolean phoneNumberMatches = getPhoneNumber().equals(
				callRecord.getPhoneNumber());
		phoneNumberMatches = phoneNumberMatches
				|| (getAlternatePhoneNumber() != null
						&& getAlternatePhoneNumber().equals(
								callRecord.getPhoneNumber()) ? true
						: false);

		return (getCallDate().equals(callRecord.getCallDate())
				&& phoneNumberMatches ? true : false);
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public Date getCallDate() {
		return callDate;
	}

	public void setCallDate(Date callDate) {
		this.callDate = callDate;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public String getAlternatePhoneNumber() {
		return alternatePhoneNumber;
	}

	public void setAlternatePhoneNumber(String alternatePhoneNumber) {
		this.alternatePhoneNumber = alternatePhoneNumber;
	}
	
}
