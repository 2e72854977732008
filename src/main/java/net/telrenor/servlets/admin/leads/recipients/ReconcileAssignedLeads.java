/*
 * Reconciles assigned leads for one lead recipient. The recipient is loaded from the "id"
 * parameter, and LeadUtility.reconcileAssignedLead runs once per campaign with one shared
 * PersistenceInterface. The summed count becomes a "message" request attribute, and the request is
 * then forwarded to the manage lead recipients page. POST does the same, and the GenericForm hooks
 * return null because this servlet renders no form of its own.
 */
package net.telrenor.servlets.admin.leads.recipients;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.telrenor.data.alarmleads.LeadRecipient;
import net.telrenor.data.alarmleads.LeadRecipientCampaign;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.util.LeadUtility;
import net.rws.common.html.Element;
import net.rws.common.servlets.GenericForm;
import net.rws.common.util.DatabaseRoutines;

public class ReconcileAssignedLeads  extends GenericForm {
	
	private static final long serialVersionUID = 3633332042925105680L;
	
	public static final String FORM_ACTION = "/isg/admin/leads/ReconcileAssignedLeads";

	/* (non-Javadoc)
	 * @see net.rws.common.servlets.GenericForm#doGet(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	public void doGet(
			HttpServletRequest request, 
			HttpServletResponse response)
				throws ServletException,IOException 
	{
		PersistenceInterface pi = null;
		
		// Parsed before the try, so a missing or bad id throws before a PersistenceInterface is
		// opened.
		long recipientId = Long.parseLong(request.getParameter("id"));
		
		try {
			pi = new PersistenceInterface();
			LeadRecipient recipient = DatabaseRoutines.getObjectById(pi, recipientId, LeadRecipient.class);
			// Per-campaign counts are summed: campaigns returning 2 and 3 give "5 leads
			// reconciled", and a recipient with no campaigns gives "0 leads reconciled".
			int reconciledLeads = 0;
			for (LeadRecipientCampaign campaign : recipient.getCampaigns()) {
				reconciledLeads += LeadUtility.reconcileAssignedLead(pi, campaign);
			}
			// Passed as a request attribute, so it reaches the forward target but would not
			// survive a redirect.
			request.setAttribute("message", reconciledLeads + " leads reconciled");
		} finally {
			// pi is closed before the forward, so the target page opens its own persistence if it
			// needs one.
			if (pi!=null)
				pi.close();
		}
		
		// A forward, not a redirect: the browser URL stays on this servlet, and reloading it runs
		// the reconciliation again.
		request.getRequestDispatcher("/isg/admin/leads/ManageLeadRecipients").forward(request, response);
	}

	/* (non-Javadoc)
	 * @see net.rws.common.servlets.GenericForm#doPost(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	public void doPost(
			HttpServletRequest request, 
			HttpServletResponse response)
				throws ServletException, IOException 
	{
		// POST triggers the same reconciliation as GET.
		doGet(request, response);
	}

	/* (non-Javadoc)
	 * @see net.rws.common.servlets.GenericForm#getFormValues(java.lang.Class, java.lang.Object, javax.servlet.http.HttpServletRequest)
	 */
	@Override
	protected Map<String, Object> getFormValues(
			Class clazz, 
			Object object,
			HttpServletRequest request) 
	{
		// Always null; nothing here reads form fields.
		return null;
	}

	/* (non-Javadoc)
	 * @see net.rws.common.servlets.GenericForm#getPossibleElements(java.lang.Object)
	 */
	@Override
	protected List<Element> getPossibleElements(Object inputConditions) {
		// Always null; no element list is built because the request is always forwarded elsewhere.
		return null;
	}
}
