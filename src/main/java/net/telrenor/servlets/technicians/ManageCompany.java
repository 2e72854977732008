/*
 * Serves the inspector company-management page to technicians, switching both the view template
 * and the form's post path to the technicians' paths.
 */
package net.telrenor.servlets.technicians;

public class ManageCompany extends net.telrenor.servlets.inspectors.ManageCompany {
	private static final long serialVersionUID = 7975184454738928106L;
	private static final String JSP = "/isg/technicians/ManageCompany.fjsp";
	private static final String FORM_ACTION = "/isg/technicians/ManageCompany";

	@Override
	protected String getJsp() {
		return JSP;
	}

	@Override
	protected String getFormAction() {
		return FORM_ACTION;
	}
	
}
