/*
 * Reuses the EditProperty form as a sales view of a lead. It drops the property notes parts and
 * the final element the parent builds, then ends with a single "Update Lead" button in a table.
 * Product fields, values and saving go through each product's lead-sales methods, and the products
 * table comes from CreateCallEvent. After a save the user is sent back to this same page for the
 * property.
 */
package net.telrenor.servlets.employees.leads.sales;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.telrenor.data.products.Product;
import net.telrenor.servlets.employees.EditProperty;
import net.telrenor.servlets.employees.PropertyInputConditions;
import net.rws.common.html.Element;
import net.rws.common.html.Submit;
import net.rws.common.html.Table;

import org.apache.log4j.Logger;

public class ManageLead extends EditProperty {

	private static Logger log = Logger.getLogger(ManageLead.class);
	private static final long serialVersionUID = 5296302021762244468L;
	private static final String HEADER = "ManageLead";
	public static final String FORM_ACTION = "/isg/employees/leads/sales/ManageLead";
	public static final String FORM_NAME = "ManageLeadForm";
	
	@Override
	protected String getHeader() {
		return HEADER;
	}
	
    @Override
    protected List<Element> getPossibleElements(Object inputConditions) {
    	
    	List<Element> elements = super.getPossibleElements(inputConditions);
    	List<Element> submitTableElements = new ArrayList<Element>();
    	Submit saveSubmit = new Submit("update", "Update Lead");
 	
    	
    	// Both notes elements are removed by name, so this step depends on the names the parent
    	// gives them.
    	removeElement("propertyNotes", elements);
    	removeElement("notesTable", elements);

    	// The last element the parent built is dropped and replaced by the button table added
    	// below.
    	elements.remove(elements.size() - 1);
    	
    	submitTableElements.add(saveSubmit);
    	
    	// line up the buttons
    	Table submitTable = new Table(submitTableElements, submitTableElements.size());
    	elements.add(submitTable);

        return elements;
     }

	@Override
	protected String getFormName() {
		return FORM_NAME;
	}
	
	@Override
	protected Table getProductsTable(PropertyInputConditions propertyInputConditions) {
		
		// The product list is built by the static CreateCallEvent helper from the selected
		// products.
		return CreateCallEvent.getProductsTable(propertyInputConditions.getSelectedProducts());
	}

	@Override
	protected Map<String, Element> getProductInputFields(
			PropertyInputConditions inputConditions, Product product) {
		// This method and the next two switch every product hook to its lead-sales variant, so the
		// fields shown, the values loaded and the values saved stay consistent.
		return product.getLeadSalesInputFields(inputConditions);
	}
	
	@Override
	protected Map<String, Object> getProductValues(
			PropertyInputConditions inputConditions, Product product) {
		return product.getLeadSalesValues(inputConditions);
	}
	
	@Override
	protected void setProductValues(Map<String, Object> values,
			PropertyInputConditions inputConditions, Product product) {
		product.setLeadSalesValues(values, inputConditions);
	}

	/**
	 * The lead form draws no appliance fields, so AddProperty's "at least one appliance" rule
	 * is left out.
	 */
	@Override
	protected Map<String, String> validateRecallChekInput(Map<String, Object> values, PropertyInputConditions inputConditions) {
		Map<String, String> errors = super.validateRecallChekInput(values, inputConditions);
		errors.remove("appliance");
		return errors;
	}

	@Override
	protected String getFormAction() {
		return FORM_ACTION;
	}

	@Override
	protected void redirect(HttpServletResponse response,
			HttpServletRequest request, long propertyId) throws IOException, ServletException {
			request.setAttribute("message", "Lead Updated");
			// The redirect returns to ManageLead with the same propertyId, so the page reloads the
			// saved lead.
			response.sendRedirect(FORM_ACTION + "?propertyId=" + propertyId);
		
	}
}
