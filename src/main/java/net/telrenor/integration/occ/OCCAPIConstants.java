/*
 * Holds the settings for the OCC API: the sign-in credentials, the base URL, the endpoint paths
 * that request objects pass to setEndPoint, and a limit on contractor assignments.
 */
package net.telrenor.integration.occ;

public class OCCAPIConstants {
	//OCC API URL and Authentication Information
	public static final String API_USERNAME = "api-user@service.example";
	public static final String API_PASSWORD = "PASSWORD_PLACEHOLDER";
	/**
	 * Can be overridden with the occ.url system property, which is read once when the class loads.
	 */
	public static final String API_URL = System.getProperty("occ.url", "https://api.service.example");
	
	//Endpoints
	public static final String API_ENDPOINT_AUTHENTICATE_USER = "/api/v1/users/sign_in";
	public static final String API_ENDPOINT_REFRESH_TOKEN = "/api/v1/users/refresh";
	public static final String API_ENDPOINT_GET_SERVICE_COVERAGE = "/leads/v1/service_category_subscriptions/coverage";
	public static final String API_ENDPOINT_SUBMIT_QUOTE_REQUEST = "/leads/v1/integrations/rws";
	
	//Configurables
	public static final int MAX_CONTRACTOR_ASSIGNMENTS = 3;
}
