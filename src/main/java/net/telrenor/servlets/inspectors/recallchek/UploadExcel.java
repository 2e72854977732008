/*
 * Form servlet for importing properties from an .xls workbook. GET shows a single file input, and
 * POST parses the upload, checks it, and saves each parsed property under the session's company.
 * Errors from validation, the file checks, workbook parsing and invalid cell data collect in one
 * map, which is put on the request. Both paths forward to the same generic form page. Whether the
 * save worked is judged from the return value of the persistence interface's close call.
 */
package net.telrenor.servlets.inspectors.recallchek;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jxl.read.biff.BiffException;

import net.telrenor.data.ResidentialProperty;
import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.impor.recallchek.ExcelReader;
import net.telrenor.servlets.recallchek.ServletUtility;
import net.telrenor.util.DatabaseRoutines;
import net.rws.common.html.Element;
import net.rws.common.html.File;
import net.rws.common.html.Input;
import net.rws.common.html.Submit;
import net.rws.common.servlets.GenericForm;

import org.apache.log4j.Logger;

public class UploadExcel extends GenericForm {
	private static Logger log = Logger.getLogger(UploadExcel.class);
	private static final long serialVersionUID = -3242304565319439793L;
	private static final String HEADER = "Upload RecallChek Properties via Excel File.  "
										+"<font color=black >Please use the Excel template found on the Resources page.</font>";
	private static final String FORM_ACTION = "/isg/inspectors/recallchek/UploadExcel";
	private static final String FORM_NAME = "uploadExcel";
	
	private static final String FILE = "uploadFile";
	/**
	 * Upload size limit handed to the base form through getMaxFileSize.
	 */
	private static final int MAX_FILE_SIZE = 500000;

	public void doGet(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		
		setRequiredAttributes(request, null, FORM_ACTION, FORM_NAME, HEADER);
		setInputsAttribute(request,null);
		
		request.getRequestDispatcher("/GenericForm.fjsp").forward(request, response);

		
	}
	
	public void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		Map<String, String> errors = new HashMap<String, String>();
		Map<String, Object> formValues = getValuesMap(request, errors);
		
		
		
		PersistenceInterface pi = null;
		HttpSession session = request.getSession(true);
		long companyId = (Long)session.getAttribute("companyId");
		
		try {
			pi = new PersistenceInterface();
			BillableGroup company = DatabaseRoutines.getCompanyById(pi, companyId);
			errors.putAll(this.validateInput(formValues, null));
			
			if(errors.size()==0) {
				// An error already stored under "error" in the parsed form values is reported as
				// it is, and the file is not read.
				String error = (String)formValues.get("error");
				if(error !=null) {
					errors.put("error", error);
				}
				else {
					// The file input's bytes and name are stored under the field name with
					// fileBytes and fileName suffixes.
					byte[] excelFile = (byte[]) formValues.get(FILE+"fileBytes");
					String fileName = (String) formValues.get(FILE+"fileName");
					
					// The extension check is case-sensitive, so a name such as upload.XLS is
					// rejected.
					if(fileName ==null || !(fileName.endsWith(".xls")))
						errors.put(FILE, "*Must be a valid .xls file");
					else if(excelFile == null || excelFile.length ==0)
						errors.put(FILE, "*Invalid File Length");
					else {
						ExcelReader excelReader = new ExcelReader(company);
						List<ResidentialProperty> properties = null;
						// If the workbook cannot be opened, properties stays null; the recorded
						// error then routes to the error branch below, so the null list is never
						// read.
						try {
							properties = excelReader.getProperties(excelFile);
						} catch (BiffException e) {
							log.error("Error creating broadview workbook from bytes", e);
							errors.put("error", "Error opening workbook");
						}
						
						if(errors.size()!=0 || excelReader.getInvalidData().size()>0) {
							// Keep the workbook error if the file could not be opened
							if(!errors.containsKey("error")) {
								// Invalid field names are joined with trailing spaces in the map's
								// iteration order; for example, keys zip and city give "zip city
								// ".
								String invalidFields = "";
								for(Map.Entry<String, Boolean> entry : excelReader.getInvalidData().entrySet() ) {
									invalidFields+=entry.getKey()+" ";
								}
								errors.put("error", "Invalid data on sheet " +excelReader.getInvalidSheetNumber()
										+" Invalid Fields: " +invalidFields);
							}
						}
						else {
							if(properties.size()==0) {
								errors.put("error","No properties read from spreadsheet.");		
							}
							else{
								for(ResidentialProperty property : properties) {
									// Each property gets the company, the remote user with role as
									// submitter, the remote user as last editor, and the company's
									// leads program before it is saved.
									property.setCompany(company);
									property.setSubmittedBy(request.getRemoteUser()+", "+ServletUtility.getUserRole(request));
									property.setLastEdited(request.getRemoteUser());
									property.setNewLeadsProgram(company.getNewLeadsProgram());
									
									pi.save(property);
								}

								// The boolean from close decides between the failure and success
								// messages; the finally block then calls close a second time.
								if(!pi.close()) {
									errors.put("error", "Error saving properties to the DB.  Properties not saved");
								}
								else {
									request.setAttribute("message", "Saved "+properties.size()+" properties to the DB");
								}
							}
						}
					}
				}
			}
		} finally {
			if (pi != null) pi.close();
		}
		
		setRequiredAttributes(request, null, FORM_ACTION, FORM_NAME, HEADER);
		setInputsAttribute(request,null);
		// The error map is set even when empty, and on success the message attribute sits beside
		// it.
		request.setAttribute("error", errors);
		
		request.getRequestDispatcher("/GenericForm.fjsp").forward(request, response);		
	}

	@Override
	protected Map<String, Object> getFormValues(Class clazz, Object object,
			HttpServletRequest request) {
		return null;
	}

	@Override
	protected List<Element> getPossibleElements(Object inputConditions) {
		List<Element> inputs = new ArrayList<Element>();
		Input input = null;
		inputs.add(new File(FILE,"Excel File:",false,"",""));
		input = new Submit("submitButton", "Upload File");
		inputs.add(input);
		
		return inputs;
	}
	
	@Override
	protected int getMaxFileSize() {
		return MAX_FILE_SIZE;
	}
}
