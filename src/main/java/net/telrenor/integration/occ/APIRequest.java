package net.telrenor.integration.occ;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

/**
 * One call of the OCC API at OCCAPIConstants.API_URL plus the end point. The parameters go in the
 * query string, the request body (if any) is sent as JSON, and the token, when set, as a Bearer
 * Authorization header. A 2xx reply is read as JSON into the response class; any other reply, an
 * unreadable one or a failed connection gives null (and is logged).
 */
public abstract class APIRequest {
	private static Logger log = Logger.getLogger(APIRequest.class);

	private String endPoint;
	private String token;
	private Object requestBody;
	private Class<? extends APIResponse> responseClass;
	private Map<String, String> parameters = new LinkedHashMap<String, String>();

	/**
	 * Sends the request the way this call needs (GET or POST) and returns the reply.
	 */
	public abstract APIResponse performRequest();

	protected APIResponse getRequest() {
		return execute(new HttpGet());
	}

	protected APIResponse postRequest() {
		HttpPost post = new HttpPost();
		if (requestBody != null) {
			post.setEntity(new StringEntity(new Gson().toJson(requestBody), ContentType.APPLICATION_JSON));
		}
		return execute(post);
	}

	private APIResponse execute(HttpRequestBase request) {
		CloseableHttpClient client = HttpClients.createDefault();
		try {
			URIBuilder uri = new URIBuilder(OCCAPIConstants.API_URL + endPoint);
			for (Map.Entry<String, String> parameter : parameters.entrySet()) {
				uri.addParameter(parameter.getKey(), parameter.getValue());
			}
			request.setURI(uri.build());
			request.setHeader("Accept", "application/json");
			if (token != null) {
				request.setHeader("Authorization", "Bearer " + token);
			}
			HttpResponse response = client.execute(request);
			int status = response.getStatusLine().getStatusCode();
			String body = response.getEntity() != null ? EntityUtils.toString(response.getEntity(), "UTF-8") : null;
			if (status < 200 || status >= 300) {
				log.error("OCC " + request.getMethod() + " " + endPoint + " answered " + status + ": " + body);
				return null;
			}
			return new Gson().fromJson(body, responseClass);
		} catch (JsonSyntaxException e) {
			log.error("Unreadable OCC reply to " + endPoint, e);
		} catch (Exception e) {
			log.error("OCC request " + endPoint + " failed", e);
		} finally {
			try {
				client.close();
			} catch (IOException e) {
				log.error(e, e);
			}
		}
		return null;
	}

	public void setEndPoint(String endPoint) {
		this.endPoint = endPoint;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public void setRequestBody(Object requestBody) {
		this.requestBody = requestBody;
	}

	public void setResponseClass(Class<? extends APIResponse> responseClass) {
		this.responseClass = responseClass;
	}

	public Map<String, String> getParameters() {
		return parameters;
	}
}
