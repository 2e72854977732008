/*
 * Edit form for one Logo of a flier, run by the GenericEditForm base class. The overrides give it
 * the form action path, the form name, the header, the submit label, a new persistence interface
 * and Logo as the class to edit. getPossibleElements adds a row of navigation links on top of the
 * fields the base class builds.
 */
package net.telrenor.servlets.admin.fliers;

import java.util.List;

import net.telrenor.data.pdf.Logo;
import net.rws.common.data.PersistenceInterface;
import net.rws.common.html.Element;
import net.rws.common.servlets.GenericEditForm;

import org.apache.log4j.Logger;

public class EditFlierLogo extends GenericEditForm {
	
	private static final long serialVersionUID = -5715480201138115131L;
	
	private static Logger log = Logger.getLogger(EditFlierLogo.class);
	
	public static final String FORM_ACTION = "/isg/admin/fliers/EditFlierLogo";
	
	public static final String FORM_NAME = "EditFlierLogo";
	
	public static final String HEADER = "Edit Flier Logo";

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
	protected String getSubmitLabel() {

		return "Edit Logo";
	}

	@Override
	protected PersistenceInterface getPersistenceInterface() {

		return new net.telrenor.data.export.PersistenceInterface();
	}

	@Override
	protected Class getDesignatedClass() {

		return Logo.class;
	}

	/**
	 * Expects inputConditions to be an Object array with the edited Logo at index 3. A different
	 * layout throws ClassCastException or ArrayIndexOutOfBoundsException. Both links use the id of
	 * the logo's flyer info, so id 42 gives EditFlierInfo?id=42 and GetFlier?id=42.
	 */
	@Override
	protected List<Element> getPossibleElements(Object inputConditions) {

		List<Element> elements = super.getPossibleElements(inputConditions);
		
		Object[] conditionsArray = (Object[]) inputConditions;
		
		Logo logo = (Logo) conditionsArray[3];
		
		Element backLink = new Element("<a href=\"/isg/admin/fliers/EditFlierInfo?id=" + logo.getFlyerInfo().getId() + "\">Back to Edit Flier Info</a>&nbsp;-&nbsp" +
				"<a href=\"/isg/employees/GetFlier?id=" + logo.getFlyerInfo().getId()
				+ "\">View</a>");
		// Inserting at index 0 puts the links above every element the base class produced.
		elements.add(0, backLink);
		
		return elements;
	}

}
