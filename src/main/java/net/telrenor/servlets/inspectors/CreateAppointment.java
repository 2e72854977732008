/*
 * Reuses the inspector AddProperty servlet's whole GET/POST flow for creating appointments,
 * changing only the header, form name and form action. It also switches product input fields and
 * values from the restricted variants to the appointment variants. Its default release status is
 * PENDING_DATA.
 */
package net.telrenor.servlets.inspectors;

import org.apache.log4j.Logger;

import java.util.Map;

import net.telrenor.data.products.Product;
import net.telrenor.data.products.RecallChek;
import net.telrenor.servlets.employees.PropertyInputConditions;
import net.rws.common.html.Element;

public class CreateAppointment extends AddProperty {
	private static final long serialVersionUID = -7263186695276415434L;
	private static Logger log = Logger.getLogger(CreateAppointment.class);
	public static final String FORM_ACTION = "/isg/inspectors/CreateAppointment";
	private static final String FORM_NAME = "createAppointment";
	private static final String HEADER = "Create Appointment";

	protected String getHeader() {
		return HEADER;
	}

	protected String getFormName() {
		return FORM_NAME;
	}

	protected String getFormAction() {
		return FORM_ACTION;
	}

	/**
	 * These three overrides route each product through its appointment-specific fields and value
	 * mapping instead of the restricted ones used when adding a property.
	 */
	protected Map<String, Element> getProductInputFields(PropertyInputConditions inputConditions, Product product) {
		return product.getAppointmentInputFields(inputConditions);
	}

	protected Map<String, Object> getProductValues(PropertyInputConditions inputConditions, Product product) {
		return product.getValuesAppointment(inputConditions);
	}
	
	protected void setProductValues(Map<String, Object> values, PropertyInputConditions inputConditions, Product product) {
		product.setAppointmentValues(values, inputConditions);
	}
	
	protected RecallChek.ReleaseStatus getDefaultReleaseStatus() {
		return RecallChek.ReleaseStatus.PENDING_DATA;
	}
}
