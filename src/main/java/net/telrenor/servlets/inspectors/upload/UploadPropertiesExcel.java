/*
 * Runs the first step of an Excel property upload: GET shows a form and POST checks it. GET loads
 * the company named by the session's companyId, pre-checks service boxes from the company's
 * add-property defaults and forwards to the shared form page. POST requires at least one checked
 * service and a file that GenericExcelReader can parse. On success it stores a packet of company
 * id, file bytes and selected products in the session and redirects to MatchExcelFields; otherwise
 * it redisplays the form with errors. Both paths pass inputConditions as an Object[] whose index 0
 * holds the enabled products and index 1 a list; validateInput and getPossibleElements read them
 * by position.
 */
package net.telrenor.servlets.inspectors.upload;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.products.Product;
import net.rws.common.html.CheckBox;
import net.rws.common.html.Element;
import net.rws.common.html.File;
import net.rws.common.html.Input;
import net.rws.common.html.Submit;
import net.rws.common.html.Table;
import net.rws.common.servlets.GenericForm;
import net.rws.common.util.DatabaseRoutines;
import net.rws.common.util.GenericExcelReader;

import org.apache.log4j.Logger;

/**
 * Servlet implementation class UploadPropertiesExcel
 */
public class UploadPropertiesExcel extends GenericForm {
	 
	private static final long serialVersionUID = -3701767887439383410L;
	
	private static Logger log = Logger.getLogger(UploadPropertiesExcel.class);
	
	private static final String FORM_NAME = "UploadProperties";
	private static final String HEADER = "Upload Properties from Excel";
	/**
	 * Byte limit that getMaxFileSize hands to the parent form.
	 */
	private static final int MAX_FILE_SIZE = 10000000;
	
	
    /**
     * @see HttpServlet#HttpServlet()
     */
    public UploadPropertiesExcel() {
        super();
    }

	   
	/**
	 * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse response)
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response)throws ServletException, IOException{
		HttpSession session = request.getSession();
		PersistenceInterface pi = null;
		BillableGroup company = null;
		Map<String, Object> values = null;
		// Unboxing the attribute throws NullPointerException if the session has no companyId.
		long companyId = (Long)session.getAttribute("companyId");
		Object[] inputConditions = new Object[2];
		// Each string becomes a row of the info table at the top of the form; an empty list gives
		// an empty table.
		List<String> infos = (request.getAttribute("propertyInfos") != null) ? (List<String>) request.getAttribute("propertyInfos") : new ArrayList<String>();
		Object[] excelUploadPacket = (session.getAttribute("excelUploadFilePacket") != null) ? (Object[])session.getAttribute("excelUploadFilePacket") : null;
		// The packet layout {companyId, fileBytes, selectedProducts} is the one doPost stores, so
		// index 2 holds the products.
		List<Product> selectedProducts = (excelUploadPacket != null) ?  (List<Product>)excelUploadPacket[2] : null;
		List<Product> enabledProducts = null;
		
		log.info("Getting UploadPropertiesExcel");
		
		try{
			pi = new PersistenceInterface();
			company = DatabaseRoutines.getObjectById(pi, companyId, BillableGroup.class);
			
			enabledProducts = (enabledProducts != null) ? enabledProducts : company.getEnabledProducts();
			// Uses the override below, so each default key maps to true and its checkbox starts
			// checked.
			values = this.getFormValues(BillableGroup.class, company, request);
			// Index order must match what getPossibleElements and validateInput read.
			inputConditions[0] = enabledProducts;
			inputConditions[1] = infos;
			
			this.setValuesAttribute(request, values);
			this.setRequiredAttributes(request, inputConditions, "/isg/inspectors/upload/UploadPropertiesExcel", FORM_NAME, HEADER);
			this.setInputsAttribute(request, inputConditions);
				
		}finally{
			//Clean up resources
			if(pi != null){pi.close();}
		}
		
		// The forward runs after the finally block, so the persistence interface is already closed
		// when the page renders.
		request.getRequestDispatcher("/GenericForm.fjsp").forward(request, response); 
	}
	
	   
	/**
	 * @see HttpServlet#doPost(HttpServletRequest request, HttpServletResponse response)
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response)throws ServletException, IOException{
		
		HttpSession session = request.getSession();
		PersistenceInterface pi = null;
		BillableGroup company = null;
		List<Product> enabledProducts = null;
		long companyId = (Long)session.getAttribute("companyId");
		Map<String, String> errors = new HashMap<String, String>();
		Map<String, Object> values = this.getValuesMap(request, errors);
		byte[] fileBytes = null;
		
		// Index 1 is an empty list, so on an error redisplay getPossibleElements adds an info
		// table with no rows.
		Object[] inputConditions = new Object[]{null, new ArrayList<Element>()};
		
		log.info("Posting UploadPropertiesExcel");
		
		try{
			pi = new PersistenceInterface();
			company = DatabaseRoutines.getObjectById(pi, companyId, BillableGroup.class);
			
			//Check to make sure required fields are filled
			enabledProducts = company.getEnabledProducts();
			inputConditions[0] = enabledProducts;
			// Merges the parent's checks with the at-least-one-service rule.
			errors.putAll(this.validateInput(values, inputConditions));
			
			fileBytes = (byte[]) values.get("fileBytesfileBytes");
			// Runs even when other errors exist, so a bad file is reported together with an
			// unchecked service.
			this.validateExcel(errors,fileBytes);
			
			//If there are no errors
			if(errors.size() == 0){
				
				//Create a list of selected products for each property upload
				List<Product> selectedProducts = this.getSelectedProducts(enabledProducts, values);
				
				// MatchExcelFields reads this from the session; a redirect carries no request
				// attributes, and each successful post replaces the previous packet.
				Object[] excelUploadPacket = new Object[]{companyId, fileBytes, selectedProducts};
				session.setAttribute("excelUploadFilePacket", excelUploadPacket);
				response.sendRedirect("/isg/inspectors/upload/MatchExcelFields");
				
			}else{
				
				//Show the errors
				this.setValuesAttribute(request, values);
				// The page gets the whole map, with keys "error" for the service rule and
				// "fileBytes" for the file.
				request.setAttribute("error", errors);
				this.setRequiredAttributes(request, inputConditions, "/isg/inspectors/upload/UploadPropertiesExcel", FORM_NAME, HEADER);
				this.setInputsAttribute(request, inputConditions);
				request.getRequestDispatcher("/GenericForm.fjsp").forward(request, response); 
			}
			
			
			//Do not want to set the attribute again for the servlet since we will be redirecting
			
		}finally{
			//Clean up resources
			if(pi != null){pi.close();}
		}
		
		
	}	
	
	/**
	 * A checked box shows up as a key equal to its service id, and the enabled order is kept;
	 * enabled [A, B, C] with keys B and C gives [B, C].
	 */
	private List<Product> getSelectedProducts(List<Product> enabledProducts, Map<String, Object> values){
		List<Product> selectedProducts = new ArrayList<Product>();
		for(Product product : enabledProducts){
			if(values.containsKey(product.getServiceId())){
				selectedProducts.add(product);
			}
		}
		
		return selectedProducts;
	}
	
	
	/**
	 * Only proves the bytes parse; the rows are discarded and any Exception becomes one message
	 * under "fileBytes".
	 */
	private void validateExcel(Map<String, String>errors, byte[] excelFile){
		
		GenericExcelReader reader = new GenericExcelReader();
		
		//If the excel file cannot be opened
		try{
			reader.getRowMaps(excelFile);
		}catch(Exception e){
			errors.put("fileBytes", "*The file submitted could not be opened.  Please ensure that this is a valid .xls file");
		}
	}
	
	@Override
	protected Map<String, String> validateInput(Map<String, Object> values, Object inputConditions){
		
		Map<String, String> errors = super.validateInput(values, inputConditions);
		Object[] conditionsArray = (Object[]) inputConditions;
		List<Product> enabledProducts = (List<Product>) conditionsArray[0];
		
		//The user should check at least 1 service for each uploaded property
		boolean found1Service = false;
		// With no enabled products the loop finds nothing, so the error is always added.
		for(Product enabledProduct : enabledProducts){
			if(values.containsKey(enabledProduct.getServiceId())){
				found1Service = true;
				break;
			}
		}
		
		if(!found1Service){
			errors.put("error", "*Select at least 1 service to add to each uploaded property");
		}
		
		return errors;
	}

	/**
	 * Ignores clazz and request; only the default keys matter, and their stored values are
	 * discarded.
	 */
	@Override
	protected Map<String, Object> getFormValues(Class clazz, Object object, HttpServletRequest request) {
		
		BillableGroup company = (BillableGroup)object;
		Map<String, String> addPropertyDefaults = company.getCompanyPreferences().getSubmissionSettings().getAddPropertyDefaults();
		Map<String, Object> values = new HashMap<String, Object>();
		
		for(Map.Entry<String, String> defaultEntry : addPropertyDefaults.entrySet()){
			values.put(defaultEntry.getKey(), true);
		}
		
		return values;
	}

	@Override
	protected int getMaxFileSize() {
		return MAX_FILE_SIZE;
	}

	@Override
	protected List<Element> getPossibleElements(Object inputConditions) {
		List<Element> elements = new ArrayList<Element>();
		Object[] conditionsArray = (Object[]) inputConditions;
		List<Product> enabledProducts = (List<Product>) conditionsArray[0];
		List<String> infos = (List<String>) conditionsArray[1];		
		
		// All info lines sit in one table, added first so they appear above the service boxes.
		Table table = new Table(new ArrayList<Element>(), 1);
		for(String info : infos){
			table.getElements().add(new Element(info, Element.Alignment.left));
		}
		((List) elements).add(table);
		elements.add(new Element("Services for Uploaded Properties"));
		
		for(Product product : enabledProducts){
			// Only the label changes for this product; the box is still named by its service id,
			// so getSelectedProducts matches it like any other.
			if("recallchek".equals(product.getServiceId())){
				elements.add(new CheckBox(product.getServiceId(), "RecallChek (Create Appointment Only - No Appliances)"));
			}else{
				elements.add(new CheckBox(product.getServiceId(), product.getServiceName()));
			}
		}
		
		// Named "fileBytes" so parse errors from validateExcel, stored under that key, line up
		// with this input.
		elements.add(new File("fileBytes", "Excel Property File", true, Input.Validation.EXCEL_FILE, "*Excel File is required", "*Must be a .xls file"));
		elements.add(new Submit("submit", "Submit Excel Properties"));
		
		return elements;
	}
}
