/*
 * Handles a lead integration request that sets the disposition on a property's lead, reading id,
 * leadRecipientId and disposition from request parameters and answering in XML or JSON. doGet
 * first runs every check that needs no database: validateParameters records missing values, then
 * getId and getDisposition record values that do not parse, all into one error map keyed by error
 * code. Only when that map is empty does it open a PersistenceInterface, load the property and
 * check that its lead is assigned to the given recipient, closing the interface in finally. doPost
 * delegates to doGet, so both behave alike.
 */
package net.telrenor.servlets.integration.leads;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.telrenor.data.ResidentialProperty;
import net.telrenor.data.alarmleads.LeadCallEvent;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.integration.recallchek.IntegrationError;
import net.telrenor.data.integration.recallchek.IntegrationResponse;
import net.telrenor.servlets.integration.recallchek.IntegrationServletUtility;
import net.rws.common.util.DatabaseRoutines;

import org.apache.log4j.Logger;

public class UpdateDisposition extends HttpServlet
{
	private static final long serialVersionUID = -7039482209016666154L;

	private static final Logger log = Logger.getLogger(UpdateDisposition.class);

	private static final String DISPOSITION = "disposition";
	private static final String LEAD_RECIPIENT_ID = "leadRecipientId";
	
	private static final String MISSING_PROPERTY_ID_CODE = "100";
	private static final String MISSING_DISPOSITION_CODE = "101";
	private static final String MISSING_LEAD_RECIPIENT_ID_CODE = "104";
	
	private static final String INVALID_PROPERTY_ID_CODE = "102";
	private static final String INVALID_DISPOSITION_CODE = "103";
	private static final String INVALID_LEAD_RECIPIENT_ID_CODE= "105";

	private static final String MISSING_PROPERTY_ID = "No property id submitted";
	private static final String MISSING_DISPOSITION = "No disposition submitted";
	private static final String MISSING_LEAD_RECIPIENT_ID = "No lead recipient id submitted";
	
	private static final String INVALID_PROPERTY_ID = "No property found for id submitted";
	private static final String INVALID_DISPOSITION = "Disposition is not valid";
	private static final String INVALID_LEAD_RECIPIENT_ID = "Lead Recipient Id is not valid";

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		PersistenceInterface pi = null;
		PrintWriter out = response.getWriter();
		String propertyIdString = request.getParameter("id");
		String leadRecipientIdString = request.getParameter(LEAD_RECIPIENT_ID);
		String dispositionString = request.getParameter(DISPOSITION);
		
		// Keyed by error code, so each code appears at most once; a later put with the same code
		// replaces the earlier error.
		Map<String, IntegrationError> errors = new HashMap<String, IntegrationError>();
		
		long propertyId = 0; 
		long leadRecipientId = 0;		
		LeadCallEvent.Disposition disposition = null;
		
		String confirmationNumber = null;
		// All three parse steps run even after a missing value is recorded. Example: id=abc,
		// leadRecipientId=7 and no disposition gives codes 101 and 102, and the database is never
		// touched.
		validateParameters(propertyIdString, dispositionString, leadRecipientIdString, errors);
		propertyId = getId(propertyIdString, INVALID_PROPERTY_ID_CODE, INVALID_PROPERTY_ID, errors);
		leadRecipientId = getId(leadRecipientIdString, INVALID_LEAD_RECIPIENT_ID_CODE, INVALID_LEAD_RECIPIENT_ID, errors);
		disposition = getDisposition(dispositionString, errors);
		
		if(errors.size() == 0)
		{
			try 
			{
				pi = new PersistenceInterface();
				ResidentialProperty property = DatabaseRoutines.getObjectById(pi, propertyId, ResidentialProperty.class);
				if(property != null && property.getLead() != null)
				{
					// A lead with no campaign assignments at all, or none for this recipient, is
					// reported under the same code 102 as a missing property or lead.
					if(property.getLead().getCampaignAssignments().size() == 0 || property.getLead().getCampaignAssignmentsByLeadRecipient(leadRecipientId).size() == 0)
					{
						log.info("Property with property id " + propertyId + " not assigned to " + leadRecipientId);
						errors.put(INVALID_PROPERTY_ID_CODE, new IntegrationError(INVALID_PROPERTY_ID, INVALID_PROPERTY_ID_CODE));
					}
					else
					{
						log.info("Updating disposition for property " + propertyId + " to " + dispositionString);
						property.getLead().setDisposition(disposition);
						// The confirmation number is the property id as text; it stays null on
						// every error path.
						confirmationNumber = "" + propertyId;
					}
				}
				else
				{
					log.info("No property or lead for property with property id " + propertyId);
					errors.put(INVALID_PROPERTY_ID_CODE, new IntegrationError(INVALID_PROPERTY_ID, INVALID_PROPERTY_ID_CODE));
				}
			}
			finally
			{
				if(pi != null)
				{
					pi.close();
				}
			}
		}
		// The error list is passed only when errors exist, so a successful response carries the
		// confirmation number and null for errors.
		IntegrationResponse integrationReponse = new IntegrationResponse(confirmationNumber, errors.size() == 0 ? null : IntegrationServletUtility.getErrorListFromMap(errors));
		// Any json parameter, even an empty one, selects JSON; without it getResponse produces
		// XML.
		String xmlResponse = integrationReponse.getResponse(request.getParameter("json") != null);
		out.print(xmlResponse);
		out.flush();
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		doGet(request, response);
	}

	/**
	 * Converts the text with the enum's valueOf, which must match a constant name exactly and is
	 * case-sensitive; an unknown name, including an empty string, logs a warning, records code 103
	 * and returns null. Null input returns null with no error, since validateParameters already
	 * reported it.
	 */
	private LeadCallEvent.Disposition getDisposition(String dispositionString, Map<String, IntegrationError> errors)
	{
		LeadCallEvent.Disposition disposition = null;
		if(dispositionString != null)
		{
			try
			{
				disposition = LeadCallEvent.Disposition.valueOf(dispositionString);
			}
			catch(IllegalArgumentException e)
			{
				log.warn(e, e);
				errors.put(INVALID_DISPOSITION_CODE, new IntegrationError(INVALID_DISPOSITION, INVALID_DISPOSITION_CODE));
			}
		}
		return disposition;
	}

	/**
	 * Shared by the property id and the lead recipient id: parses a decimal long, and on a bad
	 * value records the caller's code and message and returns 0. Null input returns 0 with no
	 * error, so a missing id yields only its missing code, not an invalid one.
	 */
	private long getId(String propertyIdString, String errorCode, String errorMessage, Map<String, IntegrationError> errors)
	{
		long propertyId = 0;
		if(propertyIdString != null)
		{
			try
			{
				propertyId = Long.parseLong(propertyIdString);
			}
			catch(NumberFormatException e)
			{
				log.warn(e, e);
				errors.put(errorCode, new IntegrationError(errorMessage, errorCode));
			}
		}
		return propertyId;
	}

	/**
	 * Records one missing-value error per null parameter, codes 100, 101 and 104; an empty string
	 * is not null, passes here, and then fails parsing.
	 */
	private void validateParameters(String propertyId, String disposition, String leadRecipientIdString, Map<String, IntegrationError> errors)
	{
		if(propertyId == null)
		{
			errors.put(MISSING_PROPERTY_ID_CODE, new IntegrationError(MISSING_PROPERTY_ID, MISSING_PROPERTY_ID_CODE));
		}
		if(disposition == null)
		{
			errors.put(MISSING_DISPOSITION_CODE, new IntegrationError(MISSING_DISPOSITION, MISSING_DISPOSITION_CODE));
		}
		if(leadRecipientIdString == null)
		{
			errors.put(MISSING_LEAD_RECIPIENT_ID_CODE, new IntegrationError(MISSING_LEAD_RECIPIENT_ID, MISSING_LEAD_RECIPIENT_ID_CODE));
		}
	}
}
