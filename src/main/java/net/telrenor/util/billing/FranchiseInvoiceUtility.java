/*
 * Builds franchise invoices whose modifications are commission credits, and emails unreviewed
 * invoices to their franchises. For each franchisor, generateInvoice loads the franchise's
 * companies once. For each commission, it picks a calculator by the commission-for string. Each
 * calculator scans the companies' invoices in the date range and returns description-to-amount
 * entries, which are merged into the invoice's modifications map. The notice path is separate:
 * getAlertableInvoices loads stored franchise invoices and groups them by franchisor, then
 * sendInvoiceNotice fetches each invoice's rendered HTML over HTTP, appends PDF links and sends
 * one email per franchisor.
 */
package net.telrenor.util.billing;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import net.telrenor.data.billing.FranchiseInvoice;
import net.telrenor.data.billing.Invoice;
import net.telrenor.data.billing.InvoiceEntry;
import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.company.FranchiseCommission;
import net.telrenor.data.company.Franchisor;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.export.recallchek.SendEmail;
import net.telrenor.servlets.employees.billing.GetPdf;
import net.telrenor.servlets.employees.billing.ViewInvoice;
import net.telrenor.util.DatabaseRoutines;
import net.rws.common.FormatUtility;
import net.rws.common.util.HttpUtil;
import net.rws.common.util.SearchCriteria;
import net.rws.common.util.SearchCriteria.searchTypes;

import org.apache.log4j.Logger;

public class FranchiseInvoiceUtility {
	private static Logger log = Logger.getLogger(FranchiseInvoice.class);
	/**
	 * Per-item base values used by the lead-payout calculation for warranties and for items in
	 * getRecallChekPropertyPrices; at 0, the latter add nothing to a percentage payout.
	 */
	private static final int WARRANTY_VALUE = 10;
	private static final int RECALLCHEK_VALUE = 0;
	/**
	 * Franchise id that getAlertableInvoices alerts for even when the invoice total is not
	 * positive.
	 */
	public static long SERVPRO_FRANCHISE = 137280019L;
	

	/**
	 * Loads franchisors with an empty criteria list and delegates to the list overload, so the
	 * same dropping of empty invoices applies.
	 */
	public static List<FranchiseInvoice> generateFranchiseInvoices(PersistenceInterface pi,
			Date startDate, Date endDate) {
		List<Franchisor> franchises = pi.searchClassByCriteria(Franchisor.class, 
				new ArrayList<SearchCriteria>());
		List<FranchiseInvoice> invoices = generateFranchiseInvoices(pi, franchises, startDate, 
				endDate);
		return invoices;
	}
	
	/**
	 * Generates franchise invoices for the given list of franchises.  Only creates invoice if it has modifications
	 */
	public static List<FranchiseInvoice> generateFranchiseInvoices(PersistenceInterface pi,
			List<Franchisor> franchises, Date startDate, Date endDate) {
		List<FranchiseInvoice> invoices = new ArrayList<FranchiseInvoice>();
		for ( Franchisor franchise : franchises ) {
			FranchiseInvoice invoice = generateInvoice(pi, franchise, startDate, endDate, 0L);
			// Invoices with no commission lines are dropped, so a franchise with no matching
			// activity gets no invoice and the returned list may be empty.
			if ( invoice.getModifications().size() != 0 ) {
				invoices.add(invoice);
			}
		}
		return invoices;
	}
	
	/**
	 * generates a franchise invoice
	 */
	public static FranchiseInvoice generateInvoice(PersistenceInterface pi, Franchisor franchisor,
			Date startDate, Date endDate, long existingInvoiceId) {
		FranchiseInvoice invoice = new FranchiseInvoice();
		List<BillableGroup> franchiseCompanies = null;

		invoice.setEndDate(endDate);
		invoice.setFranchise(franchisor);
		invoice.setStartDate(startDate);
		// The franchise's companies are fetched once and reused by every commission branch below.
		franchiseCompanies = pi.searchClassByCriteria(BillableGroup.class, 
				DatabaseRoutines.getFranchiseCompanies(pi, franchisor));
		log.info(franchiseCompanies.size() + " companies for franchise "
				+ franchisor.getName());
		// Commissions are handled in the order getCommissions returns them. Because modifications
		// is keyed by description, a later line with the same text replaces an earlier one. A
		// commission-for value matching none of the four strings adds nothing.
		for ( FranchiseCommission commission : franchisor.getCommissions() ) {
			log.info("Checking commission for " + franchisor.getName() + " - "
				+ commission.getCommissionFor() + " " + commission.getCommissionType()
				+ " " + commission.getAmount());
			if ( "Lead Payout".equals(commission.getCommissionFor()) ) {
				for ( BillableGroup company : franchiseCompanies ) {
					// Companies without a new-leads program are skipped for lead payouts only; the
					// other branches still include them.
					if ( company.getNewLeadsProgram() == null ) {
						continue;
					}
					List<Object[]> modifications = getLeadPayoutCommissionSummary(pi, company,
							commission, startDate, endDate);
					for ( Object[] modification : modifications ) {
					// Each summary is a two-element array of description and payout, cast back to
					// its types here.
					invoice.getModifications().put((String) modification[0],
							(Float) modification[1]);
					}
				}
			} else if ( "RecallChek".equals(commission.getCommissionFor()) ) {
				for ( BillableGroup company : franchiseCompanies ) {
					Map<Long, Float> propertyIds = new HashMap<Long, Float>();
					List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
					Franchisor franchise = DatabaseRoutines.getObjectById(pi, 14401884L,
							Franchisor.class);
					constraints.add(new SearchCriteria("franchisor", franchise, searchTypes.EQUALITY));
					constraints.add(new SearchCriteria("id", franchise, searchTypes.PROJECTION));

					// Selects the company's invoices whose startDate falls in the range, oldest
					// first; getInvoices filters on dateClosed instead.
					constraints = new ArrayList<SearchCriteria>();
					constraints.add(new SearchCriteria("companyId", company.getId(),
							searchTypes.EQUALITY));
					constraints.add(new SearchCriteria("startDate", startDate, endDate,
							searchTypes.DATE));
					constraints.add(new SearchCriteria("startDate", "ASC", searchTypes.ORDER_BY));
					List<Invoice> invoices = pi.searchClassByCriteria(Invoice.class, constraints);
					for ( Invoice inspectorInvoice : invoices ) {
						// Property ids are the keys, so a property priced on several invoices
						// counts once and keeps the cost from the last invoice seen; zero or
						// negative costs are not counted.
						for ( Entry<Long, Float> entry : inspectorInvoice.getRecallChekPropertyPrices().entrySet() ) {
							long propertyId = entry.getKey();
							float cost = entry.getValue();
							if ( cost > 0 ) {
								propertyIds.put(propertyId, cost);
							}
						}
					}
					if ( propertyIds.size() > 0 ) {
						// One line per company: the fixed amount times the count of distinct
						// properties, negated as a credit; for example, 4 properties at 12.50 give
						// -50.0.
						invoice.getModifications().put(company.getContactName() + " - " + company.getState() + ":  Payment for " + propertyIds.size() + 
								" RecallChek Submissions at $" + FormatUtility.formatPrice(commission.getAmount(), 2), 
								commission.getAmount() * (float)propertyIds.size() * -1);
					}
				}
			} else if ( "ISG Services".equals(commission.getCommissionFor()) ) {

				// The ISG and warranty calculators return their own maps, merged with putAll, so
				// equal descriptions overwrite existing lines.
				invoice.getModifications().putAll(getISGServicesCommissions(pi, 
					commission, franchiseCompanies, startDate, endDate));
			} else if ( "1 Year Warranty Sales".equals(commission.getCommissionFor()) ) {
				invoice.getModifications().putAll(getOneYearWarrantyCommissions(pi, 
						commission, franchiseCompanies, startDate, endDate));
			}
		}
		return invoice;
	}

	/**
	 * Sums the cost of invoice entries whose clazz is the policy class name and records each such
	 * entry's clazzId. A percentage commission applies to the summed cost; any other type pays the
	 * amount once per distinct clazzId.
	 */
	private static Map<String, Float> getOneYearWarrantyCommissions(
			PersistenceInterface pi, FranchiseCommission commission,
			List<BillableGroup> franchiseCompanies, Date startDate, Date endDate) {
		Map<String, Float> modifications = new HashMap<String, Float>();
		for ( BillableGroup company : franchiseCompanies ) {
			Map<Long, Float> propertyIds = new HashMap<Long, Float>();
			float invoicesTotal = 0f;
			List<Invoice> invoices = getInvoices(pi, company.getId(), startDate, endDate);
			for ( Invoice inspectorInvoice : invoices ) {
				for ( InvoiceEntry invoiceEntry : inspectorInvoice.getInvoiceEntries() ) { 
					if ( "com.rws.data.policy.Policy".equals(invoiceEntry.getClazz()) ) {
						invoicesTotal += invoiceEntry.getCost();
						// A repeated clazzId counts once for the per-item payout, but every
						// entry's cost still adds to invoicesTotal.
						propertyIds.put(invoiceEntry.getClazzId(), invoiceEntry.getCost());
					}
				}
			}
			// Companies with neither cost nor entries get no line. Percentage example: entries
			// totalling 300 at 5 give 5*300*-1/100 = -15.0. Fixed example: 3 distinct ids at 20
			// give -60.0.
			if ( invoicesTotal > 0 || propertyIds.size() > 0 ) {
				float commissionAmount = 0;
				if ( "Percentage".equals(commission.getCommissionType())) {
					commissionAmount = commission.getAmount() * invoicesTotal * -1 / 100;
					modifications.put(company.getContactName() + " - " + company.getState() + ":  Payment for One Year Warranties Sold at " +
									commission.getAmount() + "%", commissionAmount);
				} else {
					commissionAmount = commission.getAmount() * (float)propertyIds.size() * -1;
					modifications.put(company.getContactName() + " - " + company.getState() + ":  Payment for " + propertyIds.size() + 
							" One Year Warranties sold at $" + FormatUtility.formatPrice(commission.getAmount(), 2), 
							commissionAmount);
				}
			}
		}
		return modifications;
	}

	/**
	 * Works like the warranty calculator, but the percentage base is InvoiceUtility's total for
	 * each invoice, and the per-item count is distinct property ids across nine per-product price
	 * maps.
	 */
	private static Map<String, Float> getISGServicesCommissions(PersistenceInterface pi,
			FranchiseCommission commission,
			List<BillableGroup> franchiseCompanies, Date startDate, Date endDate) {
		Map<String, Float> modifications = new HashMap<String, Float>();
		for ( BillableGroup company : franchiseCompanies ) {
			Map<Long, Float> propertyIds = new HashMap<Long, Float>();
			float invoicesTotal = 0f;
			List<Invoice> invoices = getInvoices(pi, company.getId(), startDate, endDate);
			for ( Invoice inspectorInvoice : invoices ) {
				float invoiceTotal = InvoiceUtility.getInvoiceTotal(inspectorInvoice);
				invoicesTotal += invoiceTotal;
				// Merging by property id means a property with several products, or on several
				// invoices, counts once.
				propertyIds.putAll(inspectorInvoice.getBuyBackGuarantees());
				propertyIds.putAll(inspectorInvoice.getInspectionPropertyPrices());
				propertyIds.putAll(inspectorInvoice.getMoldSafePropertyPrices());
				propertyIds.putAll(inspectorInvoice.getRadonPropertyPrices());
				propertyIds.putAll(inspectorInvoice.getRecallChekPropertyPrices());
				propertyIds.putAll(inspectorInvoice.getRoofProtectionPlanPropertyPrices());
				propertyIds.putAll(inspectorInvoice.getSewerGuardPropertyPrices());
				propertyIds.putAll(inspectorInvoice.getTermitePropertyPrices());
				propertyIds.putAll(inspectorInvoice.getWarrantyPropertyPrices());
			}
			if ( invoicesTotal > 0 || propertyIds.size() > 0 ) {
				float commissionAmount = 0;
				if ( "Percentage".equals(commission.getCommissionType())) {
					commissionAmount = commission.getAmount() * invoicesTotal * -1 / 100;
					modifications.put(company.getContactName() + " - " + company.getState() + 
							":  Payment for ISG Services purchased at $" + 
							FormatUtility.formatPrice(invoicesTotal, 2) + " at " +
									commission.getAmount() + "%", commissionAmount);
				} else {
					// For example, 3 distinct properties at 15 give -45.0; the percentage branch
					// instead uses the summed invoice totals, so 1000 at 2 gives -20.0.
					commissionAmount = commission.getAmount() * (float)propertyIds.size() * -1;
					modifications.put(company.getContactName() + " - " + company.getState() + ":  Payment for " + propertyIds.size() + 
							" Properties at $" + FormatUtility.formatPrice(commission.getAmount(), 2), 
							commissionAmount);
				}
			}
		}
		return modifications;
	}

	/**
	 * Selects the company's invoices by closing date within the range, ordered by startDate
	 * ascending; used by the ISG and warranty calculators.
	 */
	private static List<Invoice> getInvoices(PersistenceInterface pi, long companyId,
			Date startDate, Date endDate) {
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
		List<Invoice> invoices = null;
		
		constraints.add(new SearchCriteria("companyId", companyId, searchTypes.EQUALITY));
		constraints.add(new SearchCriteria("dateClosed", startDate, endDate, searchTypes.DATE));
		constraints.add(new SearchCriteria("startDate", "ASC", searchTypes.ORDER_BY));
		invoices = pi.searchClassByCriteria(Invoice.class, 
				constraints);
		return invoices;
	}

	/**
	 * Builds one summary per company invoice whose startDate is in the range. An invoice with lead
	 * payouts is priced from them. Otherwise, one with items in getRecallChekPropertyPrices or
	 * getWarrantyPropertyPrices is priced from the fixed per-item values, and other invoices add
	 * nothing. A commission type other than the two strings leaves payout at 0 but still adds a
	 * summary.
	 */
	private static List<Object[]> getLeadPayoutCommissionSummary(PersistenceInterface pi,
			BillableGroup company, FranchiseCommission commission, Date startDate, Date endDate) {
		List<Object[]> summaries = new ArrayList<Object[]>();
		List<Invoice> companyInvoices = pi.searchClassByCriteria(Invoice.class, 
				getCompanyInvoicesByDateConstraints(pi, company.getId(), startDate, endDate));
		for ( Invoice invoice : companyInvoices ) {
			log.info("Checking franchise company invoice " + invoice.getId());
			float payout = 0f;
			Object[] summary = null;
			if ( invoice.getLeadPayOuts().size() > 0 ) {
				int totalLeads = invoice.getLeadPayOuts().size();
				String description = "";
				if ( "Percentage".equals(commission.getCommissionType()) ) {
					// The percentage base takes the value of whichever lead-payout entry the
					// iterator returns first and applies it to every lead; for example, 4 leads at
					// 25 with 10 percent give 4*25*10/100 = 10, stored as -10.
					float amount = invoice.getLeadPayOuts().entrySet().iterator().next().getValue();
					payout = totalLeads * amount * commission.getAmount() / 100;
					payout *= -1;
				} else if ( "Dollar Amount".equals(commission.getCommissionType()) ) {
					payout = (float)totalLeads * commission.getAmount();
					payout *= -1;
				}
				description = company.getCompanyName() + " - " + company.getContactName() + 
				": " + totalLeads + " leads submitted " + 
				FormatUtility.getDateString(startDate) + " - " + FormatUtility.getDateString(endDate);
				log.info(description);
				summary = new Object[]{description, payout};
				summaries.add(summary);
			} else if ( invoice.getRecallChekPropertyPrices().size() > 0 || 
					invoice.getWarrantyPropertyPrices().size() > 0 ) {
				int numRCs = invoice.getRecallChekPropertyPrices().size();
				int numWarranties = invoice.getWarrantyPropertyPrices().size();
				if ( "Percentage".equals(commission.getCommissionType()) ) {
					// For example, 2 items in getRecallChekPropertyPrices and 3 warranties at 20
					// percent give (2*0 + 3*10) * 20 / 100 = 6, negated to -6; the dollar branch
					// counts only warranties, so 3*10*20 gives -600.
					payout = (float)(numRCs * RECALLCHEK_VALUE + numWarranties * WARRANTY_VALUE );
					payout = payout * commission.getAmount() / 100;
					payout *= -1;
				} else if ( "Dollar Amount".equals(commission.getCommissionType()) ) {
					payout = (float)(numWarranties * WARRANTY_VALUE );
					payout = payout * commission.getAmount();
					payout *= -1;
				}
				// The count shown in this description is the number of warranties.
				String description = company.getCompanyName() + " - " + company.getContactName() + 
				": " + numWarranties + " leads submitted " + 
				FormatUtility.getDateString(startDate) + " - " + FormatUtility.getDateString(endDate);
				log.info(description);
				summary = new Object[]{description, payout};
				summaries.add(summary);
			}
		}
		return summaries;
	}

	/**
	 * Unlike getInvoices, this filters on startDate and sets no ordering.
	 */
	private static List<SearchCriteria> getCompanyInvoicesByDateConstraints(PersistenceInterface pi,
			long companyId, Date startDate, Date endDate) {
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
		constraints.add(new SearchCriteria("startDate", startDate, endDate, searchTypes.DATE));
		constraints.add(new SearchCriteria("companyId", companyId, searchTypes.EQUALITY));
	
		return constraints;
	}

	/**
	 * Use if changes have been made in the db that would affect the value of the invoice.
	 * Replaces the invoice's modifications and product descriptions with freshly
	 * generated ones.
	 */
	public static void recalculateInvoice(PersistenceInterface pi, FranchiseInvoice invoice) {
		// Rebuilds from the stored franchise and date range, then copies into the existing
		// invoice's maps in place so the caller keeps the same object; clearing first removes
		// lines that no longer apply.
		FranchiseInvoice newInvoice = generateInvoice(pi, invoice.getFranchise(), 
				invoice.getStartDate(), invoice.getEndDate(), invoice.getId());
		
		invoice.getModifications().clear();
		invoice.getModifications().putAll(newInvoice.getModifications());
		invoice.getProductDescriptions().clear();
		invoice.getProductDescriptions().putAll(newInvoice.getProductDescriptions());
	}
	

	/**
	 * adds up the modifications on an invoice, rounded to two decimals
	 */
	public static float getInvoiceTotal(FranchiseInvoice invoice) {
		// Sums the modification values through InvoiceUtility, then formats to two decimals and
		// parses back. Commission credits are negative, so an invoice holding only credits totals
		// below zero.
		float modificationProceeds = InvoiceUtility.getStringMapTotal(invoice.getModifications());
		return Float.parseFloat(FormatUtility.formatPrice(modificationProceeds, 2, false));
	}

	/**
	 * returns unreviewed invoices with a positive total (or belonging to the
	 * SERVPRO franchise), grouped by franchise
	 */
	public static Map<Franchisor, List<FranchiseInvoice>> getAlertableInvoices(PersistenceInterface pi) {
		// Franchise is joined under an alias so its email can be required non-null. Ordering by
		// franchise id, then startDate, means each franchise's list is built in start-date order.
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
		Map<Franchisor, List<FranchiseInvoice>> alertableInvoices = new HashMap<Franchisor, List<FranchiseInvoice>>();
		List<FranchiseInvoice> invoices = null;
		constraints.add(new SearchCriteria("franchise", "franchise", SearchCriteria.searchTypes.ALIAS));
		constraints.add(new SearchCriteria("franchise.email", "franchise.email", SearchCriteria.searchTypes.NOT_NULL));
		constraints.add(new SearchCriteria("reviewed", false, SearchCriteria.searchTypes.EQUALITY));
		constraints.add(new SearchCriteria("franchise.id", "ASC", SearchCriteria.searchTypes.ORDER_BY));
		constraints.add(new SearchCriteria("startDate", "ASC", SearchCriteria.searchTypes.ORDER_BY));
		invoices = pi.searchClassByCriteria(FranchiseInvoice.class, constraints);
		for ( FranchiseInvoice invoice : invoices ) {
			// Skips invoices whose rounded total is zero or negative, except those for the
			// franchise id in the constant above.
			if ( getInvoiceTotal(invoice) > 0 || invoice.getFranchise().getId() == SERVPRO_FRANCHISE ) {
				if ( !alertableInvoices.containsKey(invoice.getFranchise()) ) {
						alertableInvoices.put(invoice.getFranchise(), new ArrayList<FranchiseInvoice>());
				}
				alertableInvoices.get(invoice.getFranchise()).add(invoice);
			}
		}
		return alertableInvoices;
	}

	/**
	 * Concatenates each invoice's fetched HTML separated by blank lines, then appends the download
	 * links. It returns null as soon as one invoice yields null or blank HTML, so one failed fetch
	 * suppresses the whole email.
	 */
	private static String getInvoicesHtml(List<FranchiseInvoice> invoices) {
		String html = "";
		for ( FranchiseInvoice invoice : invoices ) {
			String invoiceHtml = getInvoiceHtml(invoice);
			if ( invoiceHtml != null && invoiceHtml.trim().length() != 0 ) {
				html += invoiceHtml;
				html += "<br/><br/>";
			} else {
				return null;
			}
		}
		html += getInvoiceDownloadLinks(invoices);
		return html;
	}

	private static String getInvoiceHtml(FranchiseInvoice invoice) {
		// The base URL comes from the app.url system property, falling back to the default given
		// here; the servlet path and parameter name come from GetPdf and ViewInvoice.
		String localAddress = System.getProperty("app.url", "http://billing-portal.example");
		
		String servletAddress = localAddress + GetPdf.INVOICE_SERVLET + "?" + 
				ViewInvoice.INVOICE_ID + "=" + invoice.getId() 
				+ "&key=" + "INVOICE_ACCESS_KEY";
		String html = null;
		// Each invoice costs one HTTP request to the rendering servlet, and its response body
		// becomes part of the email content.
		html = HttpUtil.getWebPage(servletAddress);
		return html;
	}
	/**
	 * Numbers links from 1 in list order, passing each invoice id and its franchise's id as
	 * companyId.
	 */
	private static String getInvoiceDownloadLinks(List<FranchiseInvoice> invoices) {
		String links = "<br/><br/>";
		int i = 1;
		
		links += "<b>You may download a PDF of your invoice by clicking the links below.</b><br/>";
		for ( FranchiseInvoice invoice : invoices ) {
			links += "<a href=\"http://billing-portal.example/isg/GetInvoicePdf?" +
					"invoiceId=" + invoice.getId() + "&companyId=" + invoice.getFranchise().getId() + "" +
							"\">Download Invoice " + i + "</a><br/>";
			i++;
		}
		return links;
	}

	public static boolean sendInvoiceNotice(Franchisor franchise,
			List<FranchiseInvoice> invoices) {
		String subject = "Northwind Billing Invoice for " + franchise.getName();
		String html = "";
		String invoicesHtml = getInvoicesHtml(invoices);
		
		// Recipients are derived from the franchise's email field by SendEmail.getEmailList.
		List<String> recipients = SendEmail.getEmailList(franchise.getEmail());
		// Returns false without sending when any invoice page could not be fetched; otherwise
		// returns the result of the send.
		if ( invoicesHtml != null && invoicesHtml.trim().length() > 0 ) {
			html += invoicesHtml;
			return SendEmail.sendMandrillHtmlEmail("info@mailer.example", "info@mailer.example", recipients, 
					new ArrayList<String>(), subject, html);
		}
		return false;	
	}
	
	/**
	 * Entry point for the alert run: opens its own persistence session, sends one notice per
	 * franchise without checking each result, then closes the session.
	 */
	public static void sendInvoiceNotices() {
		PersistenceInterface pi = new PersistenceInterface();
		Map<Franchisor, List<FranchiseInvoice>> invoices = getAlertableInvoices(pi);
		for ( Entry<Franchisor, List<FranchiseInvoice>> entry : invoices.entrySet() ) {
			sendInvoiceNotice(entry.getKey(), entry.getValue());
		}
		pi.close();
	}
}
