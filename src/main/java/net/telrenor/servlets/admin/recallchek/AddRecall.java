/*
 * Supplies the settings a generic add form needs to create a Recall record: the page header, the
 * submit label, the class to build and the export persistence interface that stores it.
 */
package net.telrenor.servlets.admin.recallchek;

import net.telrenor.data.recallchek.Recall;
import net.rws.common.data.PersistenceInterface;
import net.rws.common.servlets.GenericAddForm;

public class AddRecall extends GenericAddForm {

	private static final long serialVersionUID = 4248292841605850089L;

	private static final String HEADER = "Add Recall";

	protected String getSubmitLabel() {
		return "Add Recall";
	}

	@Override
	protected String getHeader() {
		return HEADER;
	}

	protected PersistenceInterface getPersistenceInterface() {
		return new net.telrenor.data.export.PersistenceInterface();
	}

	protected Class getDesignatedClass() {
		return Recall.class;
	}
}
