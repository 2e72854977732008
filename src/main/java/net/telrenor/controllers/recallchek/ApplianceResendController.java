/*
 * Resends appliance-notice emails to addresses listed in a spreadsheet whose path is given on the
 * command line. main picks the inspector or homeowner branch from a keyword argument and passes
 * the path that follows it to the matching method. Both methods read the sheet as a list of row
 * maps and send one email per row. The homeowner path also opens a database session to look up
 * each property's encrypted product id before sending.
 */
package net.telrenor.controllers.recallchek;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import jxl.read.biff.BiffException;

import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.export.recallchek.SendEmail;
import net.rws.common.util.GenericExcelReader;

import org.apache.log4j.Logger;

public class ApplianceResendController {
    private static Logger log = Logger.getLogger(ApplianceResendController.class);

    public static void main(String... args) {
	// "inspectors" is tested first, so if both keywords are given, only the inspector branch runs.
	boolean inspector = args.length > 0
		&& Arrays.asList(args).contains("inspectors");
	boolean homeowner = args.length > 0
		&& Arrays.asList(args).contains("homeowners");

	if (inspector) {
	    // The path is the argument right after the keyword: for args "inspectors list.xls",
	    // indexOf gives 0, so the index is 1 and the path is "list.xls". If the keyword is the
	    // last argument, the index equals args.length, the path is null, and nothing is sent.
	    int inspectorIndex = Arrays.asList(args).indexOf("inspectors") + 1;
	    String inspectorFile = inspectorIndex < args.length ? Arrays
		    .asList(args).get(inspectorIndex) : null;
	    if (inspectorFile != null) {
		try {
		    new ApplianceResendController().notifyInspectors(
			    inspectorFile);
		} catch (Exception e) {
		    // Any failure, such as a missing file, is only logged, and main returns normally.
		    log.error(e, e);
		}
	    }
	} else if (homeowner) {
	    int homeownerIndex = Arrays.asList(args).indexOf("homeowners") + 1;
	    String homeownerFile = homeownerIndex < args.length ? Arrays
		    .asList(args).get(homeownerIndex) : null;
	    if (homeownerFile != null) {
		try {
		    new ApplianceResendController().notifyHomeowners(homeownerFile);
		} catch (Exception e) {
		    log.error(e, e);
		}
	    }
	}

    }

    public ApplianceResendController() {
	log.info("Generating Monthly Invoices by date");

    }

    private void notifyHomeowners(String homeownerFile)
	    throws BiffException, FileNotFoundException, IOException {
	GenericExcelReader reader = new GenericExcelReader();
	List<Map<String, String>> rows = reader.getRowMaps(new
		FileInputStream(homeownerFile));
	PersistenceInterface pi = new PersistenceInterface();
	for (Map<String, String> row : rows) {
	    // Each row has its own try, so a bad or null PROPERTYID (Long.parseLong throws) or a
	    // failed send is logged and the loop moves on to the next row.
	    try {
		
		String homeownerEmail = row.get("HOMEOWNEREMAIL");
		String propertyId = row.get("PROPERTYID");
		String query = "select p.encryptedid  from products p where p.dtype = 'RecallChek' and p.property = :propertyId";
		// Hibernate's uniqueResult returns null when no product matches, so a null id is then
		// logged and sent. It throws when more than one product matches, which this row's catch
		// logs.
		String encryptId = (String) pi.getSession().createSQLQuery(query)
			.setLong("propertyId", Long.parseLong(propertyId)).uniqueResult();
		log.info("Sending email to "+propertyId+"/"+encryptId);
		SendEmail.sendApplianceResendEmailHomeowner(homeownerEmail, encryptId);
	    }
	    catch (Exception ex) {
		log.error(ex, ex);
	    }
	}
	// The shared session is closed once after all rows; the per-row catches keep row failures from
	// skipping this close.
	pi.close();
	
    }

    private void notifyInspectors(String inspectorFile)
	    throws BiffException, FileNotFoundException, IOException {
	GenericExcelReader reader = new GenericExcelReader();
	List<Map<String, String>> rows = reader.getRowMaps(new
	FileInputStream(inspectorFile));
	// This loop has no per-row catch, so one failed send stops the remaining rows and the
	// exception reaches main's log.
	for (Map<String, String> row : rows) {
	    String inspectorEmail = row.get("INSPECTOREMAIL");
	    SendEmail.sendApplianceResendEmailInspector(inspectorEmail);
	}

    }
}
