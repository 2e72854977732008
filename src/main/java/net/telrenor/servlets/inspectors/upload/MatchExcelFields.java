/*
 * Lets a company match the column headers of its uploaded spreadsheet to property fields before
 * the import runs. GET starts from the company's saved mapping, keeping only entries whose column
 * exists in this file. POST builds the mapping from the submitted selects. Both check the same
 * session packet as the finalize step and share one handler. A complete mapping replaces the
 * company's stored mapping and redirects to the finalize servlet; an incomplete one re-renders the
 * form with one select per field and the error messages.
 */
package net.telrenor.servlets.inspectors.upload;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jxl.read.biff.BiffException;

import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.export.PersistenceInterface;
import net.rws.common.FormatUtility;
import net.rws.common.html.Element;
import net.rws.common.html.Select;
import net.rws.common.html.Submit;
import net.rws.common.servlets.GenericForm;
import net.rws.common.util.DatabaseRoutines;
import net.rws.common.util.GenericExcelReader;

import org.apache.log4j.Logger;

public class MatchExcelFields extends GenericForm {

	private static final long serialVersionUID = -38733549627172876L;

	private static Logger log = Logger.getLogger(MatchExcelFields.class); 
	private static final String FORM_NAME = "MatchExcelFields";
	private static final String HEADER = "Match Excel Fields";
	
	/**
	 * Always required; the location and name fields are required in pairs or alternatives, which
	 * validateFieldMapping checks separately.
	 */
	private static final String[] requiredFields = {"inspectionDate", "address", "clientPhoneNumber"};
	/**
	 * The order of this array is the order of the selects on the form, and only these keys are
	 * read from a posted form.
	 */
	private static final String[] allFields = {"inspectionDate", "clientPhoneNumber", "clientEmail",
		"address", "city", "state", "zipcode", "clientFirstName", "clientLastName", "clientsName",
		"alternateClientPhoneNumber", "inspectorName"};
	
	@Override
	public void doGet(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {

		HttpSession session= request.getSession();
		PersistenceInterface pi = null;
		BillableGroup company = null;
		
		Object[] excelUploadPacket = session.getAttribute(InspectorUploadConstants.EXCEL_UPLOAD_FILE_PACKET) != null ?
							(Object[])session.getAttribute(InspectorUploadConstants.EXCEL_UPLOAD_FILE_PACKET) : null;
		long companyId = (Long)session.getAttribute("companyId");
		
		long packetCompanyId = excelUploadPacket != null ? (Long)excelUploadPacket[0] : 0L;
		byte[] excelFile = excelUploadPacket != null ? (byte[])excelUploadPacket[1] : null;
		Map<String, String> errors = null;
		Map<String, Object> values = null;
		
		//security, ensure that the packet and the user credentials are ok
		if(excelUploadPacket == null || companyId != packetCompanyId){
			response.sendRedirect(InspectorUploadConstants.UPLOAD_PROPERTIES_EXCEL_FORM_ACTION);
			return;
		}
		
		//get company
		try{
			pi = new PersistenceInterface();
			company = DatabaseRoutines.getObjectById(pi, companyId, BillableGroup.class);

			List<String> headers = getExcelFileHeaders(excelFile);
			Map<String, String> fieldMapping = getMatchedExcelFields(company.getCompanyPreferences().getExcelUploadFieldMapping(), headers);
			
			errors = validateFieldMapping(fieldMapping, requiredFields);
			
			handleFieldMappingRequest(errors, fieldMapping, company, values, headers, request, response);
			
		}finally{
			if(pi != null){
				pi.close();
			}
		}
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		HttpSession session= request.getSession();
		PersistenceInterface pi = null;
		BillableGroup company = null;
		
		Object[] excelUploadPacket = session.getAttribute(InspectorUploadConstants.EXCEL_UPLOAD_FILE_PACKET) != null ?
							(Object[])session.getAttribute(InspectorUploadConstants.EXCEL_UPLOAD_FILE_PACKET) : null;
		long companyId = (Long)session.getAttribute("companyId");
		
		long packetCompanyId = excelUploadPacket != null ? (Long)excelUploadPacket[0] : 0L;
		byte[] excelFile = excelUploadPacket != null ? (byte[])excelUploadPacket[1] : null;
		Map<String, String> errors = new HashMap<String, String>();
		
		// Values are read before the packet check, but they are used only after it passes.
		Map<String, Object> values = getValuesMap(request, errors);
		
		//security, ensure that the packet and the user credentials are ok
		if(excelUploadPacket == null || companyId != packetCompanyId){
			response.sendRedirect(InspectorUploadConstants.UPLOAD_PROPERTIES_EXCEL_FORM_ACTION);
			return;
		}
		
		//get company
		try{
			pi = new PersistenceInterface();
			company = DatabaseRoutines.getObjectById(pi, companyId, BillableGroup.class);

			List<String> headers = getExcelFileHeaders(excelFile);
			Map<String, String> fieldMapping = getMatchedExcelFieldsFromFormValues(values, headers);
			
			errors = validateFieldMapping(fieldMapping, requiredFields);
			
			handleFieldMappingRequest(errors, fieldMapping, company, values, headers, request, response);
			
		}finally{
			if(pi != null){
				pi.close();
			}
		}
	}

	private void handleFieldMappingRequest(Map<String, String> errors, Map<String, String> fieldMapping,
			BillableGroup company, Map<String, Object> values, List<String> headers, HttpServletRequest request, 
			HttpServletResponse response) throws IOException, ServletException {

		errors = validateFieldMapping(fieldMapping, requiredFields);
		
		// The stored mapping is cleared before the new entries are added, so fields left out of
		// the new mapping do not keep old columns.
		if(errors.size() == 0){
			
			company.getCompanyPreferences().getExcelUploadFieldMapping().clear();
			company.getCompanyPreferences().getExcelUploadFieldMapping().putAll(fieldMapping);
			
			response.sendRedirect(InspectorUploadConstants.FINALIZE_PROPERTIES_EXCEL_FORM_ACTION);
			
		}else{
			
			// getPossibleElements expects the field names at index 0 and the header list at index
			// 1.
			Object[] inputConditions = {allFields, headers};
			
			// The current mapping pre-selects each field's column when the form is shown again.
			values = getFormValues(null, fieldMapping, request);
			
			setValuesAttribute(request, values);
			request.setAttribute("error", errors);
			setInputsAttribute(request, inputConditions);
			setRequiredAttributes(request, inputConditions, InspectorUploadConstants.MATCH_EXCEL_FIELDS_FORM_ACTION, FORM_NAME, HEADER);
			request.getRequestDispatcher("/GenericForm.fjsp").forward(request, response);
		}
	}

	@Override
	protected Map<String, Object> getFormValues(Class clazz, Object object, HttpServletRequest request) {

		Map<String, String> fieldMapping = (Map<String, String>)object;
		Map<String, Object> values = new HashMap<String, Object>();
		
		for(Map.Entry<String, String> fieldMappingEntry : fieldMapping.entrySet()){
			values.put(fieldMappingEntry.getKey(), fieldMappingEntry.getValue());
		}
		
		return values;
	}
	
	@Override
	protected List<Element> getPossibleElements(Object inputConditions) {
		
		List<Element> elements = new ArrayList<Element>();
		Object[] conditionsArray = (Object[])inputConditions;
		String[] availableFields = (String[])conditionsArray[0];//all the fields that should be matched with the headers
		List<String> headers = (List<String>)conditionsArray[1];
		// Every select offers the same choices: the headers of this file plus an empty entry.
		Map<String, String> possibleMappingValues = getPossibleMappingValues(headers);
		Select select;
		
		for(String availableField : availableFields){
			select = new Select(availableField, FormatUtility.getLabelFromFieldName(availableField), false);
			select.getPossibleValues().putAll(possibleMappingValues);
			
			elements.add(select);
		}
		
		//add a submit element
		elements.add(new Submit("submit", "Update Excel Mapping"));
		
		return elements;
	}

	private Map<String, String> getPossibleMappingValues(List<String> headers) {

		Map<String, String> values = new LinkedHashMap<String, String>();
		
	    // The LinkedHashMap keeps the empty choice first, followed by the headers in the order
	    // they were read.
	    values.put("", "");//empty choice for leaving a field unmapped
		
		for(String header : headers){
			values.put(header, header);
		}
		
		return values;
	}

	/**
	 * Collects the keys of each row map, which are the column headers. After a read error it
	 * returns whatever was gathered so far, possibly an empty list.
	 */
	private List<String> getExcelFileHeaders(byte[] excelFile) {
		
		List<String> headers = new ArrayList<String>();
		GenericExcelReader reader = new GenericExcelReader();
		
		try {
			for(Map<String, String> row : reader.getRowMaps(excelFile)){
				for(Map.Entry<String, String> rowEntry : row.entrySet()){
					headers.add(rowEntry.getKey());
				}
			}
		} catch (BiffException e) {
			log.error(e,e);
		} catch (IOException e) {
			log.error(e,e);
		}
		
		return headers;
	}
	
	/**
	 * Copies each known field found in the submitted values, keeping the submitted string as it
	 * is.
	 */
	private Map<String, String> getMatchedExcelFieldsFromFormValues(Map<String, Object> values, List<String> headers) {
	
		Map<String, String> fieldMatches = new HashMap<String, String>();
		
		for(String field : allFields){
			
			if(values.containsKey(field)){
				String value = (String)values.get(field);
				fieldMatches.put(field, value);
			}
		}
		
		return fieldMatches;
	}

	/**
	 * A saved mapping whose column is missing from this file is dropped, so validation asks for it
	 * again. For example, if address was saved as "Street" and this sheet has no "Street" column,
	 * address is reported as missing.
	 */
	private Map<String, String> getMatchedExcelFields(Map<String, String> excelUploadFileMapping, List<String> headers) {

		Map<String, String> fieldMatches = new HashMap<String, String>();
		
		for(Map.Entry<String, String> fileMappingEntry : excelUploadFileMapping.entrySet()){
			
			String setField = fileMappingEntry.getKey();
			String externalField = fileMappingEntry.getValue();
			
			if(headers.contains(fileMappingEntry.getValue())){
				fieldMatches.put(setField, externalField);
			}
		}
		
		return fieldMatches;
	}
	
	/**
	 * Keys of the returned map are field names shown with their messages; an empty map means the
	 * mapping is complete.
	 */
	private Map<String, String> validateFieldMapping(Map<String, String> fileMapping, String[] requiredFields){
		
		Map<String, String> errors = new HashMap<String, String>();
		
		for(String requiredField : requiredFields){
			if(!fileMapping.containsKey(requiredField)){
				errors.put(requiredField, "*Select a column from your spreadsheet to map to this value");
			}
		}
		
		// Location passes with both city and state, or with a zipcode alone. A mapping with city
		// and zipcode but no state passes; one with only city fails and marks all three fields.
		if(!(fileMapping.containsKey("city") && fileMapping.containsKey("state")) && !fileMapping.containsKey("zipcode")){
			errors.put("city", "*Select a column from your spreadsheet to map to this value, or select a column for the Zipcode value");
			errors.put("state", "*Select a column from your spreadsheet to map to this value, or select a column for the Client's Zipcode value");
			errors.put("zipcode", "*Select a column from your spreadsheet to map to this value, or select a column for the Client's City and State value");
		}
		// The name passes with both first and last name, or with the full-name column. A mapping
		// with only a first name fails and marks all three name fields.
		if(!(fileMapping.containsKey("clientFirstName") && fileMapping.containsKey("clientLastName")) && 
				!fileMapping.containsKey(InspectorUploadConstants.FULL_NAME)){
			errors.put("clientFirstName", "*Select a column from your spreadsheet to map to this value, or select a column for the Client's Name value");
			errors.put("clientLastName", "*Select a column from your spreadsheet to map to this value, or select a column for the Client's Name value");
			errors.put(InspectorUploadConstants.FULL_NAME, "*Select a column from your spreadsheet to map to this value, or select columns for the First Name and Last Name values");
		}
		
		return errors;
	}
}
