/*
 * Builds contractor invoices for a date range. runMonthlyBilling first loads three kinds of
 * billable items with native SQL: monthly fees, quote request fees and ad clicks. It then turns
 * each item into an invoice entry on the single ContractorInvoice kept per contractor referral,
 * and finally saves all the invoices. Each phase opens and closes its own session. The order
 * matters because entry generation reads the collections filled by loading, and saving persists
 * the list that generation builds. The collections are lazily created and only ever appended to.
 */
package net.telrenor.util.billing.cms;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.telrenor.data.billing.InvoiceEntry;
import net.telrenor.data.company.contractors.ContractorReferral;
import net.telrenor.data.contractors.ContractorInvoice;
import net.telrenor.data.contractors.QuoteRequest;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.recallchek.RTClickThrough;
import net.rws.common.FormatUtility;
import net.rws.common.util.DatabaseRoutines;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;

public class CMSBillingGenerator {

	
	private static Logger log = Logger.getLogger(CMSBillingGenerator.class);
	
	private Date startDate;
	private Date endDate;
	private List<ContractorInvoice> invoices;
	
	private Map<Long, Float> monthlyFees;
	private List<QuoteRequestFee> quoteRequestFees;
	private List<AdClick> adClicks;
	
	/**
	 * Widens the range to whole days, from the start of startDate's day to the end of endDate's
	 * day. The query strings and every invoice built later use these widened values.
	 */
	public CMSBillingGenerator(Date startDate, Date endDate){
		setStartDate(FormatUtility.adjustDateBeginningOfDay(startDate));
		setEndDate(FormatUtility.adjustDateEndOfDay(endDate));
	}

	public void runMonthlyBilling(){
		initializeBillableItems();
		generateInvoices();
		
		saveInvoices();
	}
	
	private List<Long> getInvoiceIds(){
		List<Long> invoiceIds = new ArrayList<Long>();
		for(ContractorInvoice invoice : getInvoices()){
			invoiceIds.add(invoice.getId());
		}
		return invoiceIds;
	}
	
	/**
	 * Saves every collected invoice in one session, so all the entries built in memory are written
	 * only at this point.
	 */
	private void saveInvoices(){
		PersistenceInterface pi = null;
		try{
			pi = new PersistenceInterface("recalls");
			
			for(ContractorInvoice invoice : getInvoices()){
				pi.save(invoice);
			}
		} finally {
			if(pi != null){
				pi.close();
			}
		}
	}
	
	/**
	 * Monthly fees are added first, then quote requests, then ad clicks, so entries on an invoice
	 * appear in that order. All three steps share one session, which is used to load referrals for
	 * new invoices.
	 */
	private void generateInvoices(){
		PersistenceInterface pi = null;
		try{
			pi = new PersistenceInterface("recalls");
			
			addMonthlyFeesToInvoices(pi);
			addQuoteRequestFeesToInvoices(pi);
			addAdClickFeesToInvoices(pi);			
		} finally {
			if(pi != null){
				pi.close();
			}
		}
	}
	
	/**
	 * Adds one "Monthly Fee" entry per referral. The entry's clazzId is the referral id and its
	 * cost is the fee loaded for that referral.
	 */
	private void addMonthlyFeesToInvoices(PersistenceInterface pi) {
		for(Map.Entry<Long,Float> entry : getMonthlyFees().entrySet()){
			ContractorInvoice invoice = getOrInitializeInvoice(pi, entry.getKey());
			InvoiceEntry invoiceEntry = new InvoiceEntry();
			invoiceEntry.setClazz(ContractorReferral.class.getSimpleName());
			invoiceEntry.setClazzId(entry.getKey());
			invoiceEntry.setCost(entry.getValue());
			invoiceEntry.setDescription("Monthly Fee");
			invoice.getInvoiceEntries().add(invoiceEntry);
		}
	}

	private void addQuoteRequestFeesToInvoices(PersistenceInterface pi) {
		
		for(QuoteRequestFee quoteRequestFee : getQuoteRequestFees()){
			// Self-owned contractors are only billed when sharing across networks, and then at half the fee
			boolean billContractor = !quoteRequestFee.isSelfOwned() || quoteRequestFee.isCrossNetworkSharing();
			// A fee of 20 bills 20 to a contractor that is not self-owned, and 10 to a self-owned
			// contractor that shares across networks. A self-owned contractor without sharing is
			// skipped.
			float fee = quoteRequestFee.isSelfOwned() ? quoteRequestFee.getFee()/2F : quoteRequestFee.getFee();
			
			if(billContractor){
				ContractorInvoice invoice = getOrInitializeInvoice(pi,quoteRequestFee.getContractorReferralId());
				InvoiceEntry invoiceEntry = new InvoiceEntry();
				invoiceEntry.setClazz(QuoteRequest.class.getSimpleName());
				invoiceEntry.setClazzId(quoteRequestFee.getQuoteRequestId());
				invoiceEntry.setCost(fee);
				invoiceEntry.setDescription("Quote Request for Property " + quoteRequestFee.getStreet() + " " + quoteRequestFee.getCity());
				invoice.getInvoiceEntries().add(invoiceEntry);
				if(quoteRequestFee.isCrossNetworkSharing()){
					// Seeds a zero so that the addition below always finds a value for this
					// property company.
					if(!invoice.getCrossNetworkQuoteRequestFeesByCompany().containsKey(quoteRequestFee.getPropertyCompanyId())){
						invoice.getCrossNetworkQuoteRequestFeesByCompany().put(quoteRequestFee.getPropertyCompanyId(), 0F);
					}
					// Each cross-network request adds half the full fee to the property company's
					// tally, whether or not the contractor is self-owned. Two such requests with
					// fee 20 for the same company add up to 20.
					invoice.getCrossNetworkQuoteRequestFeesByCompany().put(quoteRequestFee.getPropertyCompanyId(), invoice.getCrossNetworkQuoteRequestFeesByCompany().get(quoteRequestFee.getPropertyCompanyId()) + quoteRequestFee.getFee()/2F);
				}
			}
		}
	}

	/**
	 * Each grouped click row becomes one entry whose clazzId is the property id, not a click id,
	 * with the per-click fee as its cost.
	 */
	private void addAdClickFeesToInvoices(PersistenceInterface pi) {
		
		for(AdClick adClick : getAdClicks()){
			ContractorInvoice invoice = getOrInitializeInvoice(pi, adClick.getContractorReferralId());
			InvoiceEntry invoiceEntry = new InvoiceEntry();
			invoiceEntry.setClazz(RTClickThrough.class.getSimpleName());
			invoiceEntry.setClazzId(adClick.getPropertyId());
			invoiceEntry.setCost(adClick.getFee());
			invoiceEntry.setDescription("RecallTrak Ad Click for Property " + adClick.getStreet() + " " + adClick.getCity() + " on " + FormatUtility.getDateString(adClick.getClickDate()));
			invoice.getInvoiceEntries().add(invoiceEntry);
		}
	}
	
	/**
	 * Finds the invoice by referral id with a linear scan, which keeps at most one invoice per
	 * referral. When none exists, a new one is created and appended to the list.
	 */
	private ContractorInvoice getOrInitializeInvoice(PersistenceInterface pi, long contractorReferralId) {
		ContractorInvoice invoice = null;
		
		for(ContractorInvoice existingInvoice : getInvoices()){
			if(existingInvoice.getContractorReferral().getId() == contractorReferralId){
				invoice = existingInvoice;
				break;
			}
		}
		if(invoice == null){
			invoice = initializeInvoice(pi, contractorReferralId);
			getInvoices().add(invoice);
		}
		return invoice;
	}
	
	/**
	 * Loads the referral in the given session and uses the generator's widened range. The invoice
	 * is not saved here.
	 */
	private ContractorInvoice initializeInvoice(PersistenceInterface pi, long contractorReferralId) {
		ContractorInvoice invoice = new ContractorInvoice();
		ContractorReferral contractorReferral = DatabaseRoutines.getObjectById(pi, contractorReferralId, ContractorReferral.class);
		invoice.setContractorReferral(contractorReferral);
		invoice.setEndDate(getEndDate());
		invoice.setStartDate(getStartDate());
		
		return invoice;
	}

	private void initializeBillableItems() {
		PersistenceInterface pi = null;
		try{
			pi = new PersistenceInterface("recalls");
			
			initializeMonthlyFees(pi);
			initializeQuoteRequestFees(pi);
			initializeRTAdClicks(pi);
		} finally {
			if(pi != null){
				pi.close();
			}
		}
	}

	private void initializeMonthlyFees(PersistenceInterface pi) {
		
		// The cutoff is the start of the day one month before startDate. Only referrals accepted
		// strictly before it, that are active, not self-owned, have a positive monthly fee and
		// have homebuyer repair quotes enabled, qualify.
		Date acceptedDate = FormatUtility.adjustDateBeginningOfDay(new DateTime(getStartDate()).minusMonths(1).toDate());
		String acceptedDateString = FormatUtility.getDateTimeSQLString(acceptedDate);
		
		String query = "select cr.id, cast(settings.monthlyfee as float) from contractorreferral cr " +
						"inner join contractorreferralsettings settings on settings.id=cr.contractorreferralsettings_id " +
						"where status='Active' and settings.monthlyfee > 0 and dateaccepted < '" + acceptedDateString + "' and settings.selfowned is false and homebuyerrepairquotes is true";
		
		List<Object[]> results = (List<Object[]>)pi.getSession().createSQLQuery(query).list();
		log.info("Monthly Fee Query: " + query);
		for(Object[] result : results){
			// The key is the referral id converted from BigInteger to long, and the fee goes from
			// Double through BigDecimal to float. A repeated id would overwrite the earlier fee.
			getMonthlyFees().put(((BigInteger) result[0]).longValue(), new BigDecimal(((Double)result[1]).doubleValue()).floatValue());
		}		
	}

	private void initializeQuoteRequestFees(PersistenceInterface pi) {
		// Selects every quote request created within the inclusive range, with no filter on fee or
		// ownership. QuoteRequestFee reads the ten columns by position, so their order must stay
		// as written, and the billing decision is made later in addQuoteRequestFeesToInvoices.
		String query = "select qr.id as quoterequestid, p.id as propertyid, cr.id as contractorreferralid, cast(settings.perquotefee as float), p.street, p.city, settings.selfowned, p.company as propertycompanyid, cr.company_id as contractorreferralcompanyid, crcompany.topprogram " +
				"from quoterequest qr " +
				"inner join contractorreferral cr on cr.id=qr.contractorreferral_id " +
				"inner join contractorreferralsettings settings on settings.id=cr.contractorreferralsettings_id " +
				"inner join newproperties p on p.id=qr.property_id " +
				"inner join billablegroups crcompany on crcompany.id=cr.company_id " +
				"where qr.datecreated between '" + getStartDateString() +"' and '" + getEndDateString() + "';";
		
		List<Object[]> results = (List<Object[]>) pi.getSession().createSQLQuery(query).list();
		log.info("Quote Request Fee Query: " + query);
		for(Object[] result : results){
			getQuoteRequestFees().add(new QuoteRequestFee(result));
		}		
	}

	private void initializeRTAdClicks(PersistenceInterface pi) {
		
		// Groups by positional columns 1, 2, 4, 5 and 6, which gives one row per property and
		// referral pair with the earliest click date kept. Three clicks on the same property for
		// the same referral within the range produce a single row, billed once.
		String query = "select p.id as propertyid, cr.id as contractorreferral_id, min(clickthroughdate), cast(settings.perclickfee as float), p.street, p.city " +
				"from rtclickthrough click " +
				"inner join newproperties p on p.id=click.property_id " +
				"inner join contractorreferral cr on cr.id=click.contractorreferral_id " +
				"inner join contractorreferralsettings settings on settings.id=cr.contractorreferralsettings_id " +
				"where settings.selfowned is false " +
				"and settings.perclickfee > 0 " +
				"and click.clickthroughdate between '" + getStartDateString() +"' and '" + getEndDateString() + "' " +
				"group by 1,2,4,5,6;";
		List<Object[]> results = (List<Object[]>) pi.getSession().createSQLQuery(query).list();
		log.info("Ad Click Query: " + query);
		for(Object[] result : results){
			getAdClicks().add(new AdClick(result));
		}		
	}

	/**
	 * Formats the widened start date as the SQL string that is embedded in the queries.
	 */
	public String getStartDateString(){
		return FormatUtility.getDateTimeSQLString(getStartDate());
	}
	
	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public String getEndDateString(){
		return FormatUtility.getDateTimeSQLString(getEndDate());
	}
	
	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	/**
	 * Creates the list on first access, so callers never receive null. The lazy getters below
	 * follow the same pattern.
	 */
	public List<ContractorInvoice> getInvoices() {
		if(invoices == null){
			invoices = new ArrayList<ContractorInvoice>();
		}
		return invoices;
	}

	public void setInvoices(List<ContractorInvoice> invoices) {
		this.invoices = invoices;
	}

	public Map<Long, Float> getMonthlyFees() {
		if(monthlyFees == null){
			monthlyFees = new HashMap<Long, Float>();
		}
		return monthlyFees;
	}

	public void setMonthlyFees(Map<Long, Float> monthlyFees) {
		this.monthlyFees = monthlyFees;
	}

	public List<QuoteRequestFee> getQuoteRequestFees() {
		if(quoteRequestFees == null){
			quoteRequestFees = new ArrayList<QuoteRequestFee>();
		}
		return quoteRequestFees;
	}

	public void setQuoteRequestFees(List<QuoteRequestFee> quoteRequestFees) {
		this.quoteRequestFees = quoteRequestFees;
	}

	public List<AdClick> getAdClicks() {
		if(adClicks == null){
			adClicks = new ArrayList<AdClick>();
		}
		return adClicks;
	}

	public void setAdClicks(List<AdClick> adClicks) {
		this.adClicks = adClicks;
	}
}
