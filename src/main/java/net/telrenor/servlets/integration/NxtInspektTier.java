/*
 * Reports a company's tier as the confirmation number of an integration response. doGet validates
 * both credential pairs through validateInput, which opens and closes its own PersistenceInterface
 * and returns the login accounts. Only when no errors were recorded does getTier open a second
 * connection, find the company and run two native SQL queries. The tier is 3, 2 or 1, derived from
 * the count of recent full-package services, a top-program flag and the lead program settings. A
 * request that fails validation gets tier 0 along with its errors.
 */
package net.telrenor.servlets.integration;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.integration.recallchek.IntegrationError;
import net.telrenor.data.integration.recallchek.IntegrationResponse;
import net.telrenor.data.products.AvailableFields;
import net.telrenor.data.products.Product;
import net.telrenor.servlets.integration.recallchek.IntegrationServletUtility;
import net.telrenor.users.User;
import net.telrenor.util.DatabaseRoutines;
import net.rws.common.FormatUtility;
import net.rws.common.html.Element;
import net.rws.common.servlets.GenericForm;

import org.joda.time.DateTime;

/**
 * Servlet implementation class NxtInspektTier
 */
@WebServlet(urlPatterns={"/integration/NxtInspektTier"})
public class NxtInspektTier extends GenericForm
{

    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException 
    {	
    	Map<String, IntegrationError> errors = new HashMap<String, IntegrationError>();
    	Map<String, Object> values = getValuesMap(request, new HashMap<String, String>());
    	IntegrationResponse integrationResponse = null;
    	String xmlResponse = null;
    	Object [] accounts = null;
    	// 0 remains the reported tier whenever validation recorded errors, since getTier never
    	// runs then.
    	int tier = 0;
    	
    	accounts = validateInput(values, errors);
    	
    	if (errors.size() == 0) {
    		tier = getTier(values, accounts);
    		
    	}
    	
    	//the confirmation number carries the tier
    	integrationResponse = new IntegrationResponse("" + tier, IntegrationServletUtility.getErrorListFromMap(errors));    	
    	// JSON is used whenever a json parameter is present, whatever its value.
    	xmlResponse = integrationResponse.getResponse(request.getParameter("json") != null);
    	    	
    	response.getWriter().print(xmlResponse);
        response.getWriter().flush();
        // The writer is flushed and closed here, ending the reply.
        response.getWriter().close();
    }
    
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException 
    {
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
	
	// Expects accounts[1] to hold the User returned by validateLogin; its role decides how the
	// company is found.
	protected int getTier(Map<String, Object> values, Object [] accounts)
	{
		String inspectorUserName = (String)values.get("inspectorUserName");
		PersistenceInterface pi = null;
		int tier = 0;
		boolean isTOP = false, isConcierge = false, isPorch = false;
		BillableGroup company = null;
		List<Object []> results = null;
		
		try
		{
			pi = new PersistenceInterface();
			
			// An inspectoradmin user name identifies the company directly; any other role is
			// looked up as an inspector, and that inspector's company is used.
			company = ((User)accounts[1]).getRole().equals("inspectoradmin") ? 
					DatabaseRoutines.getCompanyByUsername(pi, inspectorUserName) :
						DatabaseRoutines.getInspectorByUserName(pi, inspectorUserName).getCompany();
			// Check number of services selected within the last month
			results = pi.getSession().createSQLQuery(getNumberOfServices(company.getId())).list();				
			// Any non-null topprogram value counts as enrolled. results holds one row per distinct
			// full-package service id submitted in the last month, so its size counts distinct
			// services, not products.
			isTOP = pi.getSession().createSQLQuery(getTOPQuery(company.getId())).list().get(0) != null; 
			// Both lead-type flags also require a lead program to be set; the type itself is read
			// from the company preferences map.
			isConcierge = company.getNewLeadsProgram() != null && "Concierge".equals(company.getCompanyPreferences().getPreferences().get("leadType")); 
			isPorch = company.getNewLeadsProgram() != null && "Porch".equals(company.getCompanyPreferences().getPreferences().get("leadType")); 
			// determine tier
			if(isTOP && (isConcierge || isPorch) && results.size() >= 3) //Tier 3
			{
				// Tier 3 needs all three conditions. For example, top program plus a matching lead
				// type plus 3 distinct services gives 3; the same 3 services without the top
				// program give 2; a single service gives 1 whatever the flags.
				tier = 3;				
			}
			else if(results.size() >= 2) //Tier  2
			{
				tier = 2;
			}
			else //Tier 1
			{
				tier = 1;
			}			
		}
		finally
		{
			if(pi != null)
				pi.close();
		}
		
		return tier;
	}
	
	protected String getNumberOfServices(long companyId)
	{
		// Counts products per service id for the company that were submitted since the start of
		// the day one month ago, limited to service ids in fullPackageProducts.
		String query = "select count(prod.id), prod.serviceid from products prod inner join newproperties p on prod.property=p.id " +
				"where p.company="+ companyId + " and prod.datesubmitted >= '" + FormatUtility.adjustDateBeginningOfDay((new DateTime()).
						minusMonths(1).toDate()) + "' " + "and prod.serviceId in(";
		
		for(Product product : AvailableFields.fullPackageProducts)
		{
			query += "'" + product.getServiceId() + "', ";
		}
		
		// Drops the trailing ", " left by the loop; with ids X and Y the tail reads in('X', 'Y')
		// group by prod.serviceid.
		query = query.substring(0, query.length() - 2) + ") " + "group by prod.serviceid";
				
		return query;
	}
	
	protected String getTOPQuery(long companyId)
	{
		// Returns one row holding the company's topprogram column.
		return "select topprogram from billablegroups where id=" + companyId;
	}
	
	// The connection is closed before this returns, so getTier must open its own.
	protected Object [] validateInput(Map<String, Object> values, Map<String, IntegrationError> integrationErrors)
	{		    	        
        String integrationUserName = (String)values.get("integrationUserName");
        String integrationPassword = (String)values.get("integrationPassword");
        String inspectorUserName = (String)values.get("inspectorUserName");
        String inspectorPassword = (String)values.get("inspectorPassword");        
        PersistenceInterface pi = null;
        // Returned unchanged when the presence check fails; doGet then skips getTier because
        // errors is non-empty. Otherwise it is replaced by whatever validateLogin returns.
        Object [] accounts = new Object[2];
        
    	IntegrationServletUtility.validateCredentialsPresent(integrationUserName, integrationPassword
    			, inspectorUserName, inspectorPassword, integrationErrors);

    	if(integrationErrors.size() > 0)    	
    		return accounts;    	
    	
    	try
    	{
	    	pi = new PersistenceInterface();   	
	    	
	    	accounts = IntegrationServletUtility.validateLogin(pi, integrationUserName, integrationPassword
	    			, inspectorUserName, inspectorPassword, integrationErrors);  
    	}
    	finally
    	{
	    	if(pi != null)
	    		pi.close();
    	}    	
    	
    	return accounts;
	}

}
