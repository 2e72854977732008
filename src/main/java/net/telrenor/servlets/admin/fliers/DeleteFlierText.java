/*
 * Deletes a Text record through GenericDeleteObject. The superclass performs the deletion, and
 * this subclass only names the action path, the persistence interface, the record class and the
 * submit label.
 */
package net.telrenor.servlets.admin.fliers;

import net.telrenor.data.pdf.Text;
import net.rws.common.data.PersistenceInterface;
import net.rws.common.servlets.GenericDeleteObject;

import org.apache.log4j.Logger;

public class DeleteFlierText extends GenericDeleteObject {

	private static final long serialVersionUID = -5715480201138115131L;
	
	private static Logger log = Logger.getLogger(DeleteFlierText.class);

	public static final String FORM_ACTION = "/isg/admin/fliers/DeleteFlierText";

	@Override
	protected String getFormAction() {
		return FORM_ACTION;
	}

	@Override
	protected String getSubmitLabel() {
		return "Edit Text";
	}

	@Override
	protected PersistenceInterface getPersistenceInterface() {
		return new net.telrenor.data.export.PersistenceInterface();
	}

	@Override
	protected Class getDesignatedClass() {
		// Text is the type that the superclass looks up and removes by id.
		return Text.class;
	}
	
	
}
