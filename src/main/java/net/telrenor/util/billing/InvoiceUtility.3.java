package net.telrenor.util.billing;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import net.telrenor.data.ResidentialProperty;
import net.telrenor.data.alarmleads.LeadCallEvent;
import net.telrenor.data.alarmleads.LeadsProgram;
import net.telrenor.data.billing.Invoice;
import net.telrenor.data.billing.PrePaidOrder;
import net.telrenor.data.billing.TrialPeriod;
import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.products.Lead;
import net.telrenor.data.products.LeadCash;
import net.telrenor.data.products.RecallChek;
import net.telrenor.util.DatabaseRoutines;
import net.telrenor.util.LeadUtility;
import net.rws.common.FormatUtility;
import net.rws.common.ValidationUtility;
import net.rws.common.util.SearchCriteria;

import org.apache.log4j.Logger;
import org.hibernate.type.FloatType;
import org.hibernate.type.LongType;
import org.hibernate.type.StringType;
import org.joda.time.DateTime;

public class InvoiceUtility {
	private static Logger log = Logger.getLogger(InvoiceUtility.class);
	/**
	 * Recall-Cheks from a HIP company are free only when submitted strictly after this instant;
	 * one submitted exactly at it is still billed.
	 */
	private static final Date HIP_RC_FREE_DATE = FormatUtility.getDateFromField("2022-07-31 23:59:59");
	/**
	 * Positions within one result row. Each index must match the projection order of the query
	 * that fills the row, so reordering projections means updating these.
	 */
	private static int PRODUCT_ID_INDEX = 0;
	private static int PROPERTY_ID_INDEX = 1;
	private static int LEADS_PROGRAM_ID_INDEX = 2;
	private static int SERVICE_ID_INDEX = 3;
	private static int DATE_SUBMITTED_INDEX = 4;
	private static int PROMO_INDEX = 5;
	private static int STREET_INDEX = 6;
	private static int CITY_INDEX = 7;
	private static int STATE_INDEX = 8;
	private static int FIRST_NAME_INDEX = 9;
	private static int LAST_NAME_INDEX = 10;
	private static int PHONE_NUMBER_INDEX = 11;
	private static int ALTERNATE_PHONE_NUMER_INDEX = 12;
	private static int SUBMITTED_BY_INDEX = 13;
	private static int RELEASE_STATUS_INDEX = 15;
	private static int PRICE_INDEX = 16;
	private static int DISPOSITION_INDEX = 15;

	/**
	 * Built once when the class is initialized, so leads programs changed after that are not seen
	 * by the pricing lookups.
	 */
	private static Map<Long, LeadsProgram> leadsProgramMap = getLeadsProgramMap();

	private static List<Object[]> getInternalAlarmSales(PersistenceInterface pi, BillableGroup company) {
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
		constraints.add(new SearchCriteria("assignedTo", "assignedTo", SearchCriteria.searchTypes.ALIAS));
		constraints.add(new SearchCriteria("property", "property", SearchCriteria.searchTypes.ALIAS));
		// A left join keeps leads whose property has no leads program; leadsProgram.id then comes
		// back null.
		constraints.add(new SearchCriteria("property.newLeadsProgram", "leadsProgram", SearchCriteria.searchTypes.ALIAS_LEFT));
		// Constraint to search on property's company, not the employee assigned
		constraints.add(new SearchCriteria("property.company", company, SearchCriteria.searchTypes.EQUALITY));
		// Leads Where Agent Set Them to Sold...
		constraints.add(new SearchCriteria("disposition", LeadCallEvent.Disposition.Sold, SearchCriteria.searchTypes.EQUALITY));
		// Leads Where Payout Is Zero
		constraints.add(new SearchCriteria("payout", 0f, SearchCriteria.searchTypes.EQUALITY));
		// Leads Where Paid Is Not Zero
		constraints.add(new SearchCriteria("paid", 0f, SearchCriteria.searchTypes.INEQUALITY));
		// Projection For ID
		constraints.add(new SearchCriteria("id", "", SearchCriteria.searchTypes.PROJECTION));
		// The order id, property.id, leadsProgram.id lines up with PRODUCT_ID_INDEX,
		// PROPERTY_ID_INDEX and LEADS_PROGRAM_ID_INDEX.
		constraints.add(new SearchCriteria("property.id", "", SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("leadsProgram.id", "", SearchCriteria.searchTypes.PROJECTION));
		List<Object[]> leadList = (List<Object[]>) pi.searchClassByCriteria(Lead.class, constraints);
		return leadList;
	}

	private static List<Object[]> getProductSales(PersistenceInterface pi, BillableGroup company, Date startDate, Date endDate) {
		long companyId = company.getId();
		String startDateString = FormatUtility.getDateTimeSQLString(startDate);
		String endDateString   = FormatUtility.getDateTimeSQLString(endDate);
		// Leads that led to sales...
		String query = "select lps.id, lps.inspectorcommission, lp.productname, lp.producttype, p.street, l.property ";
		query += "from products l ";
		query += "inner join newproperties p on l.property=p.id ";
		query += "inner join products_leadproductsales pl on l.id=pl.products_id ";
		query += "inner join leadproductsales lps on pl.purchaseditems_id=lps.id ";
		query += "inner join leadproducts lp on lps.leadproduct_id = lp.id ";
		// SQL between includes both ends, so a sale closed exactly at endDate is counted.
		query += "where lps.closedate between '" + startDateString + "' and '" + endDateString + "' ";
		query += "and p.company='" + companyId + "' and lps.inspectorcommission > 0";
		List<Object[]> salesList =pi.getSession()
				.createSQLQuery(query)
				.addScalar("id", new LongType())
				.addScalar("inspectorcommission", new FloatType())
				.addScalar("productname", new StringType())
				.addScalar("producttype", new StringType())
				.addScalar("street", new StringType())
				.addScalar("property", new LongType())
				.list();
		return salesList;
	}

	private static List<Object[]> getAlarmSalesBy3rdParty(PersistenceInterface pi, BillableGroup company) {
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
		constraints.add(new SearchCriteria("campaignAssignments", "campaignAssignment", SearchCriteria.searchTypes.ALIAS));
		constraints.add(new SearchCriteria("property", "property", SearchCriteria.searchTypes.ALIAS));
		constraints.add(new SearchCriteria("property.newLeadsProgram", "leadsProgram", SearchCriteria.searchTypes.ALIAS_LEFT));
		constraints.add(new SearchCriteria("property.company", company, SearchCriteria.searchTypes.EQUALITY));
		// Only Show Leads Which Are Sold Or Sold And Installed
		constraints.add(
			new SearchCriteria(
				"or",
				new SearchCriteria("disposition", LeadCallEvent.Disposition.Sold_Installed, SearchCriteria.searchTypes.EQUALITY),
				new SearchCriteria("disposition", LeadCallEvent.Disposition.Sold, SearchCriteria.searchTypes.EQUALITY),
				SearchCriteria.searchTypes.OR
			)
		);
		// Leads Where Payout Is Zero
		constraints.add(new SearchCriteria("payout", 0f, SearchCriteria.searchTypes.EQUALITY));
		// Projection For ID
		constraints.add(new SearchCriteria("id", "", SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("property.id", "", SearchCriteria.searchTypes.PROJECTION));
		constraints.add(new SearchCriteria("leadsProgram.id", "", SearchCriteria.searchTypes.PROJECTION));
		List<Object[]> leadList = (List<Object[]>) pi.searchClassByCriteria(Lead.class, constraints);
		return leadList;
	}

	/**
	 * Returns the first invoice for the company, or null when none matches.
	 */
	public static Invoice getInvoice(List<Invoice> invoices, long companyId) {
		for (Invoice invoice : invoices) {
			if (invoice.getCompanyId() == companyId) {
				return invoice;
			}
		}
		return null;
	}


	/**
	 * Check for Distributor<->Recall-Chek Referalls
	 */
	private static void handleDistributorsRecallChekReferalls(PersistenceInterface pi, Invoice bill, BillableGroup company, Date beginDate, Date endDate, List<Invoice> invoices) {
		List<Long> referredCompanyIds = DatabaseRoutines.getReferredCompanyIds(pi, company.getId(), false);
		// Referrals in both directions are merged. A company in both lists appears twice, which
		// the IN constraint below ignores.
		referredCompanyIds.addAll(DatabaseRoutines.getReferredCompanyIds(pi, company.getId(), true));

		if (referredCompanyIds.size() > 0) {
			List<SearchCriteria> constraints = new ArrayList<>();
			constraints.add(new SearchCriteria("company", "company", SearchCriteria.searchTypes.ALIAS));
			constraints.add(new SearchCriteria("company.id", referredCompanyIds, SearchCriteria.searchTypes.IN));
			constraints.add(new SearchCriteria("dateSubmitted", beginDate, endDate, SearchCriteria.searchTypes.DATE));
			constraints.add(new SearchCriteria("id", "id", SearchCriteria.searchTypes.DISTINCT_COUNT));
			// A distinct count always yields one row, so get(0) is the count.
			int commissionEligibleProperties = ((List<Integer>) pi.searchClassByCriteria(ResidentialProperty.class, constraints)).get(0).intValue();
			if (commissionEligibleProperties > 0 && company.getBillingSettings().getDistributorCommission() > 0) {
				// Negative so the commission is a credit, e.g. 5.0 per property × 12 properties
				// gives -60.0. Putting it replaces any earlier entry under the same label.
				float commission = -1 * company.getBillingSettings().getDistributorCommission() * commissionEligibleProperties;
				log.info("Company " + company.getId() + " has " + commissionEligibleProperties + " Dealer Referall Properties");
				bill.getModifications().put("Dealer Referall Commission", commission);
			}
		}
	}

	private static int getPrePaidCommissionProperties(PersistenceInterface pi, Date beginDate, Date endDate, long companyId) {
		int commissionProperties = 0;
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
		SearchCriteria searchCriteria = new SearchCriteria("dateSubmitted", beginDate, SearchCriteria.searchTypes.DATE);
		searchCriteria.setValue2(endDate);
		constraints.add(searchCriteria);
		constraints.add(new SearchCriteria("companyId", companyId, SearchCriteria.searchTypes.EQUALITY));
		List<PrePaidOrder> prepaidOrders = pi.searchClassByCriteria(PrePaidOrder.class, constraints);
		// No orders in the range gives 0.
		for (PrePaidOrder prepaidOrder : prepaidOrders) {
			commissionProperties = commissionProperties + prepaidOrder.getPrePaidRecalls();
		}
		return commissionProperties;
	}

	private static boolean isLeadsProduct(long leadsProgramId, String serviceId, int tier) {
		boolean isLeads = leadsProgramMap.containsKey(leadsProgramId) && leadsProgramMap.get(leadsProgramId).getMaxTier(tier).getProducts().containsKey(serviceId);
		return isLeads;
	}

	private static float getLeadsProductCost(long leadsProgramId, int tier, String serviceId, Map<String, Float> alpPricing) {
		float cost = 0f;
		boolean isLeads = leadsProgramMap.containsKey(leadsProgramId) && leadsProgramMap.get(leadsProgramId).getMaxTier(tier).getProducts().containsKey(serviceId);	
		// With an unknown program the default of 1000 is never used for pricing, since isLeads is
		// then false and the cost stays 0.
		int maxTier = leadsProgramMap.containsKey(leadsProgramId) ? leadsProgramMap.get(leadsProgramId).getMaxTier() : 1000;
		int adjustedTier = tier > maxTier ? maxTier : tier;
		if (isLeads) {
			// If the company has custom ALP pricing, use that cost...
			cost = (alpPricing != null && alpPricing.containsKey(LeadUtility.getALPPricingKey(leadsProgramId, adjustedTier, serviceId)))
						? alpPricing.get(LeadUtility.getALPPricingKey(leadsProgramId, adjustedTier, serviceId)) : leadsProgramMap.get(leadsProgramId).getMaxTier(tier).getProducts().get(serviceId);
		}
		return cost;
	}

	private static void handleCashLeads(List<Object[]> productInfos, Invoice bill, BillableGroup company) {
		int currentTier = bill.getTier();
		float payout = 0f;
		// The tier comes from the bill, so every lead in the list gets the same payout.
		if (productInfos.size() == 0 || company.getNewLeadsProgram() == null || !company.getNewLeadsProgram().getMaxTier(currentTier).getProducts().containsKey(new LeadCash().getServiceId())) {
			// Nothing to pay or company is not set up for Lead Cash
			return;
		}

		payout = company.getNewLeadsProgram().getMaxTier(currentTier).getProducts().get(new LeadCash().getServiceId());
		if (payout == 0) {
			return;
		}

		for (Object[] productInfo : productInfos) {
			long productId = (Long) productInfo[PRODUCT_ID_INDEX];
			String phoneNumber = (String) productInfo[PHONE_NUMBER_INDEX];
			String alternatePhoneNumber = (String) productInfo[ALTERNATE_PHONE_NUMER_INDEX];
			LeadCallEvent.Disposition disposition = (LeadCallEvent.Disposition) productInfo[DISPOSITION_INDEX];

			// One valid phone number, or any one of the listed dispositions, is enough to pay.
			// Payouts are keyed by product id, so a repeated product only overwrites its entry.
			if (
				ValidationUtility.isValidPhoneNumberFormatMany(phoneNumber) ||
				ValidationUtility.isValidPhoneNumberFormatMany(alternatePhoneNumber) ||
				LeadCallEvent.Disposition.Agent_Phone_Number.equals(disposition) ||
				LeadCallEvent.Disposition.Wrong_Number.equals(disposition) ||
				LeadCallEvent.Disposition.Disconnected.equals(disposition) ||
				LeadCallEvent.Disposition.Expired.equals(disposition) ||
				// Duplicate Number is pay eligible....
				LeadCallEvent.Disposition.Duplicate_Number.equals(disposition) ||
				LeadCallEvent.Disposition.Invalid_Number.equals(disposition) ||
				LeadCallEvent.Disposition.Too_Many_Duplicates.equals(disposition)
			) {
				// Lead has a valid phone number or a pay eligible disposition.
				bill.getLeadPayOuts().put(productId, payout);
			}
		}
	}

	private static void handleRecallCheks(PersistenceInterface pi, List<Object[]> recallChekInfos, List<Long> validLeadPropertyIds, Invoice bill, BillableGroup company, Map<String, Float> alpPricing, boolean hipCompany) {
		for (Object[] productInfo : recallChekInfos) {
			long productId              = (Long) productInfo[PRODUCT_ID_INDEX];
			long propertyId             = (Long) productInfo[PROPERTY_ID_INDEX];
			// Leads without a leads program map to 0, which is never a key in leadsProgramMap.
			long leadsProgramId         = productInfo[LEADS_PROGRAM_ID_INDEX] == null ? 0l : (Long) productInfo[LEADS_PROGRAM_ID_INDEX];
			String serviceId            = (String) productInfo[SERVICE_ID_INDEX];
			boolean isValidLead         = validLeadPropertyIds.contains(propertyId);
			Date dateSubmitted          = (Date) productInfo[DATE_SUBMITTED_INDEX];
			boolean promo               = (Boolean) productInfo[PROMO_INDEX];
			String street               = (String) productInfo[STREET_INDEX];
			String city                 = (String) productInfo[CITY_INDEX];
			String state                = (String) productInfo[STATE_INDEX];
			String firstName            = (String) productInfo[FIRST_NAME_INDEX];
			String lastName             = (String) productInfo[LAST_NAME_INDEX];
			String phoneNumber          = (String) productInfo[PHONE_NUMBER_INDEX];
			String alternatePhoneNumber = (String) productInfo[ALTERNATE_PHONE_NUMER_INDEX];
			RecallChek.ReleaseStatus releaseStatus = (RecallChek.ReleaseStatus)productInfo[RELEASE_STATUS_INDEX];
			String submittedBy          = (String) productInfo[SUBMITTED_BY_INDEX];
			float price                 = (Float) productInfo[PRICE_INDEX];

			handleRecallChek(productId, propertyId, leadsProgramId, serviceId, isValidLead, dateSubmitted, promo, street, city, state, firstName, lastName, phoneNumber, alternatePhoneNumber, releaseStatus, submittedBy, price, bill, company, alpPricing, hipCompany);
		}
	}

	private static void handleRecallChek(long productId, long propertyId, long leadsProgramId, String serviceId, boolean isValidLead,
			Date dateSubmitted, boolean isPromo, String street, String city, String state, String firstName, String lastName, String phoneNumber,
			String alternatePhoneNumber, RecallChek.ReleaseStatus releaseStatus, String submittedBy, float consumerPrice, Invoice bill, BillableGroup company,
			Map<String, Float> alpPricing, boolean hipCompany) {
		float pricePerRecallChek = company.getBillingSettings().getRecallchekPrice();
		boolean isTrial = InvoiceUtility.isInTrialPeriod(dateSubmitted, company.getTrialPeriod().getRecallChekStartDate(), company.getTrialPeriod().getRecallChekDuration());
		boolean isLeads = isLeadsProduct(leadsProgramId, "recallchek", bill.getTier());
		boolean isCompleteLeadInfo = isLeads && isCompleteLeadInfo(isValidLead, phoneNumber, alternatePhoneNumber);
		boolean hipFree = hipCompany && dateSubmitted.after(HIP_RC_FREE_DATE);

		// This returns before the incomplete-lead check, so properties still pending data are
		// neither billed nor listed as incomplete.
		if (RecallChek.ReleaseStatus.PENDING_DATA.equals(releaseStatus)) {
			return;	
		}
		// Recorded before the trial, promo and HIP checks, so free properties can still be listed
		// as incomplete.
		if (isLeads && !isCompleteLeadInfo) {
			bill.getIncompleteLeadProperties().put(propertyId, lastName + ", " + firstName + "\t" + street + "\t" + city + "\t" + state);
		}

		// Consumer submissions take precedence over trial, promo and HIP pricing.
		if ("Consumer".equals(submittedBy)) {
			handleConsumerProperty(productId, consumerPrice, bill, company);
		} else if (!isTrial && !isPromo && !hipFree) {
			if (isCompleteLeadInfo) {
				int prepaidBalance = handleBroadviewProduct(bill.getInspectionPropertyPrices(), bill.getRecallChekPropertyPrices(), bill.getTier(), propertyId, productId, serviceId, leadsProgramId, company.getBillingSettings().getRecallchekPrice(), 0f, bill.getPrepaidRecallCheksRemaining(), alpPricing);
				// handleBroadviewProduct uses at most one prepaid Recall-Chek, so this is 0 or 1.
				int prepaidRecallCheksUsed = bill.getPrepaidRecallCheksRemaining() - prepaidBalance;
				bill.setPrepaidRecallCheksRemaining(prepaidBalance);
				bill.setPrepaidRecallCheksUsed(bill.getPrepaidRecallCheksUsed() + prepaidRecallCheksUsed);
			} else if (bill.getPrepaidRecallCheksRemaining() > 0) {
				bill.getRecallChekPropertyPrices().put(productId, 0.0f);
				bill.setPrepaidRecallCheksRemaining(bill.getPrepaidRecallCheksRemaining() - 1);
				bill.setPrepaidRecallCheksUsed(bill.getPrepaidRecallCheksUsed() + 1);
			} else {
				bill.getRecallChekPropertyPrices().put(productId, pricePerRecallChek);
				// This flags a bill whose prepaid Recall-Cheks ran out partway through. It depends
				// on the order rows are processed in.
				if (bill.getPrepaidRecallCheksUsed() > 0) {
					bill.setInvoiceState(Invoice.InvoiceState.NO_PREPAID);
				}
			}
		} else {
			bill.getRecallChekPropertyPrices().put(productId, 0f);
		}
	}

	/**
	 * Both ends are inclusive. The window runs from startDate through the end of the day that
	 * falls duration days later. A null start or a duration of 0 or less means no trial.
	 * dateSubmitted must not be null when a start date is set.
	 */
	public static boolean isInTrialPeriod(Date dateSubmitted, Date startDate, int duration) {
		if (startDate != null && duration > 0) {
			DateTime dateTime = new DateTime(startDate);
			dateTime = dateTime.plusDays(duration);
			Date endDate = FormatUtility.adjustDateEndOfDay(dateTime.toDate());
			if (!dateSubmitted.before(startDate) && !dateSubmitted.after(endDate)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns true when startDate is null, or when startDate plus duration days is still in the
	 * future. Returns false once that moment has passed.
	 */
	public static boolean isTrialExpired(Date startDate, int duration) {
		if (startDate == null) {
			return true;
		} else {
			DateTime dateTime = new DateTime(startDate);
			dateTime = dateTime.plusDays(duration);
			return dateTime.isAfter(new Date().getTime());
		}
	}

	private static int handleBroadviewProduct(Map<Long, Float> alpInspectionFees, Map<Long, Float> propertyPrices, int tier, long propertyId, long productId, String serviceId, long leadsProgramId, float defaultCost, float extraCost, int prepaidBalance, Map<String, Float> alpPricing) {
		// A property that already has an ALP inspection fee costs nothing here, so it never uses a
		// prepaid credit.
		float leadsProgramCost = alpInspectionFees.containsKey(propertyId) ? 0f : getLeadsProductCost(leadsProgramId, tier, serviceId, alpPricing);
		// Takes the lower of the program cost and the default. For example, program 25.0 and
		// default 30.0 gives 25.0. With a prepaid balance of 3, the price becomes 0 and 2 is
		// returned. With a balance of 0, the price is 25.0 plus extraCost.
		float cost = leadsProgramCost < defaultCost ? leadsProgramCost : defaultCost;
		// extraCost is not charged when a prepaid credit covers the product.
		if (cost > 0 && prepaidBalance > 0) {
			propertyPrices.put(productId, 0.0f);
			return prepaidBalance - 1;
		} else {
			propertyPrices.put(productId, (cost + extraCost));
			return prepaidBalance;
		}
	}

	private static void handleConsumerProperty(long productId, float price, Invoice bill, BillableGroup company) {
		if (company.getBillingSettings().isEnablePrepaidConsumerPortal() && bill.getPrepaidRecallCheksRemaining() > 0) {
			// With a prepaid portal the full consumer price is recorded and one prepaid credit is
			// used.
			bill.getConsumerRecallChekPropertyPrices().put(productId, price);
			bill.setPrepaidRecallCheksRemaining(bill.getPrepaidRecallCheksRemaining() - 1);
			bill.setPrepaidRecallCheksUsed(bill.getPrepaidRecallCheksUsed() + 1);
		} else {
			// 9.0 is deducted per consumer Recall-Chek, e.g. 29.0 gives 20.0. A price under 9.0
			// gives a negative amount.
			float netProceeds = price - 9.0f;
			bill.getConsumerRecallChekPropertyPrices().put(productId, netProceeds);
		}
	}

	/**
	 * Unknown service ids log a warning and return null. Roof protection returns null without a
	 * warning. Either way isInTrialPeriod finds no trial.
	 */
	private static Date getTrialStartDate(TrialPeriod trialPeriod, String serviceId) {
		Date startDate = null;
		if ("recallchek".equals(serviceId)) {
			startDate = trialPeriod.getRecallChekStartDate();
		} else if ("limitedWarranty".equals(serviceId)) {
			startDate = trialPeriod.getLimitedWarrantyStartDate();
		} else if ("sewerGuard".equals(serviceId)) {
			startDate = trialPeriod.getSewerGuardStartDate();
		} else if ("moldSafe".equals(serviceId)) {
			startDate = trialPeriod.getMoldSafeStartDate();
		} else if ("termiteProtection".equals(serviceId)) {
			startDate = trialPeriod.getTermiteStartDate();
		} else if ("roofProtectionPlan".equals(serviceId)) {
			// HACK... We don't currently have trial periods for Roof Protection
			startDate = null;
		} else {
			log.warn("Could not determine trial start date for serviceId " + serviceId);
		}
		return startDate;
	}

	/**
	 * Unknown service ids, roof protection included, give 0, which isInTrialPeriod treats as no
	 * trial.
	 */
	private static int getTrialDuration(TrialPeriod trialPeriod, String serviceId) {
		int trialDuration = 0;
		if ("recallchek".equals(serviceId)) {
			trialDuration = trialPeriod.getRecallChekDuration();
		} else if ("limitedWarranty".equals(serviceId)) {
			trialDuration = trialPeriod.getLimitedWarrantyDuration();
		} else if ("sewerGuard".equals(serviceId)) {
			trialDuration = trialPeriod.getSewerGuardDuration();
		} else if ("moldSafe".equals(serviceId)) {
			trialDuration = trialPeriod.getMoldSafeDuration();
		} else if ("termiteProtection".equals(serviceId)) {
			trialDuration = trialPeriod.getTermiteDuration();
		}
		return trialDuration;
	}

}
