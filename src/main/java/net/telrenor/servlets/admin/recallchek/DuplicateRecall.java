/*
 * Configures the generic duplicate servlet for Recall records with the export persistence
 * interface, returning the SearchRecalls form action from getJsp and no submit label.
 */
package net.telrenor.servlets.admin.recallchek;

import net.telrenor.data.recallchek.Recall;
import net.rws.common.data.PersistenceInterface;
import net.rws.common.servlets.GenericDuplicateObject;

public class DuplicateRecall extends GenericDuplicateObject {

	private static final long serialVersionUID = -6536580590689289893L;

	protected String getSubmitLabel() {
		return null;
	}

	protected PersistenceInterface getPersistenceInterface() {
		return new net.telrenor.data.export.PersistenceInterface();
	}

	protected Class getDesignatedClass() {
		return Recall.class;
	}

	protected String getJsp() {
		return SearchRecalls.FORM_ACTION;
	}

}
