/*
 * Builds an add form for RecallTrakAdd records that accepts an uploaded spreadsheet of target area
 * zip codes alongside the fields inherited from GenericAddForm. getPossibleElements appends a
 * labeled file input to the first table of the form. On submit, getGenericFormObject builds the
 * record through the superclass and then fills its zip code list from the file's rows via
 * getTargetAreaZipcodes, which EditRecallTrakAdd also reuses.
 */
package net.telrenor.servlets.admin.recallchek;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import net.telrenor.data.recallchek.RecallTrakAdd;
import net.rws.common.ValidationUtility;
import net.rws.common.data.DBObject;
import net.rws.common.data.PersistenceInterface;
import net.rws.common.html.Element;
import net.rws.common.html.File;
import net.rws.common.html.Table;
import net.rws.common.servlets.GenericAddForm;

import org.apache.log4j.Logger;

public class AddRecallTrakAdd extends GenericAddForm {

	private static final long serialVersionUID = 7306036278303707112L;

	private static Logger log = Logger.getLogger(AddRecallTrakAdd.class);

	private static final String FORM_NAME = "AddRecallTrakAdd";

	/**
	 * Public so other code can point at this form; it resolves to
	 * /isg/admin/recallchek/AddRecallTrakAdd.
	 */
	public static final String FORM_ACTION = "/isg/admin/recallchek/"
			+ FORM_NAME;

	private static final String HEADER = "Create RecallTrak Advertisement";

	/**
	 * Name of the file input; the uploaded bytes are read from the values map under this name plus
	 * "fileBytes", and each spreadsheet row is looked up under the upper-case form of this name.
	 */
	public static final String TARGET_AREA_ZIPCODES = "targetAreaZipcodes";

	public static final int MAX_FILE_SIZE = 5000000;
		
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
		return  HEADER;
	}

	protected String getSubmitLabel() {
		return "Create Add";
	}

	protected PersistenceInterface getPersistenceInterface() {
		return new net.telrenor.data.export.PersistenceInterface();
	}

	protected Class getDesignatedClass() {
		return RecallTrakAdd.class;
	}
	
	@Override
	protected DBObject getGenericFormObject(Class clazz, Map<String, Object> values, 
										    HttpServletRequest request)
	{
		DBObject dbObject = super.getGenericFormObject(clazz, values, request);
		
		RecallTrakAdd recallTrakAdd = (RecallTrakAdd) dbObject;
		
		List<String> zipcodes = getTargetAreaZipcodes(values);
		
		// Appends to the list the new object already holds rather than replacing it.
		recallTrakAdd.getTargetAreaZipcodes().addAll(zipcodes);

		return dbObject;
	}
	

	/** Gets a list of valid target area zip codes from the values map. */
	public static List<String> getTargetAreaZipcodes(Map<String, Object> values) {

		List<String> zipcodes = new ArrayList<String>();

		String fieldName = TARGET_AREA_ZIPCODES+"fileBytes";
		byte[] file = (byte[]) values.get(fieldName);
		
		List<Map<String, String>> excelRows = getExcelRows(fieldName, file);
		
		// If getExcelRows returns null, the loop is skipped and an empty list is returned.
		if (excelRows != null) {
			for (Map<String, String> row : excelRows) {
				
				String zipcode = row.get(TARGET_AREA_ZIPCODES.toUpperCase());
				
				// Rows that fail the zip code check are logged and dropped, so a sheet of ten rows
				// with two bad codes yields eight zip codes.
				if (ValidationUtility.isValidZipcode(zipcode)) {
					log.debug("Adding zipcode " + zipcode);
					zipcodes.add(zipcode);
				}
				else {
					log.error("Invalid zipcode "+zipcode+
							"when reading value from excel for field "+
							TARGET_AREA_ZIPCODES);
				}
			}
		}
		
		return zipcodes;

	}
	
	@Override
	protected List<Element> getPossibleElements(Object inputConditions) {

		List<Element> elements = super.getPossibleElements(inputConditions);

		File zipcodesFile = new File(TARGET_AREA_ZIPCODES, "", false, "", "");
		Element fileLabel = new Element("Target Area Zipcodes");
		
		// Assumes the superclass puts the field table first; adding at size() places the label and
		// then the file input after all generic fields.
		Table elementsTable = (Table) elements.get(0);
		elementsTable.getElements().add(elementsTable.getElements().size(),
				fileLabel);
		elementsTable.getElements().add(elementsTable.getElements().size(),
				zipcodesFile);

		return elements;

	}
	
	/**
	 * Upload limit of 5,000,000, shared with the edit form through MAX_FILE_SIZE.
	 */
	protected int getMaxFileSize() {
		return MAX_FILE_SIZE;
	}

}
