/*
 * Imports the rows of an uploaded Excel sheet as residential properties for the company whose
 * upload packet sits in the session. The packet is an Object array holding the company id, the
 * file bytes and the products enabled for each property. Rows are read through the company's saved
 * column mapping and checked one by one, and each valid, non-duplicate row is saved with a fresh
 * copy of each enabled product. One bad row rolls back the whole batch. The HTML-formatted
 * messages are then shown either on the generic form or back on the upload form.
 */
package net.telrenor.servlets.inspectors.upload;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jxl.read.biff.BiffException;

import net.telrenor.data.ResidentialProperty;
import net.telrenor.data.Zipcode;
import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.products.LimitedWarranty;
import net.telrenor.data.products.MoldSafe;
import net.telrenor.data.products.Product;
import net.telrenor.data.products.RadonProtectionPlan;
import net.telrenor.data.products.RecallChek;
import net.telrenor.data.products.SewerGuard;
import net.telrenor.data.products.TermiteProtectionPlan;
import net.telrenor.servlets.integration.recallchek.SubmitProperty;
import net.telrenor.util.CompanyUtility;
import net.rws.common.FormatUtility;
import net.rws.common.ValidationUtility;
import net.rws.common.html.Element;
import net.rws.common.servlets.GenericForm;
import net.rws.common.util.DatabaseRoutines;
import net.rws.common.util.GenericExcelReader;
import net.rws.common.util.SearchCriteria;

import org.apache.log4j.Logger;

public class FinalizePropertiesExcel extends GenericForm {

	private static Logger log = Logger.getLogger(FinalizePropertiesExcel.class);
	private static final String FORM_NAME = "FinalizePropertiesExcel";
	private static final String HEADER = "Upload Properties from Excel";
	
	@Override
	public void doGet(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {

		HttpSession session= request.getSession();
		PersistenceInterface pi = null;
		BillableGroup company = null;
		
		// The packet is an Object array laid out as {Long company id, byte[] file, List of enabled
		// products}; the indexes read below depend on that order.
		Object[] excelUploadPacket = session.getAttribute(InspectorUploadConstants.EXCEL_UPLOAD_FILE_PACKET) != null ?
							(Object[])session.getAttribute(InspectorUploadConstants.EXCEL_UPLOAD_FILE_PACKET) : null;
		String user = request.getRemoteUser();
		// Unboxing requires the session to hold "companyId" as a Long.
		long companyId = (Long)session.getAttribute("companyId");
		
		long packetCompanyId = excelUploadPacket != null ? (Long)excelUploadPacket[0] : 0L;
		byte[] excelFile = excelUploadPacket != null ? (byte[])excelUploadPacket[1] : null;
		List<Product> enabledProducts = excelUploadPacket != null ? (List<Product>)excelUploadPacket[2] : null;
		List<String> infos = new ArrayList<String>();
		boolean saved = false;
		
		//security, ensure that the packet and the user credentials are ok
		if(excelUploadPacket == null || companyId != packetCompanyId){
			response.sendRedirect(InspectorUploadConstants.UPLOAD_PROPERTIES_EXCEL_FORM_ACTION);
			return;
		}
		
		//get company
		try{
			pi = new PersistenceInterface();
			company = DatabaseRoutines.getObjectById(pi, companyId, BillableGroup.class);
			
			// The column mapping comes from the company's preferences, the same mapping the
			// field-matching form stores before redirecting here.
			saved = savePropertiesFromExcel(pi, infos, company.getCompanyPreferences().getExcelUploadFieldMapping(),
					enabledProducts, packetCompanyId, excelFile, user);
			
			if(saved){
				
				// The packet is dropped only after a successful save, so a repeated request
				// redirects to the upload form instead of importing the same rows again; after a
				// failure it stays in the session.
				session.removeAttribute(InspectorUploadConstants.EXCEL_UPLOAD_FILE_PACKET);
				request.setAttribute(InspectorUploadConstants.PROPERTY_INFOS, infos);
				setRequiredAttributes(request, infos, InspectorUploadConstants.FINALIZE_PROPERTIES_EXCEL_FORM_ACTION,
						FORM_NAME, HEADER);
				setInputsAttribute(request, infos);
				request.getRequestDispatcher("/GenericForm.fjsp").forward(request, response);
				
			}else{
				
				// On failure, the messages, including the red summary at index 0, go back to the
				// upload form.
				request.setAttribute(InspectorUploadConstants.PROPERTY_INFOS, infos);
				request.getRequestDispatcher(InspectorUploadConstants.UPLOAD_PROPERTIES_EXCEL_FORM_ACTION).forward(
						request, response);
			}
			
		}finally{
			// The persistence interface is closed on every path once it has been opened, including
			// after an exception.
			if(pi != null){
				pi.close();
			}
		}
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		doGet(request, response);
	}

	@Override
	protected Map<String, Object> getFormValues(Class clazz, Object object, HttpServletRequest request) {
		
		return null;
	}

	/**
	 * Turns each message in the info list passed as input conditions into one display element,
	 * keeping list order.
	 */
	@Override
	protected List<Element> getPossibleElements(Object inputConditions) {
		List<Element> elements = new ArrayList<Element>();
		List<String> infos = (List<String>)inputConditions;
		
		for(String info : infos){
			elements.add(new Element(info));
		}
		
		return elements;
	}

	/**
	 * Returns true only if every row passed validation. Valid rows are saved inside the loop, and
	 * any failure rolls back the transaction, so either all valid rows are kept or none. Messages
	 * are appended per row, with a summary inserted at index 0.
	 */
	private boolean savePropertiesFromExcel(PersistenceInterface pi, List<String> infos,
			Map<String, String> fieldMapping, List<Product> enabledProducts,
			long companyId, byte[] file, String user) {

		boolean save = true;
		GenericExcelReader excelReader = new GenericExcelReader();
		List<Map<String, String>> rows = null;
		BillableGroup company = null;
		String areaCode;
		int i = 1;

		company = DatabaseRoutines.getObjectById(pi, companyId, BillableGroup.class);
		// Takes the first three characters of the company phone as the area code; this needs a
		// non-null company phone of at least three characters.
		areaCode = company.getPhoneNumber().substring(0, 3);
		try {
			rows = excelReader.getRowMaps(file);
		} catch (BiffException e) {
			log.error(e, e);
		} catch (FileNotFoundException e) {
			log.error(e, e);
		} catch (IOException e) {
			log.error(e, e);
		}
		// Any read exception leaves rows null; it is only logged, and this message is the only one
		// the user sees.
		if(rows == null){
			infos.add(0, "<font color=\"red\">Unable to read spreadsheet, not saving properties</font>");
			return false;
		}

		for(Map<String, String> row : rows){
			// With i starting at 1, the first data row is reported as row 2, matching the sheet
			// once the header line is counted.
			i++;//we increment the row number before anything else to get the actual row number in the spreadsheet

			Date inspectionDate = FormatUtility.getDateFromField(row.get(fieldMapping.get("inspectionDate")));
			String clientName = row.get(fieldMapping.get("clientsName"));
			String firstName = row.get(fieldMapping.get("clientFirstName"));
			String lastName = row.get(fieldMapping.get("clientLastName"));
			String phone = row.get(fieldMapping.get("clientPhoneNumber"));
			String email = row.get(fieldMapping.get("clientEmail"));
			String address = row.get(fieldMapping.get("address"));
			// City, state, inspector name and alternate phone are optional in the mapping, so
			// their absence yields null rather than a lookup with a null key.
			String city = fieldMapping.containsKey("city") ? row.get(fieldMapping.get("city")) : null;
			String state = fieldMapping.containsKey("state") ? row.get(fieldMapping.get("state")) : null;
			String zipcode = row.get(fieldMapping.get("zipcode"));
			String inspectorName = fieldMapping.containsKey("inspectorName") ?
					row.get(fieldMapping.get("inspectorName")) : null;
			String alternatePhone = fieldMapping.containsKey("alternateClientPhoneNumber") ?
					row.get(fieldMapping.get("alternateClientPhoneNumber")) : null;
			ResidentialProperty property;

			// When only a full name is mapped, the last space-separated word becomes the last name
			// and the rest the first name. For "Mary Ann Smith" the last name is "Smith", and
			// removing " Smith" leaves "Mary Ann". For a single word such as "Cher", both names
			// become "Cher".
			lastName = (lastName == null && clientName != null) ? (clientName.split(" ")[clientName.split(" ").length - 1]) : lastName;
			firstName = (firstName == null && clientName != null) ? clientName.replace(" " + lastName, "") : firstName;
			// clientName is rebuilt with no separator; after this it serves only as a check that
			// both name parts exist.
			clientName = (firstName == null || lastName == null) ? null : firstName + lastName;
			
			log.info(firstName + "\t" + lastName + "\t" + address);
			
			// City and state are filled from the zipcode table only when one of them is missing
			// and the zipcode is valid. The first matching record then overwrites both.
			if((city == null || state == null) && ValidationUtility.isValidZipcode(zipcode)){
				
				zipcode = FormatUtility.formatZipcode(zipcode);
				
				List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
				constraints.add(new SearchCriteria("zipcode", zipcode,SearchCriteria.searchTypes.EQUALITY));
				
				List<Zipcode> zipcodeRecords = pi.searchClassByCriteria(Zipcode.class, constraints);
				
				if(zipcodeRecords.size() > 0){
					Zipcode zipcodeRecord = zipcodeRecords.get(0);
					city = zipcodeRecord.getCity();
					state = zipcodeRecord.getState();
				}
			}
			
			// Rows that fail a check set save to false and continue, so every bad row in the sheet
			// is reported in one pass instead of stopping at the first.
			if(clientName == null || address == null || city == null || state == null || inspectionDate == null){
				infos.add("<font color=\"red\">Insufficient info in row " + i + "</font>");
				save = false;
				continue;
			}
			if(email != null && email.trim().length() > 0){
				if(!ValidationUtility.isValidEmail(email)){
					infos.add("<font color=\"red\">Invalid email in in row " + i + "</font>");
					save = false;
					continue;
				}
			}
			if(phone != null && phone.trim().length() > 0){
				phone = FormatUtility.stripPhoneNumber(phone);	
				// A stripped number of seven characters gets the company's area code in front,
				// making ten, before validation; for example, with area code 555, a seven-digit
				// local number becomes 555 followed by those digits.
				if(phone.length() == 7){
					phone = areaCode + phone;
				}
				if(!ValidationUtility.isValidPhoneNumber(phone)){
					phone = null;
					infos.add("<font color=\"red\">Invalid phone in in row " + i + "</font>");
					save = false;
					continue;
				}
			}
			if(alternatePhone != null && alternatePhone.trim().length() > 0){
				alternatePhone = FormatUtility.stripPhoneNumber(alternatePhone);
				if(alternatePhone.length() == 7){
					alternatePhone = areaCode + alternatePhone;
				}
				if(!ValidationUtility.isValidPhoneNumber(alternatePhone)){
					alternatePhone = null;
					infos.add("<font color=\"red\">Invalid alternate phone in in row " + i + "</font>");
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
			property.setInspectorName(inspectorName);
			property.setAlternatePhoneNumber(alternatePhone);
			
			// Each property gets its own new product instances built from the service ids of the
			// enabled products; the packet's product objects are never attached directly.
			for(Product product : enabledProducts){
				Product newProduct = Product.getProductFromServiceId(product.getServiceId());
				configureProduct(company, newProduct);
				newProduct.setProperty(property);
				property.getProducts().add(newProduct);
			}
			
			property.setCompany(company);
			property.setNewLeadsProgram(company.getNewLeadsProgram());
			property.setSubmittedBy(user + ", ExcelUploader");
			property.setLastEdited(user);
				
			// A duplicate is only reported and skipped. It does not clear save, so duplicates
			// alone never block the import.
			if(SubmitProperty.getExistingPropertyByInfo(property, pi) == null){
				// Geocoding runs only for new properties, just before they are saved.
				property.updateGeoCoding();
				
				// Spreadsheet values are escaped because these messages are rendered as HTML next
				// to the font tags. A null value shows as the text "null".
				infos.add("Saving new property " + FormatUtility.getDateString(inspectionDate) + "\t" + escapeHtml(firstName) + "\t" +
						escapeHtml(lastName) + "\t" + escapeHtml(phone) + "\t" + escapeHtml(email) + "\t" + escapeHtml(address) + "\t" +
						escapeHtml(city) + "\t" + escapeHtml(state) + "\t" + escapeHtml(zipcode));
				
				pi.save(property);
			}else{
				log.info("Not saving duplicate property " + property.getStreet());

				infos.add("<font color=\"red\">Not saving duplicate property " + FormatUtility.getDateString(inspectionDate) +
						"\t" + escapeHtml(firstName) + "\t" + escapeHtml(lastName) + "\t" + escapeHtml(phone) + "\t" + escapeHtml(email) +
						"\t" + escapeHtml(address) + "\t" + escapeHtml(city) + "\t" + escapeHtml(state) +
						"\t" + escapeHtml(zipcode) + " row: " + i + "</font>");
			}
		}
		if(!save){
			infos.add(0, "<font color=\"red\">Not saving properties</font>");
			log.info("Not saving properties");
			// Rolling back discards every property saved earlier in the loop. The session is then
			// closed before the caller's close in the finally block.
			pi.getSession().getTransaction().rollback();
			pi.getSession().close();
		}else{
			infos.add(0, "<font color=\"green\">Properties saved</font>");
		}
		
		return save;
	}
	
	/**
	 * Replaces the five HTML-special characters with entities and copies every other character
	 * unchanged; null input returns null.
	 */
	private static String escapeHtml(String value){
		if(value == null){
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length());
		for(char c : value.toCharArray()){
			switch(c){
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Sets company-specific terms on a new product according to its type. Radon plans get only a
	 * modifier, MoldSafe gets only a duration, and any other type is left as created.
	 */
	private void configureProduct(BillableGroup company, Product newProduct){
		String modifier;
		
		if(newProduct instanceof RecallChek){
		
			((RecallChek)newProduct).setReleaseStatus(RecallChek.ReleaseStatus.PENDING_DATA);
		
		}else if(newProduct instanceof LimitedWarranty){
			
			LimitedWarranty warranty = ((LimitedWarranty)newProduct);
			
			modifier = CompanyUtility.getLimitedWarrantyModifier(company);
			warranty.setDuration(company.getBillingSettings().getWarrantyDuration());
			warranty.setDivision(company.getDivision());
			warranty.setModifier(modifier);
		}else if(newProduct instanceof TermiteProtectionPlan){
			
			TermiteProtectionPlan tpp = ((TermiteProtectionPlan)newProduct);
			
			modifier = CompanyUtility.getClaimableProductModifier(company);
			tpp.setDuration(company.getBillingSettings().getTppDuration());
			tpp.setModifier(modifier);
			
		}else if(newProduct instanceof SewerGuard){
			
			SewerGuard sewerGard = ((SewerGuard)newProduct);
			
			modifier = CompanyUtility.getClaimableProductModifier(company);
			sewerGard.setDuration(company.getBillingSettings().getSewerGardDuration());
			sewerGard.setModifier(modifier);
			
		}else if(newProduct instanceof RadonProtectionPlan){
			
			RadonProtectionPlan rpp = ((RadonProtectionPlan)newProduct);
			
			modifier = CompanyUtility.getClaimableProductModifier(company);
			rpp.setModifier(modifier);
			
		}else if(newProduct instanceof MoldSafe){
			
			MoldSafe moldSafe = (MoldSafe)newProduct;
			
			moldSafe.setDuration(company.getBillingSettings().getMoldSafeDuration());
			
		}
	}	
}
