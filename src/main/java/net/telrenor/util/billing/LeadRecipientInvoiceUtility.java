/*
 * Builds, prices, emails and charges invoices for lead recipients, and refunds or voids their
 * payments. processBilling loads every recipient and, for each of the two listed billing methods,
 * checks whether today is a run day for a weekly or monthly cycle with matching campaigns.
 * generateInvoice then fills the invoice with billed leads, credits for leads that turned invalid,
 * and alarm-sale commission entries; all invoices are saved. The run then adds yesterday's
 * sold-installed sales to per-sale-min-lead-fee invoices, reprices them, and emails the rest
 * grouped by billing email. processInvoice charges what an invoice total exceeds the amount
 * already billed. Several methods open and close their own PersistenceInterface, so the order of
 * saving, closing and reloading by id matters.
 */
package net.telrenor.util.billing;

import com.lowagie.text.DocumentException;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import net.authorize.aim.AIMTransactionResponse;
import net.authorize.generated.ANetApiResponse;
import net.authorize.generated.CreateCustomerProfileTransactionResponse;
import net.authorize.generated.MessageTypeEnum;
import net.authorize.generated.MessagesType;
import net.telrenor.data.ResidentialProperty;
import net.telrenor.data.Transaction;
import net.telrenor.data.alarmleads.CampaignAssignment;
import net.telrenor.data.alarmleads.LeadCallEvent;
import net.telrenor.data.alarmleads.LeadCallEvent.Disposition;
import net.telrenor.data.alarmleads.LeadProductSale;
import net.telrenor.data.alarmleads.LeadRecipient;
import net.telrenor.data.alarmleads.LeadRecipientCampaign;
import net.telrenor.data.alarmleads.LeadsProgram;
import net.telrenor.data.alarmleads.SalesCommission;
import net.telrenor.data.billing.Invoice.InvoiceState;
import net.telrenor.data.billing.InvoiceEntry;
import net.telrenor.data.billing.LeadRecipientInvoice;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.export.recallchek.SendEmail;
import net.telrenor.data.products.Lead;
import net.telrenor.servlets.employees.billing.GetPdf;
import net.telrenor.servlets.employees.billing.ViewInvoice;
import net.telrenor.util.DatabaseRoutines;
import net.telrenor.util.LeadUtility;
import net.rws.common.FormatUtility;
import net.rws.common.ValidationUtility;
import net.rws.common.util.HttpUtil;
import net.rws.common.util.PasswordManager;
import net.rws.common.util.SearchCriteria;

import org.apache.axis.utils.ByteArrayOutputStream;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.hibernate.Hibernate;
import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.xhtmlrenderer.pdf.ITextRenderer;

public class LeadRecipientInvoiceUtility {
	private static Logger log = Logger.getLogger(LeadRecipientInvoiceUtility.class);
	private static final Long GOYO_LEAD_RECIPIENT_ID = 123274656L;
	/**
	 * The GOYO_* rates are read only by getGoyoProductCommission, for the entries built by
	 * getGoYoDTVCommissions.
	 */
	private static final Float GOYO_DTV_COMMISSION_1 = 135.90f;
	private static final Float GOYO_DTV_COMMISSION_2 = 270.80f;
	private static final Float GOYO_ALARM_COMMISSION = 300f;
	/**
	 * A DTV entry gets the second rate once 127 DTV sales precede it in the query order. The 128th
	 * DTV row sees dtvSales == 127 and is priced 270.80; the first 127 are priced 135.90.
	 */
	private static final int GOYO_DTV_COMMISSION_THRESHOLD = 127;
	/**
	 * Both product ids are matched against leadproductsales.leadproduct_id in
	 * getGoYoDTVCommissions, and they also decide which rate getGoyoProductCommission applies.
	 */
	public static final int GOYO_DTV_PRODUCT = 122700301;
	public static final int GOYO_ALARM_PRODUCT = 128901100;
	/**
	 * The recipient id and the two campaign ids filter every PORCH query, so the campaigns must
	 * belong to this recipient for getPorchInstalls to return rows.
	 */
	private static final long PORCH_LEAD_RECIPIENT_ID = 263660725;
	private static final Long[] PORCH_USA_CAMPAIGNS_CONCIERGE_ALARM = new Long[] { 263660745L,
			263660766L };
	/**
	 * The cycle and method strings are compared directly with the billingcycle and billingmethod
	 * values stored on leadrecipientcampaign and leadrecipientinvoice, in both SQL and criteria,
	 * so they must match the stored text exactly.
	 */
	public static final String BILLING_CYCLE_OPTION_WEEKLY = "Weekly";
	public static final String BILLING_CYCLE_OPTION_MONTHLY = "Monthly";
	
	/**
	 * BILLING_METHOD_CUSTOM is not in BILLING_METHODS, so processBilling never selects it; only
	 * processPorchBilling passes it.
	 */
	public static final String BILLING_METHOD_CUSTOM = "Custom";
	public static final String BILLING_METHOD_OPTION_PER_LEAD = "Per Lead";
	public static final String BILLING_METHOD_OPTION_PER_SALE_MIN_LEAD_FEE = "Per Sale w/ Min Lead Fee";
	/**
	 * processBilling tries the methods in this order, and each method can yield its own invoice
	 * for the same recipient on the same day.
	 */
	private static final String[] BILLING_METHODS = new String[] {
		BILLING_METHOD_OPTION_PER_LEAD,
		BILLING_METHOD_OPTION_PER_SALE_MIN_LEAD_FEE
	};

	public static void processBilling() {
		PersistenceInterface pi = new PersistenceInterface();
		List<LeadRecipient> leadRecipients = pi.searchClassByCriteria(LeadRecipient.class,
				new ArrayList<SearchCriteria>());
		List<LeadRecipientInvoice> invoices = new ArrayList<LeadRecipientInvoice>();
		for (LeadRecipient leadRecipient : leadRecipients) {
			for (String billingMethod: BILLING_METHODS) {
				LeadRecipientInvoice invoice = null;
				// The weekly check comes first. If a recipient has weekly campaigns for this
				// method on a Sunday, the monthly branch is skipped for that method even when the
				// Sunday is the first of the month.
				if (canProcessBilling(pi, leadRecipient, BILLING_CYCLE_OPTION_WEEKLY, billingMethod)) {
					// An invoice id of 0 means there is no existing invoice to exclude from the
					// prior-credit search or from the commission query's not-exists clause.
					invoice = generateInvoice(pi, leadRecipient, BILLING_CYCLE_OPTION_WEEKLY, billingMethod, 0);
				} else if (canProcessBilling(pi, leadRecipient, BILLING_CYCLE_OPTION_MONTHLY, billingMethod)) {
					invoice = generateInvoice(pi, leadRecipient, BILLING_CYCLE_OPTION_MONTHLY, billingMethod, 0);
				}
				// An invoice is kept only if it has billed leads, credited leads or entries.
				// Prepaid leads count here because they are stored in leadsBilled with a price of
				// 0.
				if (invoice != null && (invoice.getLeadsCredited().size() != 0 || invoice.getLeadsBilled().size() != 0 || invoice.getInvoiceEntries().size() != 0)) {
					log.info("Generating invoice for " + leadRecipient.getCompany() + " with " +
						invoice.getLeadsBilled().size() + " leads billed and " + invoice.getLeadsCredited().size() + " leads credited");
					invoices.add(invoice);
				}
			}
		}
		// All invoices are saved before the session closes. sendInvoiceAlert later fetches each
		// invoice over HTTP by its id, so the ids must exist before the alerts run.
		saveLeadRecipientInvoices(pi, invoices);
		pi.close();
		// Repricing runs in its own sessions between saving and emailing, so invoices touched by
		// yesterday's sales are updated before the alerts are sent.
		updateSalesOnPerSaleMinLeadFeeInvoices();
		sendLeadRecipientInvoiceAlerts(invoices);
	}

	public static void processPorchBilling(Date startDate, Date endDate) {
		PersistenceInterface pi = null;
		LeadRecipient leadRecipient = null;
		LeadRecipientInvoice invoice = null;
		try {
			pi = new PersistenceInterface();
			leadRecipient = DatabaseRoutines.getObjectById(pi, PORCH_LEAD_RECIPIENT_ID, LeadRecipient.class);
			// No campaign list is passed, so campaigns are selected by recipient, Monthly cycle
			// and the Custom method. The empty commissions map means no alarm-sale entries are
			// added at this stage.
			invoice = generateInvoice(pi, leadRecipient, startDate, endDate, BILLING_CYCLE_OPTION_MONTHLY, BILLING_METHOD_CUSTOM, 0, null, new HashMap<Long, List<InvoiceEntry>>());
			// The invoice is saved and the session closed first, so the repricing below works on
			// the stored row reloaded by its new id in a fresh session.
			pi.save(invoice);
			pi.close();
			pi = new PersistenceInterface();
			invoice = DatabaseRoutines.getObjectById(pi, invoice.getId(), LeadRecipientInvoice.class);
			// Repricing replaces the invoice's entries with the period's installs and may add a
			// minimum-fee true-up modification.
			updatePorchPerSaleMinLeadFeeInvoicePricing(pi, invoice);
		} finally {
			if (pi != null) {
				pi.close();
			}
		}
	}

	private static void sendLeadRecipientInvoiceAlerts(List<LeadRecipientInvoice> invoices) {
		PersistenceInterface pi = null;
		try {
			pi = new PersistenceInterface();
			sendInvoiceAlerts(pi, invoices);
		} finally {
			if (pi != null) {
				pi.close();
			}
		}
	}

	private static void saveLeadRecipientInvoices(PersistenceInterface pi, List<LeadRecipientInvoice> invoices) {
		for (LeadRecipientInvoice invoice : invoices) {
			pi.save(invoice);
		}
	}

	private static boolean canProcessBilling(PersistenceInterface pi, LeadRecipient leadRecipient,
			String billingCycle, String billingMethod) {
		boolean canProcessBilling = false;
		DateTime today = new DateTime();
		// The run day comes from the current clock. Weekly is eligible only on Sunday and Monthly
		// only on the 1st, so any other day, or an unrecognised cycle, returns false without
		// querying.
		boolean isEligibleDay = (BILLING_CYCLE_OPTION_WEEKLY.equals(billingCycle) && today.getDayOfWeek() == DateTimeConstants.SUNDAY) ||
			(BILLING_CYCLE_OPTION_MONTHLY.equals(billingCycle) && today.getDayOfMonth() == 1);
		
		if (isEligibleDay && hasBillingMethodCampaign(pi, leadRecipient, billingCycle, billingMethod)){
			canProcessBilling = true;
		}

		return canProcessBilling;
	}

	private static boolean hasBillingMethodCampaign(PersistenceInterface pi, LeadRecipient leadRecipient,
		String billingCycle, String billingMethod) {
		// The SQL is built by concatenating the recipient id, cycle and method, so the values must
		// match the stored column text exactly.
		String query = "select count(id) from leadrecipientcampaign where leadrecipient=" + leadRecipient.getId() +
			" and billingcycle='" + billingCycle + "' and billingmethod='" + billingMethod + "'";
		// The cast expects the native count(id) result to come back as a BigInteger; any count
		// above zero counts as having a campaign.
		Integer numCampaigns = ((BigInteger) pi.getSession().createSQLQuery(query).list().get(0)).intValue();
		return numCampaigns > 0;
	}

	private static List<Disposition> getChargebackDispositions() {
		// The chargeback set is the invalid dispositions plus Email_Opt_Out, so an opt-out can be
		// credited even though generateInvoice still bills it.
		List<LeadCallEvent.Disposition> chargebackDispositions = LeadUtility.getInvalidDispositions();
		chargebackDispositions.add(Disposition.Email_Opt_Out);
		return chargebackDispositions;
	}

	/**
	 * Collects credits for leads that were sent before this period but changed to a chargeback
	 * disposition during it. A lead is credited only if it is still in such a disposition, passes
	 * the validity check, was not already credited on another recent invoice, and was found
	 * charged on an invoice within a month of being sent. The credit equals the price charged
	 * then.
	 */
	private static void handleLeadCredits(PersistenceInterface pi,
			Map<Long, Float> leadsCredited, LeadRecipient leadRecipient,
			Date startDate, Date endDate, long currentInvoiceId) {
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
		constraints.add(new SearchCriteria("lead", "lead", SearchCriteria.searchTypes.ALIAS));
		constraints.add(new SearchCriteria("leadRecipientCampaign", "leadRecipientCampaign", SearchCriteria.searchTypes.ALIAS));
		constraints.add(new SearchCriteria("leadRecipientCampaign.leadRecipient", "leadRecipient", SearchCriteria.searchTypes.ALIAS));
		constraints.add(new SearchCriteria("lead.fieldChangeEvents", "fieldChangeEvent", SearchCriteria.searchTypes.ALIAS));
		constraints.add(new SearchCriteria("leadRecipient.id", leadRecipient.getId(), SearchCriteria.searchTypes.EQUALITY));
		constraints.add(new SearchCriteria("fieldChangeEvent.fieldName", "disposition", SearchCriteria.searchTypes.EQUALITY));
		// The disposition must have changed to a chargeback value in a field-change event, and the
		// lead's current disposition must also be one. A lead that changed and then changed back
		// is not credited.
		constraints.add(new SearchCriteria("fieldChangeEvent.newValue", Disposition.getDispositionString(getChargebackDispositions()), SearchCriteria.searchTypes.IN));
		constraints.add(new SearchCriteria("lead.disposition", getChargebackDispositions(), SearchCriteria.searchTypes.IN));
		// leadSent must fall between a fixed early cutoff and the start of this period, so leads
		// sent within the period itself are never credited here.
		constraints.add(new SearchCriteria("leadSent", FormatUtility.getDateFromField("1/1/2010"), startDate, SearchCriteria.searchTypes.DATE));
		// Only field-change events dated inside the invoice period qualify, so each disposition
		// change is considered in the period in which it happened.
		constraints.add(new SearchCriteria("fieldChangeEvent.changeDate", startDate, endDate, SearchCriteria.searchTypes.DATE));
		List<CampaignAssignment> invalidCampaignAssignments = pi.searchClassByCriteria(CampaignAssignment.class, constraints);
		List<LeadRecipientInvoice> invoices;
		for (CampaignAssignment invalidCampaignAssignment : invalidCampaignAssignments) {
			// -1 marks that no earlier charge has been found. A lead billed at 0 from prepaid
			// balance still yields a credit of 0, because the later test is >= 0.
			float amountToCredit = -1.0f;
			Lead invalidLead = invalidCampaignAssignment.getLead();
			// Opt-outs qualify directly; other chargebacks must satisfy
			// LeadUtility.isValidlyInvalid with 90 as its argument.
			boolean isInvalid = Disposition.Email_Opt_Out.equals(invalidLead.getDisposition()) || LeadUtility.isValidlyInvalid(invalidLead, 90);

			// Check if credit for lead already happened on a prior invoice.
			if (isInvalid) {
				constraints = new ArrayList<SearchCriteria>();
				constraints.add(new SearchCriteria("leadRecipient", "leadRecipient", SearchCriteria.searchTypes.ALIAS));
				constraints.add(new SearchCriteria("leadRecipient.id", leadRecipient.getId(), SearchCriteria.searchTypes.EQUALITY));
				// The prior-credit search looks at invoices whose endDate is between one month
				// after leadSent and now, excluding the invoice being rebuilt. Example: a lead
				// sent on the 10th is checked against invoices ending from the 10th of the next
				// month onward.
				constraints.add(new SearchCriteria("endDate", new DateTime(invalidCampaignAssignment.getLeadSent()).plusMonths(1).toDate(), new Date(), SearchCriteria.searchTypes.DATE));
				constraints.add(new SearchCriteria("id", currentInvoiceId, SearchCriteria.searchTypes.INEQUALITY));
				invoices = pi.searchClassByCriteria(LeadRecipientInvoice.class, constraints);
				for (LeadRecipientInvoice invoice : invoices) {
					if (invoice.getLeadsCredited().containsKey(invalidLead.getId())) {
						log.info("Lead " + invalidLead.getId() + " credited in prior invoice from " + FormatUtility.getDateString(invoice.getStartDate()));
						isInvalid = false;
						break;
					}
				}
			}

			// Find price paid in initial charge
			if (isInvalid) {
				constraints = new ArrayList<SearchCriteria>();
				constraints.add(new SearchCriteria("leadRecipient", "leadRecipient", SearchCriteria.searchTypes.ALIAS));
				constraints.add(new SearchCriteria("leadRecipient.id", leadRecipient.getId(), SearchCriteria.searchTypes.EQUALITY));
				// The original charge is searched on invoices ending within one month after
				// leadSent. The first invoice found with the lead in leadsBilled supplies the
				// amount.
				constraints.add(new SearchCriteria("endDate", invalidCampaignAssignment.getLeadSent(), new DateTime(invalidCampaignAssignment.getLeadSent()).plusMonths(1).toDate(), SearchCriteria.searchTypes.DATE));

				invoices = pi.searchClassByCriteria(LeadRecipientInvoice.class, constraints);
				for (LeadRecipientInvoice invoice : invoices) {
					if (invoice.getLeadsBilled().containsKey(invalidLead.getId())) {
						amountToCredit = invoice.getLeadsBilled().get(invalidLead.getId());
						log.info("Lead " + invalidLead.getId() + " charged in prior invoice from " + FormatUtility.getDateString(invoice.getStartDate()) + " is being credited for " + amountToCredit);
						break;
					}
				}
			}
			if (amountToCredit >= 0) {
				leadsCredited.put(invalidLead.getId(), amountToCredit);
			} else if (isInvalid) {
				log.info("Lead " + invalidLead.getId() + " was not charged in prior invoice and is not being credited ");
			}
		}
	}

	private static void handleLeadsProgramsBilledToLeadRecipient(
			PersistenceInterface pi, Map<Long, Float> leadsBilled,
			LeadRecipient leadRecipient, Date startDate, Date endDate) {
		// Leads from leads programs whose billing recipient is this recipient are billed at the
		// recipient's costToCompany. generateInvoice runs this before its campaign loop, so a lead
		// that also appears in a campaign assignment ends up at the campaign price.
		List<LeadsProgram> leadsPrograms = DatabaseRoutines.getLeadsProgramsByBillLeadRecipient(pi, leadRecipient.getId());
		List<Long> leadIds;
		for (LeadsProgram leadsProgram : leadsPrograms) {
			leadIds = DatabaseRoutines.getLeadsProperties(pi, leadsProgram.getId(), FormatUtility.getDateString(startDate),
				FormatUtility.getDateString(endDate), Lead.class);
			for (Long leadId : leadIds) {
				leadsBilled.put(leadId, leadRecipient.getCostToCompany());
			}
		}
	}

	private static float getModifierTotal(Map<String, Float> modifiers) {
		float modifierTotal = 0.0f;
		for (Entry<String, Float> entry : modifiers.entrySet()) {
			modifierTotal += entry.getValue();
		}
		// The sum is rounded to two decimals by formatting and reparsing. Example: 5.0 and -2.0
		// give 3.0; an empty map gives 0.
		return Float.parseFloat(FormatUtility.formatPrice(modifierTotal, 2, false));
	}

	public static LeadRecipientInvoice generateInvoice(PersistenceInterface pi,
		LeadRecipient leadRecipient, String billingCycle, String billingMethod,
		long currentInvoiceId) {
		Date[] dates = getDateRange(billingCycle);
		// Alarm-sale commissions are gathered only for the Per Lead method; per-sale invoices get
		// their sale entries later, from updateSalesOnPerSaleMinLeadFeeInvoices.
		Map<Long, List<InvoiceEntry>> alarmCommissionsByRecipient = BILLING_METHOD_OPTION_PER_LEAD.equals(billingMethod) ?
			getAlarmSaleCommissions(pi, dates[0], dates[1], currentInvoiceId) : new HashMap<Long, List<InvoiceEntry>>();
		return generateInvoice(pi, leadRecipient, dates[0], dates[1], billingCycle, billingMethod, currentInvoiceId,
			null, alarmCommissionsByRecipient);
	}

	private static Date[] getDateRange(String billingCycle) {
		Date[] dates = new Date[2];
		if (BILLING_CYCLE_OPTION_WEEKLY.equals(billingCycle)) {
			// Weekly covers the seven days ending yesterday. Run on a Sunday, the start is the
			// previous Sunday at the beginning of the day, and the end is Saturday at the end of
			// the day.
			dates[0] = FormatUtility.adjustDateBeginningOfDay(new DateTime().minusWeeks(1).toDate());
			dates[1] = FormatUtility.adjustDateEndOfDay(new DateTime(dates[0]).plusWeeks(1).minusMillis(1).toDate());
		} else if (BILLING_CYCLE_OPTION_MONTHLY.equals(billingCycle)) {
			// Monthly covers the whole previous calendar month. Run on the 1st, the start is the
			// 1st of last month and the end is the end of that month's last day. An unknown cycle
			// leaves both dates null.
			dates[0] = FormatUtility.adjustDateBeginningOfMonth(new DateTime().minusMonths(1).toDate());
			dates[1] = FormatUtility.adjustDateEndOfDay(new DateTime(dates[0]).plusMonths(1).minusSeconds(1).toDate());
		}
		return dates;
	}

	private static List<SalesCommission> copySalesCommissions(LeadRecipientCampaign campaign, List<SalesCommission> salesCommissions) {
		List<SalesCommission> copy = new ArrayList<SalesCommission>();
		for(SalesCommission salesCommission : salesCommissions) {
			// Each copy carries this campaign's id, so getSalesCommissionsMap can later regroup
			// the invoice's own tiers by campaign without reading the campaign again.
			copy.add(new SalesCommission(campaign.getId(), salesCommission));
		}
		return copy;
	}

	public static LeadRecipientInvoice generateInvoice(PersistenceInterface pi,
			LeadRecipient leadRecipient, Date startDate, Date endDate,
			String billingCycle, String billingMethod, long currentInvoiceId,
			List<LeadRecipientCampaign> currentInvoiceCampaigns, Map<Long, List<InvoiceEntry>> alarmCommissionsByRecipient) {
		LeadRecipientInvoice invoice = new LeadRecipientInvoice();
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
		List<Disposition> invalidDispositions = LeadUtility.getInvalidDispositions();
		// The prepaid balance is used up one valid lead at a time. Example: a balance of 2 and 3
		// valid leads bills the first two at 0 and the third at full price, leaving 0 remaining
		// and 2 used.
		int prepaidItemBalance = leadRecipient.getPrepaidBalance();
		int prepaidItemsUsed = 0;
		Integer minTerms = null;
		boolean paymentNotices = false;
		constraints.add(new SearchCriteria("leadRecipientCampaign", "leadRecipientCampaign", SearchCriteria.searchTypes.ALIAS));
		// With given campaigns only those are searched; otherwise campaigns are selected by recipient, cycle and method.
		if (currentInvoiceCampaigns != null) {
			constraints.add(new SearchCriteria("leadRecipientCampaign", currentInvoiceCampaigns, SearchCriteria.searchTypes.IN));
		} else {
			constraints.add(new SearchCriteria("leadRecipientCampaign.leadRecipient", leadRecipient, SearchCriteria.searchTypes.EQUALITY));
			constraints.add(new SearchCriteria("leadRecipientCampaign.billingCycle", billingCycle, SearchCriteria.searchTypes.EQUALITY));
			constraints.add(new SearchCriteria("leadRecipientCampaign.billingMethod", billingMethod, SearchCriteria.searchTypes.EQUALITY));
		}
		// Only campaign assignments whose lead was sent inside the invoice period are billed.
		constraints.add(new SearchCriteria("leadSent", startDate, endDate, SearchCriteria.searchTypes.DATE));
		List<CampaignAssignment> campaignAssignments = pi.searchClassByCriteria(CampaignAssignment.class, constraints);
		// Leads-program billing and credits are filled first; the campaign loop below then
		// overwrites any leadsBilled entry with the same lead id.
		handleLeadsProgramsBilledToLeadRecipient(pi, invoice.getLeadsBilled(), leadRecipient, startDate, endDate);
		handleLeadCredits(pi, invoice.getLeadsCredited(), leadRecipient, startDate, endDate, currentInvoiceId);
		invoice.setEndDate(endDate);
		invoice.setLeadRecipient(leadRecipient);
		invoice.setStartDate(startDate);
		invoice.setBillingCycle(billingCycle);
		invoice.setBillingMethod(billingMethod);
		for (CampaignAssignment campaignAssignment : campaignAssignments) {
			LeadRecipientCampaign campaign = campaignAssignment.getLeadRecipientCampaign();
			// The price per lead is the campaign cost plus that assignment's modifiers. Example: a
			// cost of 30 with modifiers 5 and -2 gives 33.
			float costPerLead = campaign.getCostToCompany() + getModifierTotal(campaignAssignment.getModifiers());
			Lead lead = campaignAssignment.getLead();
			// Campaign-level data is taken once per campaign: its sales commission tiers are
			// copied, termsInDays keeps the smallest non-null value, and paymentNotices becomes
			// true if any campaign has it set.
			if (!invoice.getCampaignsBilled().contains(campaign)) {
				invoice.getCampaignsBilled().add(campaign);
				if (campaign.getSalesCommissions().size() > 0) {
					invoice.getSalesCommissions().addAll(copySalesCommissions(campaign, campaign.getSalesCommissions()));
				}
				if (campaign.getTermsInDays() != null && (minTerms == null || minTerms > campaign.getTermsInDays())) {
					minTerms = campaign.getTermsInDays();
				}
				paymentNotices = paymentNotices || campaign.isPaymentNotices();
			}
			// Leads with an invalid disposition are not added to leadsBilled at all, so they
			// neither consume prepaid balance nor earn a no-email discount.
			if (invalidDispositions.contains(lead.getDisposition())) {
				log.info("Lead for property " + lead.getProperty().getId() + " has invalid disposition of " +
					lead.getDisposition() + ".  Not charging " + leadRecipient.getCompany());
			} else {
				if (prepaidItemBalance > 0) {
					log.info("Lead for property " + lead.getProperty().getId() + " has valid disposition of " +
						lead.getDisposition() + ".  Prepaid Balance of " + prepaidItemBalance + " remains.  Not charging " +
						leadRecipient.getCompany() + " for lead");
					invoice.getLeadsBilled().put(lead.getId(), 0.0f);
					prepaidItemBalance--;
					prepaidItemsUsed++;
				} else {
					log.info("Lead for property " + lead.getProperty().getId() + " has valid disposition of " +
							lead.getDisposition() + ".  Charging " + leadRecipient.getCompany() + " $" + costPerLead + " per lead");
					invoice.getLeadsBilled().put(lead.getId(), costPerLead);
					// The no-email discount is added once per full-price lead whose property has
					// no valid client email; prepaid leads never earn it.
					if (leadRecipient.getNoEmailDiscount() > 0 && !ValidationUtility.isValidEmail(campaignAssignment.getLead().getProperty().getClientEmails())) {
						invoice.setNoEmailDiscount(invoice.getNoEmailDiscount() + leadRecipient.getNoEmailDiscount());
					}
				}
			}
		}
		// The lookup uses the recipient id because getAlarmSaleCommissions keys its map by the
		// lrc.leadrecipient column.
		if (alarmCommissionsByRecipient.containsKey(leadRecipient.getId())) {
			invoice.getInvoiceEntries().addAll(alarmCommissionsByRecipient.get(leadRecipient.getId()));
		}
		invoice.setTermsInDays(minTerms);
		invoice.setPaymentNotices(paymentNotices);
		invoice.setPrepaidRemaining(prepaidItemBalance);
		invoice.setPrepaidUsed(prepaidItemsUsed);
		// The prepaid balance left over is written back onto the recipient entity passed in;
		// whoever saves or discards that entity decides whether the usage persists.
		leadRecipient.setPrepaidBalance(prepaidItemBalance);
		return invoice;
	}

	public static float getInvoiceTotal(LeadRecipientInvoice invoice) {
		// The total is billed leads minus credited leads, plus modifications and entry costs,
		// minus the no-email discount, rounded to two decimals. Example: billed 25 and 30,
		// credited 25, a modification of 10, entries of 100 and a discount of 5 give 135.
		float total = 0.0f;
		for (Entry<Long, Float> entry : invoice.getLeadsBilled().entrySet()) {
			total += entry.getValue();
		}
		for (Entry<Long, Float> entry : invoice.getLeadsCredited().entrySet()) {
			total -= entry.getValue();
		}
		for (Entry<String, Float> modification : invoice.getModifications().entrySet()) {
			total += modification.getValue();
		}
		for (InvoiceEntry entry : invoice.getInvoiceEntries()) {
			total += entry.getCost();
		}
		total -= invoice.getNoEmailDiscount();
		
		return Float.parseFloat(FormatUtility.formatPrice(total, 2, false));
	}


	public static void recalculateInvoice(PersistenceInterface pi, LeadRecipientInvoice invoice) {
		LeadRecipient leadRecipient = invoice.getLeadRecipient();
		LeadRecipientInvoice newInvoice = null;
		// The prepaid items this invoice used are returned to the recipient before regeneration,
		// so the rebuild can use them again instead of counting them twice.
		Map<Long, List<InvoiceEntry>> alarmCommissionsByRecipient = BILLING_METHOD_OPTION_PER_LEAD.equals(invoice.getBillingMethod()) ?
			getAlarmSaleCommissions(pi, invoice.getStartDate(), invoice.getEndDate(), invoice.getId()) : new HashMap<Long, List<InvoiceEntry>>();
		// Return the old prepaid balance for usage in refresh
		leadRecipient.setPrepaidBalance(leadRecipient.getPrepaidBalance() + invoice.getPrepaidUsed());

		// The rebuild keeps the same dates, cycle and method, is limited to the campaigns already
		// billed, and passes this invoice's id so its own credits and entries are not treated as
		// prior ones.
		newInvoice = LeadRecipientInvoiceUtility.generateInvoice(pi, invoice.getLeadRecipient(), invoice.getStartDate(),
			invoice.getEndDate(), invoice.getBillingCycle(), invoice.getBillingMethod(), invoice.getId(), invoice.getCampaignsBilled(),
			alarmCommissionsByRecipient);
		// Only leads billed, leads credited, prepaid counts and the no-email discount are
		// replaced. Entries, modifications, terms and commissions on the stored invoice are left
		// as they were.
		invoice.getLeadsBilled().clear();
		invoice.getLeadsCredited().clear();
		invoice.getLeadsBilled().putAll(newInvoice.getLeadsBilled());
		invoice.getLeadsCredited().putAll(newInvoice.getLeadsCredited());
		invoice.setPrepaidRemaining(newInvoice.getPrepaidRemaining());
		invoice.setPrepaidUsed(newInvoice.getPrepaidUsed());
		invoice.setNoEmailDiscount(newInvoice.getNoEmailDiscount());
	}

	public static void sendInvoiceAlert(String subjectPrefix,
			String html, List<String> recipients, List<String> ccs, List<LeadRecipientInvoice> invoices) {
		// The servlet base address comes from the app.url system property, with a default when it
		// is not set.
		String localAddress = System.getProperty("app.url", "http://billing.example");
		String company = null;
		List<byte[]> invoicePdfs = new ArrayList<byte[]>();
		List<String> fileNames = new ArrayList<String>();
		Date maxStartDate = null;
		int i = 1;

		for (LeadRecipientInvoice invoice : invoices) {
			ITextRenderer renderer = new ITextRenderer();
			// The same invoice URL is used twice: its HTML is appended to the email body, and
			// ITextRenderer renders it into the PDF attachment.
			String servletAddress = localAddress + GetPdf.INVOICE_SERVLET + "?" + ViewInvoice.INVOICE_ID + "=" +
				invoice.getId() + "&key=YOUR_INVOICE_ACCESS_KEY";
			ByteArrayOutputStream baos;

			baos = new ByteArrayOutputStream();
			html += HttpUtil.getWebPage(servletAddress);
			html += "<br/><br/>";
			company = invoice.getLeadRecipient().getCompany();
			log.info("Getting invoice from " + servletAddress);
			renderer.setDocument(servletAddress);
			renderer.layout();
			// A DocumentException is only logged; whatever bytes were written to the stream are
			// still attached.
			try {
				renderer.createPDF(baos);
			} catch (DocumentException e) {
				log.error(e, e);
			}
			invoicePdfs.add(baos.toByteArray());
			// File names combine a fixed prefix, a running index starting at 1, and the invoice
			// start's month-year string with spaces removed, so several invoices in one email get
			// distinct names.
			fileNames.add("AcmeLeadsInvoice" + i + FormatUtility.getMonthYearString(invoice.getStartDate()).replace(" ", "") + ".pdf");
			i++;
			// The subject uses the latest start date among the invoices and the company of the
			// last invoice in the list.
			if (maxStartDate == null || maxStartDate.before(invoice.getStartDate())) {
				maxStartDate = invoice.getStartDate();
			}
		}
		// The SMTP host and port come from system properties, with defaults when they are not set.
		boolean sent = SendEmail.sendHtmlEmailWithAttachments(
			System.getProperty("smtp.host", "smtp.mandrillapp.com"), "billing.sender@mail.example", SendEmail.MANDRILL_EMAIL_PASSWORD, System.getProperty("smtp.port", "587"),
			"billing.contact@mail.example", "info@mail.example", recipients, ccs, subjectPrefix + company + ": " +
			FormatUtility.getMonthYearString(maxStartDate), html, invoicePdfs, fileNames);
		// A failed send is retried once after five seconds; the result of the retry is not
		// checked.
		if (!sent) {
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				log.error(e, e);
			}
			SendEmail.sendHtmlEmailWithAttachments(
				System.getProperty("smtp.host", "smtp.mandrillapp.com"), "billing.sender@mail.example", SendEmail.MANDRILL_EMAIL_PASSWORD, System.getProperty("smtp.port", "587"),
				"billing.contact@mail.example", "info@mail.example", recipients, ccs, subjectPrefix + company +": " +
				FormatUtility.getMonthYearString(maxStartDate), html, invoicePdfs, fileNames);
		}
	}

	public static void sendInvoiceAlerts(PersistenceInterface pi, List<LeadRecipientInvoice> invoices) {
		Map<String, List<LeadRecipientInvoice>> groupedInvoices = null;
		List<String> ccs = new ArrayList<String>();
		// Invoices with payment notices are removed from the caller's list itself. i-- makes the
		// next iteration revisit the same index, which now holds the following element. Example:
		// with [A(notice), B], A is removed at index 0 and B is checked at index 0.
		for (int i = 0; i < invoices.size(); i++) {
			LeadRecipientInvoice invoice = invoices.get(i);
			if (invoice.isPaymentNotices()) {
				invoices.remove(i--);
			} else {
				// The remaining invoices are reattached to this session with update, since they
				// were saved in a session that has since closed.
				pi.update(invoice);
			}
		}
		// Invoices whose recipient has no billing email fall out of the grouping and are not
		// emailed.
		groupedInvoices = groupInvoices(invoices);
		ccs.add("billing.contact@mail.example");
		ccs.add("billing.sender@mail.example");

		// Each billing address gets one email carrying all of its invoices as attachments, with
		// the billing CC list.
		for (Entry<String, List<LeadRecipientInvoice>> entry : groupedInvoices.entrySet()) {
			String html = getInvoiceEmailMessage();
			List<String> recipients = SendEmail.getEmailList(entry.getKey());
			sendInvoiceAlert("Acme Alarm Leads Invoice for ", html, recipients, ccs, entry.getValue());
		}
	}

	private static String getInvoiceEmailMessage() {
		return "Hello,<br/><br/>Below is a copy of your current invoice.  " +
			"Payment will be handled as outlined in the alarm agreement." +
			"<br/><br/>If you have questions or need anything further please let us know." +
			"<br/><br/>Thank you for your continued business and have a great day." +
			"<br/><br/>Pat Example<br/>Acme Home Services<br/>555.555.0100 Local Phone" +
			"<br/><br/>";
	}

	/**
	 * The receipt body is sent by runPayment after a successful charge, with the paid invoice
	 * rendered below it.
	 */
	public static String getReceiptEmailMessage(long invoiceId) {
		return "Hello,<br/><br/>A Payment has been processed for invoice " + invoiceId + ". " +
			"Below is a copy of your receipt." +
			"<br/><br/>If you have questions or need anything further please let us know." +
			"<br/><br/>Thank you for your continued business and have a great day." +
			"<br/><br/>Pat Example<br/>Acme Home Services<br/>555.555.0100 Local Phone" +
			"<br/><br/>";
	}

	private static Map<String, List<LeadRecipientInvoice>> groupInvoices(List<LeadRecipientInvoice> invoices) {
		Map<String, List<LeadRecipientInvoice>> groupedInvoices = new HashMap<String, List<LeadRecipientInvoice>>();
		LeadRecipient leadRecipient;
		for (LeadRecipientInvoice invoice : invoices) {
			leadRecipient = invoice.getLeadRecipient();
			// Only null billing emails are skipped. Grouping uses the exact string, so an empty or
			// differently formatted address forms its own group, and the HashMap gives no fixed
			// group order.
			if (leadRecipient.getBillingEmail() != null) {
				if (!groupedInvoices.containsKey(leadRecipient.getBillingEmail())) {
					groupedInvoices.put(leadRecipient.getBillingEmail(), new ArrayList<LeadRecipientInvoice>());
				}
				groupedInvoices.get(leadRecipient.getBillingEmail()).add(invoice);
			}
		}
		return groupedInvoices;
	}

	private static void runPayment(PersistenceInterface pi, LeadRecipient leadRecipient, LeadRecipientInvoice invoice,
			String cimPaymentId, float amountToCharge) {
		// The charge is made against the recipient's CIM id and the given payment profile, for the
		// exact amount passed in.
		ANetApiResponse response = InvoiceUtility.chargeCustomerAccount(pi, leadRecipient.getCimId(), cimPaymentId, amountToCharge);
		// An OK result code is treated as approved, and the response is then cast to
		// CreateCustomerProfileTransactionResponse.
		if (response != null && MessageTypeEnum.OK.equals(response.getMessages().getResultCode())) {
			CreateCustomerProfileTransactionResponse transactionResponse = (CreateCustomerProfileTransactionResponse) response;
			// The direct response is a comma-delimited string that AIMTransactionResponse parses
			// for the transaction id, masked account number and card type.
			AIMTransactionResponse aimResponse = new AIMTransactionResponse(transactionResponse.getDirectResponse(), ",");
			List<LeadRecipientInvoice> invoices = new ArrayList<LeadRecipientInvoice>();
			String html = LeadRecipientInvoiceUtility.getReceiptEmailMessage(invoice.getId());
			String transactionId = aimResponse.getTransactionId();
			// The receipt goes to the billing email when it is non-blank; otherwise it goes to the
			// recipient's getLeadRecipients value, split by SendEmail.getEmailList.
			String recipient = leadRecipient.getBillingEmail() != null && leadRecipient.getBillingEmail().trim().length() > 0 ?
				leadRecipient.getBillingEmail() : leadRecipient.getLeadRecipients();
			List<String> ccs = new ArrayList<String>();
			Transaction transaction = new Transaction();
			transaction.setAmount(amountToCharge);
			transaction.setTransactionId(transactionId);
			transaction.setTransactionDate(new Date());
			// Removing the X mask characters keeps only the visible digits of the card number.
			transaction.setCardNumber(aimResponse.getAccountNumber().replace("X", ""));
			transaction.setCardType(aimResponse.getCardType());
			transaction.setPaymentProfileId(cimPaymentId);
			transaction.setPaymentType("Credit Card");
			transaction.setStatus("Approved");
			transaction.setCurrency("USD");
			transaction.setExchangeRate(1.0f);
			invoice.addTransaction(transaction);
			invoice.setReviewed(true);
			invoice.setCimPaymentProfileId(cimPaymentId);
			// Clear out scheduled payments
			LeadRecipientInvoiceUtility.deleteScheduledPayments(pi, invoice);
			// Commit the payment before sending the receipt.
			pi.getSession().flush();
			pi.getSession().getTransaction().commit();
			// A new transaction is opened straight after the commit so the caller's session still
			// has an active transaction for its own later work.
			pi.getSession().beginTransaction();
			invoices.add(invoice);
			ccs.add("billing.contact@mail.example");
			ccs.add("billing.sender@mail.example");
			LeadRecipientInvoiceUtility.sendInvoiceAlert("Acme Alarm Leads Receipt for ", html,
				SendEmail.getEmailList(recipient), ccs, invoices);

		} else if (response != null) {
			String errorCode = response.getMessages().getMessage().get(0).getCode();
			String errorText = response.getMessages().getMessage().get(0).getText();
			log.warn("Error processing payment.  Id:" + errorCode);
			log.warn("Error processing payment.  Text:" + errorText);

			// Only the exact expired-card message text maps to EXPIRED; every other gateway error
			// becomes DECLINED. A null response becomes ERROR.
			if ("The credit card has expired.".equals(errorText)) {
				invoice.setInvoiceState(InvoiceState.EXPIRED);
			} else {
				invoice.setInvoiceState(InvoiceState.DECLINED);
			}
		} else {
			log.error("No response returned from payment gateway when processing invoice payments");
			invoice.setInvoiceState(InvoiceState.ERROR);
		}
	}

	public static void processInvoice(PersistenceInterface pi, LeadRecipientInvoice invoice) {
		LeadRecipient leadRecipient = invoice.getLeadRecipient();
		String cimPaymentId = leadRecipient.getDefaultPaymentProfileId();
		float total = getInvoiceTotal(invoice);
		// Only the unpaid difference is charged. Example: a total of 135 with 100 already billed
		// charges 35.
		float amountToCharge = total - invoice.getAmountBilled();
		log.info("Processing Lead Recipient Invoice " + invoice.getId());
		// A difference of exactly zero closes the invoice as reviewed, and a negative one is only
		// flagged. Without a default payment profile the state is NO_CARD and no charge is tried.
		if (amountToCharge == 0) {
			invoice.setInvoiceState(InvoiceState.REVIEWED);
			invoice.setReviewed(true);
		} else if (amountToCharge < 0) {
			invoice.setInvoiceState(InvoiceState.NEGATIVE_BALANCE);
		} else if (cimPaymentId == null) {
			invoice.setInvoiceState(InvoiceState.NO_CARD);
		} else {
			runPayment(pi, leadRecipient, invoice, cimPaymentId, amountToCharge);
		}
	}


	public static Map<Long, List<InvoiceEntry>> getAlarmSaleCommissions(PersistenceInterface pi,
		Date startDate, Date endDate, long currentInvoiceId) {
		Map<Long, List<InvoiceEntry>> alarmSaleCommissions = new HashMap<Long, List<InvoiceEntry>>();
		String startDateString = FormatUtility.getDateTimeSQLString(startDate);
		String endDateString = FormatUtility.getDateTimeSQLString(endDate);
		// Selects campaign assignments whose lead is currently Sold_Installed (stored as the enum
		// ordinal) and had a field change to the Sold_Installed name within the period. The
		// campaign must use Per Lead with a non-zero salecommission, and no other invoice of the
		// same recipient may already hold an entry with that assignment id as clazzid.
		String query = "select distinct(ca.id), lrc.leadrecipient, prop.firstname, prop.lastname, prop.street, " +
			"prop.city, prop.state, prod.disposition, fc.changedate, cast (lrc.salecommission as float) from products prod " +
			"inner join campaignassignment ca on prod.id=ca.lead_id " +
			"inner join products_fieldchangevents pfc on prod.id=pfc.products_id " +
			"inner join fieldchangevents fc on fc.id=pfc.fieldchangeevents_id " +
			"inner join leadrecipientcampaign lrc on ca.leadrecipientcampaign_id=lrc.id " +
			"inner join newproperties prop on prod.property=prop.id " +
			"where prod.disposition=" + Disposition.Sold_Installed.ordinal() + " and " +
			"fc.changedate between '" + startDateString + "' and '" + endDateString + "' and " +
			"fc.newvalue='" + Disposition.Sold_Installed + "' and " +
			"not exists (select 1 from leadrecipientinvoice lri " +
			"inner join leadrecipientinvoice_invoiceentry lrii on lri.id=lrii.leadrecipientinvoice_id " +
			"inner join invoiceentry ie on lrii.invoiceentries_id=ie.id " +
			"where lri.leadrecipient_id=lrc.leadrecipient and ie.clazzid=ca.id and lri.id!=" + currentInvoiceId + ") and " +
			"lrc.salecommission != 0 and " +
			"lrc.billingmethod='" + BILLING_METHOD_OPTION_PER_LEAD + "'";

		List<Object[]> results = pi.getSession().createSQLQuery(query).list();
		for (Object[] result : results) {
			InvoiceEntry invoiceEntry = new InvoiceEntry();
			// Column 0 is the campaign assignment id, used as the entry's clazzId and in the
			// not-exists check of later runs. Column 1 is lrc.leadrecipient, the map key that
			// generateInvoice looks up by recipient id.
			long campaignId = ((BigInteger) result[0]).longValue();
			long leadRecipientCampaignId = ((BigInteger) result[1]).longValue();
			// Column 9 is salecommission cast to float in SQL, which arrives as a Double and
			// becomes the entry cost.
			Double commission = (Double) result[9];
			String description = "Alarm Sale: " + result[2] + " " + result[3] + " - " + result[4] + " " + result[5] +
				", " + result[6];

			log.info("Found Lead Sale Commission: " + description + " - " + commission);
			// The clazz string is the class's toString() form; the not-exists clause uses the
			// clazzid column together with it.
			invoiceEntry.setClazz(CampaignAssignment.class.toString());
			invoiceEntry.setClazzId(campaignId);
			invoiceEntry.setCost(commission.floatValue());
			invoiceEntry.setDescription(description);
			if (!alarmSaleCommissions.containsKey(leadRecipientCampaignId)) {
				alarmSaleCommissions.put(leadRecipientCampaignId, new ArrayList<InvoiceEntry>());
			}
			alarmSaleCommissions.get(leadRecipientCampaignId).add(invoiceEntry);
		}
		return alarmSaleCommissions;
	}

	public static List<InvoiceEntry> getGoYoDTVCommissions(PersistenceInterface pi,
		Date startDate, Date endDate) {
		String startDateString = FormatUtility.getDateTimeSQLString(startDate);
		String endDateString = FormatUtility.getDateTimeSQLString(endDate);
		// Returns sales of the two products closed in the period, only for leads with exactly one
		// campaign assignment, ordered by street then last name. That order decides which DTV
		// sales pass the rate threshold.
		String query = "select p.id, prod.id as leadid, lps.id as productid, lrc.leadrecipient, " +
			"p.firstname, p.lastname, p.street, lrc.campaignname, lps.leadproduct_id from leadproductsales lps " +
			"inner join products_leadproductsales plps on lps.id=plps.purchaseditems_id " +
			"inner join products prod on prod.id=plps.products_id " +
			"inner join newproperties p on p.id=prod.property " +
			"inner join campaignassignment ca on ca.lead_id=prod.id " +
			"inner join leadrecipientcampaign lrc on ca.leadrecipientcampaign_id=lrc.id " +
			"where lps.leadproduct_id in (" + GOYO_DTV_PRODUCT + ", " + GOYO_ALARM_PRODUCT + ") and lps.closedate between '" +
			startDateString + "' and '" + endDateString + "' " +
			"and 1 = (select count(id) from campaignassignment where lead_id=prod.id) " +
			"order by p.street, p.lastname";
		List<Object[]> productInfos = pi.getSession().createSQLQuery(query).list();
		List<InvoiceEntry> invoiceEntries = new ArrayList<InvoiceEntry>();
		String description;
		int dtvSales = 0;
		for (Object[] productInfo: productInfos) {
			InvoiceEntry invoiceEntry;
			long propertyId = ((BigInteger) productInfo[0]).longValue();
			long productId = ((BigInteger) productInfo[1]).longValue();
			long leadProductId = ((Number) productInfo[8]).longValue();
			String firstName = (String) productInfo[4];
			String lastName = (String) productInfo[5];
			String street = (String) productInfo[6];
			String campaignName = (String) productInfo[7];
			// The rate is chosen before dtvSales is incremented, so each DTV sale is priced by the
			// number of DTV sales before it. Alarm sales never advance the count.
			float commission = getGoyoProductCommission(leadProductId, dtvSales);

			invoiceEntry = new InvoiceEntry();
			description = (GOYO_DTV_PRODUCT == leadProductId ? "DTV Sale: " : "Alarm Sale: ") + street + " - " + firstName + " " + lastName;
			dtvSales = GOYO_DTV_PRODUCT == leadProductId ? dtvSales + 1 : dtvSales;
			invoiceEntry.setClazz(LeadProductSale.class.toString());
			// clazzId is column 1, the lead's products row id, and clazz is LeadProductSale.
			invoiceEntry.setClazzId(productId);
			invoiceEntry.setCost(commission);
			invoiceEntry.setDescription(description);
			log.info("DTV Sale: " + street + " - " + firstName + " " + lastName + " - " + campaignName + " - " + propertyId);
			invoiceEntries.add(invoiceEntry);
		}
		return invoiceEntries;
	}

	private static float getGoyoProductCommission(long productId, int dtvSales) {
		float commission = 0.0f;
		// Alarm sales always get GOYO_ALARM_COMMISSION. Any other id gets a DTV rate: 135.90 while
		// dtvSales is below 127, and 270.80 from 127 on.
		if (GOYO_ALARM_PRODUCT == productId) {
			commission = GOYO_ALARM_COMMISSION;
		} else {
			commission = dtvSales >= GOYO_DTV_COMMISSION_THRESHOLD ? GOYO_DTV_COMMISSION_2 : GOYO_DTV_COMMISSION_1;
		}
		return commission;
	}

	public static void deleteScheduledPayments(PersistenceInterface pi, LeadRecipientInvoice invoice) {
		// Each scheduled payment is removed from the invoice's list and then deleted, so the
		// collection never still references a deleted row.
		while (invoice.getScheduledPayments().size() > 0) {
			pi.delete(invoice.getScheduledPayments().remove(0));
		}
	}

	public static boolean processRefund(PersistenceInterface pi, LeadRecipientInvoice invoice, Transaction transaction) {
		LeadRecipient leadRecipient = invoice.getLeadRecipient();
		String cimId = leadRecipient.getCimId();
		String login = PasswordManager.getInstance().getLogin("recalls", null);
		String transactionKey = PasswordManager.getInstance().getTransactionKey("recalls", null);
		ANetApiResponse response = null;
		// A transaction dated today is voided instead of refunded. Comparing the two dates at the
		// start of the day makes any earlier day refundable.
		boolean isRefundable = !FormatUtility.adjustDateBeginningOfDay(transaction.getTransactionDate()).equals(FormatUtility.adjustDateBeginningOfDay(new Date()));
		if (isRefundable) {
			log.info("Refunding transaction " + transaction.getId());
			response = InvoiceUtility.refundInvoice(
				transaction, login, transactionKey, cimId, "https://api.authorize.net/xml/v1/request.api");
		} else {
			log.info("Voiding invoice " + invoice.getId());
			response = InvoiceUtility.voidInvoice(login, transactionKey, cimId, invoice.getCimPaymentProfileId(),
				transaction.getTransactionId(), "https://api.authorize.net/xml/v1/request.api");
		}
		// Success needs a CreateCustomerProfileTransactionResponse with an OK result code. Any
		// other non-null response falls to the error branch, which logs its first message and
		// returns false.
		if (response != null && response instanceof CreateCustomerProfileTransactionResponse &&
			MessageTypeEnum.OK.equals(response.getMessages().getResultCode())) {
			CreateCustomerProfileTransactionResponse transactionResponse = (CreateCustomerProfileTransactionResponse) response;
			AIMTransactionResponse aimResponse = new AIMTransactionResponse(transactionResponse.getDirectResponse(), ",");
			// A reviewed invoice is reopened with a cleared state, so the refund or void leaves it
			// open for charging again.
			if (invoice.isReviewed()) {
				invoice.setReviewed(false);
				invoice.setInvoiceState(null);
			}
			// A refund adds a new transaction with the negated amount, linked from the original. A
			// void instead zeroes the original and recomputes amountBilled from the transactions.
			if (isRefundable) {
				Transaction refundTransaction = new Transaction();
				refundTransaction.setAmount(-1 * transaction.getAmount());
				refundTransaction.setCardNumber(transaction.getCardNumber());
				refundTransaction.setCardType(transaction.getCardType());
				refundTransaction.setPaymentProfileId(transaction.getPaymentProfileId());
				refundTransaction.setPaymentType(transaction.getPaymentType());
				refundTransaction.setStatus("Refund");
				refundTransaction.setTransactionDate(new Date());
				refundTransaction.setTransactionId(aimResponse.getTransactionId());
				transaction.setRefundTransaction(refundTransaction);
				invoice.addTransaction(refundTransaction);
			} else {
				transaction.setStatus("Voided");
				transaction.setAmount(0);
				invoice.setAmountBilled();
			}
			return true;
		} else if (response != null) {
			String errorCode = response.getMessages().getMessage().get(0).getCode();
			String errorText = response.getMessages().getMessage().get(0).getText();
			log.warn("Error refunding payment. " + invoice.getId() + " Id:" + errorCode);
			log.warn("Error refunding payment. " + invoice.getId() + " Text:" + errorText);
			return false;
		} else {
			log.error("No response returned from payment gateway when refunding invoice " + invoice.getId());
			return false;
		}
	}

	public static void updateSalesOnPerSaleMinLeadFeeInvoices() {
		PersistenceInterface pi = new PersistenceInterface();
		// The sales window is all of yesterday, from the beginning to the end of the day.
		Date startDate = FormatUtility.adjustDateBeginningOfDay(new DateTime().minusDays(1).toDate());
		String startDateString = FormatUtility.getDateTimeSQLString(startDate);
		String endDateString = FormatUtility.getDateTimeSQLString(FormatUtility.adjustDateEndOfDay(startDate));
		// Entries are added in this session. After it closes, the touched invoices are reloaded by
		// id in a second session for pricing.
		List<Long> invoicesTouched = updateSalesOnPerSaleMinLeadFeeInvoices(pi, startDateString, endDateString);
		pi.close();
		updatePerSaleMinLeadFeeInvoicesPricing(invoicesTouched);
	}

	public static void updatePerSaleMinLeadFeeInvoicesPricing(List<Long> invoiceIds) {
		PersistenceInterface pi = new PersistenceInterface();
		LeadRecipientInvoice invoice;
		for (Long invoiceId : invoiceIds) {
			invoice = DatabaseRoutines.getObjectById(pi, invoiceId, LeadRecipientInvoice.class);
			updatePerSaleMinLeadFeeInvoicesPricing(pi, invoice);
		}
		pi.close();
	}

	public static Map<Long, List<SalesCommission>> getSalesCommissionsMap(List<SalesCommission> salesCommissions) {
		Map<Long, List<SalesCommission>> commissionsMap = new HashMap<Long, List<SalesCommission>>();
		for (SalesCommission salesCommission : salesCommissions) {
			if (!commissionsMap.containsKey(salesCommission.getLeadRecipientCampaignId())) {
				commissionsMap.put(salesCommission.getLeadRecipientCampaignId(), new ArrayList<SalesCommission>());
			}
			commissionsMap.get(salesCommission.getLeadRecipientCampaignId()).add(salesCommission);
		}
		return commissionsMap;
	}

	private static void updatePerSaleMinLeadFeeInvoicesPricing(PersistenceInterface pi,
			LeadRecipientInvoice invoice) {
		Map<Long, List<SalesCommission>> salesCommissions = getSalesCommissionsMap(invoice.getSalesCommissions());
		// leadsTotal is the minimum lead fee, the sum of leadsBilled. It is compared with what the
		// sale entries would earn at the tiered commission rates.
		float leadsTotal = InvoiceUtility.getLongMapTotal(invoice.getLeadsBilled());
		float totalCommissions = getProjectedSalesCommissions(pi, salesCommissions, invoice.getInvoiceEntries());
		float invoiceTotal = 0.0f;

		// Whichever is larger wins. Example: 10 leads at 40 give 400 and 3 sales at 150 give 450,
		// so the leads are zeroed and the entries priced at 450 in total. After that leadsTotal is
		// 0, so any positive commission total keeps commission pricing on later calls.
		if (leadsTotal < totalCommissions) {
			log.info("Invoice " + invoice.getId() + " has Min Leads Cost " + leadsTotal + " < " +
				"Projected Commissions of " + totalCommissions + " Switching to Commission Pricing");
			setPerSaleMinLeadInvoiceToSalesPricing(pi, invoice, salesCommissions);
		} else {
			log.info("Invoice " + invoice.getId() + " has Min Leads Cost " + leadsTotal + " >= " +
				"Projected Commissions of " + totalCommissions);
		}
		// A reviewed invoice whose new total exceeds the amount billed is reopened, so
		// processInvoice can charge the difference.
		if (invoice.isReviewed()) {
			invoiceTotal = getInvoiceTotal(invoice);
			if (invoiceTotal > invoice.getAmountBilled()) {
				log.info("Invoice " + invoice.getId() + " total of " + invoiceTotal + " > amount paid of " + invoice.getAmountBilled() + ". Reopening");
				invoice.setReviewed(false);
			}
		}
	}

	private static void setPerSaleMinLeadInvoiceToSalesPricing(PersistenceInterface pi,
		LeadRecipientInvoice invoice, Map<Long, List<SalesCommission>> salesCommissions) {
		float commission;
		// Set leads to zero
		for (Entry<Long, Float> entry : invoice.getLeadsBilled().entrySet()) {
			// Lead prices are zeroed in place rather than removed, so the leads stay listed on the
			// invoice.
			entry.setValue(0.0f);
		}
		// The tier count is the entry's position in the whole entry list plus one, across all
		// campaigns, so entry order decides which tier each sale reaches.
		for (int i=0; i<invoice.getInvoiceEntries().size(); i++) {
			InvoiceEntry invoiceEntry = invoice.getInvoiceEntries().get(i);
			// Entries of clazz Lead are resolved through the lead's first campaign assignment; any
			// other clazzId is loaded as a CampaignAssignment id.
			Lead lead = invoiceEntry.getClazz().equals(Lead.class.toString()) ?
				DatabaseRoutines.getObjectById(pi, invoiceEntry.getClazzId(), Lead.class) : null;
			CampaignAssignment campaignAssignment = lead == null ? DatabaseRoutines.getObjectById(pi, invoiceEntry.getClazzId(), CampaignAssignment.class) :
				lead.getCampaignAssignments().get(0);
			long leadRecipientCampaignId = campaignAssignment.getLeadRecipientCampaign().getId();
			commission = getCommissionAmount(invoiceEntry.getId(), i+1, salesCommissions.get(leadRecipientCampaignId));
			invoiceEntry.setCost(commission);
		}
	}

	private static float getProjectedSalesCommissions(PersistenceInterface pi, Map<Long, List<SalesCommission>> salesCommissions, List<InvoiceEntry> invoiceEntries) {
		float totalCommission = 0.0f;
		float commission;
		// This uses the same position-based count as setPerSaleMinLeadInvoiceToSalesPricing, so
		// the projection equals what switching would charge.
		for (int i=0; i<invoiceEntries.size(); i++) {
			InvoiceEntry invoiceEntry = invoiceEntries.get(i);
			commission = getCommissionAmount(pi, invoiceEntry, i+1, salesCommissions);
			totalCommission += commission;
		}
		return totalCommission;
	}

	public static float getCommissionAmount(PersistenceInterface pi,
		InvoiceEntry invoiceEntry, int count, Map<Long, List<SalesCommission>> salesCommissions) {
		// The campaign is found from the entry: a Lead entry uses its first campaign assignment,
		// and any other entry is read as a CampaignAssignment id. That campaign id selects the
		// tier list.
		Lead lead = invoiceEntry.getClazz().equals(Lead.class.toString()) ?
			DatabaseRoutines.getObjectById(pi, invoiceEntry.getClazzId(), Lead.class) : null;
		CampaignAssignment campaignAssignment = lead == null ? DatabaseRoutines.getObjectById(pi, invoiceEntry.getClazzId(), CampaignAssignment.class) :
			lead.getCampaignAssignments().get(0);
		long leadRecipientCampaignId = campaignAssignment.getLeadRecipientCampaign().getId();
		return getCommissionAmount(invoiceEntry.getId(), count, salesCommissions.get(leadRecipientCampaignId));
	}

	private static float getCommissionAmount(long invoiceEntryId, int count, List<SalesCommission> salesCommissions) {
		float commission = 0.0f;
		boolean foundCommission = false;
		for (SalesCommission salesCommission : salesCommissions) {
			// Tiers are tried in list order and a later match overrides an earlier one. Example:
			// tiers 1–5 at 100 and from 6 at 150 give 100 for count 3 and 150 for count 7.
			if (salesCommission.getSalesFrom() == null && salesCommission.getSalesTo() == null) {
				commission = salesCommission.getAmount();
				foundCommission = true;
			} else if (salesCommission.getSalesFrom() != null && salesCommission.getSalesTo() == null &&
				count >= salesCommission.getSalesFrom()) {
				commission = salesCommission.getAmount();
				foundCommission = true;
			} else if (salesCommission.getSalesFrom() == null && salesCommission.getSalesTo() != null &&
				count <= salesCommission.getSalesTo()) {
				commission = salesCommission.getAmount();
				foundCommission = true;
			} else if (salesCommission.getSalesFrom() != null && count >= salesCommission.getSalesFrom() && count <= salesCommission.getSalesTo()){
				commission = salesCommission.getAmount();
				foundCommission = true;
			}
		}
		// When no tier matches, the commission is 0 and an error is logged.
		if (!foundCommission) {
			log.error("Could not determine sales commission amount for invoice entry " + invoiceEntryId);
		}
		return commission;
	}

	@SuppressWarnings("unchecked")
	private static List<Long> updateSalesOnPerSaleMinLeadFeeInvoices(PersistenceInterface pi, String startDateString,
		String endDateString) {
		// Selects (property, invoice) pairs for per-sale-min-lead-fee invoices that billed a lead
		// which became Sold_Installed in the window and is currently Sold_Installed. Leads already
		// used as any invoice entry's clazzid are excluded, so a sale is added only once across
		// all invoices.
		String query = "select distinct(prod.property), lri.id from products prod " +
			"inner join leadrecipientinvoice_leadsbilled ib on ib.mapkey=prod.id " +
			"inner join products_fieldchangevents pfc on prod.id=pfc.products_id " +
			"inner join fieldchangevents fc on fc.id=pfc.fieldchangeevents_id " +
			"inner join leadrecipientinvoice lri on lri.id=ib.leadrecipientinvoice_id " +
			"where lri.billingmethod='" + BILLING_METHOD_OPTION_PER_SALE_MIN_LEAD_FEE + "' and " +
			"prod.disposition=" + Disposition.Sold_Installed.ordinal() + " and " +
			"fc.changedate between '" + startDateString + "' and '" + endDateString + "' and " +
			"fc.newvalue='" + Disposition.Sold_Installed + "' and " +
			"prod.id not in (select clazzid from invoiceentry ie inner join leadrecipientinvoice_invoiceentry lriie on lriie.invoiceentries_id=ie.id)";
		List<Object[]> results = pi.getSession().createSQLQuery(query).list();
		return LeadRecipientInvoiceUtility.updateSalesOnPerSaleMinLeadFeeInvoices(pi, results);
	}

	private static List<Long> updateSalesOnPerSaleMinLeadFeeInvoices(PersistenceInterface pi, List<Object[]> results) {
		List<Long> invoicesTouched = new ArrayList<Long>();
		for (Object[] result : results) {
			long propertyId = ((BigInteger) result[0]).longValue();
			long invoiceId = ((BigInteger) result[1]).longValue();
			ResidentialProperty property = DatabaseRoutines.getObjectById(pi, propertyId,
				ResidentialProperty.class);
			LeadRecipientInvoice invoice = DatabaseRoutines.getObjectById(pi, invoiceId, LeadRecipientInvoice.class);
			InvoiceEntry invoiceEntry = new InvoiceEntry();
			String description = "Alarm Sale: " + property.getFirstName() + " " + property.getLastName() + " - " +
				property.getStreet() + " " + property.getCity() + ", " + property.getState();

			log.info("Found  Per Sale Min Lead Fee Commission: " + description);
			// The new entry has no cost. It is priced by updatePerSaleMinLeadFeeInvoicesPricing,
			// either through the projection or by switching to commission pricing.
			invoiceEntry.setClazz(Lead.class.toString());
			invoiceEntry.setClazzId(property.getLead().getId());
			invoiceEntry.setDescription(description);
			invoice.getInvoiceEntries().add(invoiceEntry);
			// Invoice ids are kept once each, in first-seen order, so each invoice is repriced
			// once even with several new sales.
			if (!invoicesTouched.contains(invoiceId)) {
				invoicesTouched.add(invoiceId);
			}
		}
		return invoicesTouched;
	}

	private static LeadRecipientInvoice generateADS1YrInstallInvoice() {
		// The weekly date range labels the invoice, which is built only on Sundays; on other days
		// the result is null.
		Date[] dates = getDateRange(BILLING_CYCLE_OPTION_WEEKLY);
		LeadRecipientInvoice invoice = null;
		// Only generate new ADS install invoice on Sunday.
		if (new DateTime().getDayOfWeek() == DateTimeConstants.SUNDAY) {
			invoice = generateADS1YrInstallInvoice(dates[0], dates[1]);
		}
		return invoice;
	}

	private static LeadRecipientInvoice generateADS1YrInstallInvoice(Date startDate, Date endDate) {
		// Properties are read through the "directprotect" unit, and the recipient and invoice
		// history through "recalls"; both are closed before returning.
		PersistenceInterface dpPi = new PersistenceInterface("directprotect");
		PersistenceInterface pi = new PersistenceInterface("recalls");
		LeadRecipient leadRecipient = DatabaseRoutines.getObjectById(pi, 7248203L, LeadRecipient.class);
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
		LeadRecipientInvoice invoice = new LeadRecipientInvoice();
		constraints.add(new SearchCriteria("newLeadsProgram", "leadsProgram", SearchCriteria.searchTypes.ALIAS));
		constraints.add(new SearchCriteria("products", "lead", SearchCriteria.searchTypes.ALIAS));
		constraints.add(new SearchCriteria("lead.disposition", Disposition.Sold_Installed, SearchCriteria.searchTypes.EQUALITY));
		constraints.add(new SearchCriteria("leadsProgram.id", Arrays.asList(3484482L, 3484478L, 3484484L), SearchCriteria.searchTypes.IN));

		// The property search has no date filter: every Sold_Installed property in the three
		// listed leads programs is found, and the invoice dates only label the invoice.
		List<ResidentialProperty> properties = dpPi.searchClassByCriteria(ResidentialProperty.class, constraints);
		invoice.setEndDate(endDate);
		invoice.setLeadRecipient(leadRecipient);
		invoice.setStartDate(startDate);
		invoice.setBillingCycle(BILLING_CYCLE_OPTION_WEEKLY);
		invoice.setBillingMethod(BILLING_METHOD_OPTION_PER_SALE_MIN_LEAD_FEE);
		invoice.setPaymentNotices(true);
		invoice.setTermsInDays(0);

		// Collects every clazzid already on this recipient's invoice entries, so a property
		// invoiced on any earlier run is skipped.
		List<Long> invoicedIds = pi.getSession().createSQLQuery("select i.clazzid from " +
			"leadrecipientinvoice lri inner join leadrecipientinvoice_invoiceentry lrii on lrii.leadrecipientinvoice_id=lri.id " +
			"inner join invoiceentry i on i.id=lrii.invoiceentries_id " +
			"where lri.leadrecipient_id=" + leadRecipient.getId()
		).addScalar("clazzId", Hibernate.LONG).list();

		for (ResidentialProperty property : properties) {
			if (invoicedIds.contains(property.getId())) {
				continue;
			}
			InvoiceEntry invoiceEntry = new InvoiceEntry();
			invoiceEntry.setClazz(Lead.class.toString());
			invoiceEntry.setClazzId(property.getId());
			// Each new property is charged a flat 550 and dated the day before the run.
			invoiceEntry.setCost(550.0f);
			invoiceEntry.setDescription(property.getNewLeadsProgram().getProgramName() + " - " + property.getStreet() + " - " +
				property.getFirstName() + " " + property.getLastName());
			invoiceEntry.setDateCreated(new DateTime().minusDays(1).toDate());
			invoice.getInvoiceEntries().add(invoiceEntry);
		}
		// The invoice is saved only when it has entries; otherwise nothing is stored and null is
		// returned.
		if (invoice.getInvoiceEntries().size() > 0) {
			pi.save(invoice);
		}
		dpPi.close();
		pi.close();
		return invoice.getInvoiceEntries().size() > 0 ? invoice : null;
	}

	public static void updatePorchPerSaleMinLeadFeeInvoicePricing(PersistenceInterface pi,
			LeadRecipientInvoice invoice) {
		// Installs closed within the invoice period replace all existing entries. Each is priced
		// at one rate chosen from install volume and conversion.
		List<InvoiceEntry> installs = getPorchInstalls(pi, invoice.getStartDate(), invoice.getEndDate());
		int totalInstalls = installs.size();
		float averageLeadsPerMonth = getPorchAverageLeadsPerMonth(pi, invoice.getEndDate());
		// Conversion is installs divided by average monthly leads. With an average of 0 the float
		// division yields Infinity, which gets the top conversion step, or NaN with zero installs,
		// which gets none.
		float conversionRate = (float) totalInstalls / averageLeadsPerMonth;
		float installRate = getPorchInstallRate(totalInstalls, conversionRate);
		float leadMinimumTotal = 18000f;
		float installTotal = installRate*(float)installs.size();
		// Example: 30 installs against an average of 100 leads gives a conversion of 0.3 and a
		// rate of 400. Installs total 12000, so the true-up is 18000 − 12000 = 6000.
		float minFeeTrueUp = leadMinimumTotal - installTotal;
		for (InvoiceEntry invoiceEntry : installs) {
			invoiceEntry.setCost(installRate);

		}
		invoice.setInvoiceEntries(installs);
		// The true-up is added only when installs are below the 18000 minimum; otherwise there is
		// no modification.
		if (minFeeTrueUp > 0) {
			invoice.getModifications().put("Minimum Fee True-Up", minFeeTrueUp);
		}
	}

	private static float getPorchAverageLeadsPerMonth(PersistenceInterface pi, Date endDate) {
		// The window runs from the start of the month before endDate's month up to, but not
		// including, the day after endDate. Example: an endDate at the end of March covers
		// February 1 through March 31.
		String startDateString = FormatUtility.getDateTimeSQLString(
			FormatUtility.adjustDateBeginningOfMonth(new DateTime(endDate).minusMonths(1).toDate()));
		String endDateString = FormatUtility.getDateTimeSQLString(FormatUtility.adjustDateBeginningOfDay(new DateTime(endDate).plusDays(1).toDate()));
		String query = "select count(ca.id) from campaignassignment ca " +
			"inner join leadrecipientinvoice_leadsbilled lb on lb.mapkey=ca.lead_id " +
			"inner join leadrecipientinvoice i on i.id=lb.leadrecipientinvoice_id " +
			"where i.startdate >= '" + startDateString + "' and " +
			"i.enddate < '" + endDateString + "' and " +
			"ca.leadrecipientcampaign_id in (" + StringUtils.join(PORCH_USA_CAMPAIGNS_CONCIERGE_ALARM, ", ") + ");";
		BigInteger leadsBilled = (BigInteger) pi.getSession().createSQLQuery(query).list().get(0);
		// The count covers two months, so halving it gives a monthly average. Example: 250 billed
		// assignments give 125.
		float averageLeadsPerMonth = leadsBilled.floatValue() / 2f;
		log.info("Porch Average Leads Per Month: " + averageLeadsPerMonth);
		log.info("Porch Average Leads Per Month Query: " + query);
		return averageLeadsPerMonth;
	}

	private static List<InvoiceEntry> getPorchInstalls(PersistenceInterface pi, Date startDate, Date endDate) {
		List<InvoiceEntry> invoiceEntries = new ArrayList<InvoiceEntry>();
		String startDateString = FormatUtility.getDateTimeSQLString(startDate);
		String endDateString = FormatUtility.getDateTimeSQLString(endDate);
		// Lists sales closed in the period on leads assigned to the two PORCH campaigns, ordered
		// by first then last name; the assignment id becomes each entry's clazzId.
		String query = "select ca.id, p.firstname, p.lastname, p.street, p.city, p.state " +
			"from products lead inner join campaignassignment ca on ca.lead_id=lead.id " +
			"inner join leadrecipientcampaign lrc on lrc.id=ca.leadrecipientcampaign_id " +
			"inner join products_leadproductsales llps on llps.products_id=lead.id " +
			"inner join leadproductsales lps on lps.id=llps.purchaseditems_id " +
			"inner join leadproducts lp on lp.id=lps.leadproduct_id " +
			"inner join newproperties p on p.id=lead.property " +
			"where lrc.leadrecipient=" + PORCH_LEAD_RECIPIENT_ID + " and lrc.id in(" +
			StringUtils.join(PORCH_USA_CAMPAIGNS_CONCIERGE_ALARM, ", ") + ") and " +
			"closedate between '" + startDateString + "' and '" + endDateString + "' " +
			"order by p.firstname, p.lastname";

		List<Object[]> results = pi.getSession().createSQLQuery(query).list();
		log.info("Porch Installs Query: " + query);
		for (Object[] result : results) {
			InvoiceEntry invoiceEntry = new InvoiceEntry();
			long campaignId = ((BigInteger) result[0]).longValue();
			// Cost starts at 0; updatePorchPerSaleMinLeadFeeInvoicePricing overwrites it with the
			// install rate.
			Double commission = 0d;
			String description = "Alarm Sale: " + result[1] + " " + result[2] + " - " + result[3] + " " + result[4] +
				", " + result[5];

			log.info("Found Lead Sale Commission: " + description + " - " + commission);
			invoiceEntry.setClazz(CampaignAssignment.class.toString());
			invoiceEntry.setClazzId(campaignId);
			invoiceEntry.setCost(commission.floatValue());
			invoiceEntry.setDescription(description);
			invoiceEntries.add(invoiceEntry);
		}

		return invoiceEntries;
	}

	private static float getPorchInstallRate(int totalInstalls,	float conversionRate) {
		// A base of 350 is raised once for conversion (+50 from 0.2 to 0.4, +100 above 0.4) and
		// once for volume. Example: a conversion of 0.5 with 120 installs gives 350 + 100 + 100 =
		// 550.
		float installRate = 350f;
		if (conversionRate >= .2f && conversionRate <= .4f) {
			installRate += 50f;
		} else if (conversionRate > .4f) {
			installRate += 100f;
		}
		// The volume bands are checked in order, so exactly 250 installs lands in the 101–250 band
		// for +100, and only counts above 250 get +150.
		if (totalInstalls >= 51 && totalInstalls <= 100) {
			installRate += 50f;
		} else if (totalInstalls >= 101 && totalInstalls <= 250) {
			installRate += 100f;
		} else if (totalInstalls >= 250) {
			installRate += 150f;
		}
		return installRate;
	}
}
