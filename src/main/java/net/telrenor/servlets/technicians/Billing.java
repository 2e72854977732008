/*
 * Serves the inspector billing page to technicians, changing only the view template the inherited
 * servlet renders.
 */
package net.telrenor.servlets.technicians;

public class Billing extends net.telrenor.servlets.inspectors.Billing {
	private static final long serialVersionUID = -8768522265216489944L;
	private static final String JSP = "/isg/technicians/Billing.fjsp";

	@Override
	protected String getJsp() {
		return JSP;
	}

}
