package net.telrenor.data.export.leads;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import net.telrenor.data.alarmleads.LeadCallEvent;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Client of Full Concierge's CRM (a Salesforce-style REST API) at the setting fullconcierge.url.
 * Our leads are its Lead records, found by Lead_ID__c = our property id; the calls on a lead are
 * its Task records. Queries are SOQL sent to GET /services/data/v20.0/query?q=..., which answers
 * {"records":[...]}; a lead's status is changed with POST
 * /services/data/v20.0/sobjects/Lead/{id}?_HttpMethod=PATCH.
 */
public class FullConciergeAPI {
	private static Logger log = Logger.getLogger(FullConciergeAPI.class);
	private static final String API_PATH = "/services/data/v20.0";

	private static String getUrl() {
		return System.getProperty("fullconcierge.url", "https://fullconcierge.example");
	}

	/**
	 * Parses JSON text; null for null or unparsable text.
	 */
	public static JSONObject getJSONObject(String json) {
		if (json == null) {
			return null;
		}
		try {
			return new JSONObject(json);
		} catch (JSONException e) {
			log.error("Unparsable JSON: " + json);
			return null;
		}
	}

	/**
	 * True when the CRM answers its API index with 200.
	 */
	public static boolean isAPIUp() {
		GetMethod get = new GetMethod(getUrl() + API_PATH + "/");
		try {
			return new HttpClient().executeMethod(get) == 200;
		} catch (IOException e) {
			log.warn("Full Concierge API is down: " + e.getMessage());
			return false;
		} finally {
			get.releaseConnection();
		}
	}

	/**
	 * True when the CRM holds a lead for the property.
	 */
	public static boolean isPropertySubmitted(long propertyId) throws JSONException {
		try {
			JSONObject result = executeQuery("SELECT Id FROM Lead where Lead_ID__c='" + propertyId + "'");
			return result != null && result.getJSONArray("records").length() > 0;
		} catch (IOException e) {
			log.error(e, e);
			return false;
		}
	}

	/**
	 * Runs a SOQL query; the reply, or null when the CRM answers with an error.
	 */
	public static JSONObject executeQuery(String soql) throws HttpException, IOException, JSONException {
		GetMethod get = new GetMethod(getUrl() + API_PATH + "/query?q=" + URLEncoder.encode(soql, "UTF-8"));
		return execute(get);
	}

	/**
	 * The calls the CRM logged on the property's lead, oldest first: {subject, disposition,
	 * created date "yyyy-MM-ddTHH:mm:ss+0000"} each.
	 */
	public static List<String[]> getTasks(long propertyId) throws HttpException, IOException, JSONException {
		List<String[]> tasks = new ArrayList<String[]>();
		JSONObject result = executeQuery("SELECT Subject, CallDisposition, CreatedDate FROM Task WHERE WhoId IN "
				+ "(SELECT Id FROM Lead WHERE Lead_ID__c='" + propertyId + "') ORDER BY CreatedDate");
		JSONArray records = result != null ? result.getJSONArray("records") : new JSONArray();
		for (int i = 0; i < records.length(); i++) {
			JSONObject task = records.getJSONObject(i);
			tasks.add(new String[] { task.optString("Subject", null), task.optString("CallDisposition", null), task.optString("CreatedDate", null) });
		}
		return tasks;
	}

	/**
	 * Sets the status of the lead (its CRM id is the confirmation number) to our disposition, with
	 * blanks for underscores ("Call_Back" gives "Call Back"). Returns null on success, otherwise the
	 * CRM's error reply.
	 */
	public static JSONObject updateLeadStatus(long propertyId, String confirmationNumber, LeadCallEvent.Disposition disposition) throws HttpException, IOException, JSONException {
		PostMethod post = new PostMethod(getUrl() + API_PATH + "/sobjects/Lead/" + confirmationNumber + "?_HttpMethod=PATCH");
		JSONObject body = new JSONObject();
		body.put("Status", disposition.name().replace('_', ' '));
		post.setRequestEntity(new StringRequestEntity(body.toString(), "application/json", "UTF-8"));
		try {
			int status = new HttpClient().executeMethod(post);
			if (status >= 200 && status < 300) {
				return null;
			}
			log.error("Full Concierge lead " + confirmationNumber + " of property " + propertyId + " not updated: " + status);
			JSONObject error = getJSONObject(post.getResponseBodyAsString());
			return error != null ? error : new JSONObject().put("status", status);
		} finally {
			post.releaseConnection();
		}
	}

	private static JSONObject execute(HttpMethodBase method) throws HttpException, IOException {
		try {
			int status = new HttpClient().executeMethod(method);
			String body = method.getResponseBodyAsString();
			if (status != 200) {
				log.error("Full Concierge " + method.getPath() + " answered " + status + ": " + body);
				return null;
			}
			return getJSONObject(body);
		} finally {
			method.releaseConnection();
		}
	}
}
