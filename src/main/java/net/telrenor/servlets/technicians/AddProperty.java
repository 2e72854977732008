/*
 * Adapts the inspector add-property servlet for technicians. The form posts to the technicians'
 * path. The inherited field list gets service wording instead of inspection wording, and loses
 * square footage, the four agent and attorney email fields, and both notes fields.
 */
package net.telrenor.servlets.technicians;

import java.util.List;

import net.rws.common.html.Element;

public class AddProperty extends net.telrenor.servlets.inspectors.AddProperty {
	private static final long serialVersionUID = 2792672491507857368L;
	private static final String FORM_ACTION = "/isg/technicians/AddProperty";

	@Override
	protected String getFormAction() {
		return FORM_ACTION;
	}

	@Override
	protected List<Element> getPossibleElements(Object inputConditions) {
		List<Element> elements = super.getPossibleElements(inputConditions);
		// setLabel is called straight on each lookup, so these three names are expected in the
		// inherited list.
		getElement("inspectionDate", elements).setLabel("Service Date");
		getElement("inspectionStartTime", elements).setLabel("Service Start Time");
		getElement("inspectorName", elements).setLabel("Technician Name");
		removeElement("squareFootage", elements);
		removeElement("buyersAgentEmail", elements);
		removeElement("sellersAgentEmail",elements);
		removeElement("buyersAttorneyEmail", elements);
		removeElement("sellersAttorneyEmail", elements);
		removeElement("propertyNotes", elements);
		removeElement("notesTable", elements);
		return elements;
	}
}
