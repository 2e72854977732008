/*
 * Runs two collections jobs over billing data. applyNegativeBalanceInvoicesAsCredit walks the
 * companies whose account status is Collections, turns each unreviewed collections invoice with a
 * negative total into account credit, and then has InvoiceUtility recalculate that company's
 * remaining unreviewed collections invoices. fileCollectionsReport reads a current spreadsheet
 * plus seven earlier ones and merges them into one CollectionsInfo per company, keyed by company
 * id. It drops current rows for companies mailed at least three times and emails a merged PDF of
 * the remaining invoices together with a two-sheet workbook. Database reads go through
 * PersistenceInterface sessions on the "recalls" unit.
 */
package net.telrenor.util.billing;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jxl.read.biff.BiffException;

import net.telrenor.data.billing.Invoice;
import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.export.recallchek.SendEmail;
import net.telrenor.reports.ReportsGenerator;
import net.telrenor.servlets.employees.billing.ReviewInvoices;
import net.rws.common.FormatUtility;
import net.rws.common.util.DatabaseRoutines;
import net.rws.common.util.GenericExcelReader;
import net.rws.common.util.SearchCriteria;

import org.apache.log4j.Logger;
import org.hibernate.Hibernate;

public class CollectionsUtility {

	private static Logger log = Logger.getLogger(CollectionsUtility.class);
	private static CollectionsUtility instance = null;
	
	/**
	 * The instance is created on the first call; the constructor is private, so callers can only
	 * get this shared instance.
	 */
	public static CollectionsUtility getInstance(){
		if (instance == null)
			instance = new CollectionsUtility();
		return instance;
	}
	private CollectionsUtility() {
	}
	
	/**
	 * Company ids are gathered first and that session is closed, so each company is then processed
	 * in a session of its own, in ascending id order as set by getCollectionsCompanyConstraints.
	 */
	public void applyNegativeBalanceInvoicesAsCredit() {
		List<SearchCriteria> constraints = this.getCollectionsCompanyConstraints();
		
		PersistenceInterface pi = new PersistenceInterface("recalls");
		List<Long> companyIds = pi.searchClassByCriteria(BillableGroup.class, constraints);
		pi.close();
		
		for (Long companyId : companyIds) {
			applyNegativeBalanceInvoicesOnCollectionsAccount(companyId);
		}
	}
	/**
	 * Credit is chained through the company's invoiceCredit: each negative invoice's
	 * creditRemaining becomes the new company credit, so several negative invoices add up.
	 * Example: a credit of 10 and an invoice total of -25.5 give amountCredited -25.5 and
	 * creditRemaining 10 - (-25.5) = 35.5.
	 */
	private void applyNegativeBalanceInvoicesOnCollectionsAccount(Long companyId) {
		PersistenceInterface pi = new PersistenceInterface("recalls");
		List<Long> invoiceIds = pi.searchClassByCriteria(Invoice.class, this.getCollectionsInvoicesByCompanyConstraints(companyId));
		BillableGroup company = DatabaseRoutines.getObjectById(pi, companyId, BillableGroup.class);
		
		boolean addedCredit = false;
		for (long invoiceId :  invoiceIds) {
			Invoice invoice = DatabaseRoutines.getObjectById(pi, invoiceId, Invoice.class);
			float invoiceTotal = InvoiceUtility.getInvoiceTotal(invoice);
			if (invoiceTotal < 0){
				// amountCredited stays negative; the total is formatted to two decimals by
				// formatPrice and parsed back into a float.
				invoice.setAmountCredited(Float.parseFloat(FormatUtility.formatPrice(invoiceTotal, 2, false)));
				invoice.setCreditRemaining(company.getBillingSettings().getInvoiceCredit() - invoice.getAmountCredited());
				// The modification text shows the credited amount as a positive figure, and the
				// entry carries a zero charge.
				invoice.getModifications().put("Applied Credit of $" + FormatUtility.formatPrice(-1 * invoiceTotal, 2)+ " to your account.", 0f);
				log.info("Crediting Commission Invoice " + invoice.getId() + " - " + invoice.getCompanyId() + ": Invoice Total: " + invoiceTotal + " Amount Credited: " + invoice.getAmountCredited() + " Credit Remaining: " + invoice.getCreditRemaining());
				company.getBillingSettings().setInvoiceCredit(invoice.getCreditRemaining());
				// Marking the invoice reviewed takes it out of the reviewed = false filter that
				// getCollectionsInvoicesByCompanyConstraints applies.
				invoice.setReviewed(true);
				addedCredit = true;
			}
		}
		pi.close();
		
		// Recalculation runs only when at least one credit was applied, and the ids are fetched
		// again in a fresh session after the first session is closed.
		if (addedCredit){
			pi = new PersistenceInterface("recalls");
			invoiceIds = pi.searchClassByCriteria(Invoice.class, this.getCollectionsInvoicesByCompanyConstraints(company.getId()));
			pi.close();
			InvoiceUtility.recalculateInvoices(invoiceIds);
		}
	}
	/**
	 * Selects the ids of one company's unreviewed invoices in COLLECTIONS state. The id PROJECTION
	 * makes the results ids, which callers read as Long, and every row shares the same companyId,
	 * so the descending order has nothing to sort.
	 */
	private List<SearchCriteria> getCollectionsInvoicesByCompanyConstraints(long companyId) {
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
		constraints.add(new SearchCriteria("companyId", companyId, 
				SearchCriteria.searchTypes.EQUALITY));
		constraints.add(new SearchCriteria("reviewed", false, 
				SearchCriteria.searchTypes.EQUALITY));
		constraints.add(new SearchCriteria("invoiceState", Invoice.InvoiceState.COLLECTIONS, 
				SearchCriteria.searchTypes.EQUALITY));
		constraints.add(new SearchCriteria("id", "id", 
				SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("companyId", "DESC", 
				SearchCriteria.searchTypes.ORDER_BY));
		return constraints;
	}
	/**
	 * Selects the ids of companies whose accountStatus is Collections, in ascending id order.
	 */
	private List<SearchCriteria> getCollectionsCompanyConstraints() {
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
		constraints.add(new SearchCriteria("accountStatus", BillableGroup.AccountStatus.Collections, 
				SearchCriteria.searchTypes.EQUALITY));
		constraints.add(new SearchCriteria("id", "id", 
				SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("id", "ASC", 
				SearchCriteria.searchTypes.ORDER_BY));
		
		return constraints;
	}
	/**
	 * The order of steps matters. The older sheets fill mailersSent first, because
	 * getCollectionsInfo uses that count to remove rows from collectionsCurrent. Only the rows
	 * left after that removal go into the mailer PDF and into the Notifications sheet.
	 */
	public static void fileCollectionsReport() throws BiffException, FileNotFoundException, IOException {
		PersistenceInterface pi = new PersistenceInterface("recalls");
		
		int collectionsFiles = 18; 
		List<Map<String, String>> collectionsCurrent = (new GenericExcelReader()).getRowMaps(new FileInputStream("/Volumes/Files/Work/ISG/Collections/CollectionsCurrent.xls"));
		Map<Long, CollectionsInfo> companyCollectionsInfo = new HashMap<Long, CollectionsInfo>();
		ByteArrayOutputStream pdfsForMail = null, reportXls = null;
		List<Long> invoicesIdsForMailer = null;
		List<byte[]> files = new ArrayList<byte[]>();
		List<String> fileNames = new ArrayList<String>();
		
		// With collectionsFiles at 18, the loop reads Collections12.xls through Collections18.xls,
		// which is seven files, all into the same map.
		for (int i = collectionsFiles - 6; i <= collectionsFiles; i++) {
			List<Map<String, String>> collections = (new GenericExcelReader()).getRowMaps(new FileInputStream("/Volumes/Files/Work/ISG/Collections/Collections" + i + ".xls"));
			getCollectionsMailingInfo(pi, collections, companyCollectionsInfo);
		}
		getCollectionsInfo(pi, collectionsCurrent, companyCollectionsInfo);
		
		invoicesIdsForMailer = getInvoiceIds(collectionsCurrent);
		
		pdfsForMail = ReviewInvoices.mergeOutstandingInvoices(8080, invoicesIdsForMailer, true);
		
		// The workbook has two sheets built from the same map and list, so it reflects the rows
		// already pruned above.
		reportXls = ReportsGenerator.generateBAOS(getFileCollectionsReport(companyCollectionsInfo, collectionsCurrent));
		
		files.add(pdfsForMail.toByteArray());
		files.add(reportXls.toByteArray());
		fileNames.add("collections.pdf");
		fileNames.add("collecttions.xls");
		SendEmail.sendHtmlEmailWithAttachments("reports@billing.example", files, fileNames, "Collections Reports", "");
	}
	/**
	 * Each row's INVOICEID cell (the key is upper-cased) goes through Long.parseLong, so a blank
	 * or non-numeric cell throws NumberFormatException; the ids keep the row order.
	 */
	private static List<Long> getInvoiceIds(List<Map<String, String>> collectionsInfos) {
		List<Long> invoiceIds = new ArrayList<Long>();
		for (int i = 0; i < collectionsInfos.size(); i++){
			Map<String, String> collectionsInfo = collectionsInfos.get(i);
			
			long invoiceId = Long.parseLong(collectionsInfo.get("InvoiceId".toUpperCase()));
			invoiceIds.add(invoiceId);
		}
		return invoiceIds;
	}
	/**
	 * Maps each sheet name to its rows; because this is a HashMap, the order of the sheets is not
	 * fixed.
	 */
	private static Map<String, List<List<String>>> getFileCollectionsReport(
			Map<Long, CollectionsInfo> companyCollectionsInfo, List<Map<String, String>> collectionsCurrent) {
		Map<String, List<List<String>>> sheets = new HashMap<String, List<List<String>>>();
		sheets.put("Notifications to Send", getNotificationsToSend(collectionsCurrent));
		sheets.put("Collections to File", getCollectionsTofile(companyCollectionsInfo));
		return sheets;
	}
	/**
	 * The header row comes first. After it, only companies with a positive outstanding balance and
	 * at least three distinct mailer dates get a row, in HashMap iteration order.
	 */
	private static List<List<String>> getCollectionsTofile(
			Map<Long, CollectionsInfo> companyCollectionsInfo) {
		List<List<String>> rows = new ArrayList<List<String>>();
		List<String> row = new ArrayList<String>();
		row.add("CompanyId");
		row.add("Name");
		row.add("Contact");
		row.add("Email");
		row.add("Phone");
		row.add("# Outstanding");
		row.add("Outstanding");
		row.add("Last Payment");
		row.add("Last Payment Amount");
		row.add("1st Invoice");
		row.add("Last Invoice");
		
		rows.add(row);
		for (Map.Entry<Long, CollectionsInfo> info : companyCollectionsInfo.entrySet()) {
			CollectionsInfo collectionsInfo = info.getValue();
			row = new ArrayList<String>();
			if (collectionsInfo.getOutstandingBalance() > 0 
					&& collectionsInfo.getMailersSent().size() >= 3) {
				row.add(info.getValue().getCompanyId() + "");
				row.add(info.getValue().getCompanyName());
				row.add(info.getValue().getContactName());
				row.add(info.getValue().getEmail());
				row.add(info.getValue().getPhoneNumber());
				row.add(info.getValue().getOutstandingInvoices() + "");
				row.add(info.getValue().getOutstandingBalance() + "");
				row.add(FormatUtility.getDateString(info.getValue().getLastPaymentDate()));
				row.add(info.getValue().getLastPaymentAmount() + "");
				row.add(FormatUtility.getDateString(info.getValue().getFirstInvoiceDate()));
				row.add(FormatUtility.getDateString(info.getValue().getLastInvoiceDate()));
				rows.add(row);
			}
		}
		return rows;
	}
	/**
	 * The header is taken from the key set of the first row, and every row is read by those same
	 * keys, so the columns line up; a key missing from a later row yields null. An empty list
	 * makes get(0) throw IndexOutOfBoundsException.
	 */
	private static List<List<String>> getNotificationsToSend(
			List<Map<String, String>> collectionsCurrent) {
		List<List<String>> rows = new ArrayList<List<String>>();
		List<String> row = new ArrayList<String>();
		for (Map.Entry<String, String> entry : collectionsCurrent.get(0).entrySet()) {
			row.add(entry.getKey());
		}
		rows.add(row);
		for (Map<String, String> info : collectionsCurrent) {
			row = new ArrayList<String>();
			for (Map.Entry<String, String> entry : collectionsCurrent.get(0).entrySet()) {
				row.add(info.get(entry.getKey()));
			}
			rows.add(row);
		}
		
		return rows;
	}
	/**
	 * Adds each current row's outstanding amount to its company's info and removes, in place, the
	 * rows of companies with three or more mailers, so the caller's list shrinks. Example: two
	 * rows of 40 and 15.5 for one company give a balance of 55.5 over 2 invoices.
	 */
	private static void getCollectionsInfo(PersistenceInterface pi, List<Map<String, String>> collectionsInfos, Map<Long, CollectionsInfo> companyCollectionsInfo){
		for (int i = 0; i < collectionsInfos.size(); i++){
			Map<String, String> collectionsInfo = collectionsInfos.get(i);
			
			long invoiceId = Long.parseLong(collectionsInfo.get("InvoiceId".toUpperCase()));
			float outstanding = Float.parseFloat(collectionsInfo.get("Outstanding".toUpperCase()));
			
			Invoice invoice = DatabaseRoutines.getObjectById(pi, invoiceId, Invoice.class);
			long companyId = invoice.getCompanyId();
			BillableGroup company = DatabaseRoutines.getObjectById(pi, companyId, BillableGroup.class);
			
			if (!companyCollectionsInfo.containsKey(companyId)){
				companyCollectionsInfo.put(companyId, initializeCollectionsInfo(pi, invoice));
			}
			updateCollectionsInfo(pi, company, companyCollectionsInfo.get(companyId), outstanding, invoice );
			
			// companies already mailed three times are filed instead of notified again
			if (companyCollectionsInfo.get(companyId).getMailersSent().size() >= 3) {
				// Removing a row shifts the later rows down one slot; stepping i back keeps the
				// next row from being skipped.
				collectionsInfos.remove(i);
				i--;
			}
		}
	}
	/**
	 * A null date means the bound is not yet set, so the first invoice sets both the first and the
	 * last date, and later invoices only widen that range.
	 */
	private static void updateCollectionsInfo(PersistenceInterface pi,
			BillableGroup company, CollectionsInfo collectionsInfo, float outstanding, Invoice invoice) {
		
		Date invoiceDate = invoice.getInvoiceDate();
		
		if (collectionsInfo.getFirstInvoiceDate() == null || collectionsInfo.getFirstInvoiceDate().after(invoiceDate)){
			collectionsInfo.setFirstInvoiceDate(invoiceDate);
		}
		if (collectionsInfo.getLastInvoiceDate() == null || collectionsInfo.getLastInvoiceDate().before(invoiceDate)){
			collectionsInfo.setLastInvoiceDate(invoiceDate);
		}
		
		collectionsInfo.setOutstandingBalance(collectionsInfo.getOutstandingBalance() + outstanding);
		collectionsInfo.setOutstandingInvoices(collectionsInfo.getOutstandingInvoices() + 1);
		
	}
	/**
	 * Rows whose invoice is not found are skipped. A company is registered before the mail date
	 * check, so a row with an unparseable date still gives its company an entry but adds no
	 * mailer. Dates are deduplicated, so three rows mailed on the same date count as one mailer.
	 */
	private static void getCollectionsMailingInfo(PersistenceInterface pi, List<Map<String, String>> collectionsInfos, Map<Long, CollectionsInfo> companyCollectionsInfo) {
		for (Map<String, String> collectionsInfo : collectionsInfos){
			long invoiceId = Long.parseLong(collectionsInfo.get("InvoiceId".toUpperCase()));
			Invoice invoice = DatabaseRoutines.getObjectById(pi, invoiceId, Invoice.class);
			if (invoice == null) {
				continue;
			}
			long companyId = invoice.getCompanyId();
			Date mailDate = FormatUtility.getDateFromField(collectionsInfo.get("Sent by Mail".toUpperCase()));
			
			if (!companyCollectionsInfo.containsKey(companyId)){
				companyCollectionsInfo.put(companyId, initializeCollectionsInfo(pi, invoice));
			}
			if (mailDate == null){
				log.error("Invalid mail date for " + invoiceId);
				continue;
			}
			if (!companyCollectionsInfo.get(companyId).getMailersSent().contains(mailDate)){
				companyCollectionsInfo.get(companyId).getMailersSent().add(mailDate);
			}	
		}
		
	}
	/**
	 * Copies the contact fields from the company and fetches its latest payment. The SQL keeps
	 * only positive transaction amounts on the company's bills, newest first, with limit 1, so the
	 * list holds zero or one row.
	 */
	private static CollectionsInfo initializeCollectionsInfo(PersistenceInterface pi,
			Invoice invoice) {
		CollectionsInfo collectionsInfo = new CollectionsInfo();
		BillableGroup company = DatabaseRoutines.getObjectById(pi, invoice.getCompanyId(), BillableGroup.class);
		
		List<Object[]> lastPaymentInfo = pi.getSession().createSQLQuery(
				"select t.transactiondate, t.amount from transaction t inner join bills_transaction bt on bt.transactions_id=t.id " +
				"inner join bills b on b.id=bt.bills_id where b.companyid=" + company.getId() + 
				" and t.amount > 0 order by t.transactiondate desc limit 1;").addScalar("transactiondate", Hibernate.DATE)
				.addScalar("amount", Hibernate.FLOAT).list();
		
		collectionsInfo.setCompanyId(company.getId());
		collectionsInfo.setCompanyName(company.getCompanyName());
		collectionsInfo.setContactName(company.getContactName());
		collectionsInfo.setEmail(company.getEmail());
		collectionsInfo.setPhoneNumber(company.getPhoneNumber());
		// When no payment is found, the last payment date and amount keep the defaults of
		// CollectionsInfo.
		if (lastPaymentInfo.size() > 0) {
			// The DATE and FLOAT addScalar types declared on the query are what make these casts
			// hold.
			Date transactionDate = (Date)lastPaymentInfo.get(0)[0];
			float amount = (Float)lastPaymentInfo.get(0)[1];
			collectionsInfo.setLastPaymentDate(transactionDate);
			collectionsInfo.setLastPaymentAmount(amount);
		}
		return collectionsInfo;
	}
}
