/*
 * Builds the technicians' appointment form on top of their add-property form, with its own header,
 * form name and post path. Product-specific fields and values are read and written through each
 * product's appointment methods. Appointments created here default to the pending-data release
 * status.
 */
package net.telrenor.servlets.technicians;

import org.apache.log4j.Logger;

import java.util.List;
import java.util.Map;

import net.telrenor.data.products.Product;
import net.telrenor.data.products.RecallChek;
import net.telrenor.servlets.employees.PropertyInputConditions;
import net.rws.common.html.Element;

public class CreateAppointment extends AddProperty {
	private static final long serialVersionUID = -7263186695276415434L;
	private static Logger log = Logger.getLogger(CreateAppointment.class);
	private static final String FORM_ACTION = "/isg/technicians/CreateAppointment";
	private static final String FORM_NAME = "createAppointment";
	private static final String HEADER = "Create Appointment";

	@Override
	protected String getHeader() {
		return HEADER;
	}

	@Override
	protected String getFormName() {
		return FORM_NAME;
	}

	@Override
	protected String getFormAction() {
		return FORM_ACTION;
	}

	@Override
	protected Map<String, Element> getProductInputFields(PropertyInputConditions inputConditions, Product product) {
		return product.getAppointmentInputFields(inputConditions);
	}

	@Override
	protected Map<String, Object> getProductValues(PropertyInputConditions inputConditions, Product product) {
		return product.getValuesAppointment(inputConditions);
	}

	@Override
	protected void setProductValues(Map<String, Object> values, PropertyInputConditions inputConditions, Product product) {
		product.setAppointmentValues(values, inputConditions);
	}
	
	@Override
	protected List<Element> getPossibleElements(Object inputConditions) {
		// The list comes from the technicians' AddProperty, which has already dropped
		// propertyNotes and notesTable as well, so the appointment form has no notes fields even
		// though they are not removed here.
		List<Element> elements = super.getPossibleElements(inputConditions);
		getElement("inspectionDate", elements).setLabel("Service Date");	
		getElement("inspectionStartTime", elements).setLabel("Service Start Time");
		getElement("inspectorName", elements).setLabel("Technician Name");
		removeElement("squareFootage", elements);
		removeElement("buyersAgentEmail", elements);
		removeElement("sellersAgentEmail", elements);
		removeElement("buyersAttorneyEmail", elements);
		removeElement("sellersAttorneyEmail", elements);
		return elements;
	}

	@Override
	protected RecallChek.ReleaseStatus getDefaultReleaseStatus() {
		// Overrides the inherited default release status for appointments created through this
		// form.
		return RecallChek.ReleaseStatus.PENDING_DATA;
	}
}
