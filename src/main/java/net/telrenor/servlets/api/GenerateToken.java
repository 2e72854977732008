/*
 * Issues the authorization token that other API endpoints expect in the X-Auth-Token header. It
 * turns off the inherited header check and inspector check, so CommonMethod.doPost goes straight
 * to validate. validate parses the JSON body and requires a user name and password that match
 * exactly one integration account. performAction then looks the account up again in a new session.
 * It returns the current token while that token is unexpired, and otherwise sets a fresh UUID
 * token that lasts 30 minutes. The expiry is sent in the message field as an ISO 8601 date.
 */
package net.telrenor.servlets.api;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import net.telrenor.data.api.APIMetaData;
import net.telrenor.data.api.APIRequest;
import net.telrenor.data.api.APIResponse;
import net.telrenor.data.integration.recallchek.IntegrationAccount;
import net.telrenor.util.DatabaseRoutines;
import net.rws.common.FormatUtility;
import net.rws.common.ValidationUtility;
import net.rws.common.data.PersistenceInterface;

import org.apache.log4j.Logger;
import org.hibernate.Hibernate;
import org.joda.time.DateTime;

/***
 * API endpoint that issues an authorization token for an integration account
 *
 */
public class GenerateToken extends CommonMethod {
	
	private static final long serialVersionUID = -4430128513232663832L;
	private static Logger log = Logger.getLogger(GenerateToken.class);
	
	/**
	 * Authenticate the IntegrationAccount and generate a token 
	 * 
	 * @param apiResponse
	 * @param metaData
	 * @param requestBody
	 */
	@Override
	protected void performAction(APIResponse apiResponse, APIMetaData metaData, String requestBody) {
        PersistenceInterface pi          			= null;
		IntegrationAccount integrationAccount 		= null;
		// The body is parsed again. validate has already made sure it parses and carries both
		// credentials.
		APIRequest         apiRequest         		= getAPIRequest(requestBody);
		
		try {
            pi = new PersistenceInterface("recalls");
            
            // Lookup Integration Account from apiRequest
            integrationAccount = lookupIntegrationAccount(pi, apiRequest.getUserName(), apiRequest.getPassword());
            
	        // This is reached only if the account stopped matching between validate and this
	        // lookup.
	        if(integrationAccount == null) {
                apiResponse.setStatus(APIConstants.RESPONSE_ERROR);
	        	apiResponse.setMessage(APIConstants.INVALID_INTEGRATION_CREDENTIALS);
	        }
	        else if(integrationAccount.getAuthenticationToken() == null) {
	        	// Generate the New Authentication Token
	        	integrationAccount.setAuthenticationToken(UUID.randomUUID().toString());
	        	// The expiry is the current time plus AUTHORIZATION_TOKEN_VALID_PERIOD_MINUTES.
	        	integrationAccount.setAuthenticationExpirationDate(new DateTime().plusMinutes(APIConstants.AUTHORIZATION_TOKEN_VALID_PERIOD_MINUTES).toDate());
	        	apiResponse.setStatus(APIConstants.RESPONSE_OK);
	        	apiResponse.setToken(integrationAccount.getAuthenticationToken());
	        	// The message field carries the expiry as an ISO 8601 date rather than text.
	        	apiResponse.setMessage(FormatUtility.getDateISO8601(integrationAccount.getAuthenticationExpirationDate()));
	        }
	        else if(integrationAccount.getAuthenticationExpirationDate().before(new Date())) {
	        	// Generate the New Authentication Token
	        	integrationAccount.setAuthenticationToken(UUID.randomUUID().toString());
	        	integrationAccount.setAuthenticationExpirationDate(new DateTime().plusMinutes(APIConstants.AUTHORIZATION_TOKEN_VALID_PERIOD_MINUTES).toDate());
	        	apiResponse.setStatus(APIConstants.RESPONSE_OK);
	        	apiResponse.setToken(integrationAccount.getAuthenticationToken());
	        	apiResponse.setMessage(FormatUtility.getDateISO8601(integrationAccount.getAuthenticationExpirationDate()));
	        } else {
	        	// A live token is returned unchanged, and its expiry is not extended. A request at
	        	// 10:20 gets the same token with an expiry of 10:30.
	        	apiResponse.setStatus(APIConstants.RESPONSE_OK);
	        	apiResponse.setToken(integrationAccount.getAuthenticationToken());
	        	apiResponse.setMessage(FormatUtility.getDateISO8601(integrationAccount.getAuthenticationExpirationDate()));
	        }
		} catch(Exception e){
			apiResponse.setStatus(APIConstants.RESPONSE_ERROR);
			apiResponse.setMessage(APIConstants.UNEXPECTED_ERROR);
		} finally {
	         //Close any DB sessions that might be open
	        if (pi != null) {
	        	pi.close();
	        }						
		}
	}
	
	@Override
	protected boolean authenticateInspector() {
		// Clients obtain a token without supplying inspector credentials.
		return false;
	}
	
	/**
	 * This always succeeds because the caller has no token yet. It skips the X-Auth-Token check in
	 * CommonMethod.
	 */
	@Override
	protected boolean authenticate(APIResponse apiResponse, APIMetaData metaData, HttpServletRequest request) {
		// Authentication is not needed for this method
		return true;
	}
	
	/**
	 * Validates userName and password
	 * @param apiResponse
	 * @param metaData
	 * @param requestBody
	 */
	protected boolean validate(APIResponse apiResponse, APIMetaData metaData, String requestBody) {
		APIRequest apiRequest = getAPIRequest(requestBody);
		boolean validated = true;
		
		if(apiRequest == null) {
			validated = false;
			apiResponse.setStatus(APIConstants.RESPONSE_ERROR);
			apiResponse.setMessage(APIConstants.INVALID_REQUEST);
		} else if(ValidationUtility.isValidString(apiRequest.getUserName()) && ValidationUtility.isValidString(apiRequest.getPassword())) {
			// Both credentials are present, and validation passes only when they match exactly one
			// integration account.
			validated = lookupIntegrationAccount(apiRequest.getUserName(), apiRequest.getPassword()) != null;
		} else {
			validated = false;
			// A missing or blank user name or password fails with INVALID_INTEGRATION_CREDENTIALS.
			apiResponse.setMessage(APIConstants.INVALID_INTEGRATION_CREDENTIALS);
		}
		
		return validated;
	}

	/**
	 * Opens and closes its own session, for use from validate where no session exists.
	 */
	private IntegrationAccount lookupIntegrationAccount(String userName, String password) {
		PersistenceInterface pi          			= null;
		IntegrationAccount   integrationAccount 	= null;	
		
		try {
			pi = new PersistenceInterface("recalls");
	        integrationAccount = lookupIntegrationAccount(pi, userName, password);
		} finally {
			if (pi != null) {
				pi.close();
			}
		}
        
        return integrationAccount;
	}
	
	/**
	 * Returns a single integration account by the userName/password
	 *  
	 * @param pi
	 * @param userName
	 * @param password
	 */
	private IntegrationAccount lookupIntegrationAccount(PersistenceInterface pi, String userName, String password) {
		// Joins integration accounts to users on user name and matches the given user name and
		// password against the stored values by exact equality.
		String query = "select ia.id from integrationaccounts ia inner join users u on u.username=ia.username where u.username=:userName and u.password=:password";
		List<Long> integrationAccountIds = pi.getSession().createSQLQuery(query).addScalar("id", Hibernate.LONG)
				.setString("userName", userName).setString("password", password).list();
		IntegrationAccount integrationAccount = null;
		
		// Exactly one id loads the account. No match returns null without logging. Several matches
		// are logged and also return null, so a duplicated user name gets no token.
		if(integrationAccountIds.size() == 1) {
			long id = integrationAccountIds.get(0);
			integrationAccount = DatabaseRoutines.getObjectById(pi, id, IntegrationAccount.class);
		} else if(integrationAccountIds.size() > 1) {
			log.error("Multiple Integration Accounts Located w/ UserName " + userName);
		}
		
		return integrationAccount;
	}
}
