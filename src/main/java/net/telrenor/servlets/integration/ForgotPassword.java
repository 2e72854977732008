/*
 * Answers an integration request that looks up an account by email address and calls
 * SendEmail.sendUsernameAndPassword with its contact name, user name, password and that address.
 * doGet checks that integration credentials were sent and that the email is well formed. It then
 * opens a PersistenceInterface, verifies the integration login and looks up a billable group by
 * the email. When the address is not the group's own, the account is resolved through the
 * inspector with that email instead. Early failures reply through
 * IntegrationServletUtility.sendResponse, and all other outcomes fall through to one
 * IntegrationResponse printed after the finally block closes the connection.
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

import net.telrenor.data.Inspector;
import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.export.recallchek.SendEmail;
import net.telrenor.data.integration.recallchek.IntegrationError;
import net.telrenor.data.integration.recallchek.IntegrationResponse;
import net.telrenor.servlets.integration.recallchek.IntegrationServletUtility;
import net.telrenor.users.User;
import net.telrenor.util.DatabaseRoutines;
import net.rws.common.ValidationUtility;
import net.rws.common.html.Element;
import net.rws.common.servlets.GenericForm;
import net.rws.common.util.SearchCriteria;

import org.apache.log4j.Logger;

/**
 * Servlet implementation class ForgotPassword
 */
public class ForgotPassword extends GenericForm
{
	private static final long serialVersionUID = 2958173842742494456L;
	private static Logger log = Logger.getLogger(ForgotPassword.class);

    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException 
    {   
    	PersistenceInterface pi = null;
        PrintWriter out = response.getWriter();
		
		Map<String, IntegrationError> errors = new HashMap<String, IntegrationError>();
		
        // Never assigned here, so every reply built through sendResponse carries no confirmation
        // number.
        String confirmationNumber = null;
        String integrationUserName = request.getParameter("integrationUserName");
        String integrationPassword = request.getParameter("integrationPassword");
        
        String inspectorEmail = request.getParameter("email");

        IntegrationResponse integrationResponse = null;
        
        // JSON output is chosen by the mere presence of a json parameter.
        boolean jsonResponse = request.getParameter("json") != null;

        log.info("Got a integration/ForgotPassword Request");

        try
        {
        	Inspector inspector = null;
        	BillableGroup company = null;
        	
	        IntegrationServletUtility.validateIntegrationCredentialsPresent(integrationUserName, integrationPassword, errors);
	
        	if(errors.size() > 0)
        	{
        		log.warn("Invalid integration information " + integrationUserName);
	            IntegrationServletUtility.sendResponse(confirmationNumber, errors, jsonResponse, out);
	            return;
        	}
        	
        	// A null email is rejected with code 428 before isValidEmail is consulted.
        	if(inspectorEmail == null || !ValidationUtility.isValidEmail(inspectorEmail))
        	{
        		errors.put("email must be in xxx@xxx.xxx format", new IntegrationError("email must be in xxx@xxx.xxx format", "428"));
	            IntegrationServletUtility.sendResponse(confirmationNumber, errors, jsonResponse, out);
	            return;
        	}

        	//Once we confirm the credentials are legitimate, open the connection
	    	pi = new PersistenceInterface();
	    	
	        IntegrationServletUtility.validateIntegrationLogin(pi, integrationUserName, integrationPassword, errors);
	
	    	if(errors.size() > 0)
	    	{
	    		log.warn("Invalid integration information " + integrationUserName);
	            IntegrationServletUtility.sendResponse(confirmationNumber, errors, jsonResponse, out);
	            
	            return;
	    	}
	    	
	    	log.info("Got valid login information for integration/ForgotPassword Request " + inspectorEmail + " - " + integrationUserName);
	    	
    		// Null when no billable group matches the address.
    		company = getCompanyByEmail(pi, inspectorEmail);
    		integrationResponse = new IntegrationResponse();
    		
    		// No match yields code 420 rather than a separate not-found code.
    		if(company != null)
    		{
    			String userName = company.getUser().getUserName();
    			String contactName = company.getContactName();
    			
    			// If the matched group's own email differs from the requested address, the match
    			// is treated as reached through an inspector, and the inspector's user name and
    			// name replace the company's.
    			if(!inspectorEmail.equals(company.getEmail()))
    			{
    				inspector = DatabaseRoutines.getInspectorByEmail(pi, inspectorEmail);
    						
    				userName = inspector.getUser().getUserName();
    				contactName = inspector.getInspectorName();
    			}
    			
    			// The User is fetched again by name, and the password that is sent comes from this
    			// record.
    			List<User> users = pi.getUserByName(userName);
    			
        	    // A user name with no User row yields generic error 499 instead of a confirmation.
        	    if(users.size() == 0)
        	    {
        	    	log.error("No user record found for username " + userName);
        	    	errors.put("An unexpected error has occurred", new IntegrationError("An unexpected error has occurred", "499"));
        	    }
        	    else
        	    {
        	    	User user = users.get(0);
    	    		
    	    		// Only this branch sets a confirmation.
    	    		integrationResponse.setConfirmation("Success");
    	    		
        			SendEmail.sendUsernameAndPassword(contactName, user.getUserName(), user.getPassword(), inspectorEmail);
        	    }
    		}
    		else
    			errors.put("Invalid Inspector Username/Password Combination", new IntegrationError("Invalid Inspector Username/Password Combination", "420"));
        }
        catch(Exception e)
        {
        	log.error(e, e);
        	errors.put("An unexpected error has occurred", new IntegrationError("An unexpected error has occurred", "499"));
        	// The response object exists only once the lookup stage has been reached, so an
        	// earlier exception needs one created here for the shared tail.
        	if(integrationResponse == null)
        		integrationResponse = new IntegrationResponse();
        }
	    finally
	    {
	    	if(pi != null)
	    		pi.close();	    		
	    }

    	// This runs after the try, so the error list is set even when it is empty. The returns
    	// inside the try skip this tail but still pass through finally.
    	integrationResponse.setErrors(IntegrationServletUtility.getErrorListFromMap(errors));
    	String xmlResponse = integrationResponse.getResponse(jsonResponse);
    	
        out.print(xmlResponse);
        out.flush();
    }

    /**
     * Returns the first billable group from DatabaseRoutines.getCompanyByEmail, or null when that
     * list is empty.
     */
    private BillableGroup getCompanyByEmail(PersistenceInterface pi, String email)
    {
    	List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
    	BillableGroup company = null;
    	
    	constraints.add(new SearchCriteria("email", email, SearchCriteria.searchTypes.EQUALITY));
    	constraints.add(new SearchCriteria("class", BillableGroup.class.getSimpleName(), SearchCriteria.searchTypes.EQUALITY));
    	
    	List<BillableGroup> companies = DatabaseRoutines.getCompanyByEmail(pi, email);
    	
    	if (companies.size() > 0)
    		company = companies.get(0);

    	return company;
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    }

	@Override
	protected Map<String, Object> getFormValues(Class clazz, Object object, HttpServletRequest request)
	{
		return null;
	}

	@Override
	protected List<Element> getPossibleElements(Object inputConditions)
	{
		return null;
	}

}
