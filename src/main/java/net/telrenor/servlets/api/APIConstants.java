/*
 * Holds the shared constants of the client API. These are the JSON field names for a key and
 * secret, the OK and ERROR status values, and the readable messages placed in a response. It also
 * names the header that carries the authorization token and sets how many minutes a token stays
 * valid.
 */
package net.telrenor.servlets.api;

/***
 * Constants for Inspector Client API<br>
 * 
 *
 */
public class APIConstants
{
	// Constants
	public static final String KEY     = "key";
	public static final String SECRET  = "secret";
	/**
	 * CommonMethod.getResponseStatus returns RESPONSE_ERROR when the error map has any entry and
	 * RESPONSE_OK when it is empty.
	 */
	public static final String RESPONSE_OK    = "OK";
	public static final String RESPONSE_ERROR = "ERROR";
	
	/** Response Messages */
	public static final String INVALID_KEY_SECRET_MESSAGE  = "Invalid Key/Secret Pair";
	/**
	 * CommonMethod uses this message both when no account holds the token and when the account's
	 * token has expired.
	 */
	public static final String INVALID_AUTHORIZATION_TOKEN_MESSAGE  = "Invalid Authorization Token";
	public static final String INVALID_AUTHORIZATION_TOKEN_EXPIRED_MESSAGE  = "Authorization Token Expired";
	/**
	 * This is sent when the request body parses to no APIRequest object, for example an empty
	 * body.
	 */
	public static final String INVALID_REQUEST             = "Invalid JSON Request";
	/**
	 * GenerateToken sends this when the user name or password is missing.
	 */
	public static final String INVALID_INTEGRATION_CREDENTIALS         = "Invalid Integration UserName/Password";
	/**
	 * This is sent when the inspector credentials are absent, match no company or inspector user,
	 * or fail the password check.
	 */
	public static final String INVALID_INSPECTOR_CREDENTIALS            = "Invalid Inspector UserName/Password";
	/**
	 * The user exists and the password matches, but the user is not active.
	 */
	public static final String INVALID_INSPECTOR_PERMISSIONS = "Inspector Account Deactivated";
	/**
	 * The company id matches no company, or a company that the calling integration account does
	 * not serve.
	 */
	public static final String INVALID_INSPECTOR_COMPANY_ID  = "Invalid Inspector Company ID";
	
	// Agencies
	public static final String INVALID_AGENCY_NAME   = "Invalid Agency Name";
	public static final String INVALID_EXTERNAL_ID   = "Invalid ID. Provide Extenral System Id";
	public static final String INVALID_AGENCY_EXISTS = "Agency with External ID Exists. Cannot Create";
	public static final String INVALID_AGENCY_ID     = "Invalid Agency ID";
	public static final String INVALID_AGENCY_AGENTS = "Agency Cannot Be Deleted Because Agents Are Assigned To It"; 
	
	// Agents
	public static final String INVALID_AGENT_EXISTS   = "Agent with External ID Exists. Cannot Create/Update";
	public static final String INVALID_AGENT_AGENCY   = "A Valid Agency ID must be provided";  
	public static final String INVALID_AGENT_ID       = "Invalid Agent ID";
	public static final String INVALID_EMAIL          = "Invalid Email";
	public static final String INVALID_FIRST_NAME     = "Invalid First Name";
	public static final String INVALID_LAST_NAME      = "Invalid Last Name";
	public static final String INVALID_PHONE          = "Invalid Phone Number Format";
	public static final String INVALID_CELL_PHONE     = "Invalid Cell Phone Number Format";
	public static final String INVALID_FAX            = "Invalid Fax Number format";
	public static final String INVALID_ZIP_CODE       = "Invalid Zip Code format";
	public static final String INVALID_STATE          = "Invalid State Format";
	public static final String INVALID_CLIENT_CODE    = "Invalid Client Code";
	public static final String INVALID_RC_COMPANY_ID  = "Could not locate company record from companyId";
	public static final String INVALID_CLIENT_ID      = "Could not connect to client DB";
	public static final String INVALID_OFFICE_ID      = "Invalid Office ID";
	public static final String INVALID_AGENT_EMAIL    = "Agent already exists with email provided. Cannot create.";

	/**
	 * This is set whenever an exception escapes request processing, so the client still receives a
	 * JSON reply.
	 */
	public static final String UNEXPECTED_ERROR  = "An unexpected error has occurred";
	
	/**
	 * CommonMethod reads the token from this HTTP header. A missing or blank value fails
	 * authentication.
	 */
	public static final String HEADER_AUTHORIZATION  = "X-Auth-Token";
	/**
	 * GenerateToken adds this to the current time when it issues a token. A token issued at 10:00
	 * expires at 10:30.
	 */
	public static final int    AUTHORIZATION_TOKEN_VALID_PERIOD_MINUTES = 30;
}
