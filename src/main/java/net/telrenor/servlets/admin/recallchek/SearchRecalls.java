/*
 * Configures the generic search form for Recall records with the export persistence interface.
 * Each result links to EditRecall; getDeleteAction, getSearchClass and getEnumerationInput all
 * return null.
 */
package net.telrenor.servlets.admin.recallchek;

import net.telrenor.data.recallchek.Recall;
import net.rws.common.data.PersistenceInterface;
import net.rws.common.html.Element;
import net.rws.common.servlets.GenericSearchForm;

public class SearchRecalls extends GenericSearchForm {

	private static final long serialVersionUID = -387540033790328218L;

	public static final String HEADER = "Search Recalls";

	public static final String FORM_ACTION = "/isg/admin/recallchek/SearchRecalls";

	public static final String FORM_NAME = "SearchRecalls";

	protected Element getEnumerationInput(String name, Class clazz) {
		return null;
	}

	protected Class getDesignatedClass() {
		return Recall.class;
	}

	protected String getHeader() {
		return HEADER;
	}

	protected String getFormAction() {
		return FORM_ACTION;
	}

	protected String getFormName() {
		return FORM_NAME;
	}

	protected PersistenceInterface getPersistenceInterface() {
		return new net.telrenor.data.export.PersistenceInterface();
	}

	protected String getViewAction() {
		// Ends in "id=" so the selected record's id can be appended as the edit form's id
		// parameter.
		return EditRecall.FORM_ACTION + "?id=";
	}

	protected String getDeleteAction() {
		return null;
	}

	protected Class getSearchClass() {
		return null;
	}

}
