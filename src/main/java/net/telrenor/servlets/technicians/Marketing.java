/*
 * Serves the marketing page to technicians by pointing the inherited servlet at the technicians'
 * view template.
 */
package net.telrenor.servlets.technicians;

public class Marketing extends net.telrenor.servlets.inspectors.recallchek.Marketing {
	private static final long serialVersionUID = -3274460915490145410L;
	private static final String JSP = "/isg/technicians/Marketing.fjsp";

	@Override
	protected String getJsp() {
		return JSP;
	}
}
