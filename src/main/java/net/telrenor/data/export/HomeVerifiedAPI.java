package net.telrenor.data.export;

import java.util.LinkedHashMap;
import java.util.Map;

import net.rws.common.util.HttpUtil;
import net.telrenor.data.homeverified.HomeVerifiedProperty;
import net.telrenor.servlets.homeverified.HomeVerifiedConstants;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONObject;

import com.google.gson.Gson;

/**
 * Client of the HomeVerified report service at the setting homeverified.url. A property is
 * POSTed as JSON to /api/property: with lookupOnly the service only says whether it has a report
 * for the address (statusCode 1 found, -300 not found); otherwise it is an order (the charge's
 * transaction id is sent along) and the reply gives 100 (received) and the report's URL.
 */
public class HomeVerifiedAPI {
	private static Logger log = Logger.getLogger(HomeVerifiedAPI.class);

	/**
	 * Sends the property and stores the reply's status code (and report URL, when given) on it.
	 * A status the service is not known to answer, an unreadable reply or none at all leaves
	 * status code 0.
	 */
	public static void postHomeVerifiedProperty(HomeVerifiedProperty property, boolean lookupOnly) {
		String url = System.getProperty("homeverified.url", "https://homeverified.example") + "/api/property";
		String response = HttpUtil.postJson(url, new Gson().toJson(getRequest(property, lookupOnly)));
		int statusCode = 0;
		try {
			JSONObject reply = response != null ? new JSONObject(response) : null;
			if (reply != null && HomeVerifiedConstants.getAcceptedAPIStatusCodes().contains(reply.optInt("statusCode", 0))) {
				statusCode = reply.getInt("statusCode");
				if (reply.has("reportUrl")) {
					property.setReportUrl(reply.getString("reportUrl"));
				}
			} else {
				log.error("Unexpected HomeVerified reply for " + property.getStreetInfo() + ": " + response);
			}
		} catch (Exception e) {
			log.error("Unreadable HomeVerified reply for " + property.getStreetInfo() + ": " + response, e);
		}
		property.setStatusCode(statusCode);
	}

	private static Map<String, Object> getRequest(HomeVerifiedProperty property, boolean lookupOnly) {
		Map<String, Object> request = new LinkedHashMap<String, Object>();
		request.put("lookupOnly", lookupOnly);
		request.put("transactionId", property.getTransactionId());
		request.put("email", property.getEmail());
		request.put("streetNumber", property.getStreetNumber());
		request.put("streetNumberSuffix", property.getStreetNumberSuffix());
		request.put("unitNumber", property.getUnitNumber());
		request.put("streetName", property.getStreetName());
		request.put("streetType", property.getStreetType());
		request.put("streetDirection", property.getStreetDirection());
		request.put("ruralIdentifier", property.getRuralIdentifier());
		request.put("ruralQualifierCode", property.getRuralQualifierCode());
		request.put("city", property.getCity());
		request.put("province", property.getProvince());
		request.put("postalCode", property.getZipcode());
		return request;
	}
}
