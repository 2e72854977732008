/*
 * Edit form for Recall records built on GenericEditForm. getPossibleElements takes the inherited
 * elements and, for users in the recallAnalyst role, makes the record read-only: the submit button
 * is disabled and every text, text area and check box input in the field table is locked.
 */
package net.telrenor.servlets.admin.recallchek;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import net.telrenor.data.recallchek.Recall;
import net.rws.common.data.PersistenceInterface;
import net.rws.common.html.CheckBox;
import net.rws.common.html.Element;
import net.rws.common.html.Submit;
import net.rws.common.html.Table;
import net.rws.common.html.Text;
import net.rws.common.html.TextArea;
import net.rws.common.servlets.GenericEditForm;

public class EditRecall extends GenericEditForm {

	private static final long serialVersionUID = -5682502222961050816L;

	public static final String FORM_NAME = "EditRecall";

	public static final String FORM_ACTION = "/isg/admin/recallchek/"
			+ FORM_NAME;

	public static final String HEADER = "Edit Recall";

	protected String getSubmitLabel() {
		return "Update Recall";
	}

	protected PersistenceInterface getPersistenceInterface() {
		return new net.telrenor.data.export.PersistenceInterface();
	}

	protected Class getDesignatedClass() {
		return Recall.class;
	}

	protected String getHeader() {
		return HEADER;
	}

	protected String getFormAction() {
		return FORM_ACTION;
	}

	protected String getFormName() {
		return FORM_NAME;
	}

	@Override
	protected List<Element> getPossibleElements(Object inputConditions) {

		List<Element> elements = super.getPossibleElements(inputConditions);

		// Expects inputConditions as an array whose first entry is the servlet request and whose
		// second is the class.
		Object[] conditionsArray = (Object[]) inputConditions;
		HttpServletRequest request = (HttpServletRequest) conditionsArray[0];
		Class clazz = (Class) conditionsArray[1];

		// All elements in this form should be disabled if the user has the
		// recallAnalyst role
		boolean isRecallAnalyst = request.isUserInRole("recallAnalyst");

		// Relies on the superclass returning the field table at index 0 and the submit button at
		// index 1; any other layout fails these casts.
		Table table = (Table) elements.get(0);
		Submit submit = (Submit) elements.get(1);

		if (isRecallAnalyst) {
			// The submit button should be disabled
			submit.getAttributes().put("disabled", "true");

			// Every element in the table must be set to read only
			for (Element element : table.getElements()) {
				// Element types other than these three are left as they are.
				if (element instanceof Text)
					((Text) element).setReadOnly(true);
				else if (element instanceof TextArea)
					((TextArea) element).setReadOnly(true);
				else if (element instanceof CheckBox)
					((CheckBox)element).setReadOnly(true);
			}
		}

		return elements;
	}

}
