/*
 * Creates monthly invoices for lease agreements whose start day-of-month is among the current
 * target days, then sends their alerts. runLeaseAgreementBilling runs the steps in order. It
 * selects eligible agreements by native SQL and reloads them as entities, then turns each
 * agreement into one invoice entry. Entries are grouped by company into one invoice per company,
 * covering one month from today. The invoices are saved, processed by id, and finally alerted.
 */
package net.telrenor.util.billing;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import net.telrenor.controllers.recallchek.BillingController;
import net.telrenor.controllers.recallchek.MarketingController;
import net.telrenor.data.billing.Invoice;
import net.telrenor.data.billing.InvoiceEntry;
import net.telrenor.data.billing.LeaseAgreement;
import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.export.PersistenceInterface;
import net.rws.common.FormatUtility;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.Hibernate;
import org.hibernate.criterion.Restrictions;
import org.joda.time.DateTime;

/**
 * Generates invoices, and sends out the invoice alerts to clients
 *
 */
public class LeaseAgreementBilling {
	private static Logger log = Logger.getLogger(LeaseAgreementBilling.class); 
	
	/**
	 * Created on the first getInstance call and reused after that; the object carries no billing
	 * state.
	 */
	private static LeaseAgreementBilling instance;
	
	private LeaseAgreementBilling(){}
	
	public static LeaseAgreementBilling getInstance(){
		if(instance == null){
			instance = new LeaseAgreementBilling();
		}
		return instance;
	}

	/**
	 * Order matters here: ids are read only after saveInvoices, and processing and alerts work
	 * from those ids. The first session is closed before processing, so a second one is opened for
	 * the alerts.
	 */
	public void runLeaseAgreementBilling(){
		PersistenceInterface pi = new PersistenceInterface();
		List<LeaseAgreement> leaseAgreements = getEligibleLeaseAgreements(pi);
		//Each company could have multiple LeaseAgreements eligible for billing
		Map<BillableGroup, List<InvoiceEntry>> invoiceEntries = getInvoiceEntries(pi, leaseAgreements);
		//Compile the info above and formulate all the invoices that are going to be created
		List<Invoice> invoices = getInvoices(invoiceEntries);
		
		List<Long> invoiceIds = null;
		
		BillingController.saveInvoices(pi, invoices);
		pi.close();
		
		invoiceIds = getInvoiceIds(invoices);
		
		//Process the saved invoices before sending the alerts
		InvoiceUtility.processInvoices(invoiceIds);
		
		pi = new PersistenceInterface();
		BillingController.sendInvoiceAlerts(pi, invoiceIds);
		pi.close();
	}
	
	private List<Long> getInvoiceIds(List<Invoice> invoices) {
		List<Long> invoiceIds = new ArrayList<Long>();
		for ( Invoice invoice : invoices ) {
			invoiceIds.add(invoice.getId());
		}
		return invoiceIds;
	}

	private List<Invoice> getInvoices(
			Map<BillableGroup, List<InvoiceEntry>> invoiceEntries) {
		List<Invoice> invoices = new ArrayList<Invoice>();
		for ( Entry<BillableGroup, List<InvoiceEntry>> invoiceEntry : invoiceEntries.entrySet() ) {
			// One invoice per company, holding the entry of every eligible agreement of that
			// company.
			Invoice invoice = getInvoice(invoiceEntry.getKey(), invoiceEntry.getValue());
			invoices.add(invoice);
		}
		return invoices;
	}

	private Invoice getInvoice(BillableGroup company, List<InvoiceEntry> invoiceEntries) {
		Invoice invoice = new Invoice();
		// The period runs from the start of today to the end of the day before the same date next
		// month. For example, 15 March gives 15 March 00:00 to the end of 14 April. From 31
		// January, Joda's plusMonths clamps to the last day of February before the day is
		// subtracted.
		invoice.setStartDate(FormatUtility.adjustDateBeginningOfDay(new Date()));
		invoice.setEndDate(FormatUtility.adjustDateEndOfDay(new DateTime(invoice.getStartDate())
				.plusMonths(1).minusDays(1).toDate()));
		invoice.setCompanyId(company.getId());
		invoice.setCompanyName(company.getCompanyName());
		invoice.setInvoiceEntries(invoiceEntries);
		return invoice;
	}

	/**
	 * get all the InvoiceEntries for the lease agreements and the company they belong to
	 */
	private Map<BillableGroup, List<InvoiceEntry>> getInvoiceEntries(PersistenceInterface pi,
			List<LeaseAgreement> leaseAgreements) {
		Map<BillableGroup, List<InvoiceEntry>> invoiceEntries = new HashMap<BillableGroup, List<InvoiceEntry>>();
		for ( LeaseAgreement leaseAgreement : leaseAgreements ) {
			BillableGroup company = leaseAgreement.getCompany();
			
			InvoiceEntry invoiceEntry = getInvoiceEntry(pi, leaseAgreement);
			// Agreements are grouped by their company, so several agreements for one company share
			// a single entry list.
			if ( !invoiceEntries.containsKey(company) ) {
				invoiceEntries.put(company, new ArrayList<InvoiceEntry>());
			}
			invoiceEntries.get(company).add(invoiceEntry);
		}
		return invoiceEntries;
	}

	/**
	 * Generate the InvoiceEntry for the given Lease Agreement
	 */
	private InvoiceEntry getInvoiceEntry(PersistenceInterface pi,
			LeaseAgreement leaseAgreement) {
		InvoiceEntry invoiceEntry = new InvoiceEntry();
		// clazz holds the entity's simple class name and clazzId its id, so the entry points back
		// at the agreement; the cost is the agreement's term fee.
		invoiceEntry.setClazz(leaseAgreement.getClass().getSimpleName());
		invoiceEntry.setClazzId(leaseAgreement.getId());
		invoiceEntry.setCost(leaseAgreement.getTermFee());
		invoiceEntry.setDescription(leaseAgreement.getInvoiceEntryDescription());
		return invoiceEntry;
	}

	private List<LeaseAgreement> getEligibleLeaseAgreements(PersistenceInterface pi) {
		//Use targetDays to search by days of the month, but start dates must not be the same as today
		String targetDays = MarketingController.getCurrentDays(new Date());
		Date startDateTarget = FormatUtility.adjustDateBeginningOfDay(new Date());
		
		// Keeps agreements that are not Canceled or Expired and whose start day-of-month is in
		// targetDays, excluding those whose startdate equals today's beginning-of-day timestamp.
		String query = "select id from leaseagreement where status not in (" + 
				"'Canceled', 'Expired')" +
				" and date_part('day', startDate) in (" + targetDays + ")" + " and startdate != '"+FormatUtility.getDateTimeSQLString(startDateTarget) + "'" +
				";";
		
		log.info("Pulling Lease Agreements: "+query);
		
		List<Long> listAgreementIds = pi.getSession().createSQLQuery(query)
			.addScalar("id", Hibernate.LONG).list();
			
		// The entity query is skipped when no ids match, avoiding an IN clause with no values;
		// DISTINCT_ROOT_ENTITY collapses duplicate root rows that joined collections can produce.
		List<LeaseAgreement> leaseAgreements = listAgreementIds.size() > 0 ?
				(List<LeaseAgreement>)pi.getSession().createCriteria(LeaseAgreement.class)
				.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY)
				.add(Restrictions.in("id", listAgreementIds)).list()
				: new ArrayList<LeaseAgreement>();
		
		return leaseAgreements;
	}
}
