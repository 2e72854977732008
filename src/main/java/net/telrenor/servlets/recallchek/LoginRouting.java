/*
 * Sends a freshly authenticated user to a start page chosen by container role and records the
 * login. doGet loads the user record and stores its time zone in the session, then tests roles in
 * a fixed order, so a user with several roles takes the first matching branch. Inspector,
 * technician, agent and consumer branches set a long-lived userType cookie, and branches tied to a
 * billable group or agent record put its id on the login event. Consumer and extended service
 * accounts instead get a saved transfer record and lose their session, then are redirected to a
 * portal login after the persistence handle closes.
 */
package net.telrenor.servlets.recallchek;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.recallchek.Agent;
import net.telrenor.servlets.cookies.LongLivedCookie;
import net.telrenor.users.User;
import net.telrenor.util.DatabaseRoutines;
import net.rws.common.data.LoginEvent;
import net.rws.common.data.SystemTransferUser;
import net.rws.common.servlets.Logout;

import org.apache.log4j.Logger;

public class LoginRouting extends HttpServlet
{
	private static final long serialVersionUID = -8728670153616295572L;

	private static Logger log = Logger.getLogger(LoginRouting.class);
	/**
	 * Default login link for system transfers; getSystemTransferUrl replaces it when the request
	 * URL names another portal.
	 */
	private static final String TRANSFER_LINK = "https://login.portal-one.example/login.xhtml?id=";
		
  public void doGet (HttpServletRequest request,
      HttpServletResponse response) throws ServletException, IOException
  {
    response.setContentType("text/html");
   
    // Created here if absent, because the time zone is stored in it and handleSystemTransfer later
    // reads userRole from it.
    HttpSession session = request.getSession(true);

    PersistenceInterface pi = null;
    String systemTransferLink = null;
    
    try
    {
	    log.info(request.getRequestURL() + " -  by user " +  request.getRemoteUser()); 
    	pi = new PersistenceInterface();
    	
    	// Record the login event
    	LoginEvent loginEvent = new LoginEvent(request.getRemoteUser(), request.getRemoteAddr());
    	
    	// Expects at least one stored record for the remote user; an empty result makes get(0)
    	// throw, and then no login event is saved.
    	User userRecord = pi.getUserByName(request.getRemoteUser()).get(0);
    	session.setAttribute("timezone", userRecord.getTimeZone());

    	// Inactive users are logged out before any role check, yet the login event is still saved
    	// below.
    	if (!userRecord.isActive())
    	{
    		Logout.handleLogout(request, response);
    	}
    	// If we have an admin then the default page should be the company page
    	else if (request.isUserInRole("admin"))
    	{
        response.sendRedirect("/isg/employees/ManageCompany");
        response.getWriter().close();
    	}
    	// If we have a low level employee do the same thing (redirect to manage company page)
    	else if (request.isUserInRole("employee") || request.isUserInRole("employeeadmin") || request.isUserInRole("employeehr"))
    	{
        response.sendRedirect("/isg/employees/ManageCompany");
        response.getWriter().close();			
    	}
    	// Inspection company administrators go to the logo page when no default logo is set,
    	// otherwise to the configured login page or Add Property
    	else if (request.isUserInRole("inspectoradmin"))
    	{
    		String user = request.getRemoteUser();
    		
    		// Only the first billable group returned for the user counts; without one the user is
    		// logged out and the login event keeps no associated id.
    		BillableGroup currentInspectorGroup = getFirstBillableGroup(pi, user);
    		
    		if (currentInspectorGroup != null)
    		{
					response.addCookie(new LongLivedCookie("userType", "inspectors", "portal-one.example"));
    			
    			// Both conditions must hold: a group without this service skips logo setup even
    			// when it has no default logo.
    			if (currentInspectorGroup.getEnabledServices().contains("recallchek") && currentInspectorGroup.getLogos().getDefaultLogo() == null)
    			{
		        response.sendRedirect("/isg/inspectors/recallchek/ManageLogos");
		        response.getWriter().close();    				
    			}
    			else
    			{
	    			String loginPage = currentInspectorGroup.getCompanyPreferences().getPreferences().containsKey("loginPage") 
	    				? currentInspectorGroup.getCompanyPreferences().getPreferences().get("loginPage") : "/isg/inspectors/AddProperty";
	    			response.sendRedirect(loginPage);
	        	response.getWriter().close();
    			}
	      	
	      	// Setting the id after the redirect only changes the event object, which is saved once
	      	// the role chain finishes.
	      	loginEvent.setAssociatedId(currentInspectorGroup.getId());
    		}
    		else
    		{
    			Logout.handleLogout(request, response);
    		}
    	}
    	else if (request.isUserInRole("inspector"))
    	{
    		String user = request.getRemoteUser();
    		
    		BillableGroup currentInspectorGroup = getFirstBillableGroup(pi, user);
    		
    		if (currentInspectorGroup != null)
    		{
					response.addCookie(new LongLivedCookie("userType", "inspectors", "portal-one.example"));

		      response.sendRedirect("/isg/inspectors/AddProperty");
	      	response.getWriter().close();
	      	
	      	loginEvent.setAssociatedId(currentInspectorGroup.getId());
    		}
    		else
    		{
    			Logout.handleLogout(request, response);
    		}
    	}
    	else if (request.isUserInRole("inspectorsalesrep"))
    	{
    		String user = request.getRemoteUser();
    		
    		BillableGroup currentInspectorGroup = getFirstBillableGroup(pi, user);
    		
    		if (currentInspectorGroup != null)
    		{
					response.addCookie(new LongLivedCookie("userType", "inspectors", "portal-one.example"));

		      response.sendRedirect("/isg/inspectors/metanagent.xhtml");
	      	response.getWriter().close();
	      	
	      	loginEvent.setAssociatedId(currentInspectorGroup.getId());
    		}
    		else
    		{
    			Logout.handleLogout(request, response);
    		}
    	}
    	else if (request.isUserInRole("integration"))
    	{
	      response.sendRedirect("/isg/integration/recallchek/IntegrationPrefs");
       	response.getWriter().close();
      }
    	// Check if we have an agent 
    	else if (request.isUserInRole("agent"))
    	{
    		String user = request.getRemoteUser();
    		long agentId = DatabaseRoutines.getAgentByUser(pi, user);
    		Agent agent = DatabaseRoutines.getObjectById(pi, agentId, Agent.class);
    		
    		// Both the personal and the company logo must be set to land on Manage Agent; missing
    		// either one sends the agent to logo setup.
    		boolean hasLogos = agent.getLogo() != null && agent.getCompanyLogo() != null;
    		
    		String homePage = hasLogos ? "/isg/agents/ManageAgent" : "/isg/agents/ManageLogo";
    		
      	loginEvent.setAssociatedId(agentId);
    		
    		// Remember the user type in a long-lived cookie
				response.addCookie(new LongLivedCookie("userType", "agents", "portal-one.example"));
    		
      	response.sendRedirect(homePage);
      	response.getWriter().close();
    	}
    	// Check if we have a consumer
    	else if (request.isUserInRole("consumer"))
    	{
    		// No redirect is sent in this branch; the returned link is sent after the persistence
    		// handle has been closed.
    		systemTransferLink = handleSystemTransfer(session, request, pi, userRecord);
    		
    		// Remember the user type in a long-lived cookie
				response.addCookie(new LongLivedCookie("userType", "consumers", "portal-one.example"));
    	}
    	// Check if we have a callcenter
    	else if (request.isUserInRole("callcenter"))
    	{
	      response.sendRedirect("/isg/employees/leads/sales/ManageCallBackLeads");
	      response.getWriter().close();
    	}
    	// Check if we have a franchisor
    	else if (request.isUserInRole("franchisor"))
    	{
    		response.sendRedirect("/isg/franchisors/FranchisorDashboard");
    		response.getWriter().close();
    	}
    	else if (request.isUserInRole("techadmin"))
    	{
    		String user = request.getRemoteUser();
    		
    		BillableGroup currentInspectorGroup = getFirstBillableGroup(pi, user);
    		
    		if (currentInspectorGroup != null)
    		{
					// Technician admins share the billable-group lookup and logo check, but get
					// their own cookie value and pages.
					LongLivedCookie cookie = new LongLivedCookie("userType", "appliancerepair", "portal-one.example");
					
					response.addCookie(cookie);
    			
    			if (currentInspectorGroup.getEnabledServices().contains("recallchek") && currentInspectorGroup.getLogos().getDefaultLogo() == null)
    			{
		        response.sendRedirect("/isg/technicians/ManageLogos");
		        response.getWriter().close();    				
    			}
    			else
    			{
	    			response.sendRedirect("/isg/technicians/home.fhtml");
	        	response.getWriter().close();
    			}
	      	
	      	loginEvent.setAssociatedId(currentInspectorGroup.getId());
    		}
    		else
    		{
    			Logout.handleLogout(request, response);
    		}
    	}
    	else if (request.isUserInRole("extendedServiceAccount"))
    	{
    		systemTransferLink = handleSystemTransfer(session, request, pi, userRecord);
    	}
    	else if (request.isUserInRole("recallAnalyst"))
    	{
	      response.sendRedirect("/isg/employees/recallchek/RapidRelease");
	      response.getWriter().close();
    	}
    	// Unknown role
    	else
    	{
    		// A user matching no role gets no redirect; the login event is still saved and the
    		// response is only flushed.
    		log.error("No user role specified.  j_security should not allow this!");
    	}
    	
    	// Saving inside try means a branch that throws skips the login record, while finally still
    	// closes the handle.
    	pi.save(loginEvent);
    }
    finally
    {
    	if (pi != null)
    		pi.close();
    }
    
    if (systemTransferLink != null)	
    {
    	response.sendRedirect(systemTransferLink);
    }
    
    response.flushBuffer();
  }

  /**
   * POST logins take exactly the same routing as GET.
   */
  public void doPost (HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException {
    doGet (request, response);
  }
  
  /**
   * Returns the first billable group of the user, or null when there is none.
   */
  private BillableGroup getFirstBillableGroup(PersistenceInterface pi, String user)
  {
  	List<BillableGroup> groups = pi.searchBillableGroupsByUser(user);
  	return groups.isEmpty() ? null : groups.get(0);
  }
  
  /**
   * Saves a system transfer record for the user, invalidates the current session
   * and returns the transfer link.
   */
  private String handleSystemTransfer(HttpSession session, HttpServletRequest request, PersistenceInterface pi, User userRecord)
  {
  	// userRole must be read before the session is invalidated below; afterwards
  	// request.getSession() would create a new, empty session.
  	SystemTransferUser systemTransferUser = new SystemTransferUser(userRecord.getUserName(), (String) request.getSession().getAttribute("userRole"));
  	
  	// Build the url using the secret token
  	String systemTransferLink = getSystemTransferUrl(request) + systemTransferUser.getSecret();
  	
  	// Saved through the caller's persistence handle, which doGet closes in its finally block.
  	pi.save(systemTransferUser);
  	
  	// Invalidate the session
   	session.invalidate();
   	
   	return systemTransferLink;
  }
  
  /**
   * Picks the login host by substring match on the request URL, tested in order, so the first
   * portal name found wins. Any other URL keeps TRANSFER_LINK.
   */
  private String getSystemTransferUrl(HttpServletRequest request)
  {
  	String systemTransferLink = TRANSFER_LINK;
  	String requestURL = request.getRequestURL().toString();
  	
  	if (requestURL != null)
  	{
  		if (requestURL.contains("portal-two.example"))
  		{
  			systemTransferLink = "https://login.portal-two.example/login.xhtml?id=";
  		}
  		else if (requestURL.contains("portal-three.example"))
  		{
  			systemTransferLink = "https://login.portal-three.example/login.xhtml?id=";
  		}
  		else if (requestURL.contains("portal-four.example"))
  		{
  			systemTransferLink = "https://login.portal-four.example/login.xhtml?id=";
  		}
  	}
  	
  	return systemTransferLink;
  }
}
