/*
 * Deletes EmailProposal records through the generic delete servlet. The overridden hooks supply
 * the action path, form name, header, submit label, target class and persistence interface.
 */
package net.telrenor.servlets.employees.leads.sales;

import net.telrenor.data.alarmleads.EmailProposal;
import net.rws.common.data.PersistenceInterface;
import net.rws.common.servlets.GenericDeleteObject;

public class DeleteSalesEmails extends GenericDeleteObject {

	private static final long serialVersionUID = 6795169996159705237L;
	
	public static final String FORM_ACTION = "/isg/employees/leads/sales/DeleteSalesEmails";
	private static final String FORM_NAME = "DeleteSalesEmails";
	private static final String HEADER = "Delete Sales Emails";
	
	protected String getFormAction() {
		return FORM_ACTION;
	}

	protected String getFormName() {
		return FORM_NAME;
	}

	protected String getHeader() {
		return HEADER;
	}
	
	protected String getSubmitLabel() {
		return "Update Email";
	}

	protected Class getDesignatedClass() {
		return EmailProposal.class;
	}

	/**
	 * Returns the telrenor PersistenceInterface through the common base type the parent expects.
	 */
	protected PersistenceInterface getPersistenceInterface() {
		return new net.telrenor.data.export.PersistenceInterface();
	}

}
