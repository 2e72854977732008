package net.telrenor.util.billing;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.authorize.APIUtilities;
import net.authorize.generated.ANetApiResponse;
import net.authorize.generated.CreateCustomerProfileTransactionRequest;
import net.authorize.generated.CreateCustomerProfileTransactionResponse;
import net.authorize.transform.CIMRequestTransform;
import net.telrenor.data.alarmleads.LeadsProgram;
import net.telrenor.data.billing.FranchiseInvoice;
import net.telrenor.data.billing.IntegrationInvoice;
import net.telrenor.data.billing.Invoice;
import net.telrenor.data.billing.LeadRecipientInvoice;
import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.company.SubAccount;
import net.telrenor.data.company.SubAccountItem;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.integration.recallchek.IntegrationAccount;
import net.telrenor.data.products.RecallChek;
import net.telrenor.util.CompanyUtility;
import net.telrenor.util.DatabaseRoutines;
import net.rws.common.FormatUtility;
import net.rws.common.ValidationUtility;
import net.rws.common.util.PasswordManager;
import net.rws.common.util.SearchCriteria;

import org.apache.log4j.Logger;

/**
 * Builds, recalculates and charges billing invoices: company invoices, invoices for integration
 * accounts and leads-program fees.
 */
public class InvoiceUtility {

	private static Logger log = Logger.getLogger(InvoiceUtility.class);
    /**
     * Column positions in the Object[] rows from DatabaseRoutines.getRecallChekInfoByCompany. They
     * must follow that query's column order.
     */
    private static int PRODUCT_ID_INDEX =0;
    private static int LEADS_PROGRAM_ID_INDEX = 2;
    private static int SUBMITTED_BY_INDEX=13;
    private static int PRICE_INDEX =16;

    /**
     * Returns one invoice for each sub account that has RecallChek rows in the bill's period. It
     * also appends each consumer item's inspector share to the parent bill's sub-account proceeds,
     * so the parent bill is changed as well.
     */
    private static List<Invoice> handleSubAccounts(PersistenceInterface pi, Invoice bill, BillableGroup company) {
    	List<Invoice> subAccountInvoices = new ArrayList<Invoice>();
        Date beginDate = bill.getStartDate();
        Date endDate = bill.getEndDate();
        for (SubAccount subAccount : company.getSubAccounts()) {
            List<Object[]> productInfos = (List<Object[]>) pi.searchClassByCriteria(
                    RecallChek.class, DatabaseRoutines.getRecallChekInfoByCompany(beginDate, endDate, subAccount.getId()));
            
        
            Invoice subAccountBill = new Invoice();
            subAccountBill.setCompanyId(subAccount.getId());
            subAccountBill.setStartDate(beginDate);
            subAccountBill.setEndDate(endDate);
            subAccountBill.setCompanyName(subAccount.getCompanyName());
            
            // A sub account with no rows gets no invoice. A sub account whose rows are all
            // non-consumer still gets an invoice, with an empty price map.
            if(productInfos.size() == 0) {
            	continue;
            }
            float subAccountTotalProceeds = 0.0f;
            for(Object[] productInfo : productInfos) {
            	long productId = (Long)productInfo[PRODUCT_ID_INDEX];
            	String submittedBy = (String)productInfo[SUBMITTED_BY_INDEX];
            	float price = (Float)productInfo[PRICE_INDEX];
            	// Only consumer submissions are split. The submitted-by column must not be null,
            	// or equals throws here.
            	if(!submittedBy.equals("Consumer")) {
            		continue;
            	}
                // A fixed 9.0 comes off the price before any split. For example, a price of 49.0
                // leaves 40.0.
                float netProceeds = price - 9.0f;

                float inspectorProceeds = 0.0f;
                float subAccountProceeds = 0.0f;

                SubAccountItem invoiceItem = new SubAccountItem();
                invoiceItem.setCompanyId(company.getId());
                invoiceItem.setSubAccountId(subAccount.getId());
                invoiceItem.setPropertyId(productId);


                // When nothing is left over, the sub account gets 0 and the inspector carries the
                // zero or negative remainder.
                if (netProceeds <= 0) {
                    inspectorProceeds = netProceeds;
                } else if (subAccount.getPercentOfProceeds() != 0) {
                    float percentToSubAccount = Float.parseFloat(Double.toString(subAccount.getPercentOfProceeds()));
                    subAccountProceeds = (percentToSubAccount / 100) * netProceeds;
                    inspectorProceeds = netProceeds - subAccountProceeds;
                } else if (subAccount.getFixedFee() != 0) {
                    float fixedFee = Float.parseFloat(Double.toString(subAccount.getFixedFee()));
                    // The sub account's share is capped at the net. With a fee of 15.0 and net
                    // 40.0, the sub account gets 15.0 and the inspector 25.0.
                    subAccountProceeds = (fixedFee <= netProceeds ? fixedFee : netProceeds);
                    inspectorProceeds = netProceeds - fixedFee;
                } else {
                    inspectorProceeds = netProceeds;
                }
                subAccountTotalProceeds += subAccountProceeds;
                // Stored negated, so the inspector's share appears on the parent bill as a credit.
                invoiceItem.setCost(-1 * inspectorProceeds);
                bill.getSubAccountPropertyProceeds().add(invoiceItem);

                subAccountBill.getConsumerRecallChekPropertyPrices().put(productId, subAccountProceeds);
            }
            subAccountInvoices.add(subAccountBill);
        }
        return subAccountInvoices;
	}
	
	
	/**
	 * A bill is empty only when it has no service items, no commission items and no manual
	 * modifications.
	 */
	public static boolean isBillEmpty(Invoice invoice) {
		return isBillEmptyWithoutModifications(invoice) && invoice.getModifications().size() == 0;
	}

    private static boolean isBillEmptyWithoutModifications(Invoice invoice) {
        if(isServicesInvoice(invoice)) {
    		return false;
    	} else if(isCommissionInvoice(invoice)) {
    		return false;
    	}
    	return true;
    }
	
    private static boolean isServicesInvoice(Invoice invoice) {
        return invoice.getConsumerRecallChekPropertyPrices().size() != 0 ||
        invoice.getRecallChekPropertyPrices().size() != 0 ||
        invoice.getSubAccountPropertyProceeds().size() != 0 ||
        invoice.getWarrantyPropertyPrices().size() != 0 ||
        invoice.getSewerGuardPropertyPrices().size() != 0 ||
        invoice.getMoldSafePropertyPrices().size() != 0 ||	      	
        invoice.getRadonPropertyPrices().size() != 0 ||
        invoice.getRoofProtectionPlanPropertyPrices().size() != 0 ||
        invoice.getInspectionPropertyPrices().size() != 0 ||
        invoice.getBuyBackGuarantees().size() != 0 ||
        invoice.getTermitePropertyPrices().size() != 0 ||
        invoice.getCallcenterStats() != null;
    }
	
	private static boolean isCommissionInvoice(Invoice invoice) {
		return invoice.getLeadPayOuts().size() != 0 || 
		invoice.getProductSaleCommissions().size() != 0 ||
		invoice.getInvoiceEntries().size() > 0;
	}

	/**
	 * For every company billed by this integration account, counts the non-leads RecallCheks in
	 * the period. Only companies with a count above zero get an entry.
	 */
	public static IntegrationInvoice generateIntegrationInvoice(PersistenceInterface pi, IntegrationAccount integrationAccount, Date beginDate, Date endDate) {
		IntegrationInvoice invoice = new IntegrationInvoice();
		log.info("Generating integration invoice for "+integrationAccount.getCompanyName());
		List<Object> companyIdsToBill = getCompaniesProjection(pi, integrationAccount.getId());
		log.info(companyIdsToBill.size()+" companies billed by this company");
		for(Object companyIdObject : companyIdsToBill) {
			long companyId = (Long)companyIdObject;
			BillableGroup company = (BillableGroup)DatabaseRoutines.getObjectById(pi, companyId, BillableGroup.class);
			List<Object[]> productIds = (List<Object[]>) pi.searchClassByCriteria(
	                RecallChek.class, DatabaseRoutines.getRecallChekInfoByCompany(beginDate, endDate, companyId));
			int rcCount = 0;
			for(Object[] productIdObject : productIds) {
				// A missing leads program is treated as id 0.
				long leadsProgramId = productIdObject[LEADS_PROGRAM_ID_INDEX]!=null?(Long)productIdObject[LEADS_PROGRAM_ID_INDEX]:0;
		        if(!isLeadsProduct(leadsProgramId,"recallchek", company.getTier())) {
		        	rcCount++;
		        }
			}
			if(rcCount > 0) {
				invoice.getRecallCheksToBill().put(companyId,rcCount);
			}
		}
		List<Long> productIds = DatabaseRoutines.getProductIdsByIntegrationAccount(pi, beginDate, endDate, integrationAccount.getId(), RecallChek.class);
		// Commission is worked out only when the account pays one.
		if(integrationAccount.getCommission() > 0) {
			for(Long productId : productIds) {
				RecallChek recallchek = (RecallChek)DatabaseRoutines.getObjectById(pi, productId, RecallChek.class);
				BillableGroup company = recallchek.getProperty().getCompany();
				long leadsProgramId = recallchek.getProperty().getNewLeadsProgram()!=null?recallchek.getProperty().getNewLeadsProgram().getId():0;
				// A product qualifies when its company is eligible and either commission is paid
				// on leads or the product is not a leads product.
				if(company.getBillingSettings().isThirdPartySubmissionCommissionEligible() && (integrationAccount.getCommissionOnLeads() != 0 || !isLeadsProduct(leadsProgramId,"recallchek", recallchek.getProperty().getCompany().getTier()))) {
					// Companies this account already bills for are left out, so a qualifying
					// product of theirs is counted neither as payable nor as ineligible.
					if(!invoice.getRecallCheksToBill().containsKey(recallchek.getProperty().getCompany().getId())) {
						invoice.setCommissionPayableProperties(invoice.getCommissionPayableProperties()+1);
					}
				} else {
					if(!invoice.getCommissionInelegibleProperties().containsKey(company.getId())) {
						invoice.getCommissionInelegibleProperties().put(company.getId(),0);
					}
					// This is a per-company count of ineligible products, started at 0 on first
					// sight.
					invoice.getCommissionInelegibleProperties().put(company.getId(), invoice.getCommissionInelegibleProperties().get(company.getId())+1);
				}
			}
		}
		invoice.getPayForServices().putAll(getPayForServices(pi, integrationAccount, beginDate, endDate));
		invoice.setCommissionAmount(integrationAccount.getCommission());
		invoice.setEndDate(endDate);
		invoice.setIntegrationAccountId(integrationAccount.getId());
		invoice.setCompanyName(integrationAccount.getCompanyName());
		invoice.setStartDate(beginDate);
		invoice.setBillAmount(integrationAccount.getBillAmount());
		// An invoice with a zero total is marked reviewed, so it needs no manual review.
		invoice.setReviewed(InvoiceUtility.getInvoiceTotal(invoice) == 0);
		return invoice;
	}
	

	private static Map<String, Float> getPayForServices(PersistenceInterface pi, IntegrationAccount integrationAccount, Date beginDate, Date endDate) {
		Map<String, Float> payForServices = new HashMap<String, Float>();
		for(Map.Entry<String, Float> entry : integrationAccount.getPayForServices().entrySet()) {
			String serviceId = entry.getKey();
			Float cost = entry.getValue();
			// Takes valid products of this service submitted in the period. BETWEEN includes both
			// end dates.
			List<BigInteger> productIds = pi.getSession().createSQLQuery("select id from products where serviceId=:serviceId and valid='true' and dateSubmitted between '"+FormatUtility.getDateTimeSQLString(beginDate)+"' and '"+FormatUtility.getDateTimeSQLString(endDate)+"'").setString("serviceId", entry.getKey()).list();
			for(BigInteger productId : productIds) {
				// The key is service id, a tab, then product id, so each product is priced once
				// per service.
				payForServices.put(serviceId+"\t"+productId, cost);
			}
		}
		return payForServices;
	}


	/**
	 * Gives at most one invoice for the integrator. It is created only once some company is
	 * enrolled in a fee-bearing program.
	 */
	public static List<IntegrationInvoice> generateLeadsProgramFeeInvoices(
			PersistenceInterface pi,
			IntegrationAccount integrator,
			Date beginDate,
			Date endDate) {
		List<LeadsProgram> leadsProgramsWithFees = getLeadsProgramsByThirdPartyFee(pi, integrator.getId());
		List<IntegrationInvoice> invoices = new ArrayList<IntegrationInvoice>();
		if (leadsProgramsWithFees.size() == 0) {
			return invoices;
		}
		IntegrationInvoice invoice=null;
		for(LeadsProgram leadsProgram:leadsProgramsWithFees){
			List<BillableGroup> companiesEnrolled = (List<BillableGroup>)pi.searchClassByCriteria(BillableGroup.class, 
					getBillableGroupsByProgram(leadsProgram));
			for (BillableGroup company: companiesEnrolled) {
				log.info("Company "+company.getId()+" is enrolled in leads program "+leadsProgram.getId()+" with third party fee to "+leadsProgram.getThirdPartyId());
				if(invoice==null){
					invoice = new IntegrationInvoice(integrator, beginDate, endDate);
					invoices.add(invoice);
				}
				// The label is the map key, so an entry with an identical label replaces the
				// earlier one. The fee is entered as a negative amount.
				invoice.getModifications().put(leadsProgram.getMainCompany()+" Fee<br/><br/>"+company.getCompanyName()+"<br/>"+company.getContactName()+"<br/>"+company.getPhoneNumber()+"<br/>"+company.getAddress()+" "+company.getCity()+", "+company.getState()+" "+company.getZipcode()+"<br/>", -1*leadsProgram.getThirdPartyMonthlyFee());
			}
		}
		return invoices;
	}

	private static List<SearchCriteria> getBillableGroupsByProgram(LeadsProgram leadsProgram) {
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
		constraints.add(new SearchCriteria("newLeadsProgram", leadsProgram, SearchCriteria.searchTypes.EQUALITY));
		return constraints;
	}


	private static List<LeadsProgram> getLeadsProgramsByThirdPartyFee(
			PersistenceInterface pi, long integratorId) {
		List<LeadsProgram> leadsProgram = null;
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
		constraints.add(new SearchCriteria("thirdPartyId",integratorId, SearchCriteria.searchTypes.EQUALITY));
		// Only programs with a nonzero monthly fee are returned.
		constraints.add(new SearchCriteria("thirdPartyMonthlyFee",0.0f, SearchCriteria.searchTypes.INEQUALITY));
		leadsProgram = (List<LeadsProgram>)pi.searchClassByCriteria(LeadsProgram.class, constraints);
		return leadsProgram;
	}



	@SuppressWarnings("unchecked")
	private static List<Object> getCompaniesProjection(PersistenceInterface pi, long integrationId) {
		List<SearchCriteria> searchConstraints = new ArrayList<SearchCriteria>();
    	searchConstraints.add(new SearchCriteria("billingSettings.billedBy", integrationId, SearchCriteria.searchTypes.EQUALITY));
    	// The alias is needed for the billingSettings.billedBy path to resolve. The projection
    	// makes each result a Long company id.
    	searchConstraints.add(new SearchCriteria("billingSettings", "billingSettings", SearchCriteria.searchTypes.ALIAS));
    	searchConstraints.add(new SearchCriteria("id", "id", SearchCriteria.searchTypes.PROJECTION));
		return (List<Object>)pi.searchClassByCriteria(BillableGroup.class, searchConstraints);
	}


	public static ANetApiResponse chargeCustomerAccount(PersistenceInterface pi,
            String cimId, 
            String cimPaymentId, 
            float amountToCharge) {
		String login = PasswordManager.getInstance().getLogin("recalls", null);
		String transactionKey = PasswordManager.getInstance().getTransactionKey("recalls", null);
		// Rounds to two decimals and strips any thousands separators so BigDecimal can parse the
		// text. For example, "1,234.57" becomes 1234.57.
		BigDecimal roundedAmountToCharge = new BigDecimal(FormatUtility.formatPrice(amountToCharge,2).replace(",", ""));
		CreateCustomerProfileTransactionRequest transactionRequest = CIMRequestTransform.createAuthCaptureTransaction(
				login, 
				transactionKey,
				cimId,
				cimPaymentId,
				roundedAmountToCharge);
		// Sends an auth-capture for the rounded amount to the Authorize.Net endpoint using the
		// "recalls" credentials.
		ANetApiResponse transactionResponse = (ANetApiResponse) APIUtilities.sendRequest("https://api.authorize.net/xml/v1/request.api", transactionRequest, CreateCustomerProfileTransactionResponse.class);
		return transactionResponse;
	}

	private static boolean isCompleteLeadInfo(boolean isValidLead,
			String phoneNumber, String alternatePhoneNumber) {
		boolean isComplete = false;
		// Complete means the lead is valid and at least one of the two numbers has a valid phone
		// format.
		isComplete = isValidLead &&
				(ValidationUtility.isValidPhoneNumberFormatMany(phoneNumber) ||
				ValidationUtility.isValidPhoneNumberFormatMany(alternatePhoneNumber));
		return isComplete;
	}

	@SuppressWarnings("unchecked")
	public static List<Invoice> getInvoices(PersistenceInterface pi, Date startDate, Date endDate) {
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
		// Both period bounds must match exactly. Overlapping periods are not returned.
		constraints.add(new SearchCriteria("startDate", startDate, SearchCriteria.searchTypes.EQUALITY));
		constraints.add(new SearchCriteria("endDate", endDate, SearchCriteria.searchTypes.EQUALITY));
		return (List<Invoice>)pi.searchClassByCriteria(Invoice.class, constraints);
	}


	public static void recalculateInvoices(List<Long> invoiceIds) {
		PersistenceInterface pi = null;
		try {
			pi = new PersistenceInterface();
			int i = 1;
			for(Long invoiceId : invoiceIds) {
				// Opens a fresh persistence interface every 50 iterations, so no one session holds
				// every loaded invoice. The first session serves 49 invoices.
				if(i % 50 == 0)  {
					pi.close();
					pi = new PersistenceInterface();
				}
				Object invoiceObject = getInvoice(pi, invoiceId.longValue());
				if(invoiceObject instanceof Invoice) {
					Invoice invoice = (Invoice)invoiceObject;
					// Invoices that are empty apart from modifications are not recalculated. They
					// are only flagged when their total is negative.
					if(InvoiceUtility.isBillEmptyWithoutModifications(invoice) && invoice.getModifications().size() > 0) {
						log.info("Skipping invoice "+invoiceId+" because it is empty but has modifications.");
						float total = InvoiceUtility.getInvoiceTotal(invoice);
						if(total < 0) {
							invoice.setInvoiceState(Invoice.InvoiceState.NEGATIVE_BALANCE);
						}
					} else if(!invoice.isReviewed()) {
						log.info("Recalculating invoice "+invoice.getId());
						
						// Prepaid items are returned before recalculating, so the recalculation
						// can draw on them again without using them twice.
						rollBackPrepaidItems(pi, invoice);

						recalculateInvoice(pi, invoice);
						BillableGroup company = (BillableGroup)DatabaseRoutines.getObjectById(pi, invoice.getCompanyId(), BillableGroup.class);
						setCompanyBillingStatus(pi, company);
					}
				} else if(invoiceObject instanceof IntegrationInvoice) {
					IntegrationInvoice integrationInvoice = (IntegrationInvoice)invoiceObject;
					// Integration invoices that have already been billed are left unchanged.
					if(integrationInvoice.getAmountBilled() == 0) {
						log.info("Recalculating integration invoice "+integrationInvoice.getId());
						recalculateIntegrationInvoice(pi, integrationInvoice);
					}
				} else if(invoiceObject instanceof LeadRecipientInvoice) {
					LeadRecipientInvoice leadRecipientInvoice = (LeadRecipientInvoice) invoiceObject;
					if(!leadRecipientInvoice.isReviewed()) {
						log.info("Recalculating lead recipient invoice "+invoiceId);
						LeadRecipientInvoiceUtility.recalculateInvoice(pi, leadRecipientInvoice);
					}
				} else if(invoiceObject instanceof FranchiseInvoice) {
					FranchiseInvoice franchiseInvoice = (FranchiseInvoice) invoiceObject;
					if(!franchiseInvoice.isReviewed()) {
						log.info("Recalculating lead recipient invoice "+invoiceId);
						FranchiseInvoiceUtility.recalculateInvoice(pi, franchiseInvoice);
					}

				}
				i++;
			}
		} finally {
			if(pi != null) {
				pi.close();
			}
		}
		
	}

	/**
	 * Regenerates the invoice over the same dates and copies the results into the existing
	 * invoice. Its identity, dates, reviewed flag and modifications are kept.
	 */
	private static void recalculateIntegrationInvoice(PersistenceInterface pi,
			IntegrationInvoice invoice) {
		IntegrationAccount integrationAccount = (IntegrationAccount)DatabaseRoutines.getObjectById(pi, invoice.getIntegrationAccountId(), IntegrationAccount.class);
		IntegrationInvoice newInvoice = generateIntegrationInvoice(pi, integrationAccount, invoice.getStartDate(), invoice.getEndDate());
		// The maps are cleared before copying so entries the new run no longer produces are
		// dropped.
		invoice.getRecallCheksToBill().clear();
		invoice.getCommissionInelegibleProperties().clear();
		invoice.getPayForServices().clear();
		invoice.getRecallCheksToBill().putAll(newInvoice.getRecallCheksToBill());
		invoice.setBillAmount(newInvoice.getBillAmount());
		invoice.setCommissionAmount(newInvoice.getCommissionAmount());
		invoice.setCommissionPayableProperties(newInvoice.getCommissionPayableProperties());
		invoice.setCompanyName(newInvoice.getCompanyName());
		invoice.getCommissionInelegibleProperties().putAll(newInvoice.getCommissionInelegibleProperties());
		invoice.getPayForServices().putAll(newInvoice.getPayForServices());
	}

	/**
	 * Adds this invoice's used prepaid counts, prepaid items and applied credit back to the
	 * company. The invoice's own counters are not reset here, so a second call without
	 * recalculating returns them again.
	 */
	public static void rollBackPrepaidItems(PersistenceInterface pi,
			Invoice invoice) {
        int prepaidRecalls = invoice.getPrepaidRecallCheksUsed();
        int prepaidWarranties = invoice.getPrepaidWarrantiesUsed();
        int prepaidTermites = invoice.getPrepaidTermitesUsed();
        int prepaidSewerGards = invoice.getPrepaidSewerGuardsUsed();
        int prepaidRadons =  invoice.getPrepaidRadonsUsed();
        int prepaidMoldSafes = invoice.getPrepaidMoldSafesUsed();
        int prepaidRoofProtectionPlans = invoice.getPrepaidRoofProtectionPlansUsed();
		
        
        BillableGroup company = (BillableGroup)DatabaseRoutines.getObjectById(pi, invoice.getCompanyId(), BillableGroup.class);
        company.getBillingSettings().setPrepaidRecallCheks(company.getBillingSettings().getPrepaidRecallCheks()+prepaidRecalls);
        company.getBillingSettings().setPrepaid90DayWarranties(company.getBillingSettings().getPrepaid90DayWarranties()+prepaidWarranties);
        company.getBillingSettings().setPrepaidTermiteWarranties(company.getBillingSettings().getPrepaidTermiteWarranties()+prepaidTermites);
        company.getBillingSettings().setPrepaidSewerGuards(company.getBillingSettings().getPrepaidSewerGuards()+prepaidSewerGards);
        company.getBillingSettings().setPrepaidRadons(company.getBillingSettings().getPrepaidRadons()+prepaidRadons);
        company.getBillingSettings().setPrepaidMoldSafes(company.getBillingSettings().getPrepaidMoldSafes()+prepaidMoldSafes);
        company.getBillingSettings().setPrepaidRoofProtectionPlans(company.getBillingSettings().getPrepaidRoofProtectionPlans()+prepaidRoofProtectionPlans);
        CompanyUtility.addPrepaidItems(invoice.getPrepaidItemsUsed(), company.getBillingSettings().getPrepaidItems());
        company.getBillingSettings().setInvoiceCredit(company.getBillingSettings().getInvoiceCredit()+invoice.getAmountCredited());
        if(invoice.getPrepaidOrder() != null) {
        	rollbackPrepaidOrder(pi, invoice.getCompanyId(), invoice.getPrepaidOrder());
        }
	}
	

}
