package net.telrenor.servlets.api;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.telrenor.data.Inspector;
import net.telrenor.data.api.APIMetaData;
import net.telrenor.data.api.APIRequest;
import net.telrenor.data.api.APIResponse;
import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.integration.recallchek.IntegrationAccount;
import net.telrenor.servlets.integration.recallchek.IntegrationServletUtility;
import net.telrenor.users.User;
import net.telrenor.util.DatabaseRoutines;
import net.rws.common.ValidationUtility;
import net.rws.common.data.PersistenceInterface;
import net.rws.common.html.Element;
import net.rws.common.servlets.GenericForm;
import net.rws.common.util.SearchCriteria;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public abstract class CommonMethod extends GenericForm {
	
	private static final long serialVersionUID = -1664678757691524873L;
	private static Logger log = Logger.getLogger(CommonMethod.class);

	public static String getResponseStatus(Map<String, String> errors) {
		return errors.size() > 0 ? APIConstants.RESPONSE_ERROR : APIConstants.RESPONSE_OK; 
	}
	
	@Override
	public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// ignore coming in via GET
	}
	
	/** 
	 * The main routine for all API calls.  All API calls will follow this pattern:<br>
	 * 1. Executes authenicate routine to authenicate the request (authorization token)<br>
	 * 2. If authenication succeeds, a validate routine is executed to validate the JSON request<br>
	 * 3. If validation succeeds, the performAction method is executed and the passed in json request is processed.
	 * 
	 * @param request
	 * @param response Sends a APIResponse Object in JSON format
	 */
	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		APIResponse   apiResponse = new APIResponse();
		APIMetaData   metaData    = new APIMetaData();
		
		try {
			String requestBody = IOUtils.toString(request.getReader());
			boolean authenticated = authenticate(apiResponse, metaData, request);
			boolean validated = authenticated ? validate(apiResponse, metaData, requestBody) : false;
			if(authenticated && validated) {
				performAction(apiResponse, metaData, requestBody);
			}
		} catch(Exception e) {
			apiResponse.setStatus (APIConstants.RESPONSE_ERROR);
			apiResponse.setMessage(APIConstants.UNEXPECTED_ERROR);
			apiResponse.setToken(null);
		}
		
		sendResponse(apiResponse, response);
	}
	
	/**
	 * Authenticate the prior to execution of any other methods
	 * 
	 * @param apiResponse - APIResponse object to be sent back to client
	 * @param metaData - Meta data that will be used in the performAction method
	 * @param request - the servlet request object
	 * @return true if authentication succeeds, false if not
	 */
	protected boolean authenticate(APIResponse apiResponse, APIMetaData metaData, HttpServletRequest request) {
		String authorizationToken = request.getHeader(APIConstants.HEADER_AUTHORIZATION);
		boolean authenticated = ValidationUtility.isValidString(authorizationToken) ? authenticateIntegrationAccount(apiResponse, metaData, authorizationToken) : false;
		
		if(!authenticated) {
			apiResponse.setStatus(APIConstants.RESPONSE_ERROR);
			apiResponse.setMessage(apiResponse.getMessage() == null ? APIConstants.INVALID_AUTHORIZATION_TOKEN_MESSAGE : apiResponse.getMessage());
		}
		
		return authenticated;
	}
	
	/**
	 * Validates method input. If inspector authentication is required then it is executed here.
	 * 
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
		} else if(authenticateInspector() && !authenticateInspector(apiResponse, metaData, apiRequest.getCompanyId(), apiRequest.getUserName(), apiRequest.getPassword())) {
			validated = false;
		}
		
		return validated;
	}
	
	/**
	 * Peforms the action, as indicated by the caller.  Any extender of this class should implement the processing here
	 * @param apiResponse
	 * @param metaData
	 * @param requestBody
	 */
	protected abstract void performAction(APIResponse apiResponse, APIMetaData metaData, String requestBody);
	
	/**
	 * Sends the response back to the client
	 * @param apiResponse
	 * @param response
	 * @throws IOException 
	 */
	protected void sendResponse(APIResponse apiResponse, HttpServletResponse response) throws IOException {
		Gson     gson = getGson();
		String   json = gson.toJson(apiResponse);
		
		response.setContentType("application/json");
		response.setCharacterEncoding("UTF-8");
        response.getWriter().write(json);
        response.getWriter().flush();
        response.getWriter().close();			
	}
	
	/**
	 * Builds a token from the key and secret.
	 * 
	 * @param key
	 * @param secret
	 */
	public static String generateToken(String key, String secret) {
		return key + secret;
	}
	
	/**
	 * Returns a Gson object
	 */
	protected Gson getGson() {
		return new Gson();
	}
	
	/**
	 * Converts requestBody into an APIRequest object
	 * 
	 * @param requestBody
	 */
	protected APIRequest getAPIRequest(String requestBody)
	{
		// Convert the input into a Request object
		return getGson().fromJson(requestBody, APIRequest.class);
	}
	
	/**
	 * Returns whether this endpoint requires inspector authentication
	 */
	protected abstract boolean authenticateInspector();
	
	/**
	 * Authenticates the inspector.  If the companyId is provided, the username and password are ignored.
	 * @param apiResponse
	 * @param metaData
	 * @param companyId
	 * @param inspectorUserName
	 * @param inspectorPassword
	 */
	private boolean authenticateInspector(APIResponse apiResponse, APIMetaData metaData, Long companyId, String inspectorUserName, String inspectorPassword) {
		boolean   authenticated = false;
		
		if(companyId != null) {
			authenticated = authenticateInspector(apiResponse, metaData, companyId);
		} else if(ValidationUtility.isValidString(inspectorUserName) && ValidationUtility.isValidString(inspectorPassword)) {
			authenticated = authenticateInspector(apiResponse, metaData, inspectorUserName, inspectorPassword);
		} else {
			apiResponse.setStatus(APIConstants.RESPONSE_ERROR);
			apiResponse.setMessage(APIConstants.INVALID_INSPECTOR_CREDENTIALS);
		}
		
		return authenticated;
	}
	
	/***
	 * Authenticated the Inspector
	 * 
	 * @param apiResponse
	 * @param metaData
	 * @param inspectorUserName
	 * @param inspectorPassword
	 */
	private boolean authenticateInspector(APIResponse apiResponse, APIMetaData metaData, String inspectorUserName, String inspectorPassword) {
		PersistenceInterface pi          = null;
		BillableGroup        company     = null;
		Inspector            inspector   = null;
		User                 user        = null;
		boolean              authenticated = false;
		
		try {
            //Connect to the database
            pi          = new PersistenceInterface("recalls");
            company     = DatabaseRoutines.getCompanyByUsername(pi, inspectorUserName);
            inspector   = DatabaseRoutines.getInspectorByUserName(pi, inspectorUserName);
            
            if(company != null) {
            	user = company.getUser();
            	metaData.setCompanyId(company.getId());
            } else if(inspector != null) {
            	user = inspector.getUser();
            	metaData.setCompanyId(inspector.getCompany().getId());
            }
            
            if (user != null)
            {
            	// Authenticate Inspector
            	if(!IntegrationServletUtility.passwordMatches(user.getPassword(), inspectorPassword)) {
            		apiResponse.setStatus (APIConstants.RESPONSE_ERROR);
            		apiResponse.setMessage(APIConstants.INVALID_INSPECTOR_CREDENTIALS);
            	}
            	else if (!user.isActive())
                {
                    apiResponse.setStatus(APIConstants.RESPONSE_ERROR);
                    apiResponse.setMessage(APIConstants.INVALID_INSPECTOR_PERMISSIONS);
                }
                else 
                {
                    authenticated = true;
                }	
            } else {
            	apiResponse.setStatus (APIConstants.RESPONSE_ERROR);
        		apiResponse.setMessage(APIConstants.INVALID_INSPECTOR_CREDENTIALS);
            }
		} finally {
	         //Close any DB sessions that might be open
	        if (pi != null) {
	        	pi.close();
	        }						
		}
		
		return authenticated;
	}
	
	private boolean authenticateInspector(APIResponse apiResponse, APIMetaData metaData, long companyId) {
		PersistenceInterface pi        = null;
		BillableGroup        company   = null;

		try {
			pi = new PersistenceInterface("recalls");
            company = DatabaseRoutines.getObjectById(pi, companyId, BillableGroup.class);
            // the integration account acts only for a company it serves
            if(company != null && !DatabaseRoutines.isCompanyOfIntegrator(pi, metaData.getIntegrationAccount().getId(), companyId)) {
            	company = null;
            }
            if(company == null) {
            	apiResponse.setStatus(APIConstants.RESPONSE_ERROR);
            	apiResponse.setMessage(APIConstants.INVALID_INSPECTOR_COMPANY_ID);
            } else {
            	metaData.setCompanyId(companyId);
            }
		} finally {
			if(pi != null) {
				pi.close();
			}
		}
		
		return company != null;
	}
	
	private boolean authenticateIntegrationAccount(APIResponse apiResponse, APIMetaData metaData, String authorizationToken) {
		boolean             authenticated      = false;
		PersistenceInterface pi                 = null;
		IntegrationAccount   integrationAccount = null;		
		try {
			// Lookup the Integration Account
            pi = new PersistenceInterface("recalls");
            integrationAccount = lookupIntegrationAccountByAuthenticationToken(pi, authorizationToken);
			
	        if(integrationAccount == null ) {
	        	apiResponse.setMessage(APIConstants.INVALID_AUTHORIZATION_TOKEN_MESSAGE);
	        } 
	        else if(integrationAccount.getAuthenticationExpirationDate().before(new Date())) {
				apiResponse.setMessage(APIConstants.INVALID_AUTHORIZATION_TOKEN_MESSAGE);
	        } 
	        else {
	        	authenticated = true;
	        	metaData.setIntegrationAccount(integrationAccount);
	        }			
		} finally {
	         //Close any DB sessions that might be open
	        if (pi != null) {
	        	pi.close();
	        }						
		}
		
		return authenticated;
	}
	
	/**
	 * Attempts to locate an integration account record from the authenticationToken.  There should
	 * be at most one record retrieved.
	 * 
	 * @param pi
	 * @param authenticationToken
	 */
	private IntegrationAccount lookupIntegrationAccountByAuthenticationToken(PersistenceInterface pi, String authenticationToken) {
        List<SearchCriteria> constraints            = new ArrayList<SearchCriteria>();
        List<IntegrationAccount> integrationAccounts = null;
        IntegrationAccount       integrationAccount  = null;

		// Locate integration Account By Auth Token
        constraints.add(new SearchCriteria ("authenticationToken", authenticationToken, SearchCriteria.searchTypes.EQUALITY));
        integrationAccounts = pi.searchClassByCriteria(IntegrationAccount.class, constraints);
		integrationAccount  = integrationAccounts.size() == 1 ? integrationAccounts.get(0) : null;
		
		if(integrationAccounts.size() > 1) {
			log.error("Multiple Integration Accounts Located with the same Auth Token");
		}
		
		return integrationAccount;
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
