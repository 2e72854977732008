/*
 * Runs the monthly billing pass and, separately, a lead-performance tier calculation. With "month"
 * and a date, main bills the month before that date. Otherwise the boolean constructor bills only
 * on the first day of the month and then runs CMS billing for the same range. Billing loads the
 * commission and fee maps once and splits the billable company ids into batches of up to 100. Each
 * batch runs on its own InvoicesGenerator thread, with at most five at a time and a ten-second
 * poll. Update queries collected from finished generators run in the shared PersistenceInterface
 * session after every thread ends.
 */
package net.telrenor.controllers.recallchek;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.telrenor.controllers.recallchek.billing.InvoicesGenerator;
import net.telrenor.data.alarmleads.LeadCallEvent;
import net.telrenor.data.billing.InvoiceEntry;
import net.telrenor.data.billing.PreCalculatedInvoice;
import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.company.SubAccount;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.products.Lead;
import net.telrenor.util.CompanyUtility;
import net.telrenor.util.DatabaseRoutines;
import net.telrenor.util.LeadUtility;
import net.telrenor.util.RecallUtility;
import net.telrenor.util.billing.InspectorCommissionUtility;
import net.telrenor.util.billing.InvoiceUtility;
import net.telrenor.util.billing.MiscellaneousFees;
import net.telrenor.util.billing.cms.CMSBillingGenerator;
import net.telrenor.util.billing.cms.CMSBillingUtility;
import net.rws.common.FormatUtility;
import net.rws.common.util.SearchCriteria;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;

public class PreBillingController
{
	private static Logger	log							   = Logger.getLogger(PreBillingController.class);
	
	/**
	 * Cap on tracked generators; addThread refuses a new batch while the list holds this many.
	 */
	private static final int 	MAX_INVOICE_THREADS 	   = 5;
	/**
	 * Batch size taken from the front of the billable company list, so 250 companies become
	 * batches of 100, 100 and 50.
	 */
	private static final int	MAX_COMPANIES_PER_THREAD   = 100;

	private static final int	LAST_DAY_ALERTS			   = 27;

	private static final int 	FIRST_DAY_ALERTS		   = 7;
	/**
	 * Weight applied in calculateTier to third-party leads that did not become third-party sales.
	 */
	private static final float  THIRD_PARTY_FACTOR  	   = 0.04f;
	/**
	 * Company id that calculateTiers sets to tier 8 directly instead of computing a tier.
	 */
	private static final long   TEXINSPEC				   = 64627;



	public static void main(String... args)
	{
		// Flags are matched as exact strings anywhere in args; when both are present, "month"
		// takes precedence over "alerts".
		boolean override = args.length > 0 ? Arrays.asList(args).contains("alerts") : false;
		boolean monthly = args.length > 0 ? Arrays.asList(args).contains("month") : false;	 

		String dateString = null;
		Date date = null;
		if(monthly)
		{
			// The date must be the argument right after "month"; if "month" is last, dateIndex
			// equals args.length, dateString stays null and the usage error is printed.
			int dateIndex = Arrays.asList(args).indexOf("month") + 1;
			dateString = dateIndex < args.length ? Arrays.asList(args).get(dateIndex) : null;
			if(dateString != null)
			{
				date = FormatUtility.getDateFromField(dateString);
				// A null parse result gets the same usage message as a missing date.
				if(date != null)
					try
				{
					DateTime dt = new DateTime(date);
					// Constructing the controller runs the whole billing pass; any exception
					// escaping it is only logged.
					new PreBillingController(dt);
				}
				catch(Exception e)
				{
					log.error(e,e);				
				}
				else
					System.out.println("Error: month report override must be followed by a date in the MM/DD/YYYY format");
			}
			else
				System.out.println("Error: month report override must be followed by a date in the MM/DD/YYYY format");
		}
		else
		{
			try
			{
				new PreBillingController(override);
			}
			catch(Exception e)
			{
				log.error(e,e);				
			}
		}
	}

	/**
	 * Bills the month before the given date's month, with no day-of-month check and no CMS billing
	 * step.
	 */
	public PreBillingController(DateTime date)
	{
		log.info("Generating Monthly Invoices by date");
		generateMonthlyInvoices(date);
	}

	public PreBillingController(boolean alertOverride)
	{
		DateTime today = new DateTime();
		// Nothing runs unless today is the first of the month; on any other day the constructor
		// does no work.
		boolean generateMonthly = (today.getDayOfMonth() == 1);

		if(generateMonthly)
		{
		log.info("Generating Monthly Invoices");
			generateMonthlyInvoices(null);
			// CMS billing covers the same previous-month range as the invoices;
			// getInvoiceDateRanges is called once for each end of the range.
			new CMSBillingGenerator(getInvoiceDateRanges(null)[0].toDate(),getInvoiceDateRanges(null)[1].toDate()).runMonthlyBilling();
			CMSBillingUtility.processOutstandingInvoices();
		}
	}

	/**
	 * Returns false instead of throwing when generation fails; the session transaction is rolled
	 * back and the error logged.
	 */
	private boolean generateMonthlyInvoices(DateTime date)
	{
		PersistenceInterface pi = null;
		// A null date bases the range on the current month.
		DateTime[] dateRange = getInvoiceDateRanges(date);
		boolean didComplete = true;
		try
		{
			pi = new PersistenceInterface();
			
				generateInvoices(pi,dateRange[0].toDate(),dateRange[1].toDate());
				pi.close();
				
		}
		catch(Exception e)
		{
			didComplete = false;
			log.error("Exception running billing");
			log.error(e,e);
			if(pi != null)
				pi.getSession().getTransaction().rollback();
		}
		finally
		{
			if(pi != null)
				pi.close();
		}
		
		return didComplete;
	}

	private boolean isInvoicesGenerated(PersistenceInterface pi, DateTime[] dateRange)
	{
		// True when any invoice already exists anywhere in the range.
		return (InvoiceUtility.getInvoices(pi, dateRange[0].toDate(),dateRange[1].toDate()).size() > 0);
	}

	/**
	 * Blocks until addThread accepts this batch, draining at most one finished generator per
	 * ten-second poll; a failed generator's exception propagates out of updateThreads to the
	 * caller.
	 */
	private boolean manageThreads(List<InvoicesGenerator> invoicesGenerators,
			List<PreCalculatedInvoice> invoices,List<String> updateQueries,List<Long> companyIds,
			Date startDate, Date endDate,Map<Long,List<InvoiceEntry>> rwsPolicyCommisions,Map<Long,List<InvoiceEntry>> smartCommissions,Map<Long,List<InvoiceEntry>> conciergeCommissions,Map<Long,List<InvoiceEntry>> cmsCommissions,Map<Long,List<InvoiceEntry>> miscellaneousMonthlyFees,List<Long> hipCompanies) throws InterruptedException, Exception
	{
		boolean exitOnError = false;
		// wait until a thread slot frees up
		while(!addThread(invoicesGenerators,companyIds,startDate,endDate,rwsPolicyCommisions,smartCommissions,conciergeCommissions,cmsCommissions,miscellaneousMonthlyFees,hipCompanies))
		{
			Thread.sleep(10000);
			updateThreads(invoices,updateQueries,invoicesGenerators);
		}
		return exitOnError;
	}

	/**
	 * Only sets each generator's stop flag; it does not wait for the threads to end.
	 */
	private void stopThreads(List<InvoicesGenerator> invoicesGenerators)
	{
		for(InvoicesGenerator invoicesGenerator : invoicesGenerators)
		{
			invoicesGenerator.setStopThread(true);
		}
	}

	// removes at most one finished generator, collecting its update queries
	private void updateThreads(List<PreCalculatedInvoice> invoices,List<String> updateQueries,List<InvoicesGenerator> invoicesGenerators) throws Exception
	{
		// The index advances only past running generators. Removing an entry shifts the later ones
		// down, which is why the loop breaks after a removal instead of continuing.
		for(int i = 0; i < invoicesGenerators.size();)
		{
			InvoicesGenerator invoicesGenerator = invoicesGenerators.get(i);
			if(invoicesGenerator.isRunning())
				i++;
			else if(invoicesGenerator.getException() != null)
			{
				// The first stopped generator carrying an exception halts every other generator
				// and is rethrown, aborting the whole billing pass.
				stopThreads(invoicesGenerators);
				throw invoicesGenerator.getException();
			}
			else
			{
				// Queries accumulate in the order the generators are removed.
				updateQueries.addAll(invoicesGenerator.getUpdateQueries());
				invoicesGenerators.remove(i);
				log.info("Removing finished Thread " + invoicesGenerator);
				break;
			}
		}
	}

	private boolean addThread(List<InvoicesGenerator> invoicesGenerators,List<Long> companyIds,Date startDate, Date endDate,Map<Long,List<InvoiceEntry>> rwsPolicyCommisions,Map<Long,List<InvoiceEntry>> smartCommissions,Map<Long,List<InvoiceEntry>> conciergeCommissions,Map<Long,List<InvoiceEntry>> cmsCommissions,Map<Long,List<InvoiceEntry>> miscellaneousMonthlyFees,List<Long> hipCompanies)
	{

		boolean addThread = false;
		if(invoicesGenerators.size() < MAX_INVOICE_THREADS)
		{
			// Every batch shares the same commission, fee and HIP collections; ALP prices are
			// fetched again for each new batch.
			InvoicesGenerator invoicesGenerator = new InvoicesGenerator(companyIds,startDate,endDate,rwsPolicyCommisions,smartCommissions,conciergeCommissions,cmsCommissions,InvoiceUtility.getALPPrices(),miscellaneousMonthlyFees,hipCompanies);
			Thread invoicesGeneratorThread = new Thread(invoicesGenerator);
			invoicesGeneratorThread.start();
			// The generator is tracked rather than the Thread, so completion is detected through
			// isRunning, not join.
			invoicesGenerators.add(invoicesGenerator);
			addThread = true;
			log.info("Started new Thread " + invoicesGenerator + " with " + companyIds.size() + "companies");
		}
		return addThread;
	}

	private List<PreCalculatedInvoice> generateInvoices(PersistenceInterface pi, Date beginDate, Date endDate) throws InterruptedException, Exception
	{
		List<String> updateQueries = new ArrayList<String>();
		List<InvoicesGenerator> invoicesGenerators = new ArrayList<InvoicesGenerator>(); 

		// Commission and fee maps are computed once for the whole range and handed to every
		// generator thread.
		Map<Long,List<InvoiceEntry>> rwsPolicyCommissions = InspectorCommissionUtility.get1YearPolicyCommissions(beginDate,endDate);
		Map<Long,List<InvoiceEntry>> smartCommissions = InspectorCommissionUtility.getSMARTCommissions(beginDate, endDate);
		Map<Long,List<InvoiceEntry>> conciergeCommissions = new HashMap<Long,List<InvoiceEntry>>();
		Map<Long,List<InvoiceEntry>> cmsCommissions = CMSBillingUtility.getInspectorCommissions(beginDate,endDate);
		Map<Long,List<InvoiceEntry>> miscellaneousMonthlyFees = MiscellaneousFees.getHomeInspectorMiscellaneousMonthlyFees(beginDate,endDate);

		// The billable company list depends on the commission maps, so those must be loaded first.
		List<Long> companyIds = InvoiceUtility.getBillableCompanies(pi,beginDate,endDate,smartCommissions,rwsPolicyCommissions,cmsCommissions);
		Map<Long,Long> distributorCompanyIds = getDistributorCompanyProjection(pi);
		List<Long> hipCompanies = CompanyUtility.getHIPCompanies(pi,beginDate,endDate);

		List<PreCalculatedInvoice> invoices = new ArrayList<PreCalculatedInvoice>();
		int i = 0;
		// Each pass moves up to 100 ids from the front of companyIds into a new batch, until
		// companyIds is empty.
		while(companyIds.size() > 0)
		{
			List<Long> companyIdsSubset = new ArrayList<Long>();
			for(i = 0; (i < MAX_COMPANIES_PER_THREAD) && (companyIds.size() > 0);i++)
			{
				companyIdsSubset.add(companyIds.remove(0));
			}
			// Blocks here until a slot opens, so at most five batches run at once.
			manageThreads(invoicesGenerators,invoices,updateQueries,companyIdsSubset,beginDate,endDate,rwsPolicyCommissions,smartCommissions,conciergeCommissions,cmsCommissions,miscellaneousMonthlyFees,hipCompanies);
		}

		// After every batch has started, poll until all generators are removed. Each updateThreads
		// call removes at most one, so draining three finished generators takes three ten-second
		// cycles.
		while(invoicesGenerators.size() > 0)	
		{
			updateThreads(invoices,updateQueries,invoicesGenerators);
			Thread.sleep(10000);
		}
		
		for(Map.Entry<Long,Long> companyIdEntry : distributorCompanyIds.entrySet())
		{
			long companyId = companyIdEntry.getValue();
			BillableGroup company = DatabaseRoutines.getCompanyById(pi, companyId);
			if(company != null && !(company instanceof SubAccount))
			{
				if(!companyIds.contains(companyId))
				{
				}
			}
		}

		// Queries run in the caller's session only after every generator has finished. A failing
		// query throws to generateMonthlyInvoices, which rolls the transaction back.
		for(String updateQuery : updateQueries)
		{
			log.info("Executing update query: " + updateQuery);
			pi.getSession().createSQLQuery(updateQuery).executeUpdate();
		}

		return invoices;

	}


	/**
	 * Projects only the id column of companies flagged as distributors and maps each id to itself.
	 */
	private Map<Long,Long> getDistributorCompanyProjection(PersistenceInterface pi)
	{
		List<SearchCriteria> searchConstraints = new ArrayList<SearchCriteria>();
		searchConstraints.add(new SearchCriteria("id","",SearchCriteria.searchTypes.PROJECTION));
		searchConstraints.add(new SearchCriteria("distributor",true,SearchCriteria.searchTypes.EQUALITY));
		
		List<Object> companyProjectionList = pi.searchClassByCriteria(BillableGroup.class, searchConstraints);
		
		log.info("Found " + companyProjectionList.size() + " distributor companies");
		Map<Long,Long> companyIds = new HashMap<Long,Long>();
		for(Object object : companyProjectionList)
		{
			long companyId = (Long)object;
			companyIds.put(companyId, companyId);
		}
		return companyIds;
	}

	// range covering the whole month before the given (or current) month
	private DateTime[] getInvoiceDateRanges(DateTime date)
	{
		
		DateTime[] dateRange = new DateTime[2];

		DateTime beginningOfMonth = null;
		if(date != null)
			beginningOfMonth = new DateTime(RecallUtility.getBeginningOfMonth(date));
		else
			beginningOfMonth = new DateTime(RecallUtility.getBeginningOfMonth());

		DateTime endOfMonth = null;

		beginningOfMonth = beginningOfMonth.minusMonths(1);
		// If getBeginningOfMonth gives midnight on 1 March, the start moves to midnight on 1
		// February and the end becomes 1 March minus one millisecond, the last instant of
		// February.
		endOfMonth = beginningOfMonth.plusMonths(1).minusMillis(1);

		dateRange[0] = beginningOfMonth;
		dateRange[1] = endOfMonth;
		
		log.info("Returning invoice Date Range " + FormatUtility.getDateTimeString(dateRange[0].toDate()) + " - " + FormatUtility.getDateTimeString(dateRange[1].toDate()));
		
		return dateRange;
	}
	
	/**
	 * Tiers are based on the 24 months ending now.
	 */
	public void calculateTiers()
	{
		DateTime today = new DateTime();
		DateTime window = today.minusMonths(24);
		calculateTiers(window.toDate(),today.toDate());
	}
	
	private void calculateTiers(Date beginDate, Date endDate)
	{

		PersistenceInterface pi = null;
		try
		{
			pi = new PersistenceInterface();

			// Only companies in the using-companies projection are visited, and only those whose
			// lead program is internal alarm sales get a tier.
			Map<Long,Long> usingCompanies = InvoiceUtility.getUsingCompaniesProjection(pi, beginDate, endDate);
			for(Map.Entry<Long,Long> usingCompany : usingCompanies.entrySet())
			{
				BillableGroup company = DatabaseRoutines.getObjectById(pi, usingCompany.getKey(), BillableGroup.class);
				int tier = 0;
				if(company.getNewLeadsProgram() != null && company.getNewLeadsProgram().isInternalAlarmSales())
				{
					if(usingCompany.getKey() == TEXINSPEC)
						tier = 8;
					else
						tier = (int)calculateTier(pi, company, beginDate,endDate);
					
					// A -1 from calculateTier leaves the company's existing tier unchanged.
					if(tier != -1)
						company.setTier(tier);
				}
			}
		}
		finally
		{
			if(pi != null)
				pi.close();
		}
	}

	/**
	 * Example: 60 closed out, 40 sent to third parties (10 of them invalid), 20 sold internally,
	 * 15 third-party sales. Eligible leads are 100. soldToThirdParty becomes 30, so
	 * thirdPartyFactor = (30-15)/100*0.04 = 0.006 and internalFactor = (20+15)/100 = 0.35. The
	 * tier is (0.006+0.35)*100 = 35.6.
	 */
	private double calculateTier(PersistenceInterface pi, BillableGroup company, Date beginDate, Date endDate)
	{
		double tier = 0;

		List<Object> leadIds = pi.searchClassByCriteria(Lead.class, DatabaseRoutines.getProductIdsByCompanyConstraints(beginDate, endDate, company.getId()));
		
		// -1 marks a company with no leads in the window, so its tier is not overwritten.
		if(leadIds.size() == 0)
			return -1;
		
		float leadsInternallyClosedOut = new Integer(LeadUtility.getLeadsInternallyClosedOut(pi, leadIds)).floatValue();
		float leadsInternallySold = new Integer(getLeadsInternallySold(pi, leadIds)).floatValue();
		float soldToThirdParty = new Integer(getLeadsSoldToLeadRecipients(pi, leadIds)).floatValue();
		float invalid3rdParty = new Integer(getInvalidLeadsAssignedToLeadRecipients(pi, leadIds)).floatValue();
		float thirdPartySales = new Integer(getLeadRecipientSales(pi, leadIds)).floatValue();

		// The denominator is fixed before the invalid adjustment, so invalid third-party leads
		// stay counted in it.
		float elegibleLeads = leadsInternallyClosedOut + soldToThirdParty;
		
		if(elegibleLeads == 0)
			return -1;
		
		// Invalid third-party leads are removed from the third-party count before it feeds the
		// factor.
		soldToThirdParty -= invalid3rdParty;
		leadsInternallyClosedOut += invalid3rdParty;
		
		float thirdPartyFactor = (((soldToThirdParty - thirdPartySales) / elegibleLeads) * THIRD_PARTY_FACTOR);
		float internalFactor = (elegibleLeads == 0 ? 0 : ((leadsInternallySold + thirdPartySales) / elegibleLeads));
		tier = (thirdPartyFactor + internalFactor) * 100;
		return tier;
	}

	/**
	 * Built fresh on each call from every disposition value flagged isInvalid3rdParty.
	 */
	private static List<LeadCallEvent.Disposition> getInvalid3rdPartyDispositions()
	{
		List<LeadCallEvent.Disposition> dispositions = new ArrayList<LeadCallEvent.Disposition>();
		for(LeadCallEvent.Disposition disposition : LeadCallEvent.Disposition.values())
			if(disposition.isInvalid3rdParty())
				dispositions.add(disposition);
		return dispositions;
	}

	/**
	 * Counts leads in the set that have a Sold disposition and a non-null assignedTo; the count is
	 * read from the first result row.
	 */
	private int getLeadsInternallySold(PersistenceInterface pi,List<Object> leadIds)
	{
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
		constraints.add(new SearchCriteria("id",leadIds,SearchCriteria.searchTypes.IN));
		constraints.add(new SearchCriteria("disposition",LeadCallEvent.Disposition.Sold,SearchCriteria.searchTypes.EQUALITY));
		constraints.add(new SearchCriteria("assignedTo",leadIds,SearchCriteria.searchTypes.NOT_NULL));
		constraints.add(new SearchCriteria("id",leadIds,SearchCriteria.searchTypes.COUNT));
		
		return (Integer)pi.searchClassByCriteria(Lead.class, constraints).get(0);
	}

	/**
	 * Joins campaignAssignments through an alias and uses a distinct count, so a lead sent to
	 * several recipients counts once.
	 */
	private int getLeadsSoldToLeadRecipients(PersistenceInterface pi,List<Object> leadIds)
	{
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
		constraints.add(new SearchCriteria("campaignAssignments","campaignAssignment",SearchCriteria.searchTypes.ALIAS));
		constraints.add(new SearchCriteria("id",leadIds,SearchCriteria.searchTypes.IN));
		constraints.add(new SearchCriteria("campaignAssignment.sentTo",leadIds,SearchCriteria.searchTypes.NOT_NULL));
		constraints.add(new SearchCriteria("id",leadIds,SearchCriteria.searchTypes.DISTINCT_COUNT));
		
		return (Integer)pi.searchClassByCriteria(Lead.class, constraints).get(0);
	}

	/**
	 * Same distinct join as the sold-to-recipients count, further restricted to the invalid
	 * third-party dispositions.
	 */
	private int getInvalidLeadsAssignedToLeadRecipients(PersistenceInterface pi,List<Object> leadIds)
	{
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
		constraints.add(new SearchCriteria("campaignAssignments","campaignAssignment",SearchCriteria.searchTypes.ALIAS));
		constraints.add(new SearchCriteria("id",leadIds,SearchCriteria.searchTypes.IN));
		constraints.add(new SearchCriteria("disposition",getInvalid3rdPartyDispositions(),SearchCriteria.searchTypes.IN));
		constraints.add(new SearchCriteria("campaignAssignment.sentTo",leadIds,SearchCriteria.searchTypes.NOT_NULL));
		constraints.add(new SearchCriteria("id",leadIds,SearchCriteria.searchTypes.DISTINCT_COUNT));
		
		return (Integer)pi.searchClassByCriteria(Lead.class, constraints).get(0);
	}

	/**
	 * Same distinct join, restricted to leads whose disposition is Sold.
	 */
	private int getLeadRecipientSales(PersistenceInterface pi,List<Object> leadIds)
	{
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
		constraints.add(new SearchCriteria("campaignAssignments","campaignAssignment",SearchCriteria.searchTypes.ALIAS));
		constraints.add(new SearchCriteria("id",leadIds,SearchCriteria.searchTypes.IN));
		constraints.add(new SearchCriteria("disposition",LeadCallEvent.Disposition.Sold,SearchCriteria.searchTypes.EQUALITY));
		constraints.add(new SearchCriteria("campaignAssignment.sentTo",leadIds,SearchCriteria.searchTypes.NOT_NULL));
		constraints.add(new SearchCriteria("id",leadIds,SearchCriteria.searchTypes.DISTINCT_COUNT));
		
		return (Integer)pi.searchClassByCriteria(Lead.class, constraints).get(0);
	}

	/**
	 * Loads each lead one by one and tallies leads per stripped phone number, so differently
	 * formatted copies of one number share a count: three such leads give that number 3.
	 */
	private Map<String,Integer> getLeadCountByPhone(PersistenceInterface pi,List<Object> leadIds)
	{
		Map<String,Integer> leadCountByPhone = new HashMap<String,Integer>();
		for(Object propertyId : leadIds)
		{
			Lead lead = DatabaseRoutines.getObjectById(pi, (Long)propertyId, Lead.class);
			String phoneNumber = FormatUtility.stripPhoneNumber(lead.getProperty().getPhoneNumber());
			
			if(leadCountByPhone.containsKey(phoneNumber))
				leadCountByPhone.put(phoneNumber, leadCountByPhone.get(phoneNumber) + 1);
			else
				leadCountByPhone.put(phoneNumber, 1);
		}
		
		return leadCountByPhone;
	}
}
