/*
 * Adapts the inspector edit-property servlet for technicians. It posts to the technicians' edit
 * path and returns to the technicians' property search. It shows the same relabelled and trimmed
 * fields as the technicians' add-property form, without square footage, agent and attorney emails
 * or notes.
 */
package net.telrenor.servlets.technicians;

import java.util.List;

import net.rws.common.html.Element;

public class EditProperty extends net.telrenor.servlets.inspectors.EditProperty {
	private static final long serialVersionUID = 9153410958646062083L;
	private static final String FORM_ACTION = "/isg/technicians/EditProperty";
	private static final String REDIRECT = "/isg/technicians/SearchProperties";

	@Override
	protected String getFormAction() {
		return FORM_ACTION;
	}

	@Override
	protected String getRedirect() {
		// Sends technicians back to their own search page instead of the inherited one.
		return REDIRECT;
	}

	@Override
	protected List<Element> getPossibleElements(Object inputConditions) {
		List<Element> elements = super.getPossibleElements(inputConditions);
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
