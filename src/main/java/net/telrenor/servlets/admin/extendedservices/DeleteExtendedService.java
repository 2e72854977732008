/*
 * Deletes an extended service through the generic delete servlet, using ExtendedService objects in
 * the "recalls" persistence store. The search page links here by appending a row's id to "?id=".
 */
package net.telrenor.servlets.admin.extendedservices;

import net.telrenor.data.extendedservices.ExtendedService;
import net.rws.common.data.PersistenceInterface;
import net.rws.common.servlets.GenericDeleteObject;

/**
 * Delete extended service form.
 */
public class DeleteExtendedService extends GenericDeleteObject {

	private static final long serialVersionUID = -2183793577111715782L;

	public static final String FORM_ACTION = "/isg/admin/extendedservices/DeleteExtendedService";

	protected PersistenceInterface getPersistenceInterface() {
		return new PersistenceInterface("recalls");
	}

	protected String getSubmitLabel() {
		return null;
	}

	protected Class getDesignatedClass() {
		return ExtendedService.class;
	}
}
