/*
 * Turns an Excel workbook into residential property submissions, one per non-empty worksheet, for
 * the given billing company. Each sheet uses fixed positions: property and client fields sit in
 * column 1 of rows 0 to 13, and an appliance table starts at row 16 in columns 0 to 4. Every built
 * property is validated right away. The first sheet that fails stops the import and leaves its
 * error keys and 1-based sheet number on the reader for getInvalidData and getInvalidSheetNumber.
 * The company's default add-property products are attached to each property beside its RecallChek
 * product.
 */
package net.telrenor.data.impor.recallchek;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jxl.Cell;
import jxl.DateCell;
import jxl.Sheet;
import jxl.Workbook;
import jxl.biff.EmptyCell;
import jxl.read.biff.BiffException;

import net.telrenor.data.ResidentialProperty;
import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.company.SubmissionSettings;
import net.telrenor.data.export.recallchek.SendEmail;
import net.telrenor.data.products.Product;
import net.telrenor.data.products.RecallChek;
import net.telrenor.data.recallchek.Appliance;
import net.telrenor.servlets.recallchek.ServletUtility;
import net.rws.common.ValidationUtility;

import org.apache.log4j.Logger;

public class ExcelReader {
	private static Logger log = Logger.getLogger(ExcelReader.class);
		
	/**
	 * Error keys from validateFormData, each mapped to true. The map is replaced, not merged, for
	 * each validated sheet.
	 */
	private Map<String, Boolean> invalidData = new HashMap<String, Boolean>();
	/**
	 * 1-based number of the sheet that failed; it is 0 when no sheet has failed.
	 */
	private int invalidSheetNumber;
	private BillableGroup company;
	
	public ExcelReader(BillableGroup company) {
		this.company = company;
	}
	
    public List<ResidentialProperty> getProperties(byte[] file) throws BiffException, IOException {
        Workbook book = Workbook.getWorkbook(new ByteArrayInputStream(file));
        
        return getPropertiesFromWorkBook(book);
    }
    
    
    /**
     * Returns only the properties from sheets before the first invalid one. For example, if sheet
     * index 2 fails, the list holds the properties from sheets 0 and 1, invalidSheetNumber is 3,
     * and later sheets are never read. Empty sheets are skipped without validation.
     */
    public List<ResidentialProperty> getPropertiesFromWorkBook(Workbook workbook) {
        List<ResidentialProperty> properties = new ArrayList<ResidentialProperty>();
    	
        for(int i = 0; i < workbook.getNumberOfSheets(); i++) {
        	log.info("Reading sheet " + i);
        	
        	Sheet sheet = workbook.getSheet(i);
        	
        	if(!isSheetEmpty(sheet)) {
        		ResidentialProperty property = getPropertyFromSheet(sheet);
        		// invalidData always holds the result for the last sheet validated. It stays empty
        		// when every sheet is empty.
        		this.invalidData = validateFormData(property, true, company);
        		
        		if(this.invalidData.size() > 0) {
        			log.info("Got an invalid sheet " + i);
        			this.invalidSheetNumber = i + 1;
        			return properties;
        		}
        		
        		properties.add(property);
        	}	
        }
        return properties;
    }
    
    
    public int getInvalidSheetNumber() {
    	return invalidSheetNumber;
    }
    
    public Map<String, Boolean> getInvalidData() {
    	return invalidData;
    }
    

	/**
	 * Checks only column 1, rows 0 to 10, so a sheet holding nothing but phone numbers or
	 * appliance rows still counts as empty and is skipped. Any of these fields with non-whitespace
	 * text makes the sheet non-empty.
	 */
	private boolean isSheetEmpty(Sheet sheet) {
		Cell inspectorNameCell      = getCell(sheet, 1, 0);
		Cell firstNameCell          = getCell(sheet, 1, 1);
		Cell lastNameCell           = getCell(sheet, 1, 2);
	    Cell addressCell            = getCell(sheet, 1, 3);
	    Cell cityCell               = getCell(sheet, 1, 4);
	    Cell stateCell              = getCell(sheet, 1, 5);
	    Cell zipcodeCell            = getCell(sheet, 1, 6);
	    Cell inspectionDateCell     = getCell(sheet, 1, 7);
	    Cell clientEmailCell        = getCell(sheet, 1, 8);
	    Cell buyersAgentEmailCell   = getCell(sheet, 1, 9);
	    Cell sellersAgentEmailCell  = getCell(sheet, 1, 10);
	    
	    String inspectorName = inspectorNameCell.getContents();
	    String firstName = firstNameCell.getContents();
	    String lastName = lastNameCell.getContents();
	    String address = addressCell.getContents();
	    String city = cityCell.getContents();
	    String state = stateCell.getContents();
	    String zipcode = zipcodeCell.getContents();
	    String inspectionDate = inspectionDateCell.getContents();
	    String clientEmail = clientEmailCell.getContents();
	    String buyersAgentEmail = buyersAgentEmailCell.getContents();
	    String sellersAgentEmail = sellersAgentEmailCell.getContents();

	    if(inspectorName != null && inspectorName.trim().length() != 0) { 
	    	return false; 
	    }
	    if(firstName != null && firstName.trim().length() != 0) { 
	    	return false; 
	    }
	    if(lastName != null && lastName.trim().length() != 0) { 
	    	return false; 
	    }
	    if(address != null && address.trim().length() != 0) { 
	    	return false; 
	    }
	    if(city != null && city.trim().length() != 0) { 
	    	return false; 
	    }
	    if(state != null && state.trim().length() != 0) { 
	    	return false; 
	    }
	    if(zipcode != null && zipcode.trim().length() != 0) { 
	    	return false; 
	    }
	    if(inspectionDate != null && inspectionDate.trim().length() != 0) { 
	    	return false; 
	    }
	    if(clientEmail != null && clientEmail.trim().length() != 0) { 
	    	return false; 
	    }
	    if(buyersAgentEmail != null && buyersAgentEmail.trim().length() != 0) { 
	    	return false; 
	    }
	    if(sellersAgentEmail != null && sellersAgentEmail.trim().length() != 0) { 
	    	return false; 
	    }

		return true;
	}
    

	/**
	 * Reads column 1 at rows 0 to 10, 12 and 13; rows 11, 14 and 15 are not read.
	 */
	private ResidentialProperty getPropertyFromSheet(Sheet sheet) {
		ResidentialProperty property = new ResidentialProperty();
		
		Cell inspectorNameCell      = getCell(sheet, 1, 0);
		Cell firstNameCell          = getCell(sheet, 1, 1);
		Cell lastNameCell           = getCell(sheet, 1, 2);
	    Cell addressCell            = getCell(sheet, 1, 3);
	    Cell cityCell               = getCell(sheet, 1, 4);
	    Cell stateCell              = getCell(sheet, 1, 5);
	    Cell zipcodeCell            = getCell(sheet, 1, 6);
	    Cell clientEmailCell        = getCell(sheet, 1, 8);
	    Cell buyersAgentEmailCell   = getCell(sheet, 1, 9);
	    Cell sellersAgentEmailCell  = getCell(sheet, 1, 10);
	    Cell phoneNumberCell        = getCell(sheet, 1, 12);
	    Cell alternatePhoneNumberCell = getCell(sheet, 1, 13);
	    Cell inspectionDateCell     = getCell(sheet, 1, 7);
	    
	    String inspectorName = inspectorNameCell.getContents();
	    String firstName = firstNameCell.getContents();
	    String lastName = lastNameCell.getContents();
	    String address = addressCell.getContents();
	    String city = cityCell.getContents();
	    String state = stateCell.getContents();
	    String zipcode = zipcodeCell.getContents();
	    String clientEmail = clientEmailCell.getContents();
	    String buyersAgentEmail = buyersAgentEmailCell.getContents();
	    String sellersAgentEmail = sellersAgentEmailCell.getContents();
	    Date inspectionDate = null;
	    String phoneNumber = phoneNumberCell.getContents();
	    String alternatePhoneNumber = alternatePhoneNumberCell.getContents();
	    
	    // An inspection date typed as text or as a plain number is not a DateCell, so the date
	    // stays null, and validation then reports it as inspectionDate unless the consumer
	    // exception applies.
	    if(inspectionDateCell instanceof DateCell) {
	    	inspectionDate = ((DateCell)inspectionDateCell).getDate();
	    }
	    
	    log.info("zipcode " + zipcode);
	    
	    property.setInspectorName(inspectorName);
	    property.setFirstName(firstName);
	    property.setLastName(lastName);
	    property.setStreet(address);
	    property.setCity(city);
	    property.setState(state);
	    property.setZipcode(zipcode);
	    property.setInspectionDate(inspectionDate); 
	    property.setPhoneNumber(phoneNumber);
	    property.setAlternatePhoneNumber(alternatePhoneNumber);
	    
	    // Blank email cells are never passed to the setters, and the stored addresses are trimmed.
	    if(clientEmail != null && clientEmail.trim().length() > 0) {
	    	property.setClientEmails(clientEmail.trim());
	    }
	    
	    if(buyersAgentEmail != null && buyersAgentEmail.trim().length() > 0) {
	    	property.setBuyersAgentEmails(buyersAgentEmail.trim());
	    }
	    
	    if(sellersAgentEmail != null && sellersAgentEmail.trim().length() > 0) {
	    	property.setSellersAgentEmails(sellersAgentEmail.trim());
	    }
	    
	    // The RecallChek product is attached first, and its appliance list is filled from the
	    // sheet's table.
	    RecallChek recallChek = new RecallChek();
	    recallChek.setProperty(property);
	    property.getProducts().add(recallChek);
	    
	    property.getRecallChek().setAppliances1(getAppliances(recallChek, sheet));
	    
	    // RecallChek entries among the company defaults are skipped because one was already added
	    // above, which leaves a single RecallChek per property.
	    for (Product product : SubmissionSettings.serviceIdsToProducts(company.getCompanyPreferences().getSubmissionSettings().getAddPropertyDefaults())) {
	        if (!(product instanceof RecallChek)) {
	            product.setProperty(property);
	            property.getProducts().add(product);
	        }
	    }
	    
		return property;
	}
	
	
	/**
	 * Reads from row 16 down, one appliance per row: column 0 name, 1 make, 2 model, 3 serial, 4
	 * notes. Reading stops at the first row where name, make and model are all blank, even if
	 * serial or notes hold text. For example, data in rows 16 and 17, a blank row 18 and data in
	 * row 19 give two appliances. A sheet with 16 or fewer rows gives an empty list.
	 */
	private List<Appliance> getAppliances(RecallChek recallChek, Sheet sheet) {
		List<Appliance> appliances = new ArrayList<Appliance>();
	
		// base row
		int base = 16;
		
		int i = 0;
		while(i + base < sheet.getRows()) {
			Cell applianceCell = getCell(sheet, 0, base + i);
			Cell makeCell = getCell(sheet, 1, base + i);
			Cell modelNumberCell = getCell(sheet, 2, base + i);
			Cell serialNumberCell = getCell(sheet, 3, base + i);
			Cell notesCell = getCell(sheet, 4, base + i);
			
			String appliance = applianceCell.getContents();
			String make = makeCell.getContents();
			String modelNumber = modelNumberCell.getContents();
			String serialNumber = serialNumberCell.getContents();
			String notes = notesCell.getContents();
			
			// check if the row is empty
			if((appliance != null && appliance.trim().length() > 0) ||
				(make != null && make.trim().length() > 0) ||
				(modelNumber != null && modelNumber.trim().length() > 0)) {
				
				Appliance newAppliance = new Appliance(recallChek);
				
				newAppliance.setNameOfProduct(appliance);
				newAppliance.setBrand(make);
				newAppliance.setModelNumber(modelNumber);
				newAppliance.setSerialNumber(serialNumber);
				newAppliance.setNotes(notes);
				
				appliances.add(newAppliance);
			} else {
				break;
			}
			
			i++;
		}
		
		return appliances;
	}
	
	/**
	 * A cell beyond the sheet's last used row or column reads as an empty cell, as a blank cell
	 * inside it does, so a short or empty sheet is read like a blank one.
	 */
	private Cell getCell(Sheet sheet, int column, int row) {
		return (column < sheet.getColumns() && row < sheet.getRows()) ? sheet.getCell(column, row) : new EmptyCell(column, row);
	}
	

    /**
     * An empty result means the property passes. Client first and last names, street, at least one
     * email and at least one appliance are required. Phone numbers are checked only when not
     * blank.
     */
    private Map<String, Boolean> validateFormData(ResidentialProperty property, boolean validDataSource, BillableGroup company) {
        Map<String, Boolean> invalidMap = new HashMap<String, Boolean>();

        if (!validDataSource) {
            invalidMap.put("dataSource", true);
        }

        if (!ServletUtility.isValidString(property.getFirstName())) { 
        	invalidMap.put("clientFirstName", true); 
        }
        if (!ServletUtility.isValidString(property.getLastName())) { 
        	invalidMap.put("clientLastName", true); 
        }
        if (property.getPhoneNumber() != null && property.getPhoneNumber().trim().length() > 0 && !ValidationUtility.isValidPhoneNumberFormatMany(property.getPhoneNumber())) { 
        	invalidMap.put("clientPhoneNumber", true); 
        }
        if (property.getAlternatePhoneNumber() != null && property.getAlternatePhoneNumber().trim().length() > 0 && !ValidationUtility.isValidPhoneNumberFormatMany(property.getAlternatePhoneNumber())) { 
        	log.warn("Invalid alternate phone number " + property.getAlternatePhoneNumber());
        	invalidMap.put("clientPhoneNumberAlternate", true); 
        }
        
        // Email keys are numbered across all addresses in EmailType order, and valid ones advance
        // the count too. If the first present type lists two addresses and the next lists one,
        // they are email0, email1 and email2, and only the invalid ones enter the map. Having no
        // email of any type reports email0.
        if(property.getEmails().size() > 0) {
            int i = 0;
        	for (ResidentialProperty.EmailType emailType : ResidentialProperty.EmailType.values()) {
            	if (property.getEmails().containsKey(emailType)) {
            		String emailString = property.getEmails().get(emailType);
            		
            		 for (String email : SendEmail.getEmailList(emailString)) {
                         if (!ValidationUtility.isValidEmail(email)) {
                           invalidMap.put("email" + i, true);
                         }
                         i++;
                     }
            	}
            }     
        } else {
        	invalidMap.put("email0", true);
        }
        
       	if (!ServletUtility.isValidString(property.getStreet())) { 
       		invalidMap.put("address", true); 
       	}

        // City and state may be blank when the zipcode is valid; a missing value is reported only
        // together with an invalid zipcode.
        if (!ServletUtility.isValidString(property.getCity()) && !ValidationUtility.isValidZipcode(property.getZipcode())) {
            invalidMap.put("city", true);
        }
        if (!ServletUtility.isValidString(property.getState()) && !ValidationUtility.isValidZipcode(property.getZipcode())) {
            invalidMap.put("state", true);
        }
        // An inspection date is required unless the property has a company whose phone number
        // field equals "consumer".
        if ((property.getCompany() == null || !property.getCompany().getPhoneNumber().equals("consumer")) && property.getInspectionDate() == null) {
            invalidMap.put("inspectionDate", true);
        }

        // A non-blank zipcode must be valid. A blank or invalid one is also reported when city or
        // state is missing, so valid city and state with a blank zipcode pass both branches.
        if (property.getZipcode() != null && property.getZipcode().trim().length() != 0 && !ValidationUtility.isValidZipcode(property.getZipcode())) {
            invalidMap.put("zipcode", true);
        } else if (!ValidationUtility.isValidZipcode(property.getZipcode()) && (!ServletUtility.isValidString(property.getState()) || !ServletUtility.isValidString(property.getCity()))) {
            invalidMap.put("zipcode", true);
        }

        if (property.getRecallChek().getAppliances1().size() == 0) {
            invalidMap.put("appliance", true);
        }
        return invalidMap;
    }
}
