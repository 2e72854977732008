/*
 * Serves the inspector property search to technicians, using the technicians' search template and
 * post path. The inherited date-range and inspector-name fields are relabelled with service and
 * technician wording.
 */
package net.telrenor.servlets.technicians;

import java.util.List;

import net.rws.common.html.Element;

public class SearchProperties extends net.telrenor.servlets.inspectors.SearchProperties {
	private static final long serialVersionUID = 7640775465271399297L;
	private static final String DEFAULT_JSP = "/isg/technicians/Search.fjsp";
	
	private static final String FORM_ACTION = "/isg/technicians/SearchProperties";

	@Override
	protected String getJsp() {
		return DEFAULT_JSP;
	}

	@Override
	protected String getFormAction() {
		return FORM_ACTION;
	}
	
	@Override
	protected List<Element> getPossibleElements(Object inputConditions) {
		// Every inherited search field is kept; only these three labels change.
		List<Element> elements = super.getPossibleElements(inputConditions);
		getElement("inspectionBeginDate", elements).setLabel("Service Begin Date");
		getElement("inspectionEndDate", elements).setLabel("Service End Date");
		getElement("inspectorName", elements).setLabel("Technician Name");
		return elements;
	}
}
