/*
 * Handles the forgot-password form. GET shows the page. POST checks that a username or email was
 * given and that the captcha answer matches, then looks the account up and emails either the
 * stored username and password or a reset link. The lookups return a five-slot array of username,
 * password, email, contact name and role. By username, the user's role picks which record supplies
 * the email and contact; by email, a fixed order of searches runs until one finds a match. Each
 * POST that reaches a lookup opens a PersistenceInterface and closes it in a finally block, and
 * the outcome is shown through the error or success request attribute on the same page.
 */
package net.telrenor.servlets;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.telrenor.data.Inspector;
import net.telrenor.data.ResidentialProperty;
import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.contractors.Contractor;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.export.recallchek.SendEmail;
import net.telrenor.data.extendedservices.ExtendedServiceAccount;
import net.telrenor.data.recallchek.Agent;
import net.telrenor.servlets.recallchek.ServletConstants;
import net.telrenor.users.User;
import net.telrenor.util.DatabaseRoutines;
import net.rws.common.FormatUtility;
import net.rws.common.ValidationUtility;
import net.rws.common.html.Element;
import net.rws.common.servlets.GenericForm;
import net.rws.common.util.CryptoUtility;
import net.rws.common.util.SearchCriteria;

import cn.apiclub.captcha.Captcha;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.log4j.Logger;

public class ForgotPassword extends GenericForm {

	private static final long serialVersionUID = -5835546050930571734L;
	private static Logger log = Logger.getLogger(ForgotPassword.class);
	
	/**
	 * Keys read from the map that getValuesMap fills in doPost.
	 */
	public static final String USERNAME = "userName";
	public static final String EMAIL = "email";
	/**
	 * Request attribute names the page reads; each POST sets exactly one of them unless an
	 * exception escapes.
	 */
	public static final String ERROR = "error";
	public static final String SUCCESS = "success";
	/**
	 * Name of the request parameter holding the characters the user typed from the captcha image.
	 */
	private static String CAPTCHA_ANSWER = "captchaanswer";
	/**
	 * Page that both GET and POST forward to, so every result is shown on the form itself.
	 */
	private static final String FP_JSP = "/isg/ForgotPassword.fjsp";
	
   
	public void doGet(HttpServletRequest request,
	                  HttpServletResponse response)
	throws ServletException,
	IOException {
		request.getRequestDispatcher(FP_JSP)
		.forward(request,
				response);
	}

	@SuppressWarnings("unchecked")
	public void doPost(HttpServletRequest request,
 	                   HttpServletResponse response)
	throws ServletException,
		    IOException {
	
		// Created if absent, because the captcha to check against is kept in the session.
		HttpSession session = request.getSession(true);
		PersistenceInterface pi = null;
		
		Map<String,Object> values = this.getValuesMap(request,new HashMap<String,Object>());
		String email = (String)values.get(EMAIL);
		String username = (String)values.get(USERNAME);
		// Either a valid email or a valid username is enough to go on; both may be given.
		boolean hasValues = false;
		
		try {
			
			if (ValidationUtility.isValidEmail(email)) {
				hasValues = true;
			}
			
			if (ValidationUtility.isValidString(username)) {
				hasValues = true;
			}
			
			// Missing input is reported before the captcha is checked, so in that case the session
			// captcha stays in place; otherwise validateCaptcha consumes it whether or not the
			// answer is right.
			if (!hasValues) {
				request.setAttribute(ERROR,
						             "Please provide a username and/or email address.");
			} else if (!this.validateCaptcha(session,request)) {
				request.setAttribute(ERROR,
					                 "Please fill in the characters you see in the image.");
			} else {
				
				// Look up the account by username, or by email if no username was given
				String url = null;
				// Opened only here, so pi is still null in the finally block on the two earlier
				// error paths.
				pi = new PersistenceInterface();
				String[] accountInfo = null;
				
				if (username != null && username.trim().length() != 0) {
					// Find account information by username
					log.info("Searching for username -" + username + "-");
					accountInfo = this.findAccountInfoByUserName(username, pi);
					
					
					
				} else if (email != null && email.trim().length() != 0) {
					// Find account information by email
					email = email.toLowerCase();
					log.info("Searching for email -" + email + "-");
					accountInfo = this.findAccountInfoByEmail(email, pi);
					
					
				}
				
				// Both lookups return all-null slots when nothing matches. An account also counts
				// as missing when a user was found but no email could be tied to it, as when the
				// record for that user's role is absent.
				if (accountInfo[0] == null || accountInfo[2] == null) {

				   // Could not locate
				   request.setAttribute(ERROR,
						                "An account could not be located with the information you provided.  Please try again, or call 1-800-555-0100 for assistance.");
					
				   
				} else {
					
					// The role decides the reply: employee, inspector-tech and integration roles
					// get their credentials by email, and any other role gets a reset link.
					String role = accountInfo[4];
					if ((ServletConstants.getEmployeeRoles().contains(role)) || (ServletConstants.getInspectorTechRoles().contains(role)) || ("integration".equals(role))) {
					
						// Send the username and password
						log.info("Sending password for " + accountInfo[0] + " with role " + role);
						// Fetches the user again by the found username and takes its password,
						// replacing the one from the lookup; this expects at least one user under
						// that name.
						User user = pi.getUserByName(accountInfo[0]).get(0);
						accountInfo[1] = user.getPassword();
						// Passes slots 3, 0, 1 and 2, that is contact name, username, password and
						// email.
						if (SendEmail.sendUsernameAndPassword(accountInfo[3],
								                              accountInfo[0],
								                              accountInfo[1],
								                              accountInfo[2])) {
							
								request.setAttribute(SUCCESS,
										             "The username and password for your account have been sent to " + accountInfo[2]);
							 
							
						} else {
							request.setAttribute(ERROR,
									             "An error has occurred. Please try again, or call 1-800-555-0100 for assistance.");
							
						}
						
					} else {

                        // Create link for user to reset password and send it to them via email
						log.info("Sending password reset email for " + accountInfo[0] + " with role " + role);
						User user = pi.getUserByName(accountInfo[0]).get(0);
						
						// The base URL comes from the app.url system property, with a default when
						// it is unset.
						url = System.getProperty("app.url", "https://app.example") + "/isg/ResetPassword?";
						
						// create an encoded string using current time and user id
						String currentTime = FormatUtility.getDateTimeSQLString(new Date());
						
						// For example, a user with id 42 gives userId=42&requestTime= followed by
						// the current date-time string, and that whole string is encoded by
						// CryptoUtility.
						String params = "userId=" + user.getId() + "&requestTime=" + currentTime;
						String encodedParameters = CryptoUtility.encode(params);
						// save encoded parameters in preferences
						user.getPreferences().put(encodedParameters,"resetPasswordRequested");
						
						// The encoded parameters make up the whole query string after the question
						// mark, with no parameter name in front.
						url += CryptoUtility.encode(params);
						
						// Same slot order as above but without the password: reset URL, then
						// contact name, username and email.
						if (SendEmail.sendResetPasswordURL(url,
							                               accountInfo[3],
							                               accountInfo[0],
							                               accountInfo[2])) {
						
							request.setAttribute(SUCCESS,
							                     "The reset password url for your account have been sent to " + accountInfo[2]);
					 
					
						} else {
							request.setAttribute(ERROR,
							                     "An error has occurred. Please try again, or call 1-800-555-0100 for assistance.");
					
						}	
						
						
					}
				}
			}
			
			// Reached on every path that does not throw, so each outcome is shown on the form
			// page.
			request.getRequestDispatcher(FP_JSP)
					.forward(request,
							 response);
			
		} finally {
		
			// pi stays null when validation failed before any lookup, so nothing is closed then.
			if (pi != null) {
				pi.close();
			}
			
		}
	}
	
	
	/**
	 * Builds an eight-character string of letters and digits from a SecureRandom source, then
	 * lowercases it, so only lowercase letters and digits remain.
	 */
	public static String getTemporaryPassword() {
	
		return RandomStringUtils.random(8,0,0,true,true,null,new SecureRandom()).toLowerCase();
	}
	
	
	@SuppressWarnings("unchecked")
	private static List<BillableGroup> getCompaniesByEmail(PersistenceInterface pi,
			                                               String email) {
	
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
		List<BillableGroup> companies = null;
		
		// Matches a company whose email or email1 equals the given address, and also requires the
		// class property to equal the simple name of BillableGroup.
		constraints.add(new SearchCriteria("email",
				                           new SearchCriteria("email",
				                        		              email,
				                        		              SearchCriteria.searchTypes.EQUALITY),
				                        new SearchCriteria("email1",
				                        		           email,
				                        		           SearchCriteria.searchTypes.EQUALITY),
				                        SearchCriteria.searchTypes.OR));
		
		constraints.add(new SearchCriteria("class",
				                           BillableGroup.class.getSimpleName(),
				                           SearchCriteria.searchTypes.EQUALITY));
		
		companies = pi.searchClassByCriteria(BillableGroup.class,
				                             constraints);
		
		return companies;
	}
	
	
	@SuppressWarnings("unchecked")
	private static List<Inspector> getInspectorsByEmail(PersistenceInterface pi,
			                                            String email) {
		
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
		List<Inspector> inspectors = null;
		
		// Unlike the company search, the inspector email match ignores case.
		constraints.add(new SearchCriteria("inspectorEmail",
				                           email,
				                           SearchCriteria.searchTypes.EQUALS_IGNORE_CASE));
		
		inspectors = pi.searchClassByCriteria(Inspector.class,
				                              constraints);
		
		return inspectors;
	}
	
	
	@SuppressWarnings("unchecked")
	private static List<ExtendedServiceAccount> getExtendedServiceAcccountsByEmail(PersistenceInterface pi,
			                                                                        String email) {
		
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
		List<ExtendedServiceAccount> extendedServiceAccounts = null;
		
		// Uses a LIKE match rather than equality; findAccountInfoByEmail takes only the first
		// account returned.
		constraints.add(new SearchCriteria("email",
				                           email,
				                           SearchCriteria.searchTypes.LIKE));
		
		extendedServiceAccounts = pi.searchClassByCriteria(ExtendedServiceAccount.class, 
				                                           constraints);
		
		return extendedServiceAccounts;	
	}
	
	
	@SuppressWarnings("unchecked")
	private static List<ResidentialProperty> getPropertiesByEmail(PersistenceInterface pi,
			                                                      String email) {
		
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
		List<ResidentialProperty> properties = null;
		
		// Joins each property's products under the alias product and keeps properties with a
		// product that has a user, since an account needs a user to report.
		constraints.add(new SearchCriteria("products",
                                           "product",
                                           SearchCriteria.searchTypes.ALIAS));
		
	    constraints.add(new SearchCriteria("product.user",
	    		                           "user",
	    		                           SearchCriteria.searchTypes.NOT_NULL));
		
		constraints.add(new SearchCriteria("clientEmails",
				                           email,
				                           SearchCriteria.searchTypes.LIKE));
		
		properties = pi.searchClassByCriteria(ResidentialProperty.class, 
				                              constraints);
		
		// The search matches part of the addresses; only the properties listing this very one are kept
		List<ResidentialProperty> listed = new ArrayList<ResidentialProperty>();
		for (ResidentialProperty property : properties) {
			// Both the stored list and the searched address are lowercased, so this final check
			// ignores case.
			if (ValidationUtility.getEmailList(property.getClientEmails().toLowerCase()).contains(email.toLowerCase())) {
				listed.add(property);
			}
		}
		
		return listed;	
	}
	
	@SuppressWarnings("unchecked")
	private static List<Contractor> getContractorsByEmail(PersistenceInterface pi,
			                                              String email) {
		
		List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
		List<Contractor> contractors = null;
		
		constraints.add(new SearchCriteria("email",
                                           email,
                                           SearchCriteria.searchTypes.LIKE));
		
	    // Joins the contractor's user under the alias user.
	    constraints.add(new SearchCriteria("user",
	    		                           "user",
	    		                           SearchCriteria.searchTypes.ALIAS));
		
		contractors = pi.searchClassByCriteria(Contractor.class, 
				                               constraints);
		
		return contractors;	
	}
	
	/**
	 * Tries sources in a fixed order: companies, inspectors, an active agent, extended service
	 * accounts, properties, contractors and finally plain users. Each later search runs only when
	 * every earlier one came up empty, and the first hit fills the array. The slots are username,
	 * password, email, contact name and role, and all stay null when no source matches.
	 */
	public static String[] findAccountInfoByEmail(String email,
			                                      PersistenceInterface pi) {
		
		String accountUsername = null;
		String password = null;
		String accountEmail = null;
		String contactName = null;
		String role = null;
		
		List<BillableGroup> companies = getCompaniesByEmail(pi,
	            										    email);
				 			
	    // inspectors is left null when a company matched; the conditions below test
	    // companies.size() first, so the && stops before inspectors is read.
	    List<Inspector> inspectors = (companies.size() == 0 ? 
	    		                                getInspectorsByEmail(pi,
	    			                                                 email) : 
	    			                                null);
	    		
	    // An agent is found whatever its active flag, but only an active one is used below. An
	    // inactive agent still stops the extended service, property and contractor searches, so
	    // that case falls through to the plain user lookup.
	    Agent agent = (companies.size() == 0 &&
	    		                       inspectors.size() == 0 ? 
	    			                           DatabaseRoutines.getAgentByEmail(pi,
			                                                                    email) :
			                                                  null);
	    
		List<ExtendedServiceAccount> extendedServiceAccounts = (companies.size() == 0 &&
		                                                        inspectors.size() == 0 &&
		                                                        agent == null ?
		                                   getExtendedServiceAcccountsByEmail(pi,
		                                		                              email) :
		                                		                              new ArrayList<ExtendedServiceAccount>());
		
		List<ResidentialProperty> properties = (companies.size() == 0 &&
		                                        inspectors.size() == 0 &&
		                                        agent == null && 
		                                        extendedServiceAccounts.size() == 0 ?
		                             getPropertiesByEmail(pi, 
		                            		              email) :
		                            		              new ArrayList<ResidentialProperty>());
		
		List <Contractor> contractors = (companies.size() == 0 &&
										 inspectors.size() == 0 && 
										 agent == null && 
										 extendedServiceAccounts.size() == 0 &&
										 properties.size() == 0 ?
									      getContractorsByEmail(pi, 
										                        email) :
												                new ArrayList<Contractor>());
			 		 

		// If several companies match, only the first is used.
		if (companies.size() != 0) {
			
			BillableGroup company = companies.get(0);
			User user = company.getUser();
			accountUsername = user.getUserName();
			accountEmail = company.getEmail();
			contactName = company.getContactName();
			password = user.getPassword();
			role = user.getRole();
			
		} else if (inspectors.size() != 0) {

			Inspector inspector = inspectors.get(0);
			User user = inspector.getUser();
			accountUsername = user.getUserName();
			accountEmail = inspector.getInspectorEmail();
			contactName = inspector.getInspectorName();
			password = user.getPassword();
			role = user.getRole();
			
		} else if (agent != null && agent.isActive()) {

			// The agent's password and role come from the User with the agent's username; this
			// expects at least one such user.
			User user = pi.getUserByName(agent.getUserName()).get(0);
			accountUsername = agent.getUserName();
			accountEmail = agent.getPrimaryEmail();
			contactName = agent.getFirstName() + " " + agent.getLastName();
			password = user.getPassword();
			role = user.getRole();

		} else if (extendedServiceAccounts.size() > 0) {

			ExtendedServiceAccount extendedServiceAccount = extendedServiceAccounts.get(0);
			accountUsername = extendedServiceAccount.getUser().getUserName();
			password = extendedServiceAccount.getUser().getPassword();
			accountEmail = extendedServiceAccount.getEmail();
			contactName = extendedServiceAccount.getFirstName();
			role = extendedServiceAccount.getUser().getRole();

		} else if (properties.size() != 0) {
		
			// Delegates to the list overload, which returns null when no matched property links to
			// a user; then all slots stay null.
			String[] accountInfo = findAccountInfoByEmail(email, 
					                                      properties);
			
			if (accountInfo != null) {
				accountUsername = accountInfo[0];
				password = accountInfo[1];
				accountEmail = accountInfo[2];
				contactName = accountInfo[3];
				role = accountInfo[4];
		 } 
	  } else if (contractors.size() > 0) {
			
		  Contractor contractor = contractors.get(0);
		  accountUsername = contractor.getUser().getUserName();
		  password = contractor.getUser().getPassword();
		  accountEmail = contractor.getEmail(); 
		  contactName = contractor.getContactName();
		  role = contractor.getUser().getRole();
	  } else {
			
		  // Last resort when no earlier source matched, including the case of an inactive agent.
		  List<User> users = getUserByEmail(pi,
					                        email);
		
		  if (users.size() > 0) {
			  
			  User user = users.get(0);
			  accountUsername = user.getUserName();
			  password = user.getPassword();
			  accountEmail = user.getEmail();
			  contactName = user.getFirstName() + " " + user.getLastName();
			  role = user.getRole();
		  }
	  }
		
		return new String[]{accountUsername,password,accountEmail,contactName,role};
		 		
	 }

		
	@SuppressWarnings("unchecked")
	private static List<User> getUserByEmail (PersistenceInterface pi,
			                                  String email) {

		// Both the stored email and the parameter are lowercased, so the HQL match ignores case.
		return pi.getSession().createQuery("from User where lower(email)=:email")
				.setParameter("email", email.toLowerCase())
				.list();
		
	}
	
	/**
	 * Returns the account of the first property in list order that yields one, or null when none
	 * does or the list is empty.
	 */
	private static String[] findAccountInfoByEmail(String email,
			                                        List<ResidentialProperty> properties) {
	  
		String[] accountInfo = null;
	
		for (ResidentialProperty property : properties) {
			
			accountInfo = findAccountInfoByEmail(property,
					                             email);
			
			if (accountInfo != null) {
				break;
			}
		}
		
		return accountInfo;
	}
	
	
	/**
	 * The RecallChek product's user is preferred over the HOR product's user when both exist. The
	 * email slot echoes the searched address rather than one stored on the property, and the
	 * contact is the first name only.
	 */
	private static String[] findAccountInfoByEmail(ResidentialProperty property,
			                                       String email) {
		
		String[] accountInfo = null;
		
	    // Confirm that property has a reference to a hor or a recallchek product
		if (property.getRecallChek() != null &&
			property.getRecallChek().getUser() != null) {
					
			User user = property.getRecallChek().getUser();
			accountInfo = new String[]{
					                   user.getUserName(),
		                               user.getPassword(),
		                               email,
		                               property.getFirstName(),
		                               user.getRole()};
				
		} else if (property.getHOR() != null &&
				  property.getHOR().getUser() != null) {
				
			User user = property.getHOR().getUser();
			accountInfo = new String[]{
					                   user.getUserName(),
				                       user.getPassword(),
				                       email,
				                       property.getFirstName(),
				                       user.getRole()};
		}
		
		return accountInfo;
		
	}
	
	
	/**
	 * Password and role come from the first user with that name whenever one exists. Username,
	 * email and contact are filled only when the record for that user's role is found. An unknown
	 * username gives all-null slots.
	 */
	@SuppressWarnings("unchecked")
	public static String[] findAccountInfoByUserName(String username,
			                                         PersistenceInterface pi) {
		
		List<User> users = pi.getUserByName(username);
		String accountUsername = null;
		String password = null;
		String accountEmail = null;
		String contactName = null;
		String role = null;
		
		if (users.size() != 0) {

			List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
			User user = users.get(0);
			// This userName constraint is used only by the agent branch; the inspector, extended
			// service, consumer and contractor branches replace the list.
			constraints.add(new SearchCriteria("userName",
					                           username,
					                           SearchCriteria.searchTypes.EQUALITY));

			password = user.getPassword();
			role = user.getRole();
			
			// Inspectors are matched through the userName of their linked user, joined under an
			// alias.
			if ("inspector".equals(user.getRole())) {

				constraints = new ArrayList<SearchCriteria>();
				constraints.add(new SearchCriteria("user",
						                           "user",
						                           SearchCriteria.searchTypes.ALIAS));
				
				constraints.add(new SearchCriteria("user.userName",
						                           username,
						                           SearchCriteria.searchTypes.EQUALITY));
				
				List<Inspector> inspectors = pi.searchClassByCriteria(Inspector.class,
						                                              constraints);
				
			    if (inspectors.size() != 0) {
				
				     Inspector inspector = inspectors.get(0);
				     accountUsername = inspector.getUser().getUserName();
				     accountEmail = inspector.getInspectorEmail();
				     contactName = inspector.getInspectorName();
				} 
			    
			} else if ("inspectoradmin".equals(user.getRole())) {

				// Companies for the inspectoradmin role are found by searchBillableGroupsByUser
				// with the username.
				List<BillableGroup> companies = pi.searchBillableGroupsByUser(username);
						
				if (companies.size() != 0) {
					
					BillableGroup company = companies.get(0);
					accountUsername = company.getUser().getUserName();
					accountEmail = company.getEmail();
					contactName = company.getContactName();
				}
					 
			} else if ("agent".equals(user.getRole())) {
					 
				List<Agent> agents = pi.searchClassByCriteria(Agent.class,
				                                              constraints);
						
				if (agents.size() != 0) {
					Agent agent = agents.get(0);
				    accountUsername = agent.getUserName();
					accountEmail = agent.getPrimaryEmail();
					contactName = agent.getFirstName() + " " + agent.getLastName();
				}
					 
			} else if ("extendedServiceAccount".equals(user.getRole())) {

			    constraints = new ArrayList<SearchCriteria>();	    
			    // Matches the account whose user is this very User object.
			    constraints.add(new SearchCriteria("user", 
			    		                           user, 
			    		                           SearchCriteria.searchTypes.EQUALITY));
			    
			    List<ExtendedServiceAccount> extendedServiceAccounts = pi.searchClassByCriteria(ExtendedServiceAccount.class, 
			    		                                                                        constraints);
			    
			    ExtendedServiceAccount extendedServiceAccount = extendedServiceAccounts.size() > 0 ? 
			    		                                        extendedServiceAccounts.get(0) : 
			    		                                        null;
			    
			    if (extendedServiceAccount != null) {
				    accountUsername = user.getUserName();
				    accountEmail = extendedServiceAccount.getEmail();
				    contactName = extendedServiceAccount.getFirstName();
			    } else {
			    	log.error("Could not find consumer property account for " + user.getUserName());
			    }
		    } else if ("consumer".equals(user.getRole())) {

			    constraints = new ArrayList<SearchCriteria>();
			    constraints.add(new SearchCriteria("products",
	                                               "product",
	                                               SearchCriteria.searchTypes.ALIAS));
			    
			    constraints.add(new SearchCriteria("product.user",
			    		                           user,
			    		                           SearchCriteria.searchTypes.EQUALITY));
			    
			    List<ResidentialProperty> properties = pi.searchClassByCriteria(ResidentialProperty.class,
			    		                                                        constraints);
			    
			    ResidentialProperty property = properties.size() > 0 ? 
			    		                       properties.get(0) : 
			    		                       null;
			    
			    if (property != null) {
				    accountUsername = user.getUserName();
				    // The email slot gets the whole clientEmails value, which may list more than
				    // one address.
				    accountEmail = property.getClientEmails();
				    contactName = property.getFirstName() + " " + property.getLastName();
			    } else {
			    	log.error("Could not find consumer property account for " + user.getUserName());
			    }				    
		    } else if ("contractorNetwork".equals(user.getRole())) {
			    constraints = new ArrayList<SearchCriteria>();	    
			    constraints.add(new SearchCriteria("user", 
			    		                           user, 
			    		                           SearchCriteria.searchTypes.EQUALITY));
			    
			    List<Contractor> contractors = pi.searchClassByCriteria(Contractor.class, 
			    		                                                constraints);
			    
			    Contractor contractor = contractors.size() > 0 ? 
			    		                contractors.get(0) : 
			    		                null;
			    
			    if (contractor != null) {
				    accountUsername = contractor.getUser().getUserName();
				    accountEmail = contractor.getEmail();
				    contactName = contractor.getContactName();
			    } else {
			    	log.error("Could not find contractor account for " + user.getUserName());
			    }				    
		    }  else {
 				// Any other role uses the user's own email, and only if it passes the email check;
 				// otherwise username and email stay null and doPost reports that no account was
 				// found.
 				if (ValidationUtility.isValidEmail(user.getEmail())) {
				    accountUsername = user.getUserName();
				    accountEmail = user.getEmail();
				    contactName = user.getFirstName() + " " + user.getLastName();
				}
	    	}
			
		} 

		return new String[]{accountUsername,password,accountEmail,contactName,role};
	}
	
	private boolean validateCaptcha(HttpSession session,
            					    HttpServletRequest request) {
		
		// The captcha is removed from the session before the check, so each one can be answered at
		// most once, right or wrong.
		Captcha captcha = (Captcha)session.getAttribute(Captcha.NAME);
		session.removeAttribute(Captcha.NAME);
		log.info("Captcha.NAME " + Captcha.NAME);
		log.info("Session names size " + session.getValueNames().length);
		log.info("IP " + request.getRemoteHost());
		log.info("Captcha Answer: " + (captcha != null ? captcha.getAnswer() : "null"));
		
		for (String name : session.getValueNames()) {
			
			log.info("Session names" + name);
		}
		
		try {
			// Sets UTF-8 before the answer parameter is read.
			request.setCharacterEncoding("UTF-8");
		} catch(UnsupportedEncodingException e) {
			log.error(e);
		}
		
		String answer = request.getParameter(CAPTCHA_ANSWER);
		
		// When the session holds no captcha, for example because the page was never loaded or the
		// captcha was already used, the answer counts as wrong.
		return (captcha == null ? false : captcha.isCorrect(answer));
	}
	
	
	protected Map<String,Object> getFormValues(Class clazz,
			                                   Object object,
			                                   HttpServletRequest request) {
		// Not needed
		return null;
	}

	
	protected List<Element> getPossibleElements(Object inputConditions){
		
		// Not needed
		return null;
	}
	
}
