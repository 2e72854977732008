/*
 * Emails a batch of campaign assignments as one HTML table and then marks them as sent. The
 * constructor stores the list. sendLeads renders that list through getTableContent, which joins
 * the header row from getTableHeader with one getTableRow per assignment, and mails the result to
 * the fixed recipient string. Only a successful send stamps each assignment with the send time and
 * the recipients; a failed send only logs an error.
 */
package net.telrenor.data.export.leads;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.telrenor.data.ResidentialProperty;
import net.telrenor.data.alarmleads.CampaignAssignment;
import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.export.recallchek.SendEmail;
import net.rws.common.FormatUtility;
import net.rws.common.ValidationUtility;

import org.apache.log4j.Logger;

public class LibertySecurityCRM {
	private static Logger log = Logger.getLogger(LibertySecurityCRM.class);
	/**
	 * This one string is used both to address the email and as the sentTo value recorded on each
	 * assignment.
	 */
	private static final String RECIPIENTS = "leads@recipient.example; crm-import@crm-parser.example";
	
	private List<CampaignAssignment> campaignAssignments;
	
	public LibertySecurityCRM(final List<CampaignAssignment> campaignAssignments) {
		this.setCampaignAssignments(campaignAssignments);
	}
	
	public void sendLeads() {
		// An empty list still produces a table, holding only the header row, and sends it.
		String table = getTableContent(getCampaignAssignments());
		String subject = "Alarm Leads from RWS " + FormatUtility.getDateString(new Date());
		boolean sent = SendEmail.sendMandrillHtmlEmail(
				"info@sender.example", 
				"info@sender.example", 
				SendEmail.getEmailList(RECIPIENTS),
				new ArrayList<String>(),
				subject, 
				table);
		if(!sent) {
			log.error("Liberty Security Leads not Sent");
		} else {
			updateSentStatus(getCampaignAssignments());
		}
	}
	
	private void updateSentStatus(final List<CampaignAssignment> campaignAssignments) {
		for(CampaignAssignment ca : campaignAssignments) {
			// Each assignment gets its own new Date, so the recorded times may differ by a few
			// milliseconds.
			ca.setLeadSent(new Date());
			ca.setSentTo(RECIPIENTS);
		}
	}
	
	private String getTableContent(final List<CampaignAssignment> campaignAssignments) {
		String table = "<table>";
		
		table += getTableHeader();
		for(CampaignAssignment ca : campaignAssignments) {
			table += getTableRow(ca);
		}
		
		table += "</table>";
		
		return table;
	}
	
	/**
	 * The fourteen cells must stay in the same order as the columns in getTableHeader, since
	 * nothing else ties a value to its heading.
	 */
	private String getTableRow(final CampaignAssignment ca) {
		ResidentialProperty property = ca.getLead().getProperty();
		BillableGroup company = property.getCompany();
		// Falls back to the company's contact name when ValidationUtility.isValidString rejects
		// the property's inspector name.
		String inspectorName = (ValidationUtility.isValidString(property.getInspectorName())) ? property.getInspectorName() : company.getContactName();
		String tableHeader = "<tr>";
		tableHeader += "<td>" + property.getId() + "</td>";
		tableHeader += "<td>" + company.getId() + "</td>";
		tableHeader += "<td>" + company.getCompanyName() + "</td>";
		tableHeader += "<td>" + inspectorName + "</td>";
		tableHeader += "<td>" + property.getFirstName() + "</td>";
		tableHeader += "<td>" + property.getLastName() + "</td>";
		tableHeader += "<td>" + property.getPhoneNumber() + "</td>";
		// Only the two optional fields go through FormatUtility.getHtmlValue; the rest are
		// concatenated as they are, and string concatenation renders a null value as the text
		// null.
		tableHeader += "<td>" + FormatUtility.getHtmlValue(property.getAlternatePhoneNumber()) + "</td>";
		tableHeader += "<td>" + FormatUtility.getHtmlValue(property.getClientEmails()) + "</td>";
		tableHeader += "<td>" + property.getStreet() + "</td>";
		tableHeader += "<td>" + property.getCity() + "</td>";
		tableHeader += "<td>" + property.getState() + "</td>";
		tableHeader += "<td>" + property.getZipcode() + "</td>";
		tableHeader += "<td>" + FormatUtility.getDateTimeSQLString(property.getInspectionDate()) + "</td>";
		tableHeader += "</tr>";
		return tableHeader;
	}
	
	/**
	 * The header cells use td rather than th, the same as the data rows.
	 */
	private String getTableHeader() {
		String tableHeader = "<tr>";
		tableHeader += "<td>RWS Homeowner ID</td>";
		tableHeader += "<td>RWS Inspector Company ID</td>";
		tableHeader += "<td>Inspector Company Name</td>";
		tableHeader += "<td>Inspector Name</td>";
		tableHeader += "<td>Homeowner First Name</td>";
		tableHeader += "<td>Homeowner Last Name</td>";
		tableHeader += "<td>Homeowner Phone</td>";
		tableHeader += "<td>Homeowner Alternate Phone</td>";
		tableHeader += "<td>Homeowner Email</td>";
		tableHeader += "<td>Inspection Address</td>";
		tableHeader += "<td>Inspection City</td>";
		tableHeader += "<td>Inspection State</td>";
		tableHeader += "<td>Inspection Zip Code</td>";
		tableHeader += "<td>Inspection Datetime</td>";
		tableHeader += "</tr>";
		return tableHeader;
	}
	

	public List<CampaignAssignment> getCampaignAssignments() {
		return campaignAssignments;
	}


	public void setCampaignAssignments(List<CampaignAssignment> campaignAssignments) {
		this.campaignAssignments = campaignAssignments;
	}
}
