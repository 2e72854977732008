package net.telrenor.reports;

import java.util.Date;

/**
 * The first and last date of one report period.
 */
public class DatePair {

	private Date date1;
	private Date date2;

	public DatePair(Date date1, Date date2) {
		this.date1 = date1;
		this.date2 = date2;
	}

	public Date getDate1() {
		return date1;
	}

	public Date getDate2() {
		return date2;
	}
}
