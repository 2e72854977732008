package net.telrenor.servlets;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.servlets.integration.recallchek.IntegrationServletUtility;
import net.telrenor.users.User;
import net.rws.common.ValidationUtility;
import net.rws.common.html.Element;
import net.rws.common.servlets.GenericForm;

import org.apache.log4j.Logger;

/**
 * Purpose: To process login related items for the RecallTrak apps
 */ 
public class Login extends GenericForm {
	private static final long serialVersionUID = -336763092080606624L;
	private static Logger log = Logger.getLogger(Login.class);
	
	//Request Parameters
	public static final String USERNAME = "username";
	public static final String PASSWORD = "password";
	
	//Paths
	public static final String LOGIN_ROUTING = "/LoginRouting"; //Where the user goes after login
	private static final String JSP = "/isg/Login.jsp";
	private static final String JSP_ERROR = "/isg/loginerror.fjsp";
	
	/**
	 * Creates the login form
	 * @see net.rws.common.servlets.GenericForm#doGet(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		if (request.getRemoteUser() != null){
			//Don't let logged in user hit this page
			response.sendRedirect(LOGIN_ROUTING);
		} else {
			request.getRequestDispatcher(JSP).forward(request, response);
		}
	}
	
	/**
	 * Attempts to log the user in and redirects as necessary
	 * @see net.rws.common.servlets.GenericForm#doPost(javax.servlet.http.HttpServletRequest, 
	 * 	javax.servlet.http.HttpServletResponse)
	 */
	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		boolean isValid = validateLogin(request);
		
		if (isValid){
			response.sendRedirect(LOGIN_ROUTING);
		} else {
			request.getRequestDispatcher(JSP_ERROR).forward(request, response);
		}
	}
	
	/**
	 * Determines if a post is a valid login attempt
	 * @param request
	 * @return
	 */
	private boolean validateLogin(HttpServletRequest request){
		String username = request.getParameter(USERNAME);
		String password = request.getParameter(PASSWORD);
		
		boolean isValid = false;
		
		if (ValidationUtility.isValidString(username) && ValidationUtility.isValidString(password)){
			isValid = validateLogin(username, password);
			
			if (isValid){
				try {
					log.info("Logging in " + username);
					request.login(username, password);
				} catch (ServletException e) {
					log.warn(e, e);
					isValid = false;
				}				
			}
		}
		
		return isValid;
	}
	
	/**
	 * Determines if the user name and password match what is in the DB
	 * @param userName
	 * @param password
	 * @return
	 */
	private boolean validateLogin(String userName, String password){
		boolean isValid = false;
		
		PersistenceInterface pi = null;
		List<User> users = null;
		User user = null;
		
		try {
			pi = new PersistenceInterface();
			users = pi.getUserByName(userName);
			user = users.size() > 0 ? users.get(0) : null;		
			isValid = user != null && IntegrationServletUtility.passwordMatches(user.getPassword(), password);
		} finally {
			if (pi != null) pi.close();
		}
		
		return isValid;
	}

	/**
	 * The login form does not need values
	 * @see net.rws.common.servlets.GenericForm#getFormValues(java.lang.Class, 
	 * 	java.lang.Object, javax.servlet.http.HttpServletRequest)
	 */
	@Override
	protected Map<String, Object> getFormValues(Class clazz, Object object,
			HttpServletRequest request) {
		return null;
	}

	@Override
	protected List<Element> getPossibleElements(Object inputConditions) {
		return new ArrayList<Element>();
	}	
}
