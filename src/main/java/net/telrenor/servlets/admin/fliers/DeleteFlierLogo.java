/*
 * Deletes a Logo record through GenericDeleteObject. The superclass carries out the deletion, and
 * this subclass only supplies the action path, the persistence interface and Logo as the class to
 * delete.
 */
package net.telrenor.servlets.admin.fliers;

import net.telrenor.data.pdf.Logo;
import net.rws.common.data.PersistenceInterface;
import net.rws.common.servlets.GenericDeleteObject;

import org.apache.log4j.Logger;

public class DeleteFlierLogo extends GenericDeleteObject {

	private static final long serialVersionUID = -5715480201138115131L;
	
	private static Logger log = Logger.getLogger(DeleteFlierLogo.class);

	public static final String FORM_ACTION = "/isg/admin/fliers/DeleteFlierLogo";

	@Override
	protected String getFormAction() {
		return FORM_ACTION;
	}

	@Override
	protected PersistenceInterface getPersistenceInterface() {
		return new net.telrenor.data.export.PersistenceInterface();
	}

	@Override
	protected Class getDesignatedClass() {
		// Selects the record type that the superclass looks up and removes.
		return Logo.class;
	}

	@Override
	protected String getSubmitLabel() {
		return null;
	}
	

}
