package net.telrenor.util.billing;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.telrenor.data.agentmarketing.PrintOrder;
import net.telrenor.data.alarmleads.LeadsProgram;
import net.telrenor.data.billing.Invoice;
import net.telrenor.data.billing.InvoiceEntry;
import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.products.BuyBackGuarantee;
import net.telrenor.data.products.Lead;
import net.telrenor.data.products.LimitedWarranty;
import net.telrenor.data.products.MoldSafe;
import net.telrenor.data.products.NXTStructuralWarranty;
import net.telrenor.data.products.RadonProtectionPlan;
import net.telrenor.data.products.RecallChek;
import net.telrenor.data.products.RoofProtectionPlan;
import net.telrenor.data.products.SewerGuard;
import net.telrenor.data.products.TermiteProtectionPlan;
import net.telrenor.util.DatabaseRoutines;
import net.telrenor.util.LeadUtility;
import net.rws.common.FormatUtility;
import net.rws.common.util.SearchCriteria;

import org.apache.log4j.Logger;

public class InvoiceUtility 
{
	private static Logger log = Logger.getLogger( InvoiceUtility.class );
	
	/**
	 * Column positions within each product-info row returned by the searches; the product id is
	 * always read from index 0.
	 */
	private static int PRODUCT_ID_INDEX = 0;
	private static int PROPERTY_ID_INDEX = 1;
	private static int LEADS_PROGRAM_ID_INDEX = 2;
	
	
//	leads programs keyed by id
	private static Map<Long, LeadsProgram> leadsProgramMap = getLeadsProgramMap();
	
	/**
	 * Builds the company's bill for the period. Non-empty sub-account invoices and the bill itself
	 * are added to invoices. Returns null when the bill is empty, although sub-account invoices
	 * may already have been added by then.
	 */
	public static Invoice generateInvoicesByCompany( final PersistenceInterface pi, final BillableGroup company, final Date beginDate, 
			final Date endDate, final List<Invoice> invoices, final int tier, long existingInvoiceId, final Map<String, Float> alpPricing, 
			final List<InvoiceEntry> miscellaneousMonthlyFees, final boolean hipCompany )
	{
		
		long companyId = company.getId();
		
		Map<String, List<Object[]>> productInfos = getProductInfos(pi, beginDate, endDate, companyId);
		
		List<Object[]> recallChekPropertyIds = productInfos.get("recallchek");
		List<Object[]> warrantyPropertyIds = productInfos.get("limitedWarranty");
		List<Object[]> termitePropertyIds = productInfos.get("termiteProtection");
		List<Object[]> sewerGuardPropertyIds = productInfos.get("sewerGuard");
		List<Object[]> radonPropertyIds = productInfos.get("radonProtection");
		List<Object[]> moldSafePropertyIds = productInfos.get("moldSafe");
		List<Object[]> roofProtectionPlanPropertyIds = productInfos.get("roofProtectionPlan");
		List<Object[]> buyBackGuaranteePropertyids = productInfos.get("buyBackGuarantee");
		List<Object[]> nxtStructuralWarrantyPropertyIds = productInfos.get("nxtStructuralWarranty");
		
		List<Long> printOrderIds= pi.searchClassByCriteria(PrintOrder.class, getPrintOrderIdsByCompanyConstraints(beginDate, endDate, companyId));
		
		List<Object[]> leadPropertyIds = pi.searchClassByCriteria(Lead.class, DatabaseRoutines.getLeadInfoByCompany( beginDate, endDate, companyId));
	
		// Radon properties are not part of this list, and handleRadons is the only handler that is
		// not given the valid lead ids.
		List<Long> propertyIds = getPropertyIds(recallChekPropertyIds);
		propertyIds.addAll(getPropertyIds(warrantyPropertyIds));
		propertyIds.addAll(getPropertyIds(termitePropertyIds));
		propertyIds.addAll(getPropertyIds(sewerGuardPropertyIds));
		propertyIds.addAll(getPropertyIds(moldSafePropertyIds));
		propertyIds.addAll(getPropertyIds(roofProtectionPlanPropertyIds));
		propertyIds.addAll(getPropertyIds(buyBackGuaranteePropertyids));
		propertyIds.addAll(getPropertyIds(nxtStructuralWarrantyPropertyIds));
		
		// Skips the query when there are no properties, so the IN constraint never gets an empty
		// list.
		List<Long> validLeadPropertyids = propertyIds.size()==0?new ArrayList():(List<Long>)pi.searchClassByCriteria(Lead.class, getValidLeadPropertyIdsByPropertyConstraints(propertyIds));
					
		boolean previousProgram = wasOnPreviousProgram( pi, companyId );					
		Invoice bill = new Invoice();
		bill.setDivision("ISG");
		bill.setStartDate(beginDate);
		bill.setEndDate(endDate);
		bill.setCompanyId(companyId);
		bill.setCompanyName(company.getCompanyName());
		bill.setChargeProfile("Default Profile");
		
		if ( company.getNewLeadsProgram() != null )
		{
			bill.setLeadsProgramId( company.getNewLeadsProgram().getId() );
			bill.setLeadsProgram(company.getNewLeadsProgram().getDisplayName());
		}

						
		// For previous-program companies below tier 3, tier 3 is set on the bill for the product
		// handlers unless the program is ALP B or CPI - B. The passed tier is restored after the
		// handlers.
		if(previousProgram &&  tier < 3 && company.getNewLeadsProgram() != null && !company.getNewLeadsProgram().getProgramName().equals("ALP B") && !company.getNewLeadsProgram().getProgramName().equals("CPI - B")){
			bill.setTier(3);
		} else {
			bill.setTier(tier);
		}
		
		initializePrepaids(company, bill);	
	
		// Recall cheks are billed here only when billedBy is 0.
		if(company.getBillingSettings().getBilledBy()==0)
			handleRecallCheks(pi, recallChekPropertyIds, validLeadPropertyids, bill, company, alpPricing, hipCompany);
		
		// This handler is given the passed tier directly, not the possibly raised tier on the
		// bill.
		handleInspectionFees(productInfos, validLeadPropertyids, bill, company, tier, alpPricing);
		handleLimitedWarranties(pi, warrantyPropertyIds, validLeadPropertyids, bill, company, alpPricing);
		
		handleTermiteProtectionPlans(pi, termitePropertyIds, validLeadPropertyids, bill, company, alpPricing );
		handleSewerGuards( pi, sewerGuardPropertyIds, validLeadPropertyids, bill, company, alpPricing);
		handleRadons( pi, radonPropertyIds, bill, company );
		handleMoldSafes( pi, moldSafePropertyIds, validLeadPropertyids, bill, company, alpPricing );
		handleBuyBackGuarantees( pi, buyBackGuaranteePropertyids, validLeadPropertyids, bill, company, alpPricing );
		handleRoofProtectionPlans( pi, roofProtectionPlanPropertyIds, validLeadPropertyids, bill, company, alpPricing );
		handleAgentMarketing(pi, printOrderIds, bill, company );
		handleNXTStructuralWarranties( pi, nxtStructuralWarrantyPropertyIds, validLeadPropertyids, bill, company, alpPricing );

		// Ends the temporary tier 3, so the stored bill always carries the tier that was passed
		// in.
		bill.setTier(tier);
		
		List<Invoice> subAccountInvoices = handleSubAccounts(pi, bill, company );
		for(Invoice subAccountInvoice : subAccountInvoices )
		{
			// Sub-account invoices go into the list before the parent bill.
			if ( !isBillEmpty(subAccountInvoice) )
				invoices.add(subAccountInvoice);
		}

		handleDistributorsRecallChekReferalls(pi, bill, company, beginDate, endDate, invoices);
		handleMonthlyFeePrograms(pi, bill, company, leadPropertyIds);
		handlePorchBundleDiscount( bill, company );
		
		int termiteCustomerCount = DatabaseRoutines.getTermiteCustomers(pi, true, company.getId()).size();
		
		if ( termiteCustomerCount > 0 )
		{ 
			// A negative amount, so the commissions lower the total. The count is part of the key,
			// so each count gets its own entry.
			bill.getModifications().put(
					"Extended Termite Protection Plan Commissions: " + termiteCustomerCount, 
					(float)( ((float)termiteCustomerCount) * -1.0f *
							(float)company.getBillingSettings().getTppSignupCommission()) );
		}
		
		if ( miscellaneousMonthlyFees != null )
		{
			bill.getInvoiceEntries().addAll(miscellaneousMonthlyFees);
		}
		
		// A NO_PREPAID warning is kept only if the company has prepaid purchases that are not yet
		// spent.
		if ( Invoice.InvoiceState.NO_PREPAID.equals(bill.getInvoiceState()) )
		{
			// they didn't have enough funds to pay the monthly bill do they have unspent purchases?
			List<SearchCriteria> constraints = new ArrayList();
			constraints.add( new SearchCriteria("prepaidOrder", "prepaidOrder", SearchCriteria.searchTypes.ALIAS) );
			constraints.add( new SearchCriteria("companyId", company.getId(), SearchCriteria.searchTypes.EQUALITY) );
			constraints.add( new SearchCriteria("prepaidOrder.id", company.getId(), SearchCriteria.searchTypes.COUNT) );
			List<Object> results = pi.searchClassByCriteria(Invoice.class, constraints);
			
			int prepaidPurchases=0;
			if ( results.size() >0 )
			{
				// The COUNT projection comes back as a single Integer in the first row.
				prepaidPurchases = (Integer)results.get(0);
			}
			
			if ( prepaidPurchases == 0 )
			{
				// no unspent purchases; don't warn them
				bill.setInvoiceState(null);
			}
		}
	
		
		boolean isBillEmpty= isBillEmpty(bill);
		if(!isBillEmpty)
		{
			float total = getInvoiceTotal( bill );
			
			// When the total is negative, no credit is applied and the bill is flagged instead.
			if ( total < 0 )
			{
				// company is in the negative
//				mark the bill to alert
				bill.setInvoiceState(Invoice.InvoiceState.NEGATIVE_BALANCE);
				
			} else if ( bill.getCreditRemaining() > 0f )
			{
				
				// The credit used is capped at the total. With a total of 30 and a credit of 50,
				// 30 is credited and 20 remains. With a total of 120 and a credit of 50, all 50 is
				// credited.
				float amountToCredit = total > bill.getCreditRemaining()?bill.getCreditRemaining():total;				
				bill.setCreditRemaining( bill.getCreditRemaining() - amountToCredit );
				bill.setAmountCredited(amountToCredit);
				total = getInvoiceTotal( bill );
			}
			
			// A bill whose total is zero needs no review, so it is marked reviewed at once.
			if ( total == 0 )
			{
				bill.setReviewed(true);
				bill.setInvoiceState(Invoice.InvoiceState.REVIEWED);
			}
			invoices.add( bill );
			log.info("Invoice created for " + company.getCompanyName() + " - " + companyId + " for " + FormatUtility.getDateString(beginDate) );
		} else {
			bill = null;
		}
		
		return bill;
	}

	private static void handlePorchBundleDiscount( final Invoice bill, final BillableGroup company )
	{
		// A fraction, not a percent. At 0.1 with 200 in applicable totals, the discount is 20 and
		// is stored as -20.
		float discountPercent = company.getBillingSettings().getDefaultPricingMap().containsKey("porchBundleDiscount")?
				(Float)company.getBillingSettings().getDefaultPricingMap().get("porchBundleDiscount"):0.0f;

		float totalDiscount = 0f;

		if( discountPercent > 0f )
		{
			float applicable90DayTotal = getLongMapTotal( bill.getWarrantyPropertyPrices(), 10f );
			float applicableSewerGardTotal = getLongMapTotal( bill.getSewerGuardPropertyPrices() );
			float applicableMoldSafeTotal = getLongMapTotal( bill.getMoldSafePropertyPrices() );
			float applicableTPPTotal = getLongMapTotal( bill.getTermitePropertyPrices() );
			float applicableRPPTotal = getLongMapTotal( bill.getRadonPropertyPrices() );
			float applicableNXTTotal = getLongMapTotal( bill.getNxtStructuralWarranties() );

			totalDiscount = (applicable90DayTotal + applicableSewerGardTotal + applicableMoldSafeTotal + applicableTPPTotal + applicableRPPTotal + applicableNXTTotal ) * discountPercent;

			// No entry is written when nothing applicable was billed.
			if ( totalDiscount > 0f )
			{
				bill.getModifications().put( getPorchBundleModificationKey(discountPercent), totalDiscount * -1f );
			}
		}
	}

	public static String getPorchBundleModificationKey( float discountPercent )
	{
		// The key is the field label plus the percent with no decimals, e.g. " of 10%" for 0.1.
		// Callers must pass the same fraction to match an existing entry.
		return FormatUtility.getLabelFromFieldName("porchBundleDiscount") + " of " + FormatUtility.formatPrice( discountPercent * 100f, 0 ) + "%";
	}
	
	public static Map<String,List< Object[] >> getProductInfos(final PersistenceInterface pi, Date beginDate, Date endDate, long companyId)
	{
		// A LinkedHashMap keeps the keys in insertion order. Callers look up these exact key
		// strings.
		Map<String,List< Object[] >> productInfos = new LinkedHashMap();
		List<Object[]> recallChekPropertyIds = pi.searchClassByCriteria(RecallChek.class, DatabaseRoutines.getRecallChekInfoByCompany( beginDate, endDate, companyId));
		List<Object[]> warrantyPropertyIds = pi.searchClassByCriteria(LimitedWarranty.class, DatabaseRoutines.getWarrantyInfoByCompany( beginDate, endDate, companyId));
		log.debug("****** Retrieved " + warrantyPropertyIds.size() + " warranty properties");
		List<Object[]> warranty90PropertyIds = pi.searchClassByCriteria(LimitedWarranty.class, DatabaseRoutines.getWarranty90InfoByCompany( beginDate, endDate, companyId));
		List<Object[]> warranty100PropertyIds = pi.searchClassByCriteria(LimitedWarranty.class, DatabaseRoutines.getWarranty100InfoByCompany( beginDate, endDate, companyId));
		List<Object[]> warranty125PropertyIds = pi.searchClassByCriteria(LimitedWarranty.class, DatabaseRoutines.getWarranty125InfoByCompany( beginDate, endDate, companyId));
		List<Object[]> termitePropertyIds = pi.searchClassByCriteria(TermiteProtectionPlan.class, DatabaseRoutines.getProductsInfoByCompanyConstraints( beginDate, endDate, companyId));
		
		List<Object[]> sewerGuardPropertyIds = pi.searchClassByCriteria(SewerGuard.class, DatabaseRoutines.getProductsInfoByCompanyConstraints( beginDate, endDate, companyId));
		List<Object[]> radonPropertyIds = pi.searchClassByCriteria(RadonProtectionPlan.class, DatabaseRoutines.getProductsInfoByCompanyConstraints( beginDate, endDate, companyId));
		List<Object[]> moldSafePropertyIds = pi.searchClassByCriteria(MoldSafe.class, DatabaseRoutines.getProductsInfoByCompanyConstraints( beginDate, endDate, companyId));
		List<Object[]> roofProtectionPlanPropertyIds = pi.searchClassByCriteria(RoofProtectionPlan.class, DatabaseRoutines.getProductsInfoByCompanyConstraints( beginDate, endDate, companyId));

		List<Object[]> buyBackGuaranteePropertyids = pi.searchClassByCriteria(BuyBackGuarantee.class, DatabaseRoutines.getProductsInfoByCompanyConstraints( beginDate, endDate, companyId));
		
		List<SearchCriteria> nxtStructuralConstraints = DatabaseRoutines.getProductsInfoByCompanyConstraints( beginDate, endDate, companyId );
		List<Object[]> nxtStructuralWarrantyPropertyIds = null;
		// NXT rows get an extra projected modifier column after the standard product-info columns.
		nxtStructuralConstraints.add( new SearchCriteria("modifier","modifier",SearchCriteria.searchTypes.PROJECTION) );
		nxtStructuralWarrantyPropertyIds = pi.searchClassByCriteria(NXTStructuralWarranty.class, nxtStructuralConstraints );

		
		productInfos.put("recallchek", recallChekPropertyIds);
		productInfos.put("limitedWarranty", warrantyPropertyIds);
		productInfos.put("limitedWarranty90", warranty90PropertyIds);
		productInfos.put("limitedWarranty100", warranty100PropertyIds);
		productInfos.put("limitedWarranty125", warranty125PropertyIds);
		productInfos.put("termiteProtection", termitePropertyIds);
		productInfos.put("sewerGuard", sewerGuardPropertyIds);
		productInfos.put("moldSafe", moldSafePropertyIds);
		productInfos.put("roofProtectionPlan", roofProtectionPlanPropertyIds);
		productInfos.put("radonProtection", radonPropertyIds);
		productInfos.put("buyBackGuarantee", buyBackGuaranteePropertyids);
		productInfos.put("nxtStructuralWarranty", nxtStructuralWarrantyPropertyIds);		
		return productInfos;
				
	}
	
	private static List<Long> getProductIds(List<Object[]> productInfos) 
	{
		List<Long> productIds = new ArrayList();
		Iterator<Object[]> pi = productInfos.iterator();
		
		while ( pi.hasNext() )
		{
			Object[] productInfo = pi.next();
			// Every row must hold a non-null Long at index 0, otherwise the unboxing fails.
			long productId = (Long)productInfo[PRODUCT_ID_INDEX];
			productIds.add(productId);
		}
		
		return productIds;
	}
	
	private static void handleMonthlyFeePrograms( final PersistenceInterface pi, final Invoice invoice, final BillableGroup company, final  List<Object[]> leadInfos  )
	{
		
		LeadsProgram leadsProgram = company.getNewLeadsProgram();
		
		
//		 not charging non-program companies
		if ( leadsProgram != null && leadsProgram.getMaximumMonthlyCost() > 0 )
		{
			// Reads index 0 of each lead row, and these ids are then matched against lead ids.
			List<Long> propertyIds = getProductIds(leadInfos);
			int validLeadsSubmitted = getValidLeadsForProperties( pi, propertyIds );
			
//			if they haven't met their minimum submission requirement, charge them the maximum price then rebate based on leads submitted			
			if ( validLeadsSubmitted < leadsProgram.getMinimumSubmissions() || leadsProgram.getMinimumMonthlyCost() > 0 )
			{
				// With a maximum of 300, a deduction of 10 per lead and 12 valid leads, the fee is
				// 300 - 120 = 180. It is then raised to at least 0 and at least the minimum
				// monthly cost.
				float deductionFromTotal = (float)((float)validLeadsSubmitted )* leadsProgram.getDeductionPerLead();
				float monthlyFee =(float)( leadsProgram.getMaximumMonthlyCost() - deductionFromTotal );
								
				monthlyFee = monthlyFee<0f?0f:monthlyFee;
				monthlyFee = monthlyFee < leadsProgram.getMinimumMonthlyCost()?leadsProgram.getMinimumMonthlyCost():monthlyFee;
						
//				don't enter a fee for 0  
				if ( monthlyFee > 0 )
				{
					invoice.getModifications().put("Monthly fee for " + leadsProgram.getMainCompany(), monthlyFee);
				}
			}
		}
	}
	
	private static int getValidLeadsForProperties(PersistenceInterface pi, List<Long> propertyIds) 
	{
		List<SearchCriteria> constraints=null;
		// Returns 0 without querying when there are no ids, so the IN constraint never gets an
		// empty list.
		if ( propertyIds.size() == 0 ) return  0;

		constraints=new ArrayList();
		constraints.add( new SearchCriteria("id", propertyIds,SearchCriteria.searchTypes.IN));
		constraints.add( new SearchCriteria("property","property",SearchCriteria.searchTypes.ALIAS) );
		// Only leads whose property has a phone number are counted.
		constraints.add( new SearchCriteria("property.phoneNumber","property",SearchCriteria.searchTypes.NOT_NULL) );
		constraints.add( new SearchCriteria("valid",true,SearchCriteria.searchTypes.EQUALITY) );
		// The disposition must be null or outside the invalid dispositions.
		constraints.add( new SearchCriteria( "disposition", new SearchCriteria("disposition", LeadUtility.getInvalidDispositions(), SearchCriteria.searchTypes.NULL), 
				new SearchCriteria("disposition", LeadUtility.getInvalidDispositions(), SearchCriteria.searchTypes.NOT_IN), SearchCriteria.searchTypes.OR ) );
		constraints.add( new SearchCriteria("id","id",SearchCriteria.searchTypes.COUNT) );
		return (Integer)pi.searchClassByCriteria(Lead.class, constraints).get(0);
			
	}
	
	private static void handleProductSalesCommissions(
			PersistenceInterface pi, BillableGroup company,	Invoice bill, Date beginDate, Date endDate)	
	{
		
		List<Object[]>productSales = getProductSales( pi, company, beginDate, endDate );
		
		for(Object[]productSale:productSales)
		{
			long lpsId = (Long)productSale[0];
			float commission = (Float)productSale[1];
			String productName = (String)productSale[2];
			String productType = (String)productSale[3];
			String street = (String)productSale[4];
			
			// The summary is tab-separated before the commission. Entries are keyed by row id, so
			// a repeated id overwrites the earlier one.
			String summary = productType + "-" + productName + " sold for " + street + "\t" +  commission;
			bill.getProductSaleCommissions().put(lpsId, summary);
		}
	}
	
	/**
	 *  Records the sale payouts of third party and internal alarm sales on the bill
	 *  and returns the statements that store those payouts on the products.
	 * 
	 * @param pi
	 * @param company
	 * @param bill
	 */
	private static List<String> handleAlarmSalesEligibleLeads(
			PersistenceInterface pi, BillableGroup company, Invoice bill) {
		long productId,propertyId;
		long leadsProgramId;
		float payout;
		List<String> updateQueries = new ArrayList();

		List<Object[]> thirdPartySales = getAlarmSalesBy3rdParty(pi, company);
		List<Object[]> internalSales = getInternalAlarmSales(pi, company);
		
		for(Object[] leadInfo : thirdPartySales )
		{
			productId = (Long)leadInfo[PRODUCT_ID_INDEX];			
			propertyId = (Long)leadInfo[PROPERTY_ID_INDEX];
			// A lead with no program is looked up under 0, which yields no payout unless the map
			// holds a program with id 0.
			leadsProgramId = leadInfo[LEADS_PROGRAM_ID_INDEX]!=null?(Long)leadInfo[LEADS_PROGRAM_ID_INDEX]:0L;
						

//			the salePayout is set on the leads program the lead was submitted under	
			payout =  leadsProgramMap.containsKey(leadsProgramId) && leadsProgramMap.get(leadsProgramId).getMaxTier(company.getTier()).getProducts().containsKey("salePayout")?
					(Float)leadsProgramMap.get(leadsProgramId).getMaxTier(company.getTier()).getProducts().get("salePayout"):0f;
			if ( payout > 0 )
			{
				bill.getLeadPayOuts().put(productId, payout);
				// These statements are only collected here and are returned to the caller. The
				// product's payout column is set to the same value recorded on the bill.
				updateQueries.add("update products set payout='" + payout + "' where id = '" + productId + "';" );

			}
		}
		
		for(Object[] leadInfo : internalSales )
		{
			productId = (Long)leadInfo[PRODUCT_ID_INDEX];
			
			propertyId = (Long)leadInfo[PROPERTY_ID_INDEX]; 
			// Internal sales follow the same program lookup and payout rules as third-party sales.
			leadsProgramId = leadInfo[LEADS_PROGRAM_ID_INDEX]!=null?(Long)leadInfo[LEADS_PROGRAM_ID_INDEX]:0L;
			
			
			// the salePayout is set on the leads program the lead was submitted under	
			payout =  leadsProgramMap.containsKey(leadsProgramId) && leadsProgramMap.get(leadsProgramId).getMaxTier(company.getTier()).getProducts().containsKey("salePayout")?
					(Float)leadsProgramMap.get(leadsProgramId).getMaxTier(company.getTier()).getProducts().get("salePayout"):0F;
			if ( payout > 0 )
			{
				bill.getLeadPayOuts().put(productId, payout);
				updateQueries.add("update products set payout='" + payout + "' where id = '" + productId + "';" );

			}
			
			
		}
	
		
		return updateQueries;
	}

	

}
