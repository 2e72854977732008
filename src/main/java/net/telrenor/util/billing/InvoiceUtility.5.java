package net.telrenor.util.billing;

import java.util.Date;
import java.util.Map;
import net.telrenor.data.billing.Invoice;
import net.telrenor.data.billing.Invoice.InvoiceState;
import net.telrenor.data.company.BillableGroup;

public class InvoiceUtility {

	/**
	 * Prices one structural warranty on the invoice. The order is promo or trial (free), then a
	 * complete lead, then a prepaid warranty (free), then the full price.
	 */
	private static void handleStructuralWarranty(long productId, long propertyId, long leadsProgramId, String serviceId,
			boolean isValidLead, Date dateSubmitted, boolean isPromo, String street, String city, String state, String firstName, String lastName, String phoneNumber, String alternatePhoneNumber,
			Invoice bill, BillableGroup company, Map<String, Float> alpPricing) {
		// The billed price is the 90-day price plus the extra cost. For example, 100 + 15 gives
		// 115.
		float pricePerWarranty = company.getBillingSettings().getPrice90Day();
		float extraCost = company.getBillingSettings().getWarrantyExtraCost();
		boolean isTrialPeriod = isInTrialPeriod(dateSubmitted, company.getTrialPeriod().getLimitedWarrantyStartDate(), company.getTrialPeriod().getLimitedWarrantyDuration());
		boolean isLeads = isLeadsProduct(leadsProgramId, "limitedWarranty", bill.getTier());
		// Short-circuit: the lead contact check runs only for leads products, and is false
		// otherwise.
		boolean isCompleteLeadInfo = isLeads && isCompleteLeadInfo(isValidLead, phoneNumber, alternatePhoneNumber);

		if (isLeads && !isCompleteLeadInfo) {
			// This runs before pricing, so the lead is listed even when promo or trial makes it
			// free. Keyed by property, a later product for the same property replaces the entry.
			// The value is "Last, First", then tab-separated street, city and state.
			bill.getIncompleteLeadProperties().put(propertyId, lastName + ", " + firstName + "\t" + street + "\t" + city + "\t" + state);
		}

		// Promo and trial come before the lead and prepaid branches, so a free item never uses up
		// a prepaid balance.
		if (isPromo || isTrialPeriod) {
			bill.getWarrantyPropertyPrices().put(productId, 0.0f);
		} else if (isCompleteLeadInfo) {
			// The lead path lets handleBroadviewProduct set the price and draw down prepaids. It
			// passes the 90-day price and the extra cost separately rather than the summed price.
			int prepaidBalance = handleBroadviewProduct(bill.getInspectionPropertyPrices(), bill.getWarrantyPropertyPrices(), bill.getTier(), propertyId, productId, serviceId, leadsProgramId, company.getBillingSettings().getPrice90Day(), company.getBillingSettings().getWarrantyExtraCost(), bill.getPrepaidWarrantiesRemaining(), alpPricing);
			// Read the balance before the setter below overwrites it. For example, 5 remaining and
			// a returned balance of 4 records 1 used.
			int prepaidWarrantiesUsed = bill.getPrepaidWarrantiesRemaining() - prepaidBalance;
			bill.setPrepaidWarrantiesRemaining(prepaidBalance);
			bill.setPrepaidWarrantiesUsed(bill.getPrepaidWarrantiesUsed() + prepaidWarrantiesUsed);
		} else if (bill.getPrepaidWarrantiesRemaining() > 0) {
			bill.setPrepaidWarrantiesRemaining(bill.getPrepaidWarrantiesRemaining() - 1);
			bill.setPrepaidWarrantiesUsed(bill.getPrepaidWarrantiesUsed() + 1);
			bill.getWarrantyPropertyPrices().put(productId, 0.0f);
		} else {
			bill.getWarrantyPropertyPrices().put(productId, pricePerWarranty + extraCost);

			// mark the invoice when prepaid warranties have run out
			if (bill.getPrepaidWarrantiesUsed() > 0) {
            	bill.setInvoiceState(InvoiceState.NO_PREPAID);
			}
		}
	}

	private static void handleTermiteWarranty(long productId, long propertyId, long leadsProgramId, boolean isValidLead, Date dateSubmitted,
			boolean isPromo, String street, String city, String state,
			String firstName, String lastName, String phoneNumber, String alternatePhoneNumber,
			Invoice bill, BillableGroup company, Map<String, Float> alpPricing) {
		// Prices one termite plan, with the same precedence as the structural warranty.
		float pricePerTermite = company.getBillingSettings().getPriceTermiteWarranties();
		boolean isTrialPeriod = isInTrialPeriod(dateSubmitted, company.getTrialPeriod().getTermiteStartDate(), company.getTrialPeriod().getTermiteDuration());
		boolean isLeads = isLeadsProduct(leadsProgramId, "termiteProtection", bill.getTier());
		boolean isCompleteLeadInfo = isLeads && isCompleteLeadInfo(isValidLead, phoneNumber, alternatePhoneNumber);

		if (isLeads && !isCompleteLeadInfo) {
			bill.getIncompleteLeadProperties().put(propertyId, lastName + ", " + firstName + "\t" + street + "\t" + city + "\t" + state);
		}

		if (isPromo || isTrialPeriod) {
			bill.getTermitePropertyPrices().put(productId, 0.0f);
		} else if (isCompleteLeadInfo) {
			// Termite plans have no extra cost, so 0.0f is passed.
			int prepaidBalance = handleBroadviewProduct(bill.getInspectionPropertyPrices(), bill.getTermitePropertyPrices(), bill.getTier(), propertyId, productId, "termiteProtection", leadsProgramId, company.getBillingSettings().getPriceTermiteWarranties(), 0.0f, bill.getPrepaidTermitesRemaining(), alpPricing);
			int prepaidTPPsUsed = bill.getPrepaidTermitesRemaining() - prepaidBalance;
			bill.setPrepaidTermitesRemaining(prepaidBalance);
			bill.setPrepaidTermitesUsed(bill.getPrepaidTermitesUsed() + prepaidTPPsUsed);
		} else if (pricePerTermite > 0 && bill.getPrepaidTermitesRemaining() > 0) {
			bill.setPrepaidTermitesRemaining(bill.getPrepaidTermitesRemaining() - 1);
			bill.setPrepaidTermitesUsed(bill.getPrepaidTermitesUsed() + 1);
			bill.getTermitePropertyPrices().put(productId, 0.0f);
		} else {
			// Prepaids are exhausted or the price is zero, so the plan is billed at the configured
			// termite price.
			bill.getTermitePropertyPrices().put(productId, pricePerTermite);

			// mark the invoice when prepaid termite plans have run out
			if (bill.getPrepaidTermitesUsed() > 0) {
            	bill.setInvoiceState(InvoiceState.NO_PREPAID);
			}
		}
	}

	private static void handleSewerGuard(long productId, long propertyId, long leadsProgramId, boolean isValidLead, Date dateSubmitted,
			boolean isPromo, String street, String city, String state,
			String firstName, String lastName, String phoneNumber, String alternatePhoneNumber,
			Invoice bill, BillableGroup company, Map<String, Float> alpPricing) {
		// Prices one sewer guard, with the same precedence and prepaid rules as the termite plan.
		float pricePerSewerGuard = company.getBillingSettings().getPriceSewerGuard();
		boolean isTrialPeriod = isInTrialPeriod(dateSubmitted, company.getTrialPeriod().getSewerGuardStartDate(), company.getTrialPeriod().getSewerGuardDuration());
		boolean isLeads = isLeadsProduct(leadsProgramId, "sewerGuard", bill.getTier());
		boolean isCompleteLeadInfo = isLeads && isCompleteLeadInfo(isValidLead, phoneNumber, alternatePhoneNumber);

		if (isLeads && !isCompleteLeadInfo) {
			bill.getIncompleteLeadProperties().put(propertyId, lastName + ", " + firstName + "\t" + street + "\t" + city + "\t" + state);
		}

		if (isPromo || isTrialPeriod) {
			bill.getSewerGuardPropertyPrices().put(productId, 0.0f);
		} else if (isCompleteLeadInfo) {
			int prepaidBalance = handleBroadviewProduct(bill.getInspectionPropertyPrices(), bill.getSewerGuardPropertyPrices(), bill.getTier(), propertyId, productId, "sewerGuard", leadsProgramId, company.getBillingSettings().getPriceSewerGuard(), 0.0f, bill.getPrepaidSewerGuardsRemaining(), alpPricing);
			int prepaidSGsUsed = bill.getPrepaidSewerGuardsRemaining() - prepaidBalance;
			bill.setPrepaidSewerGuardsRemaining(prepaidBalance);
			bill.setPrepaidSewerGuardsUsed(bill.getPrepaidSewerGuardsUsed() + prepaidSGsUsed);
		} else if (pricePerSewerGuard > 0 && bill.getPrepaidSewerGuardsRemaining() > 0) {
			bill.setPrepaidSewerGuardsRemaining(bill.getPrepaidSewerGuardsRemaining() - 1);
			bill.setPrepaidSewerGuardsUsed(bill.getPrepaidSewerGuardsUsed() + 1);
			bill.getSewerGuardPropertyPrices().put(productId, 0.0f);
		} else {
			// Prepaids are exhausted or the price is zero, so the configured sewer guard price is
			// billed.
			bill.getSewerGuardPropertyPrices().put(productId, pricePerSewerGuard);

			// mark the invoice when prepaid sewer guards have run out
			if (bill.getPrepaidSewerGuardsUsed() > 0) {
            	bill.setInvoiceState(InvoiceState.NO_PREPAID);
			}
		}
	}

	private static void handleMoldSafe(long productId, long propertyId, long leadsProgramId, boolean isValidLead, Date dateSubmitted,
			boolean isPromo, String street, String city, String state,
			String firstName, String lastName, String phoneNumber, String alternatePhoneNumber,
			Invoice bill, BillableGroup company, Map<String, Float> alpPricing) {
		// Prices one mold safe, with the same precedence and prepaid rules as the termite plan.
		float pricePerMoldSafe = company.getBillingSettings().getPriceMoldSafe();
		boolean isTrialPeriod = isInTrialPeriod(dateSubmitted, company.getTrialPeriod().getMoldSafeStartDate(), company.getTrialPeriod().getMoldSafeDuration());
		boolean isLeads = isLeadsProduct(leadsProgramId, "moldSafe", bill.getTier());
		boolean isCompleteLeadInfo = isLeads && isCompleteLeadInfo(isValidLead, phoneNumber, alternatePhoneNumber);

		if (isLeads && !isCompleteLeadInfo) {
			bill.getIncompleteLeadProperties().put(propertyId, lastName + ", " + firstName + "\t" + street + "\t" + city + "\t" + state);
		}

		if (isPromo || isTrialPeriod) {
			bill.getMoldSafePropertyPrices().put(productId, 0.0f);
		} else if (isCompleteLeadInfo) {
			int prepaidBalance = handleBroadviewProduct(bill.getInspectionPropertyPrices(), bill.getMoldSafePropertyPrices(), bill.getTier(), propertyId, productId, "moldSafe", leadsProgramId, company.getBillingSettings().getPriceMoldSafe(), 0.0f, bill.getPrepaidMoldSafesRemaining(), alpPricing);
			int prepaidMoldSafesUsed = bill.getPrepaidMoldSafesRemaining() - prepaidBalance;
			bill.setPrepaidMoldSafesRemaining(prepaidBalance);
			bill.setPrepaidMoldSafesUsed(bill.getPrepaidMoldSafesUsed() + prepaidMoldSafesUsed);
		} else if (pricePerMoldSafe > 0 && bill.getPrepaidMoldSafesRemaining() > 0) {
			bill.setPrepaidMoldSafesRemaining(bill.getPrepaidMoldSafesRemaining() - 1);
			bill.setPrepaidMoldSafesUsed(bill.getPrepaidMoldSafesUsed() + 1);
			bill.getMoldSafePropertyPrices().put(productId, 0.0f);
		} else {
			// Prepaids are exhausted or the price is zero, so the configured mold safe price is
			// billed.
			bill.getMoldSafePropertyPrices().put(productId, pricePerMoldSafe);

			// mark the invoice when prepaid mold safes have run out
			if (bill.getPrepaidMoldSafesUsed() > 0) {
            	bill.setInvoiceState(InvoiceState.NO_PREPAID);
			}
		}
	}

	private static void handleRoofProtectionPlan(long productId, long propertyId, long leadsProgramId, boolean isValidLead, Date dateSubmitted,
			boolean isPromo, String street, String city, String state,
			String firstName, String lastName, String phoneNumber, String alternatePhoneNumber,
			Invoice bill, BillableGroup company, Map<String, Float> alpPricing) {
		// Prices one roof protection plan, with the same precedence and prepaid rules as the
		// termite plan.
		float pricePerRoofProtectionPlan = company.getBillingSettings().getPriceRoofProtectionPlan();
		boolean isTrialPeriod = isInTrialPeriod(dateSubmitted, company.getTrialPeriod().getRoofProtectionPlanStartDate(), company.getTrialPeriod().getRoofProtectionPlanDuration());
		boolean isLeads = isLeadsProduct(leadsProgramId, "roofProtectionPlan", bill.getTier());
		boolean isCompleteLeadInfo = isLeads && isCompleteLeadInfo(isValidLead, phoneNumber, alternatePhoneNumber);

		if (isLeads && !isCompleteLeadInfo) {
			bill.getIncompleteLeadProperties().put(propertyId, lastName + ", " + firstName + "\t" + street + "\t" + city + "\t" + state);
		}

		if (isPromo || isTrialPeriod) {
			bill.getRoofProtectionPlanPropertyPrices().put(productId, 0.0f);
		} else if (isCompleteLeadInfo) {
			int prepaidBalance = handleBroadviewProduct(bill.getInspectionPropertyPrices(), bill.getRoofProtectionPlanPropertyPrices(), bill.getTier(), propertyId, productId, "roofProtectionPlan", leadsProgramId, company.getBillingSettings().getPriceRoofProtectionPlan(), 0.0f, bill.getPrepaidRoofProtectionPlansRemaining(), alpPricing);
			int prepaidRoofProtectionPlansUsed = bill.getPrepaidRoofProtectionPlansRemaining() - prepaidBalance;
			bill.setPrepaidRoofProtectionPlansRemaining(prepaidBalance);
			bill.setPrepaidRoofProtectionPlansUsed(bill.getPrepaidRoofProtectionPlansUsed() + prepaidRoofProtectionPlansUsed);
		} else if (pricePerRoofProtectionPlan > 0 && bill.getPrepaidRoofProtectionPlansRemaining() > 0) {
			bill.setPrepaidRoofProtectionPlansRemaining(bill.getPrepaidRoofProtectionPlansRemaining() - 1);
			bill.setPrepaidRoofProtectionPlansUsed(bill.getPrepaidRoofProtectionPlansUsed() + 1);
			bill.getRoofProtectionPlanPropertyPrices().put(productId, 0.0f);
		} else {
			// Prepaids are exhausted or the price is zero, so the configured roof protection plan
			// price is billed.
			bill.getRoofProtectionPlanPropertyPrices().put(productId, pricePerRoofProtectionPlan);

			// mark the invoice when prepaid roof protection plans have run out
			if (bill.getPrepaidRoofProtectionPlansUsed() > 0) {
            	bill.setInvoiceState(InvoiceState.NO_PREPAID);
			}
		}
	}

	private static void handleBuyBackGuarantee(long productId, long propertyId, long leadsProgramId, boolean isValidLead, Date dateSubmitted,
			boolean isPromo, String street, String city, String state,
			String firstName, String lastName, String phoneNumber, String alternatePhoneNumber,
			Invoice bill, BillableGroup company, Map<String, Float> alpPricing) {
		// Prices one buy-back guarantee: free on promo, through the lead path when the lead is
		// complete, otherwise the configured price.
		float pricePerBuyBackGuarantee = company.getBillingSettings().getPriceBuyBackGuarantee();
		boolean isLeads = isLeadsProduct(leadsProgramId, "buyBackGuarantee", bill.getTier());
		boolean isCompleteLeadInfo = isLeads && isCompleteLeadInfo(isValidLead, phoneNumber, alternatePhoneNumber);

		if (isLeads && !isCompleteLeadInfo) {
			bill.getIncompleteLeadProperties().put(propertyId, lastName + ", " + firstName + "\t" + street + "\t" + city + "\t" + state);
		}

		// This product has no trial period and no prepaid balance. Only promo makes it free.
		if (isPromo) {
			bill.getBuyBackGuarantees().put(productId, 0.0f);
		} else if (isCompleteLeadInfo) {
			// No prepaid count is kept for this product, so 0 is passed as the balance and the
			// result is not used.
			handleBroadviewProduct(bill.getInspectionPropertyPrices(), bill.getBuyBackGuarantees(), bill.getTier(), propertyId, productId, "buyBackGuarantee", leadsProgramId, company.getBillingSettings().getPriceBuyBackGuarantee(), 0.0f, 0, alpPricing);
		} else {
			bill.getBuyBackGuarantees().put(productId, pricePerBuyBackGuarantee);
		}
	}

	/**
	 * Prices one NXT structural warranty. The price depends on the modifier tier, and prepaid
	 * counts are kept in the invoice's keyed maps rather than in dedicated fields.
	 */
	private static void handleNXTStructuralWarranty(long productId, long propertyId, long leadsProgramId, boolean isValidLead, Date dateSubmitted,
			boolean isPromo, String street, String city, String state,
			String firstName, String lastName, String phoneNumber, String alternatePhoneNumber,
			Invoice bill, BillableGroup company, Map<String, Float> alpPricing, String modifier) {
		// If the modifier matches none of the three tiers, the price stays 0. That skips the
		// prepaid branch and bills 0.
		float price = 0.0f;
		if ("1 ($10k)".equals(modifier)) {
			price = company.getBillingSettings().getPriceNXT1StructuralWarranty();
		} else if ("2 ($25k)".equals(modifier)) {
			price = company.getBillingSettings().getPriceNXT2StructuralWarranty();
		} else if ("3 ($100k)".equals(modifier)) {
			price = company.getBillingSettings().getPriceNXT3StructuralWarranty();
		}

		// Only the "3 ($100k)" modifier can be in trial, checked against the Nxt1 trial window.
		boolean isTrial = "3 ($100k)".equals(modifier) && isInTrialPeriod(dateSubmitted, company.getTrialPeriod().getNxt1StartDate(), company.getTrialPeriod().getNxt1Duration());
		boolean isLeads = isLeadsProduct(leadsProgramId, "nxtStructuralWarranty", bill.getTier());
		boolean isCompleteLeadInfo = isLeads && isCompleteLeadInfo(isValidLead, phoneNumber, alternatePhoneNumber);

		if (isLeads && !isCompleteLeadInfo) {
			bill.getIncompleteLeadProperties().put(propertyId, lastName + ", " + firstName + "\t" + street + "\t" + city + "\t" + state);
		}

		if (isPromo || isTrial) {
			bill.getNxtStructuralWarranties().put(productId, 0.0f);
		} else if (isCompleteLeadInfo) {
			// Prepaid counts live in the invoice's generic maps. A missing key counts as 0
			// remaining.
			int prepaidsRemaining = bill.getPrepaidItemsRemaining().containsKey("nxtStructuralWarranty") ? bill.getPrepaidItemsRemaining().get("nxtStructuralWarranty") : 0;
			// Lead pricing always uses the NXT3 price, whatever the modifier is.
			int prepaidBalance = handleBroadviewProduct(bill.getInspectionPropertyPrices(), bill.getNxtStructuralWarranties(), bill.getTier(), propertyId, productId, "nxtStructuralWarranty", leadsProgramId, company.getBillingSettings().getPriceNXT3StructuralWarranty(), 0.0f, prepaidsRemaining, alpPricing);
			int prepaidsUsed = prepaidsRemaining - prepaidBalance;
			// The prepaid maps are touched only when a prepaid was actually used.
			if (prepaidsUsed > 0) {
				bill.getPrepaidItemsRemaining().put("nxtStructuralWarrantyTier", prepaidBalance);
				bill.getPrepaidItemsUsed().put("nxtStructuralWarranty", bill.getPrepaidItemsUsed().containsKey("nxtStructuralWarranty") ? bill.getPrepaidItemsUsed().get("nxtStructuralWarranty") + prepaidsUsed : prepaidsUsed);
				bill.setPrepaidRoofProtectionPlansUsed(bill.getPrepaidItemsUsed().containsKey("nxtStructuralWarranty") ? bill.getPrepaidItemsUsed().get("nxtStructuralWarranty") + prepaidsUsed : prepaidsUsed);
			}
		} else if (price > 0 && bill.getPrepaidItemsRemaining().containsKey("nxtStructuralWarranty") && bill.getPrepaidItemsRemaining().get("nxtStructuralWarranty") > 0) {
			bill.getPrepaidItemsRemaining().put("nxtStructuralWarranty", bill.getPrepaidItemsRemaining().get("nxtStructuralWarranty") - 1);
			// The first use creates the entry with 1.
			bill.getPrepaidItemsUsed().put("nxtStructuralWarranty", bill.getPrepaidItemsUsed().containsKey("nxtStructuralWarranty") ? bill.getPrepaidItemsUsed().get("nxtStructuralWarranty") + 1 : 1);
			bill.getNxtStructuralWarranties().put(productId, 0.0f);
		} else {
			bill.getNxtStructuralWarranties().put(productId, price);
		}
	}

	/**
	 * Radon has no lead handling. The choices are promo or trial (free), a prepaid plan (free), or
	 * the list price.
	 */
	private static void handleRadonProtectionPlan(long productId, Date dateSubmitted, boolean isPromo, Invoice bill, BillableGroup company) {
		float pricePerRadonProtectionPlan = company.getBillingSettings().getPriceRadon();
		boolean isTrialPeriod = isInTrialPeriod(dateSubmitted, company.getTrialPeriod().getRadonStartDate(), company.getTrialPeriod().getRadonDuration());

		if (isPromo || isTrialPeriod) {
			bill.getRadonPropertyPrices().put(productId, 0.0f);
		} else {
			// A prepaid plan is used only when the radon price is positive.
			if (pricePerRadonProtectionPlan > 0 && bill.getPrepaidRadonsRemaining() > 0) {
				bill.setPrepaidRadonsRemaining(bill.getPrepaidRadonsRemaining() - 1);
				bill.setPrepaidRadonsUsed(bill.getPrepaidRadonsUsed() + 1);
				bill.getRadonPropertyPrices().put(productId, 0.0f);
			} else {
				bill.getRadonPropertyPrices().put(productId, pricePerRadonProtectionPlan);

				// mark the invoice when prepaid radon plans have run out
				if (bill.getPrepaidRadonsUsed() > 0) {
                	bill.setInvoiceState(InvoiceState.NO_PREPAID);
				}
			}
		}
	}
}
