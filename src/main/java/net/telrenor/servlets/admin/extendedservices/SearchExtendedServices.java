/*
 * Search and results page for extended services, built entirely from hooks of the generic search
 * form. Each result links to EditExtendedService and DeleteExtendedService by appending its id to
 * the "?id=" actions returned here, and the header links to the create form. It supplies no
 * enumeration inputs, no separate search class and empty initial values.
 */
package net.telrenor.servlets.admin.extendedservices;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import net.telrenor.data.extendedservices.ExtendedService;
import net.rws.common.data.PersistenceInterface;
import net.rws.common.html.Element;
import net.rws.common.servlets.GenericSearchForm;

/**
 * Perform the search and list results for extended services.
 */
public class SearchExtendedServices extends GenericSearchForm {

	private static final long serialVersionUID = -6040268497850168076L;

	private static final String FORM_ACTION = "/isg/admin/extendedservices/SearchExtendedService";
	private static final String FORM_NAME = "SearchExtendedService";
	/**
	 * The header holds raw HTML, so the create link renders as markup.
	 */
	private static final String HEADER = "Extended Services - <a href=\"" + CreateExtendedService.FORM_ACTION + "\">Create Extended Service</a>";

	protected PersistenceInterface getPersistenceInterface() {
		return new PersistenceInterface("recalls");
	}

	protected Element getEnumerationInput(String name, Class clazz) {
		return null;
	}

	protected String getViewAction() {
		return EditExtendedService.FORM_ACTION + "?id=";
	}

	protected String getDeleteAction() {
		return DeleteExtendedService.FORM_ACTION + "?id=";
	}

	protected Class getSearchClass() {
		return null;
	}

	protected Class getDesignatedClass() {
		return ExtendedService.class;
	}

	protected Map<String, Object> getInitialValues(HttpServletRequest request) {
		return new HashMap<String, Object>();
	}

	protected String getHeader() {
		return HEADER;
	}

	protected String getFormName() {
		return FORM_NAME;
	}

	protected String getFormAction() {
		return FORM_ACTION;
	}
}
