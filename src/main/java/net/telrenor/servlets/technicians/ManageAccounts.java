/*
 * Serves the inspector account-management page to technicians, changing only the view template the
 * inherited servlet renders.
 */
package net.telrenor.servlets.technicians;

import net.telrenor.servlets.inspectors.recallchek.ManageInspectorAccounts;

public class ManageAccounts extends ManageInspectorAccounts {
	private static final long serialVersionUID = -5698546359626394493L;
	private static final String JSP = "/isg/technicians/ManageAccounts.fjsp";

	@Override
	protected String getJsp() {
		return JSP;
	}
}
