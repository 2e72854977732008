package net.telrenor.data.export.nxtinspekt;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import net.rws.common.util.HttpUtil;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.log4j.Logger;

/**
 * Base for GET calls. The URL is BASE_URL plus the sub base URL, and every parameter, including
 * endPoint, is sent in the query string.
 */
public class NXTinspektAPIRequest {

	private static Logger log = Logger.getLogger(NXTinspektAPIRequest.class);

	/**
	 * Used for both the connect and the read timeout, in milliseconds, so 30000 is 30 seconds.
	 */
	public static final int CONNECTION_TIMEOUT = 30000;

	private String subBaseUrl;
	private String endPoint;
	private Map<String, String> parameters;

	public NXTinspektAPIRequest(String subBaseUrl, String endPoint, Map<String, String> parameters) {
		setSubBaseUrl(subBaseUrl);
		setEndPoint(endPoint);
		setParameters(parameters);
	}

	public NXTinspektAPIRequest(String subBaseUrl, String endPoint) {
		this(subBaseUrl, endPoint, new HashMap<String, String>());
	}

	public NXTInspektAPIResponse performGetRequest() {

		String url = NXTInspektAPIConstants.BASE_URL + getSubBaseUrl();
		Map<String, String> parameters = this.getParameters();

		String responseString = null;
		NXTInspektAPIResponse response = null;

		// endPoint is written into the request's own parameter map, so the map keeps it after the
		// call.
		parameters.put(NXTInspektAPIConstants.END_POINT, getEndPoint());
		responseString = getWebPage(url, parameters);
		log.info("Platform API Response received: " + (responseString != null));

		if (responseString != null) {
			try {
				// Any parse failure is logged and gives null, the same as no reply.
				response = new Gson().fromJson(responseString, NXTInspektAPIResponse.class);
			} catch (Exception e) {
				log.error("Failed to Parse JSON: " + responseString);
			}
		}

		return response;
	}

	/** 
	 * Issue a Get Page request to the specified URL, reading in the Parameters
	 * 
	 * @param url - the specified URL to open the connection
	 * @param parameters - the Parameter(s) to send to the host
	 * 
	 * @return the web page
	 */
	private String getWebPage(String url, Map<String, String> parameters) {
	
		// The parameter string is appended to the URL exactly as HttpUtil returns it.
		String parameterString = HttpUtil.getParameterString(parameters);
	
		return getWebPage(url + parameterString);
	
	}

	/** 
	 * Issue a Get Page request to the specified URL
	 * 
	 * @param url - the specified URL to open the connection
	 * 
	 * @return the web page content, or null if the request failed
	 */
	private String getWebPage(String url) {
			
		String content = null;
	
		HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParams, CONNECTION_TIMEOUT);
	
		DefaultHttpClient httpclient = new DefaultHttpClient(httpParams);
		HttpGet get = new HttpGet(url);
	
		try {
	
			// Execute HTTP Get Request
			HttpResponse response = httpclient.execute(get);
	
			// 4xx bodies are read as well as 200 bodies, so error replies reach the JSON parser
			// and their error block can be inspected. Any other status gives null.
			if (response.getStatusLine().getStatusCode() == 200 || (response.getStatusLine().getStatusCode() >= 400 && response.getStatusLine().getStatusCode() < 500)) {
	
				HttpEntity responseEntity = response.getEntity();
	
				// Starts empty, so a readable reply with no lines gives "" rather than null.
				content = "";
				BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(responseEntity.getContent()));
	
				String line;
				while ((line = bufferedReader.readLine()) != null) {
					// Lines are joined without separators, which JSON parsing does not need.
					content = content + line;
				}
	
				bufferedReader.close();
	
			} else {
				// Query string carries keys and tokens, so only the path is logged
				log.warn("Received status code " + response.getStatusLine().getStatusCode() + " for request " + get.getURI().getPath());			
			}
	
		} catch (IOException e) {
			log.error(e, e);
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
	
		return content;
	}

	public String getEndPoint() {
		return endPoint;
	}

	public void setEndPoint(String endPoint) {
		this.endPoint = endPoint;
	}

	public Map<String, String> getParameters() {
		return parameters;
	}

	public void setParameters(Map<String, String> parameters) {
		this.parameters = parameters;
	}

	public String getSubBaseUrl() {
		return subBaseUrl;
	}

	public void setSubBaseUrl(String subBaseUrl) {
		this.subBaseUrl = subBaseUrl;
	}
}
