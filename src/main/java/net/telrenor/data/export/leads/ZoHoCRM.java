/*
 * Sends residential-property leads to a CRM REST endpoint and records the outcome on each campaign
 * assignment. submitLeads walks the assignment list, and for each one submitLead fetches a fresh
 * OAuth access token, builds the body through ZohoWrapper and ZohoLead, posts it, and reads the
 * new record id out of the reply. Credentials are read through the protected getters, which return
 * null unless a subclass overrides them. The static HTTP helpers each build their own client with
 * 30-second timeouts, send one request, read the body into a string and shut the client down.
 */
package net.telrenor.data.export.leads;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.telrenor.data.ResidentialProperty;
import net.telrenor.data.alarmleads.CampaignAssignment;
import net.rws.common.util.HttpUtil;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public abstract class ZoHoCRM {
	private static Logger log = Logger.getLogger(ZoHoCRM.class);

	/**
	 * DOMAIN and REFRESH_TOKEN_ENDPOINT are passed separately to HttpUtil.postWebPage as host and
	 * path.
	 */
	public static final String DOMAIN = "https://accounts.zoho.com";
	public static final String REFRESH_TOKEN_ENDPOINT = "/oauth/v2/token";
	/**
	 * Serves as the lead POST target, as the base for per-lead GET URLs, and as the sentTo value
	 * stored on an assignment after a successful send.
	 */
	private static final String INSERT_RECORD_ENDPOINT = "https://www.zohoapis.com/crm/v2/leads";
	private static final String PARAMETER_REFRESH_TOKEN = "refresh_token";
	public static final String PARAMETER_CLIENT_ID = "client_id";
	public static final String PARAMETER_CLIENT_SECRET = "client_secret";
	public static final String PARAMETER_GRANT_TYPE = "grant_type";
	public static final String PARAMETER_ACCESS_TOKEN = "access_token";
	public static final String GRANT_TYPE_REFRESH_TOKEN = "refresh_token";

	/**
	 * Stored by reference as passed in; submitLeads iterates it in list order.
	 */
	private List<CampaignAssignment> campaignAssignments;
		
	public ZoHoCRM(List<CampaignAssignment> campaignAssignments){
		setCampaignAssignments(campaignAssignments);
	}
	
	/**
	 * These three values go unchanged into the token refresh request, so with the null defaults
	 * the refresh sends null parameters.
	 */
	protected String getClientId(){
		return null;
	}
	
	protected String getClientSecret(){
		return null;
	}

	protected String getRefreshToken(){
		return null;
	}
	
	/**
	 * Each assignment gets its own token refresh and POST. A failure on one is logged inside
	 * submitLead and does not stop the loop. The returned ids are discarded, so results show only
	 * on the assignments.
	 */
	public void submitLeads(){
		for (CampaignAssignment campaignAssignment : getCampaignAssignments()){
			submitLead(campaignAssignment);
		}
	}
	
	/**
	 * Returns the new record id, or null on any failure. The assignment is updated only when an id
	 * came back, so a null result leaves its confirmation number, sent date and destination as
	 * they were.
	 */
	public String submitLead(CampaignAssignment campaignAssignment){
		String grantToken = null;
		String confirmation = null;
		
		try{
			// The token has to be fetched first because the POST carries it in the Authorization
			// header; a new token is requested on every call.
			grantToken = refreshGrantToken();
			confirmation = submitLead(campaignAssignment.getLead().getProperty(), grantToken);
		}catch (Exception e){
			log.error(e, e);
		}
		
		if (confirmation != null){
			campaignAssignment.setConfirmationNumber(confirmation);
			campaignAssignment.setLeadSent(new Date());
			campaignAssignment.setSentTo(INSERT_RECORD_ENDPOINT);
		}
		
		return confirmation;
	}
	
	/**
	 * Posts the four form parameters and returns the access_token field of the JSON reply; a reply
	 * without that field makes getString throw JSONException.
	 */
	public static String refreshGrantToken(String refreshToken, String clientId, String clientSecret) throws JSONException{
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put(PARAMETER_REFRESH_TOKEN, refreshToken);
		parameters.put(PARAMETER_CLIENT_ID, clientId);
		parameters.put(PARAMETER_CLIENT_SECRET, clientSecret);
		parameters.put(PARAMETER_GRANT_TYPE, GRANT_TYPE_REFRESH_TOKEN);
		
		log.info("Refreshing Grant Token");
		String response = HttpUtil.postWebPage(DOMAIN, null, REFRESH_TOKEN_ENDPOINT, parameters);
		log.info("Refresh Grant Token Response received");
		JSONObject json = FullConciergeAPI.getJSONObject(response);

		return json.getString(PARAMETER_ACCESS_TOKEN);
	}
	
	
	private String refreshGrantToken() throws JSONException{
		return refreshGrantToken(getRefreshToken(), getClientId(), getClientSecret());
	}
	
	private void getLead(String leadId, String grantToken){
		String response = getMethodAuthorized(INSERT_RECORD_ENDPOINT + "/" + leadId, grantToken);
		System.out.println("Get Lead Response: " + response);
	}
	
	/**
	 * Posts the wrapped lead and takes the id from the first element of the data array. For a
	 * reply of {"data":[{"details":{"id":"42"}}]} the result is "42". An empty array or a missing
	 * key throws JSONException.
	 */
	private String submitLead(ResidentialProperty property, String grantToken) throws JSONException{
        ZohoWrapper zohoWrapper = new ZohoWrapper(property);
        String requestJSON = zohoWrapper.toJSON();

        log.info("Request JSON: " + requestJSON);
        
        String response = postMethodAuthorized(INSERT_RECORD_ENDPOINT, requestJSON, grantToken);
        log.info("Response: " + response);
        
        JSONObject json = FullConciergeAPI.getJSONObject(response);
        return json.getJSONArray("data").getJSONObject(0).getJSONObject("details").getString("id");
	}
	
	/**
	 * Puts the token after the Zoho-oauthtoken scheme word; the GET, form-POST and PUT wrappers
	 * build the same header value.
	 */
	public static String postMethodAuthorized(String url, String json, String grantToken){		
		String authorizationHeaderValue = "Zoho-oauthtoken " + grantToken;
		return postMethod(url, json, authorizationHeaderValue);
	}
	
	
	/**
	 * Returns the body with line breaks removed, because readLine strips them before the lines are
	 * joined. IOException is only logged, so a failure before reading starts returns null and a
	 * failure mid-read returns a partial body.
	 */
	public static String postMethod(String url, String json, String authorizationHeaderValue){
	    String content = null;
	    
	    HttpParams httpParams = new BasicHttpParams();
	    // 30 * 1000 ms is 30 seconds, both for connecting and for waiting on socket data.
	    HttpConnectionParams.setConnectionTimeout(httpParams, 30 * 1000);
	    HttpConnectionParams.setSoTimeout(httpParams, 30 * 1000);
	    // A new client per call keeps no connection state between requests; the finally block
	    // shuts its connection manager down even when execute throws.
	    HttpClient httpclient = new DefaultHttpClient(httpParams);
	    HttpPost post = new HttpPost(url);
	    
	    try{
		    StringEntity stringEntity = new StringEntity(json, "UTF-8");
		    post.addHeader("Content-type", "application/json");
		    post.addHeader("Authorization", authorizationHeaderValue);
		    post.setEntity(stringEntity);
	
		    HttpResponse response = httpclient.execute(post);
		    HttpEntity entity = response.getEntity();
	
		    BufferedReader reader = new BufferedReader(new InputStreamReader(entity.getContent()));
		    String line;
		    content = "";
		    
		    while ((line = reader.readLine()) != null) {
		        content += line;
		    }
		    
		    reader.close();
	    }catch (IOException e){
	    	log.error(e, e);
	    }finally{
	    	httpclient.getConnectionManager().shutdown();
	    }
	    
	    return content;
	}
	
	public static String getMethodAuthorized(String url, String grantToken){
		String authorizationHeaderValue = "Zoho-oauthtoken " + grantToken;
		return getMethod(url, authorizationHeaderValue);
	}
	
	public static String getMethod(String url, String authorizationHeaderValue){
	    String content = null;
	    
	    HttpParams httpParams = new BasicHttpParams();
	    HttpConnectionParams.setConnectionTimeout(httpParams, 30 * 1000);
	    HttpConnectionParams.setSoTimeout(httpParams, 30 * 1000);
	    HttpClient httpclient = new DefaultHttpClient(httpParams);
		HttpGet get = new HttpGet(url);
	    get.addHeader("Authorization", authorizationHeaderValue);
	
	    try{
		    HttpResponse response = httpclient.execute(get);
		    HttpEntity entity = response.getEntity();
	
		    // Unlike the POST and PUT helpers, a reply with no entity leaves content null instead
		    // of being read.
		    if (entity != null){
			    BufferedReader reader = new BufferedReader(new InputStreamReader(entity.getContent()));
			    String line;
			    content = "";
			    
			    while ((line = reader.readLine()) != null) {
			        content += line;
			    }
			    
			    reader.close();
		    }
	    }catch (IOException e){
	    	log.error(e, e);
	    }finally{
	    	httpclient.getConnectionManager().shutdown();
	    }
	    
	    return content;
	}
	
	
	public static String postMethodAuthorized(String url, Map<String, String> parameters, String grantToken){
		String authorizationHeaderValue = "Zoho-oauthtoken " + grantToken;
		return postMethod(url, parameters, authorizationHeaderValue);
	}
		
	/**
	 * Sends the map as a UTF-8 form body; UrlEncodedFormEntity supplies the form content type, so
	 * only the Authorization header is added here.
	 */
	public static String postMethod(String url, Map<String, String> parameters, String authorizationHeaderValue){
	    String content = null;
	    
	    HttpParams httpParams = new BasicHttpParams();
	    HttpConnectionParams.setConnectionTimeout(httpParams, 30 * 1000);
	    HttpConnectionParams.setSoTimeout(httpParams, 30 * 1000);
	    HttpClient httpclient = new DefaultHttpClient(httpParams);
	    HttpPost post = new HttpPost(url);
	    
	    List<NameValuePair> nvps = HttpUtil.getNameValuePairs(parameters);
	    
	    try{
			post.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
		  	
		    post.addHeader("Authorization", authorizationHeaderValue);
		    
		    HttpResponse response = httpclient.execute(post);
		    HttpEntity entity = response.getEntity();
	
		    BufferedReader reader = new BufferedReader(new InputStreamReader(entity.getContent()));
		    String line;
		    content = "";
		    
		    while ((line = reader.readLine()) != null) {
		        content += line;
		    }
		    
		    reader.close();
	    }catch (IOException e){
	    	log.error(e, e);
	    }finally{
	    	httpclient.getConnectionManager().shutdown();
	    }
	    
	    return content;
	}
	
	
	
	public static String putMethodAuthorized(String url, String json, String grantToken){		
		String authorizationHeaderValue = "Zoho-oauthtoken " + grantToken;
		return putMethod(url, json, authorizationHeaderValue);
	}
	
	
	/**
	 * Same flow as the JSON postMethod, but the request uses HTTP PUT.
	 */
	public static String putMethod(String url, String json, String authorizationHeaderValue){
	    String content = null;
	    
	    HttpParams httpParams = new BasicHttpParams();
	    HttpConnectionParams.setConnectionTimeout(httpParams, 30 * 1000);
	    HttpConnectionParams.setSoTimeout(httpParams, 30 * 1000);
	    HttpClient httpclient = new DefaultHttpClient(httpParams);
	    HttpPut put = new HttpPut(url);
	    
	    try{
		    StringEntity stringEntity = new StringEntity(json, "UTF-8");
		    put.addHeader("Content-type", "application/json");
		    put.addHeader("Authorization", authorizationHeaderValue);
		    put.setEntity(stringEntity);
	
		    HttpResponse response = httpclient.execute(put);
		    HttpEntity entity = response.getEntity();
	
		    BufferedReader reader = new BufferedReader(new InputStreamReader(entity.getContent()));
		    String line;
		    content = "";
		    
		    while ((line = reader.readLine()) != null) {
		        content += line;
		    }
		    
		    reader.close();
	    }catch (IOException e){
	    	log.error(e, e);
	    }finally{
	    	httpclient.getConnectionManager().shutdown();
	    }
	    
	    return content;
	}
	
	public List<CampaignAssignment> getCampaignAssignments(){
		return campaignAssignments;
	}

	public void setCampaignAssignments(List<CampaignAssignment> campaignAssignments){
		this.campaignAssignments = campaignAssignments;
	}
	
}
