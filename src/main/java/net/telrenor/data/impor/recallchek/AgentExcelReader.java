/*
 * Reads agent records from the first worksheet of an Excel workbook, given either raw bytes or an
 * open jxl Workbook. Row 0 supplies the column headings, and all twelve expected names must be
 * present before any data row is read; otherwise the result is null and a user-facing message is
 * stored for getError. Data rows start at row 1. Each non-blank row becomes one Agent, with every
 * cell matched to the heading above it, and reading ends at the first pair of adjacent blank rows.
 * The error is set here only on the heading failure path, so it keeps its value across later calls
 * on the same instance.
 */
package net.telrenor.data.impor.recallchek;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jxl.Cell;
import jxl.Sheet;
import jxl.Workbook;
import jxl.read.biff.BiffException;

import net.telrenor.data.recallchek.Agent;

import org.apache.log4j.Logger;

public class AgentExcelReader {
	private static Logger log = Logger.getLogger(AgentExcelReader.class);
	
	private String error;
	
	/**
	 * Heading texts a sheet must contain. They are compared exactly after trimming, so case and
	 * inner spacing must match.
	 */
	protected static String FIRST_NAME  = "First Name";
	protected static String LAST_NAME   = "Last Name";
	protected static String COMPANY_NAME = "Company Name";
	protected static String PHONE       = "Phone Number";
	protected static String EMAIL       = "Email";
	protected static String STREET      = "Street";
	protected static String CITY        = "City";
	protected static String STATE       = "State";
	protected static String ZIP         = "Zipcode";
	protected static String WEBSITE     = "Website";
	protected static String USERNAME    = "Username";
	protected static String PASSWORD    = "Password";
	
	
	/**
	 * Throws BiffException when the bytes cannot be parsed as a workbook.
	 */
	public List<Agent> getAgents(byte[] file) throws BiffException, IOException {
	    Workbook book = Workbook.getWorkbook(new ByteArrayInputStream(file));
	
	    return getAgentsFromWorkBook(book);
	}


	/**
	 * Returns null, not an empty list, when the headings fail. A sheet with valid headings and no
	 * data rows gives an empty list.
	 */
	public List<Agent> getAgentsFromWorkBook(Workbook workbook) {
		Sheet sheet = workbook.getSheet(0);
		
		List<String> headings = getHeadings(sheet);
		List<Agent> extractedAgents = null;
		
		if(!isValidHeading(headings)) {
			log.warn("Invalid header when uploading an agent spread sheet");
			setError("Invalid column headers were found in your excel file.  Please use the Agent Upload Excel Template available on the Resources page");
		} else {
			extractedAgents = getAgentsFromSheet(sheet, 1);
			log.info(extractedAgents.size() + " agents extracted from worksheet");
		}
		
		return extractedAgents;
	}
	
	
	/**
	 * Header text is trimmed, so " Email " still matches. A repeated header is logged and kept
	 * only once; its later column gets a null heading, so it is read as no field.
	 */
	private List<String> getHeadings(Sheet sheet) {
		List<String> headings = new ArrayList<String>();
		
		for(int i = 0; i < sheet.getColumns(); i++) {
			Cell cell = sheet.getCell(i, 0);
			String contents = cell.getContents();
			
			contents = contents.trim();
			
			if(!headings.contains(contents)) {
				headings.add(contents);	
			} else {
				log.warn("Multiple Headers found with same name");
				headings.add(null);
			}
		}
		
		return headings;
	}

	
	/**
	 * Extra columns and any column order are accepted; only the presence of all twelve names is
	 * required. A repeated heading still counts, since its first copy stays in the list.
	 */
	private boolean isValidHeading(List<String> headings) {
		if(headings.contains(FIRST_NAME) &&
			headings.contains(LAST_NAME) &&
			headings.contains(COMPANY_NAME) &&
			headings.contains(PHONE) &&
			headings.contains(EMAIL) &&
			headings.contains(STREET) &&
			headings.contains(CITY) &&
			headings.contains(STATE) &&
			headings.contains(ZIP) &&
			headings.contains(WEBSITE) &&
			headings.contains(USERNAME) &&
			headings.contains(PASSWORD)) {
			
			return true;
		} else {
			return false;
		}
	}
	
	
	/**
	 * Walks headings and row cells in step, so cell i is read under heading i, and null or unknown
	 * headings skip their cell. When the row array is shorter than the headings, the loop stops
	 * early and the remaining Agent fields stay unset.
	 */
	private Agent getAgentFromSheet(List<String> headings, Cell[] rowCells) {
		Agent agent = new Agent(false);
		
		int i = 0;
		for(String heading : headings) {
			
			if(rowCells.length <= i) {
				break;
			}
			
			if(COMPANY_NAME.equals(heading)) {
				agent.setCompanyName(rowCells[i].getContents());
			} else if (FIRST_NAME.equals(heading)) {
				agent.setFirstName(rowCells[i].getContents());
			} else if(LAST_NAME.equals(heading)) {
				agent.setLastName(rowCells[i].getContents());
			} else if(PHONE.equals(heading)) {
				agent.setPhoneNumber(rowCells[i].getContents());
			} else if(EMAIL.equals(heading)) {
				agent.setPrimaryEmail(rowCells[i].getContents());
			} else if(STREET.equals(heading)) {
				agent.setAddress(rowCells[i].getContents());
			} else if(CITY.equals(heading)) {
				agent.setCity(rowCells[i].getContents());
			} else if(STATE.equals(heading)) {
				agent.setState(rowCells[i].getContents());
			} else if(ZIP.equals(heading)) {
				agent.setZipcode(rowCells[i].getContents());
			} else if(WEBSITE.equals(heading)) {
				agent.setWebsite(rowCells[i].getContents());
			} else if(USERNAME.equals(heading)) {
				agent.setUserName(rowCells[i].getContents());
			} else if(PASSWORD.equals(heading)) {
				agent.setPassword(rowCells[i].getContents());
			}
			
			i++;
		}
		
		return agent;
	}
	
	/**
	 * A row index past the sheet's last row counts as blank, which is what ends reading at the
	 * bottom of the sheet.
	 */
	private boolean isBlankRow(Sheet sheet, int row) {
		
		if(sheet.getRows() <= row) {
			return true;
		}
		
		Cell[] cells = sheet.getRow(row);

		int i = 0;
		while(cells.length >= i + 1) {
			Cell cell = cells[i];
			
			if(cell.getContents() != null &&
					cell.getContents().trim().length() > 0) {
				return false;
			}
			
			i++;
		}
		
		
		return true;
	}
	
	
	/**
	 * Example: with data in rows 1 and 3 and rows 2 and 4 empty, row 2 is skipped because row 3 is
	 * not blank. Row 3 is read, and the loop stops at row 4 because row 5 lies past the end. A
	 * single blank row never ends the list.
	 */
	private List<Agent> getAgentsFromSheet(Sheet sheet, int startingRow) {
		List<Agent> agents = new ArrayList<Agent>();
		
		List<String> headings = getHeadings(sheet);

		int currentRow = startingRow;
		
		// reading stops at two consecutive blank rows
		while(true) {
			log.info("Current Row " + currentRow);
			
			if(isBlankRow(sheet,currentRow)) {
				if(isBlankRow(sheet, currentRow + 1)) {
					break;
				}
			}
			
			if(!isBlankRow(sheet, currentRow)) {
				Agent agent = getAgentFromSheet(headings, sheet.getRow(currentRow));
				
				agents.add(agent);
			}
			
			currentRow++;
		}
		
		return agents;
	}
	
	
	public void setError(String error) {
		this.error = error;
	}
	
	public String getError() {
		return error;
	}
}
