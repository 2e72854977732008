/*
 * Generates billing invoices and payout update queries for a batch of companies on a worker
 * thread. run opens one PersistenceInterface and loads each listed id as a BillableGroup, skipping
 * nulls, SubAccounts and distributors. For each remaining company it asks InvoiceUtility to append
 * invoices to the shared invoices list, then collects the payout query strings it returns. The
 * commission, pricing and fee maps come from the constructor and are looked up by company id.
 * Other threads poll isRunning, can call setStopThread, and afterwards read getInvoices,
 * getUpdateQueries and getException.
 */
package net.telrenor.controllers.recallchek.billing;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import net.telrenor.data.billing.Invoice;
import net.telrenor.data.billing.InvoiceEntry;
import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.company.SubAccount;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.util.DatabaseRoutines;
import net.telrenor.util.billing.InvoiceUtility;

import org.apache.log4j.Logger;

public class InvoicesGenerator implements Runnable{
	private static Logger log = Logger.getLogger(InvoicesGenerator.class);
	
	// Parameters
		private PersistenceInterface readPi = null;
		/**
		 * Processed in list order; an id that loads as null is silently skipped.
		 */
		private List<Long> companyIds;
		/**
		 * Filled by InvoiceUtility during run; callers should read it only after isRunning turns
		 * false.
		 */
		private List<Invoice> invoices;
		/**
		 * Query strings returned by the payout step; they are only collected here, not executed.
		 */
		private List<String> updateQueries;
		private Date startDate;
		private Date endDate;
		/**
		 * Holds the first exception thrown in run, which also ends the company loop.
		 */
		private Exception exception;
		/**
		 * Starts true and is cleared only at the very end of run, even after a failure; volatile
		 * so a polling thread sees the change.
		 */
		private volatile boolean isRunning = true;
		/**
		 * Volatile so a stop request from another thread is seen at the next company.
		 */
		private volatile boolean stopThread = false;
		/**
		 * Commission maps are passed whole to the payout step, not split per company here.
		 */
		private Map<Long,List<InvoiceEntry>> rwsPolicyCommisions;
		private Map<Long,List<InvoiceEntry>> smartCommisions;
		private Map<Long,List<InvoiceEntry>> conciergeCommisions;
		private Map<Long,List<InvoiceEntry>> cmsCommissions;
		/**
		 * Per-company entries; an id with no entry yields null for that company's invoice call.
		 */
		private Map<Long,Map<String,Float>> alpPricing;
		private Map<Long,List<InvoiceEntry>> miscellaneousMonthlyFees;
		private List<Long> hipCompanies;
	
	// Constructor
	public InvoicesGenerator(List<Long> companyIds, Date startDate, Date endDate, Map<Long,List<InvoiceEntry>> rwsPolicyCommisions, Map<Long,List<InvoiceEntry>> smartCommissions, Map<Long,List<InvoiceEntry>> conciergeCommissions, Map<Long,List<InvoiceEntry>> cmsCommissions, Map<Long,Map<String,Float>> alpPricing, Map<Long,List<InvoiceEntry>> miscellaneousMonthlyFees, List<Long> hipCompanies){
		setCompanyIds(companyIds);
		setStartDate(startDate);
		setEndDate(endDate);
		// A fresh list per instance, so separate generators never share results.
		setInvoices(new ArrayList<Invoice>());
		setUpdateQueries(new ArrayList<String>());
		setRwsPolicyCommisions(rwsPolicyCommisions);
		setSmartCommisions(smartCommissions);
		setConciergeCommisions(conciergeCommissions);
		setCmsCommissions(cmsCommissions);
		setAlpPricing(alpPricing);
		setMiscellaneousMonthlyFees(miscellaneousMonthlyFees);
		setHipCompanies(hipCompanies);
	}
	
	// Methods
		// Runnable
	@Override
	public void run(){
		try{
			// Start Persistence Interface
			setReadPi(new PersistenceInterface());
			
			// Loop through company id's
			for(Long companyId:getCompanyIds()){
				// Check stop thread
				if(isStopThread()){
					log.info("Stopping Thread");
					break;
				}
				
				// Gather company
				BillableGroup company = DatabaseRoutines.getObjectById(getReadPi(), companyId, BillableGroup.class);
				
				// Generate Invoices
				if(company!=null && !(company instanceof SubAccount) && !company.isDistributor()){
					// Returns an invoice that may later receive commissions, while adding invoices
					// to getInvoices(); hipCompanies must be non-null here.
					Invoice isgInvoice = InvoiceUtility.generateInvoicesByCompany(getReadPi(), company, getStartDate(), getEndDate(), getInvoices(), company.getTier(), 0l, getAlpPricing().get(companyId), getMiscellaneousMonthlyFees().get(companyId),hipCompanies.contains(companyId));
					// When commission merging is off for this company, null is passed on, so the
					// payout step gets no invoice to merge into.
					isgInvoice = (company.getBillingSettings().isMergeCommissionInvoices())?isgInvoice:null;
					getUpdateQueries().addAll(InvoiceUtility.generateLeadsPayoutByCompany(getReadPi(), company, getStartDate(), getEndDate(), getInvoices(), isgInvoice, company.getTier(), getRwsPolicyCommisions(), getSmartCommisions(), getConciergeCommisions(), getCmsCommissions()));
				}
			}
		}catch(Exception e){
			// Invoices and queries built before the failure are kept; the remaining companies are
			// skipped.
			log.error(e,e);
			setException(e);
		}finally{
			// Closes the one interface opened at the start of run, whether or not the loop failed.
			if(getReadPi()!=null)getReadPi().close();
		}
		
		// Report to User
		log.info("Finished Generating "+getInvoices().size()+" invoices");
		// Set last so a poller that sees false can read the final invoices, queries and exception.
		setRunning(false);
	}
	
	// Getters and Setters
	protected PersistenceInterface getReadPi() {
		return readPi;
	}
	protected void setReadPi(PersistenceInterface readPi) {
		this.readPi = readPi;
	}
	protected List<Long> getCompanyIds() {
		return companyIds;
	}
	protected void setCompanyIds(List<Long> companyIds) {
		this.companyIds = companyIds;
	}
	protected Date getStartDate() {
		return startDate;
	}
	protected void setStartDate(Date startDate) {
		this.startDate = startDate;
	}
	protected Date getEndDate() {
		return endDate;
	}
	protected void setEndDate(Date endDate) {
		this.endDate = endDate;
	}
	public List<Invoice> getInvoices() {
		return invoices;
	}
	protected void setInvoices(List<Invoice> invoices) {
		this.invoices = invoices;
	}
	public boolean isRunning() {
		return isRunning;
	}
	public void setRunning(boolean isRunning) {
		this.isRunning = isRunning;
	}
	public Exception getException() {
		return exception;
	}
	public void setException(Exception exception) {
		this.exception = exception;
	}
	public boolean isStopThread() {
		return stopThread;
	}
	public void setStopThread(boolean stopThread) {
		this.stopThread = stopThread;
	}
	public List<String> getUpdateQueries() {
		return updateQueries;
	}
	public void setUpdateQueries(List<String> updateQueries) {
		this.updateQueries = updateQueries;
	}
	public Map<Long,List<InvoiceEntry>> getRwsPolicyCommisions() {
		return rwsPolicyCommisions;
	}
	public void setRwsPolicyCommisions(Map<Long,List<InvoiceEntry>> rwsPolicyCommisions) {
		this.rwsPolicyCommisions = rwsPolicyCommisions;
	}
	public Map<Long,List<InvoiceEntry>> getSmartCommisions() {
		return smartCommisions;
	}
	public void setSmartCommisions(Map<Long,List<InvoiceEntry>> smartCommisions) {
		this.smartCommisions = smartCommisions;
	}
	public Map<Long,Map<String,Float>> getAlpPricing() {
		return alpPricing;
	}
	public void setAlpPricing(Map<Long,Map<String,Float>> alpPricing) {
		this.alpPricing = alpPricing;
	}
	public Map<Long,List<InvoiceEntry>> getConciergeCommisions() {
		return conciergeCommisions;
	}
	public void setConciergeCommisions(Map<Long,List<InvoiceEntry>> conciergeCommisions) {
		this.conciergeCommisions = conciergeCommisions;
	}
	public Map<Long,List<InvoiceEntry>> getCmsCommissions() {
		return cmsCommissions;
	}
	public void setCmsCommissions(Map<Long,List<InvoiceEntry>> cmsCommissions) {
		this.cmsCommissions = cmsCommissions;
	}
	public Map<Long,List<InvoiceEntry>> getMiscellaneousMonthlyFees() {
		return miscellaneousMonthlyFees;
	}
	public void setMiscellaneousMonthlyFees(Map<Long,List<InvoiceEntry>> miscellaneousMonthlyFees) {
		this.miscellaneousMonthlyFees = miscellaneousMonthlyFees;
	}
	public List<Long> getHipCompanies() {
		return hipCompanies;
	}
	public void setHipCompanies(List<Long> hipCompanies) {
		this.hipCompanies = hipCompanies;
	}
}
