/*
 * Records a visit to an ad link and sends the visitor on to that ad's click-through address. doGet
 * parses the id and optional propertyId parameters, then loads the ad and the property through one
 * PersistenceInterface. It saves an RTClickThrough when a property was found and redirects, with
 * filterClickThroughLink putting the property id into the target. The interface is opened once per
 * request and closed in the finally block on every exit, including the early returns inside the
 * try.
 */
package net.telrenor.servlets.recallchek;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.telrenor.data.ResidentialProperty;
import net.telrenor.data.company.contractors.ContractorReferral;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.recallchek.RTClickThrough;
import net.telrenor.data.recallchek.RecallTrakAdd;
import net.rws.common.ValidationUtility;
import net.rws.common.html.Element;
import net.rws.common.util.DatabaseRoutines;

import org.apache.log4j.Logger;

/**
 * Logs a recalltrak ad click through.  Takes the ad id and an optional property id,
 * logs the click with the property, then redirects to the ad's click through link.
 *
 */
public class TrackRTAddClickThrough extends net.rws.common.servlets.GenericForm {

	private static final long serialVersionUID = 4378212198074832148L;
	private static Logger log = Logger.getLogger(Logger.class);
	public static final String FORM_ACTION = "/TrackRTAddClickThrough";
	
	
	public void doGet(HttpServletRequest request, HttpServletResponse response)
	throws ServletException, IOException {

		Map<String,String> errors = new HashMap<String,String>();
		Map<String,Object> values = getValuesMap(request, errors);
		String propertyIdString = (String)values.get("propertyId");
		String rtAddIdString = (String)values.get("id");
		PersistenceInterface pi = null;
		// Parameters that are missing or fail isValidLong become null rather than throwing, so a
		// bad propertyId only skips the property lookup.
		Long propertyId = ValidationUtility.isValidLong(propertyIdString) ? Long.parseLong(propertyIdString) : null;
		Long rtAddId = ValidationUtility.isValidLong(rtAddIdString) ? Long.parseLong(rtAddIdString) : null;
		String ipAddress = request.getRemoteAddr();
		String redirectLink = null;
		ResidentialProperty property;

		// Without a usable ad id the method returns before opening persistence, sending no
		// redirect or body.
		if(rtAddId == null)
			return;


		
		try {
			pi = new PersistenceInterface();

			property = propertyId != null ? DatabaseRoutines.getObjectById(pi, propertyId, ResidentialProperty.class) : null;



			RecallTrakAdd rtAdd = DatabaseRoutines.getObjectById(pi, rtAddId, RecallTrakAdd.class);
			// The referral is looked up under the same id only when no ad matched that id.
			ContractorReferral contractorReferral = rtAdd == null ? DatabaseRoutines.getObjectById(pi, rtAddId, ContractorReferral.class) : null;

			// When no ad is stored under the id, the request ends here with no redirect.
			if(rtAdd == null) {
				return;
			}

			if(rtAdd != null || contractorReferral != null) {
				// A click-through row is written only when the property was found; an unknown or
				// absent property still redirects but records nothing.
				if(property != null) {
					RTClickThrough rtClickThrough = new RTClickThrough();
					rtClickThrough.setContractorReferral(contractorReferral);
					rtClickThrough.setProperty(property);
					rtClickThrough.setRecallTrakAdd(rtAdd);
					rtClickThrough.setIpAddress(ipAddress);
					pi.save(rtClickThrough);
				}

				redirectLink = rtAdd != null ? rtAdd.getClickThroughLink() : contractorReferral.getContractor().getWebsite();
			}
			log.info("RT click through from property " + propertyId + ".  Redirecting to " + redirectLink);
			// The placeholder is filled whenever a numeric propertyId was supplied, even if no
			// property with that id exists.
			response.sendRedirect(propertyId != null ? filterClickThroughLink(redirectLink, propertyId) : redirectLink);
			response.getWriter().close();	
		}
		
		finally {
			if(pi != null)
				pi.close();
		}
	}

	/**
	 * Searches through the click through link and replaces information that is to be provided dynamically
	 */
	private String filterClickThroughLink(String link, long propertyId) {
		// String.replace swaps every occurrence, so a link holding PROPERTY_ID twice with
		// propertyId 42 gets 42 in both places, and a link without the token comes back unchanged.
		String filteredLink = link;
		
		// Replace PROPERTY_ID with the property's id
		filteredLink = filteredLink.replace("PROPERTY_ID", propertyId + "");
		
		return filteredLink;
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response)
	throws ServletException, IOException {
	}

	@Override
	protected Map<String, Object> getFormValues(Class clazz, Object object,
			HttpServletRequest request) {
		return null;
	}

	@Override
	protected List<Element> getPossibleElements(Object inputConditions) {
		return null;
	}

}
