/*
 * Serves the consumer preferences page to technicians by pointing the inherited servlet at the
 * technicians' view template.
 */
package net.telrenor.servlets.technicians;

public class ConsumerPrefs extends net.telrenor.servlets.inspectors.recallchek.ConsumerPrefs {
	private static final long serialVersionUID = -7967275475613090774L;
	private static final String JSP = "/isg/technicians/ConsumerPrefs.fjsp";

	@Override
	protected String getJsp() {
		return JSP;
	}
}
