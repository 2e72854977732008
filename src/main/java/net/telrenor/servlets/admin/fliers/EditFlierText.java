/*
 * Edit form for one Text block of a flier, run by the GenericEditForm base class. The overrides
 * give it the form action path, the form name, the header, the "Update Text" label, a new
 * persistence interface and Text as the class to edit. getPossibleElements puts links back to the
 * parent flier above the base fields.
 */
package net.telrenor.servlets.admin.fliers;

import java.util.List;

import net.telrenor.data.pdf.Text;
import net.rws.common.data.PersistenceInterface;
import net.rws.common.html.Element;
import net.rws.common.servlets.GenericEditForm;

import org.apache.log4j.Logger;

public class EditFlierText extends GenericEditForm {
	
	private static final long serialVersionUID = -5715480201138115131L;
	
	private static Logger log = Logger.getLogger(EditFlierText.class);
	
	public static final String FORM_ACTION = "/isg/admin/fliers/EditFlierText";
	
	public static final String FORM_NAME = "EditFlierText";
	
	public static final String HEADER = "Edit Flier Text";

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

		return "Update Text";
	}

	@Override
	protected PersistenceInterface getPersistenceInterface() {

		return new net.telrenor.data.export.PersistenceInterface();
	}

	@Override
	protected Class getDesignatedClass() {

		return Text.class;
	}

	/**
	 * The edited Text must sit at index 3 of the inputConditions array. The links point at the
	 * flier that owns this text, found through getFlyerInfo().getId().
	 */
	@Override
	protected List<Element> getPossibleElements(Object inputConditions) {
		
		List<Element> elements = super.getPossibleElements(inputConditions);
		
		Object[] conditionsArray = (Object[]) inputConditions;
		
		Text text = (Text) conditionsArray[3];
		
		Element backLink = new Element("<a href=\"/isg/admin/fliers/EditFlierInfo?id=" + text.getFlyerInfo().getId() + "\">Back to Edit Flier Info</a>&nbsp;-&nbsp" +
				"<a href=\"/isg/employees/GetFlier?id=" + text.getFlyerInfo().getId()
				+ "\">View</a>");
		// Position 0 makes the link row the first element rendered.
		elements.add(0, backLink);
		
		return elements;
	}

}
