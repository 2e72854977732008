package net.telrenor.util.billing;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.authorize.aim.AIMTransactionResponse;
import net.authorize.generated.ANetApiResponse;
import net.authorize.generated.CreateCustomerProfileTransactionResponse;
import net.authorize.generated.MessageTypeEnum;
import net.authorize.generated.MessagesType;
import net.telrenor.data.Transaction;
import net.telrenor.data.billing.FranchiseInvoice;
import net.telrenor.data.billing.IntegrationInvoice;
import net.telrenor.data.billing.Invoice;
import net.telrenor.data.billing.LeadRecipientInvoice;
import net.telrenor.data.billing.PrePaidOrder;
import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.contractors.ContractorInvoice;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.util.CompanyUtility;
import net.telrenor.util.DatabaseRoutines;
import net.telrenor.util.EmailUtility;
import net.telrenor.util.billing.cms.CMSBillingUtility;
import net.rws.common.FormatUtility;
import net.rws.common.ValidationUtility;

import org.apache.log4j.Logger;

public class InvoiceUtility {
	private static Logger log = Logger.getLogger(InvoiceUtility.class);
	
	private static void rollbackPrepaidOrder(PersistenceInterface pi, long companyId, PrePaidOrder order) {
		// Paid and free counts are both taken from the company's prepaid balances. No lower bound
		// is applied.
		int prepaidRecalls = order.getPrePaidRecalls() + order.getFreeRecalls();
		int prepaidWarranties = order.getPrePaidWarranties() + order.getFreeWarranties();
		int prepaidTermites = order.getPrePaidTermiteWarranties() + order.getFreeTermiteWarranties();
		int prepaidSewerGards = order.getPrePaidSewerGards() + order.getFreeSewerGards();
		int prepaidMoldSafes = order.getPrePaidMoldSafes() +  order.getFreeMoldSafes();
		BillableGroup company = (BillableGroup) DatabaseRoutines.getObjectById(pi, companyId, BillableGroup.class);
		company.getBillingSettings().setPrepaidRecallCheks(company.getBillingSettings().getPrepaidRecallCheks() - prepaidRecalls);
		company.getBillingSettings().setPrepaid90DayWarranties(company.getBillingSettings().getPrepaid90DayWarranties() - prepaidWarranties);
		company.getBillingSettings().setPrepaidTermiteWarranties(company.getBillingSettings().getPrepaidTermiteWarranties() - prepaidTermites);
		company.getBillingSettings().setPrepaidSewerGuards(company.getBillingSettings().getPrepaidSewerGuards() - prepaidSewerGards);
		company.getBillingSettings().setPrepaidMoldSafes(company.getBillingSettings().getPrepaidMoldSafes() - prepaidMoldSafes);
	}
	
	private static void recalculateInvoice(PersistenceInterface pi, Invoice invoice) {
		BillableGroup company = (BillableGroup) DatabaseRoutines.getObjectById(pi, invoice.getCompanyId(), BillableGroup.class);
		List<Invoice> newInvoices = new ArrayList<Invoice>();
		Invoice newInvoice = null;
		boolean servicesInvoice = isServicesInvoice(invoice) && !isCommissionInvoice(invoice);
		boolean commissionInvoice = !isServicesInvoice(invoice) && isCommissionInvoice(invoice);
		boolean servicesAndCommissionInvoice = isServicesInvoice(invoice) && isCommissionInvoice(invoice);
		// Leads are rebuilt only when the invoice has no entries and the company has a leads
		// program other than the two excluded ids.
		boolean recalculateLeads = invoice.getInvoiceEntries().size() == 0 && company.getNewLeadsProgram() != null && company.getNewLeadsProgram().getId() != 11032010 && company.getNewLeadsProgram().getId() != 6905989;
		float excessCredit = 0;
		
		List<Long> hipCompanies = CompanyUtility.getHIPCompanies(pi, invoice.getStartDate(), invoice.getEndDate());

		// Invoices with call-center stats are never recalculated.
		if (invoice.getCallcenterStats() != null)
			return;
		
		// The static strategy takes precedence over the services/commission classification. An
		// invoice that is neither services nor commission builds nothing here and is deleted
		// below.
		if ("static".equals(invoice.getInvoicingStrategy())) {
			newInvoice = recalculateStaticInvoice(pi, company, invoice);
		} else if (servicesInvoice) {
			generateInvoicesByCompany(pi, company, invoice.getStartDate(), invoice.getEndDate(), newInvoices, invoice.getTier(), invoice.getId(), getALPPrices().get(invoice.getCompanyId()), null, hipCompanies.contains(company.getId()));
		} else if (servicesAndCommissionInvoice) {
			Invoice mainInvoice = generateInvoicesByCompany(pi, company, invoice.getStartDate(), invoice.getEndDate(), newInvoices, invoice.getTier(), invoice.getId(), getALPPrices().get(invoice.getCompanyId()), null, hipCompanies.contains(company.getId()));
			if (recalculateLeads) { 
				generateLeadsPayoutByCompany(pi, company, invoice.getStartDate(), invoice.getEndDate(), newInvoices, mainInvoice, invoice.getTier(), new HashMap<Long, Float>(), new HashMap<Long, String>(), new HashMap<Long, Integer>(), new HashMap<Long, Map<Long, Float>>());
			} else if (mainInvoice == null) {
				// An empty placeholder keeps the original invoice from being deleted. The lookup
				// loop below still replaces it if a matching invoice was generated.
				newInvoice = new Invoice();
			}
		} else if (commissionInvoice) {
			if (!recalculateLeads)
				return;
			generateLeadsPayoutByCompany(pi, company, invoice.getStartDate(), invoice.getEndDate(), newInvoices, null, invoice.getTier(), new HashMap<Long, Float>(), new HashMap<Long, String>(), new HashMap<Long, Integer>(), new HashMap<Long, Map<Long, Float>>());
		}

		// Generation can produce invoices for several companies; only the one for this invoice's
		// company is used.
		for (Invoice searchedInvoice : newInvoices) {
			if (searchedInvoice.getCompanyId() == invoice.getCompanyId()) {
				newInvoice = searchedInvoice;
				break;
			}
		}
		if (newInvoice == null) {
			log.info("No new invoice created, deleting original invoice");
			// No invoice for this company came out of the regeneration, so the original invoice is
			// deleted rather than left with stale charges.
			pi.getSession().delete(invoice);
			return;
		}
		
		if (recalculateLeads) {
			invoice.getLeadPayOuts().clear();
			invoice.getProductSaleCommissions().clear();
			invoice.getLeadPayOuts().putAll(newInvoice.getLeadPayOuts());
			invoice.getProductSaleCommissions().putAll(newInvoice.getProductSaleCommissions());
		}

		// Everything is cleared first and refilled only for a null or "ISG" division, so other
		// divisions end up with these collections empty. Prepaid item maps are refilled for every
		// division.
		invoice.getConsumerRecallChekPropertyPrices().clear();
		invoice.getRecallChekPropertyPrices().clear();
		invoice.getSubAccountPropertyProceeds().clear();
		invoice.getWarrantyPropertyPrices().clear();
		invoice.getTermitePropertyPrices().clear();	
		invoice.getSewerGuardPropertyPrices().clear();
		invoice.getRadonPropertyPrices().clear();	
		invoice.getMoldSafePropertyPrices().clear();
		invoice.getRoofProtectionPlanPropertyPrices().clear();
		invoice.getBuyBackGuarantees().clear();
		invoice.getPrintOrderPrices().clear();
		invoice.getIncompleteLeadProperties().clear();
		invoice.getInspectionPropertyPrices().clear();
		invoice.getNxtStructuralWarranties().clear();
		invoice.getPrepaidItemsUsed().clear();
		invoice.getPrepaidItemsRemaining().clear();
		// Porch bundle entries are removed before new modifications are merged, so stale discounts
		// do not survive when the regenerated invoice has none.
		removePorchBundleModification(invoice.getModifications());
		
		if (invoice.getDivision() == null || "ISG".equals(invoice.getDivision())) {
			invoice.getConsumerRecallChekPropertyPrices().putAll(newInvoice.getConsumerRecallChekPropertyPrices());
			invoice.getRecallChekPropertyPrices().putAll(newInvoice.getRecallChekPropertyPrices());
			invoice.getSubAccountPropertyProceeds().addAll(newInvoice.getSubAccountPropertyProceeds());
			invoice.getWarrantyPropertyPrices().putAll(newInvoice.getWarrantyPropertyPrices());
			invoice.getTermitePropertyPrices().putAll(newInvoice.getTermitePropertyPrices());
			invoice.getSewerGuardPropertyPrices().putAll(newInvoice.getSewerGuardPropertyPrices());
			invoice.getRadonPropertyPrices().putAll(newInvoice.getRadonPropertyPrices());
			invoice.getMoldSafePropertyPrices().putAll(newInvoice.getMoldSafePropertyPrices());
			invoice.getRoofProtectionPlanPropertyPrices().putAll(newInvoice.getRoofProtectionPlanPropertyPrices());
			invoice.getBuyBackGuarantees().putAll(newInvoice.getBuyBackGuarantees());
			invoice.getPrintOrderPrices().putAll(newInvoice.getPrintOrderPrices());
			invoice.getInspectionPropertyPrices().putAll(newInvoice.getInspectionPropertyPrices());
			invoice.getNxtStructuralWarranties().putAll((newInvoice.getNxtStructuralWarranties()));
			invoice.setPrepaidRecallCheksUsed(newInvoice.getPrepaidRecallCheksUsed());
			invoice.setPrepaidWarrantiesUsed(newInvoice.getPrepaidWarrantiesUsed());
			invoice.setPrepaidTermitesUsed(newInvoice.getPrepaidTermitesUsed());
			invoice.setPrepaidSewerGuardsUsed(newInvoice.getPrepaidSewerGuardsUsed());
			invoice.setPrepaidRadonsUsed(newInvoice.getPrepaidRadonsUsed());
			invoice.setPrepaidMoldSafesUsed(newInvoice.getPrepaidMoldSafesUsed());
			invoice.setPrepaidRoofProtectionPlansUsed(newInvoice.getPrepaidRoofProtectionPlansUsed());
			invoice.setPrepaidRecallCheksRemaining(newInvoice.getPrepaidRecallCheksRemaining());
			invoice.setPrepaidTermitesRemaining(newInvoice.getPrepaidTermitesRemaining());
			invoice.setPrepaidWarrantiesRemaining(newInvoice.getPrepaidWarrantiesRemaining());
			invoice.setPrepaidSewerGuardsRemaining(newInvoice.getPrepaidSewerGuardsRemaining());
			invoice.setPrepaidRadonsRemaining(newInvoice.getPrepaidRadonsRemaining());
			invoice.setPrepaidMoldSafesRemaining(newInvoice.getPrepaidMoldSafesRemaining());
			invoice.setPrepaidRoofProtectionPlansRemaining(newInvoice.getPrepaidRoofProtectionPlansRemaining());
			invoice.getModifications().putAll(newInvoice.getModifications());
			invoice.getIncompleteLeadProperties().putAll(newInvoice.getIncompleteLeadProperties());
		}
		
		invoice.getPrepaidItemsUsed().putAll(newInvoice.getPrepaidItemsUsed());
		invoice.getPrepaidItemsRemaining().putAll(newInvoice.getPrepaidItemsRemaining());
		
		invoice.setAmountCredited(newInvoice.getAmountCredited());
		invoice.setCreditRemaining(newInvoice.getCreditRemaining());
		
		excessCredit = getExcessCredit(invoice);
		// Moves credit beyond what the invoice can absorb back to the remaining balance. For
		// example, credited 50 with excess 20 becomes credited 30, and remaining rises by 20.
		if (excessCredit > 0) {
			invoice.setAmountCredited(invoice.getAmountCredited() - excessCredit);
			invoice.setCreditRemaining(invoice.getCreditRemaining() + excessCredit);
		}
		
		updateCompanyPrepaids(company, invoice);

		// A payment-plan state is kept; otherwise the regenerated state wins if it is set.
		if (!Invoice.InvoiceState.PAYMENT_PLAN.equals(invoice.getInvoiceState()) && newInvoice.getInvoiceState() != null)
			invoice.setInvoiceState(newInvoice.getInvoiceState());
		invoice.setReviewed(newInvoice.isReviewed());
	}
	
	private static void removePorchBundleModification(Map<String, Float> modifications) {
		// Iterates over a copy so removing from the original map does not break the iteration.
		Map<String, Float> copyModifications = new HashMap<String, Float>(modifications);
		for (Map.Entry<String, Float> entry : copyModifications.entrySet()) {
			if (entry.getKey().startsWith(FormatUtility.getLabelFromFieldName("porchBundleDiscount")))
				modifications.remove(entry.getKey());
		}
	}
	
	public static void processInvoices(List<Long> invoiceIds) {
		PersistenceInterface pi = null;
		for (Long invoiceId : invoiceIds) {
			log.info("Processing invoice " + invoiceId);
			try {
				// Each invoice gets its own session, so one failure does not affect the others.
				pi = new PersistenceInterface();
				Object invoiceObject = getInvoice(pi, invoiceId);
				if (invoiceObject instanceof IntegrationInvoice) {
					IntegrationInvoice integrationInvoice = (IntegrationInvoice) invoiceObject;					
					float amount = getInvoiceTotal(integrationInvoice) - integrationInvoice.getAmountBilled();
					if (amount == 0)
						integrationInvoice.setReviewed(true);
				} else if (invoiceObject instanceof Invoice) {
					// Reloaded by id as an Invoice instead of cast from invoiceObject.
					Invoice invoice = (Invoice) DatabaseRoutines.getObjectById(pi, invoiceId, Invoice.class);
					BillableGroup company = (BillableGroup) DatabaseRoutines.getObjectById(pi, invoice.getCompanyId(), BillableGroup.class);
					processInvoice(pi, invoice, company);
					pi.close();
					// Reloads the company in a fresh session after processInvoice's session is
					// closed, so the billing status is set from the stored state. The finally
					// block closes this second session.
					pi = new PersistenceInterface();
					company = (BillableGroup) DatabaseRoutines.getObjectById(pi, invoice.getCompanyId(), BillableGroup.class);
					setCompanyBillingStatus(pi, company);
				} else if (invoiceObject instanceof LeadRecipientInvoice) {
					LeadRecipientInvoice invoice = (LeadRecipientInvoice) invoiceObject;
					LeadRecipientInvoiceUtility.processInvoice(pi, invoice);
				} else if (invoiceObject instanceof FranchiseInvoice) {
					FranchiseInvoice invoice = (FranchiseInvoice) invoiceObject;
					// Formatted to two places and parsed back, so a float remainder below a cent
					// compares equal to zero.
					float amount = Float.parseFloat(FormatUtility.formatPrice(FranchiseInvoiceUtility.getInvoiceTotal(invoice) - invoice.getAmountBilled(), 2, false));
					if (amount == 0)
						invoice.setReviewed(true);
				} else if (invoiceObject instanceof ContractorInvoice) {
					ContractorInvoice invoice = (ContractorInvoice) invoiceObject;
					CMSBillingUtility.processInvoice(pi, invoice);
				}
			} finally {
				if (pi != null)
					pi.close();
			}
		}
	}

	public static void deleteScheduledPayments(PersistenceInterface pi, Invoice invoice) {
		// Each payment is removed from the invoice's list before it is deleted, so the list never
		// holds deleted rows.
		while(invoice.getScheduledPayments().size() > 0)
			pi.delete(invoice.getScheduledPayments().remove(0));
	}
	
	private static void processInvoice(PersistenceInterface pi, Invoice invoice, BillableGroup company) {
		float amountToCharge = getInvoiceTotal(invoice) - invoice.getAmountBilled();
		// Falls back to "Default Profile" when the invoice names a profile the company lacks.
		// cimPaymentId is null if that is missing too.
		String chargeProfile = company.getPaymentProfiles().containsKey(invoice.getChargeProfile()) ? invoice.getChargeProfile() : "Default Profile"; 
		String cimPaymentId = company.getPaymentProfiles().get(chargeProfile);

		log.info("Processing Invoice " + invoice.getId());
		
		// Checks run in order and each one except the account-status check ends processing. Only
		// the zero-balance case flushes here.
		if (amountToCharge == 0) {
			log.info("Marking reviewed, No Balance");
			invoice.setReviewed(true);
			invoice.setInvoiceState(Invoice.InvoiceState.REVIEWED);
			pi.getSession().flush();
			return;
		} else if (amountToCharge < 0) {
			log.info("Marking negative balance");
			invoice.setInvoiceState(Invoice.InvoiceState.NEGATIVE_BALANCE);
			return;
		} else if (company.getBillingSettings().isPaysByCheck()) {
			log.info("Marking check pay");
			invoice.setInvoiceState(Invoice.InvoiceState.CHECK_PAY);
			return;
		} else if (company.getCimId() == null || !company.getPaymentProfiles().containsKey(chargeProfile)) {
			log.warn("No payment profile for " + company.getCompanyName() + " " + company.getPhoneNumber());
			invoice.setInvoiceState(Invoice.InvoiceState.NO_CARD);
			return;
		} else if (company.getPaymentProfileAttempts().containsKey(cimPaymentId) && company.getPaymentProfileAttempts().get(cimPaymentId) >= 10) {
			log.warn("Max charge attempts for " + company.getCompanyName() + " " + company.getPhoneNumber() + " on invoice " + invoice.getId() + " - " + chargeProfile + ". Setting to Collections");
			return;
		} else if (company.getPaymentProfileLastFailed().containsKey(cimPaymentId) && company.getPaymentProfileLastFailed().get(cimPaymentId).after(FormatUtility.adjustDateBeginningOfDay(new Date()))) {
			log.warn("Charge Profile for " + company.getCompanyName() + " " + company.getPhoneNumber() + " on invoice " + invoice.getId() + " - " + chargeProfile + " already failed today");
			// An existing state such as a payment plan is not overwritten by a repeat decline.
			if (invoice.getInvoiceState() == null)
				invoice.setInvoiceState(Invoice.InvoiceState.DECLINED);
			return;
		} else if (BillableGroup.AccountStatus.Collections.equals(company.getAccountStatus()) ||
				   BillableGroup.AccountStatus.Collections_Pending.equals(company.getAccountStatus()) ||
				   BillableGroup.AccountStatus.Demand_Sent.equals(company.getAccountStatus())) {
			log.info("Cannot charge invoice of " + company.getAccountStatus() + " Company " + company.getCompanyName() + " - " + company.getPhoneNumber());
		}

		processInvoiceWithoutAccountStatusChecks(pi, invoice, company);
	}
	
	public static void processInvoiceWithoutAccountStatusChecks(PersistenceInterface pi, Invoice invoice, BillableGroup company) {

		float amountToCharge = getInvoiceTotal(invoice) - invoice.getAmountBilled();
		processInvoiceWithoutAccountStatusChecks(pi, invoice, company, amountToCharge);
	}

	public static void processInvoiceWithoutAccountStatusChecks(PersistenceInterface pi, Invoice invoice, BillableGroup company, float amountToCharge) {

		String chargeProfile = company.getPaymentProfiles().containsKey(invoice.getChargeProfile()) ? invoice.getChargeProfile() : "Default Profile"; 
		String cimPaymentId = company.getPaymentProfiles().get(chargeProfile);
		
		// Currency exchange
		float exchangeRate = getExchangeRate(company.getBillingSettings().getCurrency());
		float adjustedAmountToCharge = adjustAmountByExchangeRate(amountToCharge, exchangeRate, company.getBillingSettings().getCurrency());
		
		// Process the payment
		ANetApiResponse response = chargeCustomerAccount(pi, company.getCimId(), cimPaymentId, adjustedAmountToCharge);
		if (response != null && MessageTypeEnum.OK.equals(response.getMessages().getResultCode())) {
			CreateCustomerProfileTransactionResponse transactionResponse = (CreateCustomerProfileTransactionResponse) response;
			AIMTransactionResponse aimResponse = new AIMTransactionResponse(transactionResponse.getDirectResponse(), ",");
			String transactionId = aimResponse.getTransactionId();
			String recipient = company.getBillingEmail() != null && company.getBillingEmail().trim().length() > 0 ? company.getBillingEmail() : company.getEmail();

			// Record the approved payment on the invoice
			Transaction transaction = new Transaction();
			float amountDue = 0;
			// Records the unconverted amount together with the currency and rate. The gateway was
			// charged adjustedAmountToCharge, so the invoice balance stays in its own units.
			transaction.setAmount( amountToCharge );
			transaction.setTransactionId( transactionId );
			transaction.setTransactionDate( new Date() );
			// Strips the mask characters, keeping the visible digits.
			transaction.setCardNumber(aimResponse.getAccountNumber().replace("X", ""));
			transaction.setCardType(aimResponse.getCardType());
			transaction.setPaymentProfileId(cimPaymentId);
			transaction.setPaymentType(getCustomerProfileTransactionPaymentType(aimResponse.getMethod(), transactionId));
			transaction.setStatus("Approved");
			transaction.setCurrency(company.getBillingSettings().getCurrency());
			transaction.setExchangeRate(exchangeRate);
			invoice.addTransaction(transaction);
			// Recomputed after addTransaction. An exact float zero is needed to mark the invoice
			// reviewed and drop its scheduled payments; a partial payment leaves both as they are.
			amountDue = getInvoiceTotal(invoice) - invoice.getAmountBilled();
			pi.getSession().flush();
			// Commits the approved payment before the email and the counter updates, so the
			// transaction stays recorded even if a later step throws. A new transaction is begun
			// at once because the state changes, the scheduled-payment deletes and the counter
			// updates below still need one open.
			pi.getSession().getTransaction().commit();
			pi.getSession().beginTransaction();
			if (amountDue == 0) {
				invoice.setReviewed(true);
				invoice.setInvoiceState(Invoice.InvoiceState.REVIEWED);
				invoice.setCimPaymentProfileId(cimPaymentId);
				deleteScheduledPayments(pi, invoice);
			}
			EmailUtility.sendInvoice(company, recipient, invoice);
			// An approval clears the attempt count and the last failure time for this profile, so
			// later invoices are charged normally again.
			company.getPaymentProfileAttempts().remove(cimPaymentId);
			company.getPaymentProfileLastFailed().remove(cimPaymentId);
			
		} else if (response != null) {
			// Only the first gateway message is read. The expired state depends on this exact
			// text; any other text counts as a decline.
			String errorCode = ((MessagesType.Message) response.getMessages().getMessage().get(0)).getCode();
			String errorText = ((MessagesType.Message) response.getMessages().getMessage().get(0)).getText();
			log.warn("Error processing payment.  Id:" + errorCode);
			log.warn("Error processing payment.  Text:" + errorText);
			if ("The credit card has expired.".equals(errorText))
				invoice.setInvoiceState(Invoice.InvoiceState.EXPIRED);
			else
				invoice.setInvoiceState(Invoice.InvoiceState.DECLINED);
			incrementPaymentProfileAttempts(cimPaymentId, company.getPaymentProfileAttempts());
			// A failure stamps the profile with the current time. processInvoice then skips this
			// profile for the rest of the day, and after 10 recorded attempts it skips it
			// entirely.
			company.getPaymentProfileLastFailed().put(cimPaymentId, new Date());
		} else {
			log.error("No response returned from payment gateway when processing invoice payments");
			invoice.setInvoiceState(Invoice.InvoiceState.ERROR);
			incrementPaymentProfileAttempts(cimPaymentId, company.getPaymentProfileAttempts());
			// A missing gateway response counts as a failed attempt, just like a decline.
			company.getPaymentProfileLastFailed().put(cimPaymentId, new Date());
		}
	}
	
	public static String getCustomerProfileTransactionPaymentType(String method, String transactionId) {
		String paymentType = "Credit Card";
		if (!ValidationUtility.isValidString(method)) {
			log.error("No Method returned for transaction " + transactionId);
		} else if ("eCheck".toUpperCase().equals(method)) {
			paymentType = "eCheck"; 				
		}
		return paymentType;
	}
}
