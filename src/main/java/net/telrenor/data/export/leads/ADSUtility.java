/*
 * Sends leads to a remote API and reads back call statistics for them. submitLead turns a campaign
 * assignment into a JSON lead and posts it through postMethod. When a confirmation id comes back,
 * it stamps the assignment with that id, the send time and the target URL; submitLeads repeats
 * this for each assignment. getCallStats fetches call events for an earlier confirmation id with a
 * GET and parses them into ADSCallEventResponse. Calls share no state except the static endpoint
 * constants, which are built from the ads.url system property.
 */
package net.telrenor.data.export.leads;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.List;

import net.telrenor.data.ResidentialProperty;
import net.telrenor.data.alarmleads.CampaignAssignment;
import net.telrenor.data.mandrill.GsonDateAdapter;
import net.rws.common.util.HttpUtil;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class ADSUtility {
	private static Logger log = Logger.getLogger(ADSUtility.class);
	
	private static final String AUTH_TOKEN = "YOUR_AUTH_TOKEN";
	private static final String CALL_STATS_AUTH_TOKEN = "YOUR_CALL_STATS_API_KEY";
	/**
	 * Both URLs read ads.url only once, when the class loads, so changing the property later has
	 * no effect on them.
	 */
	private static final String URL = System.getProperty("ads.url", "https://partner-api.example") + "/api/rws_submit_single_lead/";
	private static final String CALL_STATS_URL = System.getProperty("ads.url", "https://partner-api.example") + "/api/rws_fetch/?api_key=" + CALL_STATS_AUTH_TOKEN + "&onit_id=";
	
	/**
	 * The return values are dropped, so callers learn the outcome from each assignment's
	 * confirmation number.
	 */
	public static void submitLeads(List<CampaignAssignment> campaignAssignments) {
		for(CampaignAssignment campaignAssignment : campaignAssignments) {
			submitLead(campaignAssignment);
		}
	}
	
	public static String submitLead(CampaignAssignment campaignAssignment) {
		String confirmation = null;
		String campaignId = getCampaignId(campaignAssignment.getLeadRecipientCampaign().getLeadType());
		String campaign = campaignAssignment.getLeadRecipientCampaign().getLeadType();
		confirmation = ADSUtility.submitLead(campaignAssignment.getLead().getProperty(), campaign, campaignId);
		// On failure the assignment is left untouched, so a null confirmation also means no send
		// time or target was recorded.
		if(confirmation != null) {
			campaignAssignment.setConfirmationNumber(confirmation);
			campaignAssignment.setLeadSent(new Date());
			campaignAssignment.setSentTo(URL);
		}
		
		return confirmation;
	}
	
	private static String getCampaignId(String leadType) {
		String campaignId = "a00005";
		// Any lead type other than Alarm, null included, keeps the default campaign id.
		if("Alarm".equals(leadType)) {
			campaignId = "a00052";
		}
		return campaignId;
	}
	
	/**
	 * Builds the request body from the property, posts it and extracts results[0].onit_id; for a
	 * reply of {"results":[{"onit_id":"A1"}]} it returns A1.
	 */
	private static String submitLead(ResidentialProperty property, String campaign, String campaignId) {
		ADSLead adsLead = new ADSLead(property, campaign, campaignId);
		Gson gson = new Gson();
		String conciergeId = PorchUtility.filterSpecialCharacters(gson.toJson(adsLead));
		log.info("Request: " + conciergeId);
		String response = postMethod(URL, conciergeId, AUTH_TOKEN);
		log.info("Response: " + response);
		
		JSONObject jsonObject = null;
		String confiramtionNumber = null;
		if(response != null) {
			try {
				jsonObject = new JSONObject(response);
				if(jsonObject.has("results")) {
					JSONArray jsonArray = jsonObject.getJSONArray("results");
					if(jsonArray.length() > 0) {
						confiramtionNumber = jsonArray.getJSONObject(0).getString("onit_id");
						// The API reports failure through the literal id error, which is turned
						// into null just like a missing id.
						confiramtionNumber = ("error".equals(confiramtionNumber)) ? null : confiramtionNumber;
					}
				}
				
			} catch (JSONException e) {
				// Unparseable JSON, or a first result with no onit_id, lands here and leaves the
				// confirmation number null.
				log.error(e, e);
			}
		}
		
		if(confiramtionNumber == null) {
			log.error("No Confiramation received from ADS API for property " + property.getId());
		}
		
		return confiramtionNumber;
	}
	
	public static ADSCallEventResponse getCallStats(final String propertyId, final String onitId) {
		ADSCallEventResponse adsResponse;
		
		GsonDateAdapter dateAdapter = new GsonDateAdapter();
		
		Gson gson = new GsonBuilder()
			.registerTypeAdapter(Date.class, dateAdapter)
			.setPrettyPrinting()
			.create();
		
		// The id is appended exactly as given, with no URL encoding.
		String url = CALL_STATS_URL + onitId;
		// The API key is masked so it does not end up in the logs
		log.info("Request: " + url.replace(CALL_STATS_AUTH_TOKEN, "****"));
		String response = HttpUtil.getWebPage(url);
		log.info("Response: " + response);
		
		// Gson returns null for a null or empty reply, which the check below logs; malformed JSON
		// throws and is not caught here.
		adsResponse = gson.fromJson(response, ADSCallEventResponse.class);
		
		if(adsResponse == null) {
			log.error("No response from ADS fetching call events for " + propertyId + " - " + onitId);
		}
		
		return adsResponse;
	}
	
	/**
	 * Posts the body as JSON and joins the reply into one string, dropping line breaks. It returns
	 * null when an IOException occurs before reading starts, and otherwise whatever was read up to
	 * that point.
	 */
	private static String postMethod(String url, String urlParameters, String authToken) {
		String ret = null;
		
		HttpParams httpParameters = new BasicHttpParams();
		// Set the timeout in milliseconds until a connection is established.
		int timeoutConnection = 30000;
		// A value of 30000 gives 30 seconds, both to connect and for each wait on data.
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		// Set the default socket timeout (SO_TIMEOUT) 
		// in milliseconds which is the timeout for waiting for data.
		int timeoutSocket = 30000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
	    HttpClient httpclient = new DefaultHttpClient(httpParameters);
	    HttpPost post = new HttpPost(url);
		BufferedReader br = null;
		
		try {
			StringEntity se = new StringEntity(urlParameters);
			
			post.addHeader("Content-type", "application/json");
			post.setEntity(se);
			
			// Execute HTTP Post Request
			HttpResponse response = httpclient.execute(post);
			HttpEntity entity = response.getEntity();
			br = new BufferedReader(new InputStreamReader(entity.getContent()));
			ret = "";
			String temp;
			while((temp = br.readLine()) != null) {
				ret += temp;
			}
			br.close();
		} catch (IOException e) {
			log.error(e, e);
		} finally {
			if(br != null) {
				try {
					br.close();
				} catch (IOException e) {
					log.error(e, e);
				}
			}
			// Each call builds its own client, so shutting down its connection manager here
			// releases its connections whether or not the post succeeded.
			httpclient.getConnectionManager().shutdown();
		}
		
		return ret;
	}
}
