/*
 * Handles an integration request that removes named services from an appointment, or deletes the
 * appointment outright. doGet runs a fixed chain of checks: form parsing, presence of both
 * credential pairs, a login check against the database, then the propertyId input. Each failing
 * stage writes an error reply through IntegrationServletUtility.sendResponse and returns. On
 * success the appointment's id becomes the confirmation number and an IntegrationResponse is
 * printed, as JSON when a json parameter is present. doPost delegates to doGet, and the finally
 * block closes the PersistenceInterface whenever one was opened.
 */
package net.telrenor.servlets.integration;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.telrenor.data.Appointment;
import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.integration.recallchek.IntegrationError;
import net.telrenor.data.integration.recallchek.IntegrationResponse;
import net.telrenor.data.products.AvailableFields;
import net.telrenor.data.products.Product;
import net.telrenor.servlets.integration.recallchek.IntegrationServletUtility;
import net.telrenor.util.DatabaseRoutines;
import net.rws.common.data.HibernateString;
import net.rws.common.html.Element;
import net.rws.common.html.Input;
import net.rws.common.html.Text;
import net.rws.common.servlets.GenericForm;

import org.apache.log4j.Logger;

/**
 * Servlet implementation class DeleteAppointment
 */
public class DeleteAppointment extends GenericForm
{
	private static Logger log = Logger.getLogger(DeleteAppointment.class);
	private static final long serialVersionUID = -3242304565319439793L;
	
	protected static final int MAX_FILE_SIZE = 20000000;

    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException 
    {   
    	log.info("integration/DeleteAppointment Request");
    	PersistenceInterface pi = null;
        PrintWriter out = response.getWriter();
		
		// Keys are error texts or codes, so a second put under the same key replaces the first and
		// each key appears once in the reply.
		Map<String, IntegrationError> errors = new HashMap<String, IntegrationError>();
        
        // getValuesMap fills this map while parsing; any entry here is reported as transmission
        // error 451 rather than as separate field errors.
        Map<String, String> errorsMap = new HashMap<String, String>();
        
		Map<String, Object> values = getValuesMap(request, errorsMap);
		
		String confirmationNumber = null;
		
		// Only the presence of the json key matters; its value is ignored.
		boolean jsonResponse = values.containsKey("json");
        
        try
        {
			String integrationUserName = (String) values.get("integrationUserName");
            String integrationPassword = (String) values.get("integrationPassword");
            String inspectorUserName = (String) values.get("inspectorUserName");
            String inspectorPassword = (String) values.get("inspectorPassword");

			if(errorsMap.size() > 0)
			{
	    		errors.put("451", new IntegrationError("*A network error occurred during transmission."
	    				+ "  Please try submitting again", "451"));
	    		IntegrationServletUtility.sendResponse(confirmationNumber, errors, jsonResponse, out);
	    		
	    		return;
			}
        
	        IntegrationServletUtility.validateCredentialsPresent(integrationUserName, integrationPassword
	        		, inspectorUserName, inspectorPassword, errors);
	
	    	if(errors.size() > 0)
	    	{
	            IntegrationServletUtility.sendResponse(confirmationNumber, errors, jsonResponse, out);
	            
	            return;
	    	}
	    	
	    	// Opened only after the presence check passes, so requests without credentials never
	    	// reach the database.
	    	pi = new PersistenceInterface();
	        IntegrationServletUtility.validateLogin(pi, integrationUserName, integrationPassword
	        		, inspectorUserName, inspectorPassword, errors);
	
	    	if(errors.size() > 0)
	    	{
	            IntegrationServletUtility.sendResponse(confirmationNumber, errors, jsonResponse, out);
	            return;
	    	}
	    	
	    	BillableGroup inspector = null;
	    	Appointment appointment = null;
	    	
	    	// Any validation failure is answered with code 437; propertyId is the only element
	    	// declared in getPossibleElements.
	    	if(validateInput(values, null).size() > 0)
	    	{
	    		errors.put("No confirmationNumber sent", new IntegrationError("No confirmationNumber sent", "437"));
	    	}
	    	else
	    	{
		        // propertyId is the appointment's database id and later doubles as the
		        // confirmation number.
		        long appointmentId = Long.parseLong((String)values.get("propertyId"));
		        // Takes the first billable group found for the inspector user name; an empty
		        // result makes get(0) throw, which the catch turns into error 499.
		        inspector = pi.searchBillableGroupsByUser(inspectorUserName).get(0);
		        
		        appointment = DatabaseRoutines.getObjectById(pi, appointmentId, Appointment.class);
	    	
	    		// Ownership rule: the appointment is changed only when its company has the same id
	    		// as the inspector's billable group. A foreign appointment gets the same 442 error
	    		// as a missing one.
	    		if(appointment != null && appointment.getCompany().getId() == inspector.getId())
	    		{
	    			boolean noServicesPassed = true;
	    			boolean servicesRemoved = false;
	    			//remove the services named in the request from this appointment
	    			for(int i = 0; i < appointment.getServices().size(); i++)
	    			{
	    				HibernateString string = appointment.getServices().get(i);
	    				
	    				if(values.containsKey(string.getValue()))
	    				{
	    					appointment.getServices().remove(i);
	    					servicesRemoved = true;
	    					// Stepping i back after a removal keeps the element that shifted into
	    					// slot i from being skipped. For example, with services [A, B, C] and
	    					// A and B in the request, A is removed at i=0, i returns to 0, then B
	    					// is removed, leaving [C].
	    					i--;
	    					log.info("Removing service " + string.getValue() + " from appointment " + appointmentId);
	    				}
	    			}
	    			
	    			// noServicesPassed stays true unless the request carries the service id of any
	    			// known product, whether or not the appointment holds that service. A request
	    			// naming only services this appointment lacks, while it still has others,
	    			// therefore falls through to error 443.
	    			for(Product product : AvailableFields.products)
	    			{
	    				if(values.containsKey(product.getServiceId()))
	    					noServicesPassed = false;
	    			}

	    			// Deletion happens when every service was removed or the request named no
	    			// known service. For example, an appointment with [A] and a request naming A
	    			// ends with an empty list and is deleted, and a request naming nothing deletes
	    			// it as well.
	    			if(appointment.getServices().size() == 0 || noServicesPassed)
	    			{
	    				// The company link is cleared before the delete call.
	    				appointment.setCompany(null);
	    				//if the appointment has no services left or none were passed, delete it
	    				pi.delete(appointment);
	    				log.info("Deleting appointment " + appointmentId);
	    				confirmationNumber = appointmentId + "";
	    			}
	    			else if(servicesRemoved)
	    				//the services named were removed and the appointment keeps the others
	    				confirmationNumber = appointmentId + "";
	    			else
			    		errors.put("No services were able to be associated with this property", 
			    				new IntegrationError("No services were able to be associated with this property", "443"));
	    		}
	    		else
		    		errors.put("Existing property does not exist for propertyId submitted", 
		    				new IntegrationError("Existing property does not exist for propertyId submitted", "442"));
	    	}
	    	
    		// The error list is null when nothing failed, so a successful reply carries only the
    		// confirmation number.
    		IntegrationResponse integrationReponse = new IntegrationResponse(confirmationNumber
        			, errors.size() == 0 ? null : IntegrationServletUtility.getErrorListFromMap(errors));
        	
        	String xmlResponse = integrationReponse.getResponse(jsonResponse);
        	
            out.print(xmlResponse);
        }
        catch(Exception e)
        {
        	// Any exception, such as a non-numeric value reaching parseLong or a failing delete,
        	// is logged and answered with generic code 499. The confirmation number sent is
        	// whatever had been set before the failure.
        	log.error(e, e);
            errors.put("499", new IntegrationError("An unexpected error has occurred", "499"));
            IntegrationServletUtility.sendResponse(confirmationNumber, errors, jsonResponse, out);
        }
        finally
        {
        	if(pi != null)
        		pi.close();
        }
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException 
    {
    	doGet(request, response);
    }

	@Override
	protected Map<String, Object> getFormValues(Class clazz, Object object, HttpServletRequest request)
	{
		return null;
	}

	@Override
	protected List<Element> getPossibleElements(Object inputConditions)
	{
		List<Element> elements = new ArrayList<Element>();
		
		// The single field expected from the caller, validated as an integer.
		elements.add(new Text("propertyId", true, Input.Validation.INTEGER));
				
		return elements;
	}
}
