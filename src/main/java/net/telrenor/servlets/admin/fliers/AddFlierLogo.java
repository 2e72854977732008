/*
 * Shows and processes the admin form that adds a Logo to an existing NewFlyerInfo. A GET takes the
 * parent id from the "id" parameter, puts it in a hidden flyerInfoId field and renders the form.
 * The POST reads that hidden field back, validates the input, loads the parent record, builds the
 * Logo from the submitted values, links it to the parent and saves it. Both handlers pack the
 * request, the Logo class and the parent id into an inputConditions array. getPossibleElements
 * reads the id from index 2 of that array to build a back link to EditFlierInfo.
 */
package net.telrenor.servlets.admin.fliers;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.telrenor.data.pdf.Logo;
import net.telrenor.data.pdf.NewFlyerInfo;
import net.rws.common.data.DBObject;
import net.rws.common.data.PersistenceInterface;
import net.rws.common.html.Element;
import net.rws.common.html.Hidden;
import net.rws.common.html.Input;
import net.rws.common.servlets.GenericAddForm;
import net.rws.common.util.DatabaseRoutines;

import org.apache.log4j.Logger;

public class AddFlierLogo extends GenericAddForm {

	private static final long serialVersionUID = -5715480201138115131L;
	
	private static Logger log = Logger.getLogger(AddFlierLogo.class);
	
	private static final String FLYER_INFO_ID = "flyerInfoId";

	public static final String FORM_ACTION = "/isg/admin/fliers/AddFlierLogo";

	public static final String FORM_NAME = "AddFlierLogo";
	
	public static final String HEADER = "Add Flier Logo";

	@Override
	protected String getFormAction() {
		return FORM_ACTION;
	}

	@Override
	protected String getFormName() {
		return FORM_NAME;
	}

	@Override
	protected String getHeader() {
		return HEADER;
	}
	
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		log.info(this.getDesignatedClass() + " Get by " + request.getRemoteUser());

		// A missing or non-numeric id makes Long.parseLong throw NumberFormatException before
		// anything is rendered.
		long id = Long.parseLong(request.getParameter("id"));
		Object inputConditions =  new Object[] { request, getDesignatedClass(), id };
		
        Map<String, Object> values = new HashMap<String, Object>();
		// Prefills the hidden field so that the later POST knows which flier the logo belongs to.
		values.put(FLYER_INFO_ID, id);

		this.setRequiredAttributes(request, inputConditions, getFormAction(), getFormName(), getHeader());
		this.setInputsAttribute(request, inputConditions);
		this.setValuesAttribute(request, values);
		request.getRequestDispatcher(this.getJsp()).forward(request, response);
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        log.info(this.getDesignatedClass() + " Post by " + request.getRemoteUser());
        Map<String, String> errors = new HashMap<String, String>();
        Map<String, Object> values = this.getValuesMap(request, errors);
		// The hidden field comes back as a String. It is parsed before validation because
		// inputConditions needs the id even when validation fails.
		long flierInfoId = Long.parseLong((String)values.get(FLYER_INFO_ID));
		Object inputConditions =  new Object[] { request, getDesignatedClass(), flierInfoId };

		errors.putAll(this.validateInput(values, inputConditions));

		if (errors.size() == 0) {
			PersistenceInterface pi = null;
			try {
				pi = this.getPersistenceInterface();

				// The parent is loaded through the same persistence interface that later saves the
				// logo.
				NewFlyerInfo newFlyerInfo = DatabaseRoutines.getObjectById(pi, flierInfoId, NewFlyerInfo.class);

				DBObject formObject = this.getFormObject(this.getDesignatedClass(), values, request);
				((Logo) formObject).setFlyerInfo(newFlyerInfo);

				// Because of short-circuit evaluation, close is only attempted after a successful
				// save. The record counts as created only when both calls return true.
				if (formObject != null && pi.save(formObject) && pi.close()) {
					log.info("New record created");
					request.setAttribute("message", "*Record created " + formObject.getId());
					// On success the values are reset to just the parent id, so the redisplayed
					// form is empty but still tied to the same flier.
					values = new HashMap<String, Object>();
					values.put(FLYER_INFO_ID, flierInfoId);
				} else {
					log.error("Error saving/creating form object");
					errors.put("error", "*Error creating record");
				}
			} catch (IllegalArgumentException e) {
				log.error(e, e);
			} catch (SecurityException e) {
				log.error(e, e);
			} finally {
				// Runs on every path out of the try, including after the caught exceptions.
				if (pi != null) {
					pi.close();
				}
			}
		}

		// display form 
		request.setAttribute("error", errors);
		this.setValuesAttribute(request, values);
		this.setRequiredAttributes(request, inputConditions, getFormAction(), getFormName(), getHeader());
		this.setInputsAttribute(request, inputConditions);
		request.getRequestDispatcher(this.getJsp()).forward(request, response);
    }

	@Override
	protected String getSubmitLabel() {
		return "Add Logo";
	}

	@Override
	protected PersistenceInterface getPersistenceInterface() {
		return new net.telrenor.data.export.PersistenceInterface();
	}

	@Override
	protected Class<Logo> getDesignatedClass() {
		return Logo.class;
	}
	
    @SuppressWarnings("unchecked")
	@Override
	protected List<Element> getPossibleElements(Object inputConditions) {
		List<Element> elements = super.getPossibleElements(inputConditions);
		Hidden newFlierInfoId = new Hidden(FLYER_INFO_ID, "", true, Input.Validation.INTEGER, "", "");
		
		// Index 2 holds the parent id that doGet and doPost place there, boxed as a Long.
		long flierInfoId = (Long) ((Object[])inputConditions)[2];
		Element backLink = new Element("<a href=\"/isg/admin/fliers/EditFlierInfo?id="
				+ flierInfoId
				+ "\">Back to Edit Flier Info</a>");
		// Inserting at index 0 twice leaves the hidden field first and the back link second.
		elements.add(0, backLink);
		elements.add(0, newFlierInfoId);
		
		return elements;
	}
}
