/*
 * Narrows each invoice loader of GAAPBilledReport to invoices that have not been reviewed, with no
 * date range. Contractor and lead-recipient invoices are filtered by invoiceState, franchise and
 * integration invoices by a boolean reviewed flag, and inspector bills by native SQL that returns
 * ids only. Each entity loader forces its lazy associations with Hibernate.initialize while the
 * session is open. It then stores each invoice by id in the maps supplied by the base class.
 */
package net.telrenor.reports.gaap;

import java.util.Arrays;
import java.util.List;

import net.telrenor.data.billing.FranchiseInvoice;
import net.telrenor.data.billing.IntegrationInvoice;
import net.telrenor.data.billing.Invoice;
import net.telrenor.data.billing.LeadRecipientInvoice;
import net.telrenor.data.contractors.ContractorInvoice;
import net.rws.common.data.PersistenceInterface;
import net.rws.common.util.SearchCriteria;

import org.hibernate.Hibernate;

public class UnpaidInvoicesReport extends GAAPBilledReport {

	/**
	 * No start or end date is passed; the third argument is handled by GAAPBilledReport.
	 */
	public UnpaidInvoicesReport() {
		super(null, null, true);
	}
	
	@Override
	protected void initializeContractorInvoices(PersistenceInterface pi) {	
		// INEQUALITY against REVIEWED selects invoices in every state other than REVIEWED.
		List<SearchCriteria> constraints = Arrays.asList(new SearchCriteria("invoiceState", Invoice.InvoiceState.REVIEWED, SearchCriteria.searchTypes.INEQUALITY));
		List<ContractorInvoice> invoices = pi.searchClassByCriteria(ContractorInvoice.class, constraints);
		
		for(ContractorInvoice invoice: invoices) {
			Hibernate.initialize(invoice.getInvoiceEntries());
			Hibernate.initialize(invoice.getCrossNetworkQuoteRequestFeesByCompany());
			Hibernate.initialize(invoice.getModifications());
			Hibernate.initialize(invoice.getContractorReferral());
			// The referral is dereferenced to reach its company, so an invoice with no contractor
			// referral throws NullPointerException here.
			Hibernate.initialize(invoice.getContractorReferral().getCompany());
			
			// Keyed by id, so a repeated id would replace the earlier entry instead of adding a
			// second one.
			this.getContractorInvoices().put(invoice.getId(), invoice);
		}
	}
	
	@Override
	protected void initializeLeadRecipientInvoices(PersistenceInterface pi) {
		List<SearchCriteria> constraints = Arrays.asList(new SearchCriteria("invoiceState", Invoice.InvoiceState.REVIEWED, SearchCriteria.searchTypes.INEQUALITY));
		List<LeadRecipientInvoice> invoices = pi.searchClassByCriteria(LeadRecipientInvoice.class, constraints);
		
		for(LeadRecipientInvoice invoice: invoices) {
			Hibernate.initialize(invoice.getInvoiceEntries());
			Hibernate.initialize(invoice.getLeadsBilled());
			Hibernate.initialize(invoice.getLeadsCredited());
			Hibernate.initialize(invoice.getSalesCommissions());
			Hibernate.initialize(invoice.getModifications());
			
			this.getLeadRecipientInvoices().put(invoice.getId(), invoice);
		}
	}
	
	@Override
	protected void initializeFranchiseInvoices(PersistenceInterface pi) {
		// These invoice types record review as a boolean rather than a state, so the filter is
		// equality on false.
		List<SearchCriteria> constraints = Arrays.asList(new SearchCriteria("reviewed", false, SearchCriteria.searchTypes.EQUALITY));
		List<FranchiseInvoice> invoices = pi.searchClassByCriteria(FranchiseInvoice.class, constraints);
		
		for(FranchiseInvoice invoice: invoices) {
			Hibernate.initialize(invoice.getProductDescriptions());
			Hibernate.initialize(invoice.getModifications());
			
			this.getFranchiseInvoices().put(invoice.getId(), invoice);
		}
	}
	
	@Override
	protected void initializeIntegrationInvoices(PersistenceInterface pi) {
		List<SearchCriteria> constraints = Arrays.asList(new SearchCriteria("reviewed", false, SearchCriteria.searchTypes.EQUALITY));
		List<IntegrationInvoice> invoices = pi.searchClassByCriteria(IntegrationInvoice.class, constraints);
		
		for(IntegrationInvoice invoice: invoices) {
			Hibernate.initialize(invoice.getCommissionInelegibleProperties());
			Hibernate.initialize(invoice.getModifications());
			Hibernate.initialize(invoice.getPayForServices());
			Hibernate.initialize(invoice.getRecallCheksToBill());
			
			this.getIntegrationInvoices().put(invoice.getId(), invoice);
		}
	}
	
	@Override
	protected void initializeInspectorInvoiceIds(PersistenceInterface pi) {
		String query = "select id from bills where reviewed is false";
		
		// The scalar mapping types the id column as Long so that the list elements match
		// List<Long>.
		List<Long> invoiceIds = pi.getSession().createSQLQuery(query).addScalar("id", Hibernate.LONG).list();
		
		// Only ids are kept for inspector bills; no bill entities are loaded here.
		this.setInvoiceIds(invoiceIds);
	}
	
}
