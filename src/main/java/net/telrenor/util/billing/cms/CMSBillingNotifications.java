/*
 * Sends billing emails to contractors about their invoices. The batch entry point opens a
 * persistence session, queries the ids of invoices whose state is not REVIEWED (oldest invoice
 * date first), loads each one and sends it a payment-failed notice, then closes the session. Both
 * notice builders fetch the rendered invoice HTML over HTTP from the invoice servlet and append a
 * PDF download link. They send only when that HTML is non-blank, and after a successful send they
 * attach an EmailEvent to the invoice's contractor referral.
 */
package net.telrenor.util.billing.cms;

import java.util.ArrayList;
import java.util.List;

import net.telrenor.data.EmailEvent;
import net.telrenor.data.billing.Invoice.InvoiceState;
import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.contractors.Contractor;
import net.telrenor.data.contractors.ContractorInvoice;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.export.recallchek.SendEmail;
import net.telrenor.servlets.inspectors.contractors.GetContractorInvoicePdf;
import net.rws.common.FormatUtility;
import net.rws.common.ValidationUtility;
import net.rws.common.util.DatabaseRoutines;
import net.rws.common.util.HttpUtil;
import net.rws.common.util.SearchCriteria;

public class CMSBillingNotifications {

	public CMSBillingNotifications() {
	}
	
	/**
	 * Owns its session: the finally block closes it even if a lookup or send throws, and the null
	 * check covers a failing constructor.
	 */
	public static void sendInvoiceAlerts() {
		PersistenceInterface pi = null;
		
		try{
			pi = new PersistenceInterface();
			List<Long> invoiceIds = getUnReleasedInvoiceProjections(pi);
			sendInvoiceAlerts(pi, invoiceIds);
		}
		finally{
			if(pi!=null) pi.close();
		}
	}
	
	private static void sendInvoiceAlerts(PersistenceInterface pi, List<Long> invoiceIds){
		// Every queried invoice gets the failed-payment notice whatever its state; only the four
		// failure states add a reason sentence.
		for(long invoiceId : invoiceIds){
			ContractorInvoice invoice = DatabaseRoutines.getObjectById(pi, invoiceId, ContractorInvoice.class);
			
			sendPaymentFailedNotification(invoice);
		}
	}
	
	/**
	 * Returns true only when the invoice HTML came back non-blank and the send call reported
	 * success. The amount quoted is amountProcessed formatted to two decimals, not the balance
	 * left on the invoice.
	 */
	public static boolean sendPaymentNotificationWithInvoice(ContractorInvoice invoice,float amountProcessed){
		String inspectionCompanyName = invoice.getContractorReferral().getCompany().getCompanyName();
		
		String subject = "Payment Applied: "+inspectionCompanyName+" Invoice #"+invoice.getId();
		
		String html = "";
		
		String invoiceHtml = getInvoiceHtml(invoice);
		
		String recipient = invoice.getContractorReferral().getContractor().getEmail();
		
		boolean sent = false;
		EmailEvent emailEvent = null;

		// With no invoice HTML, nothing is sent and no event is recorded, so the method returns
		// false.
		if(invoiceHtml!=null && invoiceHtml.trim().length()>0){
			html+="A payment has been processed in the amount of "+FormatUtility.formatPrice(amountProcessed, 2)+
					" towards your "+inspectionCompanyName+" invoice for services provided as part of our approved vendor program.<br/><br/>";
			
			html+=invoiceHtml;
		
			sent = SendEmail.sendMandrillHtmlEmail("info@vendor.example", "info@vendor.example", SendEmail.getEmailList(recipient), new ArrayList(), subject, html);
		}
		
		if(sent){
			emailEvent = new EmailEvent(recipient,"Contractor Network",sent);
			emailEvent.setDescription("Billing - Payment Processed for Invoice # "+invoice.getId());
			invoice.getContractorReferral().getEmailEvents().add(emailEvent);
		}
		
		return sent;
	}
	
	/**
	 * The quoted balance comes from CMSBillingUtility.getAmountDue: entry total minus amount
	 * billed, rounded to cents. For example, entries totalling 150.00 with 50.00 billed give
	 * "$100.00".
	 */
	public static boolean sendPaymentFailedNotification(ContractorInvoice invoice){
		float amountDue = CMSBillingUtility.getAmountDue(invoice);
		Contractor contractor = invoice.getContractorReferral().getContractor();
		
		BillableGroup company = invoice.getContractorReferral().getCompany();
		String inspectionCompanyName = company.getCompanyName();
		
		String subject = "PAYMENT FAILED: "+inspectionCompanyName+" Invoice #"+invoice.getId();
		String html = "You currently have an outstanding invoice from "+inspectionCompanyName+" for $"+FormatUtility.formatPrice(amountDue, 2)+".  ";
		boolean sent = false;
		
		String recipient = contractor.getEmail();
		EmailEvent emailEvent = null;
		String invoiceHtml = getInvoiceHtml(invoice);
		// Any other state, such as null or NEGATIVE_BALANCE, adds no reason sentence, and the rest
		// of the message is still built.
		if(InvoiceState.DECLINED.equals(invoice.getInvoiceState())){
			html += "An attempt to run your card for this amount was declined.  ";
		}
		else if(InvoiceState.EXPIRED.equals(invoice.getInvoiceState())){
			html += "The card we have on file for you has expired.  ";
		}
		else if(InvoiceState.NO_CARD.equals(invoice.getInvoiceState())){
			html += "We do not have a card on file for you.  ";
		}
		else if(InvoiceState.ERROR.equals(invoice.getInvoiceState())){
			html += "An attempt to run your card for this amount failed.  ";
		}
		
		html +="Please update your credit card on file at <a href=\"https://portal.example/\">portal.example/</a> .  " + 
				"Once you are logged in select the Payment Methods option from the left side menu. You can update your credit card information here. "+
				"We will attempt to  process your credit card on file next Monday for your outstanding balance. "+
				"Failure to resolve your billing issue before the next billing cycle will result in the suspension of service.<br/><br/>"+
				"Sincerely,<br/><br/>"+company.getContactName()+"<br/>"+
				company.getCompanyName()+"<br/>"+
				FormatUtility.formatPhoneNumber(company.getPhoneNumber())+"<br/><br/>";
		
		// The body and signature are built first, but sending still depends on the invoice HTML
		// being a valid string.
		if(ValidationUtility.isValidString(invoiceHtml)){
			html+=invoiceHtml;
			sent = SendEmail.sendMandrillHtmlEmail("info@vendor.example", "info@vendor.example", SendEmail.getEmailList(recipient), new ArrayList(), subject, html);
		}
		
		if(sent){
			emailEvent = new EmailEvent(recipient,"Contractor Network",sent);
			emailEvent.setDescription("Billing - Payment Failed for Invoice #"+invoice.getId());
			invoice.getContractorReferral().getEmailEvents().add(emailEvent);
		}
		
		return sent;
	}
	
	/**
	 * The base URL comes from the app.url system property, with a default when it is unset. The
	 * download link is appended only to a non-blank page, so a null or whitespace-only result
	 * reaches callers unchanged and blocks the send.
	 */
	private static String getInvoiceHtml(ContractorInvoice invoice){
		String localAddress = System.getProperty("app.url", "http://app.example");
		
		long companyId = invoice.getContractorReferral().getCompany().getId();
		
		String servletAddress = localAddress+GetContractorInvoicePdf.INVOICE_SERVLET+
				"?id="+invoice.getId()+"&companyId="+companyId+"&key=SERVICE_KEY_PLACEHOLDER";
		
		String html = null;
		
		html = HttpUtil.getWebPage(servletAddress);
		
		if(html!=null && html.trim().length()>0){
			html+= getInvoiceDownloadLinkHtml(invoice.getId(), companyId);
		}
		
		return html;
	}
	
	private static String getInvoiceDownloadLinkHtml(long invoiceId,long companyId){
		String links = "<br/><br/><div>";
			links +="<b>You may download a PDF of your invoice by clicking the link below.</b><br/>";
			links +="<a href=\""+getInvoiceDownloadLink(invoiceId, companyId)+"\">Download Invoice</a></div>";
			
		return links;
	}
	
	/**
	 * Builds the link on a fixed host from the servlet's simple class name rather than the
	 * INVOICE_SERVLET path or app.url, and adds no key parameter.
	 */
	private static String getInvoiceDownloadLink(long invoiceId,long companyId){
		String links = "http://app.example/"+GetContractorInvoicePdf.class.getSimpleName()+
				"?id="+invoiceId+"&companyId="+companyId;
		return links;
	}
	
	/**
	 * The query projects ids only, excludes REVIEWED invoices through an inequality, and sorts by
	 * invoice date ascending.
	 */
	private static List<Long> getUnReleasedInvoiceProjections(PersistenceInterface pi){
		List<SearchCriteria> searchConstraints = new ArrayList<SearchCriteria>();
		searchConstraints.add(new SearchCriteria("id","id",SearchCriteria.searchTypes.PROJECTION));
		
		searchConstraints.add(new SearchCriteria("invoiceState",InvoiceState.REVIEWED,SearchCriteria.searchTypes.INEQUALITY));
		searchConstraints.add(new SearchCriteria("invoiceDate","ASC",SearchCriteria.searchTypes.ORDER_BY));
		
		return pi.searchClassByCriteria(ContractorInvoice.class, searchConstraints);
	}
}
