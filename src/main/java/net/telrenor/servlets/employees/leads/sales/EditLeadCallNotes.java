/*
 * Edits a LeadCallNotes record with the generic edit form. Above the generated fields it adds a
 * link back to the Manage Lead page for the property the notes' lead belongs to.
 */
package net.telrenor.servlets.employees.leads.sales;

import java.util.List;

import net.telrenor.data.ResidentialProperty;
import net.telrenor.data.alarmleads.LeadCallNotes;
import net.rws.common.data.PersistenceInterface;
import net.rws.common.html.Element;
import net.rws.common.servlets.GenericEditForm;

public class EditLeadCallNotes extends GenericEditForm {


	private static final long serialVersionUID = 4095596487331611342L;
	
	public static final String FORM_ACTION = "/isg/employees/leads/sales/EditLeadCallNotes";
	private static final String FORM_NAME = "EditLeadCallNotes";
	private static final String HEADER = "Edit Notes";
	
	protected String getFormAction() {
		return FORM_ACTION;
	}

	protected String getFormName() {
		return FORM_NAME;
	}

	protected String getHeader() {
		return HEADER;
	}
	
	protected String getSubmitLabel() {
		return "Update Email";
	}

	protected Class getDesignatedClass() {
		return LeadCallNotes.class;
	}

	protected PersistenceInterface getPersistenceInterface() {
		return new net.telrenor.data.export.PersistenceInterface();
	}

	@Override
	public List<Element> getPossibleElements(Object inputConditions) {

		List<Element> elements = super.getPossibleElements(inputConditions);
		
		// Index 3 of the input-conditions array holds the object being edited; it is followed
		// through its lead to the property id used in the link.
		Object existingObject = ((Object[])inputConditions)[3];
		LeadCallNotes callNotes = (LeadCallNotes) existingObject;
		
		ResidentialProperty property = callNotes.getLead().getProperty();
			
		// Inserting at index 0 places the link before every element the parent built.
		elements.add(0, new Element("<a href=\"/isg/employees/leads/sales/ManageLead?propertyId=" + property.getId() + "\">back to Manage Lead</a>", Element.Alignment.left));
		
		return elements;
	}
}
