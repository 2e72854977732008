/*
 * Returns the distinct appliance names and brand names from the recall data for auto-complete,
 * with a checksum over both lists, after checking integration and inspector credentials. A request
 * carrying a checksum parameter gets only the checksum, which lets a caller compare it with one it
 * holds without downloading the lists. Credential errors go out through
 * IntegrationServletUtility.sendResponse; any exception during the work is logged and answered
 * with a generic code 499 error. The PersistenceInterface opened after the presence check is
 * closed in finally.
 */
package net.telrenor.servlets.integration.recallchek;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.integration.recallchek.IntegrationError;
import net.telrenor.data.integration.recallchek.IntegrationResponse;
import net.telrenor.util.RecallUtility;
import net.rws.common.html.Element;
import net.rws.common.servlets.GenericForm;

import org.apache.log4j.Logger;

/**
 * Get the data to autocomplete appliance and appliance brand name
 * 
 */
public class GetApplianceOptions extends GenericForm
{
	private static final long serialVersionUID = 5485308955185438984L;
	
	private static Logger log = Logger.getLogger(GetApplianceOptions.class);

	private static final String CHECKSUM = "checksum";
	
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException
	{
		Map<String, Object> values = getValuesMap(request, new HashMap<String, String>());
		// Used only in the catch block to build the error response.
		IntegrationResponse integrationResponse = new IntegrationResponse();
		PersistenceInterface pi = null;
		boolean isChecksum = request.getParameter(CHECKSUM) != null;
		
		String integrationUserName = (String)values.get("integrationUserName");
		String integrationPassword = (String)values.get("integrationPassword");
		String inspectorUserName = (String)values.get("inspectorUserName"); 
		String inspectorPassword = (String)values.get("inspectorPassword");
		boolean jsonResponse = request.getParameter("json") != null;
		
		ApplianceOptions applianceOptions = new ApplianceOptions();
		
		Map<String, IntegrationError> errors = new HashMap<String, IntegrationError>();
		PrintWriter out = response.getWriter();
		List<String> appliances = null;
		List<String> brands = null;
		String appliancesAndBrandsString = null;
		

		try {
			IntegrationServletUtility.validateCredentialsPresent(integrationUserName, integrationPassword, inspectorUserName, inspectorPassword, errors);
			if(errors.size() > 0) {
				log.warn("Invalid inspector/integration information " + integrationUserName+ " " + inspectorUserName);
				IntegrationServletUtility.sendResponse(null, errors, jsonResponse, out);
				return;
			}
			
			pi = new PersistenceInterface();
			
			IntegrationServletUtility.validateLogin(pi, integrationUserName, integrationPassword, inspectorUserName, inspectorPassword, errors);
			if(errors.size() > 0) {
				log.warn("Invalid inspector/integration information " + integrationUserName + " " + inspectorUserName);
				IntegrationServletUtility.sendResponse(null, errors, jsonResponse, out);
				return;
			}
			
			// pi.getRecalls() is called separately for the appliances and for the brands.
			appliances = RecallUtility.getUniqueAppliances(pi, pi.getRecalls());
			brands = RecallUtility.getUniqueBrands(pi, pi.getRecalls());
			
			// The checksum covers the appliance string followed by the brand string, so a change
			// in either list or in its order will usually change the hash.
			appliancesAndBrandsString = RecallUtility.getJSAutoCompleteString(appliances)
									  + RecallUtility.getJSAutoCompleteString(brands);
			
			// With a checksum parameter the lists stay null, so only the checksum is serialized;
			// the parameter's presence is tested, not its value.
			if(!isChecksum) {	applianceOptions.setAppliances(appliances);
								applianceOptions.setBrands(brands);	}
			// hashCode is a 32-bit int written in decimal, so the checksum may be negative and
			// start with a minus sign.
			applianceOptions.setChecksum("" + appliancesAndBrandsString.hashCode());
			out.write(applianceOptions.getResponse(jsonResponse));
			out.flush();
			out.close();
		} 
		catch (Exception e)
		{
			// Any exception from credential validation, recall lookup or serialization ends here;
			// the reply is a code 499 error in JSON or XML according to the json parameter.
			log.error(e, e);
			
			IntegrationError integrationError = new IntegrationError("An unexpected error has occurred", "499");
			integrationResponse.getErrors().add(integrationError);
			out.write(integrationResponse.getResponse(request.getParameter("json") != null));
			out.flush();
			out.close();
			return;
		} finally {
			if(pi != null)
				pi.close();
		}
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException
	{
		//read-only
	}
	
	@Override
	protected Map<String, Object> getFormValues(Class clazz, Object object,	HttpServletRequest request)
	{
		return null;
	}
	
	@Override
	protected List<Element> getPossibleElements(Object inputConditions)
	{
		return null;
	}
}
