/*
 * Serves the inspector card-update page to technicians with their own template, and sends them on
 * to the technicians' billing page through the inherited redirect.
 */
package net.telrenor.servlets.technicians;

public class UpdateCard extends net.telrenor.servlets.inspectors.UpdateCard {
	private static final long serialVersionUID = -4693100171982452521L;
	private static final String JSP = "/isg/technicians/UpdateCard.fjsp";
	private static final String REDIRECT = "/isg/technicians/Billing";

	@Override
	protected String getJsp() {
		return JSP;
	}

	@Override
	protected String getRedirect() {
		return REDIRECT;
	}

}
