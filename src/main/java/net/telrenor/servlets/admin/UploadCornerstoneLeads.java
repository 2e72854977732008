/*
 * Imports leads from an uploaded Excel sheet into the company whose id is typed on an admin form.
 * doGet shows the empty form. doPost validates it, opens a PersistenceInterface and passes the
 * file bytes to savePropertiesFromExcel. That method turns each row into a ResidentialProperty
 * carrying a Lead, plus a LimitedWarranty when the company's defaults list one, and saves it
 * unless a matching property already exists. It returns HTML message strings for the page, and if
 * any row was rejected it rolls back the session's transaction at the end.
 */
package net.telrenor.servlets.admin;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jxl.read.biff.BiffException;

import net.telrenor.data.ResidentialProperty;
import net.telrenor.data.Zipcode;
import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.products.Lead;
import net.telrenor.data.products.LimitedWarranty;
import net.telrenor.servlets.integration.recallchek.SubmitProperty;
import net.rws.common.FormatUtility;
import net.rws.common.ValidationUtility;
import net.rws.common.html.Element;
import net.rws.common.html.File;
import net.rws.common.html.Input;
import net.rws.common.html.Submit;
import net.rws.common.html.Text;
import net.rws.common.servlets.GenericForm;
import net.rws.common.util.DatabaseRoutines;
import net.rws.common.util.GenericExcelReader;
import net.rws.common.util.SearchCriteria;

import org.apache.log4j.Logger;

public class UploadCornerstoneLeads extends GenericForm {
	private static final long serialVersionUID = 8672263360185334640L;
	private static Logger log = Logger.getLogger(UploadCornerstoneLeads.class);
	
	private static final String FORM_ACTION = "/isg/admin/UploadCornerstoneLeads";
	private static final String FORM_NAME = "UploadCornerstoneLeads";
	
	private static final String HEADER = "Upload Leads Excel";
	
	/**
	 * Column names looked up in each row map; a column absent from the sheet gives null for that
	 * field.
	 */
	private static final String INSPECTION_DATE = "INSPECT DATE";
	private static final String CLIENT_NAME = "CLIENTS NAME";
	private static final String FIRST_NAME = "FIRST NAME";
	private static final String LAST_NAME = "LAST NAME";
	private static final String PHONE = "CLIENTS PHONE#";
	private static final String CLIENTS_EMAIL = "CLIENTS EMAIL";
	private static final String ADDRESS = "INSPECT ADDRESS";
	private static final String INSPECT_CITY = "INSPECT CITY";
	private static final String STATE = "STATE";
	private static final String ZIPCODE = "ZIP";
	
	
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		setRequiredAttributes(request, null, FORM_ACTION, FORM_NAME, HEADER);
		setInputsAttribute(request, null);
	
		request.getRequestDispatcher("/GenericForm.fjsp").forward(request, response);
	}
	
	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// errors gathers problems from reading the request and from validateInput; nothing is
		// imported unless both leave it empty.
		Map<String, String> errors = new HashMap<String, String>();
        Map<String, Object> values = getValuesMap(request, errors);
        
        List<String> infos = null;
        PersistenceInterface pi = null;
        
        errors.putAll(validateInput(values, null));
		
		if (errors.size() == 0) {
			// companyId is a required INTEGER field in getPossibleElements, so it is parsed only
			// after that check has passed.
			long companyId = Long.parseLong((String)values.get("companyId"));
			
			try {
				pi = new PersistenceInterface();
				infos = savePropertiesFromExcel(pi, companyId, (byte[])values.get("fileNamefileBytes"), request.getRemoteUser());
			} finally {
				if (pi != null)
					pi.close();
			}
		}
		
		request.setAttribute("error", errors);
		setRequiredAttributes(request, null, FORM_ACTION, FORM_NAME, HEADER);
		setInputsAttribute(request, infos);
	
		request.getRequestDispatcher("/GenericForm.fjsp").forward(request, response);
	}

	@Override
	protected Map<String, Object> getFormValues(Class clazz, Object object, HttpServletRequest request) {
		return null;
	}

	@Override
	protected List<Element> getPossibleElements(Object inputConditions) {
		List<Element> elements = new ArrayList<Element>();
		// A non-null inputConditions is taken as a list of message strings, and each becomes an
		// element after the submit button.
		List<String> infos = (inputConditions != null) ? ((List<String>) inputConditions) : new ArrayList<String>();
		
		elements.add(new Text("companyId", "CompanyId", true, Input.Validation.INTEGER));
		elements.add(new File("fileName", "Leads Excel File", true, "*Provide file", ""));
		
		elements.add(new Submit("submit", "Upload Excel"));
		
		for (String info : infos) {
			elements.add(new Element(info));
		}
		
		return elements;
	}
	
	private List<String> savePropertiesFromExcel(PersistenceInterface pi, long companyId, byte[] file, String user) {
		Date inspectionDate;
		String clientName;
		String firstName;
		String lastName;
		String phone;
		String email;
		String address;
		String city;
		String state;
		String zipcode;
		boolean save = true;
		
		GenericExcelReader excelReader = new GenericExcelReader();
		List<Map<String, String>> rows = null;
		List<Zipcode> zipcodeRecords;
		Zipcode zipcodeRecord;
		ResidentialProperty property;
		BillableGroup company = null;
		List<String> infos = new ArrayList<String>();
		String areaCode;
		
		
		// The company is loaded before any row because its defaults decide whether a warranty is
		// added and it is set on every saved property. Its phone supplies areaCode: the first
		// three characters, used for seven-character row phones.
		company = DatabaseRoutines.getObjectById(pi, companyId, BillableGroup.class);
		areaCode = company.getPhoneNumber().substring(0, 3);
		
		// Read errors are only logged; rows then stays null and the caller gets one red message
		// instead of an exception.
		try {
			rows = excelReader.getRowMaps(file);
		} catch (BiffException e) {
			log.error(e, e);
		} catch (FileNotFoundException e) {
			log.error(e, e);
		} catch (IOException e) {
			log.error(e, e);
		}
		
		// The counter starts at 1 and is bumped before each row, so the first data row is reported
		// as row 2.
		int i=1;
		if (rows == null) {
			infos.add("<font color=\"red\">Could not read the Excel file</font>");
			return infos;
		}
		for (Map<String, String> row : rows) {
			i++;
			inspectionDate = FormatUtility.getDateFromField(row.get(INSPECTION_DATE));
			clientName = row.get(CLIENT_NAME);
			firstName = row.get(FIRST_NAME);
			lastName = row.get(LAST_NAME);
			phone = row.get(PHONE);
			email = row.get(CLIENTS_EMAIL);
			address = row.get(ADDRESS);
			city = row.get(INSPECT_CITY);
			state = row.get(STATE);
			zipcode = row.get(ZIPCODE);
			
			// With no separate name columns, the client name is split: its last space-separated
			// word is the last name and the rest is the first name. For example, "Mary Ann Smith"
			// gives "Smith", and removing " Smith" leaves "Mary Ann".
			lastName = (lastName == null && clientName != null)?clientName.split(" ")[clientName.split(" ").length-1]:lastName;
			firstName = (firstName == null && clientName != null)?clientName.replace(" " + lastName, ""):firstName;
			// clientName is rebuilt only as a presence test: it is null when either name part is
			// missing, and only its null check below reads it.
			clientName = (firstName == null || lastName == null) ? null : firstName + lastName;
			
			// When city or state is missing and the zip is valid, the first Zipcode record for the
			// formatted zip supplies both city and state, replacing either given value. The zip is
			// formatted only in this branch and is otherwise saved as read.
			if ((city == null || state == null) && ValidationUtility.isValidZipcode(zipcode)) {
				zipcode = FormatUtility.formatZipcode(zipcode);
				
				List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
				constraints.add(new SearchCriteria("zipcode", zipcode, SearchCriteria.searchTypes.EQUALITY));
				zipcodeRecords = pi.searchClassByCriteria(Zipcode.class, constraints);
				if (zipcodeRecords.size() > 0) {
					zipcodeRecord = zipcodeRecords.get(0);
					city = zipcodeRecord.getCity();
					state = zipcodeRecord.getState();
				}
			}
			
			// A row stops at the first failure, checked in order: missing name, address, city or
			// state; then a non-blank email that fails validation; then a bad phone. A blank or
			// missing email is allowed. Each rejection sets save to false, which triggers the
			// rollback after the loop.
			if (clientName == null || address == null || city == null || state == null) {
				infos.add("<font color=\"red\">Insufficient info in row " + i + "</font>");
				save = false;
				continue;
			} else if (email != null && email.trim().length() > 0 && !ValidationUtility.isValidEmail(email)) {				
				infos.add("<font color=\"red\">Invalid email in in row " + i + "</font>");
				save = false;
				continue;
			} else if (phone != null) {
				phone = FormatUtility.stripPhoneNumber(phone);
				
				// A phone left with seven characters gets the company's area code in front: with a
				// company phone starting "555", "1234567" becomes "5551234567" before validation.
				if (phone.length() == 7) {
					phone = areaCode + phone;
				}
				
				if (!ValidationUtility.isValidPhoneNumber(phone)) {
					phone = null;
					infos.add("<font color=\"red\">Invalid phone in in row " + i + "</font>");
					save = false;
					continue;
				}
			}
			
			property = new ResidentialProperty();
			property.setFirstName(firstName);
			property.setLastName(lastName);
			property.setPhoneNumber(phone);
			property.setClientEmails(email);
			property.setStreet(address);
			property.setCity(city);
			property.setState(state);
			property.setZipcode(zipcode);
			property.setInspectionDate(inspectionDate);
			
			Lead lead = new Lead();
			lead.setProperty(property);
			property.getProducts().add(lead);
			
			// A fresh LimitedWarranty is built only to read its service id. A warranty is attached
			// when the company's add-property defaults contain that id.
			if (company.getCompanyPreferences().getSubmissionSettings().getAddPropertyDefaults().containsKey((new LimitedWarranty()).getServiceId())) {
				LimitedWarranty warranty = new LimitedWarranty();
				warranty.setProperty(property);
				
				property.getProducts().add(warranty);
			}
			
			property.setCompany(company);
			property.setNewLeadsProgram(company.getNewLeadsProgram());
			property.setSubmittedBy(user + ", ExcelUploader");
			property.setLastEdited(user);
			
			// A property matched by SubmitProperty.getExistingPropertyByInfo is reported and
			// skipped, but unlike a rejected row it does not clear save.
			if (SubmitProperty.getExistingPropertyByInfo(property, pi) == null) {
				infos.add("Saving new property " + FormatUtility.getDateString(inspectionDate) + "\t" + escapeHtml(firstName) + "\t" + escapeHtml(lastName) + "\t" + escapeHtml(phone) + "\t" + escapeHtml(email) + "\t" + escapeHtml(address) + "\t" + escapeHtml(city) + "\t" + escapeHtml(state) + "\t" + escapeHtml(zipcode));
				pi.save(property);
			} else {
				log.info("Not saving duplicate property " + property.getStreet());
				infos.add("<font color=\"red\">Not saving duplicate property " + escapeHtml(property.getStreet()) + " row: " + i + "</font>");
			}
		}
		// When any row was rejected, the session's transaction is rolled back and the session
		// closed, and the page is told no properties were saved.
		if (!save) {
			infos.add("<font color=\"red\">Not saving properties</font>");
			log.info("Not saving properties");
			pi.getSession().getTransaction().rollback();
			pi.getSession().close();
		} else {
			infos.add("<font color=\"green\">Properties saved</font>");
		}
		
		return infos;
	}

	/**
	 * Cell values go back to the page as HTML elements, so markup characters are escaped. For
	 * example, "O'Brien & Co" becomes "O&#39;Brien &amp; Co". A null value is returned as null.
	 */
	private static String escapeHtml(String value) {
		if (value == null)
			return null;
		StringBuilder sb = new StringBuilder(value.length());
		for (int c = 0; c < value.length(); c++) {
			char ch = value.charAt(c);
			switch (ch) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(ch);
			}
		}
		return sb.toString();
	}
}
