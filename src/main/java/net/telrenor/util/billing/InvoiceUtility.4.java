package net.telrenor.util.billing;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import net.telrenor.data.agentmarketing.PrintOrder;
import net.telrenor.data.billing.Invoice;
import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.util.DatabaseRoutines;
import net.telrenor.util.LeadUtility;

import org.apache.log4j.Logger;

/**
 * Builds invoice line prices from product query rows, where each row is an Object[] read by the
 * fixed index constants below, and from print orders.
 */
public class InvoiceUtility {
	private static Logger log = Logger.getLogger(InvoiceUtility.class);

	/** Product info indices */
	private static int PRODUCT_ID_INDEX = 0;
	/**
	 * Index 13 is never read here, so the inspection fee sits at 14, not 13. Rows passed to
	 * handleInspectionFees need at least 15 elements, and rows passed to
	 * handleNXTStructuralWarranties need at least 16.
	 */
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
	private static int INSPECTION_FEE_INDEX = 14;
	private static int MODIFIER_INDEX = 15;

	/**
	 * Decides whether a property's inspection fee is charged. It is charged only when the fee is
	 * nonzero and the summed leads cost of that property's non-trial leads products with complete
	 * lead info is at least the fee. For example, a fee of 50 with leads costs of 30 and 25 gives
	 * 55, so the fee is charged; with a single cost of 30 it is not.
	 */
	private static boolean chargeALPInspectionFee(
			List<Long> validLeadPropertyIds,
			Map<String, List<Object[]>> productInfos,
			Invoice bill,
			long propertyId,
			BillableGroup company,
			int tier,
			Map<String, Float> alpPricing) {

		float inspectionFee = 0f;
		float inspectionCost = 0f;

		// Holds at most one row per map entry, so a second row for the same property in the same
		// list is not counted toward the cost.
		List<Object[]> productInfo = getProductInfo(productInfos, propertyId);
		for (Object[] info : productInfo) {
			long productId = (Long) info[PRODUCT_ID_INDEX];
			// A null program id becomes 0 and is still used in the pricing key and the leads
			// check.
			long leadsProgramId = info[LEADS_PROGRAM_ID_INDEX] != null ? (Long) info[LEADS_PROGRAM_ID_INDEX] : 0;
			String serviceId = (String) info[SERVICE_ID_INDEX];
			boolean isValidLead = validLeadPropertyIds.contains(propertyId);
			String phoneNumber = (String) info[PHONE_NUMBER_INDEX];
			String alternatePhoneNumber = (String) info[ALTERNATE_PHONE_NUMER_INDEX];
			Date dateSubmitted = (Date) info[DATE_SUBMITTED_INDEX];
			// The fee is overwritten on every row, so the value tested in the return is the one
			// from the last row reached.
			inspectionFee = info[INSPECTION_FEE_INDEX] != null ? (Float) info[INSPECTION_FEE_INDEX] : 0;
			// An ALP price for this program and tier replaces the row's fee. With a null pricing
			// map the row's fee is kept.
			inspectionFee = alpPricing != null && alpPricing.containsKey(LeadUtility.getALPPricingKey(leadsProgramId, tier, "inspectionFee")) ?
					alpPricing.get(LeadUtility.getALPPricingKey(leadsProgramId, tier, "inspectionFee")) :
						inspectionFee;

			// Trial status is based on the submission date and the company's trial period for this
			// service.
			boolean isTrial = isInTrialPeriod(
					dateSubmitted,
					getTrialStartDate(company.getTrialPeriod(), serviceId),
					getTrialDuration(company.getTrialPeriod(), serviceId)
					);

			// No inspection fee stops the check; products in trial are skipped
			if (inspectionFee == 0f)
				break;
			
			else if (isTrial) {
				log.info("Product " + serviceId + " for property " + propertyId + " is in trial");
				continue;
			}

			// Both the leads check and the cost use the invoice's tier, while the pricing key
			// above uses the tier argument.
			boolean isLeads = isLeadsProduct(leadsProgramId, serviceId, bill.getTier());
			boolean isCompleteLeadInfo = isLeads && isCompleteLeadInfo(isValidLead, phoneNumber, alternatePhoneNumber);
			if (isLeads && isCompleteLeadInfo) {
				float leadsProgramCost = getLeadsProductCost(leadsProgramId, bill.getTier(), serviceId, alpPricing);
				inspectionCost += leadsProgramCost;
			}
		}

		// If the loop broke on a zero fee, inspectionFee is 0 and this returns false. An empty
		// product list also returns false.
		return inspectionFee != 0f && (inspectionFee <= inspectionCost);
	}

	/**
	 * Collects, from each list in the map, only the first row whose property id matches. An empty
	 * map gives an empty list.
	 */
	private static List<Object[]> getProductInfo(Map<String, List<Object[]>> productInfos, long propertyId) {
		List<Object[]> propertyProductInfos = new ArrayList<Object[]>();
		for (Map.Entry<String, List<Object[]>> entry : productInfos.entrySet()) {
			for (Object[] productInfo : entry.getValue()) {
				// A null property id fails on unboxing with a NullPointerException.
				long productPropertyId = (Long) productInfo[PROPERTY_ID_INDEX];
				if (productPropertyId == propertyId) {
					propertyProductInfos.add(productInfo);
					break;
				}
			}
		}

		return propertyProductInfos;
	}

	/**
	 * Handles inspection fees
	 * 
	 * @param productInfos lists of product info
	 */
	private static void handleInspectionFees(
			Map<String, List<Object[]>> productInfos,
			List<Long> validLeadPropertyIds,
			Invoice bill,
			BillableGroup company,
			int tier,
			Map<String, Float> alpPricing) {
		for (Map.Entry<String, List<Object[]>> entry : productInfos.entrySet()) {
			for (Object[] productInfo : entry.getValue()) {
				// Every row of every list is visited, so the same property can come up more than
				// once. The containsKey test below ensures it is priced at most once.
				long propertyId = (Long) productInfo[PROPERTY_ID_INDEX];
				long leadsProgramId = productInfo[LEADS_PROGRAM_ID_INDEX] != null ? (Long) productInfo[LEADS_PROGRAM_ID_INDEX] : 0;
				String serviceId = (String) productInfo[SERVICE_ID_INDEX];
				boolean isValidLead = validLeadPropertyIds.contains(propertyId);
				String phoneNumber = (String) productInfo[PHONE_NUMBER_INDEX];
				String alternatePhoneNumber = (String) productInfo[ALTERNATE_PHONE_NUMER_INDEX];
				// This is the row's own fee. It must be positive before the ALP override is
				// considered, so a row with no fee is never charged even if an ALP price exists.
				float inspectionFee = productInfo[INSPECTION_FEE_INDEX] != null ? (Float) productInfo[INSPECTION_FEE_INDEX] : 0;
				boolean isLeads = isLeadsProduct(leadsProgramId, serviceId, bill.getTier());
				boolean isCompleteLeadInfo = isLeads && isCompleteLeadInfo(isValidLead, phoneNumber, alternatePhoneNumber);
				
				// The cheaper tests run first, so chargeALPInspectionFee, which rescans every
				// list, runs only for an unpriced property with a positive fee and complete lead
				// info.
				if (inspectionFee > 0f && isCompleteLeadInfo && !bill.getInspectionPropertyPrices().containsKey(propertyId) &&
						chargeALPInspectionFee(validLeadPropertyIds, productInfos, bill, propertyId, company, tier, alpPricing)) {
					// The stored price is the ALP price for this row's program and tier when one
					// exists, otherwise the row's fee.
					inspectionFee = alpPricing != null && alpPricing.containsKey(
							LeadUtility.getALPPricingKey(
									leadsProgramId, tier, "inspectionFee")
							) ?
									alpPricing.get(LeadUtility.getALPPricingKey(leadsProgramId, tier, "inspectionFee")) :
										inspectionFee;
					// The invoice keeps one inspection price per property id.
					bill.getInspectionPropertyPrices().put(propertyId, inspectionFee);
				}
			}
		}	
	}

	/**
	 * Handles limited warranties
	 * 
	 * @param pi PersistenceInterface
	 * @param warrantyInfos list of warranty info
	 */
	private static void handleLimitedWarranties(
			PersistenceInterface pi,
			List<Object[]> warrantyInfos,
			List<Long> validLeadPropertyIds,
			Invoice bill,
			BillableGroup company,
			Map<String, Float> alpPricing
			) {
		// Each warranty row is unpacked and passed to handleStructuralWarranty along with the
		// invoice, company and ALP pricing.
		for (Object[] productInfo : warrantyInfos) {
			long productId = (Long) productInfo[PRODUCT_ID_INDEX];
			long propertyId = (Long) productInfo[PROPERTY_ID_INDEX];
			long leadsProgramId = productInfo[LEADS_PROGRAM_ID_INDEX] != null ? (Long) productInfo[LEADS_PROGRAM_ID_INDEX] : 0;
			String serviceId = (String) productInfo[SERVICE_ID_INDEX];
			boolean isValidLead = validLeadPropertyIds.contains(propertyId);

			Date dateSubmitted = (Date) productInfo[DATE_SUBMITTED_INDEX];
			// The promo flag is unboxed, so a null value throws a NullPointerException. This
			// applies to every handler below that reads PROMO_INDEX.
			boolean promo = (Boolean) productInfo[PROMO_INDEX];
			String street = (String) productInfo[STREET_INDEX];
			String city = (String) productInfo[CITY_INDEX];
			String state = (String) productInfo[STATE_INDEX];
			String firstName = (String) productInfo[FIRST_NAME_INDEX];
			String lastName = (String) productInfo[LAST_NAME_INDEX];
			String phoneNumber = (String) productInfo[PHONE_NUMBER_INDEX];
			String alternatePhoneNumber = (String) productInfo[ALTERNATE_PHONE_NUMER_INDEX];

			handleStructuralWarranty(
					productId,
					propertyId,
					leadsProgramId,
					serviceId,
					isValidLead,
					dateSubmitted,
					promo,
					street,
					city,
					state,
					firstName,
					lastName,
					phoneNumber,
					alternatePhoneNumber,
					bill,
					company,
					alpPricing);
		}
	}

	/**
	 * Handles Termite Protection Plans
	 * 
	 * @param pi PersistenceInterface
	 * @param productInfos list of product info
	 */
	private static void handleTermiteProtectionPlans(
			PersistenceInterface pi,
			List<Object[]> productInfos,
			List<Long> validLeadPropertyIds,
			Invoice bill,
			BillableGroup company,
			Map<String, Float> alpPricing
			) {
		// Unlike the limited warranty handler, the service id is not read or passed here.
		for (Object[] productInfo : productInfos) {
			long productId = (Long) productInfo[PRODUCT_ID_INDEX];
			long propertyId = (Long) productInfo[PROPERTY_ID_INDEX];
			long leadsProgramId = productInfo[LEADS_PROGRAM_ID_INDEX] != null ? (Long) productInfo[LEADS_PROGRAM_ID_INDEX] : 0;
			boolean isValidLead = validLeadPropertyIds.contains(propertyId);
			Date dateSubmitted = (Date) productInfo[DATE_SUBMITTED_INDEX];
			boolean promo = (Boolean) productInfo[PROMO_INDEX];
			String street = (String) productInfo[STREET_INDEX];
			String city = (String) productInfo[CITY_INDEX];
			String state = (String) productInfo[STATE_INDEX];
			String firstName = (String) productInfo[FIRST_NAME_INDEX];
			String lastName = (String) productInfo[LAST_NAME_INDEX];
			String phoneNumber = (String) productInfo[PHONE_NUMBER_INDEX];
			String alternatePhoneNumber = (String) productInfo[ALTERNATE_PHONE_NUMER_INDEX];

			handleTermiteWarranty(
					productId,
					propertyId,
					leadsProgramId,
					isValidLead,
					dateSubmitted,
					promo,
					street,
					city,
					state,
					firstName,
					lastName,
					phoneNumber,
					alternatePhoneNumber,
					bill,
					company,
					alpPricing
					);
		}
	}

	/**
	 * Handles Sewer Guards
	 * 
	 * @param pi PersistenceInterface
	 * @param productInfos list of product info
	 */
	private static void handleSewerGuards(
			PersistenceInterface pi,
			List<Object[]> productInfos,
			List<Long> validLeadPropertyIds,
			Invoice bill,
			BillableGroup company,
			Map<String, Float> alpPricing
			) {
		// Each row is priced through handleSewerGuard, using the same fields as the termite
		// handler.
		for (Object[] productInfo : productInfos) {
			long productId = (Long) productInfo[PRODUCT_ID_INDEX];
			long propertyId = (Long) productInfo[PROPERTY_ID_INDEX];
			long leadsProgramId = productInfo[LEADS_PROGRAM_ID_INDEX] != null ? (Long) productInfo[LEADS_PROGRAM_ID_INDEX] : 0;
			boolean isValidLead = validLeadPropertyIds.contains(propertyId);
			Date dateSubmitted = (Date) productInfo[DATE_SUBMITTED_INDEX];
			boolean promo = (Boolean) productInfo[PROMO_INDEX];
			String street = (String) productInfo[STREET_INDEX];
			String city = (String) productInfo[CITY_INDEX];
			String state = (String) productInfo[STATE_INDEX];
			String firstName = (String) productInfo[FIRST_NAME_INDEX];
			String lastName = (String) productInfo[LAST_NAME_INDEX];
			String phoneNumber = (String) productInfo[PHONE_NUMBER_INDEX];
			String alternatePhoneNumber = (String) productInfo[ALTERNATE_PHONE_NUMER_INDEX];

			handleSewerGuard(
					productId,
					propertyId,
					leadsProgramId,
					isValidLead,
					dateSubmitted,
					promo,
					street,
					city,
					state,
					firstName,
					lastName,
					phoneNumber,
					alternatePhoneNumber,
					bill,
					company,
					alpPricing
					);
		}
	}

	/**
	 * Handles Mold Safes
	 * 
	 * @param pi PersistenceInterface
	 * @param productInfos list of product info
	 */
	private static void handleMoldSafes(
			PersistenceInterface pi,
			List<Object[]> productInfos,
			List<Long> validLeadPropertyIds,
			Invoice bill,
			BillableGroup company,
			Map<String, Float> alpPricing
			) {
		// Each row is priced through handleMoldSafe, using the same fields as the termite handler.
		for (Object[] productInfo : productInfos) {
			long productId = (Long) productInfo[PRODUCT_ID_INDEX];
			long propertyId = (Long) productInfo[PROPERTY_ID_INDEX];
			long leadsProgramId = productInfo[LEADS_PROGRAM_ID_INDEX] != null ? (Long) productInfo[LEADS_PROGRAM_ID_INDEX] : 0;
			boolean isValidLead = validLeadPropertyIds.contains(propertyId);
			Date dateSubmitted = (Date) productInfo[DATE_SUBMITTED_INDEX];
			boolean promo = (Boolean) productInfo[PROMO_INDEX];
			String street = (String) productInfo[STREET_INDEX];
			String city = (String) productInfo[CITY_INDEX];
			String state = (String) productInfo[STATE_INDEX];
			String firstName = (String) productInfo[FIRST_NAME_INDEX];
			String lastName = (String) productInfo[LAST_NAME_INDEX];
			String phoneNumber = (String) productInfo[PHONE_NUMBER_INDEX];
			String alternatePhoneNumber = (String) productInfo[ALTERNATE_PHONE_NUMER_INDEX];

			handleMoldSafe(
					productId,
					propertyId,
					leadsProgramId,
					isValidLead,
					dateSubmitted,
					promo,
					street,
					city,
					state,
					firstName,
					lastName,
					phoneNumber,
					alternatePhoneNumber,
					bill,
					company,
					alpPricing
					);
		}
	}

	/**
	 * Handles Buyback Guarantees
	 * 
	 * @param pi PersistenceInterface
	 * @param productInfos list of product info
	 */
	private static void handleBuyBackGuarantees(
			PersistenceInterface pi,
			List<Object[]> productInfos,
			List<Long> validLeadPropertyIds,
			Invoice bill,
			BillableGroup company,
			Map<String, Float> alpPricing
			) {
		// Each row is priced through handleBuyBackGuarantee, using the same fields as the termite
		// handler.
		for (Object[] productInfo : productInfos) {
			long productId = (Long) productInfo[PRODUCT_ID_INDEX];
			long propertyId = (Long) productInfo[PROPERTY_ID_INDEX];
			long leadsProgramId = productInfo[LEADS_PROGRAM_ID_INDEX] != null ? (Long) productInfo[LEADS_PROGRAM_ID_INDEX] : 0;
			boolean isValidLead = validLeadPropertyIds.contains(propertyId);
			Date dateSubmitted = (Date) productInfo[DATE_SUBMITTED_INDEX];
			boolean promo = (Boolean) productInfo[PROMO_INDEX];
			String street = (String) productInfo[STREET_INDEX];
			String city = (String) productInfo[CITY_INDEX];
			String state = (String) productInfo[STATE_INDEX];
			String firstName = (String) productInfo[FIRST_NAME_INDEX];
			String lastName = (String) productInfo[LAST_NAME_INDEX];
			String phoneNumber = (String) productInfo[PHONE_NUMBER_INDEX];
			String alternatePhoneNumber = (String) productInfo[ALTERNATE_PHONE_NUMER_INDEX];

			handleBuyBackGuarantee(
					productId,
					propertyId,
					leadsProgramId,
					isValidLead,
					dateSubmitted,
					promo,
					street,
					city,
					state,
					firstName,
					lastName,
					phoneNumber,
					alternatePhoneNumber,
					bill,
					company,
					alpPricing
					);
		}
	}

	/**
	 * Handles Roof Protection Plans
	 * 
	 * @param pi PersistenceInterface
	 * @param productInfos list of product info
	 */
	private static void handleRoofProtectionPlans(
			PersistenceInterface pi,
			List<Object[]> productInfos,
			List<Long> validLeadPropertyIds,
			Invoice bill,
			BillableGroup company,
			Map<String, Float> alpPricing
			) {
		// Each row is priced through handleRoofProtectionPlan, using the same fields as the
		// termite handler.
		for (Object[] productInfo : productInfos) {
			long productId = (Long) productInfo[PRODUCT_ID_INDEX];
			long propertyId = (Long) productInfo[PROPERTY_ID_INDEX];
			long leadsProgramId = productInfo[LEADS_PROGRAM_ID_INDEX] != null ? (Long) productInfo[LEADS_PROGRAM_ID_INDEX] : 0;
			boolean isValidLead = validLeadPropertyIds.contains(propertyId);
			Date dateSubmitted = (Date) productInfo[DATE_SUBMITTED_INDEX];
			boolean promo = (Boolean) productInfo[PROMO_INDEX];
			String street = (String) productInfo[STREET_INDEX];
			String city = (String) productInfo[CITY_INDEX];
			String state = (String) productInfo[STATE_INDEX];
			String firstName = (String) productInfo[FIRST_NAME_INDEX];
			String lastName = (String) productInfo[LAST_NAME_INDEX];
			String phoneNumber = (String) productInfo[PHONE_NUMBER_INDEX];
			String alternatePhoneNumber = (String) productInfo[ALTERNATE_PHONE_NUMER_INDEX];

			handleRoofProtectionPlan(
					productId,
					propertyId,
					leadsProgramId,
					isValidLead,
					dateSubmitted,
					promo,
					street,
					city,
					state,
					firstName,
					lastName,
					phoneNumber,
					alternatePhoneNumber,
					bill,
					company,
					alpPricing
					);
		}
	}

	/**
	 * Handles Radon Protection Plans
	 * 
	 * @param pi PersistenceInterface
	 * @param productInfos list of product info
	 */
	private static void handleRadons(
			PersistenceInterface pi,
			List<Object[]> productInfos,
			Invoice bill,
			BillableGroup company) {
		// Only the product id, submission date and promo flag are read, so radon rows need no
		// property, lead or contact fields and are priced without ALP pricing.
		for (Object[] productInfo : productInfos) {
			long productId = (Long) productInfo[PRODUCT_ID_INDEX];
			Date dateSubmitted = (Date) productInfo[DATE_SUBMITTED_INDEX];
			boolean promo = (Boolean) productInfo[PROMO_INDEX];

			handleRadonProtectionPlan(
					productId,
					dateSubmitted,
					promo,
					bill,
					company
					);
		}
	}

	/**
	 * Handles NXT Structural Warranties
	 * 
	 * @param pi PersistenceInterface
	 * @param productInfos list of product info
	 */
	private static void handleNXTStructuralWarranties(
			PersistenceInterface pi,
			List<Object[]> productInfos,
			List<Long> validLeadPropertyIds,
			Invoice bill,
			BillableGroup company,
			Map<String, Float> alpPricing
			) {
		for (Object[] productInfo : productInfos) {
			long productId = (Long) productInfo[PRODUCT_ID_INDEX];
			long propertyId = (Long) productInfo[PROPERTY_ID_INDEX];
			long leadsProgramId = productInfo[LEADS_PROGRAM_ID_INDEX] != null ? (Long) productInfo[LEADS_PROGRAM_ID_INDEX] : 0;
			boolean isValidLead = validLeadPropertyIds.contains(propertyId);
			Date dateSubmitted = (Date) productInfo[DATE_SUBMITTED_INDEX];
			boolean promo = (Boolean) productInfo[PROMO_INDEX];
			String street = (String) productInfo[STREET_INDEX];
			String city = (String) productInfo[CITY_INDEX];
			String state = (String) productInfo[STATE_INDEX];
			String firstName = (String) productInfo[FIRST_NAME_INDEX];
			String lastName = (String) productInfo[LAST_NAME_INDEX];
			String phoneNumber = (String) productInfo[PHONE_NUMBER_INDEX];
			String alternatePhoneNumber = (String) productInfo[ALTERNATE_PHONE_NUMER_INDEX];
			// This is the only handler that reads the modifier column, which is passed after the
			// ALP pricing.
			String modifier = (String) productInfo[MODIFIER_INDEX];

			handleNXTStructuralWarranty(
					productId,
					propertyId,
					leadsProgramId,
					isValidLead,
					dateSubmitted,
					promo,
					street,
					city,
					state,
					firstName,
					lastName,
					phoneNumber,
					alternatePhoneNumber,
					bill,
					company,
					alpPricing,
					modifier
					);
		}
	}

	/**
	 * Handles Agent Marketing products
	 * 
	 * @param pi PersistenceInterface
	 * @param productIds ids of the print orders
	 */
	private static void handleAgentMarketing(
			PersistenceInterface pi,
			List<Long> productIds,
			Invoice bill,
			BillableGroup company
			) {
		// Each id is loaded as a PrintOrder and its cost is stored under the order's id. A
		// repeated id overwrites the same entry, so each order is priced once.
		for (Long productId : productIds) {
			PrintOrder printOrder = (PrintOrder) DatabaseRoutines.getObjectById(pi, productId, PrintOrder.class);
			bill.getPrintOrderPrices().put(printOrder.getId(), printOrder.getCost());
		}
	}
}
