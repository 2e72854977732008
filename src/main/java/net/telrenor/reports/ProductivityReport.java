package net.telrenor.reports;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.mail.MessagingException;
import javax.mail.internet.AddressException;

import jxl.Workbook;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;
import jxl.write.biff.RowsExceededException;

import net.telrenor.data.ResidentialProperty;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.recallchek.Appliance;
import net.rws.common.FormatUtility;
import net.rws.common.util.SearchCriteria;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;

/**
 * This class is responsible for generating the image entry and productivity report
 * 
 */
public class ProductivityReport {

	private static Logger log = Logger.getLogger(ProductivityReport.class); 

	/**
	 * Number of past days shown as columns on the Productivity sheet, ending yesterday.
	 */
	private static final int DAYS_OF_PRODUCTIVITY = 30;
	
	//Set the number of items outstanding that we think is unreasonable
	private static final int THRESHOLD = 150;
	
	/**
	 * The method that this class is driven from.
	 * @param args email addresses to send the report to
	 */
	public static void main(String... args) {

		// The report is built before the threshold check, so it is generated even on runs that
		// send no email.
		byte[] productivityReport = createProductivityReport(DAYS_OF_PRODUCTIVITY);

		List<String> fileNames = new ArrayList<String>();
		
		//Create the persistence interface so that we can interact with the database
		PersistenceInterface pi = new PersistenceInterface();
		
		// Native SQL compares against stored ordinals, so reordering or inserting constants in
		// Appliance.ImageReviewState changes which rows are counted. The count comes back as a
		// BigInteger, which is why it is cast before intValue().
		int imageEntryReviewOutstanding = ((BigInteger)pi.getSession().createSQLQuery("select count(id) " +
		"from appliances where imagereviewstate in (" + Appliance.ImageReviewState.THIRD_PARTY_REVIEW.ordinal() +
		", " + Appliance.ImageReviewState.INSPECTOR_REVIEW.ordinal() + ", " + 
				Appliance.ImageReviewState.THIRD_PARTY_REVIEW_VALID_MODEL.ordinal()+ ")").list().get(0)).intValue();
		
		// The email goes out only when strictly more than THRESHOLD items are outstanding, so
		// exactly 150 sends nothing.
		if(imageEntryReviewOutstanding <= THRESHOLD){
			//If we are not above the threshold don't email right now
			pi.close();
			return;
		}
		
		//Set the name of the report attachment
		fileNames.add("ImageEntry.xls");

		//Finally send our report to the email addresses we were given
		try {
			LeadSalesReportGenerator.sendByte("Image Entry Review Outstanding - " + 
					imageEntryReviewOutstanding, fileNames, productivityReport, args);
		} catch (AddressException e) {
			log.error(e,e);
		} catch (MessagingException e) {
			log.error(e,e);
		}
		pi.close();
	}

	/**
	 * Creates the image entry and productivity report.
	 * @param numDays the number of days to cover for this report
	 * @return The byte array of the data.
	 */
	public static byte[] createProductivityReport(int numDays) {
		PersistenceInterface pi = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			pi = new PersistenceInterface();

			// Both sheets are created at index 0, so Productivity, added second, ends up first in
			// the workbook.
			WritableWorkbook workbook = Workbook.createWorkbook(baos);

			//Generate the image entry review data, write it to the page
			LeadSalesReportGenerator.writeToSheet(workbook.createSheet("Image Entry", 0),
					LeadSalesReportGenerator.getImageEntrySheets(pi));

			//Generate the workable data, write it to the page
			createDataEntrySheet(pi, workbook.createSheet("Productivity", 0), numDays);

			workbook.write();
			workbook.close();
		} catch (IOException e) {
			// Errors are only logged, so the returned bytes may then be empty or incomplete.
			log.error(e,e);
		} catch (RowsExceededException e) {
			log.error(e,e);
		} catch (WriteException e) {
			log.error(e,e);
		} finally {
			if(pi != null){
				pi.close();
			}
		}

		return baos.toByteArray();
	}

	/**
	 * Method that creates and populates the specified sheet with properties and the RecallCheks
	 * that were submitted
	 * @param pi The persistence interface that talks to the database
	 * @param sheet The sheet to add the data to
	 * @param numDays The number of days to retrieve data for
	 * @throws IOException
	 * @throws RowsExceededException
	 * @throws WriteException
	 */
	public static void createDataEntrySheet(PersistenceInterface pi, WritableSheet sheet,
			int numDays) throws IOException, RowsExceededException, WriteException {
		//Get the dates we are interested in
		List<Date> dates = getDates(numDays);
		//Using the dates, get the data we are going to display in the report
		Map<String, Map<Date, int[]>> dataEntryStats = getDataEntryStats(pi, dates.get(dates.size()-1), dates.get(0));
		//Get the rows of data in string format to be added to the excel document
		List<List<String>> rows = getRows(dates, dataEntryStats);

		//Write the data to the report
		LeadSalesReportGenerator.writeToSheet(sheet, rows);
	}

	/**
	 * Transforms the given map of data to a list of rows which can be read by the
	 * excel adapting classes.
	 * @param dates The dates that we are going to show
	 * @param dataEntryStats The aggregate data for the given list of dates
	 * @return The list of rows of data
	 */
	private static List<List<String>> getRows(List<Date> dates, Map<String, Map<Date, int[]>> dataEntryStats) {
		List<List<String>> rows = new ArrayList<List<String>>();
		// The header row comes first, and each user then adds two rows, giving 1 + 2 × users rows.
		// User order follows a HashMap and is not fixed.
		rows.add(getDateHeader(dates));

		//For each data entry person, put a row for the properties entered, and a second row for
		//the recall cheks entered
		for(Map.Entry<String, Map<Date, int[]>> entry:dataEntryStats.entrySet()){
			//The data entry person
			String user = entry.getKey();
			//The structure to hold the data for each day
			Map<Date, int[]> entries = entry.getValue();
			
			//The row for the properties added
			List<String> totalRow = new ArrayList<String>();
			
			//The row for the RecallCheks added
			List<String> rcRow = new ArrayList<String>();
			// Columns are name, label, then one per date. The RC row leaves the name blank so each
			// pair reads as one block. With 3 dates every row has 5 cells.
			totalRow.add(user);
			totalRow.add("Properties");
			rcRow.add("");
			rcRow.add("RCs");
			//Loop over the dates to show and if there is data in the given slot retrieve it, if not
			//show 0
			for(Date date:dates){
				// The lookup uses exact Date equality. It works only because these dates and the
				// stored keys are both set to the beginning of the day.
				if(entries.containsKey(date)){
					int[] data = entries.get(date);
					totalRow.add("" + data[0]);
					rcRow.add("" + data[1]);
				} else {
					//We did not find any data from this employee for this day so show 0
					totalRow.add("0");
					rcRow.add("0");
				}
			}
			
			rows.add(totalRow);
			rows.add(rcRow);
			log.info(totalRow);
			log.info(rcRow);
		}
		return rows;
	}

	/**
	 * Creates the heading for the given list of dates i.e. column names.
	 * @param dates The list of dates to turn into headers.
	 * @return A list of strings that can be put into a row as headers.
	 */
	private static List<String> getDateHeader(List<Date> dates) {
		// The two blank cells line up with the name and label columns of each data row.
		List<String> dateHeader = new ArrayList<String>();
		
		//Don't put anything in the first two columns
		dateHeader.add("");
		dateHeader.add("");
		
		//For each date we care about convert it to a String and add it to the headers
		for(Date date:dates){
			dateHeader.add(FormatUtility.getDateString(date));
		}
		
		return dateHeader;
	}

	/**
	 * This method creates a map of data for data entry personnel for the given dates.
	 * It's keyed on employee name and then dates and stores the number of properties entered
	 * and the number of RecallCheks entered by those employees in given date ranges.
	 * @param pi The persistence interface that talks to the database
	 * @param startDate The start of the date range to get data for
	 * @param endDate The end of the date range to get data for (will be converted to end of day)
	 * @return The aggregate data for the given dates
	 */
	private static Map<String,Map<Date,int[]>> getDataEntryStats(PersistenceInterface pi, Date startDate, Date endDate) {
		//Create a place to put the search criteria
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();

		//Create the map that we will return with the data
		Map<String, Map<Date, int[]>> employeeEntries = new HashMap<String, Map<Date, int[]>>();
		//Limit the query to records submitted within the date range
		constraints.add(new SearchCriteria("dateSubmitted", startDate, FormatUtility.adjustDateEndOfDay(endDate),
				SearchCriteria.searchTypes.DATE));
		//Only limit ourselves to employees
		constraints.add(new SearchCriteria("submittedBy","employee",SearchCriteria.searchTypes.LIKE));
		//Order the results by most recent to least recent
		constraints.add(new SearchCriteria("dateSubmitted", "DESC", SearchCriteria.searchTypes.ORDER_BY));
		//Get the data from the database for the given criteria
		List<ResidentialProperty> properties = pi.searchClassByCriteria(ResidentialProperty.class, constraints);

		//Loop over the properties we got from the criteria
		for(ResidentialProperty property:properties){
			//Get the employee that created the record
			String enteredBy = property.getSubmittedBy();
			//Get the date the record was created, adjust it to the beginning  of the day
			Date dateSubmitted = FormatUtility.adjustDateBeginningOfDay(property.getDateSubmitted());
			// Only submitters whose value contains "employee" are counted. The name is the text
			// before the first comma, or the whole value if there is no comma.
			if(enteredBy.contains("employee")){
				//Get the name of the user, the part before the first comma
				String user = enteredBy.split(",")[0];
				
				//If we haven't seen this user before, add them to the map with an empty structure to hold the dates
				if(!employeeEntries.containsKey(user)){
					// Inner maps are keyed by beginning-of-day dates so getRows can find them by
					// exact equality.
					employeeEntries.put(user, new LinkedHashMap<Date,int[]>());
				}
				
				//Get the entry for this user
				Map<Date,int[]> dateEntry = employeeEntries.get(user);
				
				//Check to see if the user has an entry for the given submit date
				if(!dateEntry.containsKey(dateSubmitted)){
					//If not, create it
					dateEntry.put(dateSubmitted, new int[]{0,0});
				}
				
				//Get an int that represents whether this property has a RecallChek assigned or not
				int rcEntered = property.getRecallChek() != null ? 1 : 0;
				//Retrieve the entries we currently have for this user on the given date
				int[] entries = dateEntry.get(dateSubmitted);
				// Every property adds to the first slot, but only those with a RecallChek add to
				// the second. So the RC value never exceeds the property value for the same day.
				++entries[0];
				entries[1] += rcEntered;
				
				//Store the new entries into the map
				dateEntry.put(dateSubmitted,entries);
			}
		}
		return employeeEntries;
	}

	/**
	 * Creates a list of dates going back a certain number of days, from now.
	 * @param numDays The number of days' worth of dates to generate.
	 * @return A list of date objects representing the previous numDays, not including today.
	 * The dates will be presented in reverse order i.e. most recent first
	 */
	private static List<Date> getDates(int numDays){
		// numDays must be at least 1. An empty list makes createDataEntrySheet fail when it reads
		// the last element.
		List<Date> dates = new ArrayList<Date>();
		// Starts from the current time and steps back before adding, so today is excluded.
		// Example: numDays = 3 on the 10th gives the 9th, 8th and 7th.
		DateTime date = new DateTime();
		for(int i=1;i<=numDays;i++){
			date = date.minusDays(1);
			dates.add(FormatUtility.adjustDateBeginningOfDay(date.toDate()));
		}
		return dates;
	}
}
