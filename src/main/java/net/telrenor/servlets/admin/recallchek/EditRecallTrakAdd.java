/*
 * Edit form for RecallTrakAdd records that mirrors AddRecallTrakAdd: it shows the same target area
 * zip code file input and fills the form object's zip code list from the uploaded spreadsheet
 * through AddRecallTrakAdd.getTargetAreaZipcodes. mergeDBObjects copies the generic fields onto
 * the stored record first and then handles the zip code list on its own, so a save without a new
 * file keeps the existing zip codes.
 */
package net.telrenor.servlets.admin.recallchek;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import net.telrenor.data.recallchek.RecallTrakAdd;
import net.rws.common.data.DBObject;
import net.rws.common.data.PersistenceInterface;
import net.rws.common.html.Element;
import net.rws.common.html.File;
import net.rws.common.html.Table;
import net.rws.common.servlets.GenericEditForm;

public class EditRecallTrakAdd extends GenericEditForm {

	private static final long serialVersionUID = -5682502222961050816L;

	public static final String FORM_NAME = "EditRecallTrakAdd";

	public static final String FORM_ACTION = "/isg/admin/recallchek/"
			+ FORM_NAME;

	public static final String HEADER = "Edit RecallTrak Add";

	protected String getSubmitLabel() {
		return "Update RecallTrak Add";
	}

	protected PersistenceInterface getPersistenceInterface() {
		return new net.telrenor.data.export.PersistenceInterface();
	}

	protected Class getDesignatedClass() {
		return RecallTrakAdd.class;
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
	protected void mergeDBObjects(Class designatedClass,
			DBObject existingObject, DBObject formObject,
			HttpServletRequest request) {
				

		GenericEditForm.mergeGenericDBObjects(designatedClass, existingObject,
				formObject, request);
		
		// Merge the target area zipcodes individually
		RecallTrakAdd existingRTAdd = (RecallTrakAdd) existingObject;
		RecallTrakAdd formRTAdd = (RecallTrakAdd) formObject;
		// Replaces the stored list only when the upload produced at least one valid zip code; an
		// edit without a file leaves the size at 0 and the old codes untouched, while a file with
		// three valid codes replaces the whole list with those three.
		if (formRTAdd.getTargetAreaZipcodes().size() > 0) {
			existingRTAdd.getTargetAreaZipcodes().clear();
			existingRTAdd.getTargetAreaZipcodes().addAll(formRTAdd.getTargetAreaZipcodes());
		}
		
	}
	
	@Override
	protected DBObject getFormObject(Class clazz, Map<String, Object> values, HttpServletRequest request) {
		DBObject dbObject = super.getGenericFormObject(clazz, values, request);
		
		RecallTrakAdd recallTrakAdd = (RecallTrakAdd) dbObject;
		
		// Same parsing and validation as the add form, so invalid rows are dropped here too.
		List<String> zipcodes = AddRecallTrakAdd.getTargetAreaZipcodes(values);
		
		recallTrakAdd.getTargetAreaZipcodes().addAll(zipcodes);

		return dbObject;
	}

	@Override
	protected List<Element> getPossibleElements(Object inputConditions) {
	
		List<Element> elements = super.getPossibleElements(inputConditions);
	
		File zipcodesFile = new File(AddRecallTrakAdd.TARGET_AREA_ZIPCODES, "", false, "", "");
		Element fileLabel = new Element("Target Area Zipcodes");
		
		Table elementsTable = (Table) elements.get(0);
		elementsTable.getElements().add(elementsTable.getElements().size(),
				fileLabel);
		elementsTable.getElements().add(elementsTable.getElements().size(),
				zipcodesFile);
	
		return elements;
	
	}

	/**
	 * Uses the add form's upload limit of 5,000,000.
	 */
	protected int getMaxFileSize() {
		return AddRecallTrakAdd.MAX_FILE_SIZE;
	}

}
