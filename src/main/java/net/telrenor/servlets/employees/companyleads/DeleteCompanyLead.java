/*
 * Wires the generic delete servlet to CompanyLead records. It supplies the action, form name,
 * header and submit label, and a new "recalls" PersistenceInterface on each call, and
 * GenericDeleteObject does the deletion.
 */
package net.telrenor.servlets.employees.companyleads;

import net.telrenor.data.company.CompanyLead;
import net.rws.common.data.PersistenceInterface;
import net.rws.common.servlets.GenericDeleteObject;

public class DeleteCompanyLead extends GenericDeleteObject {

  /** Serial Version UID. */
	private static final long serialVersionUID = 5321637859092865695L;
	
	/** Form Action. */
	public static final String FORM_ACTION = "/isg/employees/companyleads/DeleteCompanyLead";
	
	/** Form Name. */
	public static final String FORM_NAME = "DeleteCompanyLead";
	
	/** Header. */
	public static final String HEADER = "Delete Company Lead";

	@Override
	protected String getFormAction() {
		// This is the same path that SearchCompanyLead.getDeleteAction links to with an id.
		return FORM_ACTION;
	}

	@Override
	protected String getFormName() {
		return FORM_NAME;
	}

	@Override
	protected String getHeader() {
		return HEADER;
	}

	@Override
	protected PersistenceInterface getPersistenceInterface() {
		return new PersistenceInterface("recalls");
	}

	@Override
	protected String getSubmitLabel() {
		return "Delete Company Lead";
	}

	@Override
	protected Class getDesignatedClass() {
		return CompanyLead.class;
	}

}
