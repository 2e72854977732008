/*
 * Sends a ResidentialProperty to a remote HTTP service when its integrator id is in a fixed table,
 * and records the service's confirmation on the property. createProperty wraps the property in a
 * PriorityLabProperty tagged with the integrator's name, serializes it with Gson and strips
 * special characters. It then posts the JSON through postMethod and parses the reply as an
 * APIResponse. Properties from any other integrator are reported as handled without a request.
 */
package net.telrenor.data.export;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import net.telrenor.data.ResidentialProperty;
import net.telrenor.data.export.leads.PorchUtility;
import net.rws.common.ValidationUtility;
import net.rws.common.util.PasswordManager;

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

public class PriorityLabAPI {
	private static Logger log = Logger.getLogger(PriorityLabAPI.class);

	/**
	 * Key and secret are read once when the class loads and sent joined together as a single
	 * token.
	 */
	private static String KEY = PasswordManager.getInstance().getPriorityLabAPIKey();
	private static String SECRET = PasswordManager.getInstance().getPriorityLabAPISecret();

	/**
	 * The base address can be overridden with the prioritylab.url system property.
	 */
	private static final String DOMAIN = System.getProperty("prioritylab.url", "https://prioritylab.com");

	private static final String METHOD_SUBMIT_PROPERTY = "/isg/integration/porch/SubmitPorchProperty";

	/**
	 * Returns true when the property is skipped or the service accepts it. Returns false on a null
	 * or empty reply, a status other than OK, or a message that does not parse as a long.
	 */
	public static boolean createProperty(ResidentialProperty property) {
		boolean handled = false;

		// validIntegrators builds a new map on each call, so it is built twice on this path.
		if (validIntegrators().containsKey(property.getIntegratorId())) {
			PriorityLabProperty priorityLabProperty = new PriorityLabProperty(property);
			String json = null;
			String response = null;
			APIResponse apiResponse = null;

			priorityLabProperty.setIntegrationCompany(validIntegrators().get(property.getIntegratorId()));
			json = PorchUtility.filterSpecialCharacters(new Gson().toJson(priorityLabProperty));
			System.out.println("Request:" + json);

			response = postMethod(DOMAIN + METHOD_SUBMIT_PROPERTY, json, KEY + SECRET);

			System.out.println("Response:" + response);

			if (ValidationUtility.isValidString(response)) {
				apiResponse = new Gson().fromJson(response, APIResponse.class);
				// For example, a reply with status OK and message 12345 counts as handled, and
				// 12345 is stored as the confirmation.
				if (apiResponse != null && "OK".equals(apiResponse.getStatus()) && ValidationUtility.isValidLong(apiResponse.getMessage())) {
					handled = true;
					// Changes the property's options map in place; the caller is responsible for
					// persisting it.
					property.getOptions().put("PriorityLab Confirmation", apiResponse.getMessage());
				}
			}
		} else {
			handled = true;
		}

		return handled;

	}

	/**
	 * Maps integrator ids to the company names sent as the integration company.
	 */
	private static Map<Long, String> validIntegrators() {
		Map<Long, String> validIntegrators = new HashMap<Long, String>();
		validIntegrators.put(424333L, "3D Software");
		validIntegrators.put(190497031L, "HomeHubZone");
		validIntegrators.put(8396076L, "Home Inspector Pro");
		validIntegrators.put(334016787L, "Home Inspector Tech");
		validIntegrators.put(6069810L, "Horizon");
		validIntegrators.put(710549L, "ISN");
		validIntegrators.put(244587096L, "NxtInspekt");
		validIntegrators.put(237686885L, "Spectora");

		return validIntegrators;
	}

	/**
	 * Posts with 30-second connect and read timeouts on a client created for this call. Returns
	 * the body lines joined without newlines, "" for an empty body, and null when there is no
	 * entity or an IOException occurs.
	 */
	private static String postMethod(String url, String json, String authToken) {
		String content = null;
		HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, 30 * 1000);
		HttpConnectionParams.setSoTimeout(httpParams, 30 * 1000);
		HttpClient httpclient = new DefaultHttpClient(httpParams);
		HttpPost post = new HttpPost(url);
		try {
			post.addHeader("X-Auth-Token", authToken);

			// The JSON body and content type are only attached when the JSON string is valid.
			if (ValidationUtility.isValidString(json)) {
				StringEntity stringEntity = new StringEntity(json);
				post.addHeader("Content-type", "application/json");
				post.setEntity(stringEntity);
			}

			HttpResponse response = httpclient.execute(post);
			HttpEntity entity = response.getEntity();

			if (entity != null && entity.getContent() != null) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(entity.getContent()));
				content = "";
				String line;
				while ((line = reader.readLine()) != null) {
					content += line;
				}
				reader.close();
			}

			log.info("Status: " + response.getStatusLine().getStatusCode() + " " + content);

		} catch (IOException e) {
			log.error(e, e);
		} finally {
			// Shuts down the connection manager in finally, so connections are released whether or
			// not the request succeeded.
			httpclient.getConnectionManager().shutdown();
		}

		return content;
	}
}
