/*
 * Serves the report preferences page to technicians by pointing the inherited servlet at the
 * technicians' view template.
 */
package net.telrenor.servlets.technicians;

public class ReportPrefs extends net.telrenor.servlets.inspectors.recallchek.ReportPrefs {
	private static final long serialVersionUID = 5147482632212519491L;
	private static final String JSP = "/isg/technicians/ReportPrefs.fjsp";

	@Override
	protected String getJsp() {
		return JSP;
	}

	
}
