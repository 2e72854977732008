/*
 * Parses the property id and campaign id from the request values; a missing or non-numeric id
 * becomes 0. When both ids are non-zero and the email is one valid address, it loads both records
 * from the "recalls" store. The text comes from the campaign's getInitialContactEmail(property,
 * email). In every other case the response body stays empty.
 */
package net.telrenor.servlets.emails;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.telrenor.data.ResidentialProperty;
import net.telrenor.data.alarmleads.LeadRecipientCampaign;
import net.rws.common.ValidationUtility;
import net.rws.common.data.PersistenceInterface;
import net.rws.common.html.Element;
import net.rws.common.servlets.GenericForm;
import net.rws.common.util.DatabaseRoutines;

/**
 * Writes a campaign's initial contact email, filled in for the given property and address, to the response.
 */
@WebServlet(urlPatterns={"/isg/LeadCampaignEmail"})
public class LeadCampaignEmail extends GenericForm  {

	private static final long serialVersionUID = 6100469935545706133L;
	
	public static final String FORM_ACTION = "/isg/LeadCampaignEmail";


	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		
		Map<String, Object> values = getValuesMap(request, new HashMap<String, Object>());
		
		ResidentialProperty property = null;
		LeadRecipientCampaign campaign = null;
		
		// A value that isValidLong rejects gives 0, and the guard below treats 0 as absent, so an
		// id of 0 cannot be requested.
		long propertyId = ValidationUtility.isValidLong((String)values.get("propertyId")) ? Long.parseLong((String)values.get("propertyId")) : 0;
		long campaignId = ValidationUtility.isValidLong((String)values.get("id")) ? Long.parseLong((String)values.get("id")) : 0;
		String email = (String)values.get("email");
		
		PersistenceInterface pi = null;
		
		if(propertyId != 0 && campaignId != 0 && ValidationUtility.isValidEmailSingle(email)) {
			
			try {
				pi = new PersistenceInterface("recalls");
				
				property = DatabaseRoutines.getObjectById(pi, propertyId, ResidentialProperty.class);
				campaign = DatabaseRoutines.getObjectById(pi, campaignId, LeadRecipientCampaign.class);
				
				// The campaign's template must exist and be non-blank after trimming before any
				// text is produced.
				if(property != null && campaign != null && campaign.getInitialContactEmail() != null && campaign.getInitialContactEmail().trim().length() > 0) {
					String initialEmail = campaign.getInitialContactEmail(property, email);
					// The writer is flushed and then closed, which ends the response body.
					response.getWriter().write(initialEmail);
					response.getWriter().flush();
					response.getWriter().close();
				}
			}
			finally {
				// The persistence object is created only inside the guarded branch, so it is null
				// and skipped when the parameters fail the checks.
				if(pi != null) {
					pi.close();
				}
			}
		}		
	}
	

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {}

	protected Map<String, Object> getFormValues(Class clazz, Object object, HttpServletRequest request) { return null; }
	
	
	protected List<Element> getPossibleElements(Object inputConditions) { return null; }


}
