/*
 * Builds and emails a daily lead-sales workbook, and runs other follow-up and reporting jobs from
 * one entry point. main runs the jobs in a fixed order. createDailyCallEventsReport opens one
 * PersistenceInterface and queries call events, campaign assignments, leads and sales. It turns
 * each result set into a list of string rows and writes each list to its own sheet, most of them
 * through writeToSheet, then mails the bytes through sendByte. The capacity and sales summaries
 * both build their headers and their per-day counts from getDateRange, so those columns line up.
 * The image-entry sheet builders are public and take a caller-supplied PersistenceInterface
 * instead of opening their own.
 */
package net.telrenor.reports;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import jxl.CellView;
import jxl.Workbook;
import jxl.write.Label;
import jxl.write.NumberFormats;
import jxl.write.WritableCellFormat;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;
import jxl.write.biff.RowsExceededException;

import net.telrenor.data.FieldChangeEvents;
import net.telrenor.data.ResidentialProperty;
import net.telrenor.data.alarmleads.CampaignAssignment;
import net.telrenor.data.alarmleads.LeadCallEvent;
import net.telrenor.data.alarmleads.LeadProduct;
import net.telrenor.data.alarmleads.LeadProductSale;
import net.telrenor.data.alarmleads.LeadRecipientCampaign;
import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.export.recallchek.SendEmail;
import net.telrenor.data.products.Lead;
import net.telrenor.data.recallchek.Appliance;
import net.telrenor.reports.sheets.ISGClaimsReport;
import net.telrenor.reports.sheets.LeadsSubmitted;
import net.telrenor.users.User;
import net.telrenor.util.ByteArrayDataSource;
import net.telrenor.util.EmailUtility;
import net.telrenor.util.LeadUtility;
import net.rws.common.FormatUtility;
import net.rws.common.util.DatabaseRoutines;
import net.rws.common.util.SearchCriteria;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;

public class LeadSalesReportGenerator {

		
	private static Logger log = Logger.getLogger(LeadSalesReportGenerator.class);
	
	/**
	 * Number of days before yesterday covered by the capacity and sales summaries. getDateRange
	 * adds yesterday itself, so 45 yields 46 daily columns.
	 */
	private static final int PRIOR_DAYS = 45;
	private static final int PRIOR_MONTHS = 3;
	
	private static final String [] ACCOUNT_ACTIVITY_RECIPIENTS = {"user1@company.example", "user2@company.example", "user3@mail.example", "user4@company.example", "user5@company.example"};
	
	/**
	 * Held as one semicolon-separated string and handed to ReportsGenerator.sendReport as it is,
	 * unlike sendByte, which takes an array with one address per element.
	 */
	private static final String ISG_CLAIMS_RECIPIENTS = "user1@company.example; finance@company.example; user6@company.example; user7@company.example; user8@company.example; user6@company.example; user9@partner.example; user10@company.example";
	
	
	/**
	 * The command-line arguments become the recipient list of the daily workbook. The claims data
	 * is fetched before the other jobs run, and a single catch covers every step, so an exception
	 * that escapes any step skips all the steps after it.
	 */
	public static void main(String... args) { 
	
		try {
			
			//Get ISG Claims Report
			Map<String, List<List<String>>> isgClaimsReport = ISGClaimsReport.getSheets();
			
			//Perform Alarm Lead Sales Call Summary Report
			createDailyCallEventsReport(args);
			
			//Perform One-on-One Follow-up Process
			EmailUtility.sendOneOnOneFollowups(15);
			
			//Perform No Activity Follow-up Process
			EmailUtility.sendNoActivityFollowups(31);	
			
			//Send ISG Claims Report
			if (isgClaimsReport.size() > 0) {
			  // Sent only when the claims data has at least one sheet and the job runs on a
			  // Tuesday in the JVM's default time zone.
			  if (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY) {
			    ReportsGenerator.sendReport(ISG_CLAIMS_RECIPIENTS, ISGClaimsReport.getFileName(), ISGClaimsReport.getTitle(), isgClaimsReport);
			  }
			}
			
			// The billing report runs Monday through Friday only. Each Calendar.getInstance call
			// reads the clock separately.
			if (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY && Calendar.getInstance().get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) {
			    new LegalCompanyBillingReport().runReport();
			} 
						
		} catch(Exception e) {
			log.error(e,e);
		}
	}
	
	/**
	 * Checked spreadsheet, I/O and mail exceptions are logged and swallowed here, so main carries
	 * on. Unchecked exceptions still propagate to main's catch. The PersistenceInterface is closed
	 * in every case.
	 */
	public static void createDailyCallEventsReport(String [] recipients) {
	
		PersistenceInterface pi = null;
		
		try { 
			
			pi = new PersistenceInterface();
			
			// Everything is relative to the start of today. Call events cover the whole of
			// yesterday, and the submitted-leads sheets span the 30 days before today.
			Date startDate = FormatUtility.adjustDateBeginningOfDay(new Date()); 
			
			List<LeadCallEvent> callEvents = getCallEvents(pi, 
					FormatUtility.adjustDateBeginningOfDay(new DateTime(startDate).minusDays(1).toDate()), 
					FormatUtility.adjustDateEndOfDay(new DateTime(startDate).minusDays(1).toDate()));
						
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			// The workbook writes into memory, so its bytes exist only after the write and close
			// below.
			WritableWorkbook workBook = Workbook.createWorkbook(outputStream);
			
			// Every sheet is created at index 0, which pushes earlier sheets to the right. The
			// final tab order is the reverse of creation, with Lead Sales Summary first and these
			// LeadsSubmitted sheets last.
			for(Map.Entry<String,List<List<String>>> sheet : new LeadsSubmitted(
					(new DateTime(startDate)).minusDays(30).toDate(), startDate).getSheets().entrySet()) { 
				
				writeToSheet(workBook.createSheet(sheet.getKey(), 0), sheet.getValue());
				
			}
			
			createDailyCallEventSheet(workBook.createSheet("Daily Call Events", 0), callEvents);
			writeToSheet(workBook.createSheet("Sold to 3rd Party", 0), getSoldLeadsRows(getSoldLeadsMap(getSoldLeads(pi))));
			writeToSheet(workBook.createSheet("Internal Sales", 0), getSalesRows(getLeadProductSales(pi)));
			
			writeToSheet(workBook.createSheet("Daily Capacity Analysis", 0), getLeadCapacityAnalysis(pi));
			writeToSheet(workBook.createSheet("Lead Sales Summary", 0), getLeadSalesSummary(pi));
			// write and close must both finish before outputStream.toByteArray is read, or the
			// attachment would hold an incomplete file.
			workBook.write();
			workBook.close();	
			
			List<String> fileNames = new ArrayList<String>();
			// The file name carries today's date, while the subject below carries yesterday's, the
			// day the call events cover.
			fileNames.add("LeadsSummary" + FormatUtility.getDateString(new Date()) + ".xls");		
					
			sendByte("Lead Sales Call Summary " + FormatUtility.getDateString((new DateTime()).minusDays(1).toDate()), fileNames, outputStream.toByteArray(), recipients);
			
		}  catch(RowsExceededException e) {
			log.error(e, e); 
		} catch (WriteException e) { 
			log.error(e, e);
		} catch(IOException e) {
			log.error(e, e);
		} catch(AddressException e) { 
			log.error(e, e);
		} catch(MessagingException e) {
			log.error(e, e);
		}  finally { 
			if (pi != null) { 
				pi.close();
			}
		}
	}
	
	/**
	 * Builds one message with the byte array as a single Excel attachment, named from fileNames.
	 * It adds each recipient as a TO address and sends the message over SMTP. A malformed address
	 * raises AddressException before anything is sent.
	 */
	public static void sendByte(String subject, List<String> fileNames, byte[] bytes, String [] recipients) throws AddressException, MessagingException {
		
		Session session = SendEmail.createSession("mail.smtp.auth");
		List<ByteArrayDataSource> dataSources = new ArrayList<ByteArrayDataSource>();
		dataSources.add(new ByteArrayDataSource(bytes, "application/vnd.ms-excel"));
		MimeMessage msg = SendEmail.createMessageWithAttachments(dataSources, fileNames, subject, session);
		
		for (String recipient : recipients) { 
			msg.addRecipient(Message.RecipientType.TO, new InternetAddress(recipient));	
		}
		
		// The SMTP host comes from the smtp.host system property, falling back to a fixed default
		// when that property is unset.
		SendEmail.sendMessage(session, msg, System.getProperty("smtp.host", "smtp.mandrillapp.com"), "user1@company.example", SendEmail.MANDRILL_EMAIL_PASSWORD, "smtp");
		
	}
		
	/**
	 * Row 0 holds 13 header labels. Each call event then fills one row, from row 1 on, in the
	 * order the list arrives; getCallEvents sorts that list by caller and then by time. All
	 * columns are autosized.
	 */
	private static void createDailyCallEventSheet(WritableSheet sheet, List<LeadCallEvent> callEvents) 
		throws RowsExceededException, WriteException {
	
		WritableCellFormat format = new WritableCellFormat();

		Label companyName = new Label(0, 0, "Company Name", format);
		Label caller = new Label(1, 0, "Caller", format);
		Label inspectionDate = new Label(2, 0, "Inspection Date", format);
		Label firstName = new Label(3, 0, "Homebuyer First Name", format);
		Label lastName = new Label(4, 0, "Homebuyer Last Name", format);
		Label address = new Label(5, 0, "Address", format);
		Label city = new Label(6, 0, "City", format);
		Label state = new Label(7, 0, "State", format);
		Label zipcode = new Label(8, 0, "Zip Code", format);
		Label phone1 = new Label(9, 0, "Phone 1", format);
		Label phone2 = new Label(10, 0, "Phone 2", format);
		Label callTime = new Label(11, 0, "Call Time", format); 
		Label disposition = new Label(12, 0, "Disposition", format);
		CellView cellView = new CellView();
		
		cellView.setAutosize(true);
		
		sheet.addCell(companyName);
		sheet.addCell(caller);
		sheet.addCell(inspectionDate);
		sheet.addCell(firstName);
		sheet.addCell(lastName);
		sheet.addCell(address);
		sheet.addCell(city);
		sheet.addCell(state);
		sheet.addCell(zipcode);
		sheet.addCell(phone1);
		sheet.addCell(phone2);
		sheet.addCell(callTime);
		sheet.addCell(disposition);
		
		sheet.setColumnView(0, cellView);
		sheet.setColumnView(1, cellView);
		sheet.setColumnView(2, cellView);
		sheet.setColumnView(3, cellView);
		sheet.setColumnView(4, cellView);
		sheet.setColumnView(5, cellView);
		sheet.setColumnView(6, cellView);
		sheet.setColumnView(7, cellView);
		sheet.setColumnView(8, cellView);	
		sheet.setColumnView(9, cellView);	
		sheet.setColumnView(10, cellView);
		sheet.setColumnView(11, cellView);
		sheet.setColumnView(12, cellView);
		
		int i = 1;
		
		for(LeadCallEvent callEvent : callEvents) { 
			
			// Each event must have a lead with a property and a company. The company cell joins
			// the company name and the contact name with a hyphen.
			ResidentialProperty property = callEvent.getLead().getProperty();
			BillableGroup company = property.getCompany();
		
			log.info("Adding lead call event for property " + property.getId() + " to Alarm Lead Sales Call Events Summary");
			
			companyName = new Label(0, i, company.getCompanyName() + "-" + company.getContactName(), format);
			caller = new Label(1, i, callEvent.getCaller().getUserName(), format);
			inspectionDate = new Label(2, i, FormatUtility.getDateString(property.getInspectionDate()), format);
			firstName = new Label(3, i, property.getFirstName(), format);
			lastName = new Label(4, i, property.getLastName(), format);
			address = new Label(5, i, property.getStreet(), format);
			city = new Label(6, i, property.getCity(), format);
			state = new Label(7, i, property.getState(), format);
			zipcode = new Label(8, i, property.getZipcode(), format);
			phone1 = new Label(9, i, FormatUtility.getHtmlString(property.getPhoneNumber()), format);
			phone2 = new Label(10, i, FormatUtility.getHtmlString(property.getAlternatePhoneNumber()), format);
			callTime = new Label(11, i, FormatUtility.getDateTimeString(callEvent.getDateCreated()), format);
			disposition = new Label(12, i, callEvent.getDisposition().toString(), format);
			
			sheet.addCell(companyName);
			sheet.addCell(caller);
			sheet.addCell(inspectionDate);
			sheet.addCell(firstName);
			sheet.addCell(lastName);
			sheet.addCell(address);
			sheet.addCell(city);
			sheet.addCell(state);
			sheet.addCell(zipcode);
			sheet.addCell(phone1);
			sheet.addCell(phone2);
			sheet.addCell(callTime);
			sheet.addCell(disposition);
			
			i++;
			
		}
		
	}
	
	/**
	 * Returns call events whose creation time falls between date1 and date2, ordered by caller and
	 * then by creation time within each caller.
	 */
	private static List<LeadCallEvent> getCallEvents(PersistenceInterface pi, Date date1, Date date2) {
		List<LeadCallEvent> callEvents = null;
		
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
		
		constraints.add(new SearchCriteria("dateCreated", date1, date2, SearchCriteria.searchTypes.DATE));		
		constraints.add(new SearchCriteria("caller", "ASC", SearchCriteria.searchTypes.ORDER_BY));
		constraints.add(new SearchCriteria("dateCreated", "ASC", SearchCriteria.searchTypes.ORDER_BY));
		
		callEvents = pi.searchClassByCriteria(LeadCallEvent.class, constraints);
		
		return callEvents;
	}
	
	/**
	 * Produces a header plus one row per campaign: the campaign label, its leads per day, then one
	 * count per date in the 32-day range. Rows follow the map's iteration order, which
	 * getSoldLeadsMap keeps in the query's company and campaign order. Example: a campaign with 5
	 * leads per day, 3 leads sent today and 1 yesterday gives [label, "5", "3", "1", "0", ...].
	 */
	public static List<List<String>> getSoldLeadsRows(Map<LeadRecipientCampaign,  Map<Date, List<Lead>>> soldLeadsMap) { 
				
		List<List<String>> rows = new ArrayList<List<String>>();
		List<Date> dateRange = getSoldLeadsDateRange();
		
		rows.add(getSoldLeadsHeader(dateRange));
		
		for (Map.Entry<LeadRecipientCampaign, Map<Date,List<Lead>>> entry : soldLeadsMap.entrySet()) {			 
			
			LeadRecipientCampaign campaign = entry.getKey();
			Map<Date, List<Lead>> leadsByDate = entry.getValue();
			List<String> row = new ArrayList<String>();
			int leadsSubmitted = 0;
			int numberOfDays = getSoldLeadsDateRange().size();
			
			row.add( campaign.getLeadRecipient().getCompany() + " - " + campaign.getCampaignName());
			row.add(campaign.getLeadsPerDay() + "");
			 
			for (Date date : dateRange) {
				
				// Keys in leadsByDate are dates normalised by adjustDateBeginningOfDay, the same
				// normalisation getSoldLeadsDateRange uses, so exact Date equality finds them. A
				// date with no entry counts as 0.
				int count = leadsByDate.containsKey(date) ? leadsByDate.get(date).size() : 0;
				
				row.add(count + "");
				leadsSubmitted += count;
				
			}
			
			float capacityFilled = (leadsSubmitted / ((float) campaign.getLeadsPerDay() * numberOfDays)) * 100; 
			
			rows.add(row);
		}
	
		return rows;
		
	}
		
	private static List<String> getSoldLeadsHeader(List<Date> dateRange) {
		
		List<String> headerRow = new ArrayList<String>();
		
		headerRow.add("Lead Recipient");
		headerRow.add("Daily Capacity");
		
		for (Date date : dateRange) {
			headerRow.add(FormatUtility.getDateString(date));
		}
		
		return headerRow;
		
	}
	
	/**
	 * Returns 32 dates, today first and then each earlier day down to 31 days ago. Unlike
	 * getDateRange, it includes today.
	 */
	private static List<Date> getSoldLeadsDateRange() {
		
		DateTime dateTime = new DateTime(FormatUtility.adjustDateBeginningOfDay(new Date()));
		List<Date> dates = new ArrayList<Date>();
		 
		for (int i = 0; i <= 31; i++) {
			dates.add(dateTime.toDate());
			dateTime = dateTime.minusDays(1);
		}
		
		return dates;
		
	}
	
	/**
	 * Groups assignments by campaign and then by the day each lead was sent. The outer
	 * LinkedHashMap keeps campaigns in first-seen order. Within a day a lead is stored once even
	 * when several assignments name it, so counts are distinct leads per campaign per day;
	 * List.contains checks this with equals.
	 */
	private static Map<LeadRecipientCampaign, Map<Date, List<Lead>>> getSoldLeadsMap(List<CampaignAssignment> campaignAssignments) { 
	
		Map<LeadRecipientCampaign, Map<Date, List<Lead>>> leadsMap = new LinkedHashMap<LeadRecipientCampaign, Map<Date, List<Lead>>>();
		
		for(CampaignAssignment campaignAssignment : campaignAssignments) { 
			
			Lead lead = campaignAssignment.getLead();
			
			if (!leadsMap.containsKey(campaignAssignment.getLeadRecipientCampaign())) {			
				leadsMap.put(campaignAssignment.getLeadRecipientCampaign(), new HashMap<Date, List<Lead>>());				
			}
			
			Map<Date, List<Lead>> campaignLeads = leadsMap.get(campaignAssignment.getLeadRecipientCampaign());
			Date date = FormatUtility.adjustDateBeginningOfDay(campaignAssignment.getLeadSent());
			
			if (!campaignLeads.containsKey(date)) {
				campaignLeads.put(date, new ArrayList<Lead>());
			}
			
			if (!campaignLeads.get(date).contains(lead)) { 
				campaignLeads.get(date).add(lead);
			}
			
		}
		
		return leadsMap;
		
	}
	
	/**
	 * Fetches assignments sent between 31 days ago and now that belong to a campaign. The aliases
	 * join through to the recipient so the rows can be ordered by recipient company and then by
	 * campaign name.
	 */
	private static List<CampaignAssignment> getSoldLeads(PersistenceInterface pi) {
		List<CampaignAssignment> soldLeads = null;
		
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
		Date startDate = new Date();
		Date endDate = new DateTime().minusDays(31).toDate();
				
		constraints.add(new SearchCriteria("leadSent", endDate, startDate, SearchCriteria.searchTypes.DATE));
		constraints.add(new SearchCriteria("leadRecipientCampaign", "id", SearchCriteria.searchTypes.NOT_NULL));
		constraints.add(new SearchCriteria("leadRecipientCampaign", "campaign", SearchCriteria.searchTypes.ALIAS));
		constraints.add(new SearchCriteria("campaign.leadRecipient", "leadRecipient", SearchCriteria.searchTypes.ALIAS));
		constraints.add(new SearchCriteria("leadRecipient.company", "ASC", SearchCriteria.searchTypes.ORDER_BY));
		constraints.add(new SearchCriteria("campaign.campaignName", "ASC", SearchCriteria.searchTypes.ORDER_BY));
		
		soldLeads = pi.searchClassByCriteria(CampaignAssignment.class, constraints);
		
		return soldLeads;
	}
	
	/**
	 * Row 0 is a 12-column header. Each Sold call event then adds one row built from the first
	 * purchased item of its lead. A lead with no purchased items is logged as an error and
	 * skipped. Because rows come one per event, a lead with two Sold events appears twice.
	 */
	private static List<List<String>> getSalesRows(List<LeadCallEvent> leadCallEvents)  { 
		
		List<List<String>> rows = new ArrayList<List<String>>();
		List<String> row = new ArrayList<String>();
		
		row.add("Property Id");
		row.add("Company Name");
		row.add("Leads Program");
		row.add("Client Name");
		row.add("Client Street");
		row.add("Product Sold");
		row.add("Date Sold");
		row.add("Sold By");
		row.add("Amount Paid");
		row.add("Sale Confirmation #");
		row.add("Rebate Amount");
		row.add("Notes");
		
		rows.add(row);
		
		for(LeadCallEvent leadCallEvent : leadCallEvents) { 
			
			Lead lead = leadCallEvent.getLead();
			log.info(lead.getProperty().getId());
			
			if (lead.getPurchasedItems().size() == 0) { 
				
				log.error("No lead product sales for sold call event on property " + lead.getProperty().getId());
				
			} else { 
							
				LeadProductSale sale = lead.getPurchasedItems().get(0);
				LeadProduct product = sale.getProductSold();
				
				row = new ArrayList<String>();
				
				row.add(lead.getProperty().getId() + "");
				row.add(lead.getProperty().getCompany().getCompanyName());
				row.add(lead.getProperty().getNewLeadsProgram().getProgramName());
				row.add(lead.getProperty().getLastName() + ", " + lead.getProperty().getFirstName());
				row.add(lead.getProperty().getStreet());
				row.add(product.getCompany() + " " + product.getProductName());
				row.add(FormatUtility.getDateString(sale.getCloseDate()));
				row.add(sale.getSoldBy().getLastName() + ", " + sale.getSoldBy().getFirstName());
				row.add(lead.getPaid() + "");
				row.add(sale.getSaleConfirmationNumber());
				row.add(sale.getRebate() + "");
				row.add(lead.getNotes());
				
				log.info("Adding sales row " + row);
				rows.add(row);
			}
				
		}
		
		return rows;
		
	}
	
	/**
	 * Loads every call event with the Sold disposition, with no date limit, ordered by the lead's
	 * paid amount and then by creation time.
	 */
	private static List<LeadCallEvent> getLeadProductSales(PersistenceInterface pi) {
		
		List<LeadCallEvent> sales = null;
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
		
		constraints.add(new SearchCriteria("disposition", LeadCallEvent.Disposition.Sold, SearchCriteria.searchTypes.EQUALITY));
		constraints.add(new SearchCriteria("lead", "lead", SearchCriteria.searchTypes.ALIAS));
	    constraints.add(new SearchCriteria("lead.paid", "ASC", SearchCriteria.searchTypes.ORDER_BY));
		constraints.add(new SearchCriteria("dateCreated", "ASC", SearchCriteria.searchTypes.ORDER_BY));
	
		sales = pi.searchClassByCriteria(LeadCallEvent.class, constraints);
		
		return sales;
		
	}
		
	/**
	 * Runs three per-day query loops over the same 46 dates, from yesterday back to 46 days ago.
	 * The three lists therefore have equal length and matching order for the merge below. Each
	 * loop issues one query per date.
	 */
	private static List<List<String>> getLeadCapacityAnalysis(PersistenceInterface pi) {
						
		List<Date> dates = getDateRange(PRIOR_DAYS);
		List<String> leadsSubmitted = getLeadsSubmitted(pi, dates);
		List<String> leadsSold = getLeadsSoldTo3rdParty(pi, dates);		
		List<String> initialLeadCalls = getInitialLeadsCalls(pi, dates);
		
		
		return getLeadCapacityAnalysis(leadsSubmitted, leadsSold, initialLeadCalls);
		
	}
	
	/**
	 * For each date, counts the distinct leads called that day whose whole call history is that
	 * day's. A lead qualifies if it has exactly one call event in total, or if all its call events
	 * fall on one day. Example: a lead called at 9:00 and 15:00 yesterday counts 1 for yesterday;
	 * a lead called Monday and again Tuesday counts on neither day.
	 */
	private static List<String> getInitialLeadsCalls(PersistenceInterface pi, List<Date> dates) { 
		
		List<String> initialLeadsCalls = new ArrayList<String>();
		
		for(Date date : dates) {
			
			int count = 0;
			
			List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
			
			constraints.add(new SearchCriteria("dateCreated", FormatUtility.adjustDateBeginningOfDay(date), FormatUtility.adjustDateEndOfDay(date), SearchCriteria.searchTypes.DATE));
			
			List<LeadCallEvent> callEvents = pi.searchClassByCriteria(LeadCallEvent.class, constraints);
			Map<Long, Long> leads = new HashMap<Long, Long>();
			
			for(LeadCallEvent callEvent: callEvents) { 
				// A lead with several calls on the same day is counted at most once for that day.
				// The map serves only as a set of lead ids already seen.
				if (leads.containsKey(callEvent.getLead().getId())) {
					continue;
				}
				
				if (callEvent.getLead().getCallEvents().size() == 1) {
					count++;
				}
				else if (isCallEventsSameDay(callEvent.getLead().getCallEvents())) {
					count++;
				}
				
				leads.put(callEvent.getLead().getId(), callEvent.getLead().getId());
			}
			
			log.info("Intial Lead Calls on " + date + " - " + count);
			initialLeadsCalls.add(count + "");
			
		}
				
		return initialLeadsCalls;
		
	}
	
	/**
	 * Returns true when every event falls on the same day after adjustDateBeginningOfDay, and also
	 * for an empty or one-element list. The loop stops at the first differing day.
	 */
	private static boolean isCallEventsSameDay(List<LeadCallEvent> callEvents) { 
		boolean sameDay = true;
		Date date = null;
		
		for(LeadCallEvent callEvent : callEvents) { 
			
			Date creationDate = FormatUtility.adjustDateBeginningOfDay(callEvent.getDateCreated());
			
			if (date == null) {
				date = creationDate;
				continue;
			}
			
			if (!date.equals(creationDate)) {
				sameDay = false;
				break;
			}
			
		}
		
		return sameDay;
		
	}
	
	/**
	 * Issues one COUNT query per date. The projection comes back as a one-element list whose
	 * Integer is the number of assignments sent that day. Unlike getSoldLeads, no campaign
	 * constraint is applied.
	 */
	private static List<String> getLeadsSoldTo3rdParty(PersistenceInterface pi, List<Date> dates) { 
		
		List<String> soldTo3rdParty = new ArrayList<String>();
		
		for(Date date : dates) {
			List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
			
			constraints.add(new SearchCriteria("leadSent", FormatUtility.adjustDateBeginningOfDay(date), FormatUtility.adjustDateEndOfDay(date), SearchCriteria.searchTypes.DATE));
			constraints.add(new SearchCriteria("id", "id", SearchCriteria.searchTypes.COUNT));
						
			int count = (Integer) pi.searchClassByCriteria(CampaignAssignment.class, constraints).get(0);
			
			soldTo3rdParty.add(count + "");
		}
		
		return soldTo3rdParty;
		
	}
	
	/**
	 * Counts the leads submitted on each date whose property has a non-null phone number, with one
	 * COUNT query per date, in the order of dates.
	 */
	private static List<String> getLeadsSubmitted(PersistenceInterface pi, List<Date> dates) {
		
		List<String> leadsSubmitted = new ArrayList<String>();
		
		for(Date date : dates) {
			List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
			
			constraints.add(new SearchCriteria("dateSubmitted", FormatUtility.adjustDateBeginningOfDay(date), FormatUtility.adjustDateEndOfDay(date), SearchCriteria.searchTypes.DATE));
			constraints.add(new SearchCriteria("property", "property", SearchCriteria.searchTypes.ALIAS));
			constraints.add(new SearchCriteria("property.phoneNumber", "id", SearchCriteria.searchTypes.NOT_NULL));
			constraints.add(new SearchCriteria("id", "id", SearchCriteria.searchTypes.COUNT));
		
			int count = (Integer) pi.searchClassByCriteria(Lead.class, constraints).get(0);			
			
			leadsSubmitted.add(count + "");
			
		}
	
		return leadsSubmitted;
	}
		
	/**
	 * Returns a header and four rows: submitted, sold to a third party, initially called and
	 * unutilized. Each row is a label, a total, then the daily values, matching the header's
	 * blank, Total and date columns.
	 */
	private static List<List<String>> getLeadCapacityAnalysis(List<String> leadsSubmitted, List<String> leadsSold, List<String> leadsCalled) {
		
		List<List<String>> rows = new ArrayList<List<String>>();
		List<String> row = new ArrayList<String>();
		List<String> unutilizedLeads = getUnUtilizedLeads(leadsSubmitted, leadsSold, leadsCalled);
		
		rows.add(getCapacityAnalysisHeader());
		
		row.add("Leads Submitted");
		row.add(getSum(leadsSubmitted) + "");
		row.addAll(leadsSubmitted);
		rows.add(row);
		
		row = new ArrayList<String>();
		row.add("Leads Sold to 3rd Party");
		row.add(getSum(leadsSold) + "");
		row.addAll(leadsSold);		
		rows.add(row);
		
		
		row = new ArrayList<String>();
		row.add("Leads Intially Called");
		row.add(getSum(leadsCalled) + "");
		row.addAll(leadsCalled);		
		rows.add(row);
		
		
		row = new ArrayList<String>();
		row.add("Unutilized Leads");
		row.add(getSum(unutilizedLeads) + "");
		row.addAll(unutilizedLeads);
		rows.add(row);
				
		return rows;
	}
	
	/**
	 * Sums the strings as ints. Any element that is not an integer string throws
	 * NumberFormatException, so the close-rate strings cannot be passed here.
	 */
	private static int getSum(List<String> values) {
		int count = 0;
		
		for (String value : values) {
			count = count + Integer.parseInt(value);
		}
		
		return count;
		
	}
	
	/**
	 * For each day, unutilized = submitted - sold - called; for example 20 - 5 - 8 = 7. The result
	 * can be negative. The loop runs over leadsSubmitted, so the other two lists must be at least
	 * as long.
	 */
	private static List<String> getUnUtilizedLeads(List<String> leadsSubmitted, List<String> leadsSold, List<String> leadsCalled) {
		
		List<String> unutilizedLeads = new ArrayList<String>();
		int submitted, sold, called, unutilized; 
		
		for(int i = 0; i < leadsSubmitted.size(); i++) { 
			
			submitted = Integer.parseInt(leadsSubmitted.get(i));
			sold = Integer.parseInt(leadsSold.get(i));
			called = Integer.parseInt(leadsCalled.get(i));
			
			unutilized = submitted - sold - called;
			
			unutilizedLeads.add(unutilized + "");
			
		}
		
		return unutilizedLeads;
		
	}
	
	/**
	 * Calls getDateRange(PRIOR_DAYS) again so the header has the same dates, in the same order, as
	 * the data rows. The blank and Total cells sit above the row labels and the totals.
	 */
	private static List<String> getCapacityAnalysisHeader() {
		
		List<String> row = new ArrayList<String>();
		List<Date> dateRange = getDateRange(PRIOR_DAYS);		
		
		row.add("");
		row.add("Total");
		
		for(Date date : dateRange) { 
			row.add(FormatUtility.getDateString(date));
		}
		
		return row;
	}
	
	/**
	 * Returns pastDays + 1 dates in descending order, starting with yesterday rather than today.
	 * Example: pastDays 10 gives 11 dates, from yesterday down to 11 days ago.
	 */
	private static List<Date> getDateRange(int pastDays) { 
		
		DateTime dateTime = new DateTime(FormatUtility.adjustDateBeginningOfDay(new Date()));
		List<Date> dates = new ArrayList<Date>();
		 
		for (int i = 0; i <= pastDays; i++) {
			dateTime = dateTime.minusDays(1);
			dates.add(dateTime.toDate());
		}
		
		return dates;
		
	}
	
	/**
	 * Each entry becomes one row, key first and then its values. Row order follows the map's
	 * iteration order.
	 */
	private static List<List<String>> getRows(Map<String, List<String>> values) {
		
		List<List<String>> rows = new ArrayList<List<String>>();
		
		for(Map.Entry<String, List<String>> entry : values.entrySet()) { 
			
			List<String> row = new ArrayList<String>();
			
			row.add(entry.getKey());
			row.addAll(entry.getValue());
			
			rows.add(row);
			
		}
		
		return rows;
		
	}
	
	/**
	 * Stacks the per-property and per-appliance image-entry tables into one row list, separated by
	 * two empty rows.
	 */
	public static List<List<String>> getImageEntrySheets(PersistenceInterface pi) { 
		
		List<List<String>> rows = getImageEntrySheet(pi);
		rows.add(new ArrayList<String>());
		rows.add(new ArrayList<String>());
		rows.addAll(getImageEntryByApplianceSheet(pi));
		
		return rows;
		
	}
	
	/**
	 * Counts, per user and per day, the properties moved out of pending image entry, over today
	 * and the previous 11 days. A header row comes first, then one row per user with "0" on days
	 * the user had no count, then a totals row whose first cell is blank. User rows follow HashMap
	 * order, so their order is not fixed.
	 */
	public static List<List<String>> getImageEntrySheet(PersistenceInterface pi) { 
		
		List<Date> dateRange = getDateRange(10);
		List<List<String>> rows = new ArrayList<List<String>>();
		List<String> header = new ArrayList<String>();
		List<String> totals = new ArrayList<String>();
		Map<User, Map<Date, String>> userCounts = new HashMap<User, Map<Date, String>>();
		
		
		// getDateRange starts at yesterday, so today is inserted at the front. This gives 12
		// columns, newest first.
		dateRange.add(0, FormatUtility.adjustDateBeginningOfDay(new Date()));
		
		header.add("Image Properties");
		totals.add("");
		
		for (int i = 0; i < dateRange.size(); i++) {
		
			Date date = dateRange.get(i);
			List<Object[]> results = getImageEntryStats(pi, date);			 
			int total = 0;
			
			header.add(FormatUtility.getDateString(date));
			
			for (Object[] result : results) {
			 
				User user = (User) result[0];
				// Each grouped result is a pair: the User and that user's count for the day.
				int count = (Integer) result[1];
				
				total += count;
				
				if (!userCounts.containsKey(user)) {					
					Map<Date, String> counts = new HashMap<Date, String>(); 
					userCounts.put(user, counts);					
				}
				
				userCounts.get(user).put(date, count + "");
				
			}
		
			totals.add(total + "");
		}
		
		rows.add(header);
		
		for (Map.Entry<User, Map<Date, String>> entry : userCounts.entrySet()) {
			
			List<String> row = new ArrayList<String>();
			
			row.add(entry.getKey().getFirstName() + " " + entry.getKey().getLastName());
			
			for(Date date : dateRange) {
				
				if (entry.getValue().containsKey(date)) {
					row.add(entry.getValue().get(date));						
				} else {
					row.add("0");
				}
				
			}
			
			rows.add(row);
			
		}		
		
		rows.add(totals);		
		
		return rows;
		
	}
	
	/**
	 * Same layout as getImageEntrySheet, but it counts reviewed appliances per image-entry user.
	 * The query returns user ids, so each id is loaded as a User to build the row label.
	 */
	public static List<List<String>> getImageEntryByApplianceSheet(PersistenceInterface pi) { 
			
		List<Date> dateRange = getDateRange(10);
		List<List<String>> rows = new ArrayList<List<String>>();
		List<String> header = new ArrayList<String>();
		List<String> totals = new ArrayList<String>();
		Map<User, Map<Date, String>> userCounts = new HashMap<User, Map<Date, String>>();
		
		dateRange.add(0, FormatUtility.adjustDateBeginningOfDay(new Date()));
		
		header.add("Image Appliances");
		totals.add("");
		
		for (int i = 0; i < dateRange.size(); i++) {
		
			Date date = dateRange.get(i);
			List<Object[]> results = getImageEntryByApplianceStats(pi, date);			 
			int total = 0;
			
			header.add(FormatUtility.getDateString(date));
			
			for (Object[] result : results) {
			 
				long userId = (Long) result[0];
				int count = (Integer) result[1];
				
				// One lookup per result row, repeated for the same user on every day that user has
				// a count.
				User user = DatabaseRoutines.getObjectById(pi, userId, User.class);
				
				total += count;
				
				if (!userCounts.containsKey(user)) {					
					Map<Date, String> counts = new HashMap<Date, String>(); 
					userCounts.put(user, counts);					
				}
				
				userCounts.get(user).put(date, count + "");
				
			}
		
			totals.add(total + "");
		}
		
		rows.add(header);
		
		for (Map.Entry<User, Map<Date, String>> entry : userCounts.entrySet()) {
			
			List<String> row = new ArrayList<String>();
			
			row.add(entry.getKey().getFirstName() + " " + entry.getKey().getLastName());
			
			for(Date date : dateRange) {
				
				if (entry.getValue().containsKey(date)) {
					row.add(entry.getValue().get(date));						
				} else { 
					row.add("0");
				}
				
			}
			
			rows.add(row);
			
		}		
		
		rows.add(totals);		
		
		return rows;
		
	}
	 
	/**
	 * Counts release-status changes from PENDING_IMAGE_ENTRY to UNRELEASED made within the given
	 * day, grouped by the user who made them. The date is passed unchanged as the range start, so
	 * callers must supply a day-start value.
	 */
	private static List<Object[]> getImageEntryStats(PersistenceInterface pi, Date date) {
		
		List<Object[]> results = null;
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
				
		constraints.add(new SearchCriteria("fieldName", "releaseStatus", SearchCriteria.searchTypes.EQUALITY));
		constraints.add(new SearchCriteria("changeDate", date, FormatUtility.adjustDateEndOfDay(date), SearchCriteria.searchTypes.DATE));
		constraints.add(new SearchCriteria("oldValue", "PENDING_IMAGE_ENTRY", SearchCriteria.searchTypes.EQUALITY));
		constraints.add(new SearchCriteria("newValue", "UNRELEASED", SearchCriteria.searchTypes.EQUALITY));
		constraints.add(new SearchCriteria("user", "PENDING_IMAGE_ENTRY", SearchCriteria.searchTypes.GROUP));
		constraints.add(new SearchCriteria("id", "id", SearchCriteria.searchTypes.COUNT));
		
		results = pi.searchClassByCriteria(FieldChangeEvents.class, constraints);
		
		return results;
		
	}
	
		
	/**
	 * Counts appliances reviewed within the given day that are in state REVIEWED or
	 * APPROVE_THIRD_PARTY and have a non-zero image-entry user, grouped by that user.
	 */
	private static List<Object[]> getImageEntryByApplianceStats(PersistenceInterface pi, Date date) {
		
		List<Object[]> results = null;
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
		List<Appliance.ImageReviewState> reviewStates = new ArrayList<Appliance.ImageReviewState>();
		
		reviewStates.add(Appliance.ImageReviewState.REVIEWED);
		reviewStates.add(Appliance.ImageReviewState.APPROVE_THIRD_PARTY);
				
		constraints.add(new SearchCriteria("imageEntryBy", Long.valueOf(0L), SearchCriteria.searchTypes.INEQUALITY));
		constraints.add(new SearchCriteria("imageReviewState", reviewStates, SearchCriteria.searchTypes.IN));
		constraints.add(new SearchCriteria("dateReviewed", FormatUtility.adjustDateBeginningOfDay(date), FormatUtility.adjustDateEndOfDay(date), SearchCriteria.searchTypes.DATE));
		constraints.add(new SearchCriteria("imageEntryBy", "PENDING_IMAGE_ENTRY", SearchCriteria.searchTypes.GROUP));
		constraints.add(new SearchCriteria("id", "id", SearchCriteria.searchTypes.COUNT));
		
		results = pi.searchClassByCriteria(Appliance.class, constraints);
		
		return results;
		
	}
	
	/**
	 * Builds the closed-out, internal-sales and close-rate rows over the 46 days from
	 * getDateRange. Each list's total is inserted at index 0 before the rates are computed. The
	 * first rate is therefore the overall rate, and every list lines up with the Total column.
	 */
	private static List<List<String>> getLeadSalesSummary(PersistenceInterface pi) {
		

		List<Date> dates = getDateRange(PRIOR_DAYS);
		List<String> leadsClosedOut = getClosedLeads(pi, dates);
		List<String> internalSales = getInternalSales(pi, dates);
		List<String> closeRates;
		
		leadsClosedOut.add(0, getSum(leadsClosedOut) + "");
		internalSales.add(0, getSum(internalSales) + "");
		
		// Example: 40 leads closed out and 10 sold in total give a first close rate of "25.0".
		closeRates = getPercentage(internalSales, leadsClosedOut);
		
		List<List<String>> rows = getLeadSalesSummary(leadsClosedOut, internalSales, closeRates);
		
		return rows;
		
	}
	
	
	/**
	 * Divides element by element as floats and multiplies by 100; the result uses Float's string
	 * form, so 1 of 3 gives "33.333336". A zero denominator yields "NaN" when the numerator is
	 * also 0 and "Infinity" otherwise, since float division does not throw.
	 */
	private static List<String> getPercentage(List<String> numerators, List<String> denominators) {
		
		List<String> row = new ArrayList<String>();
		int numerator, denominator;
		
		for(int i = 0; i < numerators.size(); i++) { 
			
			numerator = Integer.parseInt(numerators.get(i));
			denominator = Integer.parseInt(denominators.get(i));
			
			float percentage = (new Integer(numerator).floatValue() / new Integer(denominator).floatValue()) * 100;
			row.add(percentage + "");
			
		}
		
		return row;
		
	}
	
	/**
	 * Counts the leads internally sold on each date, querying from the given date through the end
	 * of that day.
	 */
	private static List<String> getInternalSales(PersistenceInterface pi, List<Date> dates) { 
		
		SearchFunction searchFunction = new SearchFunction() {
			
			@Override
			public int getCount(PersistenceInterface pi, Date date) {
				return LeadUtility.getLeadsInternallySold(pi, date, FormatUtility.adjustDateEndOfDay(date));
			}
		};
		
		return getDateCounts(pi, dates, searchFunction);
		
	}
	
	/**
	 * Counts the leads internally closed out on each date, over the same one-day window.
	 */
	private static List<String> getClosedLeads(PersistenceInterface pi, List<Date> dates) { 
		
		SearchFunction searchFunction = new SearchFunction() {
			
			@Override
			public int getCount(PersistenceInterface pi, Date date) {
				return LeadUtility.getLeadsInternallyClosedOut(pi, date, FormatUtility.adjustDateEndOfDay(date));
			}
		};
		
		return getDateCounts(pi, dates, searchFunction);
		
	}
	
	/**
	 * Calls the function once per date and returns the counts as strings, in the order of dates.
	 */
	private static List<String> getDateCounts(PersistenceInterface pi, List<Date> dates, SearchFunction searchFunction) {
		
		List<String> leadsSubmitted = new ArrayList<String>();
		
		for(Date date : dates) {
			
			int count = searchFunction.getCount(pi, date);			
			leadsSubmitted.add(count + "");
			
		}
	
		return leadsSubmitted;
		
	}
	
	/**
	 * The LinkedHashMap fixes the row order after the header: closed out, then internal sales,
	 * then close rates.
	 */
	private static List<List<String>> getLeadSalesSummary(List<String> leadsClosedOut, List<String> internalSales, List<String> closeRates) { 
		
		/*
		Leads Closed Out |  total |
		Internal Sales   |			|
		Close Rates
		*/
		
		List<List<String>> rows = new ArrayList<List<String>>();
		
		Map<String, List<String>> values = new LinkedHashMap<String, List<String>>();
		
		values.put("Closed Out Leads", leadsClosedOut);
		values.put("Internal Sales", internalSales);
		values.put("Close Rates", closeRates);
		
		rows.add(getLeadSalesSummaryHeaders(getDateRange(PRIOR_DAYS)));
		rows.addAll(getRows(values));
		
		return rows;
		
	}
	
	private static List<String> getLeadSalesSummaryHeaders(List<Date> dates) {
		
		List<String> headers = new ArrayList<String>();
		
		headers.add("");
		headers.add("Total");
			 
		for(Date date : dates) { 
			headers.add(FormatUtility.getDateString(date));
		}
		
		return headers;
		
	}
		
	/**
	 * Writes rows starting at cell (0,0), one Label per string, so every cell is text. Column
	 * autosizing covers only as many columns as the first row has. An empty row list throws
	 * because rows.get(0) fails, while an empty row leaves a blank line.
	 */
	public static void writeToSheet(WritableSheet sheet, List<List<String>> rows) throws RowsExceededException, WriteException { 
	
		// The integer number format is attached to text Labels, so the cells stay text and do not
		// become numbers.
		WritableCellFormat format = new WritableCellFormat(NumberFormats.INTEGER);
		CellView cellView = new CellView();
		int rowCount = 0;
		
		cellView.setAutosize(true);
		
		for(int i = 0; i < rows.get(0).size(); i++) { 
			sheet.setColumnView(i, cellView);
		}
			
		for(List<String> row : rows) { 
			
			int columnCount = 0;
			
			for(String cell : row) { 
				
				sheet.addCell(new Label(columnCount, rowCount, cell, format));
				columnCount++;
			}
			
			rowCount++;
			
		}
		
	}
	     
}
