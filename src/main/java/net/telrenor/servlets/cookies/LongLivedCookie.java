/*
 * A cookie for the whole site path that lasts one year, optionally bound to a domain.
 */
package net.telrenor.servlets.cookies;

import javax.servlet.http.Cookie;

public class LongLivedCookie extends Cookie {

	/**
	 * 60 × 60 × 24 × 365 = 31,536,000 seconds; leap days are not counted.
	 */
	public static final int SECONDS_PER_YEAR = 60 * 60 * 24 * 365;

	public LongLivedCookie(String name, String value) {
		super(name, value);
		this.setMaxAge(SECONDS_PER_YEAR);
		this.setPath("/");
	}
	
	public LongLivedCookie(String name, String value, String domain) {
		this(name, value);
		this.setDomain(domain);
	}

}
