/*
 * Builds HTML receipt emails for consumers and hands them to SendEmail.sendHtmlEmail, whose result
 * each public method returns. Each public method has a private builder that returns the full HTML
 * body. All three builders pass names through escapeHtml, and the two payment bodies format the
 * price as currency. The TempConsumerData variants add a revisit link built from the record's id
 * and key.
 */
package net.telrenor.data.export.recallchek;

import java.text.NumberFormat;

import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.recallchek.consumers.TempConsumerData;

public class SendConsumerEmail {

	/**
	 * Returns whatever SendEmail.sendHtmlEmail reports.
	 */
	public static boolean sendConsumerPaymentConfirmation(String email, String firstName, String lastName, float price) {
		// setup email message
		String body = getConsumerPaymentConfirmationBody(firstName, lastName, price);
		return SendEmail.sendHtmlEmail(email, "Consumer RecallChek Receipt", body);
	}
	
	private static String getConsumerPaymentConfirmationBody(String firstName, String lastName, float price) {
		// The price uses the JVM default locale's currency format with " USD" appended, so under a
		// US locale 19.5f reads "$19.50 USD".
		String body = "<html><body>" +
				"<div style=\"width:800px; height:auto\">" +
				"<div><img src=\"http://reports.example/images/logo12.png\" width=300px height=66px /></div>" +
				"<div><br/>" +
				"Dear "+escapeHtml(firstName) + " " + escapeHtml(lastName) + ",<br/><br/>" +
				"Your payment has been processed for your RecallChek report in the amount of " + NumberFormat.getCurrencyInstance().format(price) + " USD.<br/><br/>" +
				"You will be emailed a copy of your RecallChek report in the next 48 business hours.<br/><br/>" +
				"We appreciate your business.<br/><br/>" +
				"Sincerely,<br/><br/>" +
				"The RecallChek Team<br/>" +
				"800-555-0199<br/><br/>" +
				"</div>" +
				"</div>" +
				"</body></html>";
		return body;
	}

	/**
	 * tempData must be non-null, since its email is read before anything else.
	 */
	public static boolean sendConsumerPaymentConfirmation(TempConsumerData tempData) {
		// setup email message
		String email = tempData.getEmail();
		String body = getConsumerPaymentConfirmationBody(tempData);
		return SendEmail.sendHtmlEmail(email, "Consumer RecallChek Receipt", body);
	}
	
	/**
	 * Unlike the name-and-price body, this one points the consumer to a revisit link instead of
	 * promising the report within 48 hours. The id and key are concatenated into the link as they
	 * are.
	 */
	private static String getConsumerPaymentConfirmationBody(TempConsumerData tempData) {
		String body = "<html><body>" +
				"<div style=\"width:800px; height:auto\">" +
				"<div><img src=\"http://reports.example/images/logo12.png\" width=300px height=66px /></div>" +
				"<div><br/>" +
				"Dear "+escapeHtml(tempData.getFirstName()) + " " + escapeHtml(tempData.getLastName()) + ",<br/><br/>" +
				"Your payment has been processed for your RecallChek report in the amount of " + NumberFormat.getCurrencyInstance().format(tempData.getPrice()) + " USD.<br/><br/>" +
				"If you were unable to finish filling out the information required for your RecallChek you can revisit it by going to the link below.<br/><br/>" +
				"http://reports.example/app/consumers/revisit?revisitId="+tempData.getId()+"&revisitKey="+tempData.getKey() + "<br/><br/>" +
				"We appreciate your business.<br/><br/>" +
				"Sincerely,<br/><br/>" +
				"The RecallChek Team<br/>" +
				"800-555-0199<br/><br/>" +
				"</div>" +
				"</div>" +
				"</body></html>";
		return body;
	}

	/**
	 * The subject carries tempData.getAddress() as plain text. Both tempData and company are
	 * dereferenced, so neither may be null.
	 */
	public static boolean sendConsumerConfirmation(TempConsumerData tempData, BillableGroup company, boolean hasAppliances) {
		// setup email message
		String email = tempData.getEmail();
		String body = getConsumerConfirmationBody(tempData, company, hasAppliances);
		return SendEmail.sendHtmlEmail(email, "RecallChek Receipt for "+tempData.getAddress(), body);
	}
	
	/**
	 * The body is built in pieces: the opening divs stay open here and are closed only by the
	 * footer, so the footer must be appended last.
	 */
	private static String getConsumerConfirmationBody(TempConsumerData tempData, BillableGroup company, boolean hasAppliances) {
		String body = "<html><body>" +
				"<div style=\"width:800px; height:auto\">" +
				"<div><img src=\"http://reports.example/images/logo12.png\" width=300px height=66px /></div>" +
				"<div><br/>";
				
		// This greeting has no "Dear" prefix, unlike the payment receipts.
		body += escapeHtml(tempData.getFirstName()) + " " + escapeHtml(tempData.getLastName()) + ",<br/><br/>" +
				"Thank you for purchasing your RecallChek report through " + escapeHtml(company.getCompanyName()) + ".  ";
		
		// Used when the consumer has not yet entered appliances, so it sends them to the revisit
		// link to finish the report.
		String withoutAppliances = "Follow the link below to complete your RecallChek Report.  You will be prompted to enter information about the appliances for this property, including the name of the appliance, brand, model number and serial number.  You will want to have this information available when you complete the report.<br/><br/>" +
				"http://reports.example/app/consumers/revisit?revisitId="+tempData.getId()+"&revisitKey="+tempData.getKey() + "<br/><br/>" +
				"If you are having trouble clicking the link above, you can copy and past the entire link into the address bar of your internet browser.<br/><br/>";
		
		String withAppliances = "You will receive a copy of your RecallChek report within 24 hours via email.<br/><br/>";
		
		String footer = 
				"Sincerely,<br/><br/>" +
				"The RecallChek Team<br/>" +
				"800-555-0199<br/><br/>" +
				"</div>" +
				"</div>" +
				"</body></html>";
		
		// For example, hasAppliances true appends only the 24-hour delivery notice, and false
		// appends the revisit link and its instructions.
		body += (hasAppliances) ? withAppliances : withoutAppliances;
		body += footer;
		
		return body;
	}

	/**
	 * Replaces the five HTML-special characters with entities so that names cannot add markup. For
	 * example, "Tom & Jerry's" becomes "Tom &amp; Jerry&#39;s". A null input returns null, which
	 * concatenation renders as "null".
	 */
	private static String escapeHtml(String text) {
		if (text == null) {
			return null;
		}
		// The capacity is only a starting size; each escaped character makes the result longer
		// than the input.
		StringBuilder sb = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			switch (c) {
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
