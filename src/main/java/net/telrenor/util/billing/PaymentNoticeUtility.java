/*
 * Builds, saves and emails payment notices for invoices billed per sale with a minimum lead fee. A
 * scheduled run does the weekly cycle on Sundays and the monthly cycle on the first, each
 * computing a date window, the remaining minimum fee of invoices coming due, and commission
 * entries for sales entered in that window, then netting them into one notice per lead recipient.
 * Notices are saved in one session, closed before sending; sending reloads each by id, fetches its
 * HTML view, renders a PDF and emails both. Money values are rounded to two decimals by a
 * format-then-parse step.
 */
package net.telrenor.util.billing;

import com.lowagie.text.DocumentException;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import net.telrenor.data.Transaction;
import net.telrenor.data.alarmleads.LeadRecipient;
import net.telrenor.data.alarmleads.SalesCommission;
import net.telrenor.data.billing.InvoiceEntry;
import net.telrenor.data.billing.LeadRecipientInvoice;
import net.telrenor.data.billing.PaymentNotice;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.export.recallchek.SendEmail;
import net.rws.common.FormatUtility;
import net.rws.common.ValidationUtility;
import net.rws.common.util.DatabaseRoutines;
import net.rws.common.util.HttpUtil;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.hibernate.Hibernate;
import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.xhtmlrenderer.pdf.ITextRenderer;

public class PaymentNoticeUtility {

    private static Logger log = Logger.getLogger(PaymentNoticeUtility.class);

    /**
     * Created lazily by the first getInstance call and reused afterwards.
     */
    private static PaymentNoticeUtility instance;

    private PaymentNoticeUtility() {

    }

    public static PaymentNoticeUtility getInstance() {
        if (instance == null) {
            instance = new PaymentNoticeUtility();
        }

        return instance;
    }

    /**
     * On days that are neither Sunday nor the first of the month both cycles are skipped, the map
     * stays empty and nothing is saved or sent.
     */
    public void generatePaymentNotices() {
        DateTime today = new DateTime();
        PersistenceInterface pi = new PersistenceInterface();
        Map<LeadRecipient, PaymentNotice> paymentNotices = new HashMap<LeadRecipient, PaymentNotice>();

        try {
            // Weekly, Sundays
            if (today.getDayOfWeek() == DateTimeConstants.SUNDAY) {
                paymentNotices.putAll(generatePaymentNotices(pi, "Weekly"));
            }

            // Monthly
            if (today.getDayOfMonth() == 1) {
                // On a Sunday that is also the first, putAll lets the monthly notice replace the
                // weekly one for any recipient present in both.
                paymentNotices.putAll(generatePaymentNotices(pi, "Monthly"));
            }

            // Saving assigns the ids that sendPaymentNotices uses to reload each notice; if saving
            // throws, the session still closes and no email goes out.
            savePaymentNotices(pi, paymentNotices);
        } finally {
            pi.close();
        }

        sendPaymentNotices(paymentNotices);
    }

    /**
     * Uses a fresh session because the saving one is closed; a DocumentException for one notice is
     * logged and the loop moves on, while any other exception ends the loop after the session
     * closes.
     */
    private void sendPaymentNotices(Map<LeadRecipient, PaymentNotice> paymentNotices) {
        PersistenceInterface pi = new PersistenceInterface();
        try {
            for (Entry<LeadRecipient, PaymentNotice> entry : paymentNotices.entrySet()) {
                PaymentNotice paymentNotice = DatabaseRoutines.getObjectById(pi, entry.getValue().getId(),
                        PaymentNotice.class);
                try {
                    sendPaymentNotice(paymentNotice);
                } catch (DocumentException e) {
                    log.error("Error Sending Payment Notice " + entry.getValue().getId());
                    log.error(e, e);
                }
            }
        } finally {
            pi.close();
        }
    }

    /**
     * Public so a single notice can be sent on its own; it fetches the notice's HTML view over
     * HTTP, renders that HTML into a PDF attachment and sends the same HTML as the body.
     */
    public void sendPaymentNotice(PaymentNotice paymentNotice) throws DocumentException {
        LeadRecipient leadRecipient = paymentNotice.getLeadRecipient();
        // Falls back to the recipient's general recipients field when the billing email fails
        // validation.
        String to = ValidationUtility.isValidEmail(leadRecipient.getBillingEmail()) ? leadRecipient.getBillingEmail()
                : leadRecipient.getLeadRecipients();
        String cc = "billing@notices.example";
        String url = System.getProperty("app.url", "http://notices.example") + "/isg/ViewPaymentNotice?id=" + paymentNotice.getId()
                + "&key=YOUR_API_KEY";
        String body = HttpUtil.getWebPage(url);
        String subject = "Acme Leads Payment Notice for " + FormatUtility.getDateString(paymentNotice.getDateCreated());

        // An empty or failed fetch is only logged, so the method returns normally without sending.
        if (!ValidationUtility.isValidString(body)) {
            log.error("Failed to fetch payment notice " + paymentNotice.getId());
        }
        else {
            ITextRenderer renderer = new ITextRenderer();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            List<byte[]> files = new ArrayList<byte[]>();
            List<String> fileNames = new ArrayList<String>();

            // Escapes the bare ampersand before companyId so the renderer's XML parsing does not
            // reject it as an unknown entity; text already written as &amp;companyId does not
            // match.
            renderer.setDocumentFromString(body.replaceAll("&companyId", "&amp;companyId"));
            renderer.layout();
            renderer.createPDF(baos);

            files.add(baos.toByteArray());
            fileNames.add("AcmePaymentNotice" + paymentNotice.getId() + ".pdf");

            SendEmail.sendMandrillHtmlEmailWithAttachments("info@notices.example", to, cc, files, fileNames, subject, body);
        }
    }

    /**
     * Runs one cycle in a fixed order: window, due invoices and their remaining minimum fee, sales
     * in the window and their commission entries, then netting. The due entry goes in at index 0
     * so it heads its invoice's list; invoices due but with no sales get a new list holding only
     * that entry.
     */
    private Map<LeadRecipient, PaymentNotice> generatePaymentNotices(PersistenceInterface pi, String billingCycle) {
        Date[] dates = getNoticeDates(billingCycle);
        List<Long> invoicesDueIds = getInvoicesDueIds(pi, dates[0], dates[1], billingCycle);
        Map<Long, InvoiceEntry> invoicesDue = getInvoicesDueAmounts(pi, invoicesDueIds);
        Map<Long, List<Object[]>> sales = getSalesEnteredByInvoice(pi, dates[0], dates[1], billingCycle);
        Map<Long, List<InvoiceEntry>> invoiceEntries = getPaymentNoticeEntries(pi, sales);
        Map<LeadRecipient, PaymentNotice> paymentNotices = null;

        // Must run before the merge below because it drops invoices whose commissions cover the
        // due amount; due 100 less commissions 30 and 80 gives 70, then -10, so that invoice lists
        // only its commissions.
        removeSalesCommissionsFromInvoicesDue(invoicesDue, invoiceEntries);

        for (Entry<Long, InvoiceEntry> invoiceDue : invoicesDue.entrySet()) {
            if (!invoiceEntries.containsKey(invoiceDue.getKey())) {
                invoiceEntries.put(invoiceDue.getKey(), new ArrayList<InvoiceEntry>());
            }

            invoiceEntries.get(invoiceDue.getKey()).add(0, invoiceDue.getValue());
        }

        paymentNotices = convertToPaymentNotices(pi, invoiceEntries, dates);

        return paymentNotices;
    }

    private void savePaymentNotices(PersistenceInterface pi, Map<LeadRecipient, PaymentNotice> paymentNotices) {
        for (Entry<LeadRecipient, PaymentNotice> entry : paymentNotices.entrySet()) {
            pi.save(entry.getValue());
        }
    }

    /**
     * Loads each invoice to find its lead recipient, so later invoices of the same recipient have
     * their entries appended to that recipient's one notice; both window dates go on every notice.
     */
    private Map<LeadRecipient, PaymentNotice> convertToPaymentNotices(PersistenceInterface pi,
            Map<Long, List<InvoiceEntry>> invoiceEntries, Date[] dates) {
        Map<LeadRecipient, PaymentNotice> paymentNotices = new HashMap<LeadRecipient, PaymentNotice>();

        for (Entry<Long, List<InvoiceEntry>> entry : invoiceEntries.entrySet()) {
            LeadRecipientInvoice invoice = DatabaseRoutines.getObjectById(pi, entry.getKey(),
                    LeadRecipientInvoice.class);

            if (!paymentNotices.containsKey(invoice.getLeadRecipient())) {
                paymentNotices.put(invoice.getLeadRecipient(),
                        new PaymentNotice(invoice.getLeadRecipient(), entry.getValue(), dates[0], dates[1]));
            }
            else {
                paymentNotices.get(invoice.getLeadRecipient()).getInvoiceEntries().addAll(entry.getValue());
            }
        }
        return paymentNotices;
    }

    private void removeSalesCommissionsFromInvoicesDue(Map<Long, InvoiceEntry> invoicesDue,
            Map<Long, List<InvoiceEntry>> invoiceEntries) {
        for (Entry<Long, List<InvoiceEntry>> entry : invoiceEntries.entrySet()) {
            if (invoicesDue.containsKey(entry.getKey())) {
                InvoiceEntry invoiceDue = invoicesDue.get(entry.getKey());

                for (InvoiceEntry invoiceEntry : entry.getValue()) {
                    // Rounding each subtraction by formatting and reparsing keeps float drift out
                    // of the zero test below.
                    invoiceDue.setCost(Float.parseFloat(FormatUtility.formatPrice(
                            invoiceDue.getCost() - invoiceEntry.getCost(), 2, false)));
                    if (invoiceDue.getCost() <= 0) {
                        invoicesDue.remove(entry.getKey());
                    }
                }
            }
        }
    }

    /**
     * Remaining fee is total minus amount billed minus prior notice amounts without a matching
     * payment, rounded; 500 - 300 - 50 gives an entry of 150, while zero or less adds none.
     * LinkedHashMap keeps query order.
     */
    private Map<Long, InvoiceEntry> getInvoicesDueAmounts(PersistenceInterface pi, List<Long> invoicesDue) {
        Map<Long, InvoiceEntry> invoicesDueAmounts = new LinkedHashMap<Long, InvoiceEntry>();

        for (Long invoiceId : invoicesDue) {
            LeadRecipientInvoice invoice = DatabaseRoutines.getObjectById(pi, invoiceId,
                    LeadRecipientInvoice.class);
            float total = LeadRecipientInvoiceUtility.getInvoiceTotal(invoice);
            float amountUnpaidFromPriorPaymentNotices = getAmountUnpaidFromPriorPaymentNotices(pi, invoice);
            float amountDue = Float.parseFloat(FormatUtility.formatPrice(total - invoice.getAmountBilled()
                    - amountUnpaidFromPriorPaymentNotices, 2, false));
            InvoiceEntry invoiceEntry = new InvoiceEntry();

            if (amountDue <= 0) {
                continue;
            }

            // Tagging with the invoice class name and invoice id lets groupByInvoice map this
            // entry straight back to its invoice.
            invoiceEntry.setClazz(LeadRecipientInvoice.class.toString());
            invoiceEntry.setClazzId(invoiceId);
            invoiceEntry.setCost(amountDue);
            invoiceEntry.setDescription("Invoice " + invoiceId + " Minimum Lead Fee");
            invoicesDueAmounts.put(invoiceId, invoiceEntry);
        }

        return invoicesDueAmounts;
    }

    private Map<Long, List<InvoiceEntry>> getPaymentNoticeEntries(PersistenceInterface pi, Map<Long, List<Object[]>> sales) {
        Map<Long, List<InvoiceEntry>> invoiceEntries = new LinkedHashMap<Long, List<InvoiceEntry>>();

        for (Entry<Long, List<Object[]>> entry : sales.entrySet()) {
            invoiceEntries.put(entry.getKey(), getPaymentNoticeEntries(pi, entry.getKey(), entry.getValue()));
        }

        return invoiceEntries;
    }

    /**
     * Builds one entry per sale, costed at its commission but capped by what is left of the
     * invoice's remaining fee, which starts from the same unrounded figure as in
     * getInvoicesDueAmounts.
     */
    private List<InvoiceEntry> getPaymentNoticeEntries(PersistenceInterface pi, long invoiceId, List<Object[]> sales) {
        List<InvoiceEntry> invoiceEntries = new ArrayList<InvoiceEntry>();
        LeadRecipientInvoice invoice = DatabaseRoutines.getObjectById(pi, invoiceId,
                LeadRecipientInvoice.class);
        Map<Long, List<SalesCommission>> salesCommissions = LeadRecipientInvoiceUtility
                .getSalesCommissionsMap(invoice.getSalesCommissions());
        Map<Long, Float> salesCommissionByEntry = getSalesCommissionByEntry(pi, salesCommissions,
                invoice.getInvoiceEntries());
        float amountUnpaidFromPriorPaymentNotices = getAmountUnpaidFromPriorPaymentNotices(pi, invoice);
        float amountDue = LeadRecipientInvoiceUtility.getInvoiceTotal(invoice) - invoice.getAmountBilled()
                - amountUnpaidFromPriorPaymentNotices;

        for (Object[] sale : sales) {
            long invoiceEntryId = (long) sale[1];
            String description = (String) sale[2];
            // The entry ids come from a join on this invoice's own entries, so each has a value in
            // the map being unboxed here.
            float commission = salesCommissionByEntry.get(invoiceEntryId);
            InvoiceEntry invoiceEntry = new InvoiceEntry();

            // With 50 remaining and commissions 30, 40 and 25, the entries cost 30, 20 and 0 and
            // the remainder ends at 0.
            amountDue = Float.parseFloat(FormatUtility.formatPrice(amountDue - commission, 2, false));
            commission = amountDue < 0 ? Float.parseFloat(FormatUtility.formatPrice(commission + amountDue, 2, false))
                    : commission;
            amountDue = amountDue < 0 ? 0 : amountDue;

            // Tagged with the InvoiceEntry class name so groupByInvoice resolves it through the
            // invoice-entry join table.
            invoiceEntry.setClazz(InvoiceEntry.class.toString());
            invoiceEntry.setClazzId(invoiceEntryId);
            invoiceEntry.setCost(commission);
            invoiceEntry.setDescription(description);
            invoiceEntries.add(invoiceEntry);
        }

        return invoiceEntries;
    }

    /**
     * Finds every earlier notice carrying this invoice's due entry or one of its sale entries,
     * oldest id first, sums each notice's entries for this invoice, and counts that sum as unpaid
     * unless a matching payment is found.
     */
    private float getAmountUnpaidFromPriorPaymentNotices(PersistenceInterface pi, LeadRecipientInvoice invoice) {
        float amountUnpaidFromPriorPaymentNotices = 0;
        String paymentNoticeQuery = "select distinct(p.id) from paymentnotice p "
                + "inner join paymentnotice_invoiceentry pi on pi.paymentnotice_id=p.id "
                + "inner join invoiceentry ie on ie.id=pi.invoiceentries_id where ie.clazzid="
                + invoice.getId()
                + " "
                + "or ie.clazzid in (select invoiceentries_id from leadrecipientinvoice_invoiceentry where leadrecipientinvoice_id="
                + invoice.getId() + ") order by id asc;";
        List<Long> paymentNoticeIds = pi.getSession().createSQLQuery(paymentNoticeQuery).addScalar("id", Hibernate.LONG)
                .list();
        // Shared across notices so one transaction settles at most one notice; two notices of 40
        // and one later payment of 40 leave 40 unpaid.
        List<Long> transactionsToExclude = new ArrayList<Long>();

        for (int i = 0; i < paymentNoticeIds.size(); i++) {
            long paymentNoticeId = paymentNoticeIds.get(i);
            PaymentNotice paymentNotice = DatabaseRoutines.getObjectById(pi, paymentNoticeId,
                    PaymentNotice.class);
            Map<Long, List<InvoiceEntry>> entriesByInvoice = groupByInvoice(pi, paymentNotice.getInvoiceEntries());
            float paymentNoticeAmount = InvoiceUtility.getInvoiceEntryTotal(entriesByInvoice.get(invoice.getId()));

            if (!foundPaymentNoticePayment(invoice.getTransactions(), paymentNoticeAmount,
                    paymentNotice.getDateCreated(), transactionsToExclude)) {
                amountUnpaidFromPriorPaymentNotices += paymentNoticeAmount;
            }
        }

        return amountUnpaidFromPriorPaymentNotices;
    }

    /**
     * A payment matches when dated after the notice was created and its amount equals the notice
     * total exactly as floats; the first match is marked used and ends the search.
     */
    private boolean foundPaymentNoticePayment(List<Transaction> transactions, float paymentNoticeAmount,
            Date paymentNoticeDate, List<Long> transactionsToExclude) {
        boolean foundPaymentNoticePayment = false;

        for (Transaction transaction : transactions) {
            if (transactionsToExclude.contains(transaction.getId())) {
                continue;
            }

            if (transaction.getTransactionDate().after(paymentNoticeDate)
                    && transaction.getAmount() == paymentNoticeAmount) {
                foundPaymentNoticePayment = true;
                transactionsToExclude.add(transaction.getId());
                break;
            }
        }

        return foundPaymentNoticePayment;
    }

    /**
     * A positive stored cost is used as is; otherwise the commission is computed from the entry's
     * 1-based position in the invoice's entry list and the invoice's commissions.
     */
    private static Map<Long, Float> getSalesCommissionByEntry(PersistenceInterface pi,
            Map<Long, List<SalesCommission>> salesCommissions, List<InvoiceEntry> invoiceEntries) {
        Map<Long, Float> salesCommissionByEntry = new HashMap<Long, Float>();

        for (int i = 0; i < invoiceEntries.size(); i++) {
            InvoiceEntry invoiceEntry = invoiceEntries.get(i);
            float commission = invoiceEntry.getCost() > 0.0f ? invoiceEntry.getCost() : LeadRecipientInvoiceUtility
                    .getCommissionAmount(pi, invoiceEntry, i + 1, salesCommissions);
            salesCommissionByEntry.put(invoiceEntry.getId(), commission);
        }

        return salesCommissionByEntry;
    }

    /**
     * Rows are invoice id, entry id and description, read by index in getPaymentNoticeEntries;
     * ordering by invoice then description keeps each invoice's sales together, and the
     * LinkedHashMap keeps that order.
     */
    private Map<Long, List<Object[]>> getSalesEnteredByInvoice(PersistenceInterface pi, Date startDate, Date endDate,
            String billingCycle) {
        Map<Long, List<Object[]>> salesByInvoice = new LinkedHashMap<Long, List<Object[]>>();
        String query = "select i.id as invoiceid, e.id as invoiceentryid, e.description from leadrecipientinvoice i "
                + "inner join leadrecipientinvoice_invoiceentry bie on bie.leadrecipientinvoice_id=i.id "
                + "inner join invoiceentry e on e.id = bie.invoiceentries_id "
                + "where e.datecreated between '"
                + FormatUtility.getDateTimeSQLString(startDate)
                + "' and '"
                + FormatUtility.getDateTimeSQLString(endDate)
                + "' "
                + "and i.paymentnotices is true and i.billingmethod='Per Sale w/ Min Lead Fee' and i.billingcycle='"
                + billingCycle + "' order by 1,3 asc";

        List<Object[]> results = pi.getSession().createSQLQuery(query).addScalar("invoiceid", Hibernate.LONG)
                .addScalar("invoiceentryid", Hibernate.LONG).addScalar("description", Hibernate.STRING).list();

        for (Object[] result : results) {
            long invoiceId = (long) result[0];

            if (!salesByInvoice.containsKey(invoiceId)) {
                salesByInvoice.put(invoiceId, new ArrayList<Object[]>());
            }

            salesByInvoice.get(invoiceId).add(result);
        }

        return salesByInvoice;
    }

    /**
     * Selects unreviewed invoices on the given cycle with notices enabled whose due date, end date
     * plus termsindays days, falls inside the window; the raw list from the SQL query needs the
     * unchecked suppression.
     */
    @SuppressWarnings("unchecked")
    private List<Long> getInvoicesDueIds(PersistenceInterface pi, Date startDate, Date endDate, String billingCycle) {
        String query = "select id from leadrecipientinvoice where paymentnotices is true and termsindays is not null and enddate "
                + " + interval '1 days' * termsindays between '"
                + FormatUtility.getDateTimeSQLString(startDate)
                + "' and '"
                + FormatUtility.getDateTimeSQLString(endDate)
                + "' and reviewed is false and billingcycle='"
                + billingCycle
                + "';";
        return pi.getSession().createSQLQuery(query).addScalar("id", Hibernate.LONG).list();
    }

    /**
     * Weekly spans the start of the day seven days ago to the end of yesterday, so a Sunday run
     * covers the previous Sunday through Saturday; monthly covers the previous month. Any other
     * cycle leaves both dates null.
     */
    private Date[] getNoticeDates(String billingCycle) {
        Date[] dates = new Date[2];

        if ("Weekly".equals(billingCycle)) {
            dates[0] = FormatUtility.adjustDateBeginningOfDay(new DateTime().minusDays(7).toDate());
            dates[1] = FormatUtility.adjustDateEndOfDay(new DateTime().minusDays(1).toDate());
        }
        else if ("Monthly".equals(billingCycle)) {
            dates[0] = FormatUtility.adjustDateBeginningOfMonth(new DateTime().minusMonths(1).toDate());
            dates[1] = FormatUtility.adjustDateEndOfMonth(dates[0]);
        }

        return dates;
    }

    /**
     * Entries tagged with the invoice class carry their invoice id directly; entries tagged as
     * invoice entries are resolved through one lookup query.
     */
    public static Map<Long, List<InvoiceEntry>> groupByInvoice(PersistenceInterface pi, List<InvoiceEntry> entries) {
        Map<Long, Long> invoiceIdsByInvoiceEntry = getInvoiceIdsByInvoiceEntry(pi, entries);
        Map<Long, List<InvoiceEntry>> entriesByInvoice = new LinkedHashMap<Long, List<InvoiceEntry>>();

        for (InvoiceEntry entry : entries) {
            long invoiceId = entry.getClazz().equals(LeadRecipientInvoice.class.toString()) ? entry.getClazzId()
                    : invoiceIdsByInvoiceEntry.get(entry.getClazzId());

            if (!entriesByInvoice.containsKey(invoiceId)) {
                entriesByInvoice.put(invoiceId, new ArrayList<InvoiceEntry>());
            }

            entriesByInvoice.get(invoiceId).add(entry);
        }

        return entriesByInvoice;
    }

    private static Map<Long, Long> getInvoiceIdsByInvoiceEntry(PersistenceInterface pi, List<InvoiceEntry> entries) {
        Map<Long, Long> invoiceIdsByInvoiceEntry = new HashMap<Long, Long>();
        List<Long> invoiceEntryIds = new ArrayList<Long>();
        List<Object[]> results = null;
        String query = null;

        for (InvoiceEntry entry : entries) {
            if (entry.getClazz().equals(InvoiceEntry.class.toString())) {
                invoiceEntryIds.add(entry.getClazzId());
            }
        }

        // Skips the query when no entry needs resolving, which also avoids an empty IN list; if an
        // entry is joined to several invoices, the last row returned wins.
        if (invoiceEntryIds.size() > 0) {
            query = "select leadrecipientinvoice_id as invoiceid, invoiceentries_id as entryid from leadrecipientinvoice_invoiceentry where invoiceentries_id in ("
                    + StringUtils.join(invoiceEntryIds, ", ") + ")";
            results = pi.getSession().createSQLQuery(query).addScalar("invoiceid", Hibernate.LONG)
                    .addScalar("entryid", Hibernate.LONG).list();

            for (Object[] result : results) {
                invoiceIdsByInvoiceEntry.put((long) result[1], (long) result[0]);
            }
        }

        return invoiceIdsByInvoiceEntry;
    }
}
