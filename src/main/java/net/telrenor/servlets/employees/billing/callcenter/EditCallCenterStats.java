/*
 * Configures GenericEditForm to edit CallCenterStats records through a "recalls"
 * PersistenceInterface, with a fixed header and submit label.
 */
package net.telrenor.servlets.employees.billing.callcenter;

import net.telrenor.data.billing.callcenter.CallCenterStats;
import net.rws.common.data.PersistenceInterface;
import net.rws.common.servlets.GenericEditForm;

/**
 * Servlet implementation class EditCallCenterStats
 *
 */
public class EditCallCenterStats extends GenericEditForm {
	private static final long serialVersionUID = -7998815719657255152L;
	public static final String FORM_NAME = "EditCallCenterStats";
	public static final String FORM_ACTION = "/isg/employees/billing/callcenter/EditCallCenterStats";
	/**
	 * The header is built once as a constant. Its HTML link leads back to the
	 * ManageCallCenterStats search page.
	 */
	public static final String HEADER = "Edit Stats"
			+ " - "
			+ "<a href=\""
			+ "/isg/employees/billing/callcenter/ManageCallCenterStats"
			+ "\">"
			+ "Return to Search"
			+ "</a>";

	protected String getHeader() {
		return HEADER;
	}

	protected PersistenceInterface getPersistenceInterface() {
		return new PersistenceInterface("recalls");
	}

	protected String getSubmitLabel() {
		return "Update Stats";
	}

	protected Class getDesignatedClass() {
		return CallCenterStats.class;
	}
    
}
