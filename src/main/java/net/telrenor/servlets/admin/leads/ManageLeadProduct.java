/*
 * Add and edit form for one LeadProduct. doGet fills the form from the product stored under the id
 * parameter, or from a new empty product when there is no id. doPost validates the submitted
 * values and builds a product from them. It then either saves that product as new or writes the
 * values onto the stored product with the same id, and redirects to FORM_ACTION plus "s". Two
 * optional spreadsheet uploads replace the product's availability and unavailability zip code
 * lists with their ZIPCODE column. Any error renders the same form again with the submitted values
 * and the messages.
 */
package net.telrenor.servlets.admin.leads;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jxl.read.biff.BiffException;

import net.telrenor.data.alarmleads.LeadProduct;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.util.DatabaseRoutines;
import net.rws.common.data.HibernateString;
import net.rws.common.html.CheckBox;
import net.rws.common.html.Element;
import net.rws.common.html.File;
import net.rws.common.html.Hidden;
import net.rws.common.html.Input;
import net.rws.common.html.Select;
import net.rws.common.html.Submit;
import net.rws.common.html.Text;
import net.rws.common.html.TextArea;
import net.rws.common.servlets.GenericForm;
import net.rws.common.util.GenericExcelReader;

import org.apache.log4j.Logger;

public class ManageLeadProduct extends GenericForm {
	
	private static final long serialVersionUID = -1919703256193137035L;

	private static Logger log = Logger.getLogger(ManageLeadProduct.class);

	private String HEADER = "Manage Lead Product";
	
	public static String FORM_ACTION = "/isg/admin/leads/ManageLeadProduct";

	private static String FORM_NAME = "ManageLeadProduct";
	
	/**
	 * Column header whose value is read from each uploaded spreadsheet row.
	 */
	private static String ZIPCODE = "ZIPCODE";
	
	/**
	 * getMaxFileSize returns this limit to the base class.
	 */
	protected static final int MAX_FILE_SIZE = 5000000;
	
	/**
	 * A non-numeric id parameter makes Long.parseLong throw NumberFormatException out of doGet.
	 * Both branches set the same attributes, and only the source of the LeadProduct differs.
	 */
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		
		String idString = request.getParameter("id");
		
		Map<String, Object> values = null;
		
		LeadProduct leadProduct = null;
		if (idString != null) {
			long id = Long.parseLong(idString);
			PersistenceInterface pi = null;
			log.info("Get - Managing Lead Product " + id);
			try {
				pi = new PersistenceInterface();
				leadProduct = DatabaseRoutines.getObjectById(pi, id, LeadProduct.class);
				this.setInputsAttribute(request, null);
				this.setRequiredAttributes(request, null, FORM_ACTION, FORM_NAME, HEADER);
				// getFormValues does not read its class argument, so null is passed.
				values = this.getFormValues(null, leadProduct, request);
			} finally {
				if (pi != null) {
					pi.getSession().close();
				}
			}
		} else {
			log.info("Get - Adding Leads Program ");
			leadProduct = new LeadProduct();
			this.setInputsAttribute(request, null);
			this.setRequiredAttributes(request, null, FORM_ACTION, FORM_NAME, HEADER);
			values = this.getFormValues(null, leadProduct, request);
		}
		this.setValuesAttribute(request, values);
		request.getRequestDispatcher("/GenericForm.fjsp").forward(request, response);
	}

	/**
	 * Errors are collected in three stages, in order: reading the request values, validateInput,
	 * then reading the area files in getLeadProduct. Nothing is stored unless the map is still
	 * empty after each stage.
	 */
	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		PersistenceInterface pi = null;
		Map<String, String> errors = new HashMap<String, String>();
		Map<String, Object> values = this.getValuesMap(request, errors);
		errors.putAll(this.validateInput(values, null));
		if (errors.size() == 0) {
			// The product is built from the submitted values. Its id comes from the hidden field,
			// and 0 marks a new product. An area file that can't be read is put in errors, and then
			// nothing is stored.
			LeadProduct leadProduct = getLeadProduct(values, new LeadProduct(), errors);
			try {
				pi = new PersistenceInterface();
				// A new product is saved only if reading the files added no errors. A false return
				// from save is recorded under the general key "error".
				if (leadProduct.getId() == 0) {
					if (errors.size() == 0 && !pi.save(leadProduct)) {
						errors.put("error", "*Unexpected error occurred while saving LeadsProgram");
					}
				} else if (errors.size() == 0) {
					// For an existing product the stored object is loaded, and getLeadProduct
					// writes the same submitted values onto it. Any uploaded area file is read
					// again, and a read error on this pass also blocks the redirect.
					LeadProduct existingLeadProduct = DatabaseRoutines.getObjectById(pi, leadProduct.getId(), LeadProduct.class);
					getLeadProduct(values, existingLeadProduct, errors);
				}
			} finally {
				if (pi != null) {
					pi.close();
				}
			}
		}
		if (errors.size() == 0) {
			// FORM_ACTION plus "s" gives /isg/admin/leads/ManageLeadProducts.
			response.sendRedirect(FORM_ACTION + "s");
		} else {
			// The page is rendered again with the submitted values, so the user's entries are
			// kept, and the error map is put in the request attribute "error".
			request.setAttribute("error", errors);
			this.setValuesAttribute(request, values);
			this.setInputsAttribute(request, null);
			this.setRequiredAttributes(request, null, FORM_ACTION, FORM_NAME, HEADER);
			request.getRequestDispatcher("/GenericForm.fjsp").forward(request, response);
		}
	}

	/**
	 * The close factor is checked only when the base validation found no errors. Values above 1
	 * are rejected: 1.25 fails, while 1 and 0.8 pass. Negative values are not checked here.
	 */
	@Override
	protected Map<String, String> validateInput(Map<String, Object> values,
			Object inputConditions) {
		Map<String, String> errors = super.validateInput(values, inputConditions);
		if (errors.size() == 0) {
			float closeFactor = Float.parseFloat((String)values.get("closeFactor"));
			if (closeFactor > 1f) {
				errors.put("closeFactor", "*Value must be less than or equal to 1");
			}
		}
		return errors;
	}

	/**
	 * Copies every form field onto the given product and returns the same object. The active flag
	 * is true whenever its key is present, whatever its value. The numbers are parsed with
	 * Long.parseLong and Float.parseFloat, which throw NumberFormatException on text they cannot
	 * parse. An area list changes only when its upload's fileName key is present, so without an
	 * upload the product keeps its list.
	 */
	private LeadProduct getLeadProduct(Map<String, Object> values, LeadProduct leadProduct, Map<String, String> errors) {
		leadProduct.setId(Long.parseLong((String)values.get("id")));
		leadProduct.setActive(values.get("active") != null);
		leadProduct.setCompany((String)values.get("company"));
		leadProduct.setCost(Float.parseFloat((String)values.get("cost")));
		leadProduct.setDescription((String)values.get("description"));
		leadProduct.setCloseFactor(Float.parseFloat((String)values.get("closeFactor")));
		leadProduct.setProductName((String)values.get("productName"));
		leadProduct.setEmailProposal((String)values.get("emailProposal"));
		leadProduct.setIframeUrl((String)values.get("iframeUrl"));
		leadProduct.setProductType((String)values.get("productType"));
		leadProduct.setRwsCommission(Float.parseFloat((String)values.get("rwsCommission")));
		leadProduct.setInspectorCommission(Float.parseFloat((String)values.get("inspectorCommission")));
		if (values.get("availabilityAreafileName") != null) {
			byte[] zipcodeFile = (byte[]) values.get("availabilityAreafileBytes");
			setListFromExcel(zipcodeFile, leadProduct.getAvailabilityArea(), errors, "availabilityArea");
		}
		if (values.get("unavailabilityAreafileName") != null) {
			byte[] zipcodeFile = (byte[]) values.get("unavailabilityAreafileBytes");
			setListFromExcel(zipcodeFile, leadProduct.getUnavailabilityArea(), errors, "unavailabilityArea");
		}
		return leadProduct;
	}
	
	/**
	 * Replaces the list with the ZIPCODE column of each row. On a read error the list is left
	 * empty and the error is put in errors under the file's field name. A row without ZIPCODE adds
	 * a null value.
	 */
	private void setListFromExcel(byte[] file, List<HibernateString> list, Map<String, String> errors, String field) {
		GenericExcelReader reader = new GenericExcelReader();
		// Clearing first means an upload replaces the list instead of adding to it. With [12345]
		// before and a file with rows 67890 and 11111, the list becomes [67890, 11111].
		list.clear();
		try {
			List<Map<String, String>> rows = reader.getRowMaps(file);
			for (Map<String, String> row : rows) {
				list.add(new HibernateString(row.get(ZIPCODE)));
			}
		} catch (BiffException e) {
			log.error(e, e);
			errors.put(field, "*The file could not be read as a spreadsheet");
		} catch (IOException e) {
			log.error(e, e);
			errors.put(field, "*The file could not be read as a spreadsheet");
		}
	}
	
	/**
	 * Gives the form its display values: the id as a string, the other numbers and the active flag
	 * as their boxed values. The area lists are not put in the map, so the file inputs start
	 * empty.
	 */
	@Override
	protected Map<String, Object> getFormValues(Class clazz, Object object,
			HttpServletRequest request) {
		LeadProduct leadProduct = (LeadProduct) object;
		Map<String, Object> values = new HashMap<String, Object>();
		values.put("id", "" + leadProduct.getId());
		values.put("company", leadProduct.getCompany());
		values.put("cost", leadProduct.getCost());
		values.put("description", leadProduct.getDescription());
		values.put("productName", leadProduct.getProductName());
		values.put("closeFactor", leadProduct.getCloseFactor());
		values.put("active", leadProduct.isActive());
		values.put("emailProposal", leadProduct.getEmailProposal());
		values.put("iframeUrl", leadProduct.getIframeUrl());
		values.put("productType", leadProduct.getProductType());
		values.put("rwsCommission", leadProduct.getRwsCommission());
		values.put("inspectorCommission", leadProduct.getInspectorCommission());
		return values;
	}

	/**
	 * The element names are the keys used by getLeadProduct and getFormValues. The productType
	 * select is added while still empty and gets its options from LeadProduct.productTypes after
	 * the list is built. Because it is the same Select object, it shows those options wherever it
	 * sits in the list.
	 */
	@Override
	protected List<Element> getPossibleElements(Object inputConditions) {
		List<Element> elements = new ArrayList<Element>();
		Select productType = new Select("productType", "Product Type", true);
		elements.add(new Hidden("id", "", true, "", ""));
		elements.add(new CheckBox("active", "Active"));
		elements.add(new Text("company", "Company Name", true, Input.Validation.STRING, "*", ""));
		elements.add(new Text("productName", "Product Name", true, Input.Validation.STRING, "*", ""));
		elements.add(productType);
		elements.add(new Text("cost", "Cost", true, Input.Validation.CURRENCY, "*Specify the cost", "*Speciy cost in valid format"));
		elements.add(new Text("rwsCommission", "RWS Commission", true, Input.Validation.CURRENCY, "*", "*Invalid format"));
		elements.add(new Text("inspectorCommission", "Inspector Commission", true, Input.Validation.CURRENCY, "*", "*Invalid format"));
		// Checked with the CURRENCY format, so it is written as a decimal. Its upper limit of 1 is
		// enforced in validateInput.
		elements.add(new Text("closeFactor", "Close Factor", true, Input.Validation.CURRENCY, "*Specify lead factor", "*Speciy as decimal"));
		elements.add(new Text("iframeUrl", "iFrame URL", false, Input.Validation.STRING, "", ""));
		elements.add(new TextArea("description", "Description", true, "*Description Required", "", 600, 200));
		elements.add(new File("availabilityArea", "Availability Area File", false, "", ""));
		elements.add(new File("unavailabilityArea", "Unavailability Area File", false, "", ""));
		elements.add(new TextArea("emailProposal", "Email Proposal", true, "", "", 600, 200));
		elements.add(new Submit("submitLeadProduct", "Submit"));
		for (String productTypeOption : LeadProduct.productTypes) {
			productType.getPossibleValues().put(productTypeOption, productTypeOption);
		}
		return elements;
	}
	
	@Override
	protected int getMaxFileSize() {
		return MAX_FILE_SIZE;
	}
	
}
