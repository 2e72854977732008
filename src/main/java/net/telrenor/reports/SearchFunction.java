/*
 * Declares a per-date count over a persistence interface; its request field is always null.
 */
package net.telrenor.reports;

import java.util.Date;

import javax.servlet.http.HttpServletRequest;

import net.telrenor.data.export.PersistenceInterface;

interface SearchFunction {
	HttpServletRequest request = null;
	
	public int getCount(PersistenceInterface pi, Date date);
}
