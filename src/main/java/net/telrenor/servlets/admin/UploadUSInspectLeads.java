/*
 * Imports leads from an uploaded Excel sheet into one company whose id is fixed in doPost, so the
 * form asks only for the file. doGet shows the form. doPost validates it, opens a
 * PersistenceInterface and calls savePropertiesFromExcel. That method checks names, address,
 * emails and zip for each row. It ranks the phone columns through prioritizePhoneNumbers and
 * merges up to three emails through getEmails. Each accepted row becomes a ResidentialProperty
 * with a Lead, plus a LimitedWarranty when the company's defaults list it, and is saved unless a
 * matching property exists. The HTML messages it returns are shown under the form, and any
 * rejected row causes a rollback at the end.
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
import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.products.Lead;
import net.telrenor.data.products.LimitedWarranty;
import net.telrenor.servlets.integration.recallchek.SubmitProperty;
import net.rws.common.FormatUtility;
import net.rws.common.ValidationUtility;
import net.rws.common.html.Element;
import net.rws.common.html.File;
import net.rws.common.html.Submit;
import net.rws.common.servlets.GenericForm;
import net.rws.common.util.DatabaseRoutines;
import net.rws.common.util.GenericExcelReader;

import org.apache.log4j.Logger;

public class UploadUSInspectLeads extends GenericForm {
	private static final long serialVersionUID = 8672263360185334640L;
	private static Logger log = Logger.getLogger(UploadUSInspectLeads.class);
	
	private static final String FORM_ACTION = "/isg/admin/UploadUSInspectLeads";
	private static final String FORM_NAME = "UploadCornerstoneLeads";
	
	private static final String HEADER = "Upload US Inspect Leads Excel";
	
	/**
	 * Column names looked up in each row map; a column missing from the sheet gives null. The
	 * buyer, spouse and second-buyer groups each supply phones and an email.
	 */
	private static final String INSPECTION_DATE = "DATE OF INSPECTION";
	private static final String BUYER_FIRST_NAME = "BUYER FIRST NAME";
	private static final String BUYER_LAST_NAME = "BUYER LAST NAME";
	private static final String BUYER_CELL_PHONE = "BUYER CELL PHONE";
	private static final String BUYER_HOME_PHONE = "BUYER HOME PHONE";
	private static final String BUYER_OFFICE_PHONE = "BUYER OFFICE PHONE";
	private static final String BUYER_EMAIL = "BUYER EMAIL";
	private static final String SPOUSE_CELL_PHONE = "BUYER SPOUSE CELL PHONE";
	private static final String SPOUSE_HOME_PHONE = "BUYER SPOUSE HOME PHONE";
	private static final String SPOUSE_OFFICE_PHONE = "BUYER SPOUSE OFFICE PHONE";
	private static final String SPOUSE_EMAIL = "BUYER SPOUSE EMAIL";
	private static final String BUYER2_CELL_PHONE = "BUYER 2 CELL PHONE";
	private static final String BUYER2_HOME_PHONE = "BUYER 2 HOME PHONE";
	private static final String BUYER2_OFFICE_PHONE = "BUYER 2 OFFICE PHONE";
	private static final String BUYER2_EMAIL = "BUYER 2 EMAIL";
	private static final String ADDRESS1 = "STREET ADDRESS 1";
	private static final String ADDRESS2 = "STREET ADDRESS 2";
	private static final String INSPECT_CITY = "CITY";
	private static final String STATE = "STATE";
	private static final String ZIPCODE = "ZIP";
	
	/**
	 * Upload size limit handed to GenericForm through getMaxFileSize.
	 */
	private static final int MAX_FILE_SIZE = 5000000;
	
	@Override
	protected int getMaxFileSize() {
		return MAX_FILE_SIZE;
	}
	

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		setRequiredAttributes(request, null, FORM_ACTION, FORM_NAME, HEADER);
		setInputsAttribute(request, null);
	
		request.getRequestDispatcher("/GenericForm.fjsp").forward(request, response);
	}
	
	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		Map<String, String> errors = new HashMap<String, String>();
        Map<String, Object> values = getValuesMap(request, errors);
        
        List<String> infos = null;
        PersistenceInterface pi = null;
        
        errors.putAll(validateInput(values, null));
		
		if (errors.size() == 0) {
			// The company comes from this fixed id rather than from a form field, which is why
			// getPossibleElements offers only the file input.
			long companyId = 46193480;
			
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
		// A non-null inputConditions is read as the message list, and each message is appended as
		// an element after the submit button.
		List<String> infos = (inputConditions != null) ? ((List<String>) inputConditions) : new ArrayList<String>();
		
		elements.add(new File("fileName", "Leads Excel File", true, "*Provide file", ""));
		
		elements.add(new Submit("submit", "Upload Excel"));
		
		for (String info : infos) {
			elements.add(new Element(info));
		}
		
		return elements;
	}
	
	private List<String> savePropertiesFromExcel(PersistenceInterface pi, long companyId, byte[] file, String user) {
		Date inspectionDate;
		
		String buyerFirstName;
		String buyerLastName;
		String buyerCellPhone;
		String buyerHomePhone;
		String buyerOfficePhone;
		String buyerEmail;
		
		String spouseCellPhone;
		String spouseHomePhone;
		String spouseEmail;
		
		String buyer2CellPhone;
		String buyer2HomePhone;
		String buyer2Email;
		
		String address;
		String address2;
		String city;
		String state;
		String zipcode;
		
		boolean save = true;
		
		GenericExcelReader excelReader = new GenericExcelReader();
		List<Map<String, String>> rows = null;
		ResidentialProperty property;
		BillableGroup company = null;
		List<String> infos = new ArrayList<String>();
		
		
		// Loaded once before the loop: its add-property defaults decide the warranty, and it
		// becomes the company of every saved property.
		company = DatabaseRoutines.getObjectById(pi, companyId, BillableGroup.class);
		
		// Read failures are only logged; rows stays null and a single red message is returned.
		try {
			rows = excelReader.getRowMaps(file);
		} catch (BiffException e) {
			log.error(e, e);
		} catch (FileNotFoundException e) {
			log.error(e, e);
		} catch (IOException e) {
			log.error(e, e);
		}
		if (rows == null) {
			infos.add("<font color=\"red\">Could not read the Excel file</font>");
			return infos;
		}
		
		// Bumped before each row, so the first data row is reported as row 2.
		int i=1;
		for (Map<String, String> row : rows) {
			i++;
			inspectionDate = FormatUtility.getDateFromField(row.get(INSPECTION_DATE));
			
			address = row.get(ADDRESS1);
			address2 = row.get(ADDRESS2);
			city = row.get(INSPECT_CITY);
			state = row.get(STATE);
			zipcode = row.get(ZIPCODE);
			
			buyerFirstName = row.get(BUYER_FIRST_NAME);
			buyerLastName = row.get(BUYER_LAST_NAME);
			// Each phone cell is stripped before ranking; a column absent from the sheet passes
			// null to stripPhoneNumber.
			buyerCellPhone = FormatUtility.stripPhoneNumber(row.get(BUYER_CELL_PHONE));
			buyerHomePhone = FormatUtility.stripPhoneNumber(row.get(BUYER_HOME_PHONE));
			buyerOfficePhone = FormatUtility.stripPhoneNumber(row.get(BUYER_OFFICE_PHONE));
			buyerEmail = row.get(BUYER_EMAIL);
			
			spouseCellPhone = FormatUtility.stripPhoneNumber(row.get(SPOUSE_CELL_PHONE));
			spouseHomePhone = FormatUtility.stripPhoneNumber(row.get(SPOUSE_HOME_PHONE));
			FormatUtility.stripPhoneNumber(row.get(SPOUSE_OFFICE_PHONE));
			spouseEmail = row.get(SPOUSE_EMAIL);
			
			buyer2CellPhone = FormatUtility.stripPhoneNumber(row.get(BUYER2_CELL_PHONE));
			buyer2HomePhone = FormatUtility.stripPhoneNumber(row.get(BUYER2_HOME_PHONE));
			FormatUtility.stripPhoneNumber(row.get(BUYER2_OFFICE_PHONE));
			buyer2Email = row.get(BUYER2_EMAIL);
			
			// Required fields are both buyer names, street address 1, city, state and an
			// inspection date that FormatUtility could parse. Each non-blank email must be valid.
			// Every rejection here sets save to false, so the whole upload is rolled back after
			// the loop.
			if (buyerFirstName == null || buyerLastName == null || address == null || city == null || state == null || inspectionDate == null) {
				infos.add("<font color=\"red\">Insufficient info in row " + i + "</font>");
				save = false;
				continue;
			} else if (!isValidEmail(buyerEmail) || !isValidEmail(spouseEmail) || !isValidEmail(buyer2Email)) {				
				infos.add("<font color=\"red\">Invalid email in row " + i + "</font>");
				save = false;
				continue;
			}
			
			// There is no zip lookup here: city and state come only from the sheet, and the zip
			// must be valid or the row is rejected.
			if (!ValidationUtility.isValidZipcode(zipcode)) {
				infos.add("<font color=\"red\">Invalid zipcode in row " + i + "</font>");
				save = false;
				continue;
			}
			
			// The first valid number becomes the main phone and the second, if any, the alternate.
			List<String> phoneNumbers = prioritizePhoneNumbers(buyerCellPhone, buyerHomePhone, spouseCellPhone, spouseHomePhone, buyer2CellPhone, buyer2HomePhone, buyerOfficePhone); 
			
			// A row with no valid phone is skipped with a message, but unlike the checks above it
			// leaves save unchanged, so it alone does not cause the rollback.
			if (phoneNumbers.size() == 0) {
				infos.add("<font color=\"red\">No phone numbers in row " + i + ".  Not adding property</font>");
				continue;
			}
			String phoneNumber = phoneNumbers.get(0);
			String alternatePhoneNumber = (phoneNumbers.size() > 1) ? phoneNumbers.get(1) : null; 
			
			String email = getEmails(buyerEmail, spouseEmail, buyer2Email);
			
			property = new ResidentialProperty();
			// Street address 2 is appended after a space when present, e.g. "12 Main St" and "Apt
			// 3" give "12 Main St Apt 3". The zip is formatted only after it passed validation.
			address = (address2 != null) ? (address + " " + address2) : address;
			zipcode = FormatUtility.formatZipcode(zipcode);
			
			property.setFirstName(buyerFirstName);
			property.setLastName(buyerLastName);
			property.setPhoneNumber(phoneNumber);
			property.setAlternatePhoneNumber(alternatePhoneNumber);
			property.setClientEmails(email);
			property.setStreet(address);
			property.setCity(city);
			property.setState(state);
			property.setZipcode(zipcode);
			property.setInspectionDate(inspectionDate);
			
			Lead lead = new Lead();
			lead.setProperty(property);
			property.getProducts().add(lead);
			
			// A fresh LimitedWarranty is built only to read its service id; the warranty is
			// attached when the company's add-property defaults contain it.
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
			// skipped without clearing save.
			if (SubmitProperty.getExistingPropertyByInfo(property, pi) == null) {
				infos.add("Saving new property " + FormatUtility.getDateString(inspectionDate) + "\t" + escapeHtml(buyerFirstName) + "\t" + escapeHtml(buyerLastName) + "\t" + escapeHtml(phoneNumber) + "\t" + escapeHtml(alternatePhoneNumber) + "\t" + escapeHtml(email) + "\t" + escapeHtml(address) + "\t" + escapeHtml(city) + "\t" + escapeHtml(state) + "\t" + escapeHtml(zipcode));
				pi.save(property);
			} else {
				log.info("Not saving duplicate property " + property.getStreet());
				infos.add("<font color=\"red\">Not saving duplicate property " + escapeHtml(property.getStreet()) + " row: " + i + "</font>");
			}
		}
		// When any row was rejected, the session's transaction is rolled back and the session
		// closed, and the page reports that properties were not saved.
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

	private String getEmails(String buyerEmail, String spouseEmail, String buyer2Email) {
		StringBuilder email = new StringBuilder();
		
		if (buyerEmail != null && buyerEmail.trim().length() > 0) {
			email.append(buyerEmail + ";");
		}
		if (spouseEmail != null && spouseEmail.trim().length() > 0 && !(";" + email.toString()).contains(";" + spouseEmail + ";")) {
			email.append(spouseEmail + ";");
		}
		if (buyer2Email != null && buyer2Email.trim().length() > 0 && !(";" + email.toString()).contains(";" + buyer2Email + ";")) {
			email.append(buyer2Email + ";");
		}
		
		// Removes the trailing ";" left by the last append.
		if (email.length() > 0)
			email.replace(email.length()-1, email.length(), "");
		
		return (email.toString().length() > 0) ? email.toString() : null;
	}

	/**
	 * Builds the phone list in priority order: buyer cell, buyer home, spouse cell, spouse home,
	 * second-buyer cell, second-buyer home, buyer office. Values that fail isValidPhoneNumber are
	 * skipped. A number already in the list is not added again, so a buyer whose cell and home
	 * match yields one entry, and the next valid number becomes the alternate.
	 */
	private List<String> prioritizePhoneNumbers(String buyerCellPhone, String buyerHomePhone, String spouseCellPhone, String spouseHomePhone, 
			String buyer2CellPhone, String buyer2HomePhone, String buyerOfficePhone) {
		List<String> phoneNumbers = new ArrayList<String>();
		
		if (ValidationUtility.isValidPhoneNumber(buyerCellPhone) && !phoneNumbers.contains(buyerCellPhone)) {
			phoneNumbers.add(buyerCellPhone);
		}
		if (ValidationUtility.isValidPhoneNumber(buyerHomePhone) && !phoneNumbers.contains(buyerHomePhone)) {
			phoneNumbers.add(buyerHomePhone);
		}
		if (ValidationUtility.isValidPhoneNumber(spouseCellPhone) && !phoneNumbers.contains(spouseCellPhone)) {
			phoneNumbers.add(spouseCellPhone);
		}
		if (ValidationUtility.isValidPhoneNumber(spouseHomePhone) && !phoneNumbers.contains(spouseHomePhone)) {
			phoneNumbers.add(spouseHomePhone);
		}
		if (ValidationUtility.isValidPhoneNumber(buyer2CellPhone) && !phoneNumbers.contains(buyer2CellPhone)) {
			phoneNumbers.add(buyer2CellPhone);
		}
		if (ValidationUtility.isValidPhoneNumber(buyer2HomePhone) && !phoneNumbers.contains(buyer2HomePhone)) {
			phoneNumbers.add(buyer2HomePhone);
		}
		if (ValidationUtility.isValidPhoneNumber(buyerOfficePhone) && !phoneNumbers.contains(buyerOfficePhone)) {
			phoneNumbers.add(buyerOfficePhone);
		}
					
		return phoneNumbers;
	}

	/**
	 * Null or blank counts as valid, so the email columns stay optional; only non-blank values
	 * reach ValidationUtility.
	 */
	private boolean isValidEmail(String email) {
		return (email == null || email.trim().length() == 0 || ValidationUtility.isValidEmail(email));
	}

	/**
	 * Escapes &, <, >, double and single quotes so sheet text can sit inside the HTML messages.
	 * Null comes back as null, which string concatenation then prints as "null".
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
