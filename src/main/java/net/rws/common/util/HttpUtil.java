package net.rws.common.util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

/**
 * Plain HTTP calls that give the response body as text, or null when the call fails (the failure
 * is logged). No method throws.
 */
public class HttpUtil {

	private static final Logger log = Logger.getLogger(HttpUtil.class);
	private static final int TIMEOUT = 60 * 1000;

	private static String execute(HttpUriRequest request) {
		RequestConfig config = RequestConfig.custom().setConnectTimeout(TIMEOUT).setSocketTimeout(TIMEOUT)
				.setConnectionRequestTimeout(TIMEOUT).build();
		try (CloseableHttpClient client = HttpClients.custom().setDefaultRequestConfig(config).build();
				CloseableHttpResponse response = client.execute(request)) {
			HttpEntity entity = response.getEntity();
			String body = entity == null ? "" : EntityUtils.toString(entity, StandardCharsets.UTF_8);
			int status = response.getStatusLine().getStatusCode();
			if (status >= 400) {
				log.warn(request.getMethod() + " " + request.getURI() + " answered " + status);
			}
			return body;
		} catch (IOException | IllegalArgumentException e) {
			log.error(request.getMethod() + " " + request.getURI() + " failed: " + e);
			return null;
		}
	}

	private static String encode(String value) {
		try {
			return URLEncoder.encode(value == null ? "" : value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	/** The body of a GET of the address; null on failure. */
	public static String getWebPage(String url) {
		try {
			return execute(new HttpGet(url));
		} catch (IllegalArgumentException e) {
			log.error("Bad address " + url + ": " + e);
			return null;
		}
	}

	/** The body of a form POST of the parameters to the address; null on failure. */
	public static String getWebPage(String url, Map<String, String> parameters) {
		try {
			HttpPost post = new HttpPost(url);
			post.setEntity(new UrlEncodedFormEntity(getNameValuePairs(parameters), StandardCharsets.UTF_8));
			return execute(post);
		} catch (IllegalArgumentException e) {
			log.error("Bad address " + url + ": " + e);
			return null;
		}
	}

	/**
	 * The body of a form POST of the parameters to host + path ("https://accounts.example" +
	 * "/oauth/v2/token"); a port, when given, replaces the host's own.
	 */
	public static String postWebPage(String host, Integer port, String path, Map<String, String> parameters) {
		String url = host;
		if (port != null) {
			url = host.replaceFirst(":\\d+$", "") + ":" + port;
		}
		return getWebPage(url + (path == null ? "" : path), parameters);
	}

	/** The body of a POST of the JSON text to the address; null on failure. */
	public static String postJson(String url, String json) {
		try {
			HttpPost post = new HttpPost(url);
			post.setEntity(new StringEntity(json == null ? "" : json, ContentType.APPLICATION_JSON));
			return execute(post);
		} catch (IllegalArgumentException e) {
			log.error("Bad address " + url + ": " + e);
			return null;
		}
	}

	/**
	 * The body of a multipart POST to host + path: each parameter as a text part, each file as
	 * {part name, file name, byte[] content}.
	 */
	public static String postMultipartWebPage(String host, String path, Map<String, String> parameters, List<Object[]> files) {
		String url = host + (path == null ? "" : path);
		try {
			MultipartEntityBuilder builder = MultipartEntityBuilder.create();
			if (parameters != null) {
				for (Entry<String, String> parameter : parameters.entrySet()) {
					builder.addTextBody(parameter.getKey(), parameter.getValue() == null ? "" : parameter.getValue(),
							ContentType.create("text/plain", StandardCharsets.UTF_8));
				}
			}
			if (files != null) {
				for (Object[] file : files) {
					builder.addBinaryBody((String) file[0], (byte[]) file[2], ContentType.APPLICATION_OCTET_STREAM, (String) file[1]);
				}
			}
			HttpPost post = new HttpPost(url);
			post.setEntity(builder.build());
			return execute(post);
		} catch (IllegalArgumentException e) {
			log.error("Bad address " + url + ": " + e);
			return null;
		}
	}

	public static List<NameValuePair> getNameValuePairs(Map<String, String> parameters) {
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		if (parameters != null) {
			for (Entry<String, String> parameter : parameters.entrySet()) {
				nvps.add(new BasicNameValuePair(parameter.getKey(), parameter.getValue()));
			}
		}
		return nvps;
	}

	/** "?a=1&b=2" with the values URL-encoded; "" for no parameters. */
	public static String getParameterString(Map<String, String> parameters) {
		return getParameterString(parameters, null);
	}

	/** Same, adding each array parameter once per value ("?a=1&ads=3&ads=4"). */
	public static String getParameterString(Map<String, String> parameters, Map<String, String[]> arrayParameters) {
		StringBuilder string = new StringBuilder();
		if (parameters != null) {
			for (Entry<String, String> parameter : parameters.entrySet()) {
				string.append(string.length() == 0 ? '?' : '&').append(encode(parameter.getKey())).append('=')
						.append(encode(parameter.getValue()));
			}
		}
		if (arrayParameters != null) {
			for (Entry<String, String[]> parameter : arrayParameters.entrySet()) {
				if (parameter.getValue() != null) {
					for (String value : parameter.getValue()) {
						string.append(string.length() == 0 ? '?' : '&').append(encode(parameter.getKey())).append('=')
								.append(encode(value));
					}
				}
			}
		}
		return string.toString();
	}
}
