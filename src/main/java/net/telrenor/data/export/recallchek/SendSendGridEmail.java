/*
 * Sends one HTML email through the SendGrid v3 mail-send endpoint. sendEmail builds a sendgrid
 * Message, serializes it with Gson, passes the JSON through PorchUtility.filterSpecialCharacters
 * and gives it to postJson. postJson posts with a bearer-token header and returns the status code,
 * the body text and the X-Message-Id header in a three-element array. sendEmail reports success
 * only for a 2xx status and logs the outcome.
 */
package net.telrenor.data.export.recallchek;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.UnsupportedCharsetException;

import net.telrenor.data.export.leads.PorchUtility;
import net.telrenor.data.sendgrid.Message;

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

public class SendSendGridEmail {
	private static Logger log = Logger.getLogger(SendSendGridEmail.class);
	/**
	 * Read once at class load; the system property sendgrid.url overrides the default API root.
	 */
	private static final String BASE_URL = System.getProperty("sendgrid.url", "https://api.sendgrid.com/v3");
	private static final String MAIL_SEND_URL = "/mail/send";
	/**
	 * In milliseconds, and used as both the connect timeout and the socket read timeout.
	 */
	public static final int CONNECTION_TIMEOUT = 60000;

	
	private static SendSendGridEmail instance;
	
	private SendSendGridEmail() {
	}
	
	/**
	 * Creates the instance on the first call and reuses it afterwards; it holds no per-instance
	 * state.
	 */
	public static SendSendGridEmail getInstance() {
		if(instance == null) {
			instance = new SendSendGridEmail();
		}
		return instance;		
	}
	
	public boolean sendEmail(String apiKey, String to, String from, String subject, String body) {
		// create message
		Message message = new Message(to, from, body, subject);
		String url = BASE_URL + MAIL_SEND_URL;
		String json = PorchUtility.filterSpecialCharacters(new Gson().toJson(message));

		// post message
		Object[] response = postJson(apiKey, url, json);
	    // response[0] is null when the request threw before a status was read, and it maps to 0,
	    // which falls to the rejected branch.
	    int responseCode = (response[0] != null) ? (Integer)response[0] : 0;
	    String responseContent = (response != null) ? (String)response[1] : null;
	    String confirmationNumber = (response != null) ? (String)response[2] : null;
	    
	    boolean sent = false;
		// if email was successfully sent
	    if(responseCode >= 200 && responseCode <= 299) {
	    	log.info("SendGrid Email Sent: " + responseCode + " : " + confirmationNumber);
	    	sent = true;
		} else if(response == null) { // email failed to send
	    	sent = false;
			log.error("SendGrid Email Not Sent from " + from + " to " + to + " : " + responseCode + " : " + responseContent);
		} else { // request was rejected
	    	sent = false;
			log.error("SendGrid Email Not Sent from " + from + " to " + to + " : " + responseCode + " : " + responseContent + " " + json);
		}
	    
	    return sent;

	}
	
	/**
	 * postJson - sends data to given URL with apikey
	 * @param apiKey - SendGrid api key
	 * @param url - sendgrid url
	 * @param json - JSON message
	 * @return response code, response content and message id from SendGrid
	 */
	private Object[] postJson(String apiKey, String url, String json) {
		String content = null;
		
        HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, CONNECTION_TIMEOUT);
        HttpConnectionParams.setSoTimeout(httpParams,  CONNECTION_TIMEOUT);
		// A new client is built for every call and its connection manager is shut down in finally,
		// so no connection is reused between sends.
		HttpClient httpclient = new DefaultHttpClient(httpParams);
		HttpPost post = new HttpPost(url);
		Integer responseCode = null;
		String xMessageId = null;

		try {
			StringEntity stringEntity = new StringEntity(json, "UTF-8");
			post.addHeader("Content-type", "application/json");
			post.addHeader("Authorization", "Bearer " + apiKey);
			post.setEntity(stringEntity);

			// Get the response
			HttpResponse response = httpclient.execute(post);
			responseCode = response.getStatusLine().getStatusCode();
			// The X-Message-Id header becomes the confirmation number logged by sendEmail, or null
			// when the header is absent.
			xMessageId = (response.containsHeader("X-Message-Id")) ? response.getFirstHeader("X-Message-Id").getValue() : null;
			HttpEntity entity = response.getEntity();			
			// The reader decodes the body with the platform default charset.
			BufferedReader reader = new BufferedReader(new InputStreamReader(entity.getContent()));

			// Read response and close connection
			content = "";
			String line;
			
			while ((line = reader.readLine()) != null) {
				// Lines are joined without separators, so line breaks in the response body are
				// dropped.
				content = content + line;
			}
			reader.close();
		} catch (IOException e) {
			log.error(e,e);
		} catch (UnsupportedCharsetException e) {
			log.error(e,e);
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
		// The array itself is never null; missing values appear as null elements.
		return new Object[]{responseCode,content,xMessageId};
	}
}
