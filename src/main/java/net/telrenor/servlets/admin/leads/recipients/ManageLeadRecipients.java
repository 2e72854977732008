/*
 * Lists every lead recipient returned by DatabaseRoutines.getLeadRecipients in a four-column
 * table, with an Add Lead Recipient link above it. doGet loads the recipients, passes them to
 * setInputsAttribute, closes the session and forwards to the generic form page; doPost does the
 * same. getPossibleElements expects that same recipient list as its inputConditions. Each row
 * links the company name to the recipient's edit page and also links to the page that reconciles
 * its assigned leads.
 */
package net.telrenor.servlets.admin.leads.recipients;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.telrenor.data.alarmleads.LeadRecipient;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.util.DatabaseRoutines;
import net.rws.common.html.Element;
import net.rws.common.html.Table;
import net.rws.common.servlets.GenericForm;

import org.apache.log4j.Logger;

public class ManageLeadRecipients extends GenericForm {
	private static final long serialVersionUID = -1919703256193137035L;
	private static Logger log = Logger.getLogger(ManageLeadRecipients.class);
	private String HEADER = "Manage Lead Recipients";
	private static final String MANAGE_RECIPIENT_URL = ManageLeadRecipient.FORM_ACTION;
	private static final String RECONCILE_RECIPIENT_URL = "/isg/admin/leads/ReconcileAssignedLeads";
	public static final String FORM_ACTION = "/isg/admin/leads/ManageLeadRecipients";
	
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		PersistenceInterface pi = null;
		try{
			pi= new PersistenceInterface();
			List<LeadRecipient> leadRecipients = DatabaseRoutines.getLeadRecipients(pi);
			setInputsAttribute(request, leadRecipients);
		}
		finally{
			if(pi !=null){
				pi.getSession().close();
			}
		}
		setRequiredAttributes(request, new ArrayList(),"", "",HEADER);
		request.getRequestDispatcher("/GenericForm.fjsp").forward(request,response);
	}
		
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// Posting only redisplays the list.
		doGet(request, response);
	}

	protected Map<String, Object> getFormValues(Class clazz, Object object, HttpServletRequest request) {
		return null;
	}

	protected List<Element> getPossibleElements(Object inputConditions) {
		// Four header cells come first, and each recipient adds four more. The Table built with
		// four columns therefore shows one recipient per row.
		List<LeadRecipient> LeadRecipients = (List<LeadRecipient>) inputConditions;
		List<Element> elements = new ArrayList<Element>();
		elements.add(new Element("Program"));
		elements.add(new Element("Active"));
		elements.add(new Element("Priority"));
		elements.add(new Element("Reconcile"));
		for(LeadRecipient leadRecipient : LeadRecipients){
			// The company name is escaped before it becomes link text; the numeric id is inserted
			// as it is.
			elements.add(new Element("<a href=\"" + MANAGE_RECIPIENT_URL + "?" + ManageLeadRecipient.OBJECT_ID + "=" + leadRecipient.getId() + "\">" + escapeHtml(leadRecipient.getCompany()) + "</a>",Element.Alignment.left));
			elements.add(new Element((leadRecipient.isActive()) ? "<font color=\"green\">Yes</font>" : "<font color=\"red\">No</font>"));
			elements.add(new Element(leadRecipient.getPriority()+""));
			elements.add(new Element("<a href=\"" + RECONCILE_RECIPIENT_URL + "?id=" + leadRecipient.getId() + "\">Reconcile Assigned Leads</a>"));
		}
		Table tierTable = new Table(elements,4);
		// The element list is rebuilt so that the Add link comes before the table.
		elements= new ArrayList<Element>();
		elements.add(new Element("<a href=\"" + ManageLeadRecipient.FORM_ACTION + "\">Add Lead Recipient</a>"));		
		((List) elements).add(tierTable);
		return elements;
	}

	/**
	 * Replaces the five HTML-special characters, e.g. A&B <x> becomes A&amp;B &lt;x&gt;. A null
	 * input stays null.
	 */
	private static String escapeHtml(String text) {
		if(text == null){
			return null;
		}
		StringBuilder sb = new StringBuilder(text.length());
		for(char c : text.toCharArray()){
			switch(c){
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
}
